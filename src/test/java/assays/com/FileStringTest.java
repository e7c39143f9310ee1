/*
 * Checks how FileString names the stored files of a batch or list, and how its contents string
 * round-trips. A name comes from the level, a protocol-or-data flag, the owner id and the file
 * number. The contents string is a leading "\r" followed by entries of number, file name and type
 * id, each ended by "\r". getHTML renders that list as links and form fields, and a RequestParser
 * over the posted fields lets getContents rebuild the same string.
 */
package assays.com;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import assays.hibernate.ProtocolType;
import testsupport.TestDb;

public class FileStringTest {

    /** Batch upload: names by level (2 assay, 1 study group, 0 view) and file number. */
    @Test
    public void newFileNamesFollowLevelAndNumber() {
        // Level 2 with false gives the assay protocol form "assayp_<id>_<number>.pro"; true
        // switches to "d" and ".dat", as the next two lines show.
        assertEquals("assayp_15_2.pro", FileString.getNewFileName(2, false, new Long(15), 2));
        assertEquals("stgrd_17_1.dat", FileString.getNewFileName(1, true, new Long(17), 1));
        assertEquals("viewd_3_4.dat", FileString.getNewFileName(0, true, new Long(3), 4));
    }

    /** The contents BatchAnalyser builds ("\r" + entries) give the same names on delete. */
    @Test
    public void batchContentsGiveTheBatchFileNames() {
        String cont = "\r" + FileString.getNewContents("a.txt", "5", 1)
            + FileString.getNewContents("b.txt", "6", 2);
        assertEquals("\r1\ra.txt\r5\r2\rb.txt\r6\r", cont);
        String[] names = FileString.getAllFileNames(2, true, cont, new Long(9));
        assertArrayEquals(new String[] {FileString.getNewFileName(2, true, new Long(9), 1),
                                        FileString.getNewFileName(2, true, new Long(9), 2)}, names);
        assertArrayEquals(new String[] {"viewp_4_1.pro", "viewp_4_2.pro"},
                          FileString.getAllFileNames(0, false, cont, new Long(4)));
        // No contents gives null rather than an empty array.
        assertNull(FileString.getAllFileNames(1, false, null, new Long(4)));
    }

    /** A view's file list uses its own field names, apart from groups and assays. */
    @Test
    public void viewFormFieldsHaveTheViewPrefix() {
        // A single file numbered 1 with type id 0; the type book is null, and the page still
        // renders.
        FileString fs = new FileString(0, false, "\r1\ra.txt\r0\r", new Long(4));
        fs.setTypeBook(null);
        String html = fs.getHTML();
        // The count field carries the view prefix and the number of files, here 1.
        assertTrue(html, html.contains("name =\"lviewp\" value=\"1\""));
        assertTrue(html, html.contains("viewp_4_1.pro"));
    }

    /** A list of two files of different types: a link each, and the form posted back keeps the list. */
    @Test
    public void twoFilesListAndPostBack() throws Exception {
        ProtocolType sop = type("SOP"), kit = type("Kit");
        String cont = "\r1\rp.txt\r" + sop.getId() + "\r2\rq.txt\r" + kit.getId() + "\r";
        // The last argument is the directory that appears in each link path, protocol_files/CH/.
        FileString fs = new FileString(2, false, cont, new Long(9), "CH");
        fs.setTypeBook(Arrays.asList(new Object[] {sop, kit}));
        String html = fs.getHTML();
        assertTrue(html, html.contains("<a href=\"protocol_files/CH/assayp_9_1.pro\">p.txt</a>&nbsp; of type: &nbsp;SOP"));
        assertTrue(html, html.contains("<a href=\"protocol_files/CH/assayp_9_2.pro\">q.txt</a>&nbsp; of type: &nbsp;Kit"));
        MockHttpServletRequest form = new MockHttpServletRequest("POST", "/page");
        // Collects every input's name and value from the page, skipping an optional id and a
        // readonly style attribute, so the form can be posted back as a browser would.
        Matcher m = Pattern.compile("name =\"(\\w+)\"(?: id=\"\\w+\")?(?: readonly style=\"[^\"]*\")? value=\"([^\"]*)\"").matcher(html);
        while (m.find()) form.addParameter(m.group(1), m.group(2));
        // A fresh FileString reading the posted fields must rebuild exactly the string the page
        // was built from.
        assertEquals(cont, new FileString(2, false, cont, new Long(9), "CH").getContents(new RequestParser(form, new HashMap())));
    }

    /**
     * Saves the type so it gets a database id to use as an entry's type.
     */
    private static ProtocolType type(String name) throws Exception {
        ProtocolType t = new ProtocolType();
        t.setVisibleName(name);
        return (ProtocolType) TestDb.save(t);
    }
}
