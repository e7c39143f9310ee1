/*
 * Walks a list of persistent objects loaded through the user session and yields, for each object,
 * a tab-separated line naming the roles the given user holds on it. One of the process methods
 * must run first, because it sets curClass and objList. iterator() must then be called before
 * hasNext or next. The class chosen decides which extra role columns next adds.
 */
package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.StudyGroup;
import assays.hibernate.TechnologyAccess;

import java.util.Iterator;
import java.util.List;

public final class UserBrowser implements Iterator {

    private UserHttpSession session;
    private Iterator objIterator;
    private List objList;
    private AssayUser me = null;
    private Class curClass;
    
    public UserBrowser(UserHttpSession tmpHttpSessObj, AssayUser someUser) {
        session = tmpHttpSessObj;
        me = someUser;
    }

  /**
   * Returns the number of groups, or -1 on failure. The list is loaded only when the count is
   * below 1000; otherwise objList keeps its previous value, which may be null.
   */
  public int processStudyTable() {
    Long userId;
    int cnt = -1;
    curClass = StudyGroup.class;
    userId = me.getId();
    try {
      cnt = session.getAllUserGroupsCount(userId);
      if (cnt < 1000) objList = session.getAllUserGroups(userId);
    }
    catch(Exception ex) {
        Util.writeLog("UserBrowser", ex.getMessage(), "");
        cnt = -1;
    }
    return cnt;
  }

  public int processAssayTable() {
    Long userId;
    int cnt = -1;

    curClass = Assay.class;
    userId = me.getId();
    try {
      cnt = session.getAllUserAssaysCount(userId);
      if (cnt < 1000) objList = session.getAllUserAssays(userId);
    }
    catch(Exception ex) {
        Util.writeLog("UserBrowser", ex.getMessage(), "");
        cnt = -1;
    }
    return cnt;
  }

  public boolean processTable( Class clazz ) {
    curClass = clazz;
    try {
      objList = session.getAllObjects(clazz);
    }
    catch(Exception ex) {
        Util.writeLog("UserBrowser", ex.getMessage(), "");
        return false;
    }
    return true;
  }

  public void remove() {
  }

  /**
   * Restarts iteration over the current objList and returns this object, so a fresh iterator()
   * call is needed after each process call.
   */
  public Iterator iterator() {
    objIterator = objList.iterator();
    return this;
  }

  public boolean hasNext() {
      return objIterator.hasNext();
  }

  //returns a tab-separated line with the user's roles for the next object,
  //or null if the user has none
  public Object next() {
    boolean empty = true;
    AssayPersistent obj = (AssayPersistent)objIterator.next();
    AssayUser creat = obj.getCreator();
    AssayUser modif = obj.getModifier();
    StringBuffer line = new StringBuffer();

    // Layout: name, creator column and modifier column, then the class-specific columns; a group
    // created by the user gives "G\tcreator\t\t".
    line.append(obj.toString()).append("\t");
    if (me.isEqual(creat)) {
	  line.append("creator");
      empty = false;
	}
    line.append("\t");
    if (me.isEqual(modif)) {
	  line.append("modifier");
      empty = false;
	}
    line.append("\t");

    if (curClass.equals(StudyGroup.class)) {
      if (me.isEqual( ( (StudyGroup) obj).getOwner())) {
        line.append("owner");
        empty = false;
      }
    }
    else if (curClass.equals(AssayUserRights.class)) {
      if (me.isEqual( ( (AssayUserRights) obj).getGrantedBy())) {
        line.append("granted by");
        empty = false;
      }
      line.append("\t");
      if (me.isEqual( ( (AssayUserRights) obj).getGrantedTo())) {
        line.append("granted to");
        empty = false;
      }
    }
    else if (curClass.equals(TechnologyAccess.class)) {
      if (me.isEqual( ( (TechnologyAccess) obj).getUser())) {
        line.append("user");
        empty = false;
      }
    }
    // A null can follow a true hasNext, so callers must skip null lines.
    return empty ? null : line.toString();
  }

}
