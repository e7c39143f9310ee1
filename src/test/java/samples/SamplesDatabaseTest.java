/*
 * Starts WebappConfig once for the class on a mock servlet context with the assay database and,
 * through usesamples=yes, a samples database, then tests the aliquot filter. AliquotFilterObject
 * builds an HQL query from Bottom (aliquots) and joins Middle (samples) and Top (persons) only
 * when a condition at that level is given. A request parameter l1, l2 or l3 followed by a field
 * name counts only when that level's metadata holds the field, and ageayear and agebyear bound the
 * person's age field by year. The returned map's keys are the accepted parameter names joined to
 * their values, plus the age bound names. Rows the tests save are recorded and deleted after each
 * test.
 */
package samples;

import static org.junit.Assert.*;

import assays.com.AliquotFilterObject;
import assays.com.AliquotMetadataManager;
import assays.com.SessionListener;
import assays.com.UserHttpSession;
import assays.pri.WebappConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpSessionEvent;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import samples.hibernate.*;
import testsupport.TestApp;
import testsupport.TestDb;

/**
 * Job 16, the samples database (usesamples = yes): the start-up builds both factories and loads
 * the metadata; the aliquot filter of a session selects aliquots by person, sample and aliquot fields.
 */
public class SamplesDatabaseTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The query when no condition is accepted: aliquot id and visible name, with no join.
     */
    private static final String SELECT = "select myAliquot.id, myAliquot.visibleName from Bottom as myAliquot";
    /**
     * Saved rows in creation order; removeRows deletes them in reverse, so aliquots go before
     * their samples and persons.
     */
    private final List rows = new ArrayList();

    @BeforeClass
    public static void start() throws Exception {
        MockServletContext ctx = new MockServletContext("file:" + tmp.getRoot().getAbsolutePath(), new FileSystemResourceLoader());
        ctx.addInitParameter("assay.url", TestDb.URL);
        ctx.addInitParameter("assay.username", TestDb.USER);
        ctx.addInitParameter("assay.password", TestDb.PASSWORD);
        ctx.addInitParameter("usesamples", "yes");
        ctx.addInitParameter("sample.url", "jdbc:mariadb://localhost:3306/samples_test?nullDatabaseMeansCurrent=true");
        ctx.addInitParameter("sample.username", TestDb.USER);
        ctx.addInitParameter("sample.password", TestDb.PASSWORD);
        WebappConfig.contextInitialized(ctx);
    }

    @AfterClass
    public static void stop() {
        WebappConfig.destroy();
    }

    @After
    public void removeRows() {
        Session s = WebappConfig.getSamplesSessionFactory().openSession();
        Transaction tx = s.beginTransaction();
        // Reverse order, in one transaction, keeps children from outliving the rows they refer to.
        for (int i = rows.size() - 1; i >= 0; i--) s.delete(rows.get(i));
        tx.commit();
        s.close();
    }

    @Test
    public void startLoadsMetadataAndTheFilterSelectsAliquots() throws Exception {
        assertNotNull(WebappConfig.getAssaySessionFactory());
        Session s = WebappConfig.getSamplesSessionFactory().openSession();
        Transaction tx = s.beginTransaction();
        Sex female = (Sex) save(s, new Sex(), "F"), male = (Sex) save(s, new Sex(), "M");
        AliquotFitness good = (AliquotFitness) save(s, new AliquotFitness(), "good");
        AliquotFitness bad = (AliquotFitness) save(s, new AliquotFitness(), "bad");
        // p1 is female, born 1960; p2 is male, born 1980.
        Person p1 = person(s, "P1", female, 1960), p2 = person(s, "P2", male, 1980);
        Aliquot a1 = aliquot(s, "A1", sample(s, "S1", p1), good);
        // A2 shares A1's sample but is unfit, so only the fitness condition can exclude it.
        aliquot(s, "A2", a1.getSample(), bad);
        aliquot(s, "A3", sample(s, "S2", p2), good);
        // Metadata puts "sex" at the person level and "fitForUse" at the aliquot level; there is
        // none for samples.
        metaData(s, new PersonMetaData(), "sex");
        metaData(s, new AliquotMetaData(), "fitForUse");
        tx.commit();
        s.close();

        // Called after the commit, so the metadata rows just saved are the ones loaded.
        UserHttpSession.init();
        assertTrue(AliquotMetadataManager.hasTopField("sex"));
        assertTrue(AliquotMetadataManager.hasBottomField("fitForUse"));
        assertFalse(AliquotMetadataManager.hasMiddleField("sex"));

        SessionListener listener = new SessionListener();
        HttpSessionEvent event = new HttpSessionEvent(new MockHttpSession());
        listener.sessionCreated(event);
        UserHttpSession uhs = SessionListener.getUserHttpSession(event.getSession());
        try {
            uhs.openSampleSession();
            // Years 1950 to 1970 keep P1 (1960) and drop P2 (1980), which leaves A1 and A2;
            // fitness good then drops A2, leaving A1 alone.
            uhs.setAliquotFilter(TestApp.request(new String[] {"ageayear", "1950", "agebyear", "1970", "l3fitForUse", good.getId().toString()}));
            List found = uhs.getAllAliquots();
            assertEquals(1, found.size());
            // Each row is an Object[] of id and visible name.
            assertEquals(Arrays.asList(new Object[] {a1.getId(), "A1"}), Arrays.asList((Object[]) found.get(0)));

            // An empty form removes every condition; other aliquots may already be in the table,
            // hence containsAll plus a count of the whole Bottom table.
            uhs.setAliquotFilter(TestApp.request(new String[0]));
            HashSet all = new HashSet();
            List list = uhs.getAllAliquots();
            for (int i = 0; i < list.size(); i++) all.add(((Object[]) list.get(i))[1]);
            assertTrue(all.containsAll(Arrays.asList(new String[] {"A1", "A2", "A3"})));
            assertEquals(((Long) uhs.getSampleSess().createQuery("select count(*) from Bottom").uniqueResult()).intValue(), list.size());
        } finally {
            // Destroys the HTTP session even when an assertion fails.
            listener.sessionDestroyed(event);
        }
    }

    @Test
    public void eachLevelAddsItsConjunctsAndTheQueryResolves() {
        // Replaces the metadata in memory with one field per level, without touching the database.
        fields("sex", "sampleType", "fitForUse");
        AliquotFilterObject afo = new AliquotFilterObject();
        // Different fields are ANDed; the two values of l3fitForUse are ORed inside one bracket.
        HashMap values = afo.setAliquotFilter(TestApp.request(new String[] {
            "l1sex", "1", "l2sampleType", "2", "l3fitForUse", "3", "l3fitForUse", "4"}));
        assertEquals(SELECT + ", Middle as mySample, Top as myPerson where myAliquot.parent=mySample.id"
            + " and mySample.parent=myPerson.id and (myPerson.sex='1') and (mySample.sampleType='2')"
            + " and (myAliquot.fitForUse='3' or myAliquot.fitForUse='4')", afo.getAliquotString());
        assertEquals(new HashSet(Arrays.asList(new String[] {"l1sex1", "l2sampleType2", "l3fitForUse3", "l3fitForUse4"})),
            values.keySet());
        Session s = WebappConfig.getSamplesSessionFactory().openSession();
        try {
            // Runs the query only to show that the HQL resolves against the mappings; the rows are
            // not checked.
            s.createQuery(afo.getAliquotString()).list();
        } finally {
            s.close();
        }

        // The same object is reused: the new form replaces the earlier conditions, so only the
        // Middle join remains.
        afo.setAliquotFilter(TestApp.request(new String[] {"l2sampleType", "2"}));
        assertEquals(SELECT + ", Middle as mySample where myAliquot.parent=mySample.id and (mySample.sampleType='2')",
            afo.getAliquotString());
    }

    @Test
    public void fieldsOutsideTheirLevelsMetadataAreIgnored() {
        fields("sex", "sampleType", "fitForUse");
        AliquotFilterObject afo = new AliquotFilterObject();
        HashMap values = afo.setAliquotFilter(TestApp.request(new String[] {
            "l1fitForUse", "3", "l2sex", "1", "l3sampleType", "2", "l3unknown", "5", "l1ethnicity", "6"}));
        assertEquals(SELECT, afo.getAliquotString());
        assertTrue(values.isEmpty());
    }

    @Test
    public void yearsOutsideTheRangeAreLeftOut() {
        fields("sex", "sampleType", "fitForUse");
        AliquotFilterObject afo = new AliquotFilterObject();
        // Both years fall outside the accepted range and are dropped.
        HashMap values = afo.setAliquotFilter(TestApp.request(new String[] {"ageayear", "1900", "agebyear", "2100"}));
        assertEquals(SELECT, afo.getAliquotString());
        assertTrue(values.isEmpty());

        // "19x0" is not a number and is dropped; 2099 is kept, giving only the upper bound, bound
        // as :ageb, which still needs the Middle and Top joins.
        values = afo.setAliquotFilter(TestApp.request(new String[] {"ageayear", "19x0", "agebyear", "2099"}));
        assertEquals(SELECT + ", Middle as mySample, Top as myPerson where myAliquot.parent=mySample.id"
            + " and mySample.parent=myPerson.id and myPerson.age <= :ageb", afo.getAliquotString());
        assertEquals(new HashSet(Arrays.asList(new String[] {"ageb"})), values.keySet());
    }

    /** the metadata of one field at each level */
    private static void fields(String top, String middle, String bottom) {
        PersonMetaData p = new PersonMetaData();
        p.setFieldName(top);
        SampleMetaData s = new SampleMetaData();
        s.setFieldName(middle);
        AliquotMetaData a = new AliquotMetaData();
        a.setFieldName(bottom);
        AliquotMetadataManager.buildPersonData(Arrays.asList(new Object[] {p}));
        AliquotMetadataManager.buildSampleData(Arrays.asList(new Object[] {s}));
        AliquotMetadataManager.buildAliquotData(Arrays.asList(new Object[] {a}));
    }

    private Persistent save(Session s, Persistent p, String name) {
        // Every row saved here is also recorded for removeRows.
        p.setVisibleName(name);
        s.save(p);
        rows.add(p);
        return p;
    }

    private Person person(Session s, String name, Sex sex, int year) {
        Person p = new Person();
        Calendar born = Calendar.getInstance();
        born.clear();
        // Calendar months count from 0, so 5 is June; clear() zeroes the time fields.
        born.set(year, 5, 15);
        p.setAge(born.getTime());
        p.setSex(sex);
        return (Person) save(s, p, name);
    }

    private Sample sample(Session s, String name, Person person) {
        Sample sample = new Sample();
        sample.setParent(person);
        return (Sample) save(s, sample, name);
    }

    private Aliquot aliquot(Session s, String name, Sample sample, AliquotFitness fitness) {
        Aliquot a = new Aliquot();
        a.setSample(sample);
        a.setFitForUse(fitness);
        return (Aliquot) save(s, a, name);
    }

    private void metaData(Session s, MetaData m, String fieldName) {
        m.setFieldName(fieldName);
        // Metadata rows are recorded too, so the next test starts without them.
        s.save(m);
        rows.add(m);
    }
}
