package assays.com;
import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.AssayVocabulName;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyPersistent;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public final class UserHttpSession {
    private Session hibSess = null;
    private AssayUser currentUser = null;
    private Technology currentTechnology = null;
    private StudyGroup currentStudyGroup = null;

    public String getUserPrompter(String groupId,
                                  String userId,
                                  boolean disabled) throws Exception{
        StringBuffer xyz = new StringBuffer();
        xyz.append("<span id=\"ow_userDiv\">");
        xyz.append("<select name=\"ow_user\"");
        if(disabled)
            xyz.append(" disabled");
        xyz.append(">\r\n");
        xyz.append("<option value=\"\">--select value--");
        List depList = null;
        Long objId = (userId != null && !userId.equals("")) ? new Long(userId) : null;
        if(groupId != null && !(groupId.equals(""))){
            Long indepId = new Long(groupId);
            Query q = hibSess.createQuery("from UserGroupMembership myObj where myObj.belongsTo = :group");
            q.setLong("group", indepId.longValue());
            depList=q.list();
            Iterator iter = depList.iterator();
            while(iter.hasNext()){
                UserGroupMembership dep =
                    (UserGroupMembership) iter.next();
                AssayUser obj = dep.getTheUser();
                if(obj.getId().equals(objId))
                    xyz.append("<option selected value=\"");
                else
                    xyz.append("<option value=\"");
                xyz.append(obj.getId()).append("\">").append(obj.getLoginName());
            }
        } else {
            depList=getAllObjects(AssayUser.class); 
            xyz.append(PromptUtil.getUserPrompterFromList(depList, objId));
        }
        xyz.append("\r\n</select>");
        xyz.append("</span>");
        return xyz.toString();
    }

    public boolean addPersistentWithoutClose(AssayPersistent myObj, String name, String comment) throws Exception {
        if(currentUser != null && myObj != null){
            myObj.setCreateInfo(currentUser);
            myObj.setVisibleName(name);
            myObj.setComment(comment);
            Transaction tx = null;
            try { 
                tx = hibSess.beginTransaction();
                hibSess.save(myObj);
                tx.commit();
            } catch(Exception e) {
                if (tx!=null) tx.rollback();
                throw e;
            }
            return true;
        }
        return false;
    }

    public boolean addPersistent(AssayPersistent myObj, String name, String comment) throws Exception {
        if(currentUser != null && myObj != null){
            myObj.setCreateInfo(currentUser);
            myObj.setVisibleName(name);
            myObj.setComment(comment);
            Transaction tx = null;
            try { 
                tx = hibSess.beginTransaction();
                hibSess.save(myObj);
                tx.commit();
            } catch(Exception e) {
                if (tx!=null) tx.rollback();
                throw e;
            } finally {
                hibSess.close();
            }
            return true;
        }
        return false;
    }

    private boolean updatePersistent(AssayPersistent myObj, String name, String comment) throws Exception {
        if(currentUser != null && myObj != null){
            myObj.setModifInfo(currentUser);
            myObj.setVisibleName(name);
            myObj.setComment(comment);
            Transaction tx = null;
            try { 
                tx = hibSess.beginTransaction();
                hibSess.update(myObj);
                tx.commit();
            } catch(Exception e) {
                if (tx!=null) tx.rollback();
                throw e;
            } finally {
                hibSess.close();
            }
            return true;
        }
        return false;
    }

    public boolean updatePersistent(AssayPersistent myObj) throws Exception {
        if(currentUser != null && myObj != null){
            myObj.setModifInfo(currentUser);
            Transaction tx = null;
            try { 
                tx = hibSess.beginTransaction();
                hibSess.update(myObj);
                tx.commit();
            } catch(Exception e) {
                if (tx!=null) tx.rollback();
                throw e;
            } finally {
                hibSess.close();
            }
            return true;
        }
        return false;
    }

    public Object getObjectByName(Class cl, String name) throws Exception {
        Object obj = null;
        Query q = hibSess.createQuery("from " + cl.getName() + 
          " myObj where myObj.visibleName = :name");
        q.setString("name", name);
        List list = q.list();
        if(list!=null && list.size() > 0)
            obj = list.get(0);
        return obj;
    }

    public Object getObjectByNameForTechnology(Class cl, Technology techn, String name) throws Exception {
        Object obj = null;
	Query q;
	if(techn == null) {
	    q = hibSess.createQuery("from " + cl.getName() + 
              " myObj where myObj.visibleName = :name" +
              " and myObj.technology is null");
	} else {
	    q = hibSess.createQuery("from " + cl.getName() + 
              " myObj where myObj.visibleName = :name" +
              " and myObj.technology = '" + techn.getId().toString() + "'");
	}
        q.setString("name", name);
        List list = q.list();
        if(list!=null && list.size() > 0)
            obj = list.get(0);
        return obj;
    }

    public Object getParameterByAssayColumnName(Class cl, Technology techn, String name) throws Exception {
        Object obj = null;
	Query q;
	if(techn == null) {
	    q = hibSess.createQuery("from " + cl.getName() + 
              " myObj where myObj.assayColumnName = :name" +
              " and myObj.technology is null");
	} else {
	    q = hibSess.createQuery("from " + cl.getName() + 
              " myObj where myObj.assayColumnName = :name" +
              " and myObj.technology = '" + techn.getId().toString() + "'");
	}
        q.setString("name", name);
        List list = q.list();
        if(list!=null && list.size() > 0)
            obj = list.get(0);
        return obj;
    }

    public Object getParameterByStgrColumnName(Class cl, Technology techn, String name) throws Exception {
        Object obj = null;
	Query q;
	if(techn == null) {
	    q = hibSess.createQuery("from " + cl.getName() + 
              " myObj where myObj.stgrColumnName = :name" +
              " and myObj.technology is null");
	} else {
	    q = hibSess.createQuery("from " + cl.getName() + 
              " myObj where myObj.stgrColumnName = :name" +
              " and myObj.technology = '" + techn.getId().toString() + "'");
	}
        q.setString("name", name);
        List list = q.list();
        if(list!=null && list.size() > 0)
            obj = list.get(0);
        return obj;
    }
    
    public Object getParameterByViewColumnName(Class cl, Technology techn, String name) throws Exception {
        Object obj = null;
	Query q;
	if(techn == null) {
	    q = hibSess.createQuery("from " + cl.getName() + 
              " myObj where myObj.viewColumnName = :name" +
              " and myObj.technology is null");
	} else {
	    q = hibSess.createQuery("from " + cl.getName() + 
              " myObj where myObj.viewColumnName = :name" +
              " and myObj.technology = '" + techn.getId().toString() + "'");
	}
        q.setString("name", name);
        List list = q.list();
        if(list!=null && list.size() > 0)
            obj = list.get(0);
        return obj;
    }

    public Object getObjectById(Class cl, String sysId) throws Exception {
        Object obj = null;
        if(sysId !=null && !sysId.equals("") && !sysId.equals("0")){
            Long id = new Long(sysId);
            obj = hibSess.load(cl, id);
        } 
        return obj;
    }

    public Object getObjectById(Class cl, Long sysId) throws Exception {
        Object obj = null;
        if(sysId != null){
            obj = hibSess.load(cl, sysId);
        } 
        return obj;
    }

    public String getObjectNameById(Class cl, String sysId) throws Exception {
        String myString = null;
        if(sysId !=null  && !sysId.equals("0")){
            Long id = new Long(sysId);
            AssayPersistent obj = (AssayPersistent) hibSess.load(cl, id);
            if(obj != null)
                myString = obj.getVisibleName();
        } 
        return myString;
    }

    public String getObjectNameById(Class cl, Long sysId) throws Exception {
        String myString = null;
        if(sysId != null && sysId.longValue() != 0){
            AssayPersistent obj = (AssayPersistent) hibSess.load(cl, sysId);
            if(obj != null)
                myString = obj.getVisibleName();
        } 
        return myString;
    }

    public boolean addPersistent(Class cl, HttpServletRequest request) throws Exception
    {
        String visname=request.getParameter("visname");
        if(visname != null && !(visname.trim().equals(""))) {
                AssayPersistent tmpObj = (AssayPersistent) cl.newInstance();
                return addPersistent(tmpObj, visname, request.getParameter("comment"));
        }
        return false;
    }

    public boolean addTechnologyPersistent(Class cl, HttpServletRequest request) throws Exception
    {
        String visname=request.getParameter("visname");
        if(visname != null && !(visname.trim().equals(""))) {
                TechnologyPersistent tmpObj = (TechnologyPersistent) cl.newInstance();
                tmpObj.setTechnology(currentTechnology);
                return addPersistent(tmpObj, visname, request.getParameter("comment"));
        }
        return false;
    }

    public boolean updatePersistent(Class cl, HttpServletRequest request) throws Exception
    {
        String sysId=request.getParameter("sysId");
        String visname=request.getParameter("visname");
        if(visname != null && !(visname.trim().equals(""))) {
            AssayPersistent tmpObj = (AssayPersistent) getObjectById(cl, sysId);
            return updatePersistent(tmpObj, visname, request.getParameter("comment"));
        }
        return false;
    }

    public boolean deletePersistent(Class cl, HttpServletRequest request) throws Exception
    {
        String sysId=request.getParameter("sysId");
        Object myObj = getObjectById(cl, sysId);
        if(currentUser != null && myObj != null){
            Transaction tx = null;
            try { 
                tx = hibSess.beginTransaction();
                hibSess.delete(myObj);
                tx.commit();
            } catch(Exception e) {
                if (tx!=null) tx.rollback();
                throw e;
            } finally {
                hibSess.close();
            }
            return true;
        }
        return false;
    }

    public int usedByCount(Class cls, String fld, AssayPersistent obj){
      Long cnt = null;
      long objid = obj.getId();
      try {
        Query q = hibSess.createQuery("select count(*) from " +  cls.getName() +
                                       " obj where obj." + fld + "=:objid");
      q.setLong("objid", objid);
      cnt = (Long)q.iterate().next();
      } catch(Exception ex){ }
      return (cnt != null ? cnt.intValue() : 0);
    }

    public boolean notUsedBy(Class cls, String fld, AssayPersistent obj){
      Long cnt = null;
      long objid = obj.getId();
      try {
      Query q = hibSess.createQuery("select count(*) from " +  cls.getName() +
                                       " obj where obj." + fld + "=:objid");
      q.setLong("objid", objid);
      cnt = (Long)q.iterate().next();
      } catch(Exception ex){ }
      return (cnt == null || cnt.intValue() == 0 ? true : false);
    }

    public boolean notProcessedByMe(Class cls, AssayUser obj){
      Long cnt = null;
      long userid = obj.getId();
      try {
        Query q = hibSess.createQuery("select count(*) from " +  cls.getName() +
                                   " obj where obj.creator=:creid or obj.modifier=:modid");
        q.setLong("creid", userid);
        q.setLong("modid", userid);
        cnt = (Long)q.iterate().next();
      } catch(Exception ex){ }
      return (cnt == null || cnt.intValue() == 0? true : false);
    }

    public int getStudyViewMax(){
      int max = 0;
      long userid = currentUser.getId();
      long technid = currentTechnology.getId();
      try {
        Query q = hibSess.createQuery("select max(grobj.identif) from "+
                                        "StudyView as grobj " +
                                      "where grobj.creator=:creid "+
                                     "and grobj.technology=:tecid");
        q.setLong("creid", userid);
        q.setLong("tecid", technid);
        max =((Long)q.iterate().next()).intValue();
      } catch(Exception ex){ }
      return ++max;
    }

    public int checkStudyViewMax(Long uId, Long tId, int m){
      int result = 0;
      if(tId.equals(getCurrentTechnologyId()) &&
         uId.equals(getCurrentUserId()) &&
         (m <= m)){
         result = 1;      
      }
      return result;
    }

    public String makeStudyViewIdentif(int max){
      String usr = currentUser.getIdPrefix();
      String techn = currentTechnology.getIdPrefix();
      return StudyView.makeIdentifString(AssayVocabulName.getTopNamePrefix(getTopNum()), usr, techn, max);
    }

    public int getStudyGroupMax(){
      int max = 0;
      long userid = currentUser.getId();
      long technid = currentTechnology.getId();
      try {
        Query q = hibSess.createQuery("select max(grobj.identif) from "+
                                        "StudyGroup as grobj " +
                                      "where grobj.creator=:creid "+
                                     "and grobj.technology=:tecid");
        q.setLong("creid", userid);
        q.setLong("tecid", technid);
        max =((Long)q.iterate().next()).intValue();
      } catch(Exception ex){ }
      return ++max;
    }

    public int checkStudyGroupMax(Long uId, Long tId, int m){
      int result = 0;
      if(tId.equals(getCurrentTechnologyId()) &&
         uId.equals(getCurrentUserId()) &&
         (m <= m)){
         result = 1;      
      }
      return result;
    }

    public String makeStudyGroupIdentif(int max){
      String usr = currentUser.getIdPrefix();
      String techn = currentTechnology.getIdPrefix();
      return StudyGroup.makeIdentifString(usr, techn, max);
    }

    public int getAssayMax(){
      if(currentStudyGroup == null)
        return 1;
      int max = 0;
      long groupid = currentStudyGroup.getId();
      try {
        Query q = hibSess.createQuery("select max(assay.identif) from "+
                                        "Assay as assay " +
                                      "where assay.studyGroup=:groid");
        q.setLong("groid", groupid);
        max =((Long)q.iterate().next()).intValue();
      } catch(Exception ex){ }
      return ++max;
    }

    private AssayUser addUser(String visName,
                              String  userName,
                              String  pasWord)  throws Exception
    {
        AssayUser tmpUser = new AssayUser();
        tmpUser.setCreateDate(new Date());
        tmpUser.setModifDate(new Date());
        tmpUser.setLoginName(userName);
        tmpUser.setAdminRights(new Integer(2000));
        tmpUser.setIdPrefix("XYZ");
        tmpUser.setPassword(Util.criptString(pasWord));
        tmpUser.setFtpDirectory("XYZ");
        tmpUser.setVisibleName(visName);
        tmpUser.setComment("");
        Transaction tx = null;
        try { 
          tx = hibSess.beginTransaction();
          hibSess.save(tmpUser);
          tx.commit();
        } catch(Exception e) {
          if (tx!=null) tx.rollback();
          throw e;
        }
        currentUser = tmpUser;
        UserGroup defaultGroupO = getDefaultUserGroup();
        tmpUser.setDefaultUserGroup(defaultGroupO);
        tmpUser.setCreateInfo(currentUser);
        tx = null;
        try { 
          tx = hibSess.beginTransaction();
          hibSess.update(tmpUser);
          tx.commit();
        } catch(Exception e) {
          if (tx!=null) tx.rollback();
          throw e;
        }
        UserGroupMembership tmpMemb = new UserGroupMembership();
        tmpMemb.setTheUser(tmpUser);
        tmpMemb.setBelongsTo(defaultGroupO);
        addPersistentWithoutClose(tmpMemb, "", "");
        return tmpUser;
    }

    public int addUser(HttpServletRequest request) throws Exception
    {
        if(currentUser == null)
          return 1;
        String visname=request.getParameter("visname");
        if(visname.equals(""))
          return 10;
        String prefix=request.getParameter("idPrefix").trim();
        if(prefix.equals(""))
                return 10;
        String psswd=request.getParameter("password").trim();
        if(psswd.equals(""))
                return 10;
        AssayUser tmpUser = new AssayUser();
        tmpUser.setLoginName(request.getParameter("loginName"));
        tmpUser.setAdminRights(Util.getInteger(request.getParameter("adminrights")));
        tmpUser.setExportRights(Util.getInteger(request.getParameter("exportAllow")));
        tmpUser.setIdPrefix(prefix);
        tmpUser.setPassword(Util.criptString(psswd));
        tmpUser.setFtpIsAllowed(Util.getInteger(request.getParameter("ftpAllow")));
        tmpUser.setFtpDirectory(request.getParameter("ftpDir"));
        String defaultGroup = request.getParameter("defaultgroup");
        UserGroup defaultGroupO = (UserGroup) getObjectById(UserGroup.class, defaultGroup);
        if(defaultGroupO == null)
                return 10;
        tmpUser.setDefaultUserGroup(defaultGroupO);
        addPersistentWithoutClose(tmpUser, visname, request.getParameter("comment"));
        UserGroupMembership tmpMemb = new UserGroupMembership();
        tmpMemb.setTheUser(tmpUser);
        tmpMemb.setBelongsTo(defaultGroupO);
        addPersistent(tmpMemb, "", "");
        return 0;
    }

    public int updateUser(HttpServletRequest request) throws Exception
    {
        if(currentUser == null)
          return 1;
        String sysId=request.getParameter("sysId");
        String visname=request.getParameter("visname");
        if(visname.equals(""))
                return 10;
        String prefix=request.getParameter("idPrefix").trim();
        if(prefix.equals(""))
                return 10;
        AssayUser tmpUser = (AssayUser) getObjectById(AssayUser.class, sysId);
        if(tmpUser != null){
            tmpUser.setLoginName(request.getParameter("loginName"));
            tmpUser.setAdminRights(Util.getInteger(request.getParameter("adminrights")));
            tmpUser.setExportRights(Util.getInteger(request.getParameter("exportAllow")));
            String oldPrefix = tmpUser.getIdPrefix();
            boolean flag = !(prefix.equals(oldPrefix));
            if(flag)
                tmpUser.setIdPrefix(prefix);
            String psswd=request.getParameter("password");
            if(psswd != null){
                psswd = psswd.trim();
                if(psswd.equals(""))
                     return 10;
                tmpUser.setPassword(Util.criptString(psswd));
            }                    
            tmpUser.setFtpIsAllowed(Util.getInteger(request.getParameter("ftpAllow")));
            tmpUser.setFtpDirectory(request.getParameter("ftpDir"));
            String defaultGroup = request.getParameter("defaultgroup");
            UserGroup defaultGroupO = (UserGroup) getObjectById(UserGroup.class, defaultGroup);
            if(defaultGroupO == null)
                return 10;
            tmpUser.setDefaultUserGroup(defaultGroupO);
            boolean result = updatePersistent(tmpUser, visname, request.getParameter("comment"));
            if(result && flag)
               result = updateUserIdentifiers(tmpUser, oldPrefix, prefix);
        }
        return 0;
    }

    public boolean addUserRights(HttpServletRequest request) throws Exception
    {
        boolean result = false;
        if(currentUser == null)
          return false;
        String grantBy=request.getParameter("grantby");
        String grantTo=request.getParameter("grantto");
        String rights=request.getParameter("rights");
        AssayUserRights tmpRights = new AssayUserRights();
        tmpRights.setAccessRights(Util.getInteger(rights));
        tmpRights.setGrantedBy((AssayUser) getObjectById(AssayUser.class, grantBy));
        tmpRights.setGrantedTo((AssayUser) getObjectById(AssayUser.class, grantTo));
        result=addPersistent(tmpRights, "", request.getParameter("comment"));
        return result;
    }

}
