/*
 * Runs cp.DBProcessing as a child java process on an exploded web application folder, after
 * emptying every table, and checks what it did. Each test seeds Assay rows with a pending count
 * and AssayPendingTask rows whose type is 0 for a plain move or the entry's archive position for a
 * zip extraction, with the entry name in attribute1. After the run it checks the printed totals,
 * the output files, each assay's pending counter and the tasks left. Every read goes through a
 * fresh session of TestDb's factory, so it sees what the child process committed.
 */
package cp;

import static org.junit.Assert.*;

import assays.hibernate.Assay;
import assays.hibernate.AssayPendingTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.hibernate.Session;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.TestApp;
import testsupport.TestDb;

/**
 * Job 1, the copy-files command, run as its users run it: a separate java process on an exploded
 * web application folder whose web.xml points at the test database.
 */
public class DBProcessingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Web application folder, laid out anew for each test.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Clearing before each test keeps earlier rows out of the printed task counts.
        TestDb.clear();
        dir = TestDb.webapp(tmp.newFolder("webapp"));
    }

    @Test
    public void movesExtractsAndCountsThenCleansFailedTasks() throws Exception {
        // Assay one (pending 3) gets one move and two extractions; assay two (pending 1) gets a
        // move whose source is never written. The expected totals are 4 tasks, 3 done and 1 error.
        File moved = write("ftp/a.txt", "A");
        File zip = zip("ftp/z.zip", new String[] {"e1.txt", "e2.txt", "e3.txt"});
        Long one = assay(3), two = assay(1);
        task(one, moved.getPath(), out("m/a.txt"), 0, null, null);
        task(one, zip.getPath(), out("x/e1.txt"), 1, "e1.txt", null);
        task(one, zip.getPath(), out("x/e3.txt"), 3, "e3.txt", null);
        task(two, new File(tmp.getRoot(), "ftp/missing.txt").getPath(), out("m/missing.txt"), 0, null, null);

        String printed = run(false);
        assertTrue(printed, printed.contains("Pending tasks - 4"));
        assertTrue(printed, printed.contains("Pending tasks done - 3"));
        assertTrue(printed, printed.contains("Pending tasks with errors - 1"));
        assertEquals("A", read(out("m/a.txt")));
        assertFalse(moved.exists());
        assertEquals("e1.txt", read(out("x/e1.txt")));
        assertEquals("e3.txt", read(out("x/e3.txt")));
        // Only positions 1 and 3 are requested, so e2.txt must not be extracted.
        assertFalse(new File(out("x/e2.txt")).exists());
        assertEquals(Long.valueOf(0), pending(one));
        // The failed task leaves its assay at -1 instead of decrementing it, and that task stays
        // in the table.
        assertEquals(Long.valueOf(-1), pending(two));
        assertEquals(1, tasks().size());

        // The -clean run deletes the failed task and puts assay two's counter from -1 back to 0.
        printed = run(true);
        assertTrue(printed, printed.contains("Pending tasks deleted - 1"));
        assertEquals(0, tasks().size());
        assertEquals(Long.valueOf(0), pending(two));
    }

    @Test
    public void wrongEntryMissingArchiveAndZeroPending() throws Exception {
        File zip = zip("ftp/z.zip", new String[] {"e1.txt", "e2.txt"});
        Long wrongName = assay(1), noArchive = assay(2), zero = assay(0);
        // Position 1 holds e1.txt, not "other.txt": a mismatch between name and position writes
        // nothing and sets the counter to -1.
        task(wrongName, zip.getPath(), out("w/e1.txt"), 1, "other.txt", null);
        // gone.zip never exists; both of its tasks stay and the counter keeps its 2.
        task(noArchive, new File(tmp.getRoot(), "ftp/gone.zip").getPath(), out("g/e1.txt"), 1, "e1.txt", null);
        task(noArchive, new File(tmp.getRoot(), "ftp/gone.zip").getPath(), out("g/e2.txt"), 2, "e2.txt", null);
        // An assay already at 0 still gets its move done, and its counter stays 0, not -1.
        task(zero, write("ftp/b.txt", "B").getPath(), out("m/b.txt"), 0, null, null);

        String printed = run(false);
        assertTrue(printed, printed.contains("Pending tasks done - 1"));
        assertFalse(new File(out("w/e1.txt")).exists());
        assertEquals(Long.valueOf(-1), pending(wrongName));
        assertEquals(Long.valueOf(2), pending(noArchive));
        assertEquals(Long.valueOf(0), pending(zero));
        assertEquals("B", read(out("m/b.txt")));
        // the wrong entry and both tasks of the missing archive stay
        assertEquals(3, tasks().size());
    }

    /** Two batches take entries of one zip (the first 2 and 3, the second 1): one run does all three. */
    @Test
    public void twoBatchesOfOneZip() throws Exception {
        File zip = zip("ftp/up.zip", new String[] {"e1.txt", "e2.txt", "e3.txt"});
        Long groups = assay(2), assays = assay(1);
        // Batch B1 asks for positions 2 and 3 and batch B2 for position 1, which lies before them
        // in the same zip.
        task(groups, zip.getPath(), out("g/e2.txt"), 2, "e2.txt", "B1");
        task(groups, zip.getPath(), out("g/e3.txt"), 3, "e3.txt", "B1");
        task(assays, zip.getPath(), out("a/e1.txt"), 1, "e1.txt", "B2");

        String printed = run(false);
        assertTrue(printed, printed.contains("Pending tasks done - 3"));
        assertEquals("e1.txt", read(out("a/e1.txt")));
        assertEquals("e3.txt", read(out("g/e3.txt")));
        assertEquals(Long.valueOf(0), pending(groups));
        assertEquals(Long.valueOf(0), pending(assays));
        assertEquals(0, tasks().size());
    }

    /** A second session of the command's factory comes from the same factory, not a new one. */
    @Test
    public void repeatedSessionsShareOneFactory() throws Exception {
        // closeAll runs in finally, after both sessions are closed.
        HibernateSessionFactory sf = new HibernateSessionFactory();
        Session a = sf.getSession(dir.getPath()), b = sf.getSession(dir.getPath());
        try {
            assertSame(a.getSessionFactory(), b.getSessionFactory());
        } finally {
            a.close();
            b.close();
            sf.closeAll();
        }
    }

    private String out(String name) {
        // No folder under out is made here, so the command has to create the target folders for
        // the later reads to succeed.
        return new File(tmp.getRoot(), "out/" + name).getPath();
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** A zip whose entries hold their own names. */
    private File zip(String name, String[] entries) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Makes the ftp folder the zip goes into.
        f.getParentFile().mkdirs();
        TestApp.zip(f, entries);
        return f;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private Long assay(long pending) throws Exception {
        Session s = TestDb.factory().openSession();
        try {
            Assay a = new Assay();
            a.setPending(Long.valueOf(pending));
            s.beginTransaction();
            s.save(a);
            s.getTransaction().commit();
            // The id is generated by the save and read after the commit.
            return a.getId();
        } finally {
            s.close();
        }
    }

    private void task(Long assayId, String from, String to, long type, String entry, String batch) throws Exception {
        Session s = TestDb.factory().openSession();
        try {
            AssayPendingTask t = new AssayPendingTask();
            // Loads the assay in this session so the task refers to a persistent row; entry and
            // batch are null for plain moves.
            t.setAssay((Assay) s.get(Assay.class, assayId));
            t.setFromFile(from);
            t.setToFile(to);
            t.setTaskType(Long.valueOf(type));
            t.setAttribute1(entry);
            t.setBatchId(batch);
            s.beginTransaction();
            s.save(t);
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    private Long pending(Long assayId) throws Exception {
        Session s = TestDb.factory().openSession();
        try {
            s.beginTransaction();
            // Read in a new session so the value comes from the database and not from an earlier
            // session's cache.
            Long pending = ((Assay) s.get(Assay.class, assayId)).getPending();
            s.getTransaction().commit();
            return pending;
        } finally {
            s.close();
        }
    }

    private List tasks() throws Exception {
        Session s = TestDb.factory().openSession();
        try {
            s.beginTransaction();
            List list = s.createQuery("from AssayPendingTask").list();
            s.getTransaction().commit();
            return list;
        } finally {
            s.close();
        }
    }

    /** Runs the command in its own process, in the temporary folder, and returns what it printed. */
    private String run(boolean clean) throws Exception {
        // The child gets the test's class path, so it finds cp.DBProcessing, the mappings and the
        // database driver.
        ProcessBuilder pb = clean
            ? new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "cp.DBProcessing", dir.getPath(), "-clean")
            : new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "cp.DBProcessing", dir.getPath());
        // Working in the temporary folder and merging stderr into stdout puts any error output
        // into the returned text, which the assertions print on failure.
        pb.directory(tmp.getRoot()).redirectErrorStream(true);
        Process p = pb.start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        // The command must exit with 0 even when some tasks fail.
        assertEquals(0, p.waitFor());
        return buf.toString("UTF-8");
    }
}
