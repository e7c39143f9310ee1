/*
 * Tests that the web application, started over a temporary folder through TestApp, creates its
 * file directories, writes its access and application logs, and logs users in and out through a
 * session's UserHttpSession against a cleared test database. setUp gives each test an empty
 * database and a running app, and tearDown stops it, so a test that stops the app itself must
 * start it again. Helpers build and save users, groups, memberships and rights grants so a login
 * can be checked for technology access and for the merged user and group grants.
 */
package assays.com;

import static org.junit.Assert.*;

import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import assays.hibernate.UserGroupRights;
import assays.hibernate.VersionNumber;
import assays.pri.WebappConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpSession;

import testsupport.TestApp;
import testsupport.TestDb;

/**
 * Jobs 2 and 3: the web application started and stopped through its listeners, and a page's log
 * in and log out through the session's UserHttpSession, against the test database.
 */
public class WebAppTest {
    /**
     * Each test gets its own root, so directories and logs from one test never show up in another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TestApp app;

    @Before
    public void setUp() throws Exception {
        // Clearing comes before start so the first login in a test meets an empty user table.
        TestDb.clear();
        // The second-user entry lets bob log in with password secret, as the login test shows.
        app = new TestApp(tmp.getRoot(), new String[] {"seconduser", "bob/secret"}).start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void startsSessionsAndStops() throws Exception {
        assertTrue(new File(tmp.getRoot(), "protocol_files").isDirectory());
        assertTrue(new File(tmp.getRoot(), "data_files").isDirectory());
        assertTrue(new File(tmp.getRoot(), "work").isDirectory());
        MockHttpSession s = app.newSession();
        UserHttpSession uhs = TestApp.page(s);
        // logIn answers 1 for a successful login; here it also creates root, since no users exist
        // yet.
        assertEquals(1, uhs.logIn("root", "pw"));
        uhs.closeHibSession();
        app.endSession(s);
        // Ending the HTTP session drops its UserHttpSession from the listener.
        assertNull(SessionListener.getUserHttpSession(s));
        app.stop();
        // The logs are read only after stop, because the end-of-application line is written by
        // stop.
        assertTrue(read("log/access.log").contains("End of session"));
        assertTrue(read("log/assays.log").contains("End of application"));
        // Restarting keeps a running app for tearDown to stop.
        app = new TestApp(tmp.getRoot(), null).start();
    }

    @Test
    public void logsInFirstAndSecondUserAndLogsOut() throws Exception {
        UserHttpSession uhs = TestApp.page(app.newSession());
        // No VersionNumber row has been saved yet, so even a matching version is reported as NOK.
        assertEquals("NOK", uhs.checkDataBaseVersion("1.0"));
        // an empty user table: the first login makes its user, a write administrator
        assertEquals(1, uhs.logIn("root", "pw"));
        assertEquals("First user", uhs.getCurrentUser().getVisibleName());
        assertTrue(uhs.getCurrentUser().getDefaultUserGroup().isDefault());
        assertTrue(uhs.logOut());
        assertNull(uhs.getCurrentUser());
        assertEquals(1, uhs.logIn("root", "pw"));
        // -1 marks a failed login, for a wrong password or for bob's unknown password.
        assertEquals(-1, uhs.logIn("root", "wrong"));
        assertEquals(-1, uhs.logIn("bob", "other"));
        // the configured second user, once
        assertEquals(1, uhs.logIn("bob", "secret"));
        assertEquals("Second user", uhs.getCurrentUser().getVisibleName());
        uhs.closeHibSession();
        assertTrue(read("log/access.log").contains("root"));

        TestDb.save(version("1.0"));
        uhs = TestApp.page(app.newSession());
        assertEquals("OK", uhs.checkDataBaseVersion("1.0"));
        assertEquals("Inappropriate db version 1.0", uhs.checkDataBaseVersion("2.0"));
        uhs.closeHibSession();
    }

    @Test
    public void logInMergesUserAndGroupGrantsAndTakesTheOnlyTechnology() throws Exception {
        AssayUser me = user("me", 0), b = user("b", 0), c = user("c", 0), other = user("other", 0);
        UserGroup granting = group(), mine = group();
        TestDb.save(membership(me, mine));
        // b grants me twice, and the larger grant counts: 2000 is what the login reports for b.
        TestDb.save(userRights(b, me, 1000));
        TestDb.save(userRights(b, me, 2000));
        // A grant with no receiver still counts for me, giving c's 1000.
        TestDb.save(userRights(c, null, 1000));
        // me belongs to mine, so this group grant of 3000 reaches me through the membership.
        TestDb.save(groupRights(granting, mine, 3000));
        UserHttpSession uhs = TestApp.page(app.newSession());
        // no technology access: not logged in
        assertEquals(0, uhs.logIn("me", "pw"));
        assertNull(uhs.getCurrentUser());

        Technology techn = new Technology();
        techn.setIdPrefix("TT");
        TestDb.save(techn);
        TechnologyAccess access = new TechnologyAccess();
        access.setUser(me);
        access.setTechnology(techn);
        access.setCanCreateSGX(new Integer(1));
        access.setVocabularyAccess(new Integer(1000));
        access.setConfigurationAccess(new Integer(0));
        TestDb.save(access);
        // me has exactly one technology access, so login makes it current and creates TT folders
        // under both file roots.
        assertEquals(1, uhs.logIn("me", "pw"));
        assertEquals(techn.getId(), uhs.getCurrentTechnologyId());
        assertTrue(new File(tmp.getRoot(), "protocol_files/TT").isDirectory());
        assertTrue(new File(tmp.getRoot(), "data_files/TT").isDirectory());
        assertTrue(uhs.getCurrentUser().canCreateGroup());

        // Both me's own id and "0" give 3000, the same value as the group grant.
        assertEquals(3000, uhs.getGrantedRights(me.getId().toString()));
        assertEquals(2000, uhs.getGrantedRights(b.getId().toString()));
        assertEquals(1000, uhs.getGrantedRights(c.getId().toString()));
        assertEquals(0, uhs.getGrantedRights(other.getId().toString()));
        assertEquals(3000, uhs.getGrantedRights("0"));
        assertEquals(3000, uhs.getGrantedGroupRights(granting.getId().toString()));
        assertEquals(0, uhs.getGrantedGroupRights(mine.getId().toString()));
        // a study group: the better of its owner's and its owner group's grants
        StudyGroup sg = new StudyGroup();
        sg.setOwner(c);
        sg.setOwnerGroup(granting);
        // Owner c gives 1000 and owner group granting gives 3000, so the study group gets 3000.
        assertEquals(3000, uhs.getGrantedRights(sg));
        sg.setOwnerGroup(mine);
        // Group mine gives 0 and owner c gives 1000, so the result is 1000.
        assertEquals(1000, uhs.getGrantedRights(sg));
        sg.setOwner(null);
        // With no owner the result is 3000 even though mine alone gives 0, the same value as "0".
        assertEquals(3000, uhs.getGrantedRights(sg));
        uhs.closeHibSession();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
    }


    private static VersionNumber version(String v) {
        VersionNumber n = new VersionNumber();
        n.setVersionNumber(v);
        return n;
    }

    /**
     * Each helper user stores criptString("pw"), so any of them logs in with password pw; the
     * saved copy with its id is returned.
     */
    private static AssayUser user(String login, int adminRights) throws Exception {
        AssayUser u = new AssayUser();
        u.setLoginName(login);
        u.setVisibleName(login);
        u.setPassword(Util.criptString("pw"));
        u.setAdminRights(new Integer(adminRights));
        return (AssayUser) TestDb.save(u);
    }

    private static UserGroup group() throws Exception {
        return (UserGroup) TestDb.save(new UserGroup());
    }

    private static UserGroupMembership membership(AssayUser u, UserGroup g) {
        UserGroupMembership m = new UserGroupMembership();
        m.setTheUser(u);
        m.setBelongsTo(g);
        return m;
    }

    /**
     * by is the granting user and to is the receiver; a null receiver makes the grant count for
     * every user.
     */
    private static AssayUserRights userRights(AssayUser by, AssayUser to, int rights) {
        AssayUserRights r = new AssayUserRights();
        r.setGrantedBy(by);
        r.setGrantedTo(to);
        r.setAccessRights(new Integer(rights));
        return r;
    }

    private static UserGroupRights groupRights(UserGroup by, UserGroup to, int rights) {
        UserGroupRights r = new UserGroupRights();
        r.setGrantedBy(by);
        r.setGrantedTo(to);
        r.setAccessRights(new Integer(rights));
        return r;
    }
}
