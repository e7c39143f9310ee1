/*
 * Checks the option lists PromptUtil builds for HTML select elements. Each entry is "<option
 * value=\"id\">name" with no closing tag, and the matching entry gets "selected". Test objects get
 * fixed ids and names without a database, and technologies reach some prompters wrapped in
 * TechnologyAccess rows.
 */
package assays.com;

import static org.junit.Assert.*;

import assays.hibernate.AssayPersistent;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.UserGroup;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class PromptUtilTest {

    /**
     * setId is reached through reflection and made accessible, so the test can give ids without
     * saving anything.
     */
    private static AssayPersistent named(AssayPersistent obj, long id, String name) throws Exception {
        Method setId = AssayPersistent.class.getDeclaredMethod("setId", new Class[] {Long.class});
        setId.setAccessible(true);
        setId.invoke(obj, new Object[] {new Long(id)});
        obj.setVisibleName(name);
        return obj;
    }

    private static TechnologyAccess access(Technology techn) {
        TechnologyAccess a = new TechnologyAccess();
        a.setTechnology(techn);
        return a;
    }

    @Test
    public void selectsTheGivenIdInIdNameRows() {
        // Rows are {id, name} arrays; the id 2 matches the second row, and its name is
        // HTML-escaped.
        String html = PromptUtil.getNamePrompter(Arrays.asList(new Object[] {
            new Object[] {new Long(1), "ann"}, new Object[] {new Long(2), "<bob>"}}), new Long(2));
        assertEquals("<option value=\"1\">ann<option selected value=\"2\">&lt;bob&gt;", html);
    }

    /** A new user's group pull-down starts on the default group. */
    @Test
    public void userGroupPrompterSelectsTheDefaultGroup() throws Exception {
        UserGroup g1 = (UserGroup) named(new UserGroup(), 1, "lab");
        UserGroup g2 = (UserGroup) named(new UserGroup(), 2, "default group");
        // The default flag set to 1 marks this group, so it is selected even though no id is
        // passed.
        g2.setDefaultX(new Integer(1));
        assertEquals("<option value=\"1\">lab<option selected value=\"2\">default group",
                     PromptUtil.getUserGroupPrompter(Arrays.asList(new Object[] {g1, g2})));
    }

    /** Technology pull-down: access rows without technology are left out, no technology twice. */
    @Test
    public void technologyPrompters() throws Exception {
        Technology t1 = (Technology) named(new Technology(), 1, "chip");
        Technology t2 = (Technology) named(new Technology(), 2, "seq");
        assertEquals("<option value=\"2\">seq",
                     PromptUtil.getTechnologyPrompterFromAccessList(Arrays.asList(new Object[] {access(null), access(t2)})));
        // Technologies from the access list come first, then those of the full list not yet shown,
        // so seq appears once, ahead of chip.
        assertEquals("<option value=\"2\">seq<option value=\"1\">chip",
                     PromptUtil.getTechnologyPrompterFromTechnologyList(
                         Arrays.asList(new Object[] {access(null), access(t2)}), Arrays.asList(new Object[] {t1, t2})));
        // chip is in both lists yet listed once; the id 2 selects seq.
        assertEquals("<option value=\"1\">chip<option selected value=\"2\">seq",
                     PromptUtil.getObjectPrompterFrom2Lists(Arrays.asList(new Object[] {t1}),
                                                            Arrays.asList(new Object[] {t1, t2}), new Long(2)));
    }
}
