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

import sims.hibernate.BottomMetaData;
import sims.hibernate.MiddleMetaData;
import sims.hibernate.TopMetaData;

public final class UserHttpSession {
	private HttpSession httpSess = null;
	private String httpSessId = null;
	private Session hibSess = null;
	private Session sampleSess = null;
	private File protocolTempFile = null;
	private File dataTempFile = null;
	private File parameterTempFile = null;
	private File zipTempFile = null;
	private FileString protocolFileString = null;
	private FileString dataFileString = null;
	private File protTechnDirectory = null;
	private File dataTechnDirectory = null;
	private BatchAnalyser ban = null;
	private boolean isAssayBatch = false;
	private String[] assayBatchArray = null;
	private boolean isStudyBatch = false;
	private boolean isStudyBatchForView = false;
	private String[] studyBatchArray = null;
	private boolean isViewBatch = false;
	private String[] additionalAliquots = null;
	private AssayUser currentUser = null;
	private int[] grantingOwners = null;
	private int[] grantedRights = null;
	private int grantingUserCount = 0;
	private int[] grantingGroups = null;
	private int[] grantedGroupRights = null;
	private int grantingGroupCount = 0;
	private int technolCount = 0;
	private MetadataManager mdm = null;
	private ViewAssayManager vam = null;
	private ViewGroupManager vgm = null;
	private ViewViewManager vvm = null;
	private Technology currentTechnology = null;
	private StudyView currentStudyView = null;
	private StudyGroup currentStudyGroup = null;
	private Assay currentAssay = null;
	private StudyView tempStudyView = null;
	private StudyGroup tempStudyGroup = null;
	private Assay tempAssay = null;
	private String tempSysId = null;
	private boolean tempMultiple = false;
	private String viewSortCol = "identifString";
	private String groupSortCol = "identifString";
	private String assaySortCol = "identifString";
	private boolean viewSortDir = true;
	private boolean groupSortDir = true;
	private boolean assaySortDir = true;
	private HashMap invalidFields = null;
	private FilterObject filter = null;
	private HashMap filterValues = null;
	private HashMap aliquotFilterValues = null;
	private String aliquotSearchString = null;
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

	private PromptUtil p137;

	private AssayFieldname p138;

	private DataExport p139;

	private XMLExport p140;

	private XMLImport p141;

	private VersionNumber p142;

	private UserBrowser p143;

	private ExportXML p144;

	private XMLExportTechnologyData p145;

	private XMLTags p146;

	private AssayVocabulName p147;


	/**
	 * Top number
	 */
	private int topNum = 0;

	/**
	 * Default constructor; runs the component initialisation.
	 */
	public UserHttpSession() {
		try {
			// Any exception from jbInit is only printed, so construction always completes.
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
		filter = new FilterObject();
		filterValues = filter.setFilter(request);
		// vvm, vgm and vam exist only after the HttpSession constructor. On an instance from the
		// no-argument constructor, this and cancelFilter throw NullPointerException.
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
		String xyz = null;
		if (filterValues != null) {
			xyz = (String) filterValues.get(key);
		}
		return xyz;
	}

	/**
	 * Removes the filter and clears the values of the view managers.
	 */
	public void cancelFilter() {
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
		// Assumes filterValues is non-null whenever filter is set; setFilter assigns both
		// together.
		return filter != null && !filterValues.isEmpty();
	}

	/**
	 * Gets the identifiers of the assays selected for a batch
	 *
	 * @return the assay identifiers
	 */
	public List getAssayBatchArray() {
		// Arrays.asList throws NullPointerException on a null array, so call this only after a
		// batch list was set to a non-null array.
		return Arrays.asList(assayBatchArray);
	}

	/**
	 * Gets the identifiers of the study groups selected for a batch
	 *
	 * @return the study group identifiers
	 */
	public List getStudyBatchArray() {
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
		isStudyBatch = false;
		studyBatchArray = null;
	}

	/**
	 * Clears the 'studyBatchForView' mode
	 */
	public void resetStudyBatchForView() {
		isStudyBatchForView = false;
		// The study batch and the study batch for a view share studyBatchArray, so either reset
		// clears the identifiers of both.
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
		// Valid indices are 0 to 13; any other value throws ArrayIndexOutOfBoundsException.
		return myMessage[messageNum];
	}

	/**
	 * Loads the aliquot, sample and person metadata from the samples
	 * database, if samples are used.
	 */
	public static void init() {

		if (WebappConfig.isUseSamples()) {
			Session samplSes = WebappConfig.getSamplesSessionFactory().openSession();
			// The three metadata sets are loaded in a fixed order into static
			// AliquotMetadataManager data: aliquot, then sample, then person.
			List list = samplSes.createQuery("from " + BottomMetaData.class.getName()).list();
			AliquotMetadataManager.buildAliquotData(list);
			list = samplSes.createQuery("from " + MiddleMetaData.class.getName()).list();
			AliquotMetadataManager.buildSampleData(list);
			list = samplSes.createQuery("from " + TopMetaData.class.getName()).list();
			AliquotMetadataManager.buildPersonData(list);

			samplSes.close();

		}
	}

	/**
	 * Populates the metadata containers in a new Hibernate session.
	 *
	 * @throws HibernateException if session cannot be opened.
	 */


	public void buildMetaData() throws HibernateException {
		// This replaces the field hibSess with a new session and closes it afterwards. A later
		// openHibSession therefore finds it closed and opens another.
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
		Long technolId = getCurrentTechnologyId();
		mdm = new MetadataManager();
		List list1 = null;
		List list2 = null;
		// The technology id is compared as a quoted literal. A null current technology would put
		// the text null into the query.
		list1 = hibSess.createQuery
				("from CommonParameter myP where myP.technology = '" + technolId + "'").list();

		list2 = hibSess.createQuery("from Parameter myP where myP.technology = '"
				+ technolId + "'").list();

		// All three containers are built from the same two lists: common parameters first, then
		// parameters.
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
		// Choosing the current column again flips the direction. A new column always starts with
		// direction true.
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
		// Only the active sort column gets a direction-specific id; every other column gets
		// "normal".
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
		return !assaySortCol.equals(sortCol) ? "normal" :
				(assaySortDir ? "normalu" : "normalo");
	}


	/**
	 * Simple constructor.
	 *
	 * @param s the HTTP session
	 */
	public UserHttpSession(HttpSession s) {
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
		// An open session is reused; a missing or closed one is replaced.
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
		if (WebappConfig.isUseSamples() &&
				            (sampleSess == null || !sampleSess.isOpen()))
			sampleSess = WebappConfig.getSamplesSessionFactory().openSession();
	}


	/**
	 * Closes this user's Hibernate Session.
	 */
	public void closeHibSession() {
		// The temporary objects are dropped before closing, so they are cleared even if closing
		// the session fails.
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
		try {
			// This closes the assay session as well as the samples session.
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
		// The samples close runs first and already closes hibSess. closeHibSession afterwards
		// finds it closed but still clears the temporary objects.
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
		String result = "NOK";
		String actVers = "none";
		List list = null;
		try {
			list = getAllObjects(VersionNumber.class);
			// Only the first VersionNumber row is read. An empty table leaves the result "NOK" and
			// the actual version "none".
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
		// Every result other than "OK" is logged, including exception messages.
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
		resetCurrents();
		int answer = -1;

		// With a null name or password, or no match and no bootstrap case, the result stays -1.
		if (pswwd != null && userName != null) {
			// The stored password is compared in its criptString form, while addUser below
			// receives the plain password.
			String pswd = Util.criptString(pswwd);
			Query q = hibSess.createQuery("from AssayUser user where user" +
					".loginName = :username and user.password = :pswd");

			q.setString("username", userName);
			q.setString("pswd", pswd);
			List list = q.list();
			if (list.size() == 0) {
				q = hibSess.createQuery("select count(*) from  AssayUser");
				int count = ((Long) q.iterate().next()).intValue();
				// An empty user table turns the first login attempt into creation of the "First
				// user" with the given credentials.
				if (count == 0) {
					currentUser = addUser("First user", userName, pswwd);
				} else {
					// The configured second user is compared as "login/password". It is set to
					// null after use, so this shortcut adds a user only once while the
					// configuration is unchanged.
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
				currentUser.importSettings(WebappConfig.getViewLimit(), false);
				// Write administrators skip the grant tables, so the grant arrays are not rebuilt
				// for them in this call.
				if (currentUser.isWriteAdministrator()) {
					currentUser.initializeRights(3000,
							3000, 3000);
				} else {
					if (currentUser.isAdministrator()) {
						currentUser.initializeRights(0,
								1000, 1000);
					}

					q = hibSess.createQuery("from AssayUserRights rights where " +
							"rights.grantedTo = :current or rights.grantedTo is null");
					q.setLong("current", currentUser.getId());
					list = q.list();
					grantingUserCount = list.size() + 1;
					grantingOwners = new int[grantingUserCount];
					grantedRights = new int[grantingUserCount];
					// Slot 0 is reserved for the current user with rights 3000 before any rows are
					// merged. An ascending order still holds because later owners are inserted
					// around it.
					grantingOwners[0] = currentUser.getId().intValue();
					grantedRights[0] = 3000;
					grantingUserCount = 1;

					// keeps the granting owners sorted, with the best rights of each owner
					Iterator useriter = list.iterator();
					while (useriter.hasNext()) {
						AssayUserRights obj =
								(AssayUserRights) useriter.next();
						int iOwner = (obj.getGrantedBy()).getId().intValue();
						int iRights = obj.getAccessRights();
						boolean toBe = true;
						int i = 0;
						while (i < grantingUserCount) {
							if (iOwner < grantingOwners[i]) {
								// Shifts the sorted entries from i onward one place right to open
								// slot i for the new owner. The arrays were sized list.size() + 1
								// and each row adds at most one entry, so index k never passes the
								// end.
								for (int k = grantingUserCount; k > i; k--) {
									grantingOwners[k] = grantingOwners[k - 1];
									grantedRights[k] = grantedRights[k - 1];
								}
								break;
							}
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

					// In this join, a right with a null grantedTo matches every membership row, so
					// it can appear many times in the list. The array size covers every repeat,
					// and the merge below folds the repeats into one entry.
					q = hibSess.createQuery("select rights from UserGroupRights rights" +
							", UserGroupMembership memb where (memb.theUser = :current " +
							"and rights.grantedTo = memb.belongsTo) " +
							"or rights.grantedTo is null");
					q.setLong("current", currentUser.getId());
					list = q.list();
					grantingGroupCount = list.size() + 1;
					grantingGroups = new int[grantingGroupCount];
					grantedGroupRights = new int[grantingGroupCount];
					// Unlike the user arrays, the group arrays start empty, with no reserved slot
					// for the current user.
					grantingGroupCount = 0;

					// keeps the granting groups sorted, with the best rights of each group
					Iterator groupiter = list.iterator();
					while (groupiter.hasNext()) {
						UserGroupRights obj =
								(UserGroupRights) groupiter.next();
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


					q = hibSess.createQuery("from TechnologyAccess rights where " +
							"rights.user = :current");
					q.setLong("current", currentUser.getId());
					list = q.list();
					technolCount = 0;

					Technology xyz = null;
					TechnologyAccess abc = null;

					Iterator techniter = list.iterator();
					while (techniter.hasNext()) {
						abc = (TechnologyAccess) techniter.next();
						xyz = abc.getTechnology();
						// A row with no technology drives the count to -100, and rows after it
						// only add one each. The count then stays negative unless 100 or more
						// follow it, so neither the single-technology branch nor the answer 0
						// applies.
						if (xyz == null) {
							technolCount = -100;
						} else {
							technolCount++;
						}
					}

					// When the count is exactly 1, abc and xyz still hold the last row read, which
					// is the only technology the user can access. That technology becomes current,
					// its directories are created and its metadata is loaded.
					if (technolCount == 1 && abc != null && xyz != null) {
						currentTechnology = xyz;

						String technDir = getTechnologyFtpDirectory();
						protTechnDirectory =
								new File(WebappConfig.getProtocolDirectory(),
										technDir);
						// mkdir creates only the last path level and returns false without
						// throwing if the directory already exists.
						protTechnDirectory.mkdir();
						dataTechnDirectory =
								new File(WebappConfig.getDataDirectory(), technDir);
						dataTechnDirectory.mkdir();

						// buildMetaDataI runs on the login's hibSess, so that session must still
						// be open here.
						buildMetaDataI();
						currentUser.initializeRights(abc.getCanCreateSGX(),
								abc.getVocabularyAccess(), abc.getConfigurationAccess());
					}
				}

				Util.writeAccessLog(currentUser.getVisibleName(),
						currentUser.getLoginName(), httpSessId);

				// A non-administrator with no technology access gets answer 0 and currentUser is
				// cleared, but the access log entry above is already written.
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
		int mid = 0;
		int low = 0;
		// Requires grantingOwners[0..grantingUserCount-1] to be ascending, as logIn leaves it.
		// Before logIn the count is 0, so high is -1 and the result is 0.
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
		int mid = 0;
		int low = 0;
		// Same search over the group grants. It returns 0 when nothing was collected, including
		// when grantingGroups is still null.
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

}
