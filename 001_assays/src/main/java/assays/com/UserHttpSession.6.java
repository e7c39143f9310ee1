package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayUser;
import assays.hibernate.Parameter;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import assays.hibernate.UserGroup;
import assays.hibernate.ViewStudyMembership;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * This delegate is responsible for managing
 * data specific to the a single user behind
 * any particular HTTP session.
 * Most methods are responsible to perform the same
 * action for the user as it appears to them on the screen.
 */
public final class UserHttpSession {

    private Session hibSess = null;
    private FileString protocolFileString = null;
    private FileString dataFileString = null;
    private AssayUser currentUser = null;
    private ViewAssayManager vam = null;
    private ViewGroupManager vgm = null;
    private ViewViewManager vvm = null;
    private Technology currentTechnology = null;
    private StudyView currentStudyView = null;
    private StudyGroup currentStudyGroup = null;
    private Assay currentAssay = null;
    private StudyView tempStudyView = null;
    private StudyGroup tempStudyGroup = null;
	// Process membership for the view being edited
	public int ProcessStudyViewMembership(HttpServletRequest request,Long viewId)
										                             throws Exception {
        // Get only current selected studies (group ids)
        String[] studyArray = request.getParameterValues("check");
        if (studyArray == null || studyArray.length <= 0) {
            Util.writeLog("studyArray",studyArray == null?"null":"notnul",
                          studyArray == null?"null":String.valueOf(studyArray.length));
            return 17;
        }
        // Convert member study group id's to a hash set
        HashSet studyIds = new HashSet(studyArray.length);
        for (int i = 0; i < studyArray.length; i++) {
            studyIds.add(new Long(studyArray[i]));
        }
        // Get current view and it membership
        StudyView studyView = (StudyView)getObjectById(StudyView.class,viewId);
        Query query = hibSess.createQuery("select myMemb,myMemb.theGroup.id " +
          "from ViewStudyMembership myMemb where myMemb.theView = :vie");
        query.setLong("vie",viewId.longValue());
        List memberList = query.list();
        Transaction tx = null;
        try {
            tx = hibSess.beginTransaction();
            // Delete study groups from membership,which no longer presents in current selection
            for (int i = 0; i < memberList.size(); i++) {
                Object[] row = (Object[])memberList.get(i);
                Long  gridId = (Long)row[1];
                if (studyIds.contains(gridId)) {
                    studyIds.remove(gridId);
                    continue;
                }
                ViewStudyMembership membership = (ViewStudyMembership)row[0];
                hibSess.delete(membership);
            }
            // Add recently selected study groups
            Iterator iter = studyIds.iterator();
            while (iter.hasNext()) {
                Long studyId = (Long)iter.next();
Util.writeLog("newmeb",studyId.toString(),"");    
                StudyGroup studyGroup = (StudyGroup)getObjectById(StudyGroup.class,
                                                                                studyId);
                ViewStudyMembership membership = new ViewStudyMembership();
                membership.setTheView(studyView);
                membership.setTheGroup(studyGroup);
                membership.setCreateInfo(currentUser);
                membership.setComment("");
                membership.setVisibleName("");
                hibSess.save(membership);
            }
            tx.commit();
        } catch (Exception e) {
            if (tx != null) {             // Rollback db
                tx.rollback();
            }
            throw e;                      // Escalte to upper level
        } finally {
            hibSess.close();
        }
        return 0;
    }
	// Deletes a current study view under following conditions:
	// there are authenticated user
	// there are current study view 
	// current study view id is the same as supplied
	public int deleteStudyView(String selfId) throws Exception {
		// Check for authenticated user
		if (currentUser == null) {
			return 1;
		}
		// Check for presence of current study view
		StudyView tmpView = currentStudyView;
		if (tmpView == null) {
			return 1;
		}
		// Check self id of view being deleted
		String viewIds = tmpView.getId().toString();
		if (!selfId.equals(viewIds)) {
			return 1;
		}
		hibSess.refresh(tmpView);
		// Get all view study memberships
		List memberList = hibSess.createQuery("from ViewStudyMembership "
                                                              + "as myMemb "
                                                              + "where myMemb.theView = "
                                                              +"'" + viewIds + "'").list();
		int memberCount = memberList.size();
		Transaction tx = null;          // Transaction object
		int index = 0;                  // General use index
		try {
			tx = hibSess.beginTransaction();
			if (memberCount > 0) {      // deletes all members dependent on this view
				Iterator memberIterator = memberList.iterator();
				while (memberIterator.hasNext()) {
					ViewStudyMembership tmpMemb = (ViewStudyMembership)memberIterator.next();
					hibSess.delete(tmpMemb);
					index++;
				}
			}
			hibSess.delete(tmpView);  // Delete study view itself
			tx.commit();
			// Delete files used only by view being deleted
			String[] names = protocolFileString.getAllFileNames();
			if (names != null)
				deleteProtocolFile(names);
			names = dataFileString.getAllFileNames();
			if (names != null)
				deleteDataFile(names);
			// Everything is fine and done -- change view total
			vvm.changeViewTotal(-1);
		} catch (Exception e) {
			if (tx != null)             // Something wrong -- rollback db
				tx.rollback();
			throw e;                    // Escalate up
		} finally {
			hibSess.close();
			currentAssay = null;        // Invalidate current assay
			currentStudyGroup = null;   // Invalidate current study group
			currentStudyView = null;    // Invalidate current study view
			resetTransactionObjects();
		}
		return 0;
	}
	// Adds a study view under following conditions:
	// there are authenticated user
	// there is vaguely correct information on web page
	public int addStudyView(RequestParser request) throws Exception {
		int rezult = 0;
		clearInvalidFields();
    	if (currentUser == null)
    		return 1;
		tempStudyView = new StudyView();
		// Set parameters that come from study view screen
		List paramList = getAllObjectsForTechnology(Parameter.class);
		Iterator paramIterator = paramList.iterator();
		Class[] paramTypes = new Class[] {String.class};
		Method setter;
		while (paramIterator.hasNext()) {
			Parameter param = (Parameter)paramIterator.next();
			String fieldName = param.getViewColumnNameF();
			if (fieldName == null || fieldName.equals(""))
				continue;
    		String value = getParameterValue(fieldName,param,request);
    		Object[] args = new Object[] {value};
			setter = StudyView.class.getMethod("set" + fieldName,paramTypes);
			setter.invoke(tempStudyView,args);
		}
			
		// Set general study view characteristics
		tempStudyView.setViewIdentif(new Long(getTopNum())); 
		tempStudyView.setTechnology(currentTechnology);
		tempStudyView.setCreateInfo(currentUser);
		tempStudyView.setComment(getComment(request));
		tempStudyView.setVisibleName(request.getParameter("stgrId"));
		tempStudyView.setIdentif(new Long(request.getParameter("identif")));
		tempStudyView.setIdentifString(request.getParameter("identifString"));
		tempStudyView.setProtocolFiles(getProtocolFileString().getContents(request));
		tempStudyView.setDataFiles(getDataFileString().getContents(request));
		tempStudyView.setOwner(currentUser); // User becomes owner of new study view
		tempStudyView.setOwnerGroup(currentUser.getDefaultUserGroup()); // Default user group rules!
		// Finally everything is ready to save
		if (isInvalidField())
			rezult = 2;
		else {
			Transaction tx = null;      // Transaction object		
			try {
				tx = hibSess.beginTransaction();
				hibSess.save(tempStudyView);
				tx.commit();        
				// Everything is fine and done -- change view total
				vvm.changeViewTotal(1);
				// Save temp file name into correct directory under new name
				renameTempFile(tempStudyView.getId());
				currentStudyView = tempStudyView;
				currentStudyGroup = null;
				currentAssay = null;
			} catch (Exception e) {
				if (tx != null)         // Attempt to fight the dirty world: rollback db
					tx.rollback();
				throw e;                // Escalate upstairs
			} finally {
				hibSess.close();
				resetTransactionObjects();
			}
		}
        return rezult;
	}
	// Updates a study view under following conditions:
	// there are authenticated user
	// there is current study view
	// id of current study view is the same as supplied
	public int updateStudyView(RequestParser request) throws Exception {
		int rezult = 0;
		clearInvalidFields();
    	if (currentUser == null)
    		return 1;
		StudyView tmpView = currentStudyView;
		if (tmpView == null)
			return 1;
		String sysId = request.getParameter("sysId");
		if (!sysId.equals(tmpView.getId().toString()))
			return 1;
		// Set parameters that come from study view screen 
		List paramList = getAllObjectsForTechnology(Parameter.class);
		Iterator paramIterator = paramList.iterator();
		Class[] paramTypes = new Class[] {String.class};
		Method setter;
		while (paramIterator.hasNext()) {
			Parameter param = (Parameter)paramIterator.next();
			String fieldName = param.getViewColumnNameF();
			if (fieldName == null || fieldName.equals(""))
				continue;
    		String value = getParameterValue(fieldName,param,request);
    		Object[] args = new Object[] {value};
			setter = StudyView.class.getMethod("set" + fieldName,paramTypes);
			setter.invoke(tmpView,args);
		}
		tmpView.setModifInfo(currentUser);
		tmpView.setComment(getComment(request));
		tmpView.setVisibleName(request.getParameter("stgrId"));
		tmpView.getIdentifString(); 
		tmpView.setProtocolFiles(getProtocolFileString().getContents(request));
		tmpView.setDataFiles(getDataFileString().getContents(request));
		String ownerId = request.getParameter("ow_user");
		AssayUser owner = (AssayUser)getObjectById(AssayUser.class,ownerId);
		if (owner != null)
			tmpView.setOwner(owner);
		String groupId = request.getParameter("ow_group");
		UserGroup group = (UserGroup)getObjectById(UserGroup.class,groupId);
		if (group != null)
			tmpView.setOwnerGroup(group);
		if (isInvalidField()) {
			rezult = 2;
		} else {
			Transaction tx = null;      // Transaction object		
			try {
				tx = hibSess.beginTransaction();
				hibSess.update(tmpView);
				tx.commit();        
				// Remove protocol and data file names that have been marked for 
				// deletion
				String[] names = protocolFileString.getDeletedFileNames();
				if (names != null)
					deleteProtocolFile(names);
				names = dataFileString.getDeletedFileNames();
				if (names != null)
					deleteDataFile(names);
				// Save temp file name into correct directories under new name
				renameTempFile(tmpView.getId());
			} catch (Exception e) {
				if (tx != null)         // Attempt to fight with the dirty world -- rollback db
					tx.rollback();
				throw e;                // Escalate upstairs
			} finally {
				hibSess.close();
				resetTransactionObjects();
			}
		}
        return rezult;
	}
	// Adds a study group under following conditions:
	// there are authenticated user
	// there is vaguely correct information on web page
	public int addStudyGroup(RequestParser request) throws Exception {
		int rezult = 0;
		clearInvalidFields();
    	if (currentUser == null)
    		return 1;
		tempStudyGroup = new StudyGroup();
		// Set parameters that come from study group screen
		List paramList = getAllObjectsForTechnology(Parameter.class);
		Iterator paramIterator = paramList.iterator();
		Class[] paramTypes = new Class[] {String.class};
		Method setter;
		while (paramIterator.hasNext()) {
			Parameter param = (Parameter)paramIterator.next();
			String fieldName = param.getStgrColumnNameF();
			if (fieldName == null || fieldName.equals(""))
				continue;
    		String value = getParameterValue(fieldName,param,request);
    		Object[] args = new Object[] {value};
			setter = StudyGroup.class.getMethod("set" + fieldName,paramTypes);
			setter.invoke(tempStudyGroup,args);
		}
		tempStudyGroup.setTechnology(currentTechnology);
		tempStudyGroup.setCreateInfo(currentUser);
		tempStudyGroup.setComment(getComment(request));
		tempStudyGroup.setVisibleName(request.getParameter("stgrId"));
		tempStudyGroup.setIdentif(new Long(request.getParameter("identif")));
		tempStudyGroup.setIdentifString(request.getParameter("identifString"));
		tempStudyGroup.setProtocolFiles(getProtocolFileString().getContents(request));
		tempStudyGroup.setDataFiles(getDataFileString().getContents(request));
		tempStudyGroup.setOwner(currentUser); 
		tempStudyGroup.setOwnerGroup(currentUser.getDefaultUserGroup());
		if (isInvalidField())
			rezult = 2;
		else {
			Transaction tx = null;      // Transaction object		
			try {
				tx = hibSess.beginTransaction();
				hibSess.save(tempStudyGroup);
				tx.commit();        
				// Everything is fine and done -- change group total
				vgm.changeGroupTotal(1);
				// Save temp file name into correct directory under new name
				renameTempFile(tempStudyGroup.getId());
				currentStudyGroup = tempStudyGroup;
				currentAssay = null;
			} catch (Exception e) {
				if (tx != null) 		// Attempt to fight -- rollback db
					tx.rollback();
				throw e;               	// Escalate upstairs
			} finally {
				hibSess.close();
				resetTransactionObjects();
			}
		}
        return rezult;
	}
	// Updates a study group under following conditions:
	// there are authenticated user
	// there is current study group
	// id of current study group is the same as supplied
	public int updateStudyGroup(RequestParser request) throws Exception {
		int rezult = 0;
		clearInvalidFields();
    	if (currentUser == null)
    		return 1;
		StudyGroup tmpGroup = currentStudyGroup;
		if (tmpGroup == null)
			return 1;
		String sysId = request.getParameter("sysId");
		if (!sysId.equals(tmpGroup.getId().toString()))
			return 1;
		// Set parameters that come from study group screen 
		List paramList = getAllObjectsForTechnology(Parameter.class);
		Iterator paramIterator = paramList.iterator();
		Class[] paramTypes = new Class[] {String.class};
		Method setter;
		while (paramIterator.hasNext()) {
			Parameter param = (Parameter)paramIterator.next();
			String fieldName = param.getStgrColumnNameF();
			if (fieldName == null || fieldName.equals(""))
				continue;
    		String value = getParameterValue(fieldName,param,request);
    		Object[] args = new Object[] {value};
			setter = StudyGroup.class.getMethod("set" + fieldName,paramTypes);
			setter.invoke(tmpGroup,args);
		}
		tmpGroup.setModifInfo(currentUser);
		tmpGroup.setComment(getComment(request));
		tmpGroup.setVisibleName(request.getParameter("stgrId"));
		String tmpIdent = tmpGroup.getIdentifString(); 
		if (tmpIdent == null || tmpIdent.equals("")) {
			tmpGroup.setIdentif(new Long(request.getParameter("identif")));
			tmpGroup.setIdentifString(request.getParameter("identifString"));
		}
		tmpGroup.setProtocolFiles(getProtocolFileString().getContents(request));
		tmpGroup.setDataFiles(getDataFileString().getContents(request));
		String ownerId = request.getParameter("ow_user");
		AssayUser owner = (AssayUser)getObjectById(AssayUser.class,ownerId);
		if (owner != null)
			tmpGroup.setOwner(owner);
		String groupId = request.getParameter("ow_group");
		UserGroup group = (UserGroup)getObjectById(UserGroup.class,groupId);
		if (group != null)
			tmpGroup.setOwnerGroup(group);
		if (isInvalidField()) {
			rezult = 2;
		} else {
			Transaction tx = null;      // Transaction object		
			try {
				tx = hibSess.beginTransaction();
				hibSess.update(tmpGroup);
				tx.commit();
				// Remove protocol and data file names that have been marked for 
				// deletion				
				String[] names = protocolFileString.getDeletedFileNames();
				if (names != null)
					deleteProtocolFile(names);
				names = dataFileString.getDeletedFileNames();
				if (names != null)
					deleteDataFile(names);
				// Save temp file name into correct directory under new name
				renameTempFile(tmpGroup.getId());
			} catch (Exception e) {
				if (tx != null)         // Attempt to fight -- rollback db
					tx.rollback();
				throw e;                // Escalate upstairs
			} finally {
				hibSess.close();
				resetTransactionObjects();
			}
		}
        return rezult;
	}
	// Deletes a current study group under following conditions:
	// there are authenticated user
	// there are current study group 
	// current study group id is the same as supplied
	public int deleteStudyGroup(String selfId) throws Exception {
		// Check for authenticated user
		if (currentUser == null)
			return 1;
		// Check for presence of current study group
		StudyGroup tmpGroup = currentStudyGroup;
		if (tmpGroup == null)
			return 1;
		// Check self id of group being deleted
		String groupIds = tmpGroup.getId().toString();
		if (!selfId.equals(groupIds))
			return 1;
		hibSess.refresh(tmpGroup);
		// Get all assays dependent on group study
		List assayList = hibSess.createQuery("from Assay as myAssay "
                                                              + "where myAssay.studyGroup = "
                                                              +"'" + groupIds + "'").list();
		int assayCount = assayList.size();
		Object[] prootoclFileNames = null;  // Lists for file names, which wold be deleted too
		Object[] dataFileNames = null;
 		Transaction tx = null;          // Transaction object
		int index = 0;                  // General use index
		try {
			tx = hibSess.beginTransaction();
			if (assayCount > 0) {       // deletes all assays dependent on this group
				prootoclFileNames = new Object[assayCount];
				dataFileNames = new Object[assayCount];
				Iterator assayIterator = assayList.iterator();
				while (assayIterator.hasNext()) {
					Assay tmpAssay = (Assay)assayIterator.next();
					prootoclFileNames[index] = FileString.getAllFileNames(2,
                                                                                          false,
                                                                                          tmpAssay.getProtocolFiles(),
                                                                                          tmpAssay.getId());
					dataFileNames[index] = FileString.getAllFileNames(2,
                                                                                      true,
                                                                                      tmpAssay.getDataFiles(),
                                                                                      tmpAssay.getId());
					if (tmpAssay.isPending() || tmpAssay.isFileError())
						deletePendingTask(tmpAssay);
					hibSess.delete(tmpAssay);
					index++;
				}
			}
			if (tmpGroup.isPending() || tmpGroup.isFileError())
				deletePendingTask(tmpGroup);
			hibSess.delete(tmpGroup);  // Delete study group itself
			tx.commit();
			for (int i = 0; i < assayCount; i++) {
				// Delete assay files
				String[] names = (String[])prootoclFileNames[i];
				if (names != null)
					deleteProtocolFile(names);
				names = (String[])dataFileNames[i];
				if (names != null)
					deleteDataFile(names);
			}
			// Delete files used only by current group
			String[] names = protocolFileString.getAllFileNames();
			if (names != null)
				deleteProtocolFile(names);
			names = dataFileString.getAllFileNames();
			if (names != null)
				deleteDataFile(names);
			vam.changeAssayTotal(-assayCount);
			vgm.changeGroupTotal(-1);
		} catch (Exception e) {
			if (tx != null)             // Something wrong -- rollback db
				tx.rollback();
			throw e;                    // Escalate up
		} finally {
			hibSess.close();
			currentAssay = null;        // Invalidate current assay
			currentStudyGroup = null;   // Invalidate current study group
			resetTransactionObjects();
		}
		return 0;
	}
	// Checks study group batch uploaded from file under following conditions:
	// there are authenticated user
	// there is vaguely correct information in uploaded file
	public int checkStudyGroupsBatchUpload(RequestParser request) throws Exception {
		int rezult = 0;
		clearInvalidFields();
    	if (currentUser == null)
    		return 1;
		tempStudyGroup = new StudyGroup();
		if (isInvalidField())
			rezult = 2;
        return rezult;
	}
    // Adds a batch of study groups under following conditions:
    // there are authenticated user
    // there is vaguely correct information in uploaded file
    public int addBatchStudyGroup(RequestParser request) throws Exception {
        int rezult = 0;
        boolean start = true;
        String batchId = null;
        if (currentUser == null)
            return 1;
        int currentMax = getStudyGroupMax();
        BatchAnalyser analyser = getBatchAnalyser();
        analyser.startIterator();
        while (analyser.hasNextElement()) {
            tempStudyGroup = new StudyGroup();
            tempStudyGroup.setIdentif(new Long(currentMax));
            tempStudyGroup.setIdentifString(makeStudyGroupIdentif(currentMax)); 
            currentMax++;
            if (start) {
                batchId = tempStudyGroup.getIdentifString();
                start = false;
            }
            tempStudyGroup.setBatchId(batchId);
            tempStudyGroup.setTechnology(currentTechnology);
            tempStudyGroup.setCreateInfo(currentUser);
            analyser.nextElement(tempStudyGroup);
            if (isInvalidField())
                rezult = 2;
            else {
                Transaction tx = null;      // Transaction object
                try {
                    tx = hibSess.beginTransaction();
                    hibSess.save(tempStudyGroup);
                    analyser.ProcessFiles(tempStudyGroup);
                    tx.commit();
                    vgm.changeGroupTotal(1);
                    currentStudyGroup = tempStudyGroup;
                } catch (Exception e) {
                    if (tx != null)         // Attempt to fight -- rollback db
                        tx.rollback();
                    throw e;                // Escalate upstairs
                }
            }
        }
        hibSess.close();
        resetTransactionObjects();
        return rezult;
    }

}
