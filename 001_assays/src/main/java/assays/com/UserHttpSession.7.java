package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayUser;
import assays.hibernate.Parameter;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.hibernate.UserGroup;
import assays.pri.WebappConfig;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

final public class UserHttpSession {

  private Session hibSess = null;

  /* Session config variables */
  private FileString protocolFileString = null;
  private FileString dataFileString = null;
  private String[] studyBatchArray = null;
  private String[] additionalAliquots = null;
  private AssayUser currentUser = null;
  private ViewAssayManager vam = null;
  private ViewGroupManager vgm = null;
  private Technology currentTechnology = null;
  private StudyGroup currentStudyGroup = null;
  private Assay currentAssay = null;
  private StudyGroup tempStudyGroup = null;
  private Assay tempAssay = null;
  
    /**
     * Import batch study group data;
     * @throws Exception
     */
    public int importBatchStudyGroup() throws Exception {
      int rezult = 0;
      boolean start = true;
      String batchId = null;
      
      if (currentUser == null) {
        return 1;
      }
      
      getStudyGroupMax();

      BatchAnalyser analyser = getBatchAnalyser();
      analyser.startIterator();
      
        while (analyser.hasNextElement()) {
          tempStudyGroup = new StudyGroup();
          tempStudyGroup.setIdentifFromString();
          if (start) {
            batchId = tempStudyGroup.getIdentifString();
            start = false;
          }
          tempStudyGroup.setBatchId(batchId);
          tempStudyGroup.setTechnology(currentTechnology);
          tempStudyGroup.setCreateInfo(currentUser);
         
          analyser.nextElement(tempStudyGroup);
          
          if (isInvalidField()) {
            rezult = 2;
            continue;
          }
    
          Transaction tx=null;
          try {
          tx = hibSess.beginTransaction();
          hibSess.save(tempStudyGroup);
          analyser.ProcessFiles(tempStudyGroup);
          tx.commit();
          vgm.changeGroupTotal(1);
          currentStudyGroup = tempStudyGroup;
        } catch (Exception e) {
           if (tx != null) {
             tx.rollback();
           }
           throw e;
        }
    
    } //while (analyser.hasNextElement()
      
      hibSess.close();
      resetTransactionObjects();
      
      return rezult;
    } // public int importBatchStudyGroup(

    /**
     * compare study groups from batch
     * if variable is unique set this in a field
     * @return boolean[]
     * @throws Exception
     */
    
    public boolean[] compareBatchStudies() throws Exception {
      
      if ((currentUser == null) || (studyBatchArray == null)) {
        return null;
      }
      
      //get first obj
      StudyGroup firstStudy = (StudyGroup)getObjectById(
              StudyGroup.class, studyBatchArray[0]);
      
      if (firstStudy == null) {
        return null;
      }

      boolean[] batchBools = new boolean[64];
      
      for (int i=0; i < 64; i++) {
        batchBools[i] = true;
      }
      
      for (int i=1; i < studyBatchArray.length; i++) {
         StudyGroup tmpStudy = (StudyGroup)getObjectById(
                 StudyGroup.class, studyBatchArray[i]);
         if (tmpStudy != null) {
             firstStudy.compareWith(batchBools, tmpStudy);
         }
      }

      return batchBools;
      
    } // public boolean[] compareBatchStudies
    
    /**
     * check fields
     * @param request
     * @return int
     * @throws Exception
     */
    
    public int checkStudiesBatchEdit(HttpServletRequest request) throws Exception {
      int rezult = 0;
      clearInvalidFields();
      
      if ((currentUser == null) || (studyBatchArray == null)) {
        return 1;
      }
      
      tempStudyGroup = (StudyGroup)getObjectById(StudyGroup.class, studyBatchArray[0]);
      if (tempStudyGroup == null) {
        return 1;
      }

        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = {String.class};
        while (paramIterator.hasNext()) {
          Parameter param = (Parameter)paramIterator.next();

          String fieldName = param.getStgrColumnNameF();
          if (fieldName == null || fieldName.equals("")) {
            continue;
          }
          String value = getParameterValue0(fieldName, param, request);
          if (value != null) {
            Object[] args = {value};

            Method xyz = StudyGroup.class.getMethod(
                     new StringBuffer().append("set").append(fieldName).toString(), 
                            paramTypes);        
            xyz.invoke(tempStudyGroup,args);

          }
        }
      
      if (isInvalidField()) {
        rezult = 2;
      }
      
      return rezult;
    } //public int checkStudiesBatchEdit(
    
    /**
     * update batch of study groups
     * @param request
     * @return int
     * @throws Exception
     */
    public int updateBatchStudies(HttpServletRequest request) throws Exception {
      int rezult = 0;
      
      if ((currentUser == null) || (studyBatchArray == null)) {
        return 1;
      }
      
      Transaction tx=null;
      try {
        //list of variables
        List paramList = getAllObjectsForTechnology(Parameter.class);       
      tx = hibSess.beginTransaction();
      for (int i = 0; i < studyBatchArray.length; i++) {
        StudyGroup tmpStudy = (StudyGroup)getObjectById(
                 StudyGroup.class, studyBatchArray[i]);
        
        if (tmpStudy != null) {
            Iterator paramIterator = paramList.iterator();
            Class[] paramTypes = {String.class};
            while (paramIterator.hasNext()) {
              Parameter param = (Parameter)paramIterator.next();

              String fieldName = param.getStgrColumnNameF();
              if (fieldName == null || fieldName.equals("")) {
                continue;
              }
              String value = getParameterValue0(fieldName, param, request);
              if (value != null) {
                Object[] args = {value};

                Method xyz = StudyGroup.class.getMethod(
                         new StringBuffer().append("set").append(fieldName).toString(), 
                                paramTypes);        
                xyz.invoke(tmpStudy,args);

              }
            }
            
            //owner
            String ownerId = (String)request.getParameter("ow_user");
            AssayUser owner = (AssayUser)getObjectById(AssayUser.class, ownerId);
            if (owner != null) {
              tmpStudy.setOwner(owner);
            }
            String groupId = (String)request.getParameter("ow_group");
            UserGroup group = (UserGroup)getObjectById(UserGroup.class, groupId);
            if (group != null) {
              tmpStudy.setOwnerGroup(group);
            }
            tmpStudy.setModifInfo(currentUser);
            
            hibSess.update(tmpStudy);
          
        }
      }
      tx.commit();
      }
      catch (Exception e) {
        rezult = 1;
        if (tx != null) {
          tx.rollback();
        }
        throw e;
      } finally {
        hibSess.close();
      }
      
      return rezult;
    }
    
    /**
     * check assay identif against assay in study group
     * @param groupId
     * @param assayId
     * @return error id
     */
    public int checkAssayId(Long groupId, String assayId) 
            throws HibernateException {

      int rezult = 0;
      
      if (assayId == null || assayId.trim().equals("")) {
        return 2;
      }

      if (groupId != null) {
        Query q = hibSess.createQuery(
"select count(*) from Assay obj where obj.identifString = :assayId and obj.studyGroup = :sgId");
      q.setString("assayId", assayId);
      q.setLong("sgId", groupId.longValue());
      Integer cnt = (Integer)q.iterate().next();
      
      if (cnt.intValue() > 0) {
        rezult = 3;
      }
      }

      return rezult;
    } //checkAssayId
    
    /**
     * look up study identif in the current technology
     * @param studyId
     * @return id
     */
    public Long checkStudyId(String studyId) {

      Long rezult = null;
      
      if (studyId == null || studyId.trim().equals("")) {
        return rezult;
      }

      try {
      Long technologyId = getCurrentTechnologyId();

      Query q = hibSess.createQuery(
"select obj.id from StudyGroup obj where obj.technology = :technolId and obj.identifString = :studyId");
      q.setLong("technolId", technologyId.longValue());
      q.setString("studyId", studyId);
      List list = q.list();
      if (list.size() > 0) {
        rezult = (Long)list.get(0);
      }
      } catch (Exception s) { } //ignore

      return rezult;
    } //checkStudyId
    
    /**
     * look up aliquot visible name in the samples database
     * @param aliquotId
     * @return id
     */
    public Long checkAliquotId(String aliquotId) {

      Long rezult = null;
      if (WebappConfig.isUseSamples() == false) {
        return new Long(0);
      }
      Session sampleSession = null;
      
      if (aliquotId == null || aliquotId.trim().equals("")) {
        return rezult;
      }

      try {
      sampleSession = WebappConfig.getSamplesSessionFactory().openSession();
      Query q = sampleSession.createQuery(
"select obj.id from Bottom obj where obj.visibleName = :aliquotId");
      q.setString("aliquotId", aliquotId);
      List list = q.list();
      if (list.size() > 0) {
        rezult = (Long)list.get(0);
      }
      } catch (Exception s) { }
        finally {
          try {
            sampleSession.close();
          } catch (Exception s1) { } 
      } 

      return rezult;
    } //checkAliquotId
    
    
    private void checkAliquotId(String aliquotId, Assay assay) {
      if (WebappConfig.isUseSamples() == false) {
        return;
      }
      int rezult = 0;
      Session sampleSession = null;

      if (aliquotId == null || aliquotId.trim().equals("")) {
        rezult = 2;
      } else {
      
      try {
      sampleSession = WebappConfig.getSamplesSessionFactory().openSession();
      Query q = sampleSession.createQuery(
"select obj.id from Bottom obj where obj.visibleName = :aliquotId");
      q.setString("aliquotId", aliquotId);
      List list = q.list();
      if (list.size() < 1) {
        rezult = 2;
      } else {
        assay.setAliquot((Long)list.get(0));
      }
      } catch (Exception s) {
        rezult = 4;
        } finally {
          try {
            sampleSession.close();
          } catch (Exception s1) { rezult = 4; }  
      }
      }

      if (rezult > 0) {
        setInvalidFields("aliquotId", rezult);
      }
    } //checkAliquotId
    
    
    /**
     * add assay to a study in progress
     * @param request
     * @param newGroup
     * @return int - id
     * @throws Exception
     */
    public int addAssay(RequestParser request,
          boolean newGroup) throws Exception {
      int rezult = 0;
      clearInvalidFields();

      if (currentUser == null) {
        return 1;
      }

      tempAssay = new Assay();
      tempAssay.setVisibleName((String)request.getParameter("assayId"));

      if (additionalAliquots != null && additionalAliquots.length > 1) {
        String idAndName = additionalAliquots[0];
        int j = idAndName.indexOf('/');
        String id = idAndName.substring(0, j);
        String name = idAndName.substring(j+1);
        tempAssay.setAliquotId(name);
        tempAssay.setAliquot(new Long(id));
      } else {
        tempAssay.setAliquot(new Long(0));
        String aliquotId = request.getParameter("aliquotId");
        tempAssay.setAliquotId(aliquotId);
        checkAliquotId(aliquotId, tempAssay);
      }
      
      tempAssay.setIdentif(new Long((String)request.getParameter("identif")));
      tempAssay.setIdentifString((String)request.getParameter("identifString"));
      
      StudyGroup stGr = currentStudyGroup;
      
      if (newGroup) {
        tempStudyGroup = new StudyGroup();
        tempStudyGroup.setVisibleName((String)request.getParameter("stgrId"));
        tempStudyGroup.setIdentif(new Long((String)request.getParameter("sgIdentif")));
        tempStudyGroup.setIdentifString((String)request.getParameter("sgIdentifString"));
        tempStudyGroup.setTechnology(currentTechnology);
        tempStudyGroup.setCreateInfo(currentUser);
        tempStudyGroup.setComment((String)request.getParameter("sgComment"));
        stGr = tempStudyGroup;
      }
      
        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = {String.class};
        while (paramIterator.hasNext()) {
          Parameter param = (Parameter)paramIterator.next();
          boolean fromGroup = false;
          String value = null;
          String fieldName = null;
          if (newGroup) {
          fieldName = param.getStgrColumnNameF();
          if (fieldName != null && (! fieldName.equals(""))) {
            value = getParameterValue(
                new StringBuffer().append("sg_").append(fieldName).toString(), 
                param, request);//other additional
            fromGroup = true;
            Object[] args = {value};
            Method xyz = StudyGroup.class.getMethod(
               new StringBuffer().append("set").append(fieldName).toString(), 
                      paramTypes);        
            xyz.invoke(tempStudyGroup,args);
          }
          }
          
          fieldName = param.getAssayColumnNameF();
          if (fieldName == null || fieldName.equals("")) {
            continue;
          }
          
          if (!fromGroup) {
            value = getParameterValue(fieldName, param, request);//main
          }
          Object[] args = {value};
          
          Method xyz = Assay.class.getMethod(
                   new StringBuffer().append("set").append(fieldName).toString(), 
                          paramTypes);        
          xyz.invoke(tempAssay,args);
        }
      
      tempAssay.setTechnology(currentTechnology);
      tempAssay.setCreateInfo(currentUser);
      tempAssay.setComment(getComment(request));  
      tempAssay.setProtocolFiles(getProtocolFileString().getContents(request));
      tempAssay.setDataFiles(getDataFileString().getContents(request));
      
      if (isInvalidField()) {
        rezult = 2;
      } else {
        
      Transaction tx=null;
      try {
        tx = hibSess.beginTransaction();
        if (newGroup) {
          hibSess.save(tempStudyGroup);
          vgm.changeGroupTotal(1);
        }
        
        tempAssay.setStudyGroup(stGr);
        hibSess.save(tempAssay);

        tx.commit();
        
        vam.changeAssayTotal(1);
        
        renameTempFile(tempAssay.getId());
        
        currentAssay = tempAssay;
        currentStudyGroup = stGr;
        
        addAssayAdditional(request, newGroup);
        
      } catch (Exception e) {
        if (tx != null) {
          tx.rollback();
        }
        throw e;
      } finally {
        hibSess.close();
        resetTransactionObjects();
      }

      }
      
      return rezult;
    } // public int addAssay(RequestParser param
    
    private int addAssayAdditional(RequestParser request,
            boolean newGroup) throws Exception {
      int rezult = 0;
      
      int currentMax = currentAssay.getIdentif().intValue();
      String curentStgrId = currentStudyGroup.getIdentifString();
      
      if (additionalAliquots != null) {
      
      for (int i = 1; i < additionalAliquots.length; i++) {
      //assay for 2, 3 ...
      tempAssay = new Assay();
      tempAssay.setVisibleName((String)request.getParameter("assayId"));
      String idAndName = additionalAliquots[i];
      int j = idAndName.indexOf('/');
      String id = idAndName.substring(0, j);
      String name = idAndName.substring(j+1);
      tempAssay.setAliquotId(name);
      tempAssay.setAliquot(new Long(id));
      currentMax++;
      tempAssay.setIdentif(new Long(currentMax));
      tempAssay.setIdentifString(Assay.makeIdentifString(curentStgrId, currentMax));
      
      //other variables for this assay, for non first assay
        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = {String.class};
        while (paramIterator.hasNext()) {
          Parameter param = (Parameter)paramIterator.next();
          boolean fromGroup = false;
          String value = null;
          String fieldName = null;
          if (newGroup) {
          fieldName = param.getStgrColumnNameF();
          if (fieldName != null && (! fieldName.equals(""))) {
            value = getParameterValue(
                new StringBuffer().append("sg_").append(fieldName).toString(), 
                param, request);//other additional
            fromGroup = true;
          }
          }
          
          fieldName = param.getAssayColumnNameF();
          if (fieldName == null || fieldName.equals("")) {
            continue;
          }
          
          if (!fromGroup) {
            value = getParameterValue(fieldName, param, request);//main
          }
          Object[] args = {value};
          
          Method xyz = Assay.class.getMethod(
                   new StringBuffer().append("set").append(fieldName).toString(), 
                          paramTypes);        
          xyz.invoke(tempAssay,args);
        }
      
      tempAssay.setTechnology(currentTechnology);
      tempAssay.setCreateInfo(currentUser);
      tempAssay.setComment(getComment(request));  
      
      Transaction tx=null;
      try {
        tx = hibSess.beginTransaction();
        
        tempAssay.setStudyGroup(currentStudyGroup);
        hibSess.save(tempAssay);

        tx.commit();
        
        vam.changeAssayTotal(1);
        
      } catch (Exception e) {
        if (tx != null) {
          tx.rollback();
        }
        throw e;
      } 
      
      } //for all assays

      }
      
      return rezult;
    } // addAssayAdditional

    /**
     * update assay basic data and additional parameters
     * @param request
     * @return int
     * @throws Exception
     */
    public int updateAssay(RequestParser request) throws Exception {
      int rezult = 0;
      clearInvalidFields();
      
      if (currentUser == null) {
        return 1;
      }
      
      Assay tmpAssay = getCurrentAssay();
      if (tmpAssay == null) {
        return 1;
      }
      
      //check
      String sysId = (String)request.getParameter("sysId");
      if (! sysId.equals(tmpAssay.getId().toString())) {
        return 1;
      }
      
      tmpAssay.setVisibleName((String)request.getParameter("assayId"));
      
      String aliquotId = (String)request.getParameter("aliquotId");
      checkAliquotId(aliquotId, tmpAssay);
      tmpAssay.setAliquotId(aliquotId);
      
      String identifString = tmpAssay.getIdentifString();
      //change identif only if it was empty at the time of creation
      if (identifString == null || identifString.equals("")) {
        tmpAssay.setIdentif(new Long((String)request.getParameter("identif")));
        tmpAssay.setIdentifString((String)request.getParameter("identifString"));
      }
      
        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = {String.class};
        while (paramIterator.hasNext()) {
          Parameter param = (Parameter)paramIterator.next();

          String fieldName = param.getAssayColumnNameF();
          if (fieldName == null || fieldName.equals("")) {
            continue;
          }
          String value = getParameterValue(fieldName, param, request);
          Object[] args = {value};
          
          Method xyz = Assay.class.getMethod(
                   new StringBuffer().append("set").append(fieldName).toString(), 
                          paramTypes);        
          xyz.invoke(tmpAssay,args);
        }
      
      tmpAssay.setModifInfo(currentUser);
      tmpAssay.setComment(getComment(request));  
      tmpAssay.setProtocolFiles(getProtocolFileString().getContents(request));
      tmpAssay.setDataFiles(getDataFileString().getContents(request));
      
      if (isInvalidField()) {
        rezult = 2;
      } else {
      Transaction tx=null;
      try {
        tx = hibSess.beginTransaction();
        
        hibSess.update(tmpAssay);
        
        tx.commit();
        
        //now delete files
        String[] names = protocolFileString.getDeletedFileNames();
        if (names != null) {
          deleteProtocolFile(names);
        }
        
        names = dataFileString.getDeletedFileNames();
        if (names != null) {
          deleteDataFile(names);
        }
        
        renameTempFile(tmpAssay.getId());
        
      } catch (Exception e) {
        if (tx != null) {
          tx.rollback();
        }
        throw e;
      } finally {
        hibSess.close();
        resetTransactionObjects();
      }
      
      }
      
      return rezult;
    } //updateAssay

    
} //UserHttpSession
