/*
 * Tests the tab-separated export of each level and the XML exports of a technology's configuration
 * and data. setUp clears the database, starts the application, and seeds rows straight through
 * Hibernate: configuration, one view, two groups and three assays. It then makes the seeded
 * technology current and builds its metadata, which the exports read. export() gathers a
 * DataExport's header and lines. exportXml() writes to a mock JSP writer and parses the result
 * back with DOM, which checks escaping. The connection test counts the database's open connections
 * after failed exports.
 */
package assays.com;

import static org.junit.Assert.*;

import assays.hibernate.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockJspWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import testsupport.TestApp;
import testsupport.TestDb;

/**
 * Jobs 14 and 15: the tab-separated data export per level and the XML exports of a technology's
 * configuration and data, on a technology with views, groups and assays seeded in the database.
 */
public class ExportTest {
    /**
     * Separate subfolders keep the application root apart from the folder of XML files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TestApp app;
    private MockHttpSession s;
    /**
     * Set by seed(); setUp and the tests use them to select the technology and the group.
     */
    private Long technId, groupId;

    @Before
    public void setUp() throws Exception {
        TestDb.clear();
        app = new TestApp(tmp.newFolder("app"), null).start();
        s = app.newAdminSession();
        UserHttpSession uhs;
        seed();
        uhs = TestApp.page(s);
        uhs.setCurrentTechnology(technId.toString());
        // Metadata is built after the technology is made current, so it reflects the seeded
        // configuration.
        uhs.buildMetaData();
    }

    @After
    public void tearDown() {
        app.endSession(s);
        app.stop();
    }

    private void seed() throws Exception {
        Session db = TestDb.factory().openSession();
        db.beginTransaction();
        // The seeded rows are credited to whichever user the query lists first.
        AssayUser user = (AssayUser) db.createQuery("from AssayUser").list().get(0);
        Technology t = new Technology();
        // The quotes and angle brackets check that the XML export escapes attribute values; the
        // parsed value must come back unchanged.
        t.setVisibleName("chip"); t.setIdPrefix("CH"); t.setComment("say \"hi\" <now>"); t.setPublicX(new Integer(1));
        technId = (Long) db.save(t);
        ParameterGroup g = new ParameterGroup();
        g.setVisibleName("Sample"); g.setShortName("smp"); g.setComment("x & <y>"); g.setViewPosition(new Integer(1));
        db.save(g);
        Vocabulary v = new Vocabulary();
        v.setVisibleName("colours"); v.setLongName("Colours"); v.setTechnology(t);
        // Items get ids 1 and 2, so an assay value "2" shows as A&B and the XML item A&B has
        // seq_numb 2.
        v.addValue("red"); v.addValue("A&B");
        db.save(v);
        // Base types 1 (text), 4 (vocabulary) and 6 (date-time).
        ParameterType text = type(db, t, "text", 1, null), colour = type(db, t, "colour", 4, v), when = type(db, t, "when", 6, null);
        when.setDisplay1(new Integer(3));
        // With an upload name, the export header shows COL instead of the long name.
        param(db, t, g, colour, "Colour", "x012", "", "").setUploadName("COL");
        param(db, t, g, when, "Date", "x013", "", "");
        // View column 0 keeps Hidden out of the tab export, while the XML data still carries its
        // F014 value.
        param(db, t, g, text, "Hidden", "x014", "", "").setAssayViewColumnNumber(new Integer(0));
        param(db, t, g, text, "Site", "", "x003", "");
        param(db, t, g, text, "Region", "", "", "x004");
        CommonParameter cp = new CommonParameter();
        cp.setTechnology(t); cp.setVisibleName("name"); cp.setLongName("Name");
        cp.setAssayColumnName("visibleName"); cp.setStgrColumnName("visibleName"); cp.setViewColumnName("visibleName");
        cp.setAssayViewColumnNumber(new Integer(1)); cp.setStgrViewColumnNumber(new Integer(1)); cp.setViewViewColumnNumber(new Integer(1));
        db.save(cp);
        ProtocolType pt = new ProtocolType(); pt.setTechnology(t); pt.setVisibleName("SOP"); db.save(pt);
        DataType dt = new DataType(); dt.setTechnology(t); dt.setVisibleName("CEL"); db.save(dt);
        StudyView sv = new StudyView();
        // F004 is Region's view column, so V1 exports "north".
        sv.setTechnology(t); sv.setViewIdentif(new Long(0)); sv.setVisibleName("V1"); sv.setCreateInfo(user); sv.setF004("north");
        db.save(sv);
        // G1's site mixes & and quotes for escaping; G2 has none and exports an empty field.
        StudyGroup g1 = group(db, t, user, "G1", "lab & \"co\""), g2 = group(db, t, user, "G2", null);
        groupId = g1.getId();
        // A1 has a full date-time, exported as "2005-03-07 10:30". A2 has only a year, exported as
        // "2006". A3 in G2 has no date.
        assay(db, t, g1, user, "A1", "2", "2005,03,07,10,30,");
        assay(db, t, g1, user, "A2", "1", "2006,,,,,");
        assay(db, t, g2, user, "A3", "1", null);
        // Committing first lets the application's own sessions see the seeded rows.
        db.getTransaction().commit();
        db.close();
    }

    private static ParameterType type(Session db, Technology t, String name, int base, Vocabulary v) {
        ParameterType p = new ParameterType();
        p.setTechnology(t); p.setVisibleName(name); p.setBaseType(new Integer(base)); p.setVocabulary(v);
        db.save(p);
        return p;
    }

    private static Parameter param(Session db, Technology t, ParameterGroup g, ParameterType type, String name,
                                   String assayCol, String stgrCol, String viewCol) {
        Parameter p = new Parameter();
        p.setTechnology(t); p.setParameterGroup(g); p.setParameterType(type); p.setVisibleName(name.toLowerCase()); p.setLongName(name);
        p.setAssayColumnName(assayCol); p.setStgrColumnName(stgrCol); p.setViewColumnName(viewCol);
        // view column 1 is the name; a parameter's column follows in the order of its column name
        int n = Integer.parseInt((assayCol + stgrCol + viewCol).substring(1));
        p.setAssayViewColumnNumber(new Integer(assayCol.equals("") ? 0 : n));
        p.setStgrViewColumnNumber(new Integer(stgrCol.equals("") ? 0 : n));
        p.setViewViewColumnNumber(new Integer(viewCol.equals("") ? 0 : n));
        db.save(p);
        return p;
    }

    private static StudyGroup group(Session db, Technology t, AssayUser user, String name, String site) {
        StudyGroup g = new StudyGroup();
        g.setTechnology(t); g.setVisibleName(name); g.setIdentifString(name); g.setCreateInfo(user); g.setF003(site);
        db.save(g);
        return g;
    }

    private static void assay(Session db, Technology t, StudyGroup g, AssayUser user, String name, String colour, String date) {
        Assay a = new Assay();
        a.setTechnology(t); a.setStudyGroup(g); a.setVisibleName(name); a.setIdentifString(name); a.setCreateInfo(user);
        a.setF012(colour); a.setF013(date); a.setF014("secret");
        db.save(a);
    }

    /** The header and the lines of a DataExport for one level, as a page writes them. */
    private static List export(UserHttpSession uhs, String level) {
        DataExport de = new DataExport(uhs);
        List lines = new ArrayList();
        lines.add(de.getHeader(level));
        // Lines follow the header in the iterator's order.
        for (Iterator it = de.iterator(); it.hasNext(); ) lines.add(it.next());
        return lines;
    }

    /** The XML export (data: with the technology's data) of the technology to a JSP writer, parsed back. */
    private Document exportXml(boolean data) throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        StringWriter out = new StringWriter();
        MockJspWriter w = new MockJspWriter(out);
        Technology t = (Technology) uhs.getObjectById(Technology.class, technId);
        // data selects the exporter that also writes groups and assays.
        if (data) new XMLExportTechnologyData(uhs, w).exportTechn(t);
        else new XMLExport(uhs, w).exportTechn(t);
        // Flushed so the StringWriter holds the whole document before parsing.
        w.flush();
        uhs.closeHibSession();
        // Parsing fails on XML that is not well formed, so the escaping is checked as well.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(out.toString().getBytes("UTF-8")));
    }

    /**
     * Searches the tag's elements for one whose attribute has the value, and fails the test if
     * none does.
     */
    private static Element first(Document d, String tag, String attr, String value) {
        for (int i = 0; i < d.getElementsByTagName(tag).getLength(); i++) {
            Element e = (Element) d.getElementsByTagName(tag).item(i);
            if (e.getAttribute(attr).equals(value)) return e;
        }
        fail("no " + tag + " with " + attr + "=" + value);
        return null;
    }

    @Test
    public void exportsTheAssaysOfTheCurrentGroup() throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        // With G1 as the current group, only A1 and A2 are exported; A3 belongs to G2.
        uhs.getViewAssayManager().setAssayGroupId(groupId);
        List lines = export(uhs, "assays");
        uhs.closeHibSession();
        // NAME comes from the common parameter. Hidden is missing because its view column is 0.
        assertEquals("Assay.NAME\tAssay.Sample.COL\tAssay.Sample.Date", lines.get(0));
        assertEquals("A1\tA&B\t2005-03-07 10:30", lines.get(1));
        assertEquals("A2\tred\t2006", lines.get(2));
        assertEquals(3, lines.size());
    }

    @Test
    public void exportsColumnsOfEachLevel() throws Exception {
        UserHttpSession uhs = TestApp.page(s);
        // Without a group batch, both groups are listed.
        List groups = export(uhs, "groups");
        assertEquals("Experiment.NAME\tExperiment.Sample.Site", groups.get(0));
        assertEquals("G1\tlab & \"co\"", groups.get(1));
        assertEquals("G2\t", groups.get(2));
        // views: the view layout and the view's own columns, also while a group batch is chosen
        uhs.setStudyBatch();
        uhs.setStudyBatchList(new String[] {groupId.toString()});
        List views = export(uhs, "views");
        assertEquals("Study.NAME\tStudy.Sample.Region", views.get(0));
        assertEquals("V1\tnorth", views.get(1));
        assertEquals(2, views.size());
        // the group batch replaces the group list
        assertEquals(2, export(uhs, "groups").size());
        // An unknown level has no header.
        assertNull(new DataExport(uhs).getHeader("other"));
        uhs.closeHibSession();
    }

    @Test
    public void exportsConfigurationAsXml() throws Exception {
        Document d = exportXml(false);
        Element techn = (Element) d.getElementsByTagName("Technology").item(0);
        assertEquals("chip", techn.getAttribute("name"));
        assertEquals("say \"hi\" <now>", techn.getAttribute("comment"));
        // ppublic carries publicX, set to 1.
        assertEquals("1", techn.getAttribute("ppublic"));
        assertEquals("x & <y>", first(d, "Group", "name", "Sample").getAttribute("comment"));
        Element item = first(d, "Item", "name", "A&B");
        assertEquals("2", item.getAttribute("seq_numb"));
        // Items sit two levels below the Vocabularies element.
        assertEquals("Vocabularies", item.getParentNode().getParentNode().getNodeName());
        assertEquals("colours", first(d, "ParameterType", "name", "colour").getAttribute("table"));
        assertEquals("datetime", first(d, "ParameterType", "name", "when").getAttribute("basetype"));
        Element colour = first(d, "Parameter", "name", "Colour");
        assertEquals("Sample", colour.getAttribute("group"));
        assertEquals("x012", ((Element) colour.getElementsByTagName("AssayConf").item(0)).getAttribute("column"));
        // Colour has no group column, so it has no SGConf element.
        assertEquals(0, colour.getElementsByTagName("SGConf").getLength());
        assertEquals("CommonParameters", first(d, "Parameter", "name", "Name").getParentNode().getNodeName());
        assertEquals("DataFileTypes", first(d, "FileType", "type", "CEL").getParentNode().getNodeName());
        assertEquals("ProtocolFileTypes", first(d, "FileType", "type", "SOP").getParentNode().getNodeName());
    }

    @Test
    public void exportsDataAsXml() throws Exception {
        Document d = exportXml(true);
        assertEquals("x & <y>", first(d, "Group", "name", "Sample").getAttribute("comment"));
        assertEquals("A&B", first(d, "Item", "seq_numb", "2").getAttribute("name"));
        Element g1 = first(d, "study", "name", "G1");
        // The group's field comes through, with & and quotes restored after parsing.
        assertEquals("lab & \"co\"", g1.getAttribute("F003"));
        assertEquals(2, g1.getElementsByTagName("assay").getLength());
        Element a1 = first(d, "assay", "name", "A1");
        assertEquals("A&B", a1.getAttribute("F012"));
        assertEquals("2005,03,07,10,30,", a1.getAttribute("F013"));
        assertEquals("secret", a1.getAttribute("F014"));
        // F003 is a group field, so assay elements lack it.
        assertFalse(a1.hasAttribute("F003"));
        assertEquals(1, first(d, "study", "name", "G2").getElementsByTagName("assay").getLength());
    }

    /** A write error part way through the data export: each try gives its database connection back. */
    @Test
    public void failedDataExportsKeepNoConnection() throws Exception {
        // -1 marks that no baseline has been taken yet.
        int before = -1;
        for (int i = 0; i < 9; i++) {
            UserHttpSession uhs = TestApp.page(s);
            // The writer fails when "assay" is printed, which is partway through the data.
            MockJspWriter w = new MockJspWriter(new StringWriter()) {
                public void print(String str) throws IOException {
                    if (str.equals("assay")) throw new IOException("connection reset");
                    super.print(str);
                }
            };
            try {
                new XMLExportTechnologyData(uhs, w).exportTechn((Technology) uhs.getObjectById(Technology.class, technId));
                // Reached only if the export did not fail.
                fail();
            } catch (IOException expected) {
            }
            uhs.closeHibSession();
            // The baseline is taken after the first failed try, so connections opened once at the
            // start are not counted as leaks.
            if (before < 0) before = connections();
        }
        // Eight more failed exports must leave the count unchanged.
        assertEquals(before, connections());
    }

    /** The test database's open connections of the application's user. */
    private static int connections() throws Exception {
        Connection con = DriverManager.getConnection(TestDb.URL, TestDb.USER, TestDb.PASSWORD);
        try {
            // Counts the processlist entries of the user 'assays'.
            ResultSet rs = con.createStatement().executeQuery("select count(*) from information_schema.processlist where user = 'assays'");
            rs.next();
            return rs.getInt(1);
        } finally {
            con.close();
        }
    }

    @Test
    public void offersXmlFilesOfAFolder() throws Exception {
        File dir = tmp.newFolder("xml");
        String[] names = {"a.xml", "b.XML", "c.txt", ".xml", "d.Xml", "e"};
        for (int i = 0; i < names.length; i++) new File(dir, names[i]).createNewFile();
        String p = ExportXML.getFilesPrompter(dir.getPath(), "CH");
        assertTrue(p.contains("<option value=\"" + new File(dir, "a.xml").getPath() + "\">a.xml</option>"));
        assertTrue(p.contains("\">b.XML</option>"));
        // Exactly two options are offered, a.xml and b.XML.
        assertEquals(2, p.split("<option").length - 1);
        // A folder that does not exist gives an empty prompter.
        assertEquals("", ExportXML.getFilesPrompter(new File(dir, "none").getPath(), "CH"));
    }
}
