/*
 * Tests how a technology's configuration is edited through the session's page methods, and the
 * metadata built from it, on a cleared database with one technology. setUp adds the technology
 * "chip" and makes it current. Each test then works through page(), the UserHttpSession held by
 * the mock session. Results are read back through separate Hibernate sessions opened by list(), so
 * they show what the page calls committed. The helpers vocabulary, types, group, parameter and
 * commonParameter build configuration with the same page calls and return the new ids, found by
 * max(id) queries.
 */
package assays.com;

import static org.junit.Assert.*;

import assays.hibernate.CommonParameter;
import assays.hibernate.DataType;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.ProtocolType;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.hibernate.TempMetaData;
import assays.hibernate.Vocabulary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * Job 7: a technology's configuration (parameter groups, types, parameters, common parameters,
 * vocabularies, protocol and data types) added and updated as the pages do, and the metadata the
 * session builds from it.
 */
public class ConfigurationTest {
    /**
     * Gives the started application its root folder, which is deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TestApp app;
    private MockHttpSession s;

    @Before
    public void setUp() throws Exception {
        // Clearing first lets later counts, such as ten parameter types or one group, start from
        // an empty database.
        TestDb.clear();
        app = new TestApp(tmp.getRoot(), null).start();
        // The setup below relies on this session being able to write configuration and
        // vocabularies, and asserts it.
        s = app.newAdminSession();
        UserHttpSession uhs;
        uhs = TestApp.page(s);
        // Requests are built from name/value pairs. An added technology returns 0.
        assertEquals(0, uhs.addTechnology(TestApp.request(new String[] {"visname", "chip", "idPrefix", "CH", "ftpDir", "chip"})));
        uhs = TestApp.page(s);
        // The id comes from the only Technology row, read through a separate Hibernate session.
        uhs.setCurrentTechnology(one("select t.id from Technology t").toString());
        assertTrue(uhs.isWriteConfigSession() && uhs.isWriteVocabSession());
        // Releases the page's Hibernate session before the tests fetch the page again.
        uhs.closeHibSession();
    }

    @After
    public void tearDown() {
        // Ends the session before the application stops.
        app.endSession(s);
        app.stop();
    }

    @Test
    public void parameterGroups() throws Exception {
        // A blank visible name is refused with false, so only the next group is stored, as the
        // count of 1 below confirms.
        assertFalse(page().addParameterGroup(TestApp.request(new String[] {"visname", " "})));
        assertTrue(page().addParameterGroup(TestApp.request(new String[] {"visname", "Sample", "shortname", "S", "assayPosition", "2"})));
        // The table holds just the one group, so one() returns its id.
        Long id = (Long) one("select g.id from ParameterGroup g");
        assertTrue(page().updateParameterGroup(TestApp.request(new String[] {"sysId", id.toString(), "visname", "Samples",
            "shortname", "SM", "assayPosition", "3", "stgrPosition", "1", "viewPosition", "4"})));
        ParameterGroup g = (ParameterGroup) one("from ParameterGroup");
        assertEquals("Samples|SM|3|1|4", g.getVisibleName() + "|" + g.getShortName() + "|" + g.getAssayPosition()
            + "|" + g.getStgrPosition() + "|" + g.getViewPosition());
        assertEquals(1, count("ParameterGroup"));
        // The prompter marks the given id as selected and shows the updated visible name.
        assertEquals("<option selected value=\"" + id + "\">Samples", page().getObjectPrompter(ParameterGroup.class, id));
    }

    @Test
    public void vocabulariesWithItemsAndParameterTypes() throws Exception {
        UserHttpSession uhs = page();
        // An empty visible name is refused, so the later vocabulary() call creates the only row.
        assertFalse(uhs.addVocabulary(TestApp.request(new String[] {"visname", ""}), techn(uhs)));
        String vocab = vocabulary();
        uhs = page();
        Vocabulary v = (Vocabulary) uhs.getObjectById(Vocabulary.class, vocab);
        // Item "2" is green, the second value added by vocabulary(), and it becomes blue.
        v.updateValue("2", "blue");
        assertTrue(uhs.updatePersistent(v));
        assertTrue(page().updateVocabulary(TestApp.request(new String[] {"sysId", vocab, "visname", "colors", "longname", "Colors"})));
        v = (Vocabulary) one("from Vocabulary");
        // Contents hold each item as its id, a 0 and its name separated by newlines, with each
        // item ended by a carriage return. Renaming the vocabulary left the items unchanged.
        assertEquals("colors|Colors|1\n0\nred\r2\n0\nblue\r", v.getVisibleName() + "|" + v.getLongName() + "|" + v.getContents());

        uhs = page();
        // A blank name is refused, so the ten types made by types() are the only ones; the count
        // at the end checks this.
        assertFalse(uhs.addParameterType(TestApp.request(new String[] {"visname", " ", "type", "1"}), techn(uhs)));
        String[] types = types(vocab);
        // types[5] is the base-type-6 type. display1 is stored as attribute 1 and popup as the
        // popup name, as read back below.
        assertTrue(page().updateParameterType(TestApp.request(new String[] {"sysId", types[5], "visname", "date", "type", "6",
            "display1", "2", "popup", "yyyy-mm-dd"})));
        // Only the base-type-4 type was given the vocabulary, so exactly one row links to it.
        List rows = list("select t.baseType, t.vocabulary.id from ParameterType t where t.vocabulary is not null");
        assertEquals(1, rows.size());
        assertEquals(new Integer(4), ((Object[]) rows.get(0))[0]);
        assertEquals(vocab, ((Object[]) rows.get(0))[1].toString());
        ParameterType t = (ParameterType) one("from ParameterType where id = " + types[5]);
        assertEquals("date|6|2|yyyy-mm-dd|chip", t.getVisibleName() + "|" + t.getBaseType() + "|" + t.getAttribute1()
            + "|" + t.getPopupName() + "|" + t.getTechnology().getVisibleName());
        assertEquals(10, count("ParameterType"));
    }

    @Test
    public void parametersAndCommonParameters() throws Exception {
        String group = group(), type = types(null)[0];
        UserHttpSession uhs = page();
        // A blank long name, with no group or type, gives the non-zero code 10 instead of the 0 of
        // success.
        assertEquals(10, uhs.addParameter(TestApp.request(new String[] {"longname", " ", "visname", "x", "uploadname", "x"}), techn(uhs)));
        // Assay column p001, group column s002, required.
        String id = parameter("Name", group, type, "p001", "s002", "", "1");
        // An empty visname and sgcolname in the update are checked below: the visible name falls
        // back to the long name and the group column is cleared.
        assertEquals(0, page().updateParameter(TestApp.request(new String[] {"sysId", id, "longname", "Full name", "visname", "",
            "uploadname", "fname", "group", group, "type", type, "required", "1", "sgcolname", "", "ascolnum", "2"})));
        Parameter p = (Parameter) one("from Parameter");
        // The F form of "p001" is "F001": the first letter is replaced by F.
        assertEquals("Full name|fname|p001||F001|2|true|Sample", p.getVisibleName() + "|" + p.getUploadName() + "|"
            + p.getAssayColumnName() + "|" + p.getStgrColumnName() + "|" + p.getAssayColumnNameF() + "|"
            + p.getAssayViewColumnNumber() + "|" + p.isRequired() + "|" + p.getParameterGroup().getVisibleName());
        // The id 0 names no parameter, which gives code 1.
        assertEquals(1, page().updateParameter(TestApp.request(new String[] {"sysId", "0", "longname", "a", "visname", "",
            "uploadname", ""})));
        // a column already taken: the page's look-up finds its holder
        uhs = page();
        assertEquals(id, ((Parameter) uhs.getParameterByAssayColumnName(Parameter.class, techn(uhs), "p001")).getId().toString());
        // The update cleared s002, so no parameter holds it any more.
        assertNull(uhs.getParameterByStgrColumnName(Parameter.class, techn(uhs), "s002"));
        // addParameter itself takes it; the metadata keeps the column's first holder
        parameter("Other", group, type, "p001", "s003", "", "");
        page().buildMetaData();
        MetadataManager mdm = page().getMetadataManager();
        // Metadata keys are a lower-case f followed by the column digits. Both parameters have
        // assay column p001, and f001 still gives the first one. "Other" is reached through its
        // group column s003, key f003.
        assertEquals("Full name|Other", mdm.getAssayLongName("f001") + "|" + mdm.getStudyGroupLongName("f003"));

        uhs = page();
        // All names blank gives the same code 10 as for a parameter.
        assertEquals(10, uhs.addCommonParameter(TestApp.request(new String[] {"longname", "", "visname", "", "uploadname", ""}), techn(uhs)));
        // A common parameter uses the name identifString as its column at all three levels.
        String common = commonParameter("Identifier", "identifString", "identifString", "identifString");
        // sgcolname is left out of the request, so the group column stays identifString. The empty
        // ascolname clears the assay column, and the empty uploadname falls back to the long name
        // "Id".
        assertEquals(0, page().updateCommonParameter(TestApp.request(new String[] {"sysId", common, "longname", "Id", "visname", "ID",
            "uploadname", "", "ascolname", "", "ascolnum", "1"})));
        CommonParameter c = (CommonParameter) one("from CommonParameter");
        assertEquals("ID|Id|Id||identifString|1", c.getVisibleName() + "|" + c.getLongName() + "|" + c.getUploadName()
            + "|" + c.getAssayColumnName() + "|" + c.getStgrColumnName() + "|" + c.getAssayViewColumnNumber());
    }

    @Test
    public void protocolAndDataTypes() throws Exception {
        // One generic add serves the technology-owned types, and it also refuses a blank name.
        assertFalse(page().addTechnologyPersistent(ProtocolType.class, TestApp.request(new String[] {"visname", " "})));
        assertTrue(page().addTechnologyPersistent(ProtocolType.class, TestApp.request(new String[] {"visname", "SOP"})));
        assertTrue(page().addTechnologyPersistent(DataType.class, TestApp.request(new String[] {"visname", "raw", "comment", "c"})));
        String id = one("select t.id from DataType t").toString();
        // The generic update finds the row by sysId and renames it.
        assertTrue(page().updatePersistent(DataType.class, TestApp.request(new String[] {"sysId", id, "visname", "CEL"})));
        UserHttpSession uhs = page();
        // The refused blank-named protocol type was not stored.
        assertEquals(1, uhs.getAllObjectsForTechnology(ProtocolType.class).size());
        assertTrue(uhs.getObjectPrompterForTechnology(DataType.class, new Long(id)).contains("selected value=\"" + id + "\">CEL"));
        // The page's session is closed before the check below, which reads through its own
        // session.
        uhs.closeHibSession();
        // A type added this way belongs to the current technology.
        assertEquals("chip", ((Technology) one("select t.technology from ProtocolType t")).getVisibleName());
    }

    @Test
    public void metadataLayoutHeadersAndLookups() throws Exception {
        String group = group();
        // types[0] has base type 1 (text); types[3] has base type 4 and the vocabulary.
        String[] types = types(vocabulary());
        parameter("Name", group, types[0], "p001", "s002", "", "1");
        // Colour has an assay column and a view column v004 but no group column, and it is not
        // required.
        parameter("Colour", group, types[3], "p003", "", "v004", "0");
        commonParameter("Identifier", "identifString", "identifString", "identifString");
        page().buildMetaData();
        UserHttpSession uhs = page();
        MetadataManager mdm = uhs.getMetadataManager();
        // Right after buildMetaData, before any layout is saved, the assay parameter array is
        // empty.
        assertEquals(0, mdm.getAssayParameterArray().length);
        // Levels are 2 for assays, 1 for groups (Experiment) and 0 for views (Study). The check
        // names the first required parameter without a column as Level.Group.LongName.
        assertEquals("Assay.Sample.Name", mdm.checkRequiredParameter(2));
        assertEquals("Experiment.Sample.Name", mdm.checkRequiredParameter(1));
        // the page's layout form: keys with their positions; a column left out is not shown
        mdm.processAssayColumns(TestApp.request(new String[] {"key", "f001", "column", "0", "column_10", "2",
            "key", "f003", "column", "0", "column_10", "1", "key", "identifString", "column", "1", "column_10", "4"}));
        // The parameter array read below shows the numbers once they have been saved.
        mdm.saveAssayColumnNumbers();
        assertEquals("[Colour, Name, Identifier]", names(Arrays.asList(mdm.getAssayParameterArray()), false));
        // Name now has an assay column, so the assay check passes.
        assertNull(mdm.checkRequiredParameter(2));
        // Identifier gets 0 and is left out; Colour, through its view key f004, gets 1.
        mdm.processStudyViewColumns(TestApp.request(new String[] {"key", "f004", "column", "", "column_10", "1",
            "key", "identifString", "column", "", "column_10", "0"}));
        mdm.saveStudyViewColumnNumbers();
        assertEquals("[Colour]", names(Arrays.asList(mdm.getStudyViewParameterArray()), false));
        // Group names in the study view use the group's short name "S".
        assertEquals("S", mdm.getStudyViewGroupNames()[0]);

        // Fixed columns ALIQUOT to COMMENT come first, then each parameter as
        // Level.GroupName.LongName.
        assertEquals("Assay.ALIQUOT\tAssay.ID\tAssay.NAME\tAssay.DATA FILE\tAssay.SUPPLEMENTARY FILE\tAssay.COMMENT"
            + "\tAssay.Sample.Name\tAssay.Sample.Colour", mdm.getAssayParameterHeader(uhs.getAllParametersSorted(2)));
        assertTrue(mdm.getStudyGroupParameterHeader(uhs.getAllParametersSorted(1)).endsWith("\tExperiment.Sample.Name"));
        assertTrue(mdm.getStudyViewParameterHeader(uhs.getAllParametersSorted(0)).endsWith("COMMENT\tStudy.Sample.Colour"));
        // Lookup is by the group's visible name and the parameter's long name. Colour has no group
        // column, so level 1 gives null.
        assertEquals("Colour", mdm.findParameter(2, "Sample", "Colour").getLongName());
        assertNull(mdm.findParameter(1, "Sample", "Colour"));
        // The two-argument form finds the common parameter by its visible name "ID" at level 1.
        // "NAME" gives null at the assay level.
        assertEquals("Identifier", mdm.findParameter(1, "ID").getLongName());
        assertNull(mdm.findParameter(2, "NAME"));
        uhs.closeHibSession();
    }

    @Test
    public void parameterHtmlForEachBaseType() throws Exception {
        String group = group();
        String[] types = types(vocabulary());
        // One value per base type 1 to 10, in stored form. Multi-part values are comma-separated
        // with a comma after each part.
        String[] values = {"a&b", "12", "1.5", "2", "long", "2024,05,06,07,08,", "1", "10,20,30,", "1.5,2.5,", "4,5,"};
        // Expected fragments: "&" is escaped, and each extra part of a multi-part field gets a
        // digit after the column name, as in F006, F0061 and so on.
        String[] expected = {
            "<input type=\"text\" name=\"F001\" value=\"a&amp;b\" size=\"30\" maxlength=\"200\"",
            "<input type=\"text\" name=\"F002\" value=\"12\" size=\"6\" maxlength=\"12\"",
            "name=\"F003\" value=\"1.5\" size=\"6\"",
            "<select name=\"F004\" style=\"background-color:#FFFFFF;\"><option value=\"\">--select value--"
                + "<option value=\"1\">red<option selected value=\"2\">green</select>",
            "<textarea cols=\"36\" rows=\"5\" name=\"F005\" style=\"background-color:#FFFFFF;\">long</textarea>",
            "name=\"F006\" value=\"2024\" size=\"4\" maxlength=\"4\" style=\"background-color:#FFFFFF;\"/><b>-</b>"
                + "<input type=\"text\" name=\"F0061\" value=\"05\"",
            "<input type=\"checkbox\" name=\"F007\" value=\"1\" checked style",
            "name=\"F008\" value=\"10\" size=\"2\" maxlength=\"2\" style=\"background-color:#FFFFFF;\"/><b>:</b>",
            "name=\"F0092\" size=\"6\"",
            "name=\"F0101\" value=\"5\" size=\"6\""};
        // Column names p001 to p010: i below 9 pads with "00" (i = 0 gives p001), while i = 9
        // gives "p0" + "10". Only P0 is required.
        for (int i = 0; i < 10; i++)
            parameter("P" + i, group, types[i], "p0" + (i < 9 ? "0" : "") + (i + 1), "", "", i == 0 ? "1" : "0");
        UserHttpSession uhs = page();
        // The sorted level-2 list is expected in column order, so params[i] matches types[i] and
        // values[i].
        List params = uhs.getAllParametersSorted(2);
        for (int i = 0; i < 10; i++) {
            Parameter p = (Parameter) params.get(i);
            String html = uhs.getParameterHTML(p.getAssayColumnNameF(), p, values[i], false, 0);
            // The failure message carries the index and the produced HTML.
            assertTrue(i + ": " + html, html.indexOf(expected[i]) >= 0);
        }
        // With true the field gets the DateTime_a.gif image. The parts 2024,05,06,07,08 fill F006
        // and F0061 to F0064, so F0064 holds 08.
        String html = uhs.getParameterHTML("F006", (Parameter) params.get(5), "2024,05,06,07,08,", true, 0);
        assertTrue(html, html.indexOf("name=\"F0064\" value=\"08\"") > 0 && html.indexOf("DateTime_a.gif") > 0);
        // a value with fewer parts than fields leaves the later fields empty
        html = uhs.getParameterHTML("F006", (Parameter) params.get(5), "2024,", false, 0);
        assertTrue(html, html.indexOf("name=\"F0062\" size") > 0 && html.indexOf("name=\"F0064\" size") > 0);
        // An empty required value shows Text_a.gif with the title "mandatory value".
        html = uhs.getParameterHTML("F001", (Parameter) params.get(0), "", false, 0);
        assertTrue(html, html.indexOf("Text_a.gif") > 0 && html.indexOf("title=\"mandatory value\"") > 0);
        uhs.closeHibSession();
    }

    @Test
    public void columnNamesNumberFColumnsAndChooseTheLevelLists() throws Exception {
        String group = group(), type = types(null)[0];
        UserHttpSession uhs = page();
        // Stored assay column x012 with stored view number 7.
        assertEquals(0, uhs.addParameter(TestApp.request(new String[] {"longname", "A", "visname", "", "uploadname", "",
            "group", group, "type", type, "ascolname", "x012", "ascolnum", "7"}), techn(uhs)));
        uhs = page();
        // Stored group column s064 with stored number 3.
        assertEquals(0, uhs.addParameter(TestApp.request(new String[] {"longname", "B", "visname", "", "uploadname", "",
            "group", group, "type", type, "sgcolname", "s064", "sgcolnum", "3"}), techn(uhs)));
        parameter("C", group, type, "", "", "v001", "0");
        // The common parameter "Comment" has assay and view columns but no group column.
        commonParameter("Comment", "comment", "", "comment");
        page().buildMetaData();
        uhs = page();
        MetadataManager mdm = uhs.getMetadataManager();
        // "x012" is stored; the entities' field is F012, the metadata key f012, its value number 12 + 10
        Parameter a = (Parameter) uhs.getAllParametersSorted(2).get(0);
        assertEquals("F012", a.getAssayColumnNameF());
        // By reflection, Assay has a String setter for the F column the parameter derives.
        assertNotNull(assays.hibernate.Assay.class.getMethod("set" + a.getAssayColumnNameF(), new Class[] {String.class}));
        assertEquals(22, mdm.getAssayMetadata("f012").getValueNumber());
        // The same +10 rule holds at the other levels: 64 gives 74 and view column v001 gives 11.
        assertEquals(74, mdm.getStudyGroupMetadata("f064").getValueNumber());
        assertEquals(11, mdm.getStudyViewMetadata("f001").getValueNumber());
        // The common "comment" field takes value number 1, the fixed COMMENT header; 22 belongs to
        // a parameter and has no fixed header name.
        assertEquals(1, mdm.getAssayMetadata("comment").getValueNumber());
        assertEquals("COMMENT", mdm.getParameterHeaderName(1));
        assertNull(mdm.getParameterHeaderName(22));
        // the stored column number 7 becomes view column 1, at the F column's slot of the index array
        assertEquals(1, mdm.getAssayViewColumnNumber("f012"));
        // The index array is indexed by value number, so slot 22 holds view column 1.
        assertEquals(1, mdm.getAssayIndexArray()[22]);
        // each level holds the parameters with a column name of that level
        assertEquals("[A, Comment]", names(mdm.getAssayMetadataOrdered(), true));
        assertEquals("[B]", names(mdm.getStudyGroupMetadataOrdered(), true));
        assertEquals("[C, Comment]", names(mdm.getStudyViewMetadataOrdered(), true));
        // Group-level metadata counts as the middle level.
        assertTrue(mdm.getStudyGroupMetadata("f064").isMiddleLevel());
        // An entry compared with itself gives 0.
        assertEquals(0, mdm.compare(mdm.getAssayMetadata("f012"), mdm.getAssayMetadata("f012")));
        // the group list shows F064, the last column
        StudyGroup sg = new StudyGroup();
        sg.setF064("last");
        byte[] index = mdm.getStudyGroupIndexArray();
        // The index array is 1-based: index[74] - 1 is the position of F064 in the value array
        // that getValueArray fills.
        assertEquals("last", sg.getValueArray(index, mdm.getStudyGroupParameterArray().length)[index[74] - 1]);
        uhs.closeHibSession();
    }

    @Test
    public void requiredParametersMustHaveAColumn() throws Exception {
        String group = group(), type = types(null)[0];
        // An empty required value makes the parameter optional.
        parameter("Optional", group, type, "p001", "s001", "", "");
        String id = parameter("Must", group, type, "p002", "s002", "", "1");
        page().buildMetaData();
        MetadataManager mdm = page().getMetadataManager();
        assertTrue(mdm.getAssayMetadata("f002").isRequired());
        assertFalse(mdm.getAssayMetadata("f001").isRequired());
        // Must is required and no view column has been stored for it.
        assertEquals("Assay.Sample.Must", mdm.checkRequiredParameter(2));
        // a stored assay column number places it for assays only
        assertEquals(0, page().updateParameter(TestApp.request(new String[] {"sysId", id, "longname", "Must", "visname", "",
            "uploadname", "", "group", group, "type", type, "required", "1", "ascolnum", "1"})));
        page().buildMetaData();
        mdm = page().getMetadataManager();
        assertNull(mdm.checkRequiredParameter(2));
        // The group level still has no column for Must.
        assertEquals("Experiment.Sample.Must", mdm.checkRequiredParameter(1));
        mdm.processStudyGroupColumns(TestApp.request(new String[] {"key", "f002", "column", "", "column_10", "1",
            "key", "f001", "column", "", "column_10", ""}));
        // The processed layout already counts for the check, before anything is saved.
        assertNull(mdm.checkRequiredParameter(1));
        // After copyStudyGroupColumnNumbers, the check reads numbers in which Must again has no
        // group column.
        mdm.copyStudyGroupColumnNumbers();
        assertEquals("Experiment.Sample.Must", mdm.checkRequiredParameter(1));
    }

    @Test
    public void vocabularyPrompters() throws Exception {
        String vocab = vocabulary();
        UserHttpSession uhs = page();
        Vocabulary v = (Vocabulary) uhs.getObjectById(Vocabulary.class, vocab);
        // greenish gets the explicit id 7. shiftUp("2") moves green ahead of red, which gives the
        // order green, red, greenish.
        v.addValueAndId("7", "greenish");
        v.shiftUp("2");
        assertTrue(uhs.updatePersistent(v));
        v = (Vocabulary) one("from Vocabulary");
        // getObjectPrompter selects id 1 and quotes values with double quotes. getBookForType
        // selects "7" and uses single quotes.
        assertEquals("<option value=\"\">--select value--<option value=\"2\">green<option selected value=\"1\">red"
            + "<option value=\"7\">greenish", v.getObjectPrompter("1"));
        assertEquals("<option value=\"\">--select value--<option value='2'>green<option value='1'>red"
            + "<option selected value='7'>greenish", v.getBookForType("0", "7"));
        // the page choosing a parameter type's vocabulary
        uhs = page();
        // Both prompters list the technology's only vocabulary, with the given id selected.
        assertEquals("<option selected value=\"" + vocab + "\">colours",
            uhs.getObjectPrompterForTechnology(Vocabulary.class, new Long(vocab)));
        assertEquals("<option selected value=\"" + vocab + "\">colours",
            uhs.getObjectPrompterForTechnologyAll(Vocabulary.class, new Long(vocab)));
        uhs.closeHibSession();
    }

    /** Through the pages: the vocabulary "colours" with red and green; its id. */
    private String vocabulary() throws Exception {
        UserHttpSession uhs = page();
        assertTrue(uhs.addVocabulary(TestApp.request(new String[] {"visname", "colours", "longname", "Colours"}), techn(uhs)));
        // Each test calls this once, so the table holds only this vocabulary.
        String id = one("select v.id from Vocabulary v").toString();
        uhs = page();
        Vocabulary v = (Vocabulary) uhs.getObjectById(Vocabulary.class, id);
        // addValue numbers the items in order, so red has id 1 and green id 2, as other tests
        // expect.
        v.addValue("red");
        v.addValue("green");
        assertTrue(uhs.updatePersistent(v));
        return id;
    }

    /** Through the pages: one parameter type per base type 1..10 (table with vocab); their ids. */
    private String[] types(String vocab) throws Exception {
        String[] ids = new String[10];
        for (int i = 1; i <= 10; i++) {
            UserHttpSession uhs = page();
            // Base type 8 gets display1 7 and the others 3. Only base type 4 gets the vocabulary
            // as refTable.
            assertTrue(uhs.addParameterType(TestApp.request(new String[] {"visname", "t" + i, "type", String.valueOf(i),
                "display1", i == 8 ? "7" : "3", "refTable", i == 4 ? vocab : "", "popup", ""}), techn(uhs)));
            // max(id) gives the type just added, taken as the newest row.
            ids[i - 1] = one("select max(t.id) from ParameterType t").toString();
        }
        return ids;
    }

    private String group() throws Exception {
        // No assay position is given, unlike in parameterGroups.
        assertTrue(page().addParameterGroup(TestApp.request(new String[] {"visname", "Sample", "shortname", "S"})));
        return one("select max(g.id) from ParameterGroup g").toString();
    }

    private String parameter(String name, String group, String type, String as, String sg, String vw, String required)
            throws Exception {
        UserHttpSession uhs = page();
        // Empty visname and uploadname leave the names to fall back to the long name. The column
        // names are passed as given, so an empty one gives no column at that level.
        assertEquals(0, uhs.addParameter(TestApp.request(new String[] {"longname", name, "visname", "", "uploadname", "",
            "group", group, "type", type, "required", required, "ascolname", as, "sgcolname", sg, "v1colname", vw}), techn(uhs)));
        return one("select max(p.id) from Parameter p").toString();
    }

    private String commonParameter(String name, String as, String sg, String vw) throws Exception {
        UserHttpSession uhs = page();
        assertEquals(0, uhs.addCommonParameter(TestApp.request(new String[] {"longname", name, "visname", "", "uploadname", "",
            "ascolname", as, "sgcolname", sg, "v1colname", vw}), techn(uhs)));
        return one("select max(c.id) from CommonParameter c").toString();
    }

    /** The long names of TempMetaData objects, in their order or sorted. */
    private static String names(List metadata, boolean sort) {
        List names = new ArrayList();
        for (int i = 0; i < metadata.size(); i++) names.add(((TempMetaData) metadata.get(i)).getLongName());
        // Sorted when the metadata order is not under test.
        if (sort) Collections.sort(names);
        return names.toString();
    }

    private static Technology techn(UserHttpSession uhs) throws Exception {
        // The add methods take the current technology, read through the page's own session, as the
        // owner.
        return (Technology) uhs.getObjectById(Technology.class, uhs.getCurrentTechnologyId());
    }

    private UserHttpSession page() {
        return TestApp.page(s);
    }

    private static Object one(String hql) throws Exception {
        List l = list(hql);
        // null when the query gives no rows.
        return l.isEmpty() ? null : l.get(0);
    }

    private static List list(String hql) throws Exception {
        // A separate session sees only committed data. The transaction is never committed; closing
        // in finally releases the session even when the query fails.
        Session hs = TestDb.factory().openSession();
        try {
            hs.beginTransaction();
            return hs.createQuery(hql).list();
        } finally {
            hs.close();
        }
    }

    private static int count(String entity) throws Exception {
        // The HQL count comes back as a Long.
        return ((Long) one("select count(*) from " + entity)).intValue();
    }
}
