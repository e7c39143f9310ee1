package assays.com;
import assays.hibernate.AssayTypeName;
import assays.hibernate.AssayUser;
import assays.hibernate.DataType;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterType;
import assays.hibernate.ProtocolType;
import assays.hibernate.Technology;
import assays.hibernate.Vocabulary;
import assays.pri.WebappConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import org.hibernate.Session;
import org.hibernate.StatelessSession;

// contains all user information for a http session
public final class UserHttpSession {

    // the httpSession this object belongs to
    private HttpSession httpSess = null;
    // the id of this http session as a HttpSessionId
    private String httpSessId = null;

	// the hibernate session for the assays db
	private Session hibSess = null;
	// the hibernate session for the sample db
	private Session sampleSess = null;

	// a temporary file for uploading protocol files
	private File protocolTempFile = null;
	// a temporary file for uploading data files
	private File dataTempFile = null;
	// a temporary file for reading uploaded parameter files
	private File parameterTempFile = null;
	// a temporary file for unzipping uploaded zip files
	private File zipTempFile = null;
	// the user file information for protocols
	private FileString protocolFileString = null;
	// the user file information for data files
	private FileString dataFileString = null;
	// the directory in which the protocol files of the current technology live
	private File protTechnDirectory = null;
	// the directory in which the data files of the current technology live
	private File dataTechnDirectory = null;

    private BatchAnalyser ban = null;
    private String[] additionalAliquots = null;

    private AssayUser currentUser = null;

    // created in jbInit()
    private ViewAssayManager vam = null;
    private ViewGroupManager vgm = null;
    private ViewViewManager vvm = null;

    private Technology currentTechnology = null;
	private HashMap invalidFields = null;
	private Vocabulary vocab;

    public String getParameterHTML(String fieldName, Parameter param, String value
            , boolean forGroup, int styl) throws Exception {
        StringBuffer sb = new StringBuffer();
        ParameterType paramType = param.getParameterType();
        int baseType = paramType.getBaseType();
        String myValue = Util.getHTMLString(value);
        // Builds the HTML input for one parameter, with a layout chosen by the parameter type's
        // base type. Extra parts of the same parameter are named fieldName plus a number.
        if (baseType == 4) {
            Vocabulary vocab = paramType.getVocabulary();
            if (vocab != null) {
                // An empty value selects entry "0" of the vocabulary.
                if (myValue.equals("")) {
                    myValue = "0"; // for vocabulary
                }
/* ********** 26 Select **********/
                sb.append("<select name=\"").append(fieldName).append("\"").
                        append(getFieldBackgr(fieldName, styl)).append(">").
                        append(vocab.getObjectPrompter(myValue)).append("</select>");
            }
        } else if (baseType == 5) {
            sb.append("<textarea cols=\"36\" rows=\"5\" name=\"").append(
                    fieldName).append("\"").append(
                    getFieldBackgr(fieldName, styl)).append(">");
            sb.append(myValue);
            sb.append("</textarea>");
        } else if (baseType == 9
                || baseType == 10) {
            int attrCount = paramType.getAttribute1();
            int i, start = 0;
            for (i = 0; i < attrCount; i++) {
                String fname;
                if (i > 0) {
                    fname = fieldName + i;
                    sb.append("<b>,</b>");
                    // A line break follows every sixth field so that long lists wrap.
                    if (i % 6 == 0) {
                        sb.append("<br>");
                    }
                } else
                    fname = fieldName;
/* ********** 31 Input Nid/Id **********/
                sb.append("<input type=\"text\" name=\"").append(fname)
                        .append("\"");
                // Each part is expected to end with a comma. For "12,34," and attrCount 3, the
                // fields are filled with 12, 34 and nothing. A last part with no trailing comma is
                // never shown.
                int comma = myValue.indexOf(',', start);
                if (comma > start)
                    sb.append(" value=\"").append(
                            myValue.substring(start, comma)).append("\"");
                sb.append(" size=\"6\" maxlength= \"12\"").append(
                        getFieldBackgr(fname, styl)).append("/>");
                // When no comma is found, start stays put, so the remaining fields stay empty.
                if (comma >= start)
                    start = comma + 1;
            }
        } else if (baseType == 2
                || baseType == 3) {
            sb.append("<input type=\"text\" name=\"").append(fieldName)
                    .append("\" value=\"").append(myValue).append("\"");
            sb.append(" size=\"6\" maxlength=\"12\"").append(
                    getFieldBackgr(fieldName, styl)).append("/>");
        } else if (baseType == 6) {
            // a 4 digit field, optionally followed by two 2 digit fields
            // separated by "-" and two more separated by a blank and ":"
            int attrCount = paramType.getAttribute1();
            // The value is read as comma-terminated parts. For "1234,05,06," with attrCount 2, the
            // fields show 1234, 05 and 06.
            int start = 0;
            sb.append("<input type=\"text\" name=\"").append(fieldName)
                    .append("\"");
            if (myValue != null) {
                int comma = myValue.indexOf(',', start);
                if (comma > start)
                    sb.append(" value=\"").append(
                            myValue.substring(start, comma)).append("\"");
                start = comma + 1;
            }
            sb.append(" size=\"4\" maxlength=\"4\"").append(
                    getFieldBackgr(fieldName, styl)).append("/>");
            // attrCount above 1 adds the two "-" separated fields, and above 2 adds the two fields
            // after the blank.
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
                    start = comma + 1;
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
                    start = comma + 1;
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
                    start = comma + 1;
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
                    start = comma + 1;
                }
                sb.append(" size=\"2\" maxlength=\"2\"").append(
                        getFieldBackgr(fname, styl)).append("/>");
            }
        } else if (baseType == 7) {
/* ********** 32 Input Checkbox **********/
            sb.append("<input type=\"checkbox\" name=\"").append(fieldName)
                    .append("\" value=\"1\"");
            // Only exactly "1" checks the box. An unchecked box is not submitted at all.
            if (myValue != null && myValue.equals("1"))
                sb.append(" checked");
            sb.append(getFieldBackgr(fieldName, styl)).append("/>");
        } else if (baseType == 8) {
            // The value is always three comma-terminated parts. attrCount picks which consecutive
            // parts are shown. 7 shows parts 1 to 3, 6 shows parts 1 and 2, 3 shows parts 2 and 3,
            // and 1 shows only part 3.
            int attrCount = paramType.getAttribute1();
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
                start = comma + 1;
            }
            sb.append(" size=\"2\" maxlength=\"2\"").append(
                    getFieldBackgr(fieldName, styl)).append("/>");
            if (attrCount >= 4)
                attrCount -= 4;
            else if (attrCount >= 2)
                attrCount -= 2;
            else
                attrCount--;
            if (attrCount > 0) {
                // An int added to a String concatenates, giving fieldName + "1", the same name as
                // the char form used for baseType 6.
                String fname = fieldName + 1;
/* ********** 31 Input Time **********/
                sb.append("<b>:</b>").append("<input type=\"text\" name=\"")
                        .append(fname).append("\"");
                if (myValue != null) {
                    int comma = myValue.indexOf(',', start);
                    if (comma > start)
                        sb.append(" value=\"").append(
                                myValue.substring(start, comma)).append("\"");
                    start = comma + 1;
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
        String icon = AssayTypeName.getIconName(baseType);
        String title = paramType.getPopupName();
        // An empty popup name falls back to the visible name for the tooltip.
        if (title == null || title.equals(""))
            title = paramType.getVisibleName();
        // Base types with no icon name get no icon.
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
            // The default arrow appears only when the parameter has both a group column and an
            // assay column.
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

    public void clearInvalidField() {
        invalidFields = null;
    }

    private void clearInvalidFields() {
        invalidFields = null;
    }

    private boolean isInvalidField() {
        return invalidFields != null;
    }

    /**
     * Maps a field name to a message code that getFieldBackgr shows. A second call for the same
     * name replaces the earlier code.
     */
    private void setInvalidFields(String fieldName, int rezult) {
        if (invalidFields == null) {
            invalidFields = new HashMap();
        }
        invalidFields.put(fieldName, new Integer(rezult));
    }

    /**
     * An invalid field gets id "kluda" and its error message as the title, which overrides the
     * style.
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
        // styl 0 or less is editable white. 1 is disabled white. 2 is disabled grey-blue. 3 or
        // more is editable reddish.
        String myBackgr = styl < 1 ? " style=\"background-color:#FFFFFF;\"" :
                styl < 2 ? " disabled style=\"background-color:#FFFFFF;\"" : styl < 3
                    ? " disabled style=\"background-color:#E5EAF0;\"" :
                                  " style=\"background-color:#F0C0C0;\"";
/* ********** 40 in UserHttpSession: fixed Background Colors **********/
        return myBackgr;
    }

	/**
	 * The name is the session id, so each session has exactly one protocol temp path per
	 * technology directory, and every call returns the same path.
	 */
	public File newProtocolTempFile() {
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
	/**
	 * Parameter and zip temp files share the work directory, and the suffix keeps the two apart
	 * for the same session.
	 */
	public File newParameterTempFile() {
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
	 * Both protocolFileString and dataFileString must be set before this runs. Kind "u" moves an
	 * uploaded temp file into place and kind "f" copies a file from the FTP area. Any other kind
	 * does nothing.
	 */
	private void renameTempFile(Long id) {
		File permFile;
		File ftpFile;
		String knd = protocolFileString.getKindOfFile();
		String fileName = protocolFileString.getFileName(id);
		if (knd.equals("u")) {
			if (protocolTempFile != null) {
				if (fileName != null) {
					// Any existing target is deleted first, because File.renameTo may refuse to
					// overwrite on some platforms.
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
				// The reference is cleared on both paths, so resetTransactionObjects cannot later
				// delete the file that has just become permanent.
				protocolTempFile = null;
			}
		} else if (knd.equals("f")) {
			if (fileName != null) {
				ftpFile = new File(WebappConfig.getFtpDirectory(),
							protocolFileString.getUserFilePath());
				// The user path can contain ".." or links, so the file is copied only when its
				// resolved path stays inside the FTP directory.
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
			String base = new File(WebappConfig.getFtpDirectory(), ".").getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator stops a sibling such as "/ftp2/x" from passing for base
			// "/ftp". Canonical paths have ".." and links resolved before the comparison.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside and rejected.
			return false;
		}
	}
	/**
	 * Names are taken relative to the current technology's protocol directory.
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
	public void newProtocolFileString(int level, String fileString,
			Long sysId) throws Exception {
		// The boolean marks the data or protocol kind, and the type book limits choices to types
		// of the current technology.
		protocolFileString = new FileString(level, false, fileString, sysId);
		protocolFileString.setTypeBook(getAllObjectsForTechnology(ProtocolType.class));
	}
	public void newDataFileString(int level, String fileString,
			Long sysId) throws Exception {
		dataFileString = new FileString(level, true, fileString, sysId);
		dataFileString.setTypeBook(getAllObjectsForTechnology(DataType.class));
	}
	/**
	 * Message 12 is raised when no protocol file string has been started in this session.
	 */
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
	 * Drops all per-transaction state and deletes every pending temp file. Files already renamed
	 * to permanent names are no longer referenced and survive.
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
	 * Throws before any temp file is deleted if either file string has not been started. Unlike
	 * resetTransactionObjects, it keeps the FileString objects and only empties them.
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
	/**
	 * Wraps a single value so callers always get an array.
	 */
	public void setAdditionalAliquots(String val) {
		String[] xyz = {val};
		additionalAliquots = xyz;
	}
	public String[] getAdditionalAliquots() {
		return additionalAliquots;
	}
	public void clearAdditionalAliquots() {
		additionalAliquots = null;
	}
	public BatchAnalyser newBatchAnalyser(int level) {
		ban = new BatchAnalyser(this, level);
		return ban;
	}
	/**
	 * Message 12 is raised when newBatchAnalyser has not been called since the last reset.
	 */
	public BatchAnalyser getBatchAnalyser() throws Exception {
		if (ban == null)
			throw new Exception(getMyMessage(12));
		return ban;
	}

	/**
	 * FTP must be enabled both for the whole application and for this user.
	 */
	public boolean isFtp() {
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
	 * Rights levels are 1000 for read, 2000 for write and 3000 for power. A higher value passes
	 * every lower check.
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
	/**
	 * Any positive create right is enough.
	 */
	public boolean isCreateSession() {
		return currentUser != null && 
				currentUser.getCreateRights() > 0;
	}
	public boolean withViews() {
		return currentTechnology != null && currentTechnology.isShowViewLevels();
	}
	/**
	 * An empty string stands for no user rather than null.
	 */
	public String getUserFtpDirectory() {
		return currentUser == null ? "" :
				currentUser.getFtpDirectory();
	}
	public String getTechnologyFtpDirectory() {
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

	/**
	 * All three managers hold this session and are created together.
	 */
	private void jbInit() throws Exception {
				vam = new ViewAssayManager(this);
				vgm = new ViewGroupManager(this);
				vvm = new ViewViewManager(this);
	}

	public Session getAssaySess() {
		openHibSession();
		return hibSess;
	}

	public Session getSampleSess() {
		openSampleSession();
		return sampleSess;
	}

	public String getRealPath(String virtualPath) {
// find filePath by virtualPath
		ServletContext sc = httpSess.getServletContext();
		// ServletContext.getRealPath returns null when the path cannot be mapped to a file.
		return sc.getRealPath(virtualPath);
	}

	// opens a stateless session of the assay session factory
	public StatelessSession openStatelessSession() {
		// Each call opens a new stateless session, with no first-level cache, which the caller
		// must close.
		return WebappConfig.getAssaySessionFactory().openStatelessSession();
	}
}
