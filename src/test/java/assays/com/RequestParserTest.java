/*
 * Checks that RequestParser gives the same getParameter view of a multipart upload as of a plain
 * form. For a multipart body, a file field's parameter is the uploaded file name. The file's
 * content is written to the File that the map gives for that field name.
 */
package assays.com;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

public class RequestParserTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds one part for the boundary XyZ; a file name adds a filename attribute and a text/plain
     * content type.
     */
    private static String part(String name, String fileName, String value) {
        return "--XyZ\r\nContent-Disposition: form-data; name=\"" + name + "\""
            + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: text/plain")
            + "\r\n\r\n" + value + "\r\n";
    }

    /** An upload form: fields as parameters, each file into the target the page gave for its field. */
    @Test
    public void multipartGivesFieldsAndWritesFilesToTheirTargets() throws Exception {
        // stgrId appears twice and the first value wins; dataFile has an empty file name; other
        // has no target in the map.
        String body = part("stgrId", null, "G 1") + part("stgrId", null, "second")
            + part("protocolFile", "proto.txt", "line1\r\nline2")
            + part("dataFile", "", "") + part("other", "x.txt", "x") + "--XyZ--\r\n";
        // (setContentType would need spring-web)
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload") {
            public String getContentType() { return "multipart/form-data; boundary=XyZ"; }
        };
        // ISO-8859-1 maps each character to one byte, so the body and the written file compare
        // exactly.
        request.setContent(body.getBytes("ISO-8859-1"));
        File proto = new File(tmp.getRoot(), "session1");
        File data = new File(tmp.getRoot(), "session1.dat");
        HashMap files = new HashMap();
        files.put("protocolFile", proto);
        files.put("dataFile", data);

        RequestParser rp = new RequestParser(request, files);

        assertEquals("G 1", rp.getParameter("stgrId"));
        assertEquals("proto.txt", rp.getParameter("protocolFile"));
        assertEquals("line1\r\nline2", new String(Files.readAllBytes(proto.toPath()), "ISO-8859-1"));
        // An empty file name gives an empty parameter and writes no file.
        assertEquals("", rp.getParameter("dataFile"));
        assertFalse(data.exists());
        assertEquals("x.txt", rp.getParameter("other"));
        // An absent field gives null, as it does on the plain request below.
        assertNull(rp.getParameter("missing"));
    }

    @Test
    public void plainRequestGivesItsParameters() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/form");
        request.addParameter("assayId", "A7");
        RequestParser rp = new RequestParser(request, new HashMap());
        assertEquals("A7", rp.getParameter("assayId"));
        assertNull(rp.getParameter("missing"));
    }
}
