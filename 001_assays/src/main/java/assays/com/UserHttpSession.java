/*
 * Keeps the state of one browser session against the assay database. That state covers the
 * logged-in user and the rights granted to that user, the current technology, view, study group
 * and assay, list sorting, filters, batch selections, temporary upload files and form errors.
 * Database work goes through hibSess, which openHibSession or getAssaySess must open first. Most
 * save, update and delete methods close hibSess in finally, so it has to be reopened for each
 * request. Login fills sorted grantor arrays that the getGrantedRights overloads search, and the
 * form readers store errors in invalidFields as myMessage indexes that getFieldBackgr shows.
 */
package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayFieldname;
import assays.hibernate.AssayPendingTask;
import assays.hibernate.AssayTypeName;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.AssayVocabulName;
import assays.hibernate.DataType;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ProtocolType;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import assays.hibernate.UserGroupRights;
import assays.hibernate.VersionNumber;
import assays.hibernate.ViewStudyMembership;
import assays.hibernate.Vocabulary;
import assays.pri.WebappConfig;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

import samples.hibernate.AliquotMetaData;
import samples.hibernate.SampleMetaData;
import samples.hibernate.PersonMetaData;
import assays.hibernate.AssayPersistent;
import assays.hibernate.CommonParameter;
import assays.hibernate.ParameterType;
import assays.hibernate.TechnologyPersistent;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import javax.servlet.ServletContext;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import samples.hibernate.Dependency;
import samples.hibernate.Persistent;

public final class UserHttpSession {
	/**
	 * Servlet session this object belongs to. It is null when the object was built by the
	 * no-argument constructor; in that case getHttpSessId returns "NONE" and getRealPath has no
	 * context to ask.
	 */
	private HttpSession httpSess = null;
	/**
	 * Session id captured once at construction. It names the temporary upload files (bare in the
	 * technology directories, with ".par" and ".zip" in the work directory) and tags every log
	 * line. Sessions with different ids therefore write to different temp paths.
	 */
	private String httpSessId = null;
	/**
	 * Assay database session. openHibSession reopens it on demand and many write methods close it.
	 * updateUserIdentifiers, updateTechnologyIdentifiers and addTechnology replace it outright
	 * with a freshly opened one, because the save that ran just before them closed it.
	 */
	private Session hibSess = null;
	/**
	 * Samples database session, opened only when the configuration uses samples. getAllAliquots
	 * and the aliquot list helpers read it directly, so openSampleSession must have run first.
	 */
	private Session sampleSess = null;
	/**
	 * Upload target for a protocol file, named after the session id inside the technology protocol
	 * directory. renameTempFile moves it to its permanent name after a save, and
	 * resetTransactionObjects deletes it if it is still there.
	 */
	private File protocolTempFile = null;
	private File dataTempFile = null;
	/**
	 * Work-directory files for an uploaded parameter file and zip archive. A session has at most
	 * one of each, because the factory methods always build the same path from the session id.
	 */
	private File parameterTempFile = null;
	private File zipTempFile = null;
	/**
	 * File lists of the record being edited, built by newProtocolFileString and newDataFileString
	 * before a form is handled. Their getters throw message 12 ("Misuse of "Back" command") while
	 * they are null, which is the state resetTransactionObjects leaves behind.
	 */
	private FileString protocolFileString = null;
	private FileString dataFileString = null;
	/**
	 * Per-technology directories under the configured protocol and data roots. They are set at a
	 * single-technology login or by setCurrentTechnology. All temp, permanent and deleted file
	 * paths resolve against them.
	 */
	private File protTechnDirectory = null;
	private File dataTechnDirectory = null;
	/**
	 * Batch analyser of the current upload, created by newBatchAnalyser. The batch add and import
	 * methods iterate over it, and resetTransactionObjects drops it.
	 */
	private BatchAnalyser ban = null;
	/**
	 * Batch-edit modes and the checked record ids they act on. The study mode and the
	 * study-for-view mode share studyBatchArray, so resetting either one empties the selection of
	 * both.
	 */
	private boolean isAssayBatch = false;
	private String[] assayBatchArray = null;
	private boolean isStudyBatch = false;
	private boolean isStudyBatchForView = false;
	private String[] studyBatchArray = null;
	private boolean isViewBatch = false;
	/**
	 * Aliquot choices for creating several assays at once, each entry written as id, slash,
	 * visible name. addAssay uses the first entry and addAssayAdditional turns each later entry
	 * into another assay.
	 */
	private String[] additionalAliquots = null;
	private AssayUser currentUser = null;
	/**
	 * Parallel arrays filled at login. grantingOwners holds, in ascending order, the ids of users
	 * whose grants reach this user, the user itself included with level 3000. grantedRights holds
	 * the best level per id, and only the first grantingUserCount slots are valid.
	 */
	private int[] grantingOwners = null;
	private int[] grantedRights = null;
	private int grantingUserCount = 0;
	/**
	 * Same layout for grants made by user groups. The ids are sorted with the best level per
	 * group, and grantingGroupCount gives the number of valid entries; getGrantedGroupRights
	 * searches them.
	 */
	private int[] grantingGroups = null;
	private int[] grantedGroupRights = null;
	private int grantingGroupCount = 0;
	/**
	 * Number of TechnologyAccess rows found at login. A row without technology sets it to -100,
	 * which getTechnologyPrompter reads as access to all technologies and withTechnologies as
	 * "more than one".
	 */
	private int technolCount = 0;
	/**
	 * Parameter metadata of the current technology. It is rebuilt whenever the technology is
	 * chosen and dropped by resetCurrents.
	 */
	private MetadataManager mdm = null;
	/**
	 * List managers for assays, study groups and views. Filter and technology changes clear their
	 * values, and the add and delete methods move their totals by the number of records changed.
	 */
	private ViewAssayManager vam = null;
	private ViewGroupManager vgm = null;
	private ViewViewManager vvm = null;
	/**
	 * Records the user has navigated to. Choosing a higher level clears the lower ones: a view
	 * clears group and assay, a group clears the assay. setCurrentAssay also takes the group from
	 * the assay.
	 */
	private Technology currentTechnology = null;
	private StudyView currentStudyView = null;
	private StudyGroup currentStudyGroup = null;
	private Assay currentAssay = null;
	/**
	 * Records built from a form before they are saved or shown again. closeHibSession drops them,
	 * and getTempAssay throws message 12 when no temporary assay exists.
	 */
	private StudyView tempStudyView = null;
	private StudyGroup tempStudyGroup = null;
	private Assay tempAssay = null;
	/**
	 * sysId of the form last passed to saveAssay. tempMultiple is true when that id was "0", the
	 * value getObjectById treats as no record.
	 */
	private String tempSysId = null;
	private boolean tempMultiple = false;
	/**
	 * Sort property and direction for each list. true means ascending; the list queries append "
	 * desc" when the flag is false.
	 */
	private String viewSortCol = "identifString";
	private String groupSortCol = "identifString";
	private String assaySortCol = "identifString";
	private boolean viewSortDir = true;
	private boolean groupSortDir = true;
	private boolean assaySortDir = true;
	/**
	 * Errors of the last validation, mapping a field name to an index into myMessage. null means
	 * no error, so isInvalidField only tests for null.
	 */
	private HashMap invalidFields = null;
	/**
	 * Filter built from the search form. getAllGroups, getAllAssays and their count methods append
	 * its HQL fragments only while isFilter is true.
	 */
	private FilterObject filter = null;
	private HashMap filterValues = null;
	/**
	 * Aliquot search state. It holds the chosen values (dates under a field name plus "a" or "b",
	 * selections under a field name plus an id) and the HQL text that getAllAliquots runs while it
	 * is set.
	 */
	private HashMap aliquotFilterValues = null;
	private String aliquotSearchString = null;
	/**
	 * Error texts addressed by index. setInvalidFields stores the index and getFieldBackgr shows
	 * the text as a tooltip: for example 5 is the date message, 7 the number message and 10 the
	 * mandatory value message. Index 0 is empty.
	 */
	private final static String[] myMessage = {"", "Internal error",
			"Invalid or missing identifier", "Duplicate identifier in database",
			"Error while retrieving data", "Invalid or missing date",
			"You have read rights only", "Invalid or missing number",
			"(position mouse on highlighted field).",
			"Length of string exceeds 200 characters",
			"Mandatory value missing", "Invalid or missing time",
			"Misuse of \"Back\" command",
			"Length of comment exceeds 4000 characters"}
	;

	private ParameterGroup curParGr;

	private Parameter curpar;

	private ProtocolType prottyp;

	private DataType datatyp;

	private AssayTypeName bseType;

	private Vocabulary vocab;

	private AssayPendingTask peta;

	private AssayUserRights asur;

	private UserGroup ugroup;

	private UserGroupRights ugrig;

	private UserGroupMembership ugmem;

	private ViewStudyMembership vsmem;

	private PromptUtil promptUtil;

	private AssayFieldname assayFieldname;

	private DataExport dataExport;

	private XMLExport xmlExport;

	private XMLImport xmlImport;

	private VersionNumber versionNumber;

	private UserBrowser userBrowser;

	private ExportXML exportXML;

	private XMLExportTechnologyData xmlExportTechnologyData;

	private XMLTags xmlTags;

	private AssayVocabulName assayVocabulName;


	/**
	 * Top number
	 */
	private int topNum = 0;

	/**
	 * Default constructor; runs the component initialisation.
	 */
	public UserHttpSession() {
		// jbInit only creates the three list managers. A failure is printed, not thrown, and this
		// object never gets an HttpSession.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the topNum attribute
	 *
	 * @param val topNum
	 */

	public void setTopNum(int val) {
		// The value is stored as viewIdentif of new study views, and getAllViews and
		// getAllViewsCount list only views carrying it. makeStudyViewIdentif also passes it to
		// AssayVocabulName.getTopNamePrefix.
		this.topNum = val;
	}

	/**
	 * Gets the topNum attribute
	 *
	 * @return The topNum value
	 */
	public int getTopNum() {
		return this.topNum;
	}


	/**
	 * Sets the aliquotFilter attribute of the UserHttpSession object
	 *
	 * @param request set by a webbrowser
	 */
	public void setAliquotFilter(HttpServletRequest request) {
		// A fresh AliquotFilterObject parses the request and returns the value map. It also builds
		// the query text read on the next line, so both fields always describe the same search.
		AliquotFilterObject afo = new AliquotFilterObject();
		aliquotFilterValues = afo.setAliquotFilter(request);
		aliquotSearchString = afo.getAliquotString();
	}

	/**
	 * Removes all aliquot filter values and the aliquot search string.
	 */
	public void resetAliquotFilter() {
		aliquotFilterValues = null;
		aliquotSearchString = null;
	}

	/**
	 * Sets the filter attribute of the UserHttpSession object
	 *
	 * @param request set by a web browser
	 */
	public void setFilter(HttpServletRequest request) {
		// filterValues is taken from the same FilterObject, so isFilter and getFilterValue reflect
		// this request. The three list managers are cleared after the filter is replaced.
		filter = new FilterObject();
		filterValues = filter.setFilter(request);
		vvm.clearValues();
		vgm.clearValues();
		vam.clearValues();
	}

	/**
	 * Retrieves the filtervalue with the key in the argument.
	 *
	 * @param key either a technology identifier or one of the common
	 *            parameter names
	 * @return null if no filter is set or the key is not in the filtervalues table
	 */
	public String getFilterValue(String key) {
		String value = null;
		if (filterValues != null) {
			value = (String) filterValues.get(key);
		}
		return value;
	}

	/**
	 * Removes the filter and clears the values of the view managers.
	 */
	public void cancelFilter() {
		// filterValues is left as it was. isFilter still answers false because it tests filter
		// first, and setCurrentTechnology also nulls filterValues explicitly.
		filter = null;
		vvm.clearValues();
		vgm.clearValues();
		vam.clearValues();
	}


	/**
	 * Gets the filter attribute of the UserHttpSession object
	 *
	 * @return true if a filter with values is set
	 */
	public boolean isFilter() {
		// filterValues is only dereferenced once filter is known to be non-null; setFilter always
		// assigns both together.
		return filter != null && !filterValues.isEmpty();
	}

	/**
	 * Gets the identifiers of the assays selected for a batch
	 *
	 * @return the assay identifiers
	 */
	public List getAssayBatchArray() {
		// Arrays.asList wraps the array without copying, so the list cannot change size and
		// rejects a null array. The method must therefore only be called while a batch is
		// selected.
		return Arrays.asList(assayBatchArray);
	}

	/**
	 * Gets the identifiers of the study groups selected for a batch
	 *
	 * @return the study group identifiers
	 */
	public List getStudyBatchArray() {
		// Same wrapping as getAssayBatchArray, over the array shared by both study batch modes.
		return Arrays.asList(studyBatchArray);
	}

	/**
	 * Switches on the assay batch mode
	 */
	public void setAssayBatch() {
		isAssayBatch = true;
	}


	/**
	 * Switches on the study batch mode
	 */
	public void setStudyBatch() {
		isStudyBatch = true;
	}

	/**
	 * Switches on the study batch mode for a study view
	 */
	public void setStudyBatchForView() {
			isStudyBatchForView = true;
	}

	/**
	 * Takes the checked identifiers of the request into the assay batch array
	 *
	 * @param request set by a web browser
	 * @return true if not empty
	 */
	public boolean setAssayBatchList(HttpServletRequest request) {

		// Reads every ticked box named "check". getParameterValues returns null when none is
		// ticked; that yields false and leaves assayBatchArray null.
		assayBatchArray = request.getParameterValues("check");
		return (assayBatchArray != null && assayBatchArray.length > 0);
	}

	/**
	 * Takes the string array into the assay batch array
	 *
	 * @param array the identifiers of the selected assays
	 * @return true if not empty
	 */
	public boolean setAssayBatchList(String[] array) {
		// A null or empty array is stored as given and reported as false.
		assayBatchArray = array;
		return (assayBatchArray != null && assayBatchArray.length > 0);
	}

	/**
	 * Takes the checked identifiers of the request into the study batch array
	 *
	 * @param request set by a web browser
	 * @return true if not empty
	 */
	public boolean setStudyBatchList(HttpServletRequest request) {
		// Same rule as the assay version; the array is also the selection of the
		// study-batch-for-view mode.
		studyBatchArray = request.getParameterValues("check");
		return (studyBatchArray != null && studyBatchArray.length > 0);
	}

	/**
	 * Takes the string array into the study batch array
	 *
	 * @param array the identifiers of the selected study groups
	 * @return true if not empty
	 */
	public boolean setStudyBatchList(String array[]) {
		// Stores the array as given; false for null or empty.
		studyBatchArray = array;
		return (studyBatchArray != null && studyBatchArray.length > 0);
	}

	/**
	 * Retrieves the Assay with the first identifier of the assay batch.
	 *
	 * @return the first Assay of the batch, or null if the batch is empty
	 * @throws Exception if retrieval of the object fails
	 */
	public Assay getBatchAssay() throws Exception {
		// Only the first selected id is loaded. compareBatchAssays and checkAssaysBatchEdit also
		// treat that first record as the template for the whole batch.
		if (assayBatchArray == null || assayBatchArray.length == 0)
			return null;
		return (Assay) getObjectById(Assay.class, assayBatchArray[0]);
	}

	/**
	 * Retrieves the StudyGroup with the first identifier of the study batch.
	 *
	 * @return the first StudyGroup of the batch, or null if the batch is empty
	 * @throws Exception if retrieval of the object fails
	 */
	public StudyGroup getBatchStudy() throws Exception {
		// Loads the first selected study group through getObjectById, so hibSess must be open.
		if (studyBatchArray == null
				|| studyBatchArray.length == 0)
			return null;
		return (StudyGroup) getObjectById(StudyGroup.class,
				studyBatchArray[0]);
	}

	/**
	 * Clears the 'assayBatch' mode
	 */
	public void resetAssayBatch() {
		isAssayBatch = false;
		assayBatchArray = null;
	}

	/**
	 * Clears the 'studyBatch' mode
	 */
	public void resetStudyBatch() {
		// studyBatchArray is shared with the for-view mode, so this also empties that mode's
		// selection while leaving its flag as it was.
		isStudyBatch = false;
		studyBatchArray = null;
	}

	/**
	 * Clears the 'studyBatchForView' mode
	 */
	public void resetStudyBatchForView() {
		// Mirrors resetStudyBatch: the shared array is emptied, the study batch flag stays.
		isStudyBatchForView = false;
		studyBatchArray = null;
	}

	/**
	 * Gets the assayBatch attribute of the UserHttpSession object
	 *
	 * @return true if in assayBatch mode
	 */
	public boolean isAssayBatch() {
		return isAssayBatch;
	}

	/**
	 * Gets the studyBatch attribute of the UserHttpSession object
	 *
	 * @return true if in studyBatch mode
	 */
	public boolean isStudyBatch() {
		return isStudyBatch;
	}

	/**
	 * Gets the viewBatch attribute of the UserHttpSession object
	 *
	 * @return true if in viewBatch mode
	 */
	public boolean isViewBatch() {
		return isViewBatch;
	}

	/**
	 * Gets the studyBatchForView attribute of the UserHttpSession object
	 *
	 * @return true if in studyBatchForView mode
	 */
	public boolean isStudyBatchForView() {
		return isStudyBatchForView;
	}


	/**
	 * Gets the myMessage attribute of the UserHttpSession class
	 *
	 * @param messageNum position in the array of messages
	 * @return The myMessage value
	 */
	public static String getMyMessage(int messageNum) {
		// No bounds check is made; an index outside 0 to 13 throws ArrayIndexOutOfBoundsException.
		return myMessage[messageNum];
	}

	/**
	 * Loads the aliquot, sample and person metadata from the samples
	 * database, if samples are used.
	 */
	public static void init() {

		// Runs once per application rather than per session. It reads every aliquot, sample and
		// person metadata row through a short-lived samples session and hands the lists to the
		// static AliquotMetadataManager builders.
		if (WebappConfig.isUseSamples()) {
			Session samplSes = WebappConfig.getSamplesSessionFactory().openSession();
			List list = samplSes.createQuery("from " + AliquotMetaData.class.getName()).list();
			AliquotMetadataManager.buildAliquotData(list);
			list = samplSes.createQuery("from " + SampleMetaData.class.getName()).list();
			AliquotMetadataManager.buildSampleData(list);
			list = samplSes.createQuery("from " + PersonMetaData.class.getName()).list();
			AliquotMetadataManager.buildPersonData(list);

			samplSes.close();

		}
	}

	/**
	 * Closes the assay and samples session factories at the end of the application.
	 */
	public static void closeFactory() {
		WebappConfig.destroy();
	}

	/**
	 * Populates the metadata containers in a new Hibernate session.
	 *
	 * @throws HibernateException if session cannot be opened.
	 */


	public void buildMetaData() throws HibernateException {
		// Uses a session of its own and closes it, so the caller need not have hibSess open.
		// Afterwards hibSess points at that closed session, so openHibSession must run before
		// further database work.
		hibSess = WebappConfig.getAssaySessionFactory().openSession();
		buildMetaDataI();
		hibSess.close();
	}

	/**
	 * Populates the metadata containers.
	 * <p/>
	 * First, the common parameters of the current technology are loaded, then
	 * its parameters.
	 *
	 * @throws HibernateException if the queries fail.
	 */

	private void buildMetaDataI() throws HibernateException {
		// Needs hibSess open and a current technology. Both queries match the technology id
		// written into the text as a quoted literal, and all three build steps receive the same
		// two lists, common parameters first.
		Long technolId = getCurrentTechnologyId();
		mdm = new MetadataManager();
		List list1 = null;
		List list2 = null;
		list1 = hibSess.createQuery
				("from CommonParameter myP where myP.technology = '" + technolId + "'").list();

		list2 = hibSess.createQuery("from Parameter myP where myP.technology = '"
				+ technolId + "'").list();

		mdm.buildAssayData(list1, list2);
		mdm.buildStudyGroupData(list1, list2);
		mdm.buildStudyViewData(list1, list2);
	}

	/**
	 * Gets the metadataManager attribute of the UserHttpSession object
	 *
	 * @return The metadataManager
	 */
	public MetadataManager getMetadataManager() {
		return mdm;
	}

	/**
	 * Gets the viewLimit attribute of the UserHttpSession object
	 *
	 * @return The viewLimit value
	 */
	public int getViewLimit() {
		// Before login the configured limit applies; afterwards the user's own value, which
		// importSettings seeds from the same configured value at login. A limit of 0 or less
		// switches paging off in the list queries.
		return currentUser == null ? WebappConfig.getViewLimit() :
				currentUser.getViewLimit();
	}

	/**
	 * Gets the showFullId attribute of the UserHttpSession object
	 *
	 * @return The showFullId value
	 */
	public boolean showFullId() {
		return currentUser == null ? false : currentUser.isShowFullId();
	}

	/**
	 * Gets the useSamples setting of the configuration
	 *
	 * @return true if samples are used
	 */
	public static boolean useSamples() {
		return WebappConfig.isUseSamples();
	}

	/**
	 * Sets the sort column of the study views; the same column again
	 * toggles the sort direction.
	 *
	 * @param sortCol an attribute of objects of the Study View class.
	 */
	public void setViewSortCol(String sortCol) {
		// Example: the list starts on identifString ascending. Choosing identifString again makes
		// it descending and a third time ascending again. Choosing any other column switches to
		// that column ascending.
		if (viewSortCol.equals(sortCol)) {
			viewSortDir = !viewSortDir;
		} else {
			viewSortCol = sortCol;
			viewSortDir = true;
		}
	}

	/**
	 * Sets the sort column of the study groups; the same column again
	 * toggles the sort direction.
	 *
	 * @param sortCol an attribute of objects of the StudyGroup class.
	 */
	public void setGroupSortCol(String sortCol) {
		// Same toggling rule as setViewSortCol, applied to the study group list.
		if (groupSortCol.equals(sortCol)) {
			groupSortDir = !groupSortDir;
		} else {
			groupSortCol = sortCol;
			groupSortDir = true;
		}
	}

	/**
	 * Sets the sort column of the assays; the same column again
	 * toggles the sort direction.
	 *
	 * @param sortCol an attribute of objects of the Assay class.
	 */
	public void setAssaySortCol(String sortCol) {
		// Same toggling rule as setViewSortCol, applied to the assay list.
		if (assaySortCol.equals(sortCol)) {
			assaySortDir = !assaySortDir;
		} else {
			assaySortCol = sortCol;
			assaySortDir = true;
		}
	}

	/**
	 * Gets the viewSortId attribute of the UserHttpSession object
	 *
	 * @param sortCol view sort property
	 * @return The viewSortId value
	 */
	public String getViewSortId(String sortCol) {
		// Only the column that is currently sorted gets a direction marker: "normalu" while
		// ascending, "normalo" while descending. Every other column gets "normal".
		return !viewSortCol.equals(sortCol) ? "normal" :
				(viewSortDir ? "normalu" : "normalo");
	}

	/**
	 * Gets the groupSortId attribute of the UserHttpSession object
	 *
	 * @param sortCol study group sort property
	 * @return The groupSortId value
	 */
	public String getGroupSortId(String sortCol) {
		// Same marker rule for the study group list.
		return !groupSortCol.equals(sortCol) ? "normal" :
				(groupSortDir ? "normalu" : "normalo");
	}

	/**
	 * Gets the assaySortId attribute of the UserHttpSession object
	 *
	 * @param sortCol assay sort property
	 * @return The assaySortId value
	 */
	public String getAssaySortId(String sortCol) {
		// Same marker rule for the assay list.
		return !assaySortCol.equals(sortCol) ? "normal" :
				(assaySortDir ? "normalu" : "normalo");
	}


	/**
	 * Simple constructor.
	 *
	 * @param s the HTTP session
	 */
	public UserHttpSession(HttpSession s) {
		// The id is read once and kept, so temp file names and log lines do not need httpSess
		// again. The list managers receive this object to reach the session's queries.
		httpSess = s;
		httpSessId = s.getId();
		vam = new ViewAssayManager(this);
		vgm = new ViewGroupManager(this);
		vvm = new ViewViewManager(this);
	}

	/**
	 * Opens this user's Hibernate Session.
	 *
	 * @throws HibernateException if session cannot be opened.
	 */
	public void openHibSession()
			throws HibernateException {
		// An open session is reused and a missing or closed one is replaced. This is why each
		// request can call it after a write method has closed the session.
		if (hibSess == null || !hibSess.isOpen())
			hibSess = WebappConfig.getAssaySessionFactory().openSession();
	}

	/**
	 * Opens this user's samples Hibernate Session, if samples are used.
	 *
	 * @throws HibernateException if session cannot be opened.
	 */
	public void openSampleSession()
			throws HibernateException {
		// Does nothing when samples are switched off, leaving sampleSess null.
		if (WebappConfig.isUseSamples() &&
				            (sampleSess == null || !sampleSess.isOpen()))
			sampleSess = WebappConfig.getSamplesSessionFactory().openSession();
	}


	/**
	 * Closes this user's Hibernate Session.
	 */
	public void closeHibSession() {
		// Temporary view, group and assay are dropped together with the session. A failure to
		// close is logged under the session id and not rethrown.
		tempStudyView = null;
		tempStudyGroup = null;
		tempAssay = null;
		try {
			if (hibSess != null && hibSess.isOpen()) {
				hibSess.close();
			}
		} catch (Exception ex) {
			Util.writeLog("Close assay session", ex.getMessage(), httpSessId);
		}
	}

	/**
	 * Closes this user's assay and samples Hibernate Sessions.
	 */
	public void closeSampleSession() {
		// Closes the assay session as well as the samples one. Close failures are logged, not
		// thrown.
		try {
			if (hibSess != null && hibSess.isOpen()) {
				hibSess.close();
			}
			if (sampleSess != null && sampleSess.isOpen()) {
				sampleSess.close();
			}
		} catch (Exception ex) {
			Util.writeLog("Close sample session", ex.getMessage(), httpSessId);
		}
	}

	/**
	 * Closes the database sessions, writes the end of the session into the
	 * Access Log and resets the transaction objects.
	 *
	 * @param accessTime time written as the end of the session.
	 */
	public void destroySession(long accessTime) {
		// The order is: both database sessions close, the end of session is logged for a logged-in
		// user, then resetTransactionObjects deletes any temp files an unfinished upload left
		// behind.
		closeSampleSession();
		closeHibSession();

		if (currentUser != null)
			Util.writeAccessLog(currentUser.getVisibleName(),
					"End of session " + Util.truncateTime(accessTime),
					httpSessId);

		resetTransactionObjects();
	}


	/**
	 * Compares the version number stored in the database with the required one.
	 *
	 * @param dbVersion the version number required for the database.
	 * @return 'OK' if the numbers are equal, 'NOK' if no number is found in the
	 *         database, otherwise an error message
	 */
	public String checkDataBaseVersion(String dbVersion) {
		// Needs hibSess open, and only the first VersionNumber row counts. Example: required "5"
		// with stored 5 gives OK, stored 4 gives "Inappropriate db version 4", no row gives NOK,
		// and a query error returns the exception message. Every result except OK is logged with
		// the required and found versions, the latter "none" when no row was read.
		String result = "NOK";
		String actVers = "none";
		List list = null;
		try {
			list = getAllObjects(VersionNumber.class);
			if (list != null && list.size() > 0) {
				VersionNumber obj = (VersionNumber) list.get(0);
				actVers = obj.getVersionNumber().toString();
				if (dbVersion.equals(actVers)) {
					result = "OK";
				} else {
					result = "Inappropriate db version " + actVers;
				}
			}
		} catch (Exception ex) {
			result = ex.getMessage();
		}
		if (!result.equals("OK"))
			Util.writeLog(result, dbVersion, actVers);
		return result;
	}

	/**
	 * Logs a user in and collects the rights granted to him.
	 * <p/>
	 * If the user table is empty, the user is added as 'First user'; if
	 * user/password equal the configured second user, the user is added as
	 * 'Second user'.
	 *
	 * @param userName user login.
	 * @param pswwd    user password.
	 * @return -1: Invalid user/password; 0: no technology access; 1: Valid
	 *         user/password
	 * @throws Exception if the database queries fail.
	 */
	public int logIn(String userName, String pswwd)
			throws Exception {
		// Needs hibSess open. Everything from a previous login is cleared first, so a failed
		// attempt leaves no user in the session.
		resetCurrents();
		int answer = -1;

		// The password is compared in its criptString form, the same transformation both addUser
		// methods apply before storing one.
		if (pswwd != null && userName != null) {
			String pswd = Util.criptString(pswwd);
			Query q = hibSess.createQuery("from AssayUser user where user" +
					".loginName = :username and user.password = :pswd");

			q.setString("username", userName);
			q.setString("pswd", pswd);
			List list = q.list();
			// No match. If the user table is empty, this login creates the first user. Otherwise
			// it may create the configured second user, whose setting is login and password joined
			// by a slash. That setting is cleared afterwards, so it can be used once until
			// configured again.
			if (list.size() == 0) {
				q = hibSess.createQuery("select count(*) from  AssayUser");
				int count = ((Long) q.iterate().next()).intValue();
				if (count == 0) {
					currentUser = addUser("First user", userName, pswwd);
				} else {
					if (WebappConfig.getSecondUser() != null &&
							WebappConfig.getSecondUser().equals(userName + '/' + pswwd)) {
						currentUser = addUser("Second user", userName, pswwd);
						WebappConfig.setSecondUser(null);
					}
				}
			} else {
				currentUser = (AssayUser) list.get(0);
			}
			if (currentUser != null) {
				// Write administrators get 3000 for create, vocabulary and configuration and skip
				// the grant tables. Plain administrators start from 0, 1000 and 1000 before the
				// grants are read.
				currentUser.importSettings(WebappConfig.getViewLimit(), false);
				if (currentUser.isWriteAdministrator()) {
					currentUser.initializeRights(3000,
							3000, 3000);
				} else {
					if (currentUser.isAdministrator()) {
						currentUser.initializeRights(0,
								1000, 1000);
					}

					// Grants addressed to this user or to nobody (grantedTo null) are read. The
					// arrays get one slot more than there are rows, for the user's own id, which
					// is seeded with 3000 and can only be raised by the max rule below.
					q = hibSess.createQuery("from AssayUserRights rights where " +
							"rights.grantedTo = :current or rights.grantedTo is null");
					q.setLong("current", currentUser.getId());
					list = q.list();
					grantingUserCount = list.size() + 1;
					grantingOwners = new int[grantingUserCount];
					grantedRights = new int[grantingUserCount];
					grantingOwners[0] = currentUser.getId().intValue();
					grantedRights[0] = 3000;
					grantingUserCount = 1;

					// keeps the granting owners sorted, with the best rights of each owner
					Iterator useriter = list.iterator();
					// Example: user 5 receives grants from 7 (1000), 3 (2000) and 7 again (2000).
					// Start [5:3000]; 7 is larger, so it goes to the end: [5,7]. 3 is smaller than
					// 5, so 5 and 7 shift right and 3 takes slot 0. The second 7 matches slot 2
					// and raises it to 2000. Result [3:2000, 5:3000, 7:2000].
					while (useriter.hasNext()) {
						AssayUserRights obj =
								(AssayUserRights) useriter.next();
						int iOwner = (obj.getGrantedBy()).getId().intValue();
						int iRights = obj.getAccessRights();
						boolean toBe = true;
						int i = 0;
						while (i < grantingUserCount) {
							// Insertion point found: entries from i onward move one slot right.
							// There is room because the arrays were sized for every row plus one.
							if (iOwner < grantingOwners[i]) {
								for (int k = grantingUserCount; k > i; k--) {
									grantingOwners[k] = grantingOwners[k - 1];
									grantedRights[k] = grantedRights[k - 1];
								}
								break;
							}
							// Repeated grantor: the higher of the two levels is kept instead of
							// adding a second entry.
							if (iOwner == grantingOwners[i]) {
								toBe = false;
								if (iRights > grantedRights[i])
									grantedRights[i] = iRights;
								break;
							}
							i++;
						}
						if (toBe) {
							grantingUserCount++;
							grantingOwners[i] = iOwner;
							grantedRights[i] = iRights;
						}
					}

					// The join restricts grants to groups the user belongs to. A grant with
					// grantedTo null matches every membership row and can come back several times;
					// the insertion below merges the copies into one entry.
					q = hibSess.createQuery("select rights from UserGroupRights rights" +
							", UserGroupMembership memb where (memb.theUser = :current " +
							"and rights.grantedTo = memb.belongsTo) " +
							"or rights.grantedTo is null");
					q.setLong("current", currentUser.getId());
					list = q.list();
					// Unlike the owner arrays there is no seed entry; the count starts at 0 and
					// one slot is spare.
					grantingGroupCount = list.size() + 1;
					grantingGroups = new int[grantingGroupCount];
					grantedGroupRights = new int[grantingGroupCount];
					grantingGroupCount = 0;

					// keeps the granting groups sorted, with the best rights of each group
					Iterator groupiter = list.iterator();
					while (groupiter.hasNext()) {
						UserGroupRights obj =
								(UserGroupRights) groupiter.next();
						// Keyed by the id of the granting group, so getGrantedGroupRights can look
						// up a record's owner group. The same sorted insertion and max rule as for
						// owners apply.
						int iOwner = (obj.getGrantedBy()).getId().intValue();
						int iRights = obj.getAccessRights();
						boolean toBe = true;
						int i = 0;
						while (i < grantingGroupCount) {
							if (iOwner < grantingGroups[i]) {
								for (int k = grantingGroupCount; k > i; k--) {
									grantingGroups[k] = grantingGroups[k - 1];
									grantedGroupRights[k] =
											grantedGroupRights[k - 1];
								}
								break;
							}
							if (iOwner == grantingGroups[i]) {
								toBe = false;
								if (iRights > grantedGroupRights[i])
									grantedGroupRights[i] = iRights;
								break;
							}
							i++;
						}
						if (toBe) {
							grantingGroupCount++;
							grantingGroups[i] = iOwner;
							grantedGroupRights[i] = iRights;
						}
					}


					// Counts the user's technology rows. A row with no technology sets the count
					// to -100; each later row adds one, so the count stays negative unless more
					// than 100 rows follow it.
					q = hibSess.createQuery("from TechnologyAccess rights where " +
							"rights.user = :current");
					q.setLong("current", currentUser.getId());
					list = q.list();
					technolCount = 0;

					Technology technology = null;
					TechnologyAccess access = null;

					Iterator techniter = list.iterator();
					while (techniter.hasNext()) {
						access = (TechnologyAccess) techniter.next();
						technology = access.getTechnology();
						if (technology == null) {
							technolCount = -100;
						} else {
							technolCount++;
						}
					}

					// When the count is exactly 1, access and technology still hold the last row read,
					// which is the only technology the user can access. That technology becomes
					// current, its directories are created and its metadata is loaded.
					if (technolCount == 1 && access != null && technology != null) {
						currentTechnology = technology;

						String technDir = getTechnologyFtpDirectory();
						protTechnDirectory =
								new File(WebappConfig.getProtocolDirectory(),
										technDir);
						// File.mkdir creates only the last path level and its result is ignored.
						// An existing directory is accepted, but a missing configured root is not
						// created.
						protTechnDirectory.mkdir();
						dataTechnDirectory =
								new File(WebappConfig.getDataDirectory(), technDir);
						dataTechnDirectory.mkdir();

						// Metadata is built on the still-open hibSess. After that, the
						// technology's create, vocabulary and configuration levels replace those
						// set earlier.
						buildMetaDataI();
						currentUser.initializeRights(access.getCanCreateSGX(),
								access.getVocabularyAccess(), access.getConfigurationAccess());
					}
				}

				// Logged for every matching user, including a user refused just below.
				Util.writeAccessLog(currentUser.getVisibleName(),
						currentUser.getLoginName(), httpSessId);

				// A non-administrator without any technology row is refused: the result is 0 and
				// the user is cleared. Administrators pass with any count, and so does a negative
				// count.
				if (!currentUser.isAdministrator() && technolCount == 0) {
					answer = 0;
					currentUser = null;
				} else {
					answer = 1;
				}
			}
		}
		return answer;
	}

	/**
	 * Returns the best rights the given user has granted to the current user
	 *
	 * @param iGrantor identifier of the granting user
	 * @return the granted rights, 0 if none
	 */
	private int getGrantedRights(int iGrantor) {
		// Binary search over the first grantingUserCount ids. Example with ids [3,5,7]: for 7 it
		// checks slot 1 (5, too small), then slot 2 and returns that level. For 4 the bounds cross
		// and the result is 0. Before any login the count is 0 and every answer is 0.
		int mid = 0;
		int low = 0;
		int high = grantingUserCount - 1;

		while (low <= high) {
			mid = (low + high) >> 1;
			if (grantingOwners[mid] > iGrantor) {
				high = mid - 1;
			} else if (grantingOwners[mid] < iGrantor) {
				low = mid + 1;
			} else {
				return grantedRights[mid];
			}
		}
		return 0;
	}

	/**
	 * Returns the best rights the given user has granted to the groups of the
	 * current user
	 *
	 * @param iGrantor identifier of the granting user
	 * @return the granted group rights, 0 if none
	 */
	private int getGrantedGroupRights(int iGrantor) {
		// Same search over the group arrays. 0 means the group granted nothing to any group of
		// this user.
		int mid = 0;
		int low = 0;
		int high = grantingGroupCount - 1;

		while (low <= high) {
			mid = (low + high) >> 1;
			if (grantingGroups[mid] > iGrantor) {
				high = mid - 1;
			} else if (grantingGroups[mid] < iGrantor) {
				low = mid + 1;
			} else {
				return grantedGroupRights[mid];
			}
		}
		return 0;
	}

/** Class containing user-specific data and UI actions:
 * - partially processed data (sample and assay lists, filtered lists, etc);
 * - navigation parameters (database table view);
 */


  
  


  // Overall rights to a Study, calculated
  // basing on both "Owner user" and "Owner group" attributes
  public int getGrantedRights( StudyGroup grantor ) {
    // The result is the larger of the owner-based and the group-based level. A study without
    // owner, or any write-administrator session, counts as 3000 on the owner side. Example: owner
    // grants 1000 and owner group grants 2000, so the result is 2000.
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
    // Same rule as the StudyGroup overload, with owner and owner group passed directly; either may
    // be null.
    int userRights = 0;
    int groupRights = 0;
    if ( (own == null) || isWriteAdminSession() ) userRights = 3000;
    else userRights = getGrantedRights( own.getId().intValue() );
    if ( ownGroup != null ) groupRights = getGrantedGroupRights( ownGroup.getId().intValue() );
    return userRights>groupRights? userRights : groupRights;
  }

  /**
   * Takes the owner id as text. "0" means no owner and gives 3000, as does a write-administrator
   * session; any other text goes through Util.getInt and the owner search.
   */
  public int getGrantedRights( String grantor ) {
    int result = 0;
    if ( grantor.equals("0")  || isWriteAdminSession() ) result = 3000;
    else result = getGrantedRights( Util.getInt(grantor) );
    return result;
  }
  /**
   * Owner group id as text. "0" gives 0, unlike the owner variant, where "0" gives 3000.
   */
  public int getGrantedGroupRights( String grantor ) {
    int result = 0;
    if ( !grantor.equals("0") ) result =  getGrantedGroupRights( Util.getInt(grantor) );
    return result;
  }
  /**
   * For a logged-in user the end is logged and the configured logout procedure, if one is set,
   * runs. The state is cleared in every case and the result is always true.
   */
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
    // Reads the id from the live servlet session each time, unlike httpSessId, which was captured
    // at construction.
    return (httpSess==null)? "NONE" : httpSess.getId();
  }
  /**
   * The name goes straight into the HQL text, so callers pass entity names chosen in code. Needs
   * hibSess open.
   */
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
  
  /**
   * Samples-session variants; sampleSess must have been opened by openSampleSession.
   */
  public List getAllObjectsFromAliquots(Class cl) throws HibernateException{
    return sampleSess.createQuery("from "+cl.getName() ).list();  
  }
  
  public List getAllIdAndNamesFromAliquots(Class cl) throws HibernateException {
    // Each row is an Object array holding id and visible name, the shape getAliquotSearchPrompter
    // unpacks.
    return sampleSess.createQuery("select myObj.id, myObj.visibleName from "+cl.getName()+" myObj").list();
  }

  public List getAllAliquots() throws HibernateException {
    // With a search active, the query text comes from AliquotFilterObject, and the agea and ageb
    // dates are bound only when the filter holds them. Without a search, every aliquot's id and
    // name is listed. Both cases append an order by myAliquot, so the search text must use that
    // alias.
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
    // Rows are id and login name pairs ordered by login; objId marks the entry to preselect.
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
    // Without a current technology every row is returned; otherwise only rows of that technology.
    // Rows with no technology are excluded here and included by getAllObjectsForTechnologyAll.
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
    // A null technology selects the rows that belong to no technology, not all rows.
    // getObjectPrompterForTechnology uses this as the shared part of its two lists.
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
    // Example: with technology 4 current, the result is the rows of technology 4 plus the rows
    // without technology.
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
    // level 0 orders by the parameter group's view position and the parameter's view row, 1 by the
    // study group pair, and any other value by the assay pair. Needs a current technology, whose
    // id is written into the query.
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
    // Same ordering, with the technology id bound as a query parameter instead of taken from the
    // session.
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
    // The set holds the ids of all study groups in the view, so callers can test membership with a
    // hash lookup.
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
    // The page holds one technology's views whose viewIdentif equals topNum, ordered by the
    // current view sort. Paging applies only when the view limit is positive and startPosition is
    // not negative. Limit 20 with start 40 returns rows 41 to 60; start -1 returns all rows.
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
    // Counts the same set as getAllViews, without paging; count(*) comes back as a Long.
    String prefix = "select count(*) from StudyView as myView where myView.technology = '"+
      technologyId.toString()+"' and myView.viewIdentif = '"+
        String.valueOf( getTopNum() +"'");
    Query q = hibSess.createQuery( prefix );
    int count = ((Long) q.iterate().next()).intValue();
    return count;
  }
////////////////////////////////////////////////////////////////////////////////////////
  public List getAllGroups(Long technologyId, Long viewId, int startPosition) throws Exception {
    // Without a view, the groups of the technology are listed; with a view, only those linked to
    // it through ViewStudyMembership. An active filter appends its group condition before the
    // ordering. Paging follows the rule of getAllViews.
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
    // Builds the same conditions as getAllGroups, so the total matches the pages shown.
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
    // Three cases, tested in this order. An active filter lists matching assays of the whole
    // technology and ignores groupId. Without a group, all assays of the technology are listed
    // through their study group. Otherwise only the assays of that group are listed.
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
    // Mirrors the three cases of getAllAssays for the total.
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
    // Study groups the user owns, created or last modified, with no paging and no technology
    // restriction.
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
    // Assays are matched on creator and modifier only; they have no owner test here.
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
    // Pull-down source: every view of the technology ordered by identifier string, with no filter
    // or paging.
    return hibSess.createQuery("from StudyView obj "+
                               " where obj.technology = '"+technologyId.toString()+
                               "' order by obj.identifString").list();
  }
  /**
   * Same for study groups of the technology.
   */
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
    // The first list holds rows without technology; the second holds rows of the current
    // technology, or all rows when none is current. Both go to PromptUtil with the id to
    // preselect.
    List list1 = getAllObjectsForTechnology(cl, null);
    List list2 = getAllObjectsForTechnology(cl);
    return PromptUtil.getObjectPrompterFrom2Lists(list1, list2, objId);
  }
  
  public String getObjectPrompterForTechnologyAll(Class cl, Long objId) throws Exception {
    // One list holding the current technology's rows plus the shared ones.
    List list1 = getAllObjectsForTechnologyAll(cl);
    return PromptUtil.getObjectPrompterFromList(list1, objId);
  }
  
  public String getAliquotSearchPrompter(Class cl,String fieldName) throws Exception {
    // The select lists every row and is as tall as the row count. An option is preselected when
    // the aliquot filter holds the key "field name plus id". With a null list, only the closing
    // tags are written.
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
        Object[] obj = (Object[])iter.next();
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
    // Years only. The from and to inputs are named field name plus "ayear" and "byear" and are
    // prefilled from the dates stored under field name plus "a" and "b".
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
    // depTable is written into the query text, so isEntityName must accept it first; the server id
    // is bound as a parameter. A short-lived samples session is opened and closed here. Each
    // dependency's client becomes an option, and optional adds a leading entry with value 0.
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
    // Accepts dotted Java names only. Every character must be a dot or legal inside a Java
    // identifier, and the first must be able to start one. "a.b.Name" passes; an empty name fails,
    // as does one containing a space, quote or bracket, or starting with a digit or a dot.
    if ( name == null || name.length() == 0 ) return false;
    for ( int i = 0; i < name.length(); i++ ) {
      char c = name.charAt(i);
      if ( c != '.' && !Character.isJavaIdentifierPart(c) ) return false;
    }
    return Character.isJavaIdentifierStart( name.charAt(0) );
  }
  public String getUserPrompterTemp(String groupId, String userId) throws Exception {
    // Uses an assay session of its own, so it works while hibSess is closed. With a group id, only
    // that group's members are offered, with HTML-escaped login names and the given user selected.
    // Without one, every user is listed through PromptUtil.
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
        sb.append(obj.getId()).append("\">").append(Util.getHTMLString(obj.getLoginName()));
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


    public String getUserPrompter(String groupId,
                                  String userId,
                                  boolean disabled) throws Exception{
        // Same output as getUserPrompterTemp, but on hibSess, which must be open; disabled renders
        // the select inactive.
        StringBuffer sb = new StringBuffer();
        sb.append("<span id=\"ow_userDiv\">");
        sb.append("<select name=\"ow_user\"");
        if(disabled)
            sb.append(" disabled");
        sb.append(">\r\n");
        sb.append("<option value=\"\">--select value--");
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
                    sb.append("<option selected value=\"");
                else
                    sb.append("<option value=\"");
                sb.append(obj.getId()).append("\">").append(Util.getHTMLString(obj.getLoginName()));
            }
        } else {
            depList=getAllObjects(AssayUser.class); 
            sb.append(PromptUtil.getUserPrompterFromList(depList, objId));
        }
        sb.append("\r\n</select>");
        sb.append("</span>");
        return sb.toString();
    }

    public boolean addPersistentWithoutClose(AssayPersistent myObj, String name, String comment) throws Exception {
        // Stamps creator info, name and comment, then saves in a transaction of its own and leaves
        // hibSess open. addUser and getDefaultUserGroup rely on that open session. Returns false
        // and saves nothing when no user is logged in or the object is null; a failed save is
        // rolled back and rethrown.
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
        // Same as addPersistentWithoutClose, but hibSess is closed afterwards even on failure, so
        // the caller must reopen it before any further query.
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
        // Stamps modifier info and replaces name and comment before the update; the session is
        // closed afterwards. Follow-up work that needs the database, such as
        // updateUserIdentifiers, opens a new session.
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
        // Keeps name and comment and only stamps modifier info; the session is closed afterwards.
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
        // When several rows share the visible name, only the first counts; null when none matches.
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
        // A null technology searches the rows that belong to no technology, not all rows.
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
        // Finds a parameter by assay column name within one technology or, for null, among the
        // shared ones; returns the first match or null. The two following methods do the same for
        // study group and view column names.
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
        // null, empty text and "0" all mean no object and yield null; other text must parse as a
        // long or NumberFormatException is thrown. Hibernate's load returns a proxy rather than
        // null for an unknown id, and the missing row only surfaces when the proxy is first used.
        Object obj = null;
        if(sysId !=null && !sysId.equals("") && !sysId.equals("0")){
            Long id = new Long(sysId);
            obj = hibSess.load(cl, id);
        } 
        return obj;
    }

    public Object getObjectById(Class cl, Long sysId) throws Exception {
        // Long variant: only null yields null, so id 0 is loaded like any other.
        Object obj = null;
        if(sysId != null){
            obj = hibSess.load(cl, sysId);
        } 
        return obj;
    }

    public String getObjectNameById(Class cl, String sysId) throws Exception {
        // Only null and "0" yield null; other text is parsed as a long, and the record's visible
        // name is returned.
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
        // Here 0 counts as no object, unlike getObjectById with a Long.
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
        // Generic add for simple entities. The object comes from the class's no-argument
        // constructor and is saved only when the visname field holds non-blank text; the comment
        // is stored as sent.
        String visname=request.getParameter("visname");
        if(visname != null && !(visname.trim().equals(""))) {
                AssayPersistent tmpObj = (AssayPersistent) cl.newInstance();
                return addPersistent(tmpObj, visname, request.getParameter("comment"));
        }
        return false;
    }

    public boolean addTechnologyPersistent(Class cl, HttpServletRequest request) throws Exception
    {
        // Same as the generic add, with the new object tied to the current technology.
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
        // The record is found by the sysId field. A blank name leaves it untouched and returns
        // false.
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
        // Deletes in one transaction and closes the session. Dependent rows are not examined here.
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
      // Counts rows of cls whose field fld points at obj; fld is written into the query text. Any
      // error is swallowed and reported as 0.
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
      // True only when the count succeeds and is 0; an error gives false, so a failed check does
      // not report the object as unused.
      Long cnt = null;
      long objid = obj.getId();
      try {
      Query q = hibSess.createQuery("select count(*) from " +  cls.getName() +
                                       " obj where obj." + fld + "=:objid");
      q.setLong("objid", objid);
      cnt = (Long)q.iterate().next();
      } catch(Exception ex){ }
      return (cnt != null && cnt.intValue() == 0);
    }

    public boolean notProcessedByMe(Class cls, AssayUser obj){
      // True when no row of cls was created or last modified by the user; an error gives false.
      Long cnt = null;
      long userid = obj.getId();
      try {
        Query q = hibSess.createQuery("select count(*) from " +  cls.getName() +
                                   " obj where obj.creator=:creid or obj.modifier=:modid");
        q.setLong("creid", userid);
        q.setLong("modid", userid);
        cnt = (Long)q.iterate().next();
      } catch(Exception ex){ }
      return (cnt != null && cnt.intValue() == 0);
    }

    public int getStudyViewMax(){
      // Next number for a new view: the highest identif among views this user created in the
      // current technology, plus one. With no such view the max query yields null, the cast fails
      // inside the try and the result is 1; with 41 as the highest it is 42. Needs a logged-in
      // user and a current technology.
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
      // Returns 1 when the given user and technology ids equal the session's current ones,
      // otherwise 0.
      int result = 0;
      if(tId.equals(getCurrentTechnologyId()) &&
         uId.equals(getCurrentUserId()) &&
         (m <= m)){
         result = 1;      
      }
      return result;
    }

    public String makeStudyViewIdentif(int max){
      // Passes the topNum-based name prefix, the user's and the technology's id prefixes and the
      // number to StudyView.makeIdentifString, which fixes the format.
      String usr = currentUser.getIdPrefix();
      String techn = currentTechnology.getIdPrefix();
      return StudyView.makeIdentifString(AssayVocabulName.getTopNamePrefix(getTopNum()), usr, techn, max);
    }

    public int getStudyGroupMax(){
      // Same numbering as getStudyViewMax over study groups: no group gives 1, a highest of 41
      // gives 42.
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
      // Identifier from the user's and technology's prefixes and the number;
      // StudyGroup.makeIdentifString fixes the format.
      String usr = currentUser.getIdPrefix();
      String techn = currentTechnology.getIdPrefix();
      return StudyGroup.makeIdentifString(usr, techn, max);
    }

    public int getAssayMax(){
      // Numbers assays within the current study group. The result is 1 when no group is current or
      // the group has no assays, otherwise the highest identif plus one.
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
        // Creates a bootstrap account during login with administrative level 2000, placeholder
        // prefix and FTP directory, and the password in criptString form.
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
          // The first save gives the user an id. The user then becomes currentUser before the
          // default group is looked up, because creating that group goes through
          // addPersistentWithoutClose, which saves nothing without a logged-in user. The user is
          // also recorded as its own creator.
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
        // The membership is saved without closing, so hibSess stays open for the rest of logIn.
        UserGroupMembership tmpMemb = new UserGroupMembership();
        tmpMemb.setTheUser(tmpUser);
        tmpMemb.setBelongsTo(defaultGroupO);
        addPersistentWithoutClose(tmpMemb, "", "");
        return tmpUser;
    }

    public int addUser(HttpServletRequest request) throws Exception
    {
        // Result codes: 1 when nobody is logged in; 10 when name, id prefix or password is blank
        // or no default group was chosen; 0 after saving. The user is saved with the session kept
        // open, so the membership in the default group can follow; addPersistent closes the
        // session after that.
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
        // Same codes as addUser; 0 is also returned when sysId is empty or "0". When the id prefix
        // changes, the identifiers of the user's study groups and assays are rewritten afterwards
        // through updateUserIdentifiers.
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
            // A missing password field keeps the stored password; a present but blank one is
            // rejected. Before returning 10, the already changed user is evicted from hibSess so
            // those edits are not written by a later flush.
            String psswd=request.getParameter("password");
            if(psswd != null){
                psswd = psswd.trim();
                if(psswd.equals("")) {
                     hibSess.evict(tmpUser);
                     return 10;
                }
                tmpUser.setPassword(Util.criptString(psswd));
            }                    
            tmpUser.setFtpIsAllowed(Util.getInteger(request.getParameter("ftpAllow")));
            tmpUser.setFtpDirectory(request.getParameter("ftpDir"));
            String defaultGroup = request.getParameter("defaultgroup");
            UserGroup defaultGroupO = (UserGroup) getObjectById(UserGroup.class, defaultGroup);
            if(defaultGroupO == null) {
                hibSess.evict(tmpUser);
                return 10;
            }
            tmpUser.setDefaultUserGroup(defaultGroupO);
            boolean result = updatePersistent(tmpUser, visname, request.getParameter("comment"));
            if(result && flag)
               result = updateUserIdentifiers(tmpUser, oldPrefix, prefix);
        }
        return 0;
    }

    /**
     * Stores a grant of a level from one user to another. An empty or "0" id leaves that side
     * null. The receiver sees the level at the next login, when logIn rebuilds the grant arrays.
     */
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

/**
 * Bean that holds user login information for the duration of session and
 * has methods for setting up information about the user (from database
 * tables),and various information update methods.
 */


 // Hibernate session for database interaction

 // user (current)

// -----------------------------------------------------------------------------

    public boolean updateUserRights(HttpServletRequest request) throws Exception {

        // Replaces the level and both users of the grant named by sysId. Returns false when nobody
        // is logged in or sysId is empty or "0".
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

        // Group-to-group grant. logIn only reads grants to groups the user belongs to, or grants
        // with no receiver.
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

        // Sets the default flag of each default group to 0 in hibSess; the result is always false.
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

        // The first group flagged as default wins. When none exists, a group named "default group"
        // with flag 1 is created on the still-open session, which requires a logged-in user.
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

        // A default value above 0 first clears the flag of every existing group; then the new
        // group is added with the submitted value.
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

        // The default flag changes only when the form sends it; a positive value first clears the
        // flag everywhere else.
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

        // Removes every group rights row the group granted or received, then the group itself, all
        // in one transaction. Memberships are not touched here.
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

        // Links a user to a group; an id that is empty or "0" leaves that side null.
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

        // Each side changes only when its field is present in the request.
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

       // Codes: 1 when nobody is logged in or the old password does not match the stored
       // criptString form; 2 when the new one has fewer than 3 characters; 3 when the repetition
       // differs; 0 otherwise. Example: correct old password with new "ab" gives 2, even if the
       // repetition matches.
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

        // Saves the user's own settings. The user is reloaded, and the session's create,
        // vocabulary and configuration levels are copied onto the fresh object because they were
        // set on the old one. Administrators then receive their fixed levels again.
        if (currentUser == null)
            return false;

        AssayUser before = currentUser;
        currentUser = (AssayUser) getObjectById (AssayUser.class, getCurrentUserId());

        currentUser.importSettings(WebappConfig.getViewLimit(), false);
        // the reloaded user keeps the rights the session gave him
        currentUser.initializeRights(before.getCreateRights(), before.getVocabularyRights(), before.getConfigurationRights());

        if (currentUser.isWriteAdministrator()) {
            currentUser.initializeRights(3000, 3000, 3000);
        } else if (currentUser.isAdministrator()) {
            currentUser.initializeRights(0, 1000, 1000);
        }

        // Util.getInt turns the view limit text into a number, and only the text "true" enables
        // full identifiers. A null psswd keeps the stored password; any other value is stored in
        // criptString form.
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

        // Rewrites the user prefix in the identifiers of every study group and assay the user
        // created, in one new session and transaction. Only identifiers whose first "-" sits
        // directly after the old prefix change: with old "ABC" and new "XY", "ABC-0042" becomes
        // "XY-0042" while "ABCD-1" stays.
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

        // In one transaction, removes every rights row the user granted or received and every
        // group membership, then the user. Records the user created are not touched.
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

        // Grants a user access to a technology with create, vocabulary and configuration levels.
        // An empty or "0" technology id stores null, which logIn counts as all technologies and
        // setCurrentTechnology uses as the fallback row.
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

        // Replaces technology, user and all three levels of the access row named by sysId; false
        // when no row is named.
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

        // Codes: 10 when name or id prefix is blank, 1 when the save does nothing, 0 on success.
        // After the technology is saved, each common parameter without technology is copied into a
        // new row tied to it. This happens in a fresh session because addPersistent closed the old
        // one.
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


  public int updateTechnology(HttpServletRequest request) throws Exception
  {
    // Codes: 10 for a blank name or prefix, 1 when sysId is empty or "0", 0 otherwise. A changed
    // prefix is also rewritten in the identifiers of the technology's study groups and assays.
    String sysId = request.getParameter( "sysId" );
	String visname = request.getParameter( "visname" ).trim();
	if ( visname.equals("") ) return 10;
	String prefix = request.getParameter( "idPrefix" ).trim();
	if ( prefix.equals("") ) return 10;
    Technology tmpObj = (Technology)getObjectById
					( 
					  Technology.class,
					  sysId
					);
    if ( tmpObj != null )
	{
		String oldPrefix = tmpObj.getIdPrefix();
		boolean flag = !prefix.equals(oldPrefix);
		if ( flag ) tmpObj.setIdPrefix( prefix );
		tmpObj.setFtpDirectory( request.getParameter( "ftpDir" ) );
		tmpObj.setPublicX( Util.getInteger( request.getParameter( "public" ) ) );
		tmpObj.setShowViewLevelsX( Util.getInteger( request.getParameter( "showViewB" ) ) );
		boolean result = updatePersistent
        	(
         	  tmpObj,
          	  visname,
	  	request.getParameter("comment")
        	);
		if ( flag && result ) result = updateTechnologyIdentifiers(tmpObj,oldPrefix,prefix);
		return 0;
	}
	return 1;
  }

  // Replaces the technology prefix that follows the first '-' in the identifiers
  // of all study groups and assays of the given technology.
  public boolean updateTechnologyIdentifiers(Technology techn, String oldA, String newA ) throws Exception 
  {
        Query q = null;
        int oldL = oldA.length();
        newA.length();
        int k;
        Transaction tx = null;
	try 
	{
	   // A new session is opened because updatePersistent closed hibSess; all identifier changes
	   // commit together or roll back together.
	   hibSess = WebappConfig.getAssaySessionFactory().openSession();
	   tx = hibSess.beginTransaction();
	   q = hibSess.
	       createQuery
	       (
	          "select myStgr"
	         +" from StudyGroup as myStgr"
	         +" where myStgr.technology = '"+techn.getId().toString()+"'"
	       );
            List groups = q.list();
            Iterator groupIterator = groups.iterator();
	    while ( groupIterator.hasNext() )
	    { 
                StudyGroup stgr = (StudyGroup)groupIterator.next();
                String genId = stgr.getIdentifString();
		// k is the index just after the first "-". k greater than 1 excludes a missing dash (k
		// becomes 0) and a dash at position 0. Example: old "TEC" and new "TX" turn "ABC-TEC-7"
		// into "ABC-TX-7", while "ABC-TE" stays because the old prefix would run past its end.
		k = genId.indexOf('-')+1;
		if ( k>1 && k+oldL <= genId.length() 
		  && genId.substring(k,k+oldL).equals(oldA) ) 
		{ 
		    genId = genId.substring(0,k)+newA+genId.substring(k+oldL);
		    stgr.setIdentifString(genId);
		    hibSess.update(stgr);
		}
	    }
	    groups = null;
	    q = hibSess.
	        createQuery
	        (
	          "select myAssay"
	         +" from Assay as myAssay"
	         +" where myAssay.technology = '"+techn.getId().toString()+"'"
	        );
            List assays = q.list();
            Iterator assayIterator = assays.iterator();
            while ( assayIterator.hasNext() ) 
            {
                Assay assay = (Assay)assayIterator.next();
                String genId = assay.getIdentifString();
		k = genId.indexOf('-')+1;
		if ( k>1 && k+oldL <= genId.length() 
		  && genId.substring(k,k+oldL).equals(oldA) ) 
		{ 
		    genId = genId.substring(0,k)+newA+genId.substring(k+oldL);
		    assay.setIdentifString(genId);
		    hibSess.update(assay);
		}
	    }
	    assays = null;
            tx.commit();
        } 
	catch (Exception e) 
	{
        	if ( tx != null ) tx.rollback();
            	throw e;
        } 
	finally 
        {
            hibSess.close();
        }
	return true;
  }

  public boolean addParameterGroup(HttpServletRequest request) throws Exception
  {
     // Positions are parsed with Util.getInteger; getAllParametersSorted orders groups by them for
     // views, study groups and assays. A blank name returns false.
     String visname = request.getParameter( "visname" );
     String shortname = request.getParameter( "shortname" );
     String assayPosition = request.getParameter( "assayPosition" ); 
     String stgrPosition = request.getParameter( "stgrPosition" ); 
     String viewPosition = request.getParameter( "viewPosition" ); 
     if ( visname == null || visname.trim().equals("") ) return false;
     ParameterGroup tmpObj = (ParameterGroup)ParameterGroup.class.newInstance();
     tmpObj.setShortName( shortname );
     tmpObj.setAssayPosition( Util.getInteger( assayPosition ) );
     tmpObj.setStgrPosition( Util.getInteger( stgrPosition ) );
     tmpObj.setViewPosition( Util.getInteger( viewPosition ) );
     return addPersistent
     	(
      	  tmpObj,
      	  visname,
	  request.getParameter("comment")
     	);
  }

  public boolean updateParameterGroup(HttpServletRequest request) throws Exception
  {
     String sysId = request.getParameter( "sysId" );
     String visname = request.getParameter( "visname" );
     String shortname = request.getParameter( "shortname" );
     String assayPosition = request.getParameter( "assayPosition" ); 
     String stgrPosition = request.getParameter( "stgrPosition" ); 
     String viewPosition = request.getParameter( "viewPosition" ); 
     if ( visname == null || visname.trim().equals("") ) return false;
     ParameterGroup tmpObj = (ParameterGroup)getObjectById
                                             ( 
			  			       ParameterGroup.class,
						       sysId
						     );
     if ( tmpObj != null )
     {
     	tmpObj.setShortName( shortname );
     	tmpObj.setAssayPosition( Util.getInteger( assayPosition ) );
     	tmpObj.setStgrPosition( Util.getInteger( stgrPosition ) );
     	tmpObj.setViewPosition( Util.getInteger( viewPosition ) );
     	return updatePersistent
     	   (
      	     tmpObj,
      	     visname,
	     request.getParameter("comment")
     	   );
     }
     return false;
  }

  public boolean addParameterType(HttpServletRequest request, Technology techn) throws Exception
  {
     // The base type id must be numeric text or new Integer throws; it selects the branch taken in
     // getParameterValue and getParameterHTML. refTable names the vocabulary shown for table
     // values, and an empty or "0" id leaves it null.
     String visname = request.getParameter( "visname" );
     String typeId = request.getParameter( "type" ); 
     String display1 = request.getParameter( "display1" ); 
     String display2 = request.getParameter( "display2" ); 
     String refTable = request.getParameter( "refTable" ); 
     String popupName = request.getParameter( "popup" ); 
     if ( visname == null || visname.trim().equals("") ) return false;
     ParameterType tmpObj = (ParameterType)ParameterType.class.newInstance();
     Integer ptn = new Integer(typeId);
     tmpObj.setTechnology( techn );
     tmpObj.setBaseType( ptn ); 
     tmpObj.setDisplay1( Util.getInteger( display1 ) );
     tmpObj.setDisplay2( Util.getInteger( display2 ) );
     Vocabulary vocab = (Vocabulary)getObjectById
                                        ( 
			  		     Vocabulary.class,
						     refTable
						);
     tmpObj.setVocabulary( vocab );
     tmpObj.setPopupName( popupName );
     return addPersistent
     	      (
	        tmpObj,
      	        visname,
	        request.getParameter("comment")
	      );
  }

  public boolean updateParameterType(HttpServletRequest request) throws Exception
  {
     String sysId = request.getParameter( "sysId" );
     String typeId = request.getParameter( "type" ); 
     String visname = request.getParameter( "visname" );
     String display1 = request.getParameter( "display1" ); 
     String display2 = request.getParameter( "display2" ); 
     String refTable = request.getParameter( "refTable" ); 
     String popupName = request.getParameter( "popup" ); 
     if ( visname == null || visname.trim().equals("") ) return false;
     ParameterType tmpObj = (ParameterType)getObjectById
                                             ( 
			  			       ParameterType.class,
                   				       sysId
                 			             );
     if ( tmpObj != null )
     {
     	Integer ptn = new Integer(typeId);
     	tmpObj.setBaseType( ptn );
     	tmpObj.setDisplay1( Util.getInteger( display1 ) );
     	tmpObj.setDisplay2( Util.getInteger( display2 ) );
     	Vocabulary vocab = (Vocabulary)getObjectById
                                            ( 
			  		       Vocabulary.class,
						       refTable
						    );
     	tmpObj.setVocabulary(vocab);
     	tmpObj.setPopupName( popupName );
     	return updatePersistent
     	   (
      	     tmpObj,
      	     visname,
	     request.getParameter("comment")
     	   );
     }
     return false;
  }

  /**
   * Codes: 10 when the long name is blank, otherwise 1 or 0. Blank visible and upload names fall
   * back to the long name. Group and type come from their ids, and the column, sort and row
   * numbers place the parameter in the assay, study group and view forms and lists.
   */
  public int addParameter(HttpServletRequest request, Technology techn) throws Exception
  {
     String longname = request.getParameter( "longname" ).trim();
     if ( longname.equals("") ) return 10;
     String visname = request.getParameter( "visname" ).trim(); 
     if ( visname.equals("") ) visname = longname; 
     String uploadname = request.getParameter( "uploadname" ).trim(); 
     if ( uploadname.equals("") ) uploadname = longname;
     String groupId = request.getParameter( "group" ); 
     String typeId = request.getParameter( "type" ); 
     String required = request.getParameter( "required" ); 
     String showInr = request.getParameter( "rpshow" );
     Parameter tmpObj = (Parameter)Parameter.class.newInstance();
     if ( tmpObj != null ) 
     {
         tmpObj.setTechnology(techn);
     	 ParameterGroup group = (ParameterGroup)getObjectById
                                                  ( 
			  			          ParameterGroup.class,
						          groupId
						        );
     	 tmpObj.setParameterGroup(group);
     	 ParameterType type = (ParameterType)getObjectById
                                               ( 
			  			       ParameterType.class,
						        typeId
						       );
     	 tmpObj.setParameterType(type);
     	 tmpObj.setLongName( longname );
     	 tmpObj.setUploadName( uploadname );
     	 String ascolname = request.getParameter( "ascolname" ); 
     	 tmpObj.setAssayColumnName( ascolname );
     	 String sgcolname = request.getParameter( "sgcolname" );
     	 tmpObj.setStgrColumnName( sgcolname );
     	 String v1colname = request.getParameter( "v1colname" ); 
     	 tmpObj.setViewColumnName( v1colname );
     	 tmpObj.setRequiredX( Util.getInteger( required ) );
     	 String ascolnum = request.getParameter( "ascolnum" ); 
     	 tmpObj.setAssayViewColumnNumber( Util.getInteger( ascolnum ) );
     	 String assort = request.getParameter( "assort" ); 
     	 tmpObj.setAssaySortableX( Util.getInteger( assort ) );
     	 String sgcolnum = request.getParameter( "sgcolnum" ); 
     	 tmpObj.setStgrViewColumnNumber( Util.getInteger( sgcolnum ) );
     	 String sgsort = request.getParameter( "sgsort" ); 
     	 tmpObj.setStgrSortableX( Util.getInteger( sgsort ) );
     	 String v1colnum = request.getParameter( "v1colnum" ); 
     	 tmpObj.setViewViewColumnNumber( Util.getInteger( v1colnum ) );
     	 String v1sort = request.getParameter( "v1sort" ); 
     	 tmpObj.setViewSortableX( Util.getInteger( v1sort ) );
     	 String asrownum = request.getParameter( "asrownum" ); 
     	 tmpObj.setAssayRowNumber( Util.getInteger( asrownum ) );
     	 String sgrownum = request.getParameter( "sgrownum" ); 
     	 tmpObj.setStgrRowNumber( Util.getInteger( sgrownum ) );
     	 String v1rownum = request.getParameter( "v1rownum" ); 
     	 tmpObj.setViewRowNumber( Util.getInteger( v1rownum ) );
     	 tmpObj.setShowInFilterX( Util.getInteger( showInr ) );
	 addPersistent
	    	(
	    	  tmpObj,
      	    	  visname,
	    	  request.getParameter("comment")
		);
     	 return 0;
     }
     return 1;
  }

  /**
   * Unlike addParameter, a column name missing from the request keeps its stored value; every
   * other field is overwritten. Codes: 10 for a blank long name, 1 when sysId is empty or "0", 0
   * otherwise.
   */
  public int updateParameter(HttpServletRequest request) throws Exception
  {
     String sysId = request.getParameter( "sysId" );
     String longname = request.getParameter( "longname" ).trim();
     if ( longname.equals("") ) return 10;
     String visname = request.getParameter( "visname" ).trim(); 
     if ( visname.equals("") ) visname = longname; 
     String uploadname = request.getParameter( "uploadname" ).trim(); 
     if ( uploadname.equals("") ) uploadname = longname;
     String groupId = request.getParameter( "group" ); 
     String typeId = request.getParameter( "type" ); 
     String required = request.getParameter( "required" ); 
     String showInr = request.getParameter( "rpshow" );
     Parameter tmpObj = (Parameter)getObjectById
                                     ( 
			  	               Parameter.class,
                   				 sysId
                 			       );
     if ( tmpObj != null )
     {
     	ParameterGroup group = (ParameterGroup)getObjectById
                                                  ( 
			  			          ParameterGroup.class,
						          groupId
						        );
	tmpObj.setParameterGroup(group);
     	ParameterType type = (ParameterType)getObjectById
                                               ( 
			  			       ParameterType.class,
						        typeId
						       );
    	tmpObj.setParameterType(type);
     	tmpObj.setLongName( longname );
     	tmpObj.setUploadName( uploadname );
     	String ascolname = request.getParameter( "ascolname" ); 
	if ( ascolname != null ) tmpObj.setAssayColumnName( ascolname );
     	String sgcolname = request.getParameter( "sgcolname" );
	if ( sgcolname != null ) tmpObj.setStgrColumnName( sgcolname );
     	String v1colname = request.getParameter( "v1colname" ); 
	if ( v1colname != null ) tmpObj.setViewColumnName( v1colname );
     	tmpObj.setRequiredX( Util.getInteger( required ) );
     	String ascolnum = request.getParameter( "ascolnum" ); 
     	tmpObj.setAssayViewColumnNumber( Util.getInteger( ascolnum ) );
     	String assort = request.getParameter( "assort" ); 
     	tmpObj.setAssaySortableX( Util.getInteger( assort ) );
     	String sgcolnum = request.getParameter( "sgcolnum" ); 
     	tmpObj.setStgrViewColumnNumber( Util.getInteger( sgcolnum ) );
     	String sgsort = request.getParameter( "sgsort" ); 
     	tmpObj.setStgrSortableX( Util.getInteger( sgsort ) );
     	String v1colnum = request.getParameter( "v1colnum" ); 
     	tmpObj.setViewViewColumnNumber( Util.getInteger( v1colnum ) );
     	String v1sort = request.getParameter( "v1sort" ); 
     	tmpObj.setViewSortableX( Util.getInteger( v1sort ) );
     	String asrownum = request.getParameter( "asrownum" ); 
     	tmpObj.setAssayRowNumber( Util.getInteger( asrownum ) );
     	String sgrownum = request.getParameter( "sgrownum" ); 
     	tmpObj.setStgrRowNumber( Util.getInteger( sgrownum ) );
     	String v1rownum = request.getParameter( "v1rownum" ); 
     	tmpObj.setViewRowNumber( Util.getInteger( v1rownum ) );
     	tmpObj.setShowInFilterX( Util.getInteger( showInr ) );
	updatePersistent
	   (
	     tmpObj,
      	     visname,
	     request.getParameter("comment")
 	   );
     	return 0;
     }
     return 1;
  }

  /**
   * Common parameters carry no group, type, required flag or row numbers, and only the column
   * names that were sent are set. Codes as in addParameter.
   */
  public int addCommonParameter(HttpServletRequest request, Technology techn) throws Exception
  {
     String longname = request.getParameter( "longname" ).trim();
     if ( longname.equals("") ) return 10;
     String visname = request.getParameter( "visname" ).trim(); 
     if ( visname.equals("") ) visname = longname; 
     String uploadname = request.getParameter( "uploadname" ).trim(); 
     if ( uploadname.equals("") ) uploadname = longname;
     String showInr = request.getParameter( "rpshow" );
     CommonParameter tmpObj = (CommonParameter)CommonParameter.class.newInstance();
     if ( tmpObj != null ) 
     {
         tmpObj.setTechnology(techn);
     	 tmpObj.setLongName( longname );
     	 tmpObj.setUploadName( uploadname );
     	 String ascolname = request.getParameter( "ascolname" ); 
     	 if ( ascolname != null ) tmpObj.setAssayColumnName( ascolname );
     	 String sgcolname = request.getParameter( "sgcolname" );
     	 if ( sgcolname != null ) tmpObj.setStgrColumnName( sgcolname );
     	 String v1colname = request.getParameter( "v1colname" ); 
     	 if ( v1colname != null ) tmpObj.setViewColumnName( v1colname );
     	 String ascolnum = request.getParameter( "ascolnum" ); 
     	 tmpObj.setAssayViewColumnNumber( Util.getInteger( ascolnum ) );
     	 String assort = request.getParameter( "assort" ); 
     	 tmpObj.setAssaySortableX( Util.getInteger( assort ) );
     	 String sgcolnum = request.getParameter( "sgcolnum" ); 
     	 tmpObj.setStgrViewColumnNumber( Util.getInteger( sgcolnum ) );
     	 String sgsort = request.getParameter( "sgsort" ); 
     	 tmpObj.setStgrSortableX( Util.getInteger( sgsort ) );
     	 String v1colnum = request.getParameter( "v1colnum" ); 
     	 tmpObj.setViewViewColumnNumber( Util.getInteger( v1colnum ) );
     	 String v1sort = request.getParameter( "v1sort" ); 
     	 tmpObj.setViewSortableX( Util.getInteger( v1sort ) );
     	 tmpObj.setShowInFilterX( Util.getInteger( showInr ) );
	 addPersistent
	    	(
	    	  tmpObj,
      	    	  visname,
	    	  request.getParameter("comment")
		);
     	 return 0;
     }
     return 1;
  }

  /**
   * Same field rules as addCommonParameter, applied to the row named by sysId.
   */
  public int updateCommonParameter(HttpServletRequest request) throws Exception
  {
     String sysId = request.getParameter( "sysId" );
     String longname = request.getParameter( "longname" ).trim();
     if ( longname.equals("") ) return 10;
     String visname = request.getParameter( "visname" ).trim(); 
     if ( visname.equals("") ) visname = longname; 
     String uploadname = request.getParameter( "uploadname" ).trim(); 
     if ( uploadname.equals("") ) uploadname = longname;
     String showInr = request.getParameter( "rpshow" );
     CommonParameter tmpObj = (CommonParameter)getObjectById
                                     ( 
			  	               CommonParameter.class,
                   				 sysId
                 			       );
     if ( tmpObj != null )
     {
     	 tmpObj.setLongName( longname );
     	 tmpObj.setUploadName( uploadname );
     	 String ascolname = request.getParameter( "ascolname" ); 
	 if ( ascolname != null ) tmpObj.setAssayColumnName( ascolname );
     	 String sgcolname = request.getParameter( "sgcolname" );
	 if ( sgcolname != null ) tmpObj.setStgrColumnName( sgcolname );
     	 String v1colname = request.getParameter( "v1colname" ); 
	 if ( v1colname != null ) tmpObj.setViewColumnName( v1colname );
     	 String ascolnum = request.getParameter( "ascolnum" ); 
     	 tmpObj.setAssayViewColumnNumber( Util.getInteger( ascolnum ) );
     	 String assort = request.getParameter( "assort" ); 
     	 tmpObj.setAssaySortableX( Util.getInteger( assort ) );
     	 String sgcolnum = request.getParameter( "sgcolnum" ); 
     	 tmpObj.setStgrViewColumnNumber( Util.getInteger( sgcolnum ) );
     	 String sgsort = request.getParameter( "sgsort" ); 
     	 tmpObj.setStgrSortableX( Util.getInteger( sgsort ) );
     	 String v1colnum = request.getParameter( "v1colnum" ); 
     	 tmpObj.setViewViewColumnNumber( Util.getInteger( v1colnum ) );
     	 String v1sort = request.getParameter( "v1sort" ); 
     	 tmpObj.setViewSortableX( Util.getInteger( v1sort ) );
     	 tmpObj.setShowInFilterX( Util.getInteger( showInr ) );
	updatePersistent
	   (
	     tmpObj,
      	     visname,
	     request.getParameter("comment")
 	   );
     	return 0;
     }
     return 1;
  }

  public boolean addVocabulary(HttpServletRequest request, Technology techn) throws Exception
  {
     // A vocabulary belongs to the given technology; a blank name returns false.
     String visname = request.getParameter( "visname" ); 
     String longname = request.getParameter( "longname" ); 
     if ( visname == null || visname.trim().equals("") ) return false;
     Vocabulary tmpObj = (Vocabulary)Vocabulary.class.newInstance();
     tmpObj.setTechnology( techn );
     tmpObj.setLongName( longname );
     return addPersistent
     	      (
	        tmpObj,
      	        visname,
	        request.getParameter("comment")
	      );
  }

  public boolean updateVocabulary(HttpServletRequest request) throws Exception
  {
     String sysId = request.getParameter( "sysId" );
     String visname = request.getParameter( "visname" ); 
     String longname = request.getParameter( "longname" ); 
     if ( visname == null || visname.trim().equals("") ) return false;
     Vocabulary tmpObj = (Vocabulary)getObjectById
                             ( 
			  	     Vocabulary.class,
                   		     sysId
                 		   );
     if ( tmpObj != null )
     {
     	tmpObj.setLongName( longname );
     	return updatePersistent
     	   (
      	     tmpObj,
      	     visname,
	     request.getParameter("comment")
     	   );
     }
     return false;
  }

  private String getComment(RequestParser request)
  {
    String value = request.getParameter("comment");
    if (value != null)
    {
      if (value.length() > 4000)
        setInvalidFields("comment", 13);
    }
    return value;
  }

/**
 * This delegate is responsible for managing
 * data specific to the a single user behind
 * any particular HTTP session.
 * Most methods are responsible to perform the same
 * action for the user as it appears to them on the screen.
 */


	// Process membership for the view being edited
	public int ProcessStudyViewMembership(HttpServletRequest request,Long viewId)
										                             throws Exception {
        // Get only current selected studies (group ids)
        String[] studyArray = request.getParameterValues("check");
        // With nothing checked, the method returns 17 and changes nothing; the empty case is
        // logged.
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
        // Each row pairs the membership with its group id, so matching needs no further loading.
        Query query = hibSess.createQuery("select myMemb,myMemb.theGroup.id " +
          "from ViewStudyMembership myMemb where myMemb.theView = :vie");
        query.setLong("vie",viewId.longValue());
        // Example: the view holds groups 1, 2 and 3 and the form checks 2, 3 and 4. The loop
        // deletes the membership of 1 and removes 2 and 3 from the set, leaving only 4 to add, so
        // unchanged memberships keep their rows.
        List memberList = query.list();
        Transaction tx = null;
        try {
            tx = hibSess.beginTransaction();
            // Delete study groups from membership,which no longer presents in current selection
            for (int i = 0; i < memberList.size(); i++) {
                Object[] row = (Object[])memberList.get(i);
                Long  groupId = (Long)row[1];
                if (studyIds.contains(groupId)) {
                    studyIds.remove(groupId);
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
            // The session closes in every case, so the caller reopens it.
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
		// The refresh reloads the view from the database, so the delete acts on its stored state.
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
			// Files are removed only after the commit, so a rolled-back delete keeps them. Their
			// names come from the file strings built for this view before the call.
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
			// Whatever the outcome, the session closes and the view, group and assay selection is
			// cleared together with the temporary state.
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
		// Codes: 1 without a logged-in user; 2 when a field failed validation, in which case
		// nothing is saved and tempStudyView keeps the entered values for redisplay; 0 after
		// saving.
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
			// For each parameter of the technology with a view column, the form value under that
			// name is validated. The value is then passed as text to the StudyView method "set"
			// plus that name. A name without such a method makes getMethod throw
			// NoSuchMethodException.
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
		// identif must be numeric text, otherwise new Long throws.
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
				// The saved view becomes current with no group or assay below it. renameTempFile
				// runs after the commit because the permanent file names are derived from the new
				// id.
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
		// Codes as in addStudyView. 1 is also returned when no view is current or sysId differs
		// from it, which rejects a form that was built for another view.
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
		// Owner and owner group change only when the form names an id; empty or "0" keeps the
		// current ones.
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
				// Files marked for deletion are removed only after the commit has succeeded.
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
		// Same flow as addStudyView, using study group columns. The new group becomes current with
		// no assay, and its total rises by one.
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
		// Same checks and codes as updateStudyView, using study group columns.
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
		// The identifier comes from the form only while the stored one is empty, so once set it
		// stays fixed across edits.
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
		// The refresh reloads the group from the database before anything depending on it is read.
		hibSess.refresh(tmpGroup);
		// Get all assays dependent on group study
		List assayList = hibSess.createQuery("from Assay as myAssay "
                                                              + "where myAssay.studyGroup = "
                                                              +"'" + groupIds + "'").list();
		// Each assay's file names are collected before its deletion and removed only after the
		// commit. Assays in a pending or file-error state lose their pending tasks first. Then the
		// group's view memberships go by bulk delete, and finally the group itself.
		int assayCount = assayList.size();
		Object[] protocolFileNames = null;  // Lists for file names, which wold be deleted too
		Object[] dataFileNames = null;
 		Transaction tx = null;          // Transaction object
		int index = 0;                  // General use index
		try {
			tx = hibSess.beginTransaction();
			if (assayCount > 0) {       // deletes all assays dependent on this group
				protocolFileNames = new Object[assayCount];
				dataFileNames = new Object[assayCount];
				Iterator assayIterator = assayList.iterator();
				while (assayIterator.hasNext()) {
					Assay tmpAssay = (Assay)assayIterator.next();
					protocolFileNames[index] = FileString.getAllFileNames(2,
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
			hibSess.createQuery("delete from ViewStudyMembership where theGroup.id = :grp")
				.setLong("grp", tmpGroup.getId().longValue()).executeUpdate();  // its view memberships
			hibSess.delete(tmpGroup);  // Delete study group itself
			tx.commit();
			// Example: three assays deleted lower the assay total by 3 and the group total by 1,
			// after the files of assays and group are gone.
			for (int i = 0; i < assayCount; i++) {
				// Delete assay files
				String[] names = (String[])protocolFileNames[i];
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
		// Returns 1 without a logged-in user. Otherwise it clears the errors and prepares a new
		// temporary group, returning 2 only when errors exist.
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
        // Numbers new groups consecutively from getStudyGroupMax and stamps each with the
        // identifier of the first as batch id. Example: a highest of 41 gives 42, 43 and 44 for
        // three rows. Each valid row is saved and its files processed in its own transaction; an
        // exception rolls back that row and leaves the loop, while earlier rows stay saved.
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



  /* Session config variables */
  
    /**
     * Import batch study group data;
     * @throws Exception
     */
    public int importBatchStudyGroup() throws Exception {
      // Unlike addBatchStudyGroup, identifiers come from the file. The analyser fills the row
      // first and setIdentifFromString derives the number from it. Invalid rows are skipped with
      // result 2 while later rows are still saved.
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
          analyser.nextElement(tempStudyGroup);  // fills the identifier string first
          tempStudyGroup.setIdentifFromString();
          if (start) {
            batchId = tempStudyGroup.getIdentifString();
            start = false;
          }
          tempStudyGroup.setBatchId(batchId);
          tempStudyGroup.setTechnology(currentTechnology);
          tempStudyGroup.setCreateInfo(currentUser);
          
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
      
      // Returns null without user, selection or a loadable first record. The 64 flags start as
      // true, and the first study's compareWith receives the array once for every other selected
      // study; the array is returned as those calls left it.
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
      // Validates the batch form against the first selected study and writes the sent values into
      // it for redisplay; fields absent from the request are skipped. Codes: 1 for no user or no
      // selection, 2 for errors, 0 otherwise. Nothing is committed here.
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

            Method setter = StudyGroup.class.getMethod(
                     new StringBuffer().append("set").append(fieldName).toString(), 
                            paramTypes);        
            setter.invoke(tempStudyGroup,args);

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
      // Applies every sent value, owner and owner group to each selected study in a single
      // transaction, so either all updates commit or none do. Fields absent from the request keep
      // their stored values.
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

                Method setter = StudyGroup.class.getMethod(
                         new StringBuffer().append("set").append(fieldName).toString(), 
                                paramTypes);        
                setter.invoke(tmpStudy,args);

              }
            }
            
            //owner
            String ownerId = request.getParameter("ow_user");
            AssayUser owner = (AssayUser)getObjectById(AssayUser.class, ownerId);
            if (owner != null) {
              tmpStudy.setOwner(owner);
            }
            String groupId = request.getParameter("ow_group");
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

      // Codes follow myMessage: 2 (invalid or missing identifier) for blank text, 3 (duplicate
      // identifier) when the group already holds an assay with this identifier string, 0
      // otherwise. A null group skips the duplicate test.
      int rezult = 0;
      
      if (assayId == null || assayId.trim().equals("")) {
        return 2;
      }

      if (groupId != null) {
        Query q = hibSess.createQuery(
"select count(*) from Assay obj where obj.identifString = :assayId and obj.studyGroup = :sgId");
      q.setString("assayId", assayId);
      q.setLong("sgId", groupId.longValue());
      Long cnt = (Long)q.iterate().next();  // Hibernate 3 counts as Long
      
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

      // Returns the id of the study group in the current technology with that identifier string.
      // It returns null for blank text, no match or any error, including the case of no current
      // technology.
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

      // Without samples the answer is 0, meaning no lookup is needed. Otherwise a short-lived
      // samples session searches aliquots by visible name; the result is null for blank text, no
      // match or any error.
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
    
    
    /**
     * Sets the aliquot id on the assay when the name is found. Otherwise the aliquotId field is
     * flagged: 2 (invalid or missing identifier) for a blank or unknown name, 4 (error while
     * retrieving data) on a failure. Nothing happens when samples are off.
     */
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
      // Codes: 1 without user, 2 on errors (nothing saved), 0 after saving. With two or more
      // chosen aliquots the first supplies aliquot and name: {"12/A1", "15/B2"} gives this assay
      // aliquot 12 named A1, and addAssayAdditional creates another for 15. Otherwise the typed
      // aliquot name is checked against the samples database.
      int rezult = 0;
      clearInvalidFields();

      if (currentUser == null) {
        return 1;
      }

      tempAssay = new Assay();
      tempAssay.setVisibleName(request.getParameter("assayId"));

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
      
      tempAssay.setIdentif(new Long(request.getParameter("identif")));
      tempAssay.setIdentifString(request.getParameter("identifString"));
      
      StudyGroup stGr = currentStudyGroup;
      
      // With newGroup, the study group is built from sg_-prefixed fields and saved in the same
      // transaction as the assay; otherwise the assay joins the current group.
      if (newGroup) {
        tempStudyGroup = new StudyGroup();
        tempStudyGroup.setVisibleName(request.getParameter("stgrId"));
        tempStudyGroup.setIdentif(new Long(request.getParameter("sgIdentif")));
        tempStudyGroup.setIdentifString(request.getParameter("sgIdentifString"));
        tempStudyGroup.setTechnology(currentTechnology);
        tempStudyGroup.setCreateInfo(currentUser);
        tempStudyGroup.setComment(request.getParameter("sgComment"));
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
            Method setter = StudyGroup.class.getMethod(
               new StringBuffer().append("set").append(fieldName).toString(), 
                      paramTypes);        
            setter.invoke(tempStudyGroup,args);
          }
          }
          
          // A parameter with both a study group and an assay column takes the assay value from the
          // sg_ field when a new group is made, so both records receive the same value.
          fieldName = param.getAssayColumnNameF();
          if (fieldName == null || fieldName.equals("")) {
            continue;
          }
          
          if (!fromGroup) {
            value = getParameterValue(fieldName, param, request);//main
          }
          Object[] args = {value};
          
          Method setter = Assay.class.getMethod(
                   new StringBuffer().append("set").append(fieldName).toString(), 
                          paramTypes);        
          setter.invoke(tempAssay,args);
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
        
        // After the commit, the assay's files are placed, it becomes current together with its
        // group, and the remaining aliquots become further assays before the session closes.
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
      // Creates one assay per chosen aliquot after the first, numbered on from the current assay:
      // if that assay has identif 8, the next ones get 9, 10 and so on. Identifiers are built from
      // the group's identifier string. Form values are applied as for the first assay but without
      // file lists, and each assay is saved in its own transaction.
      int rezult = 0;
      
      int currentMax = currentAssay.getIdentif().intValue();
      String curentStgrId = currentStudyGroup.getIdentifString();
      
      if (additionalAliquots != null) {
      
      for (int i = 1; i < additionalAliquots.length; i++) {
      //assay for 2, 3 ...
      tempAssay = new Assay();
      tempAssay.setVisibleName(request.getParameter("assayId"));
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
          
          Method setter = Assay.class.getMethod(
                   new StringBuffer().append("set").append(fieldName).toString(), 
                          paramTypes);        
          setter.invoke(tempAssay,args);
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
      // Codes as in updateStudyView. The aliquot name is checked again, and the identifier comes
      // from the form only while the stored one is empty.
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
      String sysId = request.getParameter("sysId");
      if (! sysId.equals(tmpAssay.getId().toString())) {
        return 1;
      }
      
      tmpAssay.setVisibleName(request.getParameter("assayId"));
      
      String aliquotId = request.getParameter("aliquotId");
      checkAliquotId(aliquotId, tmpAssay);
      tmpAssay.setAliquotId(aliquotId);
      
      String identifString = tmpAssay.getIdentifString();
      //change identif only if it was empty at the time of creation
      if (identifString == null || identifString.equals("")) {
        tmpAssay.setIdentif(new Long(request.getParameter("identif")));
        tmpAssay.setIdentifString(request.getParameter("identifString"));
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
          
          Method setter = Assay.class.getMethod(
                   new StringBuffer().append("set").append(fieldName).toString(), 
                          paramTypes);        
          setter.invoke(tmpAssay,args);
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

/**
 * Functionalities of the application
 */


    //data








    //saves temporary
    //saveAssay
    //addBatchAssay




    /**
     * Saves assay in the temporary place
     */
    public void saveAssay(RequestParser request, boolean newGroup) throws Exception {

        // Keeps the form's values in tempAssay, and in tempStudyGroup for a new group, without
        // validation or saving, through getParameterValueForSave. A single typed aliquot is
        // recorded as the one entry "1/" plus its name, unless two or more aliquots are already
        // chosen.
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
                    Method setter = StudyGroup.class.getMethod("set" + fieldName, parameterTypes);
                    setter.invoke(tempStudyGroup, args);
                }
            }

            fieldName = param.getAssayColumnNameF();
            if (fieldName != null && !fieldName.equals("")) {

                if (!fromGroup) valString = getParameterValueForSave(fieldName, param, request);

                Object[] args = {valString};
                Method setter = Assay.class.getMethod("set" + fieldName, parameterTypes);
                setter.invoke(tempAssay, args);
            }
        }

        tempSysId = request.getParameter("sysId");
        tempMultiple = tempSysId.equals("0");

        String aliquotId = request.getParameter("aliquotId");
        if (additionalAliquots == null || additionalAliquots.length < 2) {
            setAdditionalAliquots("1/" + aliquotId);
        }
        tempAssay.setAliquotId(aliquotId);
        tempAssay.setIdentif(new Long(request.getParameter("identif")));
        tempAssay.setIdentifString(request.getParameter("identifString"));


        tempAssay.setComment(getComment(request));

        tempAssay.setVisibleName(request.getParameter("assayId"));

        tempAssay.setProtocolFiles(getProtocolFileString().getContents(request));
        tempAssay.setDataFiles(getDataFileString().getContents(request));

        //copy group and creation info from the current assay
        Assay curAssay = getCurrentAssay();
        // When an assay is current, its group and create and modify stamps are copied so that a
        // redisplay shows them.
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

            tempStudyGroup.setProtocolFiles(null);
            tempStudyGroup.setDataFiles(null);
        }

    }


    /**
     * Checks uploaded fields
     * 0 - ok, 1 - does not login, 2 - check errors for details
     */
    public int checkAssaysBatchUpload(RequestParser request, boolean newGroup) throws Exception {
        // Only the new study group's sg_ fields are validated here; assay values come later from
        // the batch file.
        int rezult = 0;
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
                    Method setter = StudyGroup.class.getMethod("set" + fieldName, parameterTypes);
                    setter.invoke(tempStudyGroup, args);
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
        // Numbers assays from getAssayMax: a highest of 7 gives 8, 9 and 10 for three rows.
        // Identifiers are built from the sgIdentifString field, and the first identifier serves as
        // batch id for all. A new group is saved together with the first valid assay only, and
        // thisNewGroup is switched off after that commit.
        int rezult = 0;
        boolean start = true;
        String batchId = null;
        boolean thisNewGroup = newGroup;

        //check user
        if (currentUser == null) return 1;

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
                    Method setter = StudyGroup.class.getMethod("set" + fieldName, parameterTypes);
                    setter.invoke(tempStudyGroup, args);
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
                // Parameters with both a group and an assay column are copied from the group's
                // getter into the assay before the analyser fills the row, and the analyser may
                // then set the same fields again.
                if (fieldName != null && !fieldName.equals("")
                        && sFieldName != null && !sFieldName.equals("")) {

                    Method method = StudyGroup.class.getMethod("get" + sFieldName, null);
                    valString = (String) method.invoke(stGr, null);

                    Object[] args = {valString};
                    Method setter = Assay.class.getMethod("set" + fieldName, parameterTypes);
                    setter.invoke(tempAssay, args);
                }
            }
            tempAssay.setIdentif(new Long(currentMax));
            tempAssay.setIdentifString(Assay.makeIdentifString(curentStgrId, currentMax));
            currentMax++;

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
                rezult = 2;
            } else {
                //try to save
                Transaction tx = null;
                try {
                    tx = hibSess.beginTransaction();

                    if (thisNewGroup) hibSess.save(tempStudyGroup);

                    tempAssay.setStudyGroup(stGr);
                    hibSess.save(tempAssay);

                    //Process files
                    analyser.ProcessFiles(tempAssay);

                    //commit and increment assay total
                    tx.commit();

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
        // Each row names its own study group. The analyser fills the assay including that group,
        // the number is derived from the identifier string, and shared parameter values are copied
        // from the group. Invalid rows are skipped with result 2.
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
                        Method setter = Assay.class.getMethod("set" + fieldName, parameterTypes);
                        setter.invoke(tempAssay, args);
                    }
                }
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
        // Saves in hibSess without beginning a transaction, so it depends on one the caller has
        // open. The batch id is copied from the assay.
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
        // Deletes inside the caller's transaction, as deleteAssay and deleteStudyGroup use it.
        Iterator ait = tasks.iterator();
        while (ait.hasNext()) {
            AssayPendingTask task = (AssayPendingTask) ait.next();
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

        // Same flag scheme as compareBatchStudies: 64 flags start true, and the first assay
        // compares itself with each other selected assay.
        if (currentUser == null || assayBatchArray == null) return null;

        Assay firstAssay = (Assay) getObjectById(Assay.class, assayBatchArray[0]);

        if (firstAssay == null) return null;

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
        // Validates the batch form against the first selected assay and writes the sent values
        // into it for redisplay; absent fields are skipped. Codes: 1 for no user or no selection,
        // 2 for errors, 0 otherwise.
        int rezult = 0;
        clearInvalidFields();

        //check user
        if (currentUser == null || assayBatchArray == null) return 1;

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
                if (valString != null) {
                    Object[] args = {valString};
                    Method setter = Assay.class.getMethod("set" + fieldName, parameterTypes);
                    setter.invoke(tempAssay, args);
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
        // One transaction for all selected assays, so either every update commits or none does.
        // Only fields present in the request change, and each assay receives the modifier stamp.
        int rezult = 0;

        //check user
        if (currentUser == null || assayBatchArray == null) return 1;

        //loop in batch
        Transaction tx = null;
        try {
            List paramList = getAllObjectsForTechnology(Parameter.class);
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
                                Method setter = Assay.class.getMethod("set" + fieldName, parameterTypes);
                                setter.invoke(tmpAssay, args);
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
        // Throws the message 12 text when no temporary assay exists.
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
        // Codes: 1 without user, without a current assay, or when selfId differs from its id; 0
        // after deleting. Pending tasks go first in the same transaction, files are removed after
        // the commit, and the assay total drops by 1.
        if (tmpAssay == null) return 1;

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
        // An empty or "0" id clears the current assay but leaves the current group.
        currentAssay = (Assay) getObjectById(Assay.class, assayId);
        if (currentAssay != null) currentStudyGroup = currentAssay.getStudyGroup();
    }


    /**
     * Sets current study group
     */
    public void setCurrentStudyGroup(String groupId) throws Exception {
        // Selecting a group drops the assay below it; the current view stays.
        currentAssay = null;
        currentStudyGroup = (StudyGroup) getObjectById(StudyGroup.class, groupId);
    }


    /**
     * Sets current study view
     */
    public void setCurrentStudyView(String viewId) throws Exception {

        // Selecting a view drops group and assay.
        currentAssay = null;
        currentStudyGroup = null;
        currentStudyView = (StudyView) getObjectById(StudyView.class, viewId);
    }

	
	
	
	
    	
	public void setCurrentTechnology(String technologyId) throws Exception {
		// Switching technology drops every filter, batch selection and list manager value, as well
		// as the current group and assay; the current view is not cleared here.
		cancelFilter();
		filterValues = null;
		resetAliquotFilter();
		resetAssayBatch();
		resetStudyBatch();
		resetStudyBatchForView();
		vam.clearValues();
		vgm.clearValues();
		vvm.clearValues();
		currentStudyGroup = null;
		currentAssay = null;
		currentTechnology = (Technology)getObjectById(Technology.class, technologyId);
		if (currentTechnology != null) {
			// Rights lookup order: write administrators get 3000 on all three. Otherwise an access
			// row for this technology applies, then a row with no technology, then 0, 1000 and
			// 1000 for administrators and 0, 0 and 0 for everyone else. A logged-in user is
			// required.
			if (currentUser.isWriteAdministrator()) {
				currentUser.initializeRights(3000, 3000, 3000);
			} else {
				Query q = hibSess.createQuery("from TechnologyAccess rights where "+
				  "rights.user = :current and rights.technology = :technol");
				q.setLong("current", currentUser.getId());
				q.setLong("technol", currentTechnology.getId());
				List list = q.list();
				if (list.size() > 0) {
					TechnologyAccess access = (TechnologyAccess)list.get(0);
					currentUser.initializeRights(access.getCanCreateSGX(), 
					  access.getVocabularyAccess(), access.getConfigurationAccess());
				} else {
					q = hibSess.createQuery("from TechnologyAccess rights where "+
					  "rights.user = :current and rights.technology is null");
					q.setLong("current", currentUser.getId());
					list = q.list();				
					if (list.size() > 0) {
						TechnologyAccess access = (TechnologyAccess)list.get(0);
						currentUser.initializeRights(access.getCanCreateSGX(), 
						  access.getVocabularyAccess(), access.getConfigurationAccess());
					} else if (currentUser.isAdministrator()) {
						currentUser.initializeRights(0, 1000, 1000);
					} else {
						currentUser.initializeRights(0, 0, 0);
					}
				}
			}
			// Creates the technology's protocol and data directories and reloads its parameter
			// metadata on hibSess, which must be open.
			String technDir = getTechnologyFtpDirectory();
			protTechnDirectory = new File(WebappConfig.getProtocolDirectory(), technDir);
			protTechnDirectory.mkdir();
			dataTechnDirectory = new File(WebappConfig.getDataDirectory(), technDir);
			dataTechnDirectory.mkdir();
			buildMetaDataI();
		}
	}
	
	public boolean withTechnologies() throws Exception {
		// True when a technology choice has to be offered: for administrators, and for users whose
		// count is not exactly one, including the negative count of an all-technologies row.
		return isAdminSession() || (technolCount != 1);
	}

	public String getTechnologyPrompter() throws Exception {
		// Administrators choose among all technologies. A negative count combines the access rows
		// with the full technology list; otherwise only the technologies of the access rows are
		// offered.
		if (isAdminSession()) {
		  return getObjectPrompter(Technology.class, null);
		} 
		Query q = hibSess.createQuery("from TechnologyAccess rights where "+
		  "rights.user = :current");
		q.setLong("current", currentUser.getId());
		List list1 = q.list();
		if (technolCount < 0) {
			List list2 = getAllObjects(Technology.class);
		  return PromptUtil.getTechnologyPrompterFromTechnologyList(list1, list2);
		} else {
		  return PromptUtil.getTechnologyPrompterFromAccessList(list1);
		}
	}	
	

	public Long getCurrentTechnologyId() {
		return (currentTechnology == null)? null: currentTechnology.getId();
	}

	public Long getCurrentStudyViewId() {
		return (currentStudyView == null)? null: currentStudyView.getId();
	}

	public StudyView getCurrentStudyView() {
		return currentStudyView;
	}

	public Long getCurrentStudyGroupId() {
		return (currentStudyGroup == null)? null: currentStudyGroup.getId();
	}
	
	public StudyGroup getCurrentStudyGroup() {
		return currentStudyGroup;
	}

	public Long getCurrentAssayId() {
		return (currentAssay == null)? null: currentAssay.getId();
	}
	
	public Assay getCurrentAssay() {
		return currentAssay;
	}

	public StudyView getTempStudyView() {
		return tempStudyView;
	}
	
	public StudyGroup getTempStudyGroup() {
		return tempStudyGroup;
	}
	
	public Assay getTempAssay() throws Exception {
		if (tempAssay == null) throw new Exception(getMyMessage(12));
		return tempAssay;
	}

	private boolean resetCurrents() {
		// Clears the user and everything derived from it, before login and at logout; sort
		// settings and the list managers stay as they are.
		resetTransactionObjects();
		mdm = null;
		currentAssay = null;
		currentStudyGroup = null;
		currentStudyView = null;
		currentTechnology = null;
		currentUser = null;
		resetAliquotFilter();
		resetAssayBatch();
		resetStudyBatch();
		return true;
	}

  private String getParameterValue0(String fieldName, Parameter param, 
    HttpServletRequest request) {
    // Batch-edit variant. A field missing from the request returns null, so the caller leaves that
    // field alone; only sent values are validated and assembled. A required field is flagged only
    // when it is sent empty.
    String value = request.getParameter(fieldName);
    ParameterType paramType = param.getParameterType();
    int baseType = paramType.getBaseType();
    int attribute1 = paramType.getAttribute1();
    if (value != null) {
      if (param.isRequired() && value.equals("")) {
        setInvalidFields(fieldName, 10);
      } else if (baseType == AssayTypeName.BIGSTRING) {
				if (value.length() > 200) setInvalidFields(fieldName, 9);
		  } else if (baseType == AssayTypeName.NUMBER) {
				if (! Util.checkIntegerValue(value)) setInvalidFields(fieldName, 7);
			} else if (baseType == AssayTypeName.FLOAT) {
				if (! Util.checkFloatValue(value)) setInvalidFields(fieldName, 7);
			} else if (baseType == AssayTypeName.FLOAT_ARRAY) {
        // Array values become one text with a comma after every element, empty slots kept: size 3
        // with inputs 1.5, empty and 2 gives "1.5,,2,". A bad element is flagged under its own
        // input name: the base name for the first element, base name plus index for the rest.
        StringBuffer floatBuf = new StringBuffer();
        if (value != null && (! value.equals(""))) {
          if (! Util.checkFloatValue(value)) setInvalidFields(fieldName, 7);
          floatBuf.append(value);
        }
		    floatBuf.append(',');
        for (int i=1; i<attribute1; i++) {
					value = request.getParameter(fieldName + i);
          if (value != null && (! value.equals(""))) {
            if (! Util.checkFloatValue(value)) {
              setInvalidFields(fieldName + i, 7);
            }
            floatBuf.append(value);
          }
		      floatBuf.append(',');
        }
        value = floatBuf.toString();
      } else if (baseType == AssayTypeName.NUMBER_ARRAY) {
        StringBuffer numberBuf = new StringBuffer();
        if (value != null && (! value.equals(""))) {
          if (! Util.checkIntegerValue(value)) setInvalidFields(fieldName, 7);
          numberBuf.append(value);
        }
		    numberBuf.append(',');
        for (int i=1; i<attribute1; i++) {
          value = request.getParameter(fieldName+i);
          if (value != null && (! value.equals(""))) {
            if (! Util.checkIntegerValue(value)) {
              setInvalidFields(fieldName+i, 7);
            }
            numberBuf.append(value);
          }
		      numberBuf.append(',');
        }
        value = numberBuf.toString();
      } else if (baseType == AssayTypeName.DATETIME) {
        // Dates have year, month, day, hour and minute, always five parts each followed by a
        // comma. Month and day are read when attribute1 exceeds 1, hour and minute when it exceeds
        // 2, and one-digit parts get a leading zero. Example with attribute1 3 and inputs 2005, 3,
        // 14, 9, 5: "2005,03,14,09,05,".
        StringBuffer dateBuf = new StringBuffer();
        boolean emptyFlag = true;
        if (value != null && (! value.equals(""))) {
          dateBuf.append(value);
          emptyFlag = false;
          if (! Util.checkInteger(value,1900,Util.getThisYear())) {
            setInvalidFields(fieldName, 5);
          }
        }
		    dateBuf.append(',');
				String prevname=null, fname=null;
        if (attribute1 > 1) {
          prevname = fieldName;
          fname = fieldName + "1";
          value = request.getParameter(fname);
          if (value != null && (! value.equals(""))) {
            // A part filled after an empty one flags the empty predecessor; an empty part after a
            // filled one flags itself. Both use message 5 (invalid or missing date).
            if (emptyFlag) setInvalidFields(prevname, 5);
            if (! Util.checkInteger(value,1,12)) {
              setInvalidFields(fname, 5);
            } else if (value.length() == 1) dateBuf.append('0');
            dateBuf.append(value);
            emptyFlag = false;
          } else if (! emptyFlag) setInvalidFields(fname, 5);
        }
		    dateBuf.append(',');
        if (attribute1 > 1) {
          prevname = fname;
          fname = fieldName + "2";
          value = request.getParameter(fname);
          if (value != null && (! value.equals(""))) {
            if (emptyFlag) setInvalidFields(prevname, 5);
            if (! Util.checkInteger(value,1,31)) {
              setInvalidFields(fname, 5);
            } else if (value.length() == 1) dateBuf.append('0');
            dateBuf.append(value);
            emptyFlag = false;
          } else if (! emptyFlag) setInvalidFields(fname, 5);
        }
		    dateBuf.append(',');
        if (attribute1 > 2) {
          prevname = fname;
          fname = fieldName + "3";
          value = request.getParameter(fname);
          if (value != null && (! value.equals(""))) {
            if (emptyFlag) setInvalidFields(prevname, 5);
            if (! Util.checkInteger(value,0,23)) {
              setInvalidFields(fname, 5);
            } else if (value.length() == 1) dateBuf.append('0');
            dateBuf.append(value);
            emptyFlag = false;
          } else if (! emptyFlag) setInvalidFields(fname, 5);
        }
		    dateBuf.append(',');
        if (attribute1 > 2) {
          prevname = fname;
          fname = fieldName + "4";
          value = request.getParameter(fname);
          if (value != null && (! value.equals(""))) {
            if (emptyFlag) setInvalidFields(prevname, 5);
            if (! Util.checkInteger(value,0,59)) {
              setInvalidFields(fname, 5);
            } else if (value.length() == 1) dateBuf.append('0');
            dateBuf.append(value);
            emptyFlag = false;
          } else if (! emptyFlag) setInvalidFields(fname, 5);
        }
		    dateBuf.append(',');
        value = dateBuf.toString();
      } else if (baseType == AssayTypeName.TIME) {
        // Time parts follow the bits of attribute1: 4 adds a first part that may be any integer, 2
        // a part from 0 to 59, 1 a last part from 0 to 59. Missing parts stay empty between the
        // three commas. The first present part is read from the base name, later parts from base
        // name plus 1 and 2. Example: attribute1 3 with inputs 10 and 20 gives ",10,20,".
        StringBuffer timeBuf = new StringBuffer();
				String fname = fieldName;
				int fieldNum = 0;
				if (attribute1 >= 4) {
					attribute1 -= 4;
					if (value != null && (! value.equals(""))) {
						timeBuf.append(value);
					  if (! Util.checkIntegerValue(value)) setInvalidFields(fname, 11);
          }
					value = request.getParameter(fname=fieldName+(++fieldNum));
				} 
				timeBuf.append(',');
        if (attribute1 >= 2) {
					attribute1 -= 2;
					if (value != null && (! value.equals(""))) {
						timeBuf.append(value);
      			// A part is flagged when it lies outside 0 to 59, or when it is the base field and
      			// not an integer.
      			if (fieldNum==0 && (! Util.checkIntegerValue(value)) || 
						  (! Util.checkInteger(value, 0, 59))) {
						  setInvalidFields(fname, 11);
					  }
          }
					value = request.getParameter(fname=fieldName+(++fieldNum));
				} 
				timeBuf.append(',');
        if (attribute1 >= 1 && (value != null) && (! value.equals(""))) {
					timeBuf.append(value);
					if (fieldNum==0 && (! Util.checkIntegerValue(value)) || 
					  (! Util.checkInteger(value, 0, 59))) {
					  setInvalidFields(fname, 11);
					}
        }
				timeBuf.append(',');
        value = timeBuf.toString();
      } 
    }
    return value;
  }

  private String getParameterValue(String fieldName, Parameter param, 
    RequestParser request) {
    // Form variant used by the add and update methods. A required field that is missing or empty
    // is flagged with 10 and returned unchanged, skipping all type handling. Otherwise the value
    // is checked and, for arrays, dates and times, assembled exactly as in getParameterValue0.
    String value = request.getParameter(fieldName);
    ParameterType paramType = param.getParameterType();
    int baseType = paramType.getBaseType();
    int attribute1 = paramType.getAttribute1();
    if (param.isRequired() && ((value == null) || value.equals(""))) {
			setInvalidFields(fieldName, 10);
    } else if (baseType == AssayTypeName.BIGSTRING) {
			if (value != null && value.length() > 200) setInvalidFields(fieldName, 9);
		} else if (baseType == AssayTypeName.NUMBER) {
			if (! Util.checkIntegerValue(value)) setInvalidFields(fieldName, 7);
		} else if (baseType == AssayTypeName.FLOAT) {
			if (! Util.checkFloatValue(value)) setInvalidFields(fieldName, 7);
		} else if (baseType == AssayTypeName.FLOAT_ARRAY) {
      StringBuffer floatBuf = new StringBuffer();
      if (value != null && (! value.equals(""))) {
				if (! Util.checkFloatValue(value)) setInvalidFields(fieldName, 7);
        floatBuf.append(value);
      }
		  floatBuf.append(',');
      for (int i=1; i<attribute1; i++) {
        value = request.getParameter(fieldName + i);
        if (value != null && (! value.equals(""))) {
				  if (! Util.checkFloatValue(value)) {
				    setInvalidFields(fieldName + i, 7);
          }
          floatBuf.append(value);
        }
		    floatBuf.append(',');
      }
      value = floatBuf.toString();
    } else if (baseType == AssayTypeName.NUMBER_ARRAY) {
      StringBuffer numberBuf = new StringBuffer();
      if (value != null && (! value.equals(""))) {
        if (! Util.checkIntegerValue(value)) {
          setInvalidFields(fieldName, 7);
        }
        numberBuf.append(value);
      }
		  numberBuf.append(',');
      for (int i=1; i<attribute1; i++) {
        value = request.getParameter(fieldName+i);
        if (value != null && (! value.equals(""))) {
				  if (! Util.checkIntegerValue(value)) {
				  	setInvalidFields(fieldName+i, 7);
          }
          numberBuf.append(value);
        }
		    numberBuf.append(',');
      }
      value = numberBuf.toString();
    } else if (baseType == AssayTypeName.DATETIME) {
      StringBuffer dateBuf = new StringBuffer();
      boolean emptyFlag = true;
      if (value != null && (! value.equals(""))) {
        dateBuf.append(value);
        emptyFlag = false;
        if (! Util.checkInteger(value,1900,Util.getThisYear())) {
          setInvalidFields(fieldName, 5);
        }
      }
		  dateBuf.append(',');
			String prevname=null, fname=null;
      if (attribute1 > 1) {
        prevname = fieldName;
        fname = fieldName+"1";
        value = request.getParameter(fname);
        if (value != null && (! value.equals(""))) {
				  if (emptyFlag) setInvalidFields(prevname, 5);
				  if (! Util.checkInteger(value,1,12)) {
            setInvalidFields(fname, 5);
				  } else if (value.length() == 1) dateBuf.append('0');
          dateBuf.append(value);
          emptyFlag = false;
        } else if (! emptyFlag) setInvalidFields(fname, 5);
      }
		  dateBuf.append(',');
      if (attribute1 > 1) {
        prevname = fname;
        fname = fieldName+"2";
        value = request.getParameter(fname);
        if (value != null && (! value.equals(""))) {
				  if (emptyFlag) setInvalidFields(prevname, 5);
				  if (! Util.checkInteger(value,1,31)) {
            setInvalidFields(fname, 5);
				  } else if (value.length() == 1) dateBuf.append('0');
          dateBuf.append(value);
          emptyFlag = false;
        } else if (! emptyFlag) setInvalidFields(fname, 5);
      }
		  dateBuf.append(',');
      if (attribute1 > 2) {
        prevname = fname;
        fname = fieldName+"3";
        value = request.getParameter(fname);
        if (value != null && (! value.equals(""))) {
				  if (emptyFlag) setInvalidFields(prevname, 5);
				  if (! Util.checkInteger(value,0,23)) {
            setInvalidFields(fname, 5);
				  } else if (value.length() == 1) dateBuf.append('0');
          dateBuf.append(value);
          emptyFlag = false;
        } else if (! emptyFlag) setInvalidFields(fname, 5);
      }
		  dateBuf.append(',');
      if (attribute1 > 2) {
        prevname = fname;
        fname = fieldName+"4";
        value = request.getParameter(fname);
        if (value != null && (! value.equals(""))) {
				  if (emptyFlag) setInvalidFields(prevname, 5);
				  if (! Util.checkInteger(value,0,59)) {
            setInvalidFields(fname, 5);
				  } else if (value.length() == 1) dateBuf.append('0');
          dateBuf.append(value);
          emptyFlag = false;
        } else if (! emptyFlag) setInvalidFields(fname, 5);
      }
		  dateBuf.append(',');
      value = dateBuf.toString();
    } else if (baseType == AssayTypeName.TIME) {
      StringBuffer timeBuf = new StringBuffer();
			int fieldNum = 0;
			String fname = fieldName;
		  if (attribute1 >= 4) {
				attribute1 -= 4;
				if (value != null && (! value.equals(""))) {
					timeBuf.append(value);
					if (! Util.checkIntegerValue(value)) {
              setInvalidFields(fname, 11);
          }
        }
				value = request.getParameter(fname=fieldName+(++fieldNum));
			} 
			timeBuf.append(',');
      if (attribute1 >= 2) {
				attribute1 -= 2;
				if (value != null && (! value.equals(""))) {
					timeBuf.append(value);
  				if (fieldNum==0 && (! Util.checkIntegerValue(value)) || 
					  (! Util.checkInteger(value, 0, 59))) {
					  setInvalidFields(fname, 11);
				  }
        }
				value = request.getParameter(fname=fieldName+(++fieldNum));
			} 
			timeBuf.append(',');
      if (attribute1 >= 1 && (value != null) && (! value.equals(""))) {
				timeBuf.append(value);
				if (fieldNum==0 && (! Util.checkIntegerValue(value)) || 
				  (! Util.checkInteger(value, 0, 59))) {
				  setInvalidFields(fname, 11);
				}
      }
			timeBuf.append(',');
      value = timeBuf.toString();
    } 
    return value;
  }

  private String getParameterValueForSave(String fieldName, Parameter param,
    RequestParser request) {
    // Builds the same comma-joined shapes without any check or zero padding, so saveAssay keeps
    // what was typed; other types come back as sent. Example: date parts 2005 and 3 with
    // attribute1 2 give "2005,3,,,,".
    String value = request.getParameter(fieldName);
    ParameterType paramType = param.getParameterType();
    int baseType = paramType.getBaseType();
    int attribute1 = paramType.getAttribute1();
    if (baseType == AssayTypeName.DATETIME) {
      StringBuffer dateBuf = new StringBuffer();
      if (value != null && (! value.equals(""))) {
        dateBuf.append(value);
      }
		  dateBuf.append(',');
      if (attribute1 > 1) {
        value = request.getParameter(fieldName+"1");
        if (value != null && (! value.equals(""))) {
          dateBuf.append(value);
        }
      }
		  dateBuf.append(',');
      if (attribute1 > 1) {
        value = request.getParameter(fieldName+"2");
        if (value != null && (! value.equals(""))) {
          dateBuf.append(value);
        }
      }
		  dateBuf.append(',');
      if (attribute1 > 2) {
        value = request.getParameter(fieldName+"3");
        if (value != null && (! value.equals(""))) {
          dateBuf.append(value);
        }
      }
		  dateBuf.append(',');
      if (attribute1 > 2) {
        value = request.getParameter(fieldName+"4");
        if (value != null && (! value.equals(""))) {
          dateBuf.append(value);
        }
      }
		  dateBuf.append(',');
      value = dateBuf.toString();
    } else if (baseType == AssayTypeName.TIME) {
      StringBuffer timeBuf = new StringBuffer();
			int fieldNum = 0;
		  if (attribute1 >= 4) {
				attribute1 -= 4;
				if (value != null && (! value.equals(""))) {
					timeBuf.append(value);
        }
				value = request.getParameter(fieldName+(++fieldNum));
			} 
			timeBuf.append(',');
      if (attribute1 >= 2) {
				attribute1 -= 2;
				if (value != null && (! value.equals(""))) {
					timeBuf.append(value);
        }
				value = request.getParameter(fieldName+(++fieldNum));
			} 
			timeBuf.append(',');
      if (attribute1 >= 1) {
	        if (value != null && (! value.equals(""))) {
						timeBuf.append(value);
        } 
      }
			timeBuf.append(',');
      value = timeBuf.toString();
    } else if (baseType == AssayTypeName.FLOAT_ARRAY || 	
			  baseType == AssayTypeName.NUMBER_ARRAY) {
      StringBuffer floatBuf = new StringBuffer();
      if (value != null && (! value.equals(""))) {
        floatBuf.append(value);
      }
		  floatBuf.append(',');
      for (int i=1; i<attribute1; i++) {
        value = request.getParameter(fieldName + i);
        if (value != null && (! value.equals(""))) {
          floatBuf.append(value);
        }
		    floatBuf.append(',');
      }
      value = floatBuf.toString();
    } 
    return value;
  }

// contains all user information for a http session


    // the httpSession this object belongs to
    // the id of this http session as a HttpSessionId

	// the hibernate session for the assays db
	// the hibernate session for the sample db

	// a temporary file for uploading protocol files
	// a temporary file for uploading data files
	// a temporary file for reading uploaded parameter files
	// a temporary file for unzipping uploaded zip files
	// the user file information for protocols
	// the user file information for data files
	// the directory in which the protocol files of the current technology live
	// the directory in which the data files of the current technology live



    // created in jbInit()


    public String getParameterHTML(String fieldName, Parameter param, String value
            , boolean forGroup, int styl) throws Exception {
        // The markup follows the parameter's type: a vocabulary select for tables, a text area for
        // long strings, one input per element for arrays, split inputs for dates and times, a
        // checkbox for booleans and a text input otherwise. Every input takes getFieldBackgr's
        // style or error marker. The type icon, a mandatory star and, on study group forms, an
        // assay-default arrow follow.
        StringBuffer sb = new StringBuffer();
        ParameterType paramType = param.getParameterType();
        int baseType = paramType.getBaseType();
        String myValue = Util.getHTMLString(value);
        if (baseType == AssayTypeName.TABLE) {
            Vocabulary vocab = paramType.getVocabulary();
            if (vocab != null) {
                if (myValue.equals("")) {
                    myValue = "0"; // for vocabulary
                }
/* ********** 26 Select **********/
                sb.append("<select name=\"").append(fieldName).append("\"").
                        append(getFieldBackgr(fieldName, styl)).append(">").
                        append(vocab.getObjectPrompter(myValue)).append("</select>");
            }
        } else if (baseType == AssayTypeName.BIGSTRING) {
            sb.append("<textarea cols=\"36\" rows=\"5\" name=\"").append(
                    fieldName).append("\"").append(
                    getFieldBackgr(fieldName, styl)).append(">");
            sb.append(myValue);
            sb.append("</textarea>");
        } else if (baseType == AssayTypeName.FLOAT_ARRAY
                || baseType == AssayTypeName.NUMBER_ARRAY) {
            int attrCount = paramType.getAttribute1();
            // The stored text is split at commas by moving start from one comma to the next:
            // "1.5,,2," fills the first and third inputs and leaves the second empty. Every sixth
            // input starts a new line.
            int i, start = 0;
            for (i = 0; i < attrCount; i++) {
                String fname;
                if (i > 0) {
                    fname = fieldName + i;
                    sb.append("<b>,</b>");
                    if (i % 6 == 0) {
                        sb.append("<br>");
                    }
                } else
                    fname = fieldName;
/* ********** 31 Input Nid/Id **********/
                sb.append("<input type=\"text\" name=\"").append(fname)
                        .append("\"");
                int comma = myValue.indexOf(',', start);
                if (comma > start)
                    sb.append(" value=\"").append(
                            myValue.substring(start, comma)).append("\"");
                sb.append(" size=\"6\" maxlength= \"12\"").append(
                        getFieldBackgr(fname, styl)).append("/>");
                if (comma >= start)
                    start = comma + 1;
            }
        } else if (baseType == AssayTypeName.NUMBER
                || baseType == AssayTypeName.FLOAT) {
            sb.append("<input type=\"text\" name=\"").append(fieldName)
                    .append("\" value=\"").append(myValue).append("\"");
            sb.append(" size=\"6\" maxlength=\"12\"").append(
                    getFieldBackgr(fieldName, styl)).append("/>");
        } else if (baseType == AssayTypeName.DATETIME) {
            // a 4 digit field, optionally followed by two 2 digit fields
            // separated by "-" and two more separated by a blank and ":"
            int attrCount = paramType.getAttribute1();
            // Reads the comma-separated parts in order. The month and day inputs appear when
            // attribute1 exceeds 1, the hour and minute inputs when it exceeds 2, matching what
            // getParameterValue stores.
            int start = 0;
            sb.append("<input type=\"text\" name=\"").append(fieldName)
                    .append("\"");
            if (myValue != null) {
                int comma = myValue.indexOf(',', start);
                if (comma > start)
                    sb.append(" value=\"").append(
                            myValue.substring(start, comma)).append("\"");
                if (comma >= start) start = comma + 1;
            }
            sb.append(" size=\"4\" maxlength=\"4\"").append(
                    getFieldBackgr(fieldName, styl)).append("/>");
            if (attrCount > 1) {
                String fname = fieldName + '1';
                sb.append("<b>-</b>").append(
                        "<input type=\"text\" name=\"").append(fname)
                        .append("\"");
                if (myValue != null) {
                    int comma = myValue.indexOf(',', start);
                    if (comma > start)
                        sb.append(" value=\"").append(
                                myValue.substring(start, comma)).append(
                                "\"");
                    if (comma >= start) start = comma + 1;
                }
                sb.append(" size=\"2\" maxlength=\"2\"").append(
                        getFieldBackgr(fname, styl)).append("/>");
                fname = fieldName + '2';
                sb.append("<b>-</b>").append(
                        "<input type=\"text\" name=\"").append(fname)
                        .append("\"");
                if (myValue != null) {
                    int comma = myValue.indexOf(',', start);
                    if (comma > start)
                        sb.append(" value=\"").append(
                                myValue.substring(start, comma)).append(
                                "\"");
                    if (comma >= start) start = comma + 1;
                }
                sb.append(" size=\"2\" maxlength=\"2\"").append(
                        getFieldBackgr(fname, styl)).append("/>");
            }
            if (attrCount > 2) {
                String fname = fieldName + '3';
                sb.append("&nbsp;").append(
                        "<input type=\"text\" name=\"").append(fname)
                        .append("\"");
                if (myValue != null) {
                    int comma = myValue.indexOf(',', start);
                    if (comma > start)
                        sb.append(" value=\"").append(
                                myValue.substring(start, comma)).append(
                                "\"");
                    if (comma >= start) start = comma + 1;
                }
                sb.append(" size=\"2\" maxlength=\"2\"").append(
                        getFieldBackgr(fname, styl)).append("/>");
                fname = fieldName + '4';
                sb.append("<b>:</b>").append(
                        "<input type=\"text\" name=\"").append(fname)
                        .append("\"");
                if (myValue != null) {
                    int comma = myValue.indexOf(',', start);
                    if (comma > start)
                        sb.append(" value=\"").append(
                                myValue.substring(start, comma)).append(
                                "\"");
                    if (comma >= start) start = comma + 1;
                }
                sb.append(" size=\"2\" maxlength=\"2\"").append(
                        getFieldBackgr(fname, styl)).append("/>");
            }
        } else if (baseType == AssayTypeName.BOOLEAN) {
/* ********** 32 Input Checkbox **********/
            sb.append("<input type=\"checkbox\" name=\"").append(fieldName)
                    .append("\" value=\"1\"");
            // Checked only for the stored text "1"; an unchecked box sends no value at all.
            if (myValue != null && myValue.equals("1"))
                sb.append(" checked");
            sb.append(getFieldBackgr(fieldName, styl)).append("/>");
        } else if (baseType == AssayTypeName.TIME) {
            int attrCount = paramType.getAttribute1();
            // Skips the commas of parts the type lacks before reading. With attribute1 3 and
            // stored ",10,20,", start moves past the first comma, so the base input shows 10 and
            // the next input 20.
            int start = 0;
            sb.append("<input type=\"text\" name=\"").append(fieldName)
                    .append("\"");
            if (myValue != null) {
                if (attrCount < 4)
                    start = myValue.indexOf(',', start) + 1;
                if (attrCount < 2)
                    start = myValue.indexOf(',', start) + 1;
                int comma = myValue.indexOf(',', start);
                if (comma > start)
                    sb.append(" value=\"").append(
                            myValue.substring(start, comma)).append("\"");
                if (comma >= start) start = comma + 1;
            }
            sb.append(" size=\"2\" maxlength=\"2\"").append(
                    getFieldBackgr(fieldName, styl)).append("/>");
            // attrCount loses the bit just rendered, so further inputs appear only for the bits
            // that remain.
            if (attrCount >= 4)
                attrCount -= 4;
            else if (attrCount >= 2)
                attrCount -= 2;
            else
                attrCount--;
            if (attrCount > 0) {
                String fname = fieldName + 1;
/* ********** 31 Input Time **********/
                sb.append("<b>:</b>").append("<input type=\"text\" name=\"")
                        .append(fname).append("\"");
                if (myValue != null) {
                    int comma = myValue.indexOf(',', start);
                    if (comma > start)
                        sb.append(" value=\"").append(
                                myValue.substring(start, comma)).append("\"");
                    if (comma >= start) start = comma + 1;
                }
                sb.append(" size=\"2\" maxlength=\"2\"").append(
                        getFieldBackgr(fname, styl)).append("/>");
                if (attrCount >= 2)
                    attrCount -= 2;
                else
                    attrCount--;
                if (attrCount > 0) {
                    fname = fieldName + 2;
                    sb.append("<b>:</b>").append(
                            "<input type=\"text\" name=\"").append(fname)
                            .append("\"");
                    if (myValue != null) {
                        int comma = myValue.indexOf(',', start);
                        if (comma > start)
                            sb.append(" value=\"").append(
                                    myValue.substring(start, comma)).append(
                                    "\"");
                    }
                    sb.append(" size=\"2\" maxlength=\"2\"").append(
                            getFieldBackgr(fname, styl)).append("/>");
                }
            }
        } else {
/* ********** 35 Input String **********/
            sb.append("<input type=\"text\" name=\"").append(fieldName)
                    .append("\"");
            if (myValue != null) {
                sb.append(" value=\"").append(myValue).append("\"");
            }
            sb.append(" size=\"30\" maxlength=\"200\"").append(
                    getFieldBackgr(fieldName, styl)).append("/>");
        }
        // The icon's title is the type's popup name, or its visible name when no popup name is
        // set.
        String icon = AssayTypeName.getIconName(baseType);
        String title = paramType.getPopupName();
        if (title == null || title.equals(""))
            title = paramType.getVisibleName();
        if (!icon.equals("")) {
/* ********** 36 Icon for Assay Input **********/
            sb.append("<img border=\"0\" src=\"./images/").append(icon).append(
                    "a.gif\" onmouseover=\"this.src='./images/").append(icon)
                    .append("b.gif'\" onmouseout=\"this.src='./images/")
                    .append(icon).append("a.gif'\" title=\"")
                    .append(title).append("\" alt=\"\">");
        }
        if (param.isRequired()) {
/* ********** 37 Mandatory Icon **********/
            sb
                    .append(
                            "<img border=\"0\" src=\"./images/star_a.gif\"").append(
                            " onmouseover=\"this.src='./images/star_b.gif'\"")
                    .append(
                            " onmouseout=\"this.src='./images/star_a.gif'\"")
                    .append(" title=\"mandatory value\" alt=\"\">");
        }
        if (forGroup) {
            String columnName = param.getStgrColumnName();
            if (columnName != null && !columnName.equals("")) {
                columnName = param.getAssayColumnName();
                if (columnName != null && !columnName.equals("")) {
/* ********** 38 Default Icon **********/
                    sb
                            .append("<img border=\"0\" src=\"./images/arrow_a.gif\"")
                            .append(
                                    " onmouseover=\"this.src='./images/arrow_b.gif'\"")
                            .append(
                                    " onmouseout=\"this.src='./images/arrow_a.gif'\"")
                            .append(" title=\"default for assays\" alt=\"\">");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Public counterpart of clearInvalidFields for callers outside this class.
     */
    public void clearInvalidField() {
        invalidFields = null;
    }

    private void clearInvalidFields() {
        invalidFields = null;
    }

    private boolean isInvalidField() {
        return invalidFields != null;
    }

    private void setInvalidFields(String fieldName, int rezult) {
        // A later error for the same field replaces the earlier index.
        if (invalidFields == null) {
            invalidFields = new HashMap();
        }
        invalidFields.put(fieldName, new Integer(rezult));
    }

    /**
     * An error on the field takes precedence: the field gets an id and a title with the message
     * text. Otherwise styl picks one of four fixed styles: below 1 editable, 1 disabled, 2
     * disabled with another background, 3 or more editable with a third background.
     */
    public String getFieldBackgr(String fieldName, int styl) {
        if (invalidFields != null) {
            Integer rezult = (Integer) invalidFields.get(fieldName);
            if (rezult != null) {
/* ********** 39 Invalid Field **********/
                return new StringBuffer().append(" id=\"kluda\" title=\"").append(
                        getMyMessage(rezult.intValue())).append("\"").toString();
            }
        }
        String myBackgr = styl < 1 ? " style=\"background-color:#FFFFFF;\"" :
                styl < 2 ? " disabled style=\"background-color:#FFFFFF;\"" : styl < 3
                    ? " disabled style=\"background-color:#E5EAF0;\"" :
                                  " style=\"background-color:#F0C0C0;\"";
/* ********** 40 in UserHttpSession: fixed Background Colors **********/
        return myBackgr;
    }

	public File newProtocolTempFile() {
		// Only fixes the path; the upload code writes the file. A current technology directory is
		// required.
		protocolTempFile =
			new File(protTechnDirectory,
					 this.httpSessId);
		return protocolTempFile;
	}
	public File newDataTempFile() {
		dataTempFile = 
			new File(dataTechnDirectory,
					 this.httpSessId);
		return dataTempFile;
	}
	public File newParameterTempFile() {
		// Work-directory file named after the session id plus ".par"; every call in this session
		// yields the same path.
		parameterTempFile = 
			new File(WebappConfig.getWorkDirectory(),
					 new StringBuffer().append(this.httpSessId).append(".par").
								  toString());
		return parameterTempFile;
	}
	public File newZipTempFile() {
		zipTempFile = 
			new File(WebappConfig.getWorkDirectory(),
					 new StringBuffer().append(this.httpSessId).append(".zip").
								  toString());
		return zipTempFile;
	}
	public File getParameterTempFile() {
		return parameterTempFile;
	}
	public File getZipTempFile() {
		return zipTempFile;
	}

	public File getProtTechnDirectory() {
		return protTechnDirectory;
	}
	public File getDataTechnDirectory() {
		return dataTechnDirectory;
	}
	/**
	 * Kind "u" is an uploaded temp file: it replaces any old permanent file whose name is derived
	 * from the record id, or is deleted when no name results. Kind "f" copies a file from the FTP
	 * area, but only when its path resolves inside the FTP directory. Protocol and data files are
	 * handled alike, each with its own file string and directory.
	 */
	private void renameTempFile(Long id) {
		File permFile;
		File ftpFile;
		String knd = protocolFileString.getKindOfFile();
		String fileName = protocolFileString.getFileName(id);
		if (knd.equals("u")) {
			if (protocolTempFile != null) {
				if (fileName != null) {
					permFile = new File(protTechnDirectory,
							fileName);
// ********** 41 delete old protocol file if necessary **********
					permFile.delete();
// ********** rename protocol temp file **********
					protocolTempFile.renameTo(permFile);
				} else {
// ********** 42 delete unused protocol temp file **********
					protocolTempFile.delete();
				}
				protocolTempFile = null;
			}
		} else if (knd.equals("f")) {
			if (fileName != null) {
				ftpFile = new File(WebappConfig.getFtpDirectory(),
							protocolFileString.getUserFilePath());
				if (isInFtpDirectory(ftpFile)) {
// ********** copy protocol Ftp file to the permanent protocol file **********
					permFile = new File(protTechnDirectory,
								fileName);
// ********** 41 delete old protocol file if necessary **********
					permFile.delete();
					Util.copyFile(ftpFile, permFile);
				}
			}
		}
		knd = dataFileString.getKindOfFile();
		fileName = dataFileString.getFileName(id);
		if (knd.equals("u")) {
			if (dataTempFile != null) {
				if (fileName != null) {
					permFile = new File(dataTechnDirectory,
							fileName);
// ********** 43 delete old data file if necessary **********
					permFile.delete();
// ********** rename data temp file **********
					dataTempFile.renameTo(permFile);
				} else {
// ********** 44 delete unused data temp file **********
					dataTempFile.delete();
				}
				dataTempFile = null;
			}
		} else if (knd.equals("f")) {
			if (fileName != null) {
				ftpFile = new File(WebappConfig.getFtpDirectory(),
							dataFileString.getUserFilePath());
				if (isInFtpDirectory(ftpFile)) {
// ********** copy data Ftp file to the permanent data file **********
					permFile = new File(dataTechnDirectory,
								fileName);
// ********** 43 delete old data file if necessary **********
					permFile.delete();
					Util.copyFile(ftpFile, permFile);
				}
			}
		}
	}
	private static boolean isInFtpDirectory(File file) {
		try {
			// Compares canonical paths, so ".." and links are resolved first. The base gets a
			// trailing separator: with base /srv/ftp, a file /srv/ftp/u/a.txt is inside, while
			// /srv/ftp2/a.txt and /srv/ftp/../etc are not. An I/O error counts as outside.
			String base = new File(WebappConfig.getFtpDirectory(), ".").getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Names resolve against the technology protocol directory; File.delete just returns false for
	 * a missing file.
	 */
	private void deleteProtocolFile(String[] names) {
		File permFile;
		for (int k=0; k < names.length; k++) {
			permFile = new File(protTechnDirectory,
					names[k]);
// ********** delete old protocol file **********
			permFile.delete();
		}
	}
	private void deleteDataFile(String[] names) {
		File permFile;
		for (int k=0; k < names.length; k++) {
			permFile = new File(dataTechnDirectory,
					names[k]);
// ********** delete old data file **********
			permFile.delete();
		}
	}
	/**
	 * Must run before a form with protocol files is submitted, since the save methods read
	 * protocolFileString; it also loads the technology's protocol types.
	 */
	public void newProtocolFileString(int level, String fileString,
			Long sysId) throws Exception {
		protocolFileString = new FileString(level, false, fileString, sysId, getTechnologyFtpDirectory());
		protocolFileString.setTypeBook(getAllObjectsForTechnology(ProtocolType.class));
	}
	public void newDataFileString(int level, String fileString,
			Long sysId) throws Exception {
		dataFileString = new FileString(level, true, fileString, sysId, getTechnologyFtpDirectory());
		dataFileString.setTypeBook(getAllObjectsForTechnology(DataType.class));
	}
	public FileString getProtocolFileString() throws Exception {
		if (protocolFileString == null)
			throw new Exception(getMyMessage(12));
		return protocolFileString;
	}
	public FileString getDataFileString() throws Exception {
		if (dataFileString == null)
			throw new Exception(getMyMessage(12));
		return dataFileString;
	}
	/**
	 * Called at the end of every save or delete and at session end. It deletes leftover temp files
	 * and nulls the file strings and analyser, so a replayed form gets message 12 from their
	 * getters.
	 */
	public void resetTransactionObjects() {
		additionalAliquots = null;
		ban = null;
		protocolFileString = null;
		dataFileString = null;
		if (protocolTempFile != null) {
			protocolTempFile.delete();
			protocolTempFile = null;
		}
		if (dataTempFile != null) {
			dataTempFile.delete();
			dataTempFile = null;
		}
		if (parameterTempFile != null) {
			parameterTempFile.delete();
			parameterTempFile = null;
		}
		if (zipTempFile != null) {
			zipTempFile.delete();
			zipTempFile = null;
		}
	}
	/**
	 * Empties both file lists and deletes uploaded temp files but keeps the file string objects,
	 * unlike resetTransactionObjects.
	 */
	public void clearFileStrings() throws Exception {
		getProtocolFileString().clearFileString();
		getDataFileString().clearFileString();
		if (protocolTempFile != null) {
			protocolTempFile.delete();
			protocolTempFile = null;
		}
		if (dataTempFile != null) {
			dataTempFile.delete();
			dataTempFile = null;
		}
	}
	public void setAdditionalAliquots(String[] val) {
		additionalAliquots = val;
	}
	public void setAdditionalAliquots(String val) {
		// Wraps one "id/name" entry. addAssay treats a single entry as if none were chosen and
		// checks the typed aliquot instead.
		additionalAliquots = new String[] {val};
	}
	public String[] getAdditionalAliquots() {
		return additionalAliquots;
	}
	public void clearAdditionalAliquots() {
		additionalAliquots = null;
	}
	public BatchAnalyser newBatchAnalyser(int level) {
		// Replaces any earlier analyser; getBatchAnalyser returns this one until
		// resetTransactionObjects drops it.
		ban = new BatchAnalyser(this, level);
		return ban;
	}
	public BatchAnalyser getBatchAnalyser() throws Exception {
		if (ban == null)
			throw new Exception(getMyMessage(12));
		return ban;
	}

	public boolean isFtp() {
		// Needs both the application setting and the user's own permission.
		if (currentUser == null)
			return false;
		return WebappConfig.isFtp() && currentUser.isFtpAllowed();
    }
	public boolean isAdminSession() {
		return currentUser != null && currentUser.isAdministrator();
	}
	public boolean isWriteAdminSession() {
		return currentUser != null && currentUser.isWriteAdministrator();
	}
	public boolean isPowerAdminSession() {
		return currentUser != null && currentUser.isPowerAdministrator();
	}
	/**
	 * The vocabulary and configuration checks compare the levels set by initializeRights against
	 * 1000, 2000 and 3000, the values logIn and setCurrentTechnology hand out.
	 */
	public boolean isVocabSession() {
		return currentUser != null && 
				currentUser.getVocabularyRights() >= 1000;
	}
	public boolean isWriteVocabSession() {
		return currentUser != null && 
				currentUser.getVocabularyRights() >= 2000;
	}
	public boolean isPowerVocabSession() {
		return currentUser != null && 
				currentUser.getVocabularyRights() >= 3000;
	}
	public boolean isConfigSession() {
		return currentUser != null && 
				currentUser.getConfigurationRights() >= 1000;
	}
	public boolean isWriteConfigSession() {
		return currentUser != null && 
				currentUser.getConfigurationRights() >= 2000;
	}
	public boolean isPowerConfigSession() {
		return currentUser != null && 
				currentUser.getConfigurationRights() >= 3000;
	}
	public boolean isCreateSession() {
		// Any positive create level counts.
		return currentUser != null && 
				currentUser.getCreateRights() > 0;
	}
	public boolean withViews() {
		// False whenever no technology is current.
		return currentTechnology != null && currentTechnology.isShowViewLevels();
	}
	public String getUserFtpDirectory() {
		return currentUser == null ? "" :
				currentUser.getFtpDirectory();
	}
	public String getTechnologyFtpDirectory() {
		// Empty text without a current technology, so the per-technology directories then resolve
		// to the roots themselves.
		if (currentTechnology != null)
			return currentTechnology.getVisibleFtpDirectory();
		else return "";
	}
	public String getTechnologyName() {
		return currentTechnology == null ? "" :
				currentTechnology.getVisibleName();
	}

	public boolean repair20070215() throws Exception {
		return true;
	}

	public ViewAssayManager getViewAssayManager() {
		return vam;
	}
	public ViewGroupManager getViewGroupManager() {
		return vgm;
	}
	public ViewViewManager getViewViewManager() {
		return vvm;
	}

	private void jbInit() throws Exception {
				// Run by the no-argument constructor; the HttpSession constructor creates the
				// managers itself.
				vam = new ViewAssayManager(this);
				vgm = new ViewGroupManager(this);
				vvm = new ViewViewManager(this);
	}

	public Session getAssaySess() {
		// Opens the session when needed, so callers outside this class receive an open session
		// unless opening fails.
		openHibSession();
		return hibSess;
	}

	public Session getSampleSess() {
		// Returns null when samples are not used.
		openSampleSession();
		return sampleSess;
	}

	public String getRealPath(String virtualPath) {
// find filePath by virtualPath
		ServletContext sc = httpSess.getServletContext();
		return sc.getRealPath(virtualPath);
	}

	// opens a stateless session of the assay session factory
	public StatelessSession openStatelessSession() {
		// The caller owns the stateless session and has to close it.
		return WebappConfig.getAssaySessionFactory().openStatelessSession();
	}
}
