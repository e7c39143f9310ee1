package assays.com;

import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayUser;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.UserGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the <option> entries of the HTML pull-downs; the caller writes the
 * <select> around them. Each entry looks like <option selected value="6">name,
 * unclosed like the other prompters; only the entry with the given id is selected.
 */
public final class PromptUtil {

    /**
     * @param list rows of (Long id, String name), as "select x.id, x.name ..." returns them
     * @param objId the id to select, or null
     */
    public static String getNamePrompter(List list, Long objId) {
        StringBuffer sb = new StringBuffer();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Object[] row = (Object[]) iter.next();
            appendOption(sb, (Long) row[0], (String) row[1], objId);
        }
        return sb.toString();
    }

    /**
     * @param list UserGroup objects; the default group is selected
     */
    public static String getUserGroupPrompter(List list) {
        StringBuffer sb = new StringBuffer();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            UserGroup group = (UserGroup) iter.next();
            appendOption(sb, group.getId(), group.getVisibleName(),
                         group.isDefault() ? group.getId() : null);
        }
        return sb.toString();
    }

    /**
     * @param list AssayPersistent objects, shown by their visible names
     */
    public static String getObjectPrompterFromList(List list, Long objId) {
        return getObjectPrompterFrom2Lists(list, new ArrayList(), objId);
    }

    /**
     * The objects of list1, then those of list2 not already in list1
     * (objects without technology, then those of the current technology).
     */
    public static String getObjectPrompterFrom2Lists(List list1, List list2, Long objId) {
        StringBuffer sb = new StringBuffer();
        HashSet done = new HashSet();
        appendObjects(sb, list1, done, objId);
        appendObjects(sb, list2, done, objId);
        return sb.toString();
    }

    /**
     * @param list AssayUser objects, shown by their login names
     */
    public static String getUserPrompterFromList(List list, Long objId) {
        StringBuffer sb = new StringBuffer();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            AssayUser user = (AssayUser) iter.next();
            appendOption(sb, user.getId(), user.getLoginName(), objId);
        }
        return sb.toString();
    }

    /**
     * For a user whose access rows include one without technology (access to all):
     * the technologies of the access rows, then the other ones of the technology list.
     * @param accessList TechnologyAccess rows of the user
     * @param technologyList all Technology objects
     */
    public static String getTechnologyPrompterFromTechnologyList(List accessList, List technologyList) {
        return getObjectPrompterFrom2Lists(getTechnologies(accessList), technologyList, null);
    }

    /**
     * @param accessList TechnologyAccess rows of the user; rows without technology are left out
     */
    public static String getTechnologyPrompterFromAccessList(List accessList) {
        return getObjectPrompterFromList(getTechnologies(accessList), null);
    }

    private static List getTechnologies(List accessList) {
        List list = new ArrayList();
        Iterator iter = accessList.iterator();
        while (iter.hasNext()) {
            TechnologyAccess access = (TechnologyAccess) iter.next();
            if (access.getTechnology() != null) list.add(access.getTechnology());
        }
        return list;
    }

    private static void appendObjects(StringBuffer sb, List list, HashSet done, Long objId) {
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            AssayPersistent obj = (AssayPersistent) iter.next();
            if (done.add(obj.getId())) appendOption(sb, obj.getId(), obj.getVisibleName(), objId);
        }
    }

    private static void appendOption(StringBuffer sb, Long id, String name, Long objId) {
        if (id.equals(objId)) sb.append("<option selected value=\"");
        else sb.append("<option value=\"");
        sb.append(id).append("\">").append(Util.getHTMLString(name));
    }
}
