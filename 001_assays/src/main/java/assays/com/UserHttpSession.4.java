package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.CommonParameter;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import assays.hibernate.UserGroupRights;
import assays.pri.WebappConfig;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Bean that holds user login information for the duration of session and
 * has methods for setting up information about the user (from database
 * tables),and various information update methods.
 */

public final class UserHttpSession {

    private Session hibSess = null;
 // Hibernate session for database interaction

    private AssayUser currentUser = null;
 // user (current)

// -----------------------------------------------------------------------------

    public boolean updateUserRights(HttpServletRequest request) throws Exception {

        boolean result = false;

        if (currentUser == null)
            return false;

        String sysId = request.getParameter("sysId");

        String grantBy = request.getParameter("grantby");
        String grantTo = request.getParameter("grantto");
        String rights = request.getParameter("rights");

        AssayUserRights tmpRights = (AssayUserRights) getObjectById (AssayUserRights.class, sysId);
        if (tmpRights != null)   {
            tmpRights.setAccessRights(Util.getInteger(rights));
            tmpRights.setGrantedBy((AssayUser) getObjectById (AssayUser.class, grantBy));
            tmpRights.setGrantedTo((AssayUser) getObjectById (AssayUser.class, grantTo));
            result = updatePersistent
                     (tmpRights, "", request.getParameter("comment"));
        }
        return result;
    }

// -----------------------------------------------------------------------------

    public boolean addUserGroupRights(HttpServletRequest request) throws Exception {

        boolean result = false;

        if (currentUser == null)
            return false;

        String grantBy = request.getParameter("grantby");
        String grantTo = request.getParameter("grantto");
        String rights = request.getParameter("rights");

        UserGroupRights tmpRights = new UserGroupRights();
        tmpRights.setAccessRights(Util.getInteger(rights));
        tmpRights.setGrantedBy((UserGroup) getObjectById (UserGroup.class, grantBy));
        tmpRights.setGrantedTo((UserGroup) getObjectById (UserGroup.class, grantTo));

        result = addPersistent(tmpRights, "", request.getParameter("comment"));

        return result;
    }

// -----------------------------------------------------------------------------

    public boolean updateUserGroupRights(HttpServletRequest request) throws Exception {

        boolean result = false;

        if (currentUser == null)
            return false;

        String sysId = request.getParameter("sysId");

        String grantBy = request.getParameter("grantby");
        String grantTo = request.getParameter("grantto");
        String rights = request.getParameter("rights");

        UserGroupRights tmpRights = (UserGroupRights) getObjectById (UserGroupRights.class, sysId);
        if (tmpRights != null)   {
            tmpRights.setAccessRights(Util.getInteger(rights));
            tmpRights.setGrantedBy((UserGroup) getObjectById (UserGroup.class, grantBy));
            tmpRights.setGrantedTo((UserGroup) getObjectById (UserGroup.class, grantTo));
            result = updatePersistent
                     (tmpRights, "", request.getParameter("comment"));
        }
        return result;
    }

// -----------------------------------------------------------------------------

    private boolean resetDefaultUserGroup() throws Exception {

        boolean result = false;
        Transaction tx = null;

        try {
            tx = hibSess.beginTransaction();

            List gr = hibSess.createQuery("from UserGroup").list();
            Iterator groupIterator = gr.iterator();
            while (groupIterator.hasNext()) {
                UserGroup ugr = (UserGroup)groupIterator.next();
                if (ugr.isDefault()) {
                   ugr.setDefaultX(new Integer(0));
                   hibSess.update(ugr);
                }
            }
        } catch (Exception e) {
             if (tx != null) tx.rollback();
             throw e;
        }
        return result;
    }

// -----------------------------------------------------------------------------

    private UserGroup getDefaultUserGroup() throws Exception {

        UserGroup tmpUGroup = null;
        List gr = hibSess.createQuery("from UserGroup").list();
        Iterator groupIterator = gr.iterator();
        while (groupIterator.hasNext()) {
          UserGroup ugr = (UserGroup)groupIterator.next();
          if (ugr.isDefault()) {
            tmpUGroup = ugr;
            break;
          }
        }
        if (tmpUGroup == null) {
            tmpUGroup = new UserGroup();
            tmpUGroup.setDefaultX(new Integer (1));
            addPersistentWithoutClose(tmpUGroup, "default group", "");
        }
        return tmpUGroup;
    }

// -----------------------------------------------------------------------------

    public boolean addUserGroup(HttpServletRequest request) throws Exception {

        boolean result = false;

        if (currentUser == null)
            return false;

        String visname = request.getParameter("visname");

        Integer dx = Util.getInteger(request.getParameter("default"));
        if (dx.byteValue() > 0) resetDefaultUserGroup();

        UserGroup tmpUGroup = new UserGroup();
        tmpUGroup.setDefaultX(dx);
        result = addPersistent
                 (tmpUGroup, visname, request.getParameter("comment"));
        return result;
    }

// -----------------------------------------------------------------------------

    public boolean updateUserGroup(HttpServletRequest request) throws Exception {

        boolean result = false;

        if (currentUser == null)
            return false;

        String visname = request.getParameter("visname");

        String defstr = request.getParameter("default");

        String sysId = request.getParameter("sysId");

        UserGroup tmpUGroup = (UserGroup) getObjectById (UserGroup.class, sysId);
        if (tmpUGroup != null)   {
            if (defstr != null) {
               Integer dx = Util.getInteger(defstr);
               if (dx.byteValue() > 0) resetDefaultUserGroup();
               tmpUGroup.setDefaultX(dx);
            }

            result = updatePersistent
                     (tmpUGroup, visname, request.getParameter("comment"));
        }
        return result;
    }

// -----------------------------------------------------------------------------

    public boolean deleteUserGroup(HttpServletRequest request) throws Exception {

        String sysId = request.getParameter("sysId");

        UserGroup myObj = (UserGroup) getObjectById (UserGroup.class, sysId);

        if (currentUser == null || myObj == null)
            return false;

        Query q1;
        List rList;
        Iterator rIterator;
        Transaction tx = null;

        try {
            tx = hibSess.beginTransaction();

            q1 = hibSess.createQuery
                    ("from UserGroupRights myRights where myRights.grantedBy = :grBy or myRights.grantedTo = :grTo");

            q1.setLong("grBy", myObj.getId());
            q1.setLong("grTo", myObj.getId());
            rList = q1.list();
            rIterator = rList.iterator();

            while (rIterator.hasNext()) {
                UserGroupRights myRights = (UserGroupRights) rIterator.next();
                 hibSess.delete(myRights);
            }

            hibSess.delete(myObj);
            tx.commit();
        } catch (Exception e) {
             if (tx != null) tx.rollback();
             throw e;
        } finally {
            hibSess.close();
        }
        return true;
    }

// -----------------------------------------------------------------------------

    public boolean addUserGroupMembership(HttpServletRequest request) throws Exception {

        boolean result = false;

        if (currentUser == null)
            return false;

        String theUser = request.getParameter("theuser");
        String belongsTo = request.getParameter("belongsto");

        UserGroupMembership tmpMemb = new UserGroupMembership();
        tmpMemb.setTheUser((AssayUser) getObjectById (AssayUser.class, theUser));
        tmpMemb.setBelongsTo((UserGroup) getObjectById (UserGroup.class, belongsTo));

        result = addPersistent(tmpMemb, "", request.getParameter("comment"));

        return result;
    }

// -----------------------------------------------------------------------------

    public boolean updateUserGroupMembership(HttpServletRequest request) throws Exception {

        boolean result = false;

        if (currentUser == null)
            return false;

        String sysId = request.getParameter("sysId");

        String theUser = request.getParameter("theuser");
        String belongsTo = request.getParameter("belongsto");

        UserGroupMembership tmpMemb = (UserGroupMembership) getObjectById (UserGroupMembership.class, sysId);
        if (tmpMemb != null)   {
            if (theUser != null)
               tmpMemb.setTheUser((AssayUser) getObjectById (AssayUser.class, theUser));
            if (belongsTo != null)
               tmpMemb.setBelongsTo((UserGroup) getObjectById (UserGroup.class, belongsTo));
            result = updatePersistent
                     (tmpMemb, "", request.getParameter("comment"));
        }
        return result;
    }


// -----------------------------------------------------------------------------

   public int checkUserPassword(String psswd0, String psswd1, String psswd2) throws Exception {

       if (currentUser == null)
           return 1;

       if (!currentUser.getPassword().equals(Util.criptString(psswd0)))
           return 1;

       if (psswd1.length() < 3)
           return 2;

       if (!psswd1.equals(psswd2))
           return 3;

       return 0;
   }

// -----------------------------------------------------------------------------

    public boolean updateUser(String psswd, HttpServletRequest request) throws Exception {

        if (currentUser == null)
            return false;

        currentUser = (AssayUser) getObjectById (AssayUser.class, getCurrentUserId());

        currentUser.importSettings(WebappConfig.getViewLimit(), false);

        if (currentUser.isWriteAdministrator()) {
            currentUser.initializeRights(3000, 3000, 3000);
        } else if (currentUser.isAdministrator()) {
            currentUser.initializeRights(0, 1000, 1000);
        }

        String usviewlim = request.getParameter("viewlim");
        currentUser.setViewLimit(Util.getInt(usviewlim));

        String usshowfid = request.getParameter("showfid");
        currentUser.setShowFullId((usshowfid != null && usshowfid.equals("true")));

        currentUser.exportSettings();

        String defaultGroup = request.getParameter("defaultgroup");
        UserGroup uGroup = (UserGroup) getObjectById (UserGroup.class, defaultGroup);

        currentUser.setDefaultUserGroup(uGroup);

        if (psswd != null) {
            currentUser.setPassword(Util.criptString(psswd));
        }

        currentUser.setModifDate(new Date());

        Transaction tx = null;

        try {
            tx = hibSess.beginTransaction();
            hibSess.update(currentUser);
            tx.commit();
        } catch (Exception e) {
             if (tx != null) tx.rollback();
             throw e;
        } finally {
            hibSess.close();
        }
        return true;
    }

// -----------------------------------------------------------------------------

    // identifiers for study groups and assays

    public boolean updateUserIdentifiers(AssayUser user, String oldA, String newA) throws Exception {

        String genId;
        Iterator groupIterator, assayIterator;
        Query q;
        int oldL = oldA.length();
        int newL = newA.length();
        Transaction tx = null;

        try {
            hibSess = WebappConfig.getAssaySessionFactory().openSession();
            tx = hibSess.beginTransaction();
            List groups, assays;
            StudyGroup stgr;
            Assay assay;

            // check if user is author of some StudyGroups
            q = hibSess.createQuery("select myStgr from StudyGroup as myStgr where myStgr.creator = '"
                                          + user.getId().toString()+"'");
            groups = q.list();

            groupIterator = groups.iterator();
            while (groupIterator.hasNext()) {
                stgr = (StudyGroup)groupIterator.next();
                genId = stgr.getIdentifString();

                int k = genId.indexOf('-');
                if (k == oldL && genId.substring(0,oldL).equals(oldA)) {
                    genId = newA + genId.substring(k);
                    stgr.setIdentifString(genId);
                    hibSess.update(stgr);
                }
            }
            groups = null;

            // check if user is author of some Assays

            q = hibSess.createQuery("select myAssay from Assay as myAssay where myAssay.creator = '"
                                          + user.getId().toString()+"'");
            assays = q.list();

            assayIterator = assays.iterator();
            while (assayIterator.hasNext()) {
                assay = (Assay)assayIterator.next();
                genId = assay.getIdentifString();

                int k = genId.indexOf('-');
                if (k == oldL && genId.substring(0,oldL).equals(oldA)) {
                    genId = newA + genId.substring(k);
                    assay.setIdentifString(genId);
                    hibSess.update(assay);
                }
            }
            assays = null;
            tx.commit();
        } catch (Exception e) {
             if (tx != null) tx.rollback();
             throw e;
        } finally {
            hibSess.close();
        }
        return true;
    }

// -----------------------------------------------------------------------------

    public boolean deleteUser(HttpServletRequest request) throws Exception {

        String sysId = request.getParameter("sysId");

        AssayUser myObj = (AssayUser) getObjectById (AssayUser.class, sysId);

        if (currentUser == null || myObj == null)
            return false;

        Query q1, q2;
        List rList, mList;
        Iterator rIterator, mIterator;
        Transaction tx = null;

        try {
            tx = hibSess.beginTransaction();

            q1 = hibSess.createQuery
                    ("from AssayUserRights myRights where myRights.grantedBy = :usrBy or myRights.grantedTo = :usrTo");

            q1.setLong("usrBy", myObj.getId());
            q1.setLong("usrTo", myObj.getId());
            rList = q1.list();
            rIterator = rList.iterator();

            while (rIterator.hasNext()) {
                AssayUserRights myRights = (AssayUserRights) rIterator.next();
                 hibSess.delete(myRights);
            }

            q2 = hibSess.createQuery
                    ("from UserGroupMembership myMemb where myMemb.theUser = :usr");

            q2.setLong("usr", myObj.getId());
            mList = q2.list();
            mIterator = mList.iterator();

            while (mIterator.hasNext()) {
                UserGroupMembership myMemb = (UserGroupMembership) mIterator.next();
                 hibSess.delete(myMemb);
            }

            hibSess.delete(myObj);
            tx.commit();
        } catch (Exception e) {
             if (tx != null) tx.rollback();
             throw e;
        } finally {
            hibSess.close();
        }
        return true;
    }

// -----------------------------------------------------------------------------

    public boolean addTechnologyAccess(HttpServletRequest request) throws Exception {

        String technolId = request.getParameter("technology");
        String userId = request.getParameter("user");
        String createSG = request.getParameter("createSG");
        String vocabAcc = request.getParameter("vocabAccess");
        String configAcc = request.getParameter("configAccess");

        TechnologyAccess tmpObj = (TechnologyAccess) TechnologyAccess.class.newInstance();

        if (tmpObj != null) {

          Technology techn = (Technology) getObjectById
                                (Technology.class, technolId);
          tmpObj.setTechnology(techn);

          AssayUser user = (AssayUser) getObjectById (AssayUser.class, userId);
          tmpObj.setUser(user);

          tmpObj.setCanCreateSGX(Util.getInteger(createSG));
          tmpObj.setVocabularyAccess(Util.getInteger(vocabAcc));
          tmpObj.setConfigurationAccess(Util.getInteger(configAcc));

          return addPersistent(tmpObj, "", request.getParameter("comment"));
        }
        return false;
    }

// -----------------------------------------------------------------------------

    public boolean updateTechnologyAccess(HttpServletRequest request) throws Exception {

        String sysId = request.getParameter("sysId");
        String technolId = request.getParameter("technology");
        String userId = request.getParameter("user");
        String createSG = request.getParameter("createSG");
        String vocabAcc = request.getParameter("vocabAccess");
        String configAcc = request.getParameter("configAccess");

        TechnologyAccess tmpObj = (TechnologyAccess)
                   getObjectById (TechnologyAccess.class, sysId);

        if (tmpObj != null) {

          Technology techn = (Technology) getObjectById
                              (Technology.class, technolId);
          tmpObj.setTechnology(techn);

          AssayUser user = (AssayUser) getObjectById (AssayUser.class, userId);
          tmpObj.setUser(user);

          tmpObj.setCanCreateSGX(Util.getInteger(createSG));
          tmpObj.setVocabularyAccess(Util.getInteger(vocabAcc));
          tmpObj.setConfigurationAccess(Util.getInteger(configAcc));

          return updatePersistent(tmpObj, "", request.getParameter("comment"));
        }
        return false;
    }

// -----------------------------------------------------------------------------

    public int addTechnology(HttpServletRequest request) throws Exception {

        String visname = request.getParameter("visname").trim();
        if (visname.equals("")) return 10;
        String prefix = request.getParameter("idPrefix").trim();
        if (prefix.equals("")) return 10;

        Technology tmpObj = (Technology) Technology.class.newInstance();

        tmpObj.setIdPrefix(prefix);
        tmpObj.setFtpDirectory(request.getParameter("ftpDir"));
        tmpObj.setPublicX(Util.getInteger(request.getParameter("public")));
        tmpObj.setShowViewLevelsX(Util.getInteger(request.getParameter("showViewB")));

        boolean result = addPersistent(tmpObj, visname, request.getParameter("comment"));

        if (result) {
          hibSess = WebappConfig.getAssaySessionFactory().openSession();
          Transaction tx = null;
          try {
            tx = hibSess.beginTransaction();

            // create technology common parameter records
            List cpList = getAllObjectsForTechnology(CommonParameter.class, null);
            CommonParameter source, target;
            Iterator cpIterator = cpList.iterator();

            while (cpIterator.hasNext()) {

              source = (CommonParameter)cpIterator.next();
              target = (CommonParameter) CommonParameter.class.newInstance();

              source.CopyTo(target);

              target.setTechnology(tmpObj);
              target.setCreateInfo(currentUser);
              hibSess.save(target);
            }

            tx.commit();
          } catch (Exception e) {
             if (tx != null) tx.rollback();
             throw e;
          } finally {
            hibSess.close();
          }
          return 0;
        }
        else return 1;
    }
}
