package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayPendingTask;
import assays.hibernate.AssayUser;
import assays.hibernate.Parameter;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Functionalities of the application
 */
public final class UserHttpSession {

    //data
    private Session hibSess = null;

    private FileString protocolFileString = null;
    private FileString dataFileString = null;


    private String[] assayBatchArray = null;
    private String[] additionalAliquots = null;

    private AssayUser currentUser = null;


    private ViewAssayManager vam = null;
    private ViewGroupManager vgm = null;

    private Technology currentTechnology = null;
    private StudyView currentStudyView = null;
    private StudyGroup currentStudyGroup = null;
    private Assay currentAssay = null;

    //saves temporary
    //saveAssay
    //addBatchAssay

    private StudyGroup tempStudyGroup = null;
    private Assay tempAssay = null;

    private String tempSysId = null;
    private boolean tempMultiple = false;


    /**
     * Saves assay in the temporary place
     */
    public void saveAssay(RequestParser request, boolean newGroup) throws Exception {

        // Each call starts a new temporary assay. The temporary group is replaced only for a new
        // group, so otherwise the previous one is kept.
        tempAssay = new Assay();
        if (newGroup) tempStudyGroup = new StudyGroup();

        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator iter = paramList.iterator();

        Class[] parameterTypes = new Class[]{String.class};
        while (iter.hasNext()) {
            Parameter param = (Parameter) iter.next();

            boolean fromGroup = false;
            String valString = null;
            String fieldName = null;

            //case of new
            if (newGroup) {
                fieldName = param.getStgrColumnNameF();
                if (fieldName != null && !fieldName.equals("")) {
                    valString = getParameterValueForSave("sg_" + fieldName, param, request);
                    fromGroup = true;

                    Object[] args = {valString};
                    // The setter is looked up by name as "set" plus the column name and must take
                    // a single String. A column name with no matching setter throws
                    // NoSuchMethodException out of this method.
                    Method methodd = StudyGroup.class.getMethod("set" + fieldName, parameterTypes);
                    methodd.invoke(tempStudyGroup, args);
                }
            }

            fieldName = param.getAssayColumnNameF();
            if (fieldName != null && !fieldName.equals("")) {

                // When the group branch above already read the "sg_" value, the same value is
                // reused for the assay column, so the assay field mirrors the group field.
                if (!fromGroup) valString = getParameterValueForSave(fieldName, param, request);

                Object[] args = {valString};
                Method methodd = Assay.class.getMethod("set" + fieldName, parameterTypes);
                methodd.invoke(tempAssay, args);
            }
        }

        tempSysId = request.getParameter("sysId");
        // A sysId of exactly "0" marks the multiple case, which is read back through
        // getTempMultiple.
        tempMultiple = tempSysId.equals("0");

        String aliquotId = request.getParameter("aliquotId");
        // additionalAliquots is replaced only when it is unset or has fewer than two entries. For
        // example, aliquotId "17" gives "1/17".
        if (additionalAliquots == null || additionalAliquots.length < 2) {
            setAdditionalAliquots("1/" + aliquotId);
        }
        tempAssay.setAliquotId(aliquotId);
        // The text is parsed with new Long, so a value that is not numeric throws
        // NumberFormatException.
        tempAssay.setIdentif(new Long(request.getParameter("identif")));
        tempAssay.setIdentifString(request.getParameter("identifString"));


        tempAssay.setComment(getComment(request));

        tempAssay.setVisibleName(request.getParameter("assayId"));

        tempAssay.setProtocolFiles(getProtocolFileString().getContents(request));
        tempAssay.setDataFiles(getDataFileString().getContents(request));

        //copy group and creation info from the current assay
        Assay curAssay = getCurrentAssay();
        // Group, creator and dates are copied only when an assay is current. Otherwise the
        // temporary assay has none of them.
        if (curAssay != null) {
            tempAssay.setStudyGroup(curAssay.getStudyGroup());

            tempAssay.setCreator(curAssay.getCreator());
            tempAssay.setModifier(curAssay.getModifier());
            tempAssay.setCreateDate(curAssay.getCreateDate());
            tempAssay.setModifDate(curAssay.getModifDate());
        }

        if (newGroup) {
            tempStudyGroup.setIdentif(new Long(request.getParameter("sgIdentif")));
            tempStudyGroup.setIdentifString(request.getParameter("sgIdentifString"));
            tempStudyGroup.setComment(request.getParameter("sgComment"));
            tempStudyGroup.setVisibleName(request.getParameter("stgrId"));

            // A new group starts without protocol or data files.
            tempStudyGroup.setProtocolFiles(null);
            tempStudyGroup.setDataFiles(null);
        }

    }


    /**
     * Checks uploaded fields
     * 0 - ok, 1 - does not login, 2 - check errors for details
     */
    public int checkAssaysBatchUpload(RequestParser request, boolean newGroup) throws Exception {
        // Return codes: 0 means ok, 1 means no user, 2 means invalid fields.
        int rezult = 0;
        // The invalid-field state is cleared before any value is read, so the result reflects this
        // call only.
        clearInvalidFields();

        //check user
        if (currentUser == null) return 1;

        //temp
        tempAssay = new Assay();
        if (newGroup) {
            tempStudyGroup = new StudyGroup();

            //prime params
            tempStudyGroup.setVisibleName(request.getParameter("stgrId"));

            List paramList = getAllObjectsForTechnology(Parameter.class);
            Iterator iter = paramList.iterator();

            Class[] parameterTypes = new Class[]{String.class};
            while (iter.hasNext()) {
                Parameter param = (Parameter) iter.next();
                String valString = null;

                String fieldName = param.getStgrColumnNameF();
                if (fieldName != null && !fieldName.equals("")) {

                    valString = getParameterValue("sg_" + fieldName, param, request);

                    Object[] args = {valString};
                    Method methodd = StudyGroup.class.getMethod("set" + fieldName, parameterTypes);
                    methodd.invoke(tempStudyGroup, args);
                }
            }
        }

        if (isInvalidField()) rezult = 2;

        return rezult;
    }


    /**
     * Adds assays
     * 0 - ok, 1 - does not login, 2 - check errors for details
     */
    public int addBatchAssay(RequestParser request, boolean newGroup) throws Exception {
        int rezult = 0;
        boolean start = true;
        String batchId = null;
        // Local copy of newGroup that is switched off after the first saved assay, so the new
        // group is saved once and the group total grows by one, while later assays of the batch
        // reuse stGr.
        boolean thisNewGroup = newGroup;

        //check user
        if (currentUser == null) return 1;

        // Each assay takes currentMax as its number, which is then incremented. For example, a
        // start of 40 and three elements give 40, 41 and 42, each combined with the group's
        // sgIdentifString.
        int currentMax = getAssayMax();
        String curentStgrId = request.getParameter("sgIdentifString");


        List paramList = getAllObjectsForTechnology(Parameter.class);
        Class[] parameterTypes = new Class[]{String.class};

        StudyGroup stGr = currentStudyGroup;
        //case of new
        if (thisNewGroup) {
            tempStudyGroup = new StudyGroup();

            tempStudyGroup.setVisibleName(request.getParameter("stgrId"));
            tempStudyGroup.setIdentif(new Long(request.getParameter("sgIdentif")));
            tempStudyGroup.setIdentifString(request.getParameter("sgIdentifString"));
            tempStudyGroup.setTechnology(currentTechnology);
            tempStudyGroup.setCreateInfo(currentUser);
            tempStudyGroup.setComment(getComment(request));

            Iterator iter = paramList.iterator();
            while (iter.hasNext()) {
                Parameter param = (Parameter) iter.next();
                String valString = null;

                String fieldName = param.getStgrColumnNameF();
                if (fieldName != null && !fieldName.equals("")) {

                    valString = getParameterValue("sg_" + fieldName, param, request);

                    Object[] args = {valString};
                    Method methodd = StudyGroup.class.getMethod("set" + fieldName, parameterTypes);
                    methodd.invoke(tempStudyGroup, args);
                }
            }
            stGr = tempStudyGroup;
        }
        //end case of new

        //Start loop for assays
        BatchAnalyser analyser = getBatchAnalyser();
        analyser.startIterator();
        while (analyser.hasNextElement()) {
            //temp
            tempAssay = new Assay();

            Iterator iter = paramList.iterator();
            while (iter.hasNext()) {
                Parameter param = (Parameter) iter.next();
                String valString = null;

                String fieldName = param.getAssayColumnNameF();
                String sFieldName = param.getStgrColumnNameF();
                if (fieldName != null && !fieldName.equals("")
                        && sFieldName != null && !sFieldName.equals("")) {

                    // Only parameters with both an assay column and a group column are copied. The
                    // group getter must take no arguments and return a String, because of the cast
                    // below.
                    Method method = StudyGroup.class.getMethod("get" + sFieldName, null);
                    valString = (String) method.invoke(stGr, null);

                    Object[] args = {valString};
                    Method methodd = Assay.class.getMethod("set" + fieldName, parameterTypes);
                    methodd.invoke(tempAssay, args);
                }
            }
            tempAssay.setIdentif(new Long(currentMax));
            tempAssay.setIdentifString(Assay.makeIdentifString(curentStgrId, currentMax));
            currentMax++;

            // batchId is the identifString of the first element of the loop and is shared by every
            // assay of the batch. It is taken before the field check, so an invalid first element
            // still names the batch.
            if (start) {
                batchId = tempAssay.getIdentifString();
                start = false;
            }
            tempAssay.setBatchId(batchId);
            tempAssay.setTechnology(currentTechnology);

            tempAssay.setCreateInfo(currentUser);

            //Read next again
            analyser.nextElement(tempAssay);
            //checks fields
            if (isInvalidField()) {
                // An invalid element is not saved, but the loop goes on. The result is 2 even
                // though the valid elements before and after were committed.
                rezult = 2;
            } else {
                //try to save
                Transaction tx = null;
                try {
                    // Each assay has its own transaction. Assays committed before a failing one
                    // stay saved, and the exception is rethrown after the rollback.
                    tx = hibSess.beginTransaction();

                    // The new group is saved in the same transaction as the first assay, so if
                    // that assay fails, the group is rolled back with it.
                    if (thisNewGroup) hibSess.save(tempStudyGroup);

                    tempAssay.setStudyGroup(stGr);
                    hibSess.save(tempAssay);

                    //Process files
                    analyser.ProcessFiles(tempAssay);

                    //commit and increment assay total
                    tx.commit();

                    // Counters and the current assay change only after a successful commit.
                    vam.changeAssayTotal(1);
                    currentAssay = tempAssay;

                    if (thisNewGroup) {
                        thisNewGroup = false;
                        //increment group
                        currentStudyGroup = tempStudyGroup;
                        vgm.changeGroupTotal(1);
                    }

                } catch (Exception e) {
                    if (tx != null) tx.rollback();
                    throw e;
                }
            }
        }//end loop
        hibSess.close();

        resetTransactionObjects();
        return rezult;
    }


    /**
     * Imports assays
     * 0 - ok, 1 - does not login, 2 - check errors for details
     */
    public int importBatchAssay() throws Exception {
        int rezult = 0;
        boolean start = true;
        String batchId = null;

        //check user
        if (currentUser == null) return 1;

        List paramList = getAllObjectsForTechnology(Parameter.class);
        Class[] parameterTypes = new Class[]{String.class};

        //Start loop for assays
        BatchAnalyser analyser = getBatchAnalyser();
        analyser.startIterator();
        while (analyser.hasNextElement()) {
            //temp
            tempAssay = new Assay();

            tempAssay.setTechnology(currentTechnology);
            tempAssay.setCreateInfo(currentUser);


            //Read next again
            analyser.nextElement(tempAssay);
            //checks fields
            if (isInvalidField()) {
                rezult = 2;
            } else {
                // In an import, the group comes from the assay the analyser just filled, not from
                // the session's current group.
                StudyGroup stGr = tempAssay.getStudyGroup();

                //set missing fields in temp assay
                tempAssay.setIdentifFromString();
                Iterator iter = paramList.iterator();
                while (iter.hasNext()) {
                    Parameter param = (Parameter) iter.next();
                    String valString = null;

                    String fieldName = param.getAssayColumnNameF();
                    String sFieldName = param.getStgrColumnNameF();
                    if (fieldName != null && !fieldName.equals("")
                            && sFieldName != null && !sFieldName.equals("")) {

                        Method method = StudyGroup.class.getMethod("get" + sFieldName, null);
                        valString = (String) method.invoke(stGr, null);

                        Object[] args = {valString};
                        Method methodd = Assay.class.getMethod("set" + fieldName, parameterTypes);
                        methodd.invoke(tempAssay, args);
                    }
                }
                // Unlike addBatchAssay, the batch id is taken here only from the first element
                // that passed the check, because this block runs only in the else branch.
                if (start) {
                    batchId = tempAssay.getIdentifString();
                    start = false;
                }
                tempAssay.setBatchId(batchId);


                //try to save
                Transaction tx = null;
                try {
                    tx = hibSess.beginTransaction();

                    hibSess.save(tempAssay);

                    //Process files
                    analyser.ProcessFiles(tempAssay);

                    //commit and increment assay total
                    tx.commit();

                    vam.changeAssayTotal(1);

                    currentAssay = tempAssay;

                } catch (Exception e) {
                    if (tx != null) tx.rollback();
                    throw e;
                }
            }
        }//end loop
        hibSess.close();

        resetTransactionObjects();
        return rezult;
    }


    /**
     * Adds pending task 
     * @param pending
     * @param assay
     */
    public void addPendingTask(AssayPendingTask pending, Assay assay) {
        // No transaction is begun here. The save joins whatever transaction the caller has open.
        pending.setAssay(assay);
        pending.setBatchId(assay.getBatchId());
        pending.setCreateInfo(currentUser);
        hibSess.save(pending);
    }

    /**
     * Adds pending task
     * @param pending
     * @param study
     */
    public void addPendingTask(AssayPendingTask pending, StudyGroup study) {
        pending.setStudyGroup(study);
        pending.setBatchId(study.getBatchId());
        pending.setCreateInfo(currentUser);
        hibSess.save(pending);
    }


    /**
     * Delete pending task for assay
     * @param assay
     */
    public void deletePendingTask(Assay assay) {
        //Get pending tasks
        Query q = hibSess.createQuery("select myPen from AssayPendingTask as myPen where myPen.assay = '" + assay.getId().toString() + "'");

        //Delete
        List tasks = q.list();
        Iterator ait = tasks.iterator();
        while (ait.hasNext()) {
            AssayPendingTask task = (AssayPendingTask) ait.next();
            // Each matching task is deleted one by one through the session, inside the caller's
            // transaction.
            hibSess.delete(task);
        }
    }

    /**
     * Delete pending task for study group
     * @param study
     */
    public void deletePendingTask(StudyGroup study) {
        //Get pending tasks
        Query q = hibSess.createQuery("select myPen from AssayPendingTask as myPen where myPen.studyGroup = '" + study.getId().toString() + "'");

        //Delete
        List tasks = q.list();
        Iterator ait = tasks.iterator();
        while (ait.hasNext()) {
            AssayPendingTask task = (AssayPendingTask) ait.next();
            hibSess.delete(task);
        }
    }


    
    /**
     * AssaysBatchEdit
     */
    public boolean[] compareBatchAssays() throws Exception {

        if (currentUser == null || assayBatchArray == null) return null;

        Assay firstAssay = (Assay) getObjectById(Assay.class, assayBatchArray[0]);

        if (firstAssay == null) return null;

        // All 64 flags start true. Each further assay of the batch that loads is passed with this
        // array to compareWith against the first one, and ids that do not load are skipped.
        boolean[] batchBools = new boolean[64];
        for (int j = 0; j < 64; j++) {
            batchBools[j] = true;
        }

        for (int i = 1; i < assayBatchArray.length; i++) {
            Assay tmpAssay = (Assay) getObjectById(Assay.class, assayBatchArray[i]);
            if (tmpAssay != null) firstAssay.compareWith(batchBools, tmpAssay);
        }
        return batchBools;
    }


    /**
     * Checks uploaded fields. Stores in temporary assay
     * 0 - ok, 1 - does not login, 2 - check errors for details
     */
    public int checkAssaysBatchEdit(HttpServletRequest request) throws Exception {
        int rezult = 0;
        clearInvalidFields();

        //check user
        if (currentUser == null || assayBatchArray == null) return 1;

        // The first assay of the batch is the holder for the checked values. Fields that are not
        // supplied keep that assay's own values.
        tempAssay = (Assay) getObjectById(Assay.class, assayBatchArray[0]);
        if (tempAssay == null) return 1;


        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator iter = paramList.iterator();

        Class[] parameterTypes = new Class[]{String.class};
        while (iter.hasNext()) {
            Parameter param = (Parameter) iter.next();
            String valString = null;

            String fieldName = param.getAssayColumnNameF();
            if (fieldName != null && !fieldName.equals("")) {

                valString = getParameterValue0(fieldName, param, request);
                // A null value leaves that field of the assay unchanged, so only the fields
                // supplied by the request are overwritten.
                if (valString != null) {
                    Object[] args = {valString};
                    Method methodd = Assay.class.getMethod("set" + fieldName, parameterTypes);
                    methodd.invoke(tempAssay, args);
                }
            }
        }

        if (isInvalidField()) rezult = 2;

        return rezult;
    }


    /**
     * Updates assays of the batch
     * 0 - ok, 1 - does not login
     */
    public int updateBatchAssays(HttpServletRequest request) throws Exception {
        int rezult = 0;

        //check user
        if (currentUser == null || assayBatchArray == null) return 1;

        //loop in batch
        Transaction tx = null;
        try {
            List paramList = getAllObjectsForTechnology(Parameter.class);
            // All assays of the batch are updated in one transaction, so any exception rolls back
            // the whole batch. The session is closed in both outcomes.
            tx = hibSess.beginTransaction();

            for (int i = 0; i < assayBatchArray.length; i++) {
                Assay tmpAssay = (Assay) getObjectById(Assay.class, assayBatchArray[i]);
                if (tmpAssay != null) {

                    Iterator iter = paramList.iterator();
                    Class[] parameterTypes = new Class[]{String.class};
                    while (iter.hasNext()) {
                        Parameter param = (Parameter) iter.next();
                        String valString = null;

                        String fieldName = param.getAssayColumnNameF();
                        if (fieldName != null && !fieldName.equals("")) {

                            valString = getParameterValue0(fieldName, param, request);
                            if (valString != null) {
                                Object[] args = {valString};
                                Method methodd = Assay.class.getMethod("set" + fieldName, parameterTypes);
                                methodd.invoke(tmpAssay, args);
                            }
                        }
                    }
                    tmpAssay.setModifInfo(currentUser);
                    hibSess.update(tmpAssay);
                }
            }
            tx.commit();
        } catch (Exception e) {
            rezult = 1;
            if (tx != null) tx.rollback();
            throw e;
        } finally {
            hibSess.close();
        }

        return rezult;
    }


    /**
     * Aliquot of the temporary assay
     */
    public Long getTempAliquotId() throws Exception {
        return getTempAssay().getAliquot();

    }


    /**
     * Returns temp sysId
     */
    public String getTempSysId() {
        return tempSysId;
    }


    /**
     * Returns true to add another 
     */
    public boolean getTempMultiple() {
        return tempMultiple;
    }


    /**
     * Delete assay
     * returns 0, if ok
     */
    public int deleteAssay(String selfId) throws Exception {

        //check user
        if (currentUser == null) return 1;

        //get current
        Assay tmpAssay = getCurrentAssay();
        if (tmpAssay == null) return 1;

        // The delete goes ahead only when selfId equals the id of the current assay. Otherwise it
        // returns 1 without touching anything.
        if (!selfId.equals(tmpAssay.getId().toString())) return 1;

        Transaction tx = null;
        try {
            tx = hibSess.beginTransaction();

            //clear table AssayPendingTask
            if (tmpAssay.isPending() || tmpAssay.isFileError()) deletePendingTask(tmpAssay);

            hibSess.delete(tmpAssay);

            tx.commit();
            vam.changeAssayTotal(-1);
            //delete files
            String[] names = protocolFileString.getAllFileNames();
            if (names != null) deleteProtocolFile(names);
            names = dataFileString.getAllFileNames();
            if (names != null) deleteDataFile(names);

        } catch (Exception x) {
            if (tx != null) tx.rollback();
            throw x;
        } finally {
            // Whether the delete succeeds or fails, the session is closed, the transaction objects
            // are reset and no assay stays current.
            hibSess.close();
            resetTransactionObjects();
            currentAssay = null;
        }

        return 0;
    }


    /**
     * Sets current assay
     */
    public void setCurrentAssay(String assayId) throws Exception {
        currentAssay = (Assay) getObjectById(Assay.class, assayId);
        // Selecting an assay also selects its group. Selecting a group clears the assay, and
        // selecting a view clears both, so the current objects stay consistent from view down to
        // assay.
        if (currentAssay != null) currentStudyGroup = currentAssay.getStudyGroup();
    }


    /**
     * Sets current study group
     */
    public void setCurrentStudyGroup(String groupId) throws Exception {
        currentAssay = null;
        currentStudyGroup = (StudyGroup) getObjectById(StudyGroup.class, groupId);
    }


    /**
     * Sets current study view
     */
    public void setCurrentStudyView(String viewId) throws Exception {

        currentAssay = null;
        currentStudyGroup = null;
        currentStudyView = (StudyView) getObjectById(StudyView.class, viewId);
    }


}
