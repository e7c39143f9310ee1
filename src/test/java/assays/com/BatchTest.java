/*
 * Runs batch upload and batch edit of study groups and assays through UserHttpSession and
 * BatchAnalyser, with a fresh test database and a running test app for every test. setUp clears
 * the database, starts the app with an ftp folder, and adds the technology through the page. It
 * then seeds that technology's parameters, vocabulary, common parameters, protocol type and data
 * type in one direct Hibernate transaction, and has the page rebuild its metadata. Each test
 * writes a tab-separated file through analyse and reads the outcome through report. It then
 * applies the result with the add, import or update calls and fetches the page again to check the
 * stored fields and the copied files.
 */
package assays.com;

import static org.junit.Assert.*;

import assays.hibernate.Assay;
import assays.hibernate.AssayPendingTask;
import assays.hibernate.CommonParameter;
import assays.hibernate.DataType;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.ProtocolType;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyPersistent;
import assays.hibernate.Vocabulary;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpSession;

import testsupport.TestApp;
import testsupport.TestDb;

/**
 * Jobs 12 and 13, batch upload and batch edit, run as pages run them on a technology "chip"
 * (folder chip) whose configuration is seeded here, and the hand-off of ftp tasks to the
 * copy-files command (job 1). Group parameters (upload name, base type): F001 Organ vocabulary,
 * required, F002 Count 2 (assay F002 too), F003 Weight 3, F004 Date 6, F005 Fresh 7, F006 Duration
 * 8, F007 Levels 9, F008 Codes 10; assay F001 Signal 3, required. Only Organ has a list column.
 */
public class BatchTest {
    /**
     * Keyword prefixes: G for study-group columns and A for assay columns; a level-2 file still
     * uses G + "ID" to name each assay's group.
     */
    private static final String G = "Experiment.", A = "Assay.";
    /**
     * Holds the ftp, app, webapp and output folders of one test; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TestApp app;
    private MockHttpSession s;
    /**
     * The ftp area passed to the app as ftp.directory; the ftp names given to analyse and the
     * expected source paths of tasks are resolved against it.
     */
    private File ftp;
    /**
     * Ids of the SOP protocol type and the Raw data type, as strings; analyse passes them to
     * saveTypes, and the stored file lists embed them.
     */
    private String protType, dataType;

    @Before
    public void setUp() throws Exception {
        // Every test starts from an empty database, so the expected counts and identifier strings
        // don't depend on rows left by other tests.
        TestDb.clear();
        ftp = tmp.newFolder("ftp");
        app = new TestApp(tmp.newFolder("app"), new String[] {"ftp.directory", ftp.getPath()}).start();
        s = app.newAdminSession();
        UserHttpSession uhs = TestApp.page(s);
        // Adds technology chip with id prefix CH and ftp folder chip; 0 means success, and copied
        // files land under protocol_files/chip and data_files/chip.
        assertEquals(0, uhs.addTechnology(TestApp.request(new String[] {"visname", "chip", "idPrefix", "CH", "ftpDir", "chip"})));
        // The page added only the bare technology, so the rest is seeded straight through
        // Hibernate and committed in one transaction.
        Session db = TestDb.factory().openSession();
        db.beginTransaction();
        // uniqueResult is safe to use here because the cleared database holds only the technology
        // added just above.
        Technology techn = (Technology) db.createQuery("from Technology").uniqueResult();
        ParameterGroup pg = new ParameterGroup();
        pg.setVisibleName("Sample");
        pg.setShortName("smp");
        db.save(pg);
        // Organ's vocabulary holds the entries liver and lung, which is why fieldChecksPerBaseType
        // rejects heart and lx.
        Vocabulary voc = (Vocabulary) named(db, techn, new Vocabulary(), "organ");
        voc.setContents("1\n0\nliver\r2\n0\nlung\r");
        // Each row gives the long and upload name, the base type, the group column, the assay
        // column and the required flag. Count has both a group and an assay column, so assays show
        // the group's value, and only Organ and Signal are required.
        Object[][] params = {{"Organ", "4", "x001", "", "1"}, {"Count", "2", "x002", "x002", "0"},
            {"Weight", "3", "x003", "", "0"}, {"Date", "6", "x004", "", "0"}, {"Fresh", "7", "x005", "", "0"},
            {"Duration", "8", "x006", "", "0"}, {"Levels", "9", "x007", "", "0"}, {"Codes", "10", "x008", "", "0"},
            {"Signal", "3", "", "x001", "1"}};
        int[] display1 = {0, 0, 0, 2, 0, 6, 3, 2, 0};
        for (int i = 0; i < params.length; i++) {
            // Every parameter gets its own type, named t0 to t8, so that each base type and
            // display1 value stays with one parameter.
            ParameterType t = (ParameterType) named(db, techn, new ParameterType(), "t" + i);
            t.setBaseType(Integer.valueOf((String) params[i][1]));
            t.setDisplay1(new Integer(display1[i]));
            // Only Organ's type gets the vocabulary, so only Organ's values are checked against
            // liver and lung.
            t.setVocabulary(i == 0 ? voc : null);
            Parameter p = (Parameter) named(db, techn, new Parameter(), "p" + i);
            p.setLongName((String) params[i][0]);
            p.setUploadName((String) params[i][0]);
            p.setParameterGroup(pg);
            p.setParameterType(t);
            p.setStgrColumnName((String) params[i][2]);
            p.setAssayColumnName((String) params[i][3]);
            p.setRequiredX(Integer.valueOf((String) params[i][4]));
            p.setStgrViewColumnNumber(new Integer(i == 0 ? 1 : 0));
        }
        // Common parameters use their own names as the group and assay column names.
        String[] common = {"visibleName", "comment", "protocolFiles", "dataFiles", "identifString"};
        for (int i = 0; i < common.length; i++) {
            CommonParameter c = (CommonParameter) named(db, techn, new CommonParameter(), common[i]);
            c.setLongName(common[i]);
            c.setStgrColumnName(common[i]);
            c.setAssayColumnName(common[i]);
        }
        // Only the ids are kept, because these entities belong to a session that is closed just
        // below.
        protType = named(db, techn, new ProtocolType(), "SOP").getId().toString();
        dataType = named(db, techn, new DataType(), "Raw").getId().toString();
        db.getTransaction().commit();
        db.close();
        // The page is fetched again after the commit, and chip is made current before
        // buildMetaData, so the metadata is built from chip's seeded parameters.
        uhs = TestApp.page(s);
        uhs.setCurrentTechnology(techn.getId().toString());
        uhs.closeHibSession();
        uhs.buildMetaData();
    }

    @After
    public void tearDown() {
        // The admin session is ended before the app stops.
        app.endSession(s);
        app.stop();
    }

    /** Job 12: study groups, then assays into the first, with a zip uploaded beside the file. */
    @Test
    public void uploadWithZip() throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        // The G1 row ends in \r\n and names two supplementary files, p1 and p2. G2 fills only its
        // name and Organ, so empty optional fields must be accepted. Each zip entry holds its own
        // name, which lets read() prove where each file went.
        BatchAnalyser ban = analyse(uhs, 1, G + "NAME\t" + G + "SUPPLEMENTARY FILE\t" + G + "DATA FILE\t" + G + "COMMENT\t"
            + G + "Sample.Organ\t" + G + "Sample.Count\t" + G + "Sample.Weight\t" + G + "Sample.Date\t" + G + "Sample.Fresh\t"
            + G + "Sample.Duration\t" + G + "Sample.Levels\t" + G + "Sample.Codes\t" + G + "SUPPLEMENTARY FILE\n"
            + "G1\tp1.txt\td/d1.txt\tfirst\tliver\t3\t1.5\t2005-03-07\t1\t12,30\t1.5,,2\t1,2\tp2.txt\r\n"
            + "G2\t\t\t\tlung\t\t\t\t\t\t\t\t\n", new String[] {"p1.txt", "p2.txt", "d/d1.txt"}, null, 0);
        assertFalse(report(ban), ban.isError());
        assertTrue(ban.getHeaderHTML(), ban.getHeaderHTML().startsWith("<th>Experiment.NAME</th><th>"));
        // iterator() must come before next(). Duration comes back as 12,30, with a trailing comma,
        // while Levels and Codes are echoed as typed.
        ban.iterator();
        assertEquals("<td>G1</td><td>p1.txt</td><td>d/d1.txt</td><td>first</td><td>liver</td><td>3</td><td>1.5</td>"
            + "<td>2005-03-07</td><td>1</td><td>12,30,</td><td>1.5,,2</td><td>1,2</td><td>p2.txt</td>", ban.next());
        // Check and add at level 1 both return 0 with an empty form.
        assertEquals(0, uhs.checkStudyGroupsBatchUpload(TestApp.form(new String[0])));
        assertEquals(0, uhs.addBatchStudyGroup(TestApp.form(new String[0])));
        // The page is fetched again after each change so the stored rows are read.
        uhs = TestApp.page(s);
        List groups = uhs.getAllGroups(uhs.getCurrentTechnologyId(), null, 0);
        assertEquals(2, groups.size());
        StudyGroup g1 = (StudyGroup) groups.get(0);
        // G1 gets the identifier XYZ-CH-00001 with number 1, and the same string as its batch id.
        // Pending is 0 because its files came from the uploaded zip.
        assertEquals("G1 first XYZ-CH-00001 1 XYZ-CH-00001 0", g1.getVisibleName() + " " + g1.getComment() + " "
            + g1.getIdentifString() + " " + g1.getIdentif() + " " + g1.getBatchId() + " " + g1.getPending());
        // Organ is stored as 1 for liver and Date is split into fields followed by three empty
        // ones. Duration gains two trailing commas, and Levels and Codes gain one.
        assertArrayEquals(new String[] {"1", "3", "1.5", "2005,03,07,,,", "1", "12,30,,", "1.5,,2,", "1,2,"}, new String[] {
            g1.getF001(), g1.getF002(), g1.getF003(), g1.getF004(), g1.getF005(), g1.getF006(), g1.getF007(), g1.getF008()});
        // The protocol list is \r-separated triples of number, file name and protocol type id,
        // numbered 1 and 2 in column order.
        assertEquals("\r1\rp1.txt\r" + protType + "\r2\rp2.txt\r" + protType + "\r", g1.getProtocolFiles());
        assertEquals("\r1\rd/d1.txt\r" + dataType + "\r", g1.getDataFiles());
        // Files are copied to stgrp_<groupId>_<n>.pro and stgrd_<groupId>_<n>.dat under the
        // technology folder.
        assertEquals("p1.txt", read("protocol_files/chip/stgrp_" + g1.getId() + "_1.pro"));
        assertEquals("p2.txt", read("protocol_files/chip/stgrp_" + g1.getId() + "_2.pro"));
        assertEquals("d/d1.txt", read("data_files/chip/stgrd_" + g1.getId() + "_1.dat"));
        // G2 has G1's batch id, because both groups came from the same upload.
        assertEquals("XYZ-CH-00001", ((StudyGroup) groups.get(1)).getBatchId());
        assertEquals(2, uhs.getViewGroupManager().getGroupTotal());

        // Assays go into the current study group, so it is set before the level-2 analysis.
        uhs.setCurrentStudyGroup(g1.getId().toString());
        ban = analyse(uhs, 2, A + "NAME\t" + A + "DATA FILE\t" + A + "Sample.Signal\n" + "A1\ta1.dat\t2.5\nA2\t\t3\n",
            new String[] {"a1.dat"}, null, 0);
        assertFalse(report(ban), ban.isError());
        // The level-2 add gets the group's identifier string in sgIdentifString.
        RequestParser form = TestApp.form(new String[] {"sgIdentifString", g1.getIdentifString()});
        assertEquals(0, uhs.checkAssaysBatchUpload(form, false));
        assertEquals(0, uhs.addBatchAssay(form, false));
        uhs = TestApp.page(s);
        List assays = uhs.getAllAssays(uhs.getCurrentTechnologyId(), g1.getId(), 0);
        assertEquals(2, assays.size());
        Assay a1 = (Assay) assays.get(0);
        // A1 has Signal 2.5 and Count 3 taken from G1. Its identifier is the group's with a
        // five-digit assay number appended, and the same string is its batch id.
        assertEquals("A1 2.5 3 XYZ-CH-00001-00001 XYZ-CH-00001-00001 0", a1.getVisibleName() + " " + a1.getF001() + " "
            + a1.getF002() + " " + a1.getIdentifString() + " " + a1.getBatchId() + " " + a1.getPending());
        assertEquals("a1.dat", read("data_files/chip/assayd_" + a1.getId() + "_1.dat"));
        assertEquals("XYZ-CH-00001-00002", ((Assay) assays.get(1)).getIdentifString());
        assertEquals(2, uhs.getViewAssayManager().getAssayTotal());
        uhs.closeHibSession();
    }

    /**
     * Job 12 from the ftp area, with the ids of the file (import): a zip there gives pending tasks
     * for groups and assays, which the copy-files command (job 1) then carries out.
     */
    @Test
    public void importFromFtpThroughCopyFiles() throws Exception {
        // The ftp area holds a zip and a loose file, dir/a.dat, and each holds its own name; the
        // zip's x.txt is never named in the file.
        TestApp.zip(new File(ftp, "up.zip"), new String[] {"x.txt", "g.pro", "g.dat"});
        File moved = new File(ftp, "dir/a.dat");
        moved.getParentFile().mkdirs();
        Files.write(moved.toPath(), "a.dat".getBytes("UTF-8"));
        UserHttpSession uhs = TestApp.page(s);
        // importIds 1 means the ID column supplies the identifier, so the group is number 42
        // instead of the next free number.
        BatchAnalyser ban = analyse(uhs, 1, G + "ID\t" + G + "NAME\t" + G + "SUPPLEMENTARY FILE\t" + G + "DATA FILE\t"
            + G + "Sample.Organ\t" + G + "Sample.Count\n" + "XYZ-CH-00042\tG42\tg.pro\tg.dat\tlung\t5\n", null, "up.zip", 1);
        assertFalse(report(ban), ban.isError());
        assertEquals(0, uhs.importBatchStudyGroup());
        uhs = TestApp.page(s);
        StudyGroup g = (StudyGroup) uhs.getAllGroups(uhs.getCurrentTechnologyId(), null, 0).get(0);
        // Pending 2 means two files still wait for the copy-files command; F001 2 is lung.
        assertEquals("G42 XYZ-CH-00042 42 XYZ-CH-00042 2 2", g.getVisibleName() + " " + g.getIdentifString() + " "
            + g.getIdentif() + " " + g.getBatchId() + " " + g.getPending() + " " + g.getF001());
        // With ftp folder dir/, G ID names the group just imported, and A ID fixes assay number 7.
        ban = analyse(uhs, 2, G + "ID\t" + A + "ID\t" + A + "NAME\t" + A + "DATA FILE\t" + A + "Sample.Signal\n"
            + "XYZ-CH-00042\tXYZ-CH-00042-00007\tA7\ta.dat\t1\n", null, "dir/", 1);
        assertFalse(report(ban), ban.isError());
        assertEquals(0, uhs.importBatchAssay());
        uhs = TestApp.page(s);
        Assay a = (Assay) uhs.getAllAssays(uhs.getCurrentTechnologyId(), g.getId(), 0).get(0);
        // Pending 1 is a.dat, and Count 5 is taken from G42.
        assertEquals("A7 7 XYZ-CH-00042-00007 1 5", a.getVisibleName() + " " + a.getIdentif() + " " + a.getBatchId()
            + " " + a.getPending() + " " + a.getF002());
        // There are three tasks: two for the group and one for the assay.
        assertEquals(3, count(uhs, "AssayPendingTask"));
        uhs.closeHibSession();

        // The page's Hibernate session was closed above, before the child process works on the
        // database.
        String printed = copyFiles();
        assertTrue(printed, printed.contains("Pending tasks done - 3"));
        uhs = TestApp.page(s);
        assertEquals(0, count(uhs, "AssayPendingTask"));
        uhs.setCurrentStudyGroup(g.getId().toString());
        assertEquals(new Long(0), uhs.getCurrentStudyGroup().getPending());
        uhs.setCurrentAssay(a.getId().toString());
        assertEquals(new Long(0), uhs.getCurrentAssay().getPending());
        uhs.closeHibSession();
        assertEquals("g.pro", read("protocol_files/chip/stgrp_" + g.getId() + "_1.pro"));
        assertEquals("g.dat", read("data_files/chip/stgrd_" + g.getId() + "_1.dat"));
        assertEquals("a.dat", read("data_files/chip/assayd_" + a.getId() + "_1.dat"));
        // The loose ftp file is gone after the command, so it was moved rather than copied.
        assertFalse(moved.exists());
    }

    /** Job 13: groups and assays selected, compared, checked and updated together. */
    @Test
    public void batchEdit() throws Exception {
        StudyGroup g1 = groupsAndAssays();
        UserHttpSession uhs = TestApp.page(s);
        List groups = uhs.getAllGroups(uhs.getCurrentTechnologyId(), null, 0);
        // The selection goes as repeated check parameters carrying the group ids.
        assertTrue(uhs.setStudyBatchList(TestApp.request(new String[] {"check", g1.getId().toString(),
            "check", ((StudyGroup) groups.get(1)).getId().toString()})));
        // same is indexed from 1 in parameter order: both groups have Organ liver, but their
        // Counts are 1 and 2.
        boolean[] same = uhs.compareBatchStudies();
        assertTrue(same[1]);    // Organ
        assertFalse(same[2]);   // Count
        // Check returns 2 for a non-numeric Count and 0 for a valid one; update then gets the same
        // request.
        assertEquals(2, uhs.checkStudiesBatchEdit(TestApp.request(new String[] {"F002", "x"})));
        assertEquals(0, uhs.checkStudiesBatchEdit(TestApp.request(new String[] {"F002", "7"})));
        assertEquals(0, uhs.updateBatchStudies(TestApp.request(new String[] {"F002", "7"})));
        uhs = TestApp.page(s);
        List assays = uhs.getAllAssays(uhs.getCurrentTechnologyId(), g1.getId(), 0);
        assertTrue(uhs.setAssayBatchList(TestApp.request(new String[] {"check", ((Assay) assays.get(0)).getId().toString(),
            "check", ((Assay) assays.get(1)).getId().toString()})));
        same = uhs.compareBatchAssays();
        assertFalse(same[1]);   // Signal
        // Both assays take Count 1 from G1, so they agree on it.
        assertTrue(same[2]);    // Count, from the group
        assertEquals(2, uhs.checkAssaysBatchEdit(TestApp.request(new String[] {"F001", "abc"})));
        assertEquals(0, uhs.checkAssaysBatchEdit(TestApp.request(new String[] {"F001", "3.5"})));
        assertEquals(0, uhs.updateBatchAssays(TestApp.request(new String[] {"F001", "3.5"})));
        uhs = TestApp.page(s);
        groups = uhs.getAllGroups(uhs.getCurrentTechnologyId(), null, 0);
        assays = uhs.getAllAssays(uhs.getCurrentTechnologyId(), g1.getId(), 0);
        // Both groups now have Count 7 and both assays Signal 3.5, while Organ stays at 1.
        assertEquals("1 7 1 7 3.5 3.5", ((StudyGroup) groups.get(0)).getF001() + " " + ((StudyGroup) groups.get(0)).getF002()
            + " " + ((StudyGroup) groups.get(1)).getF001() + " " + ((StudyGroup) groups.get(1)).getF002() + " "
            + ((Assay) assays.get(0)).getF001() + " " + ((Assay) assays.get(1)).getF001());
        uhs.closeHibSession();
    }

    @Test
    public void headerErrors() throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        uhs.newParameterTempFile();
        // The analyser is made directly, without the saveTypes and ftp settings that analyse
        // makes.
        BatchAnalyser ban = uhs.newBatchAnalyser(1);
        ban.startOfAnalysis();   // the parameter file was not uploaded
        ban.endOfAnalysis();
        assertTrue(ban.isHeaderError());
        assertEquals("<th id=\"kluda\" title=\"Parameter file read error\">error</th>", ban.getHeaderHTML());
        // unknown keywords (another level's too) are warnings
        ban = analyse(uhs, 1, G + "Bogus\t" + G + "Sample.Bogus\t" + A + "NAME\t" + G + "Sample.Organ\nx\tx\tx\tliver\n", null, null, 0);
        assertFalse(ban.isError());
        assertTrue(ban.getHeaderHTML().startsWith("<th id=\"bridin\" title=\"Unknown keyword in header\">Experiment.Bogus</th>"));
        // Each case gives the level, the header, importIds and the expected error. With importIds
        // 1, a level-1 header needs G ID and a level-2 header needs A ID. The last case appends
        // 130 extra tab-x columns.
        String[][] cases = {{"1", G + "NAME", "0", "Mandatory keyword missing:Experiment.Sample.Organ"},
            {"1", G + "NAME\t" + G + "Sample.Organ", "1", "Missing study id"},
            {"2", G + "ID\t" + A + "Sample.Signal", "1", "Missing asay id"},
            {"2", G + "ID\t" + A + "ID", "1", "Mandatory keyword missing:Assay.Sample.Signal"},
            {"1", G + "Sample.Organ" + new String(new char[130]).replace("\0", "\tx"), "0", "Invalid structure of header"}};
        for (int i = 0; i < cases.length; i++) {
            // Only the header line is given, with no records.
            ban = analyse(uhs, Integer.parseInt(cases[i][0]), cases[i][1] + "\n", null, null, Integer.parseInt(cases[i][2]));
            assertTrue(ban.isHeaderError());
            // The header string ends with the tag <error:text>.
            assertTrue(cases[i][3], ban.getHeaderString().endsWith("<error:" + cases[i][3] + ">"));
        }
        uhs.closeHibSession();
    }

    @Test
    public void fieldChecksPerBaseType() throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        // The first two rows have an invalid value in every column. The third leaves the required
        // Organ empty and otherwise holds accepted values such as -3, -1e3, 2005.3.7 and 0.
        BatchAnalyser ban = analyse(uhs, 1, G + "Sample.Organ\t" + G + "Sample.Count\t" + G + "Sample.Weight\t"
            + G + "Sample.Date\t" + G + "Sample.Fresh\t" + G + "Sample.Duration\t" + G + "Sample.Levels\t" + G + "Sample.Codes\n"
            + "heart\t1.5\tabc\t2005-13-01\tyes\t12,60\t1,x\t1.5\n"
            + "lx\t12x\t1e\t1899\t2\t1,2,3\t,,\t1,,2,y\n"
            + "\t-3\t-1e3\t2005.3.7\t0\t5\t,2\t,\n", null, null, 0);
        assertTrue(ban.isError());
        assertFalse(ban.isHeaderError());
        String bad = "<error:Invalid value>\t";
        // Each bad field carries the tag and each row ends in NOK; substring drops the header
        // line. In row 2, Levels ",," passes, while Duration 1,2,3 and Codes 1,,2,y fail.
        assertEquals("heart" + bad + "1.5" + bad + "abc" + bad + "2005-13-01" + bad + "yes" + bad + "12,60," + bad + "1,x" + bad
            + "1.5" + bad + "NOK\nlx" + bad + "12x" + bad + "1e" + bad + "1899" + bad + "2" + bad + "1,2,3," + bad + ",,\t1,,2,y"
            + bad + "NOK\n<error:Mandatory value missing>\t-3\t-1e3\t2005.3.7\t0\t5,\t,2\t,\tNOK",
            report(ban).substring(report(ban).indexOf('\n') + 1));
        uhs.closeHibSession();
    }

    /** File names: each used once in the file, found in the zip or in the ftp directory; a missing zip is told once. */
    @Test
    public void fileChecks() throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        String head = G + "Sample.Organ\t" + G + "SUPPLEMENTARY FILE\t" + G + "DATA FILE\n";
        // Without a zip, a named file sets only the zip error, not a record error.
        BatchAnalyser ban = analyse(uhs, 1, head + "liver\tp.txt\t\n", null, null, 0);
        assertTrue(ban.isZipError());
        assertFalse(ban.isError());
        // p.txt, used in two columns, gets File used repeatedly, and q.txt is not in the zip.
        ban = analyse(uhs, 1, head + "liver\tp.txt\tp.txt\nliver\tq.txt\t\n", new String[] {"p.txt"}, null, 0);
        assertTrue(ban.isError());
        assertFalse(ban.isZipError());
        assertTrue(report(ban).endsWith("\nliver\tp.txt\tp.txt<error:File used repeatedly>\tNOK"
            + "\nliver\tq.txt<error:File not in zip>\t\tNOK"));
        new File(ftp, "dir").mkdir();
        Files.write(new File(ftp, "dir/p.txt").toPath(), "p".getBytes("UTF-8"));
        Files.write(new File(ftp, "x.txt").toPath(), "x".getBytes("UTF-8"));
        // With dir/, ../x.txt is reported although ftp/x.txt exists, so names must stay inside the
        // directory.
        ban = analyse(uhs, 1, head + "liver\tp.txt\t../x.txt\nliver\tq.txt\t\n", null, "dir/", 0);
        assertTrue(report(ban).endsWith("\nliver\tp.txt\t../x.txt<error:File not in directory>\tNOK"
            + "\nliver\tq.txt<error:File not in directory>\t\tNOK"));
        // a file of the ftp directory is left to the copy-files command
        ban = analyse(uhs, 1, head + "liver\tp.txt\t\n", null, "dir/", 0);
        assertFalse(ban.isError());
        // Adding from an ftp folder leaves a pending task instead of copying the file.
        assertEquals(0, uhs.addBatchStudyGroup(TestApp.form(new String[0])));
        uhs = TestApp.page(s);
        AssayPendingTask task = (AssayPendingTask) uhs.getAssaySess().createQuery("from AssayPendingTask").uniqueResult();
        assertEquals(new Long(1), task.getStudyGroup().getPending());
        // The task goes from the ftp file to the group's protocol file path, with task type 0.
        assertEquals(new File(ftp, "dir/p.txt").getAbsolutePath() + " 0 " + new File(app.dir, "protocol_files/chip/stgrp_"
            + task.getStudyGroup().getId() + "_1.pro").getAbsolutePath(), task.getFromFile() + " " + task.getTaskType() + " "
            + task.getToFile());
        uhs.closeHibSession();
    }

    /** Missing and extra fields; with the file's ids, ids of the file and of the data base. */
    @Test
    public void recordErrors() throws Exception {
        groupsAndAssays();
        UserHttpSession uhs = TestApp.page(s);
        // G3 has one field too few and G4 one too many. The missing field shows as error with its
        // tag, and G4's row stops at the tag without OK or NOK.
        BatchAnalyser ban = analyse(uhs, 1, G + "NAME\t" + G + "Sample.Organ\t" + G + "Sample.Count\n"
            + "G3\tliver\nG4\tliver\t1\textra\n", null, null, 0);
        assertTrue(ban.isError());
        assertTrue(report(ban).endsWith("\nG3\tliver\terror<error:Missing field>\tNOK\nG4\tliver\t1\t<error:Too many fields>"));
        // XYZ-CH-00001 already exists from groupsAndAssays, and XYZ-CH-00009 is new and passes.
        ban = analyse(uhs, 1, G + "ID\t" + G + "Sample.Organ\nXYZ-CH-00001\tliver\nXYZ-CH-00009\tliver\n", null, null, 1);
        assertTrue(report(ban).endsWith("\nXYZ-CH-00001<error:Duplicate id in data base>\tliver\tNOK\nXYZ-CH-00009\tliver\tOK"));
        String dup = "XYZ-CH-00001<error:Duplicate ID>\t";
        // Assay -00005 under G1 is new and passes, while -00001 is already in the database. The
        // second -00005 repeats a file id, and group 00099 doesn't exist. The repeated G ID in the
        // second and third rows is tagged Duplicate ID.
        ban = analyse(uhs, 2, G + "ID\t" + A + "ID\t" + A + "Sample.Signal\n" + "XYZ-CH-00001\tXYZ-CH-00001-00005\t1\n"
            + "XYZ-CH-00001\tXYZ-CH-00001-00001\t1\nXYZ-CH-00001\tXYZ-CH-00001-00005\t1\nXYZ-CH-00099\tXYZ-CH-00099-00001\t1\n",
            null, null, 1);
        assertTrue(ban.isError());
        assertTrue(report(ban), report(ban).endsWith("\nXYZ-CH-00001\tXYZ-CH-00001-00005\t1\tOK\n" + dup
            + "XYZ-CH-00001-00001<error:Duplicate id in data base>\t1\tNOK\n" + dup + "XYZ-CH-00001-00005<error:Duplicate ID>\t1\tNOK"
            + "\nXYZ-CH-00099<error:Group not exists>\tXYZ-CH-00099-00001\t1\tNOK"));
        uhs.closeHibSession();
    }

    /** Groups G1 (Count 1) and G2 (Count 2), and assays A1 (Signal 1.5) and A2 (2.5) of G1; gives G1. */
    private StudyGroup groupsAndAssays() throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        // The result is not used: the analysis stays in the page, and addBatchStudyGroup reads it
        // from there.
        analyse(uhs, 1, G + "NAME\t" + G + "Sample.Organ\t" + G + "Sample.Count\nG1\tliver\t1\nG2\tliver\t2\n", null, null, 0);
        assertEquals(0, uhs.addBatchStudyGroup(TestApp.form(new String[0])));
        uhs = TestApp.page(s);
        StudyGroup g1 = (StudyGroup) uhs.getAllGroups(uhs.getCurrentTechnologyId(), null, 0).get(0);
        uhs.setCurrentStudyGroup(g1.getId().toString());
        analyse(uhs, 2, A + "NAME\t" + A + "Sample.Signal\nA1\t1.5\nA2\t2.5\n", null, null, 0);
        assertEquals(0, uhs.addBatchAssay(TestApp.form(new String[] {"sgIdentifString", g1.getIdentifString()}), false));
        return g1;
    }

    /** The page's analysis of text with a zip of entries zipped, or a zip or (ending in '/') a directory of the ftp area. */
    private BatchAnalyser analyse(UserHttpSession uhs, int level, String text, String[] zipped, String ftpName, int importIds)
            throws Exception {
        // The text goes to the page's parameter temp file, and the optional zip to its zip temp
        // file, before the analyser is made.
        Files.write(uhs.newParameterTempFile().toPath(), text.getBytes("UTF-8"));
        if (zipped != null) TestApp.zip(uhs.newZipTempFile(), zipped);
        BatchAnalyser ban = uhs.newBatchAnalyser(level);
        ban.saveTypes(protType, dataType);
        // A name ending in '/' is a directory of the ftp area; any other name, or null, goes to
        // saveFtpName.
        if (ftpName != null && ftpName.endsWith("/")) ban.saveFtpDirec(ftpName);
        else ban.saveFtpName(ftpName);
        ban.saveImportIds(importIds);
        // Start and end run back to back, so the analysis is finished when it is returned.
        ban.startOfAnalysis();
        ban.endOfAnalysis();
        return ban;
    }

    /** The header and records with their errors, as the export of the analysis gives them. */
    private static String report(BatchAnalyser ban) {
        StringBuffer sb = new StringBuffer(ban.getHeaderString());
        // The export iterator yields each record with its error tags and its OK or NOK mark.
        for (ban.startExportIterator(); ban.hasNextExportElement(); ) sb.append('\n').append(ban.nextExportElement());
        return sb.toString();
    }

    /** The copy-files command in its own process on an exploded webapp on the test database; what it printed. */
    private String copyFiles() throws Exception {
        File dir = TestDb.webapp(tmp.newFolder("webapp")), out = tmp.newFile("copy.out");
        // The command runs with the test's classpath in the temp root, with stderr merged into
        // copy.out; the test fails unless it exits with 0.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "cp.DBProcessing", dir.getPath())
            .directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
        assertEquals(0, p.waitFor());
        return new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }

    private String read(String name) throws Exception {
        // Paths are relative to the app folder, where copied files are written.
        return new String(Files.readAllBytes(new File(app.dir, name).toPath()), "UTF-8");
    }

    private static int count(UserHttpSession uhs, String entity) {
        // HQL count(*) yields a Long, which is narrowed to int.
        return ((Long) uhs.getAssaySess().createQuery("select count(*) from " + entity).uniqueResult()).intValue();
    }

    /**
     * Saves the object in the caller's transaction and returns it, so the caller can go on filling
     * it before the commit.
     */
    private static TechnologyPersistent named(Session db, Technology techn, TechnologyPersistent o, String name) {
        o.setTechnology(techn);
        o.setVisibleName(name);
        db.save(o);
        return o;
    }
}
