package assays.com;

import assays.hibernate.AssayPersistent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the file list stored in a hidden form field.
 * The contents look like '\r' suffix '\r' name '\r' typeId '\r' ...
 * The extention is dat for data files, pro for protocol files.
 * The name looks like assayd_15_1.dat, stgrp_17_1.pro or viewd_3_2.dat.
 * FileString objects parse the contents of the field and
 * build the new contents from the form parameters.
 */

public final class FileString {

    // the contents of the hidden input field
    private String oldContents;
    // the new hidden field contents after all edits
    private String newContents;
    // the name of the currently added file
    private String userFileName;
    // the path of the currently added file
    private String userFilePath;
    // id of the type of the added file
    private String userTypeId;
    // the type of the file user has just added.
    // (We need this for error messages only.)
    private String kindOfFile;
    // the suffix of the just added file name
    private String newSuffix = null;
    // the file type book;
    // keys are the primary keys of the file types,
    // values are the visible names of the types
    private HashMap typeBook = null;
    // set by clearFileString(); the next getContents()
    // call then returns an empty string
    private boolean noContent = false;
    // the labels (assayd, stgrd, viewd, assayp, stgrp, viewp) and
    // the file extentions depend on the type
    // of the object: the level 0 = study view, 1 = study group, 2 = assay
    private int level;
    private boolean isData;

    // the current system id
    private Long sysId;

    // whether the protocol and data file directories exist
    private boolean isProtDir;
    private boolean isDataDir;

    // the subdirectory used in the file links
    private String technDir;


    /**
     * the basic constructor, called from the assay/study forms
     * @param isAssay true for assays, false for study groups
     * @param isData true for data files, false for protocol files
     * @param cont String the contents of the hidden file list field
     * @param sysId Long the primary key of the object or null
     * @param isProtDir true, if an admitted directory protocol_files exists
     * @param isDataDir true, if an admitted directory data_files exists
     * @param technDir the subdirectory used in the file links
     */
    public FileString(boolean isAssay,
                      boolean isData,
                      String cont,
                      Long sysId,
                      boolean isProtDir,
                      boolean isDataDir,
                      String technDir) {

        this.oldContents = cont;
        this.newContents = cont;
        this.userFileName = "";
        this.userFilePath = "";
        this.userTypeId = "0";
        this.kindOfFile = "";
        this.level = isAssay ? 2 : 1;
        this.isData = isData;
        this.sysId = sysId;
        this.isProtDir = isProtDir;
        this.isDataDir = isDataDir;
        this.technDir = technDir;
    }


    /**
     * the constructor of the view, study group and assay forms
     * @param level 0 for study views, 1 for study groups, 2 for assays
     * @param isData true for data files, false for protocol files
     * @param cont String the contents of the hidden file list field
     * @param sysId Long the primary key of the object or null
     */
    public FileString(int level, boolean isData, String cont, Long sysId) {
        this(level, isData, cont, sysId, "");
    }

    /** As above, with technDir the subdirectory used in the file links */
    public FileString(int level, boolean isData, String cont, Long sysId, String technDir) {
        this(level == 2, isData, cont, sysId, true, true, technDir);
        this.level = level;
    }


    public void clearFileString() {
        this.oldContents = "";
        this.newContents = "";
        this.userFileName = "";
        this.userFilePath = "";
        this.userTypeId = "0";
        this.kindOfFile = "";
        this.noContent = true;
    }


    public Long getUserTypeId() {
        return new Long(userTypeId);
    }
    public String getUserFilePath() {
        return userFilePath;
    }
    public String getKindOfFile() {
        return kindOfFile;
    }


    public void setTypeBook(List types) {
        typeBook = new HashMap();
        typeBook.put(new Long(0), "");
        if (types != null) {
            Iterator typesIter = types.iterator();
            while (typesIter.hasNext()) {
                AssayPersistent type =
                    (AssayPersistent)typesIter.next();
                typeBook.put(type.getId(), type.getVisibleName());
            }
        }
    }


   /**
    * Finds the next unused suffix in the old contents
    * @return the highest suffix plus one
    */

    private String getFreeSuffix() {

        int pos = 1;
        int maxSuffix = 0;

	if (oldContents == null ||
            oldContents.length() < 5 ||
            oldContents.charAt(0) != '\r') return "1";

	while (pos < oldContents.length()) {

            int num;
	    // the suffix
            int end = oldContents.indexOf('\r', pos);
            if (end < 0) break;
            String suffix = oldContents.substring(pos, end);
            num = Util.getInt(suffix);
            if (num > maxSuffix) maxSuffix = num;
            pos = end+1;
	    // the file name
            end = oldContents.indexOf('\r', pos);
            if (end < 0) break;
            pos = end+1;
	    // the type id
            end = oldContents.indexOf('\r', pos);
            if (end < 0) break;
            pos = end+1;
	}
	return String.valueOf(maxSuffix+1);
    }


    public String[] getAllFileNames() {

        int pos = 1;
 	int count = 0;

	if (oldContents == null ||
            oldContents.length() < 5 ||
            oldContents.charAt(0) != '\r') return null;

	while (pos < oldContents.length()) {
	    // the suffix
            int end = oldContents.indexOf('\r', pos);
            if (end < 0) break;
            pos = end+1;

	    // the file name
            end = oldContents.indexOf('\r', pos);
            if (end < 0) break;
            pos = end+1;

	    // the file type
            end = oldContents.indexOf('\r', pos);
            if (end < 0) break;
            pos = end+1;
            count++;
	}

	String[] names = new String[count];

	count = 0;
	pos = 1;

	while (pos < oldContents.length()) {
            int end;
	    // the suffix
            end = oldContents.indexOf('\r', pos);
            if (end < 0) break;
            String suffix = oldContents.substring(pos, end);
            pos = end+1;
	    // the file name
            end = oldContents.indexOf('\r', pos);
            if (end < 0) break;
            names[count] = getFileName(suffix);
            pos = end+1;
	    // the file type
            end = oldContents.indexOf('\r', pos);
            if (end < 0) break;
            pos = end+1;
            count++;
	}
	return names;
    }


    /**
     * The file names of a file list (see the constructor for the arguments)
     */
    public static String[] getAllFileNames(int level, boolean isData, String cont, Long sysId) {
        return new FileString(level, isData, cont, sysId).getAllFileNames();
    }


    public String[] getDeletedFileNames() {

	int kOld = 0, kNew = 0;

	if (oldContents == null ||
            oldContents.length() < 5 ||
            oldContents.charAt(0) != '\r') return null;

	int iOld = 1;
	while (iOld < oldContents.length()) {
  	    int end;
	    // the suffix
            end = oldContents.indexOf('\r', iOld);
            if (end < 0) break;
            iOld = end+1;
	    // the file name
            end = oldContents.indexOf('\r', iOld);
            if (end < 0) break;
            iOld = end+1;
	    // the file type
            end = oldContents.indexOf('\r', iOld);
            if (end < 0) break;
            iOld = end+1;
            kOld++;
	}
	int iNew = 1;
	String newSuf=null;
	while (iNew < newContents.length()) {
  	    int end;
	    // the suffix
            end = newContents.indexOf('\r', iNew);
            iNew = end+1;
	    // the file name
            end = newContents.indexOf('\r', iNew);
            iNew = end+1;
	    // the file type
            end = newContents.indexOf('\r', iNew);
            iNew = end+1;
            kNew++;
	}

	if (kOld <= kNew) return null;

	String[] names = new String[kOld-kNew];

	iNew = 1;
	if (iNew < newContents.length()) {
            int end;
	    // the suffix
            end = newContents.indexOf('\r', iNew);
            newSuf = newContents.substring(iNew, end);
            iNew = end+1;
	    // the file name
            end = newContents.indexOf('\r', iNew);
            iNew = end+1;
	    // the file type
            end = newContents.indexOf('\r', iNew);
            iNew = end+1;
	}
	else newSuf = null;

	int k = 0;
	iOld = 1;
	while (iOld < oldContents.length()) {
  	    int end;
	    // the suffix
            end = oldContents.indexOf('\r', iOld);
            String suffix = oldContents.substring(iOld, end);
            iOld = end+1;

            if (!suffix.equals(newSuf)) {
		names[k] = getFileName(suffix);
		k++;
            }
	    else if (iNew < newContents.length()) {
                end = newContents.indexOf('\r', iNew);
                newSuf = newContents.substring(iNew, end);
                iNew = end+1;
	        // the file name
                end = newContents.indexOf('\r', iNew);
                iNew = end+1;
	        // the file type
                end = newContents.indexOf('\r', iNew);
                iNew = end+1;
	    }
	    else newSuf = null;
            // the file name
            end = oldContents.indexOf('\r', iOld);
            iOld = end+1;
	    // the file type
            end = oldContents.indexOf('\r', iOld);
            iOld = end+1;
	}
	return names;
    }




    /**
     * Returns the HTML for the contents of this file list
     * @return a string of hidden <input> and <a href ...> with visible names, etc.
     */
    public String getHTML() {

	String prefix = getPrefix(level, isData);
        StringBuffer html = new StringBuffer();

	// files and their types
        int pos = 1;
 	int count = 0;
	if (newContents == null ||
            newContents.length() <= 0 ||
            newContents.charAt(0) != '\r') {
        }
	else {
	    while (pos < newContents.length()) {
                String key;
	        // the suffix
                int end = newContents.indexOf('\r', pos);
                if (end < 0) break;
                String suffix = newContents.substring(pos, end);
                pos = end+1;
	        // the file name
                end = newContents.indexOf('\r', pos);
                if (end < 0) break;
                String fileName = newContents.substring(pos, end);
                pos = end+1;
	        // the file type
                end = newContents.indexOf('\r', pos);
                if (end < 0) break;
                String typeId = newContents.substring(pos, end);
                pos = end+1;
                key = prefix + String.valueOf(++count);

                html.append("<span id =\"s").append(key).append("\">");

		html.append("<a href=\"");

		if (isData) html.append("data_files");
		else html.append("protocol_files");
		html.append('/').append(technDir);
		html.append('/').append(escapeHtml(getFileName(suffix)));
		html.append("\">").append(escapeHtml(fileName)).append("</a>");
		html.append("&nbsp; of type: " + "&nbsp;").
                    append(escapeHtml((String)typeBook.get(Util.getLong(typeId)))).
                    append("&nbsp;");
		html.append("<input type=\"submit\" value=\"Remove\"").
                    append(" title=\"remove\"").
                    append(" onclick='return deleteFile(\"s").
                    append(key).append("\")' style=\"height:20px;\">");
                // the file name
		html.append("<input type=\"hidden\" name =\"").
                    append(key).append("\" value=\"").
                    append(escapeHtml(fileName)).append("\">");
                // the suffix
		html.append("<input type=\"hidden\" name =\"h").
                    append(key).append("\" value=\"").
                    append(escapeHtml(suffix)).append("\">");
                // the type Id
		html.append("<input type=\"hidden\" name =\"t").
                    append(key).append("\" value=\"").
                    append(escapeHtml(typeId)).append("\">");
		html.append("<br>");
                html.append("</span>\r\n");
	    }
	}

	// hidden last_file_count
	html.append("<input type=\"hidden\" name =\"l").append(prefix).
            append("\" value=\"").append(String.valueOf(count)).append("\"/>");

	// the kind of the last added file for error messages
	html.append("<input type=\"hidden\" name =\"f").append(prefix).
            append("\" id=\"f").append(prefix).
            append("\" value=\"").append(escapeHtml(kindOfFile)).append("\"/>");

	// the absolute path for copy action
	html.append("<input type=\"hidden\" name =\"v").append(prefix).
            append("\" id=\"v").append(prefix).
            append("\" value=\"").append(escapeHtml(userFilePath)).append("\"/>");

	// the visible just added file name
	html.append("<input type=\"text\" size=\"30\" name =\"").
            append(prefix).append("\" id=\"").append(prefix).
            append("\" readonly").
            append(" style=\"background-color:#E5EAF0\"").
            append(" value=\"").
            append(escapeHtml(userFileName)).append("\"/>");

	return html.toString();
    }


    private static String escapeHtml(String s) {

        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").
            replace(">", "&gt;").replace("\"", "&quot;").
            replace("'", "&#39;");
    }


    private String getFileName(String suffix) {

        String prefix = getPrefix(level, isData);
        // primary key of the object
        String ident = sysId != null ? sysId.toString() : "";
        String extention = isData ? ".dat" : ".pro";
        return new StringBuffer().append(prefix).append("_").
            append(ident).append("_").append(suffix).
            append(extention).toString();
    }


   /**
    * Returns the file name for a newly added file
    * @param   sysId Long the system identifier of the current object
    * @return the file name, or null if no file was added
    */
    public String getFileName(Long sysId) {

        String prefix = getPrefix(level, isData);
        String extention = isData ? ".dat" : ".pro";
        return (userFilePath==null || userFilePath.equals("")) ? null :
            new StringBuffer().append(prefix).append("_").
            append(sysId.toString()).append("_").
            append(newSuffix).append(extention).toString();
    }


    /**
     * Returns the contents of the preceeding input fields
     * @param request RequestParser containing the field contents
     * @return a String representing the new contents of the hidden field
     */
    public String getContents(RequestParser request) {

	String prefix = getPrefix(level, isData);

	if (noContent) {
            // if contents are empty, do not change anything
            noContent = false;
            return "";
        }

	StringBuffer contents = new StringBuffer();

	// files and their types
	String count = request.getParameter("l" + prefix);
	int k = 0;
	int limit = count != null ? Util.getInt(count) : 10;

	while (k++ < limit) {
	    String key;
	    String suffix;
	    key = prefix + String.valueOf(k);
	    suffix = request.getParameter("h" + key);
	    if (suffix==null) continue;
	    String fileName = request.getParameter(key);
	    String typeId = request.getParameter("t" + key);
	    contents.append('\r').append(suffix).append('\r').
                append(fileName).append('\r').append(typeId);
	}

	// terminates last file; next suffix follows
	contents.append('\r');
	newContents = contents.toString();

	userFilePath = request.getParameter("v" + prefix);
	userFileName = request.getParameter(prefix);
	userTypeId = request.getParameter("t" + prefix);
	kindOfFile = request.getParameter("f" + prefix);

	if (userFilePath != null && !userFilePath.equals("")) {
            newSuffix = getFreeSuffix();
            contents.append(newSuffix).append('\r').
                append(userFileName).append('\r').
                append(userTypeId).append('\r');
            // terminates new file
	}
	return contents.toString();
    }


    /**
     * This method returns a new file name.
     * @param   isAssay boolean true=Assay, false=Group
     * @param   isData boolean true=data, false=protocol
     * @param   sysId Long the ident of the current object
     * @return a file name
     */
    public static String getNewFileName(boolean isAssay,
					boolean isData,
					Long sysId) {

        String prefix = getPrefix(isAssay, isData);
        String extention = isData ? ".dat" : ".pro";
        return new StringBuffer().append(prefix).append("_").
            append(sysId.toString()).append("_1").
            append(extention).toString();
    }


    /**
     * The name of file number num (the suffix) of an object
     * @param   level int 0=View, 1=Group, 2=Assay
     */
    public static String getNewFileName(int level, boolean isData, Long sysId, int num) {
        return getPrefix(level, isData) + "_" + sysId + "_" + num + (isData ? ".dat" : ".pro");
    }


    /**
     * The entry of file number num (the suffix), to append to a contents
     * that ends with '\r' (the empty contents is "\r")
     */
    public static String getNewContents(String fileName, String typeId, int num) {
        return num + "\r" + fileName + "\r" + typeId + "\r";
    }


    /**
     * This method returns a new contents
     * @param   fileName String the name of the added file
     * @param   typeId String the type Id of the added file
     * @return the contents prepared for FileString constructor
     */
    public static String getNewContents(String fileName, String typeId) {

        return new StringBuffer().append("\r1\r").append(fileName).
            append("\r").append(typeId).append("\r").toString();
    }



    private static String getPrefix(int level, boolean isData) {
        if (level == 0) return isData ? "viewd" : "viewp";
        return getPrefix(level == 2, isData);
    }


    private static String getPrefix(boolean isAssay, boolean isData) {

	if (isAssay) {
            if (isData) return "assayd";
            else return "assayp";
        }
	else {
            if (isData) return "stgrd";
            return "stgrp";
        }
    }



    /**
     * Builds the file icon for a list entry
     * @param isAssay true for current Assay occurrences,
     *               false for current StudyGroup occurrences
     * @param isData true for data files, false protocol files
     * @param source the hidden HTML contents.
     * @param sysId the ident of the Assay or StudyGroup occurrence
     * @param isPending true for a pending file (currently added)
     * @return the icon string with the file names as title
     */
    public static String getFileList(boolean isAssay, boolean isData,
				     String source, Long sysId,
				     boolean isPending) {

	StringBuffer list = new StringBuffer();
	String num = null;

	if (source == null ||
            source.length() <= 5 ||
            source.charAt(0) != '\r') {
	    list.append("&nbsp;");
	}
	else {

	    // protofile/datafile icon
	    list.append("<img border=\"0\" src=\"./images/");

	    list.append(isData ? "datafiles_a.gif\"" : "protofiles_a.gif\"");

	    // title

            list.append(" title=\"");
	    int k = 0;
	    int pos = 1;
	    while (pos < source.length()) {
                int end;
	        // the suffix
                end = source.indexOf('\r', pos);
                if (end < 0) break;
		if (k == 0) num = source.substring(pos, end);
                pos = end+1;

	        // the file name
                end = source.indexOf('\r', pos);
                if (end < 0) break;
		if (k++ > 0) list.append(',');
                list.append(escapeHtml(source.substring(pos, end)));
                pos = end+1;

	        // the file type
                end = source.indexOf('\r', pos);
                if (end < 0) break;
                pos = end+1;
	    }

	    // links
	    if (k > 1 || isPending) list.append("\">");
	    else list.append("\" onclick=\"gotoExport('").
                     append(getPrefix(isAssay, isData)).
                     append('_').append(sysId.toString()).append('_').
                     append(escapeHtml(num == null ? null :
                         num.replace("\\", "\\\\").replace("'", "\\'"))).
                     append(isData ? ".dat" : ".pro").
                     append("',this.title);\">");
	}
	return list.toString();
    }
}
