/*
 * Runs the samples features against a MariaDB samples database and the application's test
 * database. The samples rows are seeded once, through a TestApp started only so the samples
 * session factory exists. They are deleted before seeding and again after all tests. Each test
 * clears the application database and starts its own TestApp in a fresh folder, with samples on or
 * off. It then drives UserHttpSession pages from one mock session s; the helpers take a fresh page
 * from s for each step, and the app is stopped after each test.
 */
package assays.com;

import static org.junit.Assert.*;

import assays.hibernate.CommonParameter;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.pri.WebappConfig;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpSession;

import samples.hibernate.*;
import testsupport.TestApp;
import testsupport.TestDb;

/**
 * Job 16 through the web application (usesamples = yes): the samples metadata loaded at start,
 * the aliquot search, aliquot ids in assay input and batch upload, the dependent prompter. The
 * samples database (samples_test, or the one test.samplesdb names) holds: persons P1 (F, 1960)
 * and P2 (M, 1980); samples S1 (P1, blood) and S2 (P2, tissue); aliquots A1 (S1, good),
 * A2 (S1, bad), A3 (S2, good); the fields sex, sampleType and fitForUse at their levels; blood
 * with the subtypes plasma and serum, tissue with biopsy.
 */
public class SamplesJobsTest {
    /**
     * The system property test.samplesdb overrides the database name.
     */
    private static final String SDB = System.getProperty("test.samplesdb", "samples_test");
    private static final String SURL = "jdbc:mariadb://localhost:3306/" + SDB + "?nullDatabaseMeansCurrent=true";
    /**
     * The seeding app gets its own class-wide folder, apart from each test's folder.
     */
    @ClassRule public static TemporaryFolder seedDir = new TemporaryFolder();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Generated ids of the seeded rows, kept so tests can build filters and compare results.
     */
    private static Long female, male, blood, tissue, plasma, serum, good, bad, a1;
    /**
     * Set by start; the helpers below read s to get new pages of the same session.
     */
    private TestApp app;
    private MockHttpSession s;

    @BeforeClass
    public static void seed() throws Exception {
        TestApp seeder = new TestApp(seedDir.getRoot(), samplesOn()).start();
        // Clearing first keeps rows from an earlier run from doubling the seeded data.
        clearSamples();
        Session db = WebappConfig.getSamplesSessionFactory().openSession();
        db.beginTransaction();
        female = named(db, new Sex(), "F").getId();
        male = named(db, new Sex(), "M").getId();
        SampleType bl = (SampleType) named(db, new SampleType(), "blood"), ti = (SampleType) named(db, new SampleType(), "tissue");
        blood = bl.getId();
        tissue = ti.getId();
        plasma = subType(db, "plasma", bl);
        serum = subType(db, "serum", bl);
        subType(db, "biopsy", ti);
        AliquotFitness gd = (AliquotFitness) named(db, new AliquotFitness(), "good"), bd = (AliquotFitness) named(db, new AliquotFitness(), "bad");
        good = gd.getId();
        bad = bd.getId();
        Sample s1 = sample(db, "S1", person(db, "P1", (Sex) db.get(Sex.class, female), 1960), bl);
        Sample s2 = sample(db, "S2", person(db, "P2", (Sex) db.get(Sex.class, male), 1980), ti);
        a1 = aliquot(db, "A1", s1, gd);
        aliquot(db, "A2", s1, bd);
        aliquot(db, "A3", s2, gd);
        // One field per level (person, sample and aliquot), named as aliquotSearch expects them.
        MetaData[] fields = {new PersonMetaData(), new SampleMetaData(), new AliquotMetaData()};
        String[] names = {"sex", "sampleType", "fitForUse"};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setFieldName(names[i]);
            db.save(fields[i]);
        }
        db.getTransaction().commit();
        db.close();
        // The seeded rows stay after the app stops; each test starts its own app.
        seeder.stop();
    }

    @AfterClass
    public static void unseed() throws Exception {
        clearSamples();
    }

    @Before
    public void setUp() throws Exception {
        // Only the application database is cleared here; the samples rows are shared by all tests.
        TestDb.clear();
    }

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    /** Metadata from the start; a filter narrows the aliquots, the prompters show it; reset shows all. */
    @Test
    public void aliquotSearch() throws Exception {
        UserHttpSession uhs = start(true);
        assertTrue(AliquotMetadataManager.hasTopField("sex") && AliquotMetadataManager.hasMiddleField("sampleType")
            && AliquotMetadataManager.hasBottomField("fitForUse"));
        uhs.openSampleSession();
        // Born between 1950 and 1970 and female matches only P1, born 1960, whose sample S1 holds
        // A1 and A2.
        uhs.setAliquotFilter(TestApp.request(new String[] {"ageayear", "1950", "agebyear", "1970", "l1sex", female.toString()}));
        assertEquals("[A1, A2]", names(uhs.getAllAliquots()));
        String sex = uhs.getAliquotSearchPrompter(Sex.class, "l1sex");
        assertTrue(sex, sex.startsWith("<td><select name='l1sex' multiple size='2' onchange='changeSelection()'>"));
        assertTrue(sex, sex.contains("<option selected value='" + female + "'>F<option value='" + male + "'>M</select></td>"));
        String age = uhs.getAliquotSearchDatePrompter("age");
        assertTrue(age, age.contains("name='ageayear' maxlength='4' size='4' value='1950'"));
        assertTrue(age, age.contains("name='agebyear' maxlength='4' size='4' value='1970'"));
        // Reset drops the filter: all three aliquots return and the prompters lose their
        // selections.
        uhs.resetAliquotFilter();
        assertEquals("[A1, A2, A3]", names(uhs.getAllAliquots()));
        assertFalse(uhs.getAliquotSearchPrompter(Sex.class, "l1sex").contains("selected"));
        assertTrue(uhs.getAliquotSearchDatePrompter("age").contains("name='ageayear' maxlength='4' size='4' value=''"));
        uhs.closeSampleSession();
    }

    /** Each level's clause alone and with the others gives its rows; values of one field are alternatives. */
    @Test
    public void filterClausesAcrossLevels() throws Exception {
        UserHttpSession uhs = start(true);
        uhs.openSampleSession();
        // Traced: tissue is S2, so A3; blood and good leaves A1; born by 1970 is P1, and good or
        // bad keeps both of S1's aliquots; P2, the only male, gave tissue, so none; good alone is
        // A1 and A3.
        String[][] filters = {
            {"l2sampleType", tissue.toString()},
            {"l2sampleType", blood.toString(), "l3fitForUse", good.toString()},
            {"agebyear", "1970", "l3fitForUse", good.toString(), "l3fitForUse", bad.toString()},
            {"l1sex", male.toString(), "l2sampleType", blood.toString()},
            {"l3fitForUse", good.toString()}};
        String[] found = {"[A3]", "[A1]", "[A1, A2]", "[]", "[A1, A3]"};
        for (int i = 0; i < filters.length; i++) {
            uhs.setAliquotFilter(TestApp.request(filters[i]));
            // The filter itself is the assertion message, so a failure names its case.
            assertEquals(Arrays.asList(filters[i]).toString(), found[i], names(uhs.getAllAliquots()));
        }
        uhs.closeSampleSession();
    }

    /** addAssay and a batch upload take a known aliquot's id and flag an unknown one; without samples nothing is checked. */
    @Test
    public void aliquotIdsInAssayInputAndBatchUpload() throws Exception {
        UserHttpSession uhs = start(true);
        Long group = technology(uhs);
        // The test expects 2 for the unknown id ZZ, with the aliquot field flagged, and 0 for A1.
        assertEquals(2, addAssay(group, "ZZ"));
        assertEquals(" id=\"kluda\" title=\"Invalid or missing identifier\"", uhs.getFieldBackgr("aliquotId", 0));
        assertEquals(0, addAssay(group, "A1"));
        // The stored aliquot is A1's row id from the samples database.
        assertEquals(a1, uhs.getCurrentAssay().getAliquot());
        // Each batch row becomes a table cell; only the unknown id is marked.
        BatchAnalyser ban = batch(uhs, "A1\nZZ\n");
        assertTrue(ban.isError());
        Iterator rows = ban.iterator();
        assertEquals("<td>A1</td>", rows.next());
        assertEquals("<td id=\"kluda\" title=\"Invalid aliquot id\">ZZ</td>", rows.next());
        ban = batch(uhs, "A1\n");
        assertFalse(ban.isError());
        // After the error-free batch of A1, a fresh page adds a batch assay into the group named
        // by its identifier string, and the new assay carries A1's id.
        uhs = TestApp.page(s);
        uhs.setCurrentStudyGroup(group.toString());
        assertEquals(0, uhs.addBatchAssay(TestApp.form(new String[] {"sgIdentifString", "XYZ-CH-00001"}), false));
        assertEquals(a1, uhs.getCurrentAssay().getAliquot());

        // Restarted without samples, any aliquot id is accepted and stored as 0, and the batch
        // reports no error.
        app.stop();
        uhs = start(false);
        group = technology(uhs);
        assertEquals(0, addAssay(group, "ZZ"));
        assertEquals(new Long(0), uhs.getCurrentAssay().getAliquot());
        assertFalse(batch(uhs, "ZZ\n").isError());
    }

    @Test
    public void aliquotIdResults() throws Exception {
        UserHttpSession uhs = start(true);
        // A known id gives its row id; an unknown or blank one gives null.
        assertEquals(a1, uhs.checkAliquotId("A1"));
        assertNull(uhs.checkAliquotId("ZZ"));
        assertNull(uhs.checkAliquotId(" "));
        app.stop();
        uhs = start(false);
        // Without samples, every id gives 0, known or not.
        assertEquals(new Long(0), uhs.checkAliquotId("A1"));
        assertEquals(new Long(0), uhs.checkAliquotId("ZZ"));
    }

    /** The clients of a server value: a sample type's subtypes. */
    @Test
    public void dependentPrompter() throws Exception {
        UserHttpSession uhs = start(true);
        // The dependency at index 1 is the one that lists a sample type's subtypes here.
        String dep = VocabulName.getDependencyClassName(1);
        // With true, the list opens with an empty option of value 0, followed by blood's subtypes.
        assertEquals("<select name=\"l2sampleSubType\">\r\n<option value=\"0\"><option value=\"" + plasma + "\">plasma"
            + "<option value=\"" + serum + "\">serum\r\n</select>", uhs.getDependentPrompterTemp(blood.toString(), "l2sampleSubType", dep, true));
        // An unknown sample type id with false gives a select with no options.
        assertEquals("<select name=\"st\">\r\n\r\n</select>", uhs.getDependentPrompterTemp("999999", "st", dep, false));
        uhs.closeHibSession();
    }

    private UserHttpSession start(boolean samples) throws Exception {
        // Without the samples settings, the app starts with samples off.
        app = new TestApp(tmp.newFolder(), samples ? samplesOn() : null).start();
        s = app.newSession();
        return TestApp.page(s);
    }

    private static String[] samplesOn() {
        // Key and value pairs; the samples database uses the test database's credentials.
        return new String[] {"usesamples", "yes", "sample.url", SURL, "sample.username", TestDb.USER, "sample.password", TestDb.PASSWORD};
    }

    /** Logs in the first user, a write administrator, on a technology whose assays have an aliquot column; returns its study group. */
    private Long technology(UserHttpSession uhs) throws Exception {
        assertEquals(1, uhs.logIn("admin", "pw"));
        // The technology, an aliquot parameter mapped to the assay column aliquotId, and a study
        // group whose identifier string addBatchAssay later uses, are all committed before a page
        // reads them.
        Session db = TestDb.factory().openSession();
        db.beginTransaction();
        Technology t = new Technology();
        t.setVisibleName("chip");
        t.setIdPrefix("CH");
        t.setFtpDirectory("chip");
        db.save(t);
        CommonParameter cp = new CommonParameter();
        cp.setTechnology(t);
        cp.setVisibleName("aliquot");
        cp.setLongName("aliquot");
        cp.setAssayColumnName("aliquotId");
        db.save(cp);
        StudyGroup g = new StudyGroup();
        g.setTechnology(t);
        g.setVisibleName("G");
        g.setIdentif(new Long(1));
        g.setIdentifString("XYZ-CH-00001");
        db.save(g);
        db.getTransaction().commit();
        db.close();
        // A fresh page sees the committed rows; the technology is made current before
        // buildMetaData is called.
        uhs = TestApp.page(s);
        uhs.setCurrentTechnology(t.getId().toString());
        uhs.closeHibSession();
        uhs.buildMetaData();
        return g.getId();
    }

    private int addAssay(Long group, String aliquotId) throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        uhs.setCurrentStudyGroup(group.toString());
        // Empty protocol and data file lists at level 2, so the assay form has no files to post.
        uhs.newProtocolFileString(2, "", null);
        uhs.newDataFileString(2, "", null);
        return uhs.addAssay(TestApp.form(new String[] {"assayId", "X", "aliquotId", aliquotId, "identif", "1",
            "identifString", "XYZ-CH-00001-00001"}), false);
    }

    /** A batch upload of assays with an aliquot column, analysed as the upload page does. */
    private BatchAnalyser batch(UserHttpSession uhs, String aliquots) throws Exception {
        uhs = TestApp.page(s);
        // The parameter file has the header Assay.ALIQUOT and then one aliquot id per line.
        Files.write(uhs.newParameterTempFile().toPath(), ("Assay.ALIQUOT\n" + aliquots).getBytes("UTF-8"));
        BatchAnalyser ban = uhs.newBatchAnalyser(2);
        // startOfAnalysis reads the header, which must be valid; endOfAnalysis then checks the
        // rows.
        ban.startOfAnalysis();
        assertFalse(ban.isHeaderError());
        ban.endOfAnalysis();
        uhs.closeHibSession();
        return ban;
    }

    private static String names(List aliquots) {
        List names = new ArrayList();
        // Each aliquot row is an array with its name at index 1.
        for (int i = 0; i < aliquots.size(); i++) names.add(((Object[]) aliquots.get(i))[1]);
        return names.toString();
    }

    /** Empties every table of the samples database. */
    private static void clearSamples() throws Exception {
        Connection con = DriverManager.getConnection(SURL, TestDb.USER, TestDb.PASSWORD);
        try {
            Statement st = con.createStatement();
            List tables = new ArrayList();
            // Only base tables are listed, so views are not deleted from.
            ResultSet rs = st.executeQuery("show full tables where Table_type = 'BASE TABLE'");
            while (rs.next()) tables.add(rs.getString(1));
            // With foreign key checks off on this connection, the tables can be emptied in any
            // order.
            st.execute("set foreign_key_checks = 0");
            for (int i = 0; i < tables.size(); i++) st.execute("delete from `" + tables.get(i) + "`");
        } finally {
            con.close();
        }
    }

    private static Persistent named(Session db, Persistent p, String name) {
        p.setVisibleName(name);
        db.save(p);
        return p;
    }

    private static Long subType(Session db, String name, SampleType type) {
        SampleSubType t = new SampleSubType();
        t.setSampleType(type);
        return named(db, t, name).getId();
    }

    private static Person person(Session db, String name, Sex sex, int year) {
        Person p = new Person();
        Calendar born = Calendar.getInstance();
        // clear zeroes the time fields; month 5 is June, since Calendar counts months from 0.
        born.clear();
        born.set(year, 5, 15);
        // The birth date is stored through setAge.
        p.setAge(born.getTime());
        p.setSex(sex);
        return (Person) named(db, p, name);
    }

    private static Sample sample(Session db, String name, Person person, SampleType type) {
        Sample sample = new Sample();
        sample.setParent(person);
        sample.setSampleType(type);
        return (Sample) named(db, sample, name);
    }

    private static Long aliquot(Session db, String name, Sample sample, AliquotFitness fitness) {
        Aliquot a = new Aliquot();
        a.setSample(sample);
        a.setFitForUse(fitness);
        return named(db, a, name).getId();
    }
}
