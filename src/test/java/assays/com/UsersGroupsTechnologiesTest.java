/*
 * Drives UserHttpSession's user, user-group, technology and rights calls the way pages do, then
 * checks the database through separate Hibernate sessions opened by the query helpers. Each test
 * starts from a cleared database and a running TestApp with an admin session, and setUp keeps the
 * first AssayUser and first UserGroup ids as admin and dflt. Writes go through page(), which
 * fetches the page object of the shared session. Study groups and assays needed as fixtures are
 * built in memory and saved straight through TestDb. Helpers return ids as strings, the form that
 * request parameters and HQL literals take.
 */
package assays.com;

import static org.junit.Assert.*;

import assays.hibernate.Assay;
import assays.hibernate.AssayUser;
import assays.hibernate.CommonParameter;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;

import java.io.File;
import java.util.List;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import testsupport.TestApp;
import testsupport.TestDb;

/**
 * Jobs 4, 5 and 6: users, user groups and technologies, through a page's calls of the session's
 * UserHttpSession logged in as the first user (a write administrator), against the test database.
 */
public class UsersGroupsTechnologiesTest {
    /**
     * Serves as the application root, so technology folders such as protocol_files/chip are made
     * beneath it and removed with it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TestApp app;
    private MockHttpSession s;
    private String admin, dflt;

    @Before
    public void setUp() throws Exception {
        // Cleared first so the id lookups below see only the rows that starting the app and the
        // admin login create.
        TestDb.clear();
        // The null option array starts the app without extra settings; defaultGroupRules restarts
        // it with a seconduser entry.
        app = new TestApp(tmp.getRoot(), null).start();
        s = app.newAdminSession();
        // Read after the admin session exists, since defaultGroupRules shows that this login makes
        // the first user's default group and his membership in it.
        admin = id("select u.id from AssayUser u");
        dflt = id("select g.id from UserGroup g");
    }

    @After
    public void tearDown() {
        app.endSession(s);
        app.stop();
    }

    @Test
    public void usersJob() throws Exception {
        String tech = addTechnology("chip", "CH");
        // Each addUser request names dflt as default group, so both users gain a membership there;
        // the count leaves out the admin's own one.
        String ann = addUser("ann", "AN"), bob = addUser("bob", "BO");
        assertEquals(2, count("from UserGroupMembership m where m.belongsTo = " + dflt + " and m.theUser <> " + admin));
        // The identifier joins ann's prefix AN, the technology prefix CH and a five-digit number,
        // the parts that prefix changes rewrite.
        StudyGroup sg = (StudyGroup) TestDb.save(group(ann, tech, "AN-CH-00001"));
        TestDb.save(assay(sg, "AN-CH-00001-00001"));
        // update: a new id prefix renames the identifiers of the user's study groups and assays
        assertEquals(0, page().updateUser(TestApp.request(new String[] {"sysId", ann, "visname", "Ann B", "loginName", "ann",
            "idPrefix", "AB", "adminrights", "0", "defaultgroup", dflt})));
        assertEquals("Ann B", ((AssayUser) one("from AssayUser u where u.id = " + ann)).getVisibleName());
        // a rejected update (empty password) changes nothing, though the same session writes next
        assertEquals(10, page().updateUser(TestApp.request(new String[] {"sysId", ann, "visname", "Ann C", "loginName", "annc",
            "idPrefix", "AB", "password", "", "adminrights", "0", "defaultgroup", dflt})));
        // Still AB after the rejected update, so the earlier update turned AN-CH-00001 into
        // AB-CH-00001 and the assay AN-CH-00001-00001 into AB-CH-00001-00001.
        assertEquals(1, count("from StudyGroup g where g.identifString = 'AB-CH-00001'"));
        assertEquals(1, count("from Assay a where a.identifString = 'AB-CH-00001-00001'"));
        // a grant from bob to ann; her technology access, added then updated
        assertTrue(page().addUserRights(TestApp.request(new String[] {"grantby", bob, "grantto", ann, "rights", "1000"})));
        assertTrue(page().addTechnologyAccess(TestApp.request(new String[] {"technology", tech, "user", ann, "createSG", "0",
            "vocabAccess", "0", "configAccess", "0"})));
        // Only one TechnologyAccess row exists at this point, so the first row is ann's.
        String a = id("select a.id from TechnologyAccess a");
        // createSG goes from 0 to 1, which is why ann can create study groups once logged in.
        assertTrue(page().updateTechnologyAccess(TestApp.request(new String[] {"sysId", a, "technology", tech, "user", ann,
            "createSG", "1", "vocabAccess", "1000", "configAccess", "0"})));

        // ann logs in, changes her password and settings
        MockHttpSession s2 = app.newSession();
        UserHttpSession uhs = TestApp.page(s2);
        // logIn answers 1 on success and -1 for a wrong password, as the later calls with the old
        // and new password show.
        assertEquals(1, uhs.logIn("ann", "pa1"));
        // The current technology after login is chip, the one technology ann has an access row
        // for.
        assertEquals(tech, uhs.getCurrentTechnologyId().toString());
        assertTrue(uhs.getCurrentUser().canCreateGroup());
        // Closing the Hibernate session and fetching the page again mimics the end of one request
        // and the start of the next.
        uhs.closeHibSession();
        uhs = TestApp.page(s2);
        // 0 means the old password matched and the two new ones agree; the three-character "new"
        // passes, while the two-character "ab" in passwordCheckCodes gets 2.
        assertEquals(0, uhs.checkUserPassword("pa1", "new", "new"));
        // The first argument is the new password; the request carries the view limit and full-id
        // flag checked after the next login.
        assertTrue(uhs.updateUser("new", TestApp.request(new String[] {"viewlim", "30", "showfid", "true", "defaultgroup", dflt})));
        uhs = TestApp.page(s2);
        // the next page still has the rights of her technology access
        assertTrue(uhs.getCurrentUser().canCreateGroup());
        assertTrue(uhs.logOut());
        assertEquals(-1, uhs.logIn("ann", "pa1"));
        assertEquals(1, uhs.logIn("ann", "new"));
        assertEquals(30, uhs.getCurrentUser().getViewLimit());
        assertTrue(uhs.getCurrentUser().isShowFullId());
        // the user browser: ann's study groups and assays with her roles
        UserBrowser ub = new UserBrowser(uhs, uhs.getCurrentUser());
        // processStudyTable and processAssayTable answer the row count; iterator() is called
        // before the rows are read with next().
        assertEquals(1, ub.processStudyTable());
        ub.iterator();
        // A row is the group id and visible name joined by two spaces, then tab-separated role
        // columns: ann is creator and owner of her study group.
        assertEquals(sg.getId() + "  sg\tcreator\t\towner", ub.next());
        assertEquals(1, ub.processAssayTable());
        ub.iterator();
        // The assay row's last column is empty because assay() sets a creator but no owner.
        assertTrue(((String) ub.next()).endsWith("\tcreator\t\t"));
        uhs.closeHibSession();
        app.endSession(s2);

        // delete bob: his rights and memberships go with him
        assertTrue(page().deleteUser(TestApp.request(new String[] {"sysId", bob})));
        assertEquals(0, count("from AssayUser u where u.id = " + bob));
        assertEquals(0, count("from AssayUserRights r"));
        assertEquals(0, count("from UserGroupMembership m where m.theUser = " + bob));
    }

    @Test
    public void groupsJob() throws Exception {
        String ann = addUser("ann", "AN");
        // The second argument is the default flag, so core starts as the default group.
        String lab = addGroup("lab", "0"), core = addGroup("core", "1");
        assertEquals(core, id("select g.id from UserGroup g where g.defaultX > 0"));
        // Setting lab's default flag moves the default from core to lab, as the next query shows.
        assertTrue(page().updateUserGroup(TestApp.request(new String[] {"sysId", lab, "visname", "lab2", "default", "1"})));
        assertEquals(lab, id("select g.id from UserGroup g where g.defaultX > 0"));
        UserHttpSession uhs = page();
        UserGroup labGroup = (UserGroup) uhs.getObjectById(UserGroup.class, lab);
        assertTrue(uhs.addUserGroupMembership(TestApp.request(new String[] {"theuser", ann, "belongsto", lab})));
        // the write closed the session, so the count fails: the group is not reported unused
        assertFalse(uhs.notUsedBy(UserGroupMembership.class, "belongsTo", labGroup));
        String m = id("select m.id from UserGroupMembership m where m.belongsTo = " + lab);
        // ann's membership now points to core instead of lab; the group prompters below depend on
        // it.
        assertTrue(page().updateUserGroupMembership(TestApp.request(new String[] {"sysId", m, "belongsto", core})));
        assertTrue(page().addUserGroupRights(TestApp.request(new String[] {"grantby", lab, "grantto", core, "rights", "1000"})));
        String r = id("select r.id from UserGroupRights r");
        assertTrue(page().updateUserGroupRights(TestApp.request(new String[] {"sysId", r, "grantby", lab, "grantto", core, "rights", "3000"})));
        assertEquals(3000, ((Integer) one("select r.accessRights from UserGroupRights r")).intValue());
        // the prompters; login names are escaped
        String tom = addUser("tom & co", "TC");
        uhs = page();
        // tom is in dflt's list because addUser made him a member of dflt.
        assertTrue(uhs.getUserPrompter(dflt, null, false).contains("<option value=\"" + tom + "\">tom &amp; co"));
        assertTrue(uhs.getUserPrompterTemp(dflt, null).contains("<option value=\"" + tom + "\">tom &amp; co"));
        String all = uhs.getUserGroupPrompter();
        // Without arguments every group is listed, with lab, renamed lab2 and made default above,
        // marked selected.
        assertTrue(all.contains("<option selected value=\"" + lab + "\">lab2") && all.contains("\">core"));
        // ann belongs to the default group through addUser and to core through the moved
        // membership, so only these two appear, core selected; lab, which she left, is missing.
        assertEquals("<option value=\"" + dflt + "\">default group<option selected value=\"" + core + "\">core",
            uhs.getUserGroupPrompter(new Long(core), new Long(ann)));
        assertTrue(uhs.getUserPrompter(core, ann, false).contains("<option selected value=\"" + ann + "\">ann"));
        assertTrue(uhs.getUserPrompterTemp(core, null).contains("\">ann"));
        assertTrue(uhs.getAssayUserPrompter(null).contains("\">admin<option value=\"" + ann + "\">ann"));
        uhs.closeHibSession();
        // delete: the group and its rights
        assertTrue(page().deleteUserGroup(TestApp.request(new String[] {"sysId", lab})));
        assertEquals(0, count("from UserGroup g where g.id = " + lab));
        assertEquals(0, count("from UserGroupRights r"));
    }

    @Test
    public void technologiesJob() throws Exception {
        // A visible name of one space or an empty id prefix is refused with 10 and adds nothing.
        assertEquals(10, page().addTechnology(TestApp.request(new String[] {"visname", " ", "idPrefix", "CH"})));
        assertEquals(10, page().addTechnology(TestApp.request(new String[] {"visname", "chip", "idPrefix", ""})));
        // Saved without a technology, so it serves as the template each added technology copies.
        CommonParameter cp = new CommonParameter();
        cp.setVisibleName("created");
        cp.setLongName("created");
        cp.setAssayColumnName("createDate");
        TestDb.save(cp);
        String chip = addTechnology("chip", "CH"), seq = addTechnology("seq", "SQ");
        // each new technology gets a copy of the common parameters without technology
        assertEquals(1, count("from CommonParameter c where c.technology = " + seq + " and c.assayColumnName = 'createDate'"));
        // One template plus one copy for each of the two technologies gives three rows.
        assertEquals(3, count("from CommonParameter c"));
        // The admin creates this group; its CH part is what the prefix update below rewrites.
        StudyGroup sg = (StudyGroup) TestDb.save(group(admin, chip, "XYZ-CH-00001"));
        TestDb.save(assay(sg, "XYZ-CH-00001-00001"));
        // Changing the prefix from CH to CP rewrites the technology part of its study group and
        // assay identifiers; ftpDir stays chip.
        assertEquals(0, page().updateTechnology(TestApp.request(new String[] {"sysId", chip, "visname", "chip2", "idPrefix", "CP", "ftpDir", "chip"})));
        assertEquals("CP", ((Technology) one("from Technology t where t.visibleName = 'chip2'")).getIdPrefix());
        assertEquals(1, count("from StudyGroup g where g.identifString = 'XYZ-CP-00001'"));
        assertEquals(1, count("from Assay a where a.identifString = 'XYZ-CP-00001-00001'"));
        // the current technology and its folders
        UserHttpSession uhs = page();
        uhs.setCurrentTechnology(chip);
        assertEquals(chip, uhs.getCurrentTechnologyId().toString());
        // Folders follow the ftpDir, not the visible name, so they are still chip after the rename
        // to chip2.
        assertTrue(new File(tmp.getRoot(), "protocol_files/chip").isDirectory());
        assertTrue(new File(tmp.getRoot(), "data_files/chip").isDirectory());
        // The admin sees every technology, chip2 before seq.
        assertEquals("<option value=\"" + chip + "\">chip2<option value=\"" + seq + "\">seq", uhs.getTechnologyPrompter());
        uhs.closeHibSession();
        // a user with access rows sees their technologies
        String ann = addUser("ann", "AN");
        // Only technology, user and createSG are sent; ann's access covers seq alone.
        assertTrue(page().addTechnologyAccess(TestApp.request(new String[] {"technology", seq, "user", ann, "createSG", "1"})));
        uhs = TestApp.page(app.newSession());
        assertEquals(1, uhs.logIn("ann", "pa1"));
        assertEquals("<option value=\"" + seq + "\">seq", uhs.getTechnologyPrompter());
        uhs.closeHibSession();
        // an access row without technology opens them all, its own ones first
        assertTrue(page().addTechnologyAccess(TestApp.request(new String[] {"technology", "", "user", ann, "createSG", "0"})));
        uhs = TestApp.page(app.newSession());
        assertEquals(1, uhs.logIn("ann", "pa1"));
        assertEquals("<option value=\"" + seq + "\">seq<option value=\"" + chip + "\">chip2", uhs.getTechnologyPrompter());
        // canCreateGroup follows the current technology: true on seq, whose row has createSG 1,
        // false on chip, covered only by the row without technology and createSG 0.
        uhs.setCurrentTechnology(seq);
        assertTrue(uhs.getCurrentUser().canCreateGroup());
        uhs.setCurrentTechnology(chip);
        assertFalse(uhs.getCurrentUser().canCreateGroup());
        uhs.closeHibSession();
    }

    @Test
    public void rightsGrantedThroughTheJobsReachLogIn() throws Exception {
        String tech = addTechnology("chip", "CH");
        String[] u = new String[4];
        // Users u0 to u3 get prefixes U0 to U3 and all join dflt through addUser.
        for (int i = 0; i < 4; i++) u[i] = addUser("u" + i, "U" + i);
        String lab = addGroup("lab", "0"), core = addGroup("core", "0");
        assertTrue(page().addUserGroupMembership(TestApp.request(new String[] {"theuser", u[0], "belongsto", lab})));
        assertTrue(page().addTechnologyAccess(TestApp.request(new String[] {"technology", tech, "user", u[0]})));
        // user grants: u1 to u0, raised by an update; u2 to everyone
        assertTrue(page().addUserRights(TestApp.request(new String[] {"grantby", u[1], "grantto", u[0], "rights", "1000"})));
        assertTrue(page().updateUserRights(TestApp.request(new String[] {"sysId", id("select r.id from AssayUserRights r"),
            "grantby", u[1], "grantto", u[0], "rights", "2000"})));
        // An empty grantto makes the grant reach every user, so u2 gives u0 1000.
        assertTrue(page().addUserRights(TestApp.request(new String[] {"grantby", u[2], "grantto", "", "rights", "1000"})));
        // group grants: core to lab, raised by an update; the default group to every group
        assertTrue(page().addUserGroupRights(TestApp.request(new String[] {"grantby", core, "grantto", lab, "rights", "1000"})));
        assertTrue(page().updateUserGroupRights(TestApp.request(new String[] {"sysId", id("select r.id from UserGroupRights r"),
            "grantby", core, "grantto", lab, "rights", "3000"})));
        // Likewise an empty grantto makes dflt's grant reach every group.
        assertTrue(page().addUserGroupRights(TestApp.request(new String[] {"grantby", dflt, "grantto", "", "rights", "2000"})));
        UserHttpSession uhs = TestApp.page(app.newSession());
        assertEquals(1, uhs.logIn("u0", "pa1"));
        // Worked values for u0: 3000 on his own id, 2000 from u1 after the update, 1000 from u2's
        // grant to everyone, 0 from u3 and admin, who granted nothing.
        assertEquals(3000, uhs.getGrantedRights(u[0]));
        assertEquals(2000, uhs.getGrantedRights(u[1]));
        assertEquals(1000, uhs.getGrantedRights(u[2]));
        assertEquals(0, uhs.getGrantedRights(u[3]));
        assertEquals(0, uhs.getGrantedRights(admin));
        // By group: core 3000 after its update, dflt 2000 by its grant to every group, and lab 0
        // though u0 belongs to it, since lab granted nothing.
        assertEquals(3000, uhs.getGrantedGroupRights(core));
        assertEquals(2000, uhs.getGrantedGroupRights(dflt));
        assertEquals(0, uhs.getGrantedGroupRights(lab));
        uhs.closeHibSession();
    }

    @Test
    public void defaultGroupRules() throws Exception {
        // the first user's default group, made at his login, and his membership
        assertTrue(((AssayUser) one("from AssayUser u")).getDefaultUserGroup().isDefault());
        assertEquals(1, count("from UserGroupMembership m where m.belongsTo = " + dflt + " and m.theUser = " + admin));
        // addUser needs a default group
        MockHttpServletRequest r = user("ann", "AN");
        // Without a default group, addUser refuses with 10.
        r.removeParameter("defaultgroup");
        assertEquals(10, page().addUser(r));
        // one default group at a time; an update without the flag keeps it
        String core = addGroup("core", "1");
        // The update leaves out the default parameter, and core stays the default group.
        assertTrue(page().updateUserGroup(TestApp.request(new String[] {"sysId", core, "visname", "core2"})));
        assertEquals(core, id("select g.id from UserGroup g where g.defaultX > 0"));
        // reset: no default group left; the configured second user joins a new one
        assertTrue(page().updateUserGroup(TestApp.request(new String[] {"sysId", core, "visname", "core2", "default", "0"})));
        assertEquals(0, count("from UserGroup g where g.defaultX > 0"));
        // The app restarts on the same root without clearing the database, so no default group
        // exists when bob first logs in.
        app.stop();
        app = new TestApp(tmp.getRoot(), new String[] {"seconduser", "bob/secret"}).start();
        UserHttpSession uhs = TestApp.page(app.newSession());
        assertEquals(1, uhs.logIn("bob", "secret"));
        // bob's login made a new group named "default group", marked it default and added bob as
        // its one member.
        UserGroup made = uhs.getCurrentUser().getDefaultUserGroup();
        uhs.closeHibSession();
        assertEquals("default group", made.getVisibleName());
        assertEquals(made.getId().toString(), id("select g.id from UserGroup g where g.defaultX > 0"));
        assertEquals(1, count("from UserGroupMembership m where m.belongsTo = " + made.getId()));
    }

    @Test
    public void identifierRenaming() throws Exception {
        String chip = addTechnology("chip", "CH"), seq = addTechnology("seq", "SQ");
        String ann = addUser("ann", "AN");
        // Each identifier is saved for ann on chip; the renames below touch only some of them.
        String[] ids = {"AN-CH-00001", "ANX-CH-00002", "-CH-00003", "CH", "AN-C", "AN-CHX-00004"};
        for (int i = 0; i < ids.length; i++) TestDb.save(group(ann, chip, ids[i]));
        TestDb.save(group(ann, seq, "AN-CH-00005"));
        // These vary creator and technology: ann's group on seq, and the admin's group on chip
        // whose text holds SQ.
        TestDb.save(group(admin, chip, "AN-SQ-00006"));
        assertEquals(0, page().updateTechnology(TestApp.request(new String[] {"sysId", chip, "visname", "chip", "idPrefix", "C2"})));
        MockHttpServletRequest r = user("ann", "A2");
        r.addParameter("sysId", ann);
        assertEquals(0, page().updateUser(r));
        // Worked results: AN-CH-00001 and AN-CHX-00004 got both renames, giving A2-C2-00001 and
        // A2-C2X-00004; ANX-CH-00002 got only the technology change and AN-C only the user change;
        // AN-CH-00005 on seq got only the user change; -CH-00003, CH and the admin's AN-SQ-00006
        // stayed as they were.
        assertEquals("[-CH-00003, A2-C, A2-C2-00001, A2-C2X-00004, A2-CH-00005, AN-SQ-00006, ANX-C2-00002, CH]",
            list("select g.identifString from StudyGroup g order by g.identifString").toString());
    }

    @Test
    public void passwordCheckCodes() throws Exception {
        UserHttpSession uhs = page();
        // Each call fails on one point: 1 for the wrong old password, 2 for the two-character new
        // one, 3 for a confirmation that differs.
        assertEquals(1, uhs.checkUserPassword("wrong", "abcd", "abcd"));
        assertEquals(2, uhs.checkUserPassword("pw", "ab", "ab"));
        assertEquals(3, uhs.checkUserPassword("pw", "abcd", "abce"));
        uhs.closeHibSession();
    }

    // ---- helpers ----

    private UserHttpSession page() {
        return TestApp.page(s);
    }

    private MockHttpServletRequest user(String login, String prefix) {
        // The fields addUser reads; pa1 is the password logIn uses later, and defaultgroup is dflt
        // unless a test removes it.
        return TestApp.request(new String[] {"visname", login, "loginName", login, "idPrefix", prefix, "password", "pa1",
            "adminrights", "0", "exportAllow", "0", "ftpAllow", "0", "ftpDir", login, "defaultgroup", dflt});
    }

    private String addUser(String login, String prefix) throws Exception {
        assertEquals(0, page().addUser(user(login, prefix)));
        // Found by login name, so login names must be unique within a test.
        return id("select u.id from AssayUser u where u.loginName = '" + login + "'");
    }

    /**
     * Here dflt is the group's default flag, "0" or "1", and hides the field of the same name.
     */
    private String addGroup(String name, String dflt) throws Exception {
        assertTrue(page().addUserGroup(TestApp.request(new String[] {"visname", name, "default", dflt})));
        return id("select g.id from UserGroup g where g.visibleName = '" + name + "'");
    }

    private String addTechnology(String name, String prefix) throws Exception {
        assertEquals(0, page().addTechnology(TestApp.request(new String[] {"visname", name, "idPrefix", prefix, "ftpDir", name})));
        // Found by idPrefix, so prefixes must differ between the technologies of a test.
        return id("select t.id from Technology t where t.idPrefix = '" + prefix + "'");
    }

    /**
     * Built in memory with the owner set to the creator; creator and technology are read in their
     * own short Hibernate sessions before the caller saves the group.
     */
    private StudyGroup group(String creator, String tech, String identif) throws Exception {
        StudyGroup g = new StudyGroup();
        g.setVisibleName("sg");
        g.setCreator((AssayUser) one("from AssayUser u where u.id = " + creator));
        g.setOwner(g.getCreator());
        g.setTechnology((Technology) one("from Technology t where t.id = " + tech));
        g.setIdentifString(identif);
        return g;
    }

    /**
     * The assay takes creator and technology from its group but gets no owner.
     */
    private static Assay assay(StudyGroup sg, String identif) {
        Assay a = new Assay();
        a.setVisibleName("as");
        a.setCreator(sg.getCreator());
        a.setTechnology(sg.getTechnology());
        a.setStudyGroup(sg);
        a.setIdentifString(identif);
        return a;
    }

    /**
     * Opens its own Hibernate session and transaction for each query, so it sees only committed
     * rows and nothing cached in a page's session; the finally block closes it even when the query
     * fails.
     */
    private static List list(String hql) throws Exception {
        Session hs = TestDb.factory().openSession();
        try {
            hs.beginTransaction();
            List l = hs.createQuery(hql).list();
            hs.getTransaction().commit();
            return l;
        } finally {
            hs.close();
        }
    }

    private static Object one(String hql) throws Exception {
        // The first row; an empty result throws IndexOutOfBoundsException.
        return list(hql).get(0);
    }

    private static String id(String hql) throws Exception {
        return one(hql).toString();
    }

    private static int count(String hql) throws Exception {
        // Counts by loading every matching row and taking the list size.
        return list(hql).size();
    }

}
