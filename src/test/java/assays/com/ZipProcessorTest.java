/*
 * Checks ZipProcessor's entry lookup and extraction against small archives written into a
 * temporary folder. The zip helper gives each file entry the body "content <name>" and each
 * directory entry none, so an extracted file shows which entry it came from. existsFile is
 * expected to return an entry's 1-based position in the archive, counting directory entries, or
 * null for an unknown name or an unreadable archive. getFile must copy the named entry to a target
 * file and throw a RuntimeException for a name the archive lacks.
 */
package assays.com;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipProcessorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * tmp.newFile fails if z.zip already exists, so each test calls this at most once.
     */
    private File zip(String[] names) throws Exception {
        File f = tmp.newFile("z.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
        for (int i = 0; i < names.length; i++) {
            out.putNextEntry(new ZipEntry(names[i]));
            // Names ending in "/" are directory entries and get no bytes.
            if (!names[i].endsWith("/")) out.write(("content " + names[i]).getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return f;
    }

    /** Entry numbers are archive positions (as cp.DBProcessing counts them), directories included. */
    @Test
    public void numbersEntriesByPositionAndMissesUnknownNames() throws Exception {
        // Positions here are a.txt 1, d/ 2, d/b.txt 3, c.txt 4, so c.txt is 4 and not 3 because
        // the directory entry is counted.
        ZipProcessor zp = new ZipProcessor(zip(new String[] {"a.txt", "d/", "d/b.txt", "c.txt"}));
        assertEquals(new Integer(4), zp.existsFile("c.txt"));
        assertEquals(new Integer(1), zp.existsFile("a.txt"));
        assertEquals(new Integer(3), zp.existsFile("d/b.txt"));
        // Only the full entry name matches: "b.txt" does not find d/b.txt by its last segment.
        assertNull(zp.existsFile("b.txt"));
        assertNull(zp.existsFile("missing.txt"));
        zp.closeFile();
    }

    @Test
    public void unreadableZipHasNoEntries() throws Exception {
        // none.zip is never created; the constructor must not throw, and lookups then find
        // nothing.
        ZipProcessor zp = new ZipProcessor(new File(tmp.getRoot(), "none.zip"));
        assertNull(zp.existsFile("a.txt"));
        zp.closeFile();
    }

    @Test
    public void getFileExtractsTheNamedEntry() throws Exception {
        File zip = zip(new String[] {"a.txt", "d/b.txt"});
        File target = new File(tmp.getRoot(), "assayp_7_1.pro");
        ZipProcessor.getFile(zip, "d/b.txt", target);
        assertEquals("content d/b.txt", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        // The target already exists from the first extraction, yet a missing entry must still
        // fail.
        try {
            ZipProcessor.getFile(zip, "x.txt", target);
            fail("missing entry extracted");
        } catch (RuntimeException expected) {
        }
    }
}
