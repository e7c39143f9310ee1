/*
 * Checks that the view and group managers' totals start at zero for a new technology and then
 * follow the study views and groups added and deleted through one admin session. setUp clears the
 * database, starts the app in a temp folder, adds technology chip and makes it current. Every step
 * then takes a fresh page from the same session, as successive requests would, and first prepares
 * the file lists a page sets up before an add or delete.
 */
package assays.com;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpSession;

import testsupport.TestApp;
import testsupport.TestDb;

/**
 * The list totals of views and groups, through the pages' calls: counted on first use,
 * then following the session's adds and deletes.
 */
public class ViewManagersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TestApp app;
    private MockHttpSession s;

    @Before
    public void setUp() throws Exception {
        TestDb.clear();
        app = new TestApp(tmp.newFolder("app"), null).start();
        s = app.newAdminSession();
        UserHttpSession uhs;
        uhs = TestApp.page(s);
        assertEquals(0, uhs.addTechnology(TestApp.request(new String[] {"visname", "chip", "idPrefix", "CH", "ftpDir", "chip"})));
        uhs = TestApp.page(s);
        // The page's own Hibernate session finds the one technology, chip, whose id becomes
        // current.
        uhs.setCurrentTechnology(uhs.getAssaySess().createQuery("select t.id from Technology t").list().get(0).toString());
        uhs.closeHibSession();
    }

    @After
    public void tearDown() {
        app.endSession(s);
        app.stop();
    }

    private static RequestParser form(String prefix, String identif) throws Exception {
        // No upload targets are given, and the empty file fields, for example fviewp and fviewd,
        // add no protocol or data file.
        return new RequestParser(TestApp.request(new String[] {"stgrId", "n" + identif, "identif", identif,
            "identifString", "CH-" + identif, "f" + prefix + "p", "", "f" + prefix + "d", ""}), new HashMap());
    }

    @Test
    public void totalsFollowAddsAndDeletes() throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        assertEquals(0, uhs.getViewViewManager().getViewTotal());
        assertEquals(0, uhs.getViewGroupManager().getGroupTotal());
        uhs.closeHibSession();
        uhs = TestApp.page(s);
        // Level 0 prepares the lists for a view; level 1 below does so for study groups.
        uhs.newProtocolFileString(0, "", null);
        uhs.newDataFileString(0, "", null);
        assertEquals(0, uhs.addStudyView(form("view", "1")));
        for (int i = 1; i <= 2; i++) {
            uhs = TestApp.page(s);
            uhs.newProtocolFileString(1, "", null);
            uhs.newDataFileString(1, "", null);
            assertEquals(0, uhs.addStudyGroup(form("stgr", String.valueOf(i))));
        }
        uhs = TestApp.page(s);
        assertEquals(1, uhs.getViewViewManager().getViewTotal());
        assertEquals(2, uhs.getViewGroupManager().getGroupTotal());
        // the study group added last is the current one
        Long groupId = uhs.getCurrentStudyGroupId();
        uhs.newProtocolFileString(1, "", groupId);
        uhs.newDataFileString(1, "", groupId);
        assertEquals(0, uhs.deleteStudyGroup(groupId.toString()));
        uhs = TestApp.page(s);
        assertEquals(1, uhs.getViewGroupManager().getGroupTotal());
        // Counting with a null view gives all groups of the technology, matching the manager's
        // total.
        assertEquals(1, uhs.getAllGroupsCount(uhs.getCurrentTechnologyId(), null));
        uhs.closeHibSession();
    }
}
