/*
 * Exercises study views, study groups, assays and their protocol and data files through
 * UserHttpSession as pages call it, and checks identifier strings, FilterObject clauses and
 * FileString contents directly. setUp starts the app with a view limit of 2, adds technology chip,
 * seeds its parameter configuration in a raw Hibernate session, makes chip current and calls
 * buildMetaData. Before each add, update or delete a test calls fileStrings to prepare the owner's
 * file lists, and it takes a fresh page from the shared session for each request. upload builds a
 * multipart request whose files are written to the session's temp files, and the tests then find
 * them under permanent names.
 */
package assays.com;

import static org.junit.Assert.*;

import assays.hibernate.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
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
 * Jobs 8 to 11: study views, study groups, assays and their files, run as pages run them (view
 * limit 2) on a technology "chip" (folder chip) whose configuration is seeded here: view F001
 * string, required; group F001 string, required, F002 number, F003 date, F004 vocabulary; assay
 * F001 float, F002 number, required, F003 text (left out of the forms).
 */
public class ViewsGroupsAssaysTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TestApp app;
    private MockHttpSession s;
    private Technology techn;
    private ParameterGroup pg;
    private String protType, dataType;

    @Before
    public void setUp() throws Exception {
        TestDb.clear();
        // The limit caps each list call at two rows; the third argument of getAllViews,
        // getAllGroups and getAllAssays is the row to start at, so with three assays offset 0
        // gives two rows and offset 2 gives one.
        app = new TestApp(tmp.newFolder("app"), new String[] {"viewlimit", "2"}).start();
        s = app.newAdminSession();
        UserHttpSession uhs = TestApp.page(s);
        assertEquals(0, uhs.addTechnology(TestApp.request(new String[] {"visname", "chip", "idPrefix", "CH", "ftpDir", "chip"})));
        Session db = TestDb.factory().openSession();
        db.beginTransaction();
        // uniqueResult works because chip is the only technology.
        techn = (Technology) db.createQuery("from Technology").uniqueResult();
        pg = new ParameterGroup();
        pg.setVisibleName("General");
        pg.setShortName("gen");
        db.save(pg);
        Vocabulary voc = (Vocabulary) named(db, new Vocabulary(), "organ");
        voc.setContents("1\n0\nliver\r2\n0\nlung\r");
        // Each call gives one column name and leaves the other two empty, so each parameter
        // belongs to exactly one of assay, study group or view; the last argument is the required
        // flag.
        param(db, type(db, 1, 0, null), "", "", "x001", 1);
        param(db, type(db, 1, 0, null), "", "x001", "", 1);
        param(db, type(db, 2, 0, null), "", "x002", "", 0);
        param(db, type(db, 6, 2, null), "", "x003", "", 0);
        param(db, type(db, 4, 0, voc), "", "x004", "", 0);
        param(db, type(db, 3, 0, null), "x001", "", "", 0);
        param(db, type(db, 2, 0, null), "x002", "", "", 1);
        param(db, type(db, 5, 0, null), "x003", "", "", 0);
        // Kept as id strings because uploads send them in the t fields and stored file lists end
        // each entry with them.
        protType = named(db, new ProtocolType(), "SOP").getId().toString();
        dataType = named(db, new DataType(), "Raw").getId().toString();
        db.getTransaction().commit();
        db.close();
        uhs = TestApp.page(s);
        // buildMetaData runs after chip is current and the seeded rows are committed.
        uhs.setCurrentTechnology(techn.getId().toString());
        uhs.closeHibSession();
        uhs.buildMetaData();
    }

    @After
    public void tearDown() {
        app.endSession(s);
        app.stop();
    }

    @Test
    public void studyViews() throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        assertEquals(0, uhs.getViewViewManager().getViewTotal());
        // Views get identifiers 1 and 2 and F001 values Oslo and Bergen, which the sorting checks
        // below use.
        Long va = addView("View A", 1, "Oslo"), vb = addView("View B", 2, "Bergen");
        uhs = TestApp.page(s);
        assertEquals(2, uhs.getViewViewManager().getViewTotal());
        assertEquals(2, uhs.getAllViewsCount(techn.getId()));
        // One above the highest view identifier, 2.
        assertEquals(3, uhs.getStudyViewMax());
        assertEquals("View A", name(uhs.getAllViews(techn.getId(), 0), 0));
        uhs.setViewSortCol("identifString");   // the sorted column again: descending
        assertEquals("View B", name(uhs.getAllViews(techn.getId(), 0), 0));
        assertEquals(1, uhs.getAllViews(techn.getId(), 1).size());
        uhs.setViewSortCol("F001");
        // Sorted by F001, Bergen precedes Oslo, so View B comes first.
        assertEquals("View B", name(uhs.getAllViews(techn.getId(), 0), 0));
        uhs.setCurrentStudyView(va.toString());
        fileStrings(uhs, 0, "", "", va);
        // vb is not the current view and the update answers 1; deleteStudyView also answers 1 for
        // vb while va is current.
        assertEquals(1, uhs.updateStudyView(TestApp.form(new String[] {"sysId", vb.toString()})));
        // An empty value for the required F001 gives 2 and saves nothing; the next call with Molde
        // succeeds.
        assertEquals(2, uhs.updateStudyView(TestApp.form(new String[] {"sysId", va.toString(), "stgrId", "View A2", "F001", ""})));
        assertEquals(0, uhs.updateStudyView(TestApp.form(new String[] {"sysId", va.toString(), "stgrId", "View A2", "F001", "Molde"})));
        // membership; a member group can be deleted
        Long g1 = addGroup("G1", 1), g2 = addGroup("G2", 2), g3 = addGroup("G3", 3);
        uhs = TestApp.page(s);
        // The check values are the member group ids; a second call replaces the set, here g1 and
        // g2 by g2 and g3, so the count stays 2 and G3 sits at offset 1.
        assertEquals(0, uhs.ProcessStudyViewMembership(TestApp.request(new String[] {"check", g1 + "", "check", g2 + ""}), va));
        uhs = TestApp.page(s);
        assertEquals(2, uhs.getAllGroupsCount(techn.getId(), va));
        assertTrue(uhs.getStudySetForView(va).contains(g2));
        assertEquals(0, uhs.ProcessStudyViewMembership(TestApp.request(new String[] {"check", g2 + "", "check", g3 + ""}), va));
        uhs = TestApp.page(s);
        assertEquals("G3", name(uhs.getAllGroups(techn.getId(), va, 1), 0));
        // An empty check list is refused with 17.
        assertEquals(17, uhs.ProcessStudyViewMembership(TestApp.request(new String[0]), va));
        uhs.setCurrentStudyGroup(g2.toString());
        fileStrings(uhs, 1, "", "", g2);
        // Deleting g2, a member of va, succeeds and drops va's member count to 1.
        assertEquals(0, uhs.deleteStudyGroup(g2.toString()));
        uhs = TestApp.page(s);
        assertEquals(1, uhs.getAllGroupsCount(techn.getId(), va));
        uhs.setCurrentStudyView(va.toString());
        // makeStudyViewIdentif(1) gave VA/ followed by the admin's XYZ, the technology's CH and
        // 00001.
        assertEquals("View A2 Molde VA/XYZ-CH-00001", uhs.getCurrentStudyView().getVisibleName() + " "
            + uhs.getCurrentStudyView().getF001() + " " + uhs.getCurrentStudyView().getIdentifString());
        fileStrings(uhs, 0, "", "", va);
        assertEquals(1, uhs.deleteStudyView(vb.toString()));
        assertEquals(0, uhs.deleteStudyView(va.toString()));
        // Deleting the current view clears it.
        assertNull(uhs.getCurrentStudyView());
        uhs = TestApp.page(s);
        // vb remains, va's memberships went with it, and the groups G1 and G3 stay.
        assertEquals(1, uhs.getViewViewManager().getViewTotal());
        assertEquals(0, count(uhs, "ViewStudyMembership"));
        assertEquals(2, count(uhs, "StudyGroup"));
        uhs.closeHibSession();
    }

    @Test
    public void studyGroups() throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        assertEquals(0, uhs.getViewGroupManager().getGroupTotal());
        fileStrings(uhs, 1, "", "", null);
        // g[7] holds the F001 value and g[9] the F002 value; the date F003 comes as year, month
        // and day in F003, F0031 and F0032, and F004 is a vocabulary value.
        String[] g = {"stgrId", "G1", "identif", "1", "identifString", "XYZ-CH-00001", "F001", "", "F002", "12x",
            "F003", "2005", "F0031", "3", "F0032", "7", "F004", "2"};
        // a missing mandatory value and a bad number: flagged, nothing saved
        assertEquals(2, uhs.addStudyGroup(TestApp.form(g)));
        // A flagged field's markup carries the id kluda and the message as title; a field that
        // passed keeps the white background style.
        assertEquals(" id=\"kluda\" title=\"Mandatory value missing\"", uhs.getFieldBackgr("F001", 0));
        assertEquals(" id=\"kluda\" title=\"Invalid or missing number\"", uhs.getFieldBackgr("F002", 0));
        assertEquals(" style=\"background-color:#FFFFFF;\"", uhs.getFieldBackgr("F003", 0));
        assertEquals(0, count(uhs, "StudyGroup"));
        g[7] = "c1";
        g[9] = "12";
        assertEquals(0, uhs.addStudyGroup(TestApp.form(g)));
        StudyGroup sg = uhs.getCurrentStudyGroup();
        // The date is stored zero-padded as six comma-separated parts, 2005, 03, 07 and three
        // empty ones.
        assertEquals("12 2005,03,07,,, 2", sg.getF002() + " " + sg.getF003() + " " + sg.getF004());
        addAssay(sg.getId(), "A1", 1);
        Long g2 = addGroup("G2", 2);
        uhs = TestApp.page(s);
        assertEquals(2, uhs.getViewGroupManager().getGroupTotal());
        assertEquals(2, uhs.getAllGroupsCount(techn.getId(), null));
        uhs.setGroupSortCol("visibleName");
        // After two calls on visibleName the order is descending: G2 first, G1 at offset 1.
        uhs.setGroupSortCol("visibleName");
        assertEquals("G2", name(uhs.getAllGroups(techn.getId(), null, 0), 0));
        assertEquals("G1", name(uhs.getAllGroups(techn.getId(), null, 1), 0));
        // the filter narrows groups, their assays and the total until cancelled
        uhs.setFilter(TestApp.request(new String[] {"sg_key", "F001", "sg_key", "visibleName", "sg_value", "c%", "sg_value", "G1",
            "ow_user", uhs.getCurrentUserId().toString()}));
        assertTrue(uhs.isFilter());
        // The request asked for F001 like c% and visible name G1 with the current user as owner;
        // values come back under sg_ keys, and only G1 with its one assay matches.
        assertEquals("G1", uhs.getFilterValue("sg_visibleName"));
        // The manager's total follows the filter and returns to 2 after cancelFilter.
        assertEquals(1, uhs.getViewGroupManager().getGroupTotal());
        assertEquals(1, uhs.getAllGroups(techn.getId(), null, 0).size());
        assertEquals(1, uhs.getAllAssaysCount(techn.getId(), null));
        uhs.cancelFilter();
        assertFalse(uhs.isFilter());
        assertEquals(2, uhs.getViewGroupManager().getGroupTotal());
        uhs.closeHibSession();
        // update: new values, the identifier stays
        uhs = TestApp.page(s);
        uhs.setCurrentStudyGroup(sg.getId().toString());
        fileStrings(uhs, 1, "", "", sg.getId());
        // identif 7 and XYZ-CH-00007 are sent but ignored; the empty F003 and F004 1 replace the
        // old values.
        assertEquals(0, uhs.updateStudyGroup(TestApp.form(new String[] {"sysId", sg.getId().toString(), "stgrId", "G1b",
            "identif", "7", "identifString", "XYZ-CH-00007", "F001", "c1b", "F002", "13", "F003", "", "F004", "1"})));
        uhs = TestApp.page(s);
        uhs.setCurrentStudyGroup(sg.getId().toString());
        sg = uhs.getCurrentStudyGroup();
        // An empty date is stored as five commas with nothing between them.
        assertEquals("G1b XYZ-CH-00001 13 ,,,,,", sg.getVisibleName() + " " + sg.getIdentifString() + " "
            + sg.getF002() + " " + sg.getF003());
        // delete: its assays go with it
        fileStrings(uhs, 1, "", "", sg.getId());
        // One assay hangs under sg; deleting sg takes it along, so the assay total drops to 0.
        assertEquals(1, uhs.getViewAssayManager().getAssayTotal());
        assertEquals(0, uhs.deleteStudyGroup(sg.getId().toString()));
        assertNull(uhs.getCurrentStudyGroup());
        uhs = TestApp.page(s);
        assertEquals(1, uhs.getViewGroupManager().getGroupTotal());
        assertEquals(0, uhs.getViewAssayManager().getAssayTotal());
        assertEquals(0, count(uhs, "Assay"));
        // g2 is then the only group left.
        assertEquals(g2, ((StudyGroup) uhs.getAllGroups(techn.getId(), null, 0).get(0)).getId());
        uhs.closeHibSession();
    }

    @Test
    public void assays() throws Exception {
        Long g = addGroup("G1", 1);
        UserHttpSession uhs = TestApp.page(s);
        uhs.setCurrentStudyGroup(g.toString());
        fileStrings(uhs, 2, "", "", null);
        // sysId 0 with 1.5 for the float F001 and 3 for the required number F002.
        String[] a = {"sysId", "0", "assayId", "A", "aliquotId", "AL-1", "identif", "1", "identifString",
            "XYZ-CH-00001-00001", "F001", "1.5", "F002", "3"};
        // saveAssay keeps the form as a temporary assay without writing it; the assay total is
        // still 0 on the next page.
        uhs.saveAssay(TestApp.form(a), false);
        assertEquals("1.5", uhs.getTempAssay().getF001());
        assertTrue(uhs.getTempMultiple());
        // Aliquots are identif/aliquotId pairs; setting three pairs makes the next addAssay create
        // three assays, the third with aliquot 13 and identifier ending 00003.
        assertArrayEquals(new String[] {"1/AL-1"}, uhs.getAdditionalAliquots());
        uhs.setAdditionalAliquots(new String[] {"11/AL-1", "12/AL-2", "13/AL-3"});
        uhs.closeHibSession();
        uhs = TestApp.page(s);
        assertEquals(0, uhs.getViewAssayManager().getAssayTotal());
        assertEquals(0, uhs.addAssay(TestApp.form(a), false));
        Assay first = uhs.getCurrentAssay();
        // The first created assay becomes current with aliquot id AL-1, and its group stays
        // current.
        assertEquals("AL-1 " + g, first.getAliquotId() + " " + uhs.getCurrentStudyGroupId());
        uhs = TestApp.page(s);
        assertEquals(3, uhs.getViewAssayManager().getAssayTotal());
        assertEquals(3, uhs.getAllAssaysCount(techn.getId(), g));
        // One above the highest assay identifier, 3.
        assertEquals(4, uhs.getAssayMax());
        uhs.setAssaySortCol("identifString");
        // After this call the list runs descending by identifier, so row 0 is the third assay.
        Assay third = (Assay) uhs.getAllAssays(techn.getId(), g, 0).get(0);
        assertEquals("XYZ-CH-00001-00003 13 3", third.getIdentifString() + " " + third.getAliquot() + " " + third.getF002());
        // A null group lists the assays of all groups; with the limit 2, offset 0 gives two of the
        // three and offset 2 the last.
        assertEquals(2, uhs.getAllAssays(techn.getId(), null, 0).size());
        assertEquals(1, uhs.getAllAssays(techn.getId(), null, 2).size());
        // a new study group with its first assay
        fileStrings(uhs, 2, "", "", null);
        // With true and the sg_ fields, the call also creates study group G2 as XYZ-CH-00002 and
        // makes it current, giving four assays and two groups.
        assertEquals(0, uhs.addAssay(TestApp.form(new String[] {"assayId", "B", "aliquotId", "AL-9", "identif", "1",
            "identifString", "XYZ-CH-00002-00001", "stgrId", "G2", "sgIdentif", "2", "sgIdentifString", "XYZ-CH-00002",
            "sg_F001", "c2", "sg_F002", "5", "sg_F003", "", "sg_F004", "", "F001", "2.5", "F002", "4"}), true));
        assertEquals("c2", uhs.getCurrentStudyGroup().getF001());
        Long b = uhs.getCurrentAssayId();
        uhs = TestApp.page(s);
        assertEquals(4, uhs.getViewAssayManager().getAssayTotal());
        assertEquals(2, uhs.getViewGroupManager().getGroupTotal());
        // selection: an assay brings its group, a group or view clears what is below it
        uhs.setCurrentAssay(first.getId().toString());
        // Choosing an assay makes its group current.
        assertEquals(g, uhs.getCurrentStudyGroupId());
        uhs.setCurrentStudyGroup(g.toString());
        assertNull(uhs.getCurrentAssay());
        uhs.setCurrentAssay(b.toString());
        uhs.setCurrentStudyView(null);
        assertNull(uhs.getCurrentAssay());
        assertNull(uhs.getCurrentStudyGroup());
        // update, a bad float refused first; the identifier stays
        uhs.setCurrentAssay(first.getId().toString());
        fileStrings(uhs, 2, "", "", first.getId());
        // u[7] is the F001 value; x is not a float, so the update answers 2, and 7.25 then passes.
        String[] u = {"sysId", first.getId().toString(), "assayId", "A1", "aliquotId", "AL-1b", "F001", "x", "F002", "3",
            "identifString", "XYZ-CH-00001-00009"};
        assertEquals(2, uhs.updateAssay(TestApp.form(u)));
        u[7] = "7.25";
        assertEquals(0, uhs.updateAssay(TestApp.form(u)));
        uhs = TestApp.page(s);
        uhs.setCurrentAssay(first.getId().toString());
        first = uhs.getCurrentAssay();
        // The identifier stays XYZ-CH-00001-00001 although the form sent -00009.
        assertEquals("7.25 AL-1b XYZ-CH-00001-00001", first.getF001() + " " + first.getAliquotId() + " " + first.getIdentifString());
        fileStrings(uhs, 2, "", "", first.getId());
        // b is not the current assay and deleting it answers 1; deleting the current one answers 0
        // and clears it.
        assertEquals(1, uhs.deleteAssay(b.toString()));
        assertEquals(0, uhs.deleteAssay(first.getId().toString()));
        assertNull(uhs.getCurrentAssay());
        uhs = TestApp.page(s);
        assertEquals(3, uhs.getViewAssayManager().getAssayTotal());
        // Of the three aliquot assays in g, two remain.
        assertEquals(2, uhs.getAllAssaysCount(techn.getId(), g));
        uhs.closeHibSession();
    }

    /** Each owner's files: uploaded, given permanent names, listed, removed on update and with the owner. */
    @Test
    public void protocolAndDataFiles() throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        fileStrings(uhs, 0, "", "", null);
        // The prefixes viewp and viewd name the view's protocol and data file fields.
        assertEquals(0, uhs.addStudyView(upload(uhs, new String[] {"stgrId", "V", "identif", "1", "identifString", "VA/1",
            "F001", "x"}, "viewp", "viewd")));
        StudyView v = uhs.getCurrentStudyView();
        uhs = TestApp.page(s);
        fileStrings(uhs, 1, "", "", null);
        assertEquals(0, uhs.addStudyGroup(upload(uhs, new String[] {"stgrId", "G", "identif", "1", "identifString",
            "XYZ-CH-00001", "F001", "c"}, "stgrp", "stgrd")));
        StudyGroup g = uhs.getCurrentStudyGroup();
        uhs = TestApp.page(s);
        uhs.setCurrentStudyGroup(g.getId().toString());
        fileStrings(uhs, 2, "", "", null);
        assertEquals(0, uhs.addAssay(upload(uhs, new String[] {"assayId", "A", "identif", "1", "identifString",
            "XYZ-CH-00001-00001", "F001", "1", "F002", "1"}, "assayp", "assayd"), false));
        Assay a = uhs.getCurrentAssay();
        // The stored list starts with \r and gives each file as number, name and type id, each
        // ended by \r.
        assertEquals("\r1\rproto.txt\r" + protType + "\r", a.getProtocolFiles());
        assertEquals("\r1\rdata.txt\r" + dataType + "\r", a.getDataFiles());
        String[] owners = {"view", v.getId().toString(), "stgr", g.getId().toString(), "assay", a.getId().toString()};
        for (int i = 0; i < owners.length; i += 2) {
            // Permanent names join the field prefix, the owner id and the file number, as
            // viewp_<id>_1.pro under protocol_files/chip and viewd_<id>_1.dat under
            // data_files/chip, likewise for stgr and assay.
            assertEquals("protocol text", read("protocol_files/chip/" + owners[i] + "p_" + owners[i + 1] + "_1.pro"));
            assertEquals("data text", read("data_files/chip/" + owners[i] + "d_" + owners[i + 1] + "_1.dat"));
        }
        // The session's temp folders, named after the session id, no longer exist after the adds.
        assertFalse(new File(app.dir, "protocol_files/chip/" + s.getId()).exists());
        assertFalse(new File(app.dir, "data_files/chip/" + s.getId()).exists());
        // the group's lists, then an update that keeps its protocol file, adds one and drops the data file
        uhs = TestApp.page(s);
        uhs.setCurrentStudyGroup(g.getId().toString());
        // The stored lists and the group id let the file strings build the links checked below.
        fileStrings(uhs, 1, g.getProtocolFiles(), g.getDataFiles(), g.getId());
        String html = uhs.getProtocolFileString().getHTML();
        assertTrue(html, html.contains("<a href=\"protocol_files/chip/stgrp_" + g.getId() + "_1.pro\">proto.txt</a>&nbsp; of type: &nbsp;SOP"));
        assertTrue(html, html.contains("<input type=\"hidden\" name =\"hstgrp1\" value=\"1\">"));
        html = uhs.getDataFileString().getHTML();
        assertTrue(html, html.contains("<a href=\"data_files/chip/stgrd_" + g.getId() + "_1.dat\">data.txt</a>&nbsp; of type: &nbsp;Raw"));
        // lstgrp 1 with stgrp1, hstgrp1 and tstgrp1 keeps protocol file 1, while lstgrd 1 with no
        // hstgrd1 entry leaves data file 1 out; the upload adds a protocol file.
        assertEquals(0, uhs.updateStudyGroup(upload(uhs, new String[] {"sysId", g.getId().toString(), "stgrId", "G",
            "F001", "c", "lstgrp", "1", "stgrp1", "proto.txt", "hstgrp1", "1", "tstgrp1", protType, "lstgrd", "1",
            "fstgrd", "", "vstgrd", ""}, "stgrp", "stgrd")));
        // The new protocol file takes number 2, and file 1 stays on disk.
        assertEquals("protocol text", read("protocol_files/chip/stgrp_" + g.getId() + "_2.pro"));
        assertTrue(new File(app.dir, "protocol_files/chip/stgrp_" + g.getId() + "_1.pro").exists());
        assertFalse(new File(app.dir, "data_files/chip/stgrd_" + g.getId() + "_1.dat").exists());
        // all files go with their owner
        uhs = TestApp.page(s);
        uhs.setCurrentStudyGroup(g.getId().toString());
        g = uhs.getCurrentStudyGroup();
        assertEquals("\r1\rproto.txt\r" + protType + "\r2\rproto.txt\r" + protType + "\r", g.getProtocolFiles());
        fileStrings(uhs, 1, g.getProtocolFiles(), g.getDataFiles(), g.getId());
        assertEquals(0, uhs.deleteStudyGroup(g.getId().toString()));
        uhs = TestApp.page(s);
        uhs.setCurrentStudyView(v.getId().toString());
        fileStrings(uhs, 0, v.getProtocolFiles(), v.getDataFiles(), v.getId());
        assertEquals(0, uhs.deleteStudyView(v.getId().toString()));
        // After deleting the group, whose assay went with it, and the view, neither chip folder
        // holds a file.
        assertEquals(0, new File(app.dir, "protocol_files/chip").list().length);
        assertEquals(0, new File(app.dir, "data_files/chip").list().length);
    }

    @Test
    public void identifierStrings() throws Exception {
        // Numbers are padded to five digits; longer ones are kept whole, as 123456 shows.
        assertEquals("XYZ-CH-00042", StudyGroup.makeIdentifString("XYZ", "CH", 42));
        assertEquals("XYZ-CH-123456", StudyGroup.makeIdentifString("XYZ", "CH", 123456));
        // The visible form drops leading zeros of the number, so 00042 gives 42 and 00000 gives 0;
        // an empty identifier shows as &nbsp;.
        assertEquals("XYZ-CH-42", StudyGroup.getVisibleIdentifString("XYZ-CH-00042"));
        assertEquals("XYZ-CH-0", StudyGroup.getVisibleIdentifString("XYZ-CH-00000"));
        assertEquals("&nbsp;", StudyGroup.getVisibleIdentifString(""));
        assertEquals("VA/XYZ-CH-00003", StudyView.makeIdentifString("VA/", "XYZ", "CH", 3));
        assertEquals("VA/XYZ-CH-3", StudyGroup.getVisibleIdentifString("VA/XYZ-CH-00003"));
        assertEquals("XYZ-CH-00042-00003", Assay.makeIdentifString("XYZ-CH-00042", 3));
        // For assays the zeros go from both numbers in XYZ-CH-00042-00010 but only from the last
        // in 62796-00031-00003; null shows as &nbsp;.
        assertEquals("XYZ-CH-42-10", Assay.getVisibleIdentifString("XYZ-CH-00042-00010"));
        assertEquals("62796-00031-3", Assay.getVisibleIdentifString("62796-00031-00003"));
        assertEquals("&nbsp;", Assay.getVisibleIdentifString(null));
        // the next numbers follow the user's own objects of the technology
        addGroup("G", 7);
        UserHttpSession uhs = TestApp.page(s);
        assertEquals("XYZ-CH-7", uhs.getCurrentStudyGroup().getVisibleIdentifString());
        // addGroup used identif 7, so the admin's next number is 8; with no view yet, the next
        // view identifier is 1.
        assertEquals(8, uhs.getStudyGroupMax());
        assertEquals("XYZ-CH-00008", uhs.makeStudyGroupIdentif(8));
        assertEquals("VA/XYZ-CH-00001", uhs.makeStudyViewIdentif(uhs.getStudyViewMax()));
        uhs.closeHibSession();
    }

    /** Owner and owner group, set on update, decide another user's rights to update or delete. */
    @Test
    public void rightsFollowOwnerAndOwnerGroup() throws Exception {
        Long gid = addGroup("G", 1), vid = addView("V", 1, "x");
        Session db = TestDb.factory().openSession();
        db.beginTransaction();
        // A bare group, saved so bob can be its member and receive a grant.
        UserGroup lab = (UserGroup) save(db, new UserGroup());
        AssayUser bob = new AssayUser();
        bob.setLoginName("bob");
        bob.setVisibleName("bob");
        // Stored through Util.criptString so that logIn accepts "pw".
        bob.setPassword(Util.criptString("pw"));
        bob.setAdminRights(new Integer(0));
        save(db, bob);
        UserGroupMembership m = new UserGroupMembership();
        m.setTheUser(bob);
        m.setBelongsTo(lab);
        save(db, m);
        UserGroupRights r = new UserGroupRights();
        // The grant comes from the view's owner group, set when the admin added the view, and
        // gives lab 1000.
        r.setGrantedBy(((StudyView) db.get(StudyView.class, vid)).getOwnerGroup());
        r.setGrantedTo(lab);
        r.setAccessRights(new Integer(1000));
        save(db, r);
        // named gives the access row the technology chip, and createSG 1 lets bob create study
        // groups there.
        TechnologyAccess ta = (TechnologyAccess) named(db, new TechnologyAccess(), "");
        ta.setUser(bob);
        ta.setCanCreateSGX(new Integer(1));
        ta.setVocabularyAccess(new Integer(0));
        ta.setConfigurationAccess(new Integer(0));
        db.getTransaction().commit();
        db.close();
        UserHttpSession uhs = TestApp.page(s);
        uhs.setCurrentStudyGroup(gid.toString());
        fileStrings(uhs, 1, "", "", gid);
        // ow_user and ow_group set owner bob and owner group lab.
        assertEquals(0, uhs.updateStudyGroup(TestApp.form(new String[] {"sysId", gid.toString(), "stgrId", "G", "F001", "c",
            "ow_user", bob.getId().toString(), "ow_group", lab.getId().toString()})));
        uhs = TestApp.page(s);
        uhs.setCurrentStudyGroup(gid.toString());
        StudyGroup sg = uhs.getCurrentStudyGroup();
        assertEquals(bob.getId(), sg.getOwner().getId());
        assertEquals(lab.getId(), sg.getOwnerGroup().getId());
        assertEquals(3000, uhs.getGrantedRights(sg));   // a write administrator
        uhs.closeHibSession();

        MockHttpSession bs = app.newSession();
        UserHttpSession bu = TestApp.page(bs);
        assertEquals(1, bu.logIn("bob", "pw"));
        assertEquals(3000, bu.getGrantedRights(sg));   // his own
        StudyView view = (StudyView) bu.getObjectById(StudyView.class, vid);
        assertEquals(1000, bu.getGrantedRights(view.getOwner(), view.getOwnerGroup()));  // read only, by group grant
        // These changes stay in memory: the view's owner with lab gives 0, the view's owner with
        // the view's owner group gives 1000 through the grant, and no owner gives 3000.
        sg.setOwner(view.getOwner());
        assertEquals(0, bu.getGrantedRights(sg));
        sg.setOwnerGroup(view.getOwnerGroup());
        assertEquals(1000, bu.getGrantedRights(sg));
        sg.setOwner(null);
        assertEquals(3000, bu.getGrantedRights(sg));
        bu.closeHibSession();
        app.endSession(bs);
    }

    /** Through addStudyView, with a view parameter of each checked base type. */
    @Test
    public void parameterValuesAreCheckedPerBaseType() throws Exception {
        Session db = TestDb.factory().openSession();
        db.beginTransaction();
        // Pairs of base type and display1, one view parameter each, for the fields F010 to F016
        // checked below, several with numbered sub-fields such as F0131.
        int[][] types = {{2, 0}, {3, 0}, {5, 0}, {6, 3}, {8, 6}, {9, 3}, {10, 2}};
        for (int i = 0; i < types.length; i++)
            param(db, type(db, types[i][0], types[i][1], null), "", "", "x0" + (10 + i), 0);
        db.getTransaction().commit();
        db.close();
        StringBuffer big = new StringBuffer();
        // 201 characters, which the F012 check rejects with message 9.
        for (int i = 0; i < 201; i++) big.append('b');
        String[] f = {"stgrId", "V", "identif", "1", "identifString", "VA/1", "F001", "",
            "F010", "1.5", "F011", "abc", "F012", big.toString(), "F013", "1800", "F0131", "13", "F0132", "", "F0133", "",
            "F0134", "", "F014", "x", "F0141", "75", "F015", "1.5", "F0151", "y", "F0152", "", "F016", "2", "F0161", "2.5"};
        // Pairs of field and message number; each flagged field's title must equal getMyMessage of
        // that number.
        String[] bad = {"F001", "10", "F010", "7", "F011", "7", "F012", "9", "F013", "5", "F0131", "5", "F0134", "5",
            "F014", "11", "F0141", "11", "F0151", "7", "F0161", "7"};
        UserHttpSession uhs = TestApp.page(s);
        fileStrings(uhs, 0, "", "", null);
        assertEquals(2, uhs.addStudyView(TestApp.form(f)));
        for (int i = 0; i < bad.length; i += 2)
            assertEquals(bad[i], " id=\"kluda\" title=\"" + UserHttpSession.getMyMessage(Integer.parseInt(bad[i + 1])) + "\"",
                         uhs.getFieldBackgr(bad[i], 0));
        // F0152 is left empty and is not flagged.
        assertTrue(uhs.getFieldBackgr("F0152", 0).startsWith(" style"));
        String[] good = {"F001", "x", "F010", "42", "F011", "2.5", "F012", "bb", "F013", "2005", "F0131", "3", "F0132", "7",
            "F0133", "9", "F0134", "5", "F014", "12", "F0141", "30", "F015", "1.5", "F0151", "", "F0152", "2", "F016", "1", "F0161", "2"};
        // good has the keys of f from F001 on in the same order and fills the rest exactly, 32
        // entries from index 6.
        System.arraycopy(good, 0, f, 6, good.length);
        assertEquals(0, uhs.addStudyView(TestApp.form(f)));
        StudyView v = uhs.getCurrentStudyView();
        // Multi-part values are stored comma-joined with two-digit date parts, so F013 becomes
        // 2005,03,07,09,05, and empty parts keep their places, as in 12,30,,.
        assertArrayEquals(new String[] {"x", "42", "2.5", "bb", "2005,03,07,09,05,", "12,30,,", "1.5,,2,", "1,2,"},
            new String[] {v.getF001(), v.getF010(), v.getF011(), v.getF012(), v.getF013(), v.getF014(), v.getF015(), v.getF016()});
    }

    @Test
    public void filterClauses() {
        FilterObject f = new FilterObject();
        // The second group key, not a bare column name, and the third, with an empty value, add
        // nothing to the group clause.
        HashMap values = f.setFilter(TestApp.request(new String[] {"sg_key", "F001", "sg_key", "F002 or 1=1", "sg_key", "F003",
            "sg_value", "O'Brien%", "sg_value", "x", "sg_value", "", "key", "F002", "key", "aliquotId", "value", "3%",
            "value", "AL", "ow_group", "5", "ow_user", "7"}));
        // Owner group and owner come first, and the quote in O'Brien is doubled inside the
        // literal.
        assertEquals(" and  (myGroup.ownerGroup = '5') and  (myGroup.owner = '7') and  (myGroup.F001 like 'O''Brien%')",
                     f.getGroupString());
        // The assay string repeats the group string and appends the assay conditions.
        assertEquals(f.getGroupString() + " and  (myAssay.F002 like '3%') and  (myAssay.aliquotId like 'AL')",
                     f.getAssayString());
        // Group values come back under sg_ keys, assay values under their keys as given.
        assertEquals(5, values.size());
        assertEquals("O'Brien%", values.get("sg_F001"));
        assertEquals("3%", values.get("F002"));
        // the chosen constraints: equal, less than, greater than, like
        f.setFilter(TestApp.request(new String[] {"sg_key", "F001", "sg_key", "F002", "sg_constr", "2", "sg_constr", "3",
            "sg_value", "a", "sg_value", "5", "key", "F001", "key", "F002", "constr", "4", "constr", "1", "value", "7", "value", "b%"}));
        // The codes as this call shows: 2 gives =, 3 gives <, 4 gives > and 1 gives like.
        assertEquals(" and  (myGroup.F001 = 'a') and  (myGroup.F002 < '5') and  (myAssay.F001 > '7') and  (myAssay.F002 like 'b%')",
                     f.getAssayString());
        // A request with no keys leaves no conditions.
        f.setFilter(TestApp.request(new String[0]));
        assertEquals("", f.getAssayString());
    }

    @Test
    public void fileStringNamesAndContents() throws Exception {
        // The list holds file 1 a.txt of type 5 and file 3 b.txt of type 6, for owner 8 and folder
        // CH.
        FileString fs = new FileString(1, false, "\r1\ra.txt\r5\r3\rb.txt\r6\r", new Long(8), "CH");
        fs.setTypeBook(null);
        // the form keeps file 3, drops file 1 and adds a file
        String cont = fs.getContents(TestApp.form(new String[] {"lstgrp", "2", "stgrp2", "b.txt", "hstgrp2", "3", "tstgrp2", "6",
            "vstgrp", "C:\\in\\c.txt", "stgrp", "c.txt", "tstgrp", "7", "fstgrp", "u"}));
        // Kept file 3 stays b.txt of type 6; the added c.txt of type 7 takes number 4, one above
        // the highest listed 3, and fstgrp gives the kind u.
        assertEquals("\r3\rb.txt\r6\r4\rc.txt\r7\r", cont);
        assertEquals("u", fs.getKindOfFile());
        assertEquals("stgrp_8_4.pro", fs.getFileName(new Long(8)));
        // Only the dropped file 1 is listed for deletion, while getAllFileNames names both files
        // of the original list.
        assertArrayEquals(new String[] {"stgrp_8_1.pro"}, fs.getDeletedFileNames());
        assertArrayEquals(new String[] {"stgrp_8_1.pro", "stgrp_8_3.pro"}, fs.getAllFileNames());
        String html = fs.getHTML();
        assertTrue(html, html.contains("<a href=\"protocol_files/CH/stgrp_8_3.pro\">b.txt</a>"));
        assertFalse(html, html.contains("stgrp_8_1.pro"));
        // After getContents the HTML counts one kept file and shows the new file's name read-only.
        assertTrue(html, html.contains("name =\"lstgrp\" value=\"1\""));
        assertTrue(html, html.contains("name =\"stgrp\" id=\"stgrp\" readonly style=\"background-color:#E5EAF0\" value=\"c.txt\""));
        // An empty data list: getContents gives \r, and with no new or dropped file both name
        // calls answer null.
        FileString data = new FileString(2, true, "", null, "CH");
        assertEquals("\r", data.getContents(TestApp.form(new String[0])));
        assertNull(data.getFileName(new Long(3)));
        assertNull(data.getDeletedFileNames());
        // After clearFileString the first getContents answers "" and the next one \r.
        fs.clearFileString();
        assertEquals("", fs.getContents(TestApp.form(new String[0])));
        assertEquals("\r", fs.getContents(TestApp.form(new String[0])));
    }

    private Long addView(String name, int identif, String f001) throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        fileStrings(uhs, 0, "", "", null);
        // makeStudyViewIdentif builds the VA/ identifier from the same identif number.
        assertEquals(0, uhs.addStudyView(TestApp.form(new String[] {"stgrId", name, "identif", "" + identif, "identifString",
            uhs.makeStudyViewIdentif(identif), "F001", f001})));
        return uhs.getCurrentStudyViewId();
    }

    private Long addGroup(String name, int identif) throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        fileStrings(uhs, 1, "", "", null);
        // F001 c plus identif fills the required string; F003 stays empty and F004 takes
        // vocabulary value 1.
        assertEquals(0, uhs.addStudyGroup(TestApp.form(new String[] {"stgrId", name, "identif", "" + identif, "identifString",
            uhs.makeStudyGroupIdentif(identif), "F001", "c" + identif, "F002", "" + identif, "F003", "", "F004", "1"})));
        return uhs.getCurrentStudyGroupId();
    }

    private Long addAssay(Long groupId, String name, int identif) throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        uhs.setCurrentStudyGroup(groupId.toString());
        fileStrings(uhs, 2, "", "", null);
        assertEquals(0, uhs.addAssay(TestApp.form(new String[] {"assayId", name, "aliquotId", "AL", "identif", "" + identif,
            "identifString", Assay.makeIdentifString(uhs.getCurrentStudyGroup().getIdentifString(), identif),
            "F001", "1.5", "F002", "3"}), false));
        return uhs.getCurrentAssayId();
    }

    /** What a page does before it shows an owner's form: its file lists. */
    private static void fileStrings(UserHttpSession uhs, int level, String pro, String dat, Long id) throws Exception {
        // Callers use level 0 for views, 1 for study groups and 2 for assays; pro and dat are the
        // stored lists and id the owner, null before an add.
        uhs.newProtocolFileString(level, pro, id);
        uhs.newDataFileString(level, dat, id);
    }

    private static int count(UserHttpSession uhs, String entity) {
        // Counts through the page's own Hibernate session.
        return ((Long) uhs.getAssaySess().createQuery("select count(*) from " + entity).uniqueResult()).intValue();
    }

    private static String name(List list, int i) {
        return ((AssayPersistent) list.get(i)).getVisibleName();
    }

    private String read(String name) throws Exception {
        // Paths are relative to the app's root folder.
        return new String(Files.readAllBytes(new File(app.dir, name).toPath()), "UTF-8");
    }

    /**
     * One multipart section under boundary XyZ; a file name makes it a text/plain file part.
     */
    private static String part(String name, String fileName, String value) {
        return "--XyZ\r\nContent-Disposition: form-data; name=\"" + name + "\""
            + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: text/plain")
            + "\r\n\r\n" + value + "\r\n";
    }

    /** A multipart form adding a protocol and a data file, written to the session's temp files. */
    private RequestParser upload(UserHttpSession uhs, String[] fields, String pro, String dat) throws Exception {
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < fields.length; i += 2) body.append(part(fields[i], null, fields[i + 1]));
        String[] files = {pro, "proto.txt", protType, "protocol text", dat, "data.txt", dataType, "data text"};
        // Each file gets its kind u, a client path, a name and a type id, then the file part named
        // file plus the prefix.
        for (int i = 0; i < files.length; i += 4)
            body.append(part("f" + files[i], null, "u")).append(part("v" + files[i], null, "C:\\in\\" + files[i + 1]))
                .append(part(files[i], null, files[i + 1])).append(part("t" + files[i], null, files[i + 2]))
                .append(part("file" + files[i], files[i + 1], files[i + 3]));
        body.append("--XyZ--\r\n");
        // getContentType is overridden so the parser sees multipart content with boundary XyZ.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload") {
            public String getContentType() { return "multipart/form-data; boundary=XyZ"; }
        };
        request.setContent(body.toString().getBytes("UTF-8"));
        HashMap targets = new HashMap();
        // The file parts are written to the temp files the session hands out.
        targets.put("file" + pro, uhs.newProtocolTempFile());
        targets.put("file" + dat, uhs.newDataTempFile());
        return new RequestParser(request, targets);
    }

    private ParameterType type(Session db, int base, int display1, Vocabulary voc) {
        // Named type plus the base number, so types with equal base share a name.
        ParameterType t = (ParameterType) named(db, new ParameterType(), "type" + base);
        t.setBaseType(new Integer(base));
        t.setDisplay1(new Integer(display1));
        t.setVocabulary(voc);
        return t;
    }

    /** A parameter of group pg with its assay, study group and view column names ("" for none). */
    private void param(Session db, ParameterType t, String assayCol, String stgrCol, String viewCol, int required) {
        // Named p followed by its column names, for example px001.
        Parameter p = (Parameter) named(db, new Parameter(), "p" + assayCol + stgrCol + viewCol);
        p.setParameterGroup(pg);
        p.setParameterType(t);
        p.setLongName(p.getVisibleName());
        p.setAssayColumnName(assayCol);
        p.setStgrColumnName(stgrCol);
        p.setViewColumnName(viewCol);
        p.setRequiredX(new Integer(required));
    }

    /**
     * Uses techn, so it can run only after setUp has loaded the technology.
     */
    private TechnologyPersistent named(Session db, TechnologyPersistent o, String name) {
        o.setTechnology(techn);
        o.setVisibleName(name);
        return (TechnologyPersistent) save(db, o);
    }

    /**
     * Returns the object so calls can be chained; save assigns the id read afterwards.
     */
    private static Object save(Session db, Object o) {
        db.save(o);
        return o;
    }
}
