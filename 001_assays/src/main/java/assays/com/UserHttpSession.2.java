package assays.com;
import assays.hibernate.AssayUser;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import assays.pri.WebappConfig;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpSession;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

import sims.hibernate.Dependency;
import sims.hibernate.Persistent;

/** Class containing user-specific data and UI actions:
 * - partially processed data (sample and assay lists, filtered lists, etc);
 * - navigation parameters (database table view);
 */
public final class UserHttpSession {

  private HttpSession httpSess = null;
  private String httpSessId = null;  
  private Session hibSess = null;
  private Session sampleSess = null;
  private AssayUser currentUser = null;
  
  private String viewSortCol = "identifString";
  private String groupSortCol = "identifString";
  private String assaySortCol = "identifString";
  private boolean viewSortDir = true;
  private boolean groupSortDir = true;
  private boolean assaySortDir = true;
  
  private FilterObject filter = null;

  private HashMap aliquotFilterValues = null;
  private String aliquotSearchString = null;

  // Overall rights to a Study, calculated
  // basing on both "Owner user" and "Owner group" attributes
  public int getGrantedRights( StudyGroup grantor ) {
    int userRights = 0;
    int groupRights = 0;
    AssayUser own = grantor.getOwner();
    if ( (own == null) || isWriteAdminSession() ) userRights = 3000;
    else userRights = getGrantedRights( own.getId().intValue() );
    UserGroup ownGroup = grantor.getOwnerGroup();
    if ( ownGroup != null ) groupRights = getGrantedGroupRights( ownGroup.getId().intValue() );
    return userRights>groupRights? userRights : groupRights;
  }
  // Overall rights calculated
  // basing on both "Owner user" and "Owner group" attributes
  public int getGrantedRights( AssayUser own, UserGroup ownGroup ) {
    int userRights = 0;
    int groupRights = 0;
    if ( (own == null) || isWriteAdminSession() ) userRights = 3000;
    else userRights = getGrantedRights( own.getId().intValue() );
    if ( ownGroup != null ) groupRights = getGrantedGroupRights( ownGroup.getId().intValue() );
    return userRights>groupRights? userRights : groupRights;
  }

  public int getGrantedRights( String grantor ) {
    int result = 0;
    if ( grantor.equals("0")  || isWriteAdminSession() ) result = 3000;
    else result = getGrantedRights( Util.getInt(grantor) );
    return result;
  }
  public int getGrantedGroupRights( String grantor ) {
    int result = 0;
    if ( !grantor.equals("0") ) result =  getGrantedGroupRights( Util.getInt(grantor) );
    return result;
  }
  public boolean logOut() {
    if ( currentUser!=null ) {
      Util.writeAccessLog( currentUser.getVisibleName(), "End of session", httpSessId );
      if ( WebappConfig.getLogoutProc()!=null )
        LogoutProc.execLogoutProc( WebappConfig.getLogoutProc() );
    }
    resetCurrents();
    return true;
  }
  public String getUserString() {
    return (currentUser == null) ? "NONE" : currentUser.getVisibleName();
  }
  public AssayUser getCurrentUser() {
    return currentUser;
  }
  public Long getCurrentUserId() {
    return (currentUser == null)? null : currentUser.getId();
  }
  public HttpSession getHttpSess() {
    return httpSess;
  }
  public String getHttpSessId() {
    return (httpSess==null)? "NONE" : httpSess.getId();
  }
  public List getAllObjects(String className) throws Exception {
    return hibSess.createQuery("from "+className).list();
  }
  public List getAllObjects(Class cl) throws Exception {
    return hibSess.createQuery("from "+cl.getName()).list();
  }
  //on a Hibernate error, return null
  public List getAllObjectsSafe(Class cl) {
    List list = null;
    try {
      list = hibSess.createQuery("from "+cl.getName() ).list();  
    } catch ( HibernateException hex ) {
      list = null;
    }
    return list;
  }  
  
  public List getAllObjectsFromAliquots(Class cl) throws HibernateException{
    return sampleSess.createQuery("from "+cl.getName() ).list();  
  }
  
  public List getAllIdAndNamesFromAliquots(Class cl) throws HibernateException {
    return sampleSess.createQuery("select myObj.id, myObj.visibleName from "+cl.getName()+" myObj").list();
  }

  public List getAllAliquots() throws HibernateException {
    String orderClause = " order by myAliquot.visibleName";
    Query q;
    if ( aliquotSearchString != null ) {
      q = sampleSess.createQuery (
                      aliquotSearchString + orderClause );
      Date aDate = (Date) aliquotFilterValues.get("agea");
      Date bDate = (Date) aliquotFilterValues.get("ageb");
      if(aDate!=null) q.setDate("agea", aDate);
      if(bDate!=null) q.setDate("ageb", bDate);
    }
    else 
      q = sampleSess.createQuery(
                    "select myAliquot.id, myAliquot.visibleName from Bottom myAliquot" + orderClause );
    return q.list();
  }

  public String getAssayUserPrompter(Long objId) throws Exception {
    Query q = hibSess.createQuery("select myUser.id, myUser.loginName from AssayUser myUser order by myUser.loginName");
    return PromptUtil.getNamePrompter(q.list(), objId);
  }
  public String getUserGroupPrompter() throws Exception {
    Query q = hibSess.createQuery("from UserGroup myGroup order by myGroup.visibleName");
    return PromptUtil.getUserGroupPrompter(q.list());
  }
  // this method intersects 2 sets (all user groups and groups of given user) and fetches
  // from DB a 2-column list with same ids.
  public String getUserGroupPrompter( Long objId, Long userId ) throws Exception {
    Query q = hibSess.createQuery(
      "select myGroup.id, myGroup.visibleName " +
      "from UserGroup myGroup, UserGroupMembership myMemb " +
      "where myMemb.theUser = :usr and myGroup.id = myMemb.belongsTo");
    q.setLong( "usr", userId );
    return PromptUtil.getNamePrompter( q.list(), objId );
  }
  public List getAllObjectsForTechnology(Class cl) throws Exception {
    Long technologyId = getCurrentTechnologyId();
    Query q;
    if(technologyId == null)
      q = hibSess.createQuery(
                                "from "+cl.getName()+" myObj");
    else
      q = hibSess.createQuery(
                                "from "+cl.getName()+" myObj where myObj.technology = '"+technologyId.toString()+"'");
    return q.list();
  }
  public List getAllObjectsForTechnology(Class cl, Technology techn) throws Exception {
    Query q;
    if(techn == null)
      q = hibSess.createQuery(
                                "from "+cl.getName()+" myObj where myObj.technology is null");
    else
      q = hibSess.createQuery(
                                "from "+cl.getName()+" myObj where myObj.technology = '"+techn.getId().toString()+"'");
    return q.list();
  }
  // objects of the current technology plus those without technology
  public List getAllObjectsForTechnologyAll(Class cl) throws Exception {
    Long technologyId = getCurrentTechnologyId();
    Query q;
    if(technologyId == null)
      q = hibSess.createQuery(
                                "from "+cl.getName()+" myObj");
    else
      q = hibSess.createQuery(
                                "from "+cl.getName()+" myObj where myObj.technology = '"+technologyId.toString()+
                                "' or myObj.technology is null");
    return q.list();
  }

  public List getAllParametersSorted(int level) throws Exception {
    Long technologyId = getCurrentTechnologyId();
    Query q = hibSess.createQuery(
      "select myParam from Parameter as myParam, ParameterGroup as myGroup " +
      "where myParam.technology = '"+technologyId.toString()+"' and " +
      "myParam.parameterGroup = myGroup.id order by myGroup."+
      ((level==0)? "viewPosition" : (level==1)? "stgrPosition" : "assayPosition" ) +
      ",myParam."+
      ((level==0)? "viewRowNumber" : (level==1)? "stgrRowNumber" : "assayRowNumber" ) );
    return q.list();
  }
  public List getAllParametersSorted( long technologyId, int level ) throws Exception {
    Query q = hibSess.createQuery(
      "select myParam from Parameter as myParam, ParameterGroup as myGroup " +
      "where myParam.technology = :technid and " +
      "myParam.parameterGroup = myGroup.id order by myGroup."+
      ((level==0)? "viewPosition" : (level==1)? "stgrPosition" : "assayPosition" ) +
      ",myParam."+
      ((level==0)? "viewRowNumber" : (level==1)? "stgrRowNumber" : "assayRowNumber" ) );
    q.setLong( "technid" , technologyId );
    return q.list();
  }
  public HashSet getStudySetForView(Long viewId) throws Exception {
    Query q = hibSess.createQuery("select myMemb.theGroup.id from ViewStudyMembership myMemb where myMemb.theView = :vie");
    q.setLong( "vie", viewId );
    HashSet ids = new HashSet(q.list());
    return ids;
  }
////////////////////////////////////////////////////////////////////////////////////////
//// Util methods for executing UI-ready lists
//
/** returns a list of studyViews belonging to given technology;
 */
  public List getAllViews(Long technologyId, int startPosition) throws Exception {
    String orderClause =
      " order by myView."+ ( viewSortDir ? viewSortCol : viewSortCol +" desc" );

    String prefix =
      "select myView from StudyView as myView where myView.technology = '"+
        technologyId.toString()+"' and myView.viewIdentif = '"+
        String.valueOf( getTopNum() + "'" );

    Query q = hibSess.createQuery( prefix + orderClause );
    int viewL = getViewLimit();
    if ( viewL>0 && startPosition>=0 ) {
      q.setFirstResult( startPosition );
      q.setMaxResults( viewL );
    }
    return q.list();
  }
/** retrieves the total number of studyViews related to a given technology;
 */
  public int getAllViewsCount(Long technologyId) throws Exception {
    String prefix = "select count(*) from StudyView as myView where myView.technology = '"+
      technologyId.toString()+"' and myView.viewIdentif = '"+
        String.valueOf( getTopNum() +"'");
    Query q = hibSess.createQuery( prefix );
    int count = ((Long) q.iterate().next()).intValue();
    return count;
  }
////////////////////////////////////////////////////////////////////////////////////////
  public List getAllGroups(Long technologyId, Long viewId, int startPosition) throws Exception {
    String orderClause =
        " order by myGroup."+ ( groupSortDir ? groupSortCol : groupSortCol +" desc" );

    String prefix = (viewId==null) ?
    "select myGroup from StudyGroup as myGroup where myGroup.technology = '"+
    technologyId.toString()+"'"
    :
    "select myGroup from StudyGroup as myGroup, ViewStudyMembership myMembership "+
    "where myGroup.technology = '"+ technologyId.toString()+
    "' and myMembership.theView = '"+ viewId.toString()+
    "' and myMembership.theGroup = myGroup.id";
    Query q;
    if ( isFilter() ) 
      q = hibSess.createQuery(
        prefix + filter.getGroupString() + orderClause );
    else
      q = hibSess.createQuery(
        prefix + orderClause );
    int viewL = getViewLimit();
    if ( viewL>0 && startPosition>=0 ) {
      q.setFirstResult( startPosition );
      q.setMaxResults( viewL );
    }
    return q.list();
  }
  public int getAllGroupsCount(Long technologyId, Long viewId ) throws Exception {
    String prefix = (viewId==null) ?
    "select count(*) from StudyGroup as myGroup where myGroup.technology = '"+
    technologyId.toString()+"'"
    :
    "select count(*) from StudyGroup as myGroup, ViewStudyMembership myMembership "+
    "where myGroup.technology = '"+ technologyId.toString()+
    "' and myMembership.theView = '"+ viewId.toString()+
    "' and myMembership.theGroup = myGroup.id";

    Query q;
    if ( isFilter() )
      q = hibSess.createQuery(
   		prefix + filter.getGroupString());
    else
      q = hibSess.createQuery(prefix);
    int count = ((Long) q.iterate().next()).intValue();
    return count;
  }
////////////////////////////////////////////////////////////////////////////////////////
  public List getAllAssays(Long technologyId, Long groupId, int startPosition) throws Exception {
    String orderClause =
        " order by myAssay."+ ( assaySortDir ? assaySortCol : assaySortCol +" desc" );
    String   prefix =
        "select myAssay from Assay as myAssay";
    Query q;
    if ( isFilter() )
      q = hibSess.createQuery(
        prefix + ", StudyGroup as myGroup" +
        " where myAssay.studyGroup = myGroup.id" +
        " and myGroup.technology = '"+ technologyId.toString()+"'" +
        filter.getAssayString() + orderClause );
    else if ( groupId==null )
      q = hibSess.createQuery(
        prefix + ", StudyGroup as myGroup" +
        " where myAssay.studyGroup = myGroup.id" +
        " and myGroup.technology = '"+ technologyId.toString()+"'" +
        orderClause );
    else
      q = hibSess.createQuery(
        prefix + " where myAssay.studyGroup = '" + groupId.toString()+"'" +
        orderClause );
    int viewL = getViewLimit();
    if ( viewL>0 && startPosition>=0 ) {
      q.setFirstResult( startPosition );
      q.setMaxResults( viewL );
    }
    return q.list();
  }
  public int getAllAssaysCount(Long technologyId, Long groupId) throws Exception {
    String prefix ="select count(*) from Assay as myAssay";
    Query q;
    if ( isFilter() )
      q = hibSess.createQuery(
        prefix + ", StudyGroup as myGroup" +
        " where myAssay.studyGroup = myGroup.id" +
        " and myGroup.technology = '"+ technologyId.toString()+"'" +
        filter.getAssayString() );
    else if ( groupId == null )
      q = hibSess.createQuery(
        prefix + ", StudyGroup as myGroup" +
        " where myAssay.studyGroup = myGroup.id" +
        " and myGroup.technology = '"+ technologyId.toString()+"'" );
    else 
     q = hibSess.createQuery(
       prefix + " where myAssay.studyGroup = '" + groupId.toString()+"'" );
   
    int count = ((Long) q.iterate().next()).intValue();
    return count;
  }
////////////////////////////////////////////////////////////////////////////////////////
  public List getAllUserGroups(Long userId) throws Exception {
    String usr = userId.toString();
    String pref = "select myGroup from StudyGroup as myGroup "+
      "where myGroup.owner = '"+ usr +
      "' or myGroup.creator = '"+ usr +
      "' or myGroup.modifier = '"+ usr +"'";
    
    Query q = hibSess.createQuery( pref );
    return q.list();
  }
  public int getAllUserGroupsCount(Long userId) throws Exception {
    String usr = userId.toString();
    String pref = "select count(*) from StudyGroup as myGroup "+
      "where myGroup.owner = '"+ usr +
      "' or myGroup.creator = '"+ usr +
      "' or myGroup.modifier = '"+ usr +"'";
    Query q = hibSess.createQuery( pref );
    int count = ((Long) q.iterate().next()).intValue();
    return count;
  }
  public List getAllUserAssays(Long userId) throws Exception {
    String usr = userId.toString();
    String pref = "select myAssay from Assay as myAssay "+
      "where myAssay.creator = '"+ usr +
      "' or myAssay.modifier = '"+ usr +"'";
    Query q = hibSess.createQuery( pref );
    return q.list();
  }
  public int getAllUserAssaysCount(Long userId) throws Exception {
    String usr = userId.toString();
    String pref = "select count(*) from Assay as myAssay "+
      "where myAssay.creator = '"+ usr +
      "' or myAssay.modifier = '"+ usr +"'";
    Query q = hibSess.createQuery( pref );
    int count = ((Long) q.iterate().next()).intValue();
    return count;
  }
////////////////////////////////////////////////////////////////////////////////////////
//  methods used for pull-downs
  public List promptViewsForTechnology(Long technologyId) throws Exception {
    return hibSess.createQuery("from StudyView obj "+
                               " where obj.technology = '"+technologyId.toString()+
                               "' order by obj.identifString").list();
  }
  public List promptGroupsForTechnology(Long technologyId) throws Exception {
    return hibSess.createQuery("from StudyGroup obj "+
                               " where obj.technology = '"+technologyId.toString()+
                               "' order by obj.identifString").list();
  }
  
  public String getObjectPrompter(Class cl, Long objId) throws Exception {
    List list = getAllObjects(cl);
    return PromptUtil.getObjectPrompterFromList(list, objId);
  }
  
  public String getObjectPrompterForTechnology(Class cl, Long objId) throws Exception {
    List list1 = getAllObjectsForTechnology(cl, null);
    List list2 = getAllObjectsForTechnology(cl);
    return PromptUtil.getObjectPrompterFrom2Lists(list1, list2, objId);
  }
  
  public String getObjectPrompterForTechnologyAll(Class cl, Long objId) throws Exception {
    List list1 = getAllObjectsForTechnology(cl, null);
    return PromptUtil.getObjectPrompterFromList(list1, objId);
  }
  
  public String getAliquotSearchPrompter(Class cl,String fieldName) throws Exception {
    StringBuffer sb = new StringBuffer();
    List list = getAllIdAndNamesFromAliquots(cl);
    if(list != null) {
      sb.append("<td><select name='");
      sb.append(fieldName);
      sb.append("' multiple size='");
      sb.append(list.size());
      sb.append("' onchange='changeSelection()'>");
      Iterator iter = list.iterator();
      while (iter.hasNext()) {
        Object[] obj = (Object[])(Object[])iter.next();
        Long id = (Long) obj[0];
        String visibleName = (String) obj[1];
        sb.append("<option");
        if ( aliquotFilterValues != null && 
             aliquotFilterValues.containsKey(fieldName+id) ) sb.append(" selected");
        sb.append(" value='");
        sb.append(id).append("'>").append(visibleName);
      }
    }
    sb.append("</select></td>");
    return sb.toString();
  }
  
  public String getAliquotSearchDatePrompter(String fieldName) {
    StringBuffer sb = new StringBuffer();
    Date aDate = null;
    Date bDate = null;
    if(aliquotFilterValues != null) {
      aDate = (Date)aliquotFilterValues.get(fieldName+"a");
      bDate = (Date)aliquotFilterValues.get(fieldName+"b");
    }
    sb.append("<td><table><tr><td class='dialh'>from(yyyy)</td>");
    sb.append("<td><input type='text' name='");
    sb.append(fieldName);
    sb.append("ayear' maxlength='4' size='4' value='");
    if(aDate != null) sb.append(Util.getYear(aDate));
    sb.append("' onchange='changeSelection()'></td></tr><tr><td class='dialh'>to(yyyy)</td>");
    sb.append("<td><input type='text' name='");
    sb.append(fieldName);
    sb.append("byear' maxlength='4' size='4' value='");    
    if(bDate != null) sb.append(Util.getYear(bDate));
    sb.append("' onchange='changeSelection()'></td></tr></table></td>");
    return sb.toString();
  }

  public String getDependentPrompterTemp(String indepId, String dependent, String depTable, 
      boolean optional) {
    StringBuffer sb = new StringBuffer();
    if ( !isEntityName(depTable) )
      throw new IllegalArgumentException( "Invalid entity name: " + depTable );
    long serverId = Long.parseLong( indepId.trim() );
    Session sess = WebappConfig.getSamplesSessionFactory().openSession();
    Query q = sess.createQuery(
        "from "+depTable+" myObj where myObj.server = :srv" );
    q.setLong( "srv", serverId );
    List list = q.list();
    
    sb.append("<select name=\"").append(dependent).append("\"");
    sb.append(">\r\n");
    if(optional) sb.append("<option value=\"0\">");
    if(list != null){
      Iterator iter = list.iterator();
      while(iter.hasNext()) {
        Dependency dep = (Dependency) iter.next();
        Persistent obj = dep.getClient();
        sb.append("<option value=\"");
        sb.append(obj.getId()).append("\">").append(obj.getVisibleName());
      }
    }
    sb.append("\r\n</select>");
    
    sess.close();
    return sb.toString();
  }
  private static boolean isEntityName(String name) {
    if ( name == null || name.length() == 0 ) return false;
    for ( int i = 0; i < name.length(); i++ ) {
      char c = name.charAt(i);
      if ( c != '.' && !Character.isJavaIdentifierPart(c) ) return false;
    }
    return Character.isJavaIdentifierStart( name.charAt(0) );
  }
  public String getUserPrompterTemp(String groupId, String userId) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append("<span id=\"ow_userDiv\">"); 
    sb.append("<select name=\"ow_user\"");
    sb.append(">\r\n");
    sb.append("<option value=\"\">--select value--");
    
    Session sess = WebappConfig.getAssaySessionFactory().openSession();
    List depList = null;
    Long objId = (userId != null && !userId.equals("")) ? new Long(userId) : null;
    if ( groupId != null && !groupId.equals("") ) {
      Long indepId = new Long(groupId);
      Query q = sess.createQuery("from UserGroupMembership myObj where myObj.belongsTo = :group");
      q.setLong("group", indepId.longValue());
      depList = q.list();

      Iterator iter = depList.iterator();
      while(iter.hasNext()) {
        UserGroupMembership dep = (UserGroupMembership) iter.next();
        AssayUser obj = dep.getTheUser();
        if(obj.getId().equals(objId)) 
          sb.append("<option selected value=\"");
        else             
          sb.append("<option value=\"");
        sb.append(obj.getId()).append("\">").append(obj.getLoginName());
      }
    }
    else {
    	depList = sess.createQuery("from AssayUser").list();
    	sb.append( PromptUtil.getUserPrompterFromList(depList, objId) );
    }
    sess.close();
    sb.append("\r\n</select>");
    sb.append("</span>");
    return sb.toString();
  }
}
