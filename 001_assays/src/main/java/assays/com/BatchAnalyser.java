package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayPendingTask;
import assays.hibernate.AssayTypeName;
import assays.hibernate.AssayVocabulName;
import assays.hibernate.StudyGroup;
import assays.hibernate.TempMetaData;
import assays.hibernate.Vocabulary;
import assays.pri.WebappConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Text file analyser (batch load).
 */
public final class BatchAnalyser implements Iterator {

    /**
     * Use: construct with a session and a level, call the save methods, then startOfAnalysis and
     * endOfAnalysis, then one of the iterators. saveImportIds must come before startOfAnalysis,
     * and the ftp settings before endOfAnalysis.
     */
    private UserHttpSession session;
    private FileInputStream fis = null;
    private int head = 0;
    private int tail = 0;
    private int bufSize = 16334;
    private byte[] buffer = new byte[bufSize];
    private int startOfBlock = -1;
    private boolean eol = false;
    private boolean eof = false;
    private boolean isError = false;
    private boolean isHeaderError = true;
    private boolean isZipError = false;
    private boolean isFtpFile = false;
    private boolean isFtpDirec = false;
    private String missingFieldName = null;
    private int level = -1;
    private int topNum  = -1;
    private int maxcolumncount = 128;

    private static final String[] errorMessage = new String[] {"ALIQUOT", "Parameter file read error",
	    "Unknown keyword in header", "ALIQUOT missing in header", "Invalid structure of header",
	    "Missing field", "Too many fields", "Duplicate ID", "Zip file not uploaded",
	    "File not in zip", "Invalid aliquot id", "Duplicate id in data base", "Unzip error",
	    "Invalid value", "Sorry, unsupported type", "File not in directory", "Mandatory value missing",
	    "Mandatory keyword missing:", "File used repeatedly", "Group not exists",
	    "Missing study id", "Missing asay id"};
    /**
     * Indices into errorMessage, stored in headerError.
     */
    private static final int missStudyError = 20;
    private static final int missIdError = 21;
    /**
     * Record slots 0 and 1 are reserved, so header columns start at 2 and sizeNum counts from
     * there.
     */
    private int startNum = 2;
    private int sizeNum = startNum;
    private TempMetaData[] paramArray;
    private List recordList = null;
    private List errorList = null;
    private Iterator recordIterator;
    private Iterator errorIterator;
    private byte[] headerError;
    private String[] headerRecord;
    private int aliquotNum = 0;
    private int studyNum = 0;
    private int assayNum = 0;
    private int viewNum = 0;

    private int dataFileNum = 0;        //num of fields of type FileType in Tab file
    private int protFileNum = 0;
    private int dataFileNum1;           //count of of fields of type FileType for particular record
    private int protFileNum1;
    private String[] dataFileNames;     //file names from current record
    private String[] protFileNames;
    private String protocolType = "0";
    private String dataType = "0";
    private int importIds = 0;          //whether identifiers are imported
    private File ftpFile = null; // zip file from ftp upload
    private File ftpDirec = null; // alternatd of zip file

    /**
     * Constructs object for the first step of analysis
     * (globa header analysis). Level not set yet.
     */
    public BatchAnalyser () {

	try {
	    jbInit();
        }
        catch(Exception ex) {
	     ex.printStackTrace();
        }
    }


    /**
     * Constructs object for the second step of analysis
     * (actual contents analysis). Sets level of metadata.
     *
     * @param	tmpHttpSessObj	User's HTTP session object
     * @param	level			Level of metadata
     */
    public BatchAnalyser (UserHttpSession tmpHttpSessObj, int level) {

	session = tmpHttpSessObj;
	this.level = level;
	this.topNum = session.getTopNum();
    }


    /**
     * Reads one byte from parameter input stream .
     *
     * @return		the next byte of data, or <code>-1</code> if the end of the file is reached.
     * @exception	IOException
     */
    private int readByte () throws IOException {

	if (head >= tail) {
	    head = 0;
	    tail =  fis.read(buffer, head, bufSize);
	    // At end of stream read returns -1, so tail stays below 1. Every later call reads again
	    // and also returns -1.
	    if (tail < 1) return -1;
	}

	// Masking keeps byte 0xFF from reading as -1, which callers take as end of file.
	return buffer[head++] & 0xFF;
    }


    /**
     * Reads one lexem (single field) from current input line.
     *
     * @return		lexem (single field)
     * @exception	IOException
     */
    private String getLexem () throws IOException {

	StringWriter sw = new StringWriter(100);
	int b = readByte();
	// A field ends at a tab, CR, LF or end of file. The CR or LF is consumed here, and the rest of
	// a CRLF pair is skipped by getStartOfLine.
	while ((b > 0) && (b != 9)) {
	    if ((b == 13) || (b == 10)) {

		eol = true;
		break;
	    }
	    sw.write(b); // in fact case of (eol == true) not possible
	    b = readByte();
	}

	if (b < 0) {

	    eol = true;
	    eof = true;
	}

	return sw.toString();
    }


    /**
     * Skips to line with real contents (skips blank lines).
     * All lines in contents part must be non-empty.
     *
     * @exception	IOException
     */
    private void getStartOfLine () throws IOException {

	int b = 13;
	while ((b == 13) || (b == 10)) {
	    b = readByte();
	}

	if (b < 0) {

	    eof = true;
	    eol = true;
	}
	else {
	    // we have found first letter
	    eol = false;
	    // Pushes back the first content byte so the next getLexem starts with it. head is at least
	    // 1 here because readByte has just advanced it.
	    head--;
	}
    }


    /**
     * Get to next line (only when illegal record is read).
     *
     * @exception	IOException
     */
    private void flashLine () throws IOException {

	int b = 1;
	// Discards the rest of a record that has more fields than the header.
	while ((b > 0) && (b != 13) && (b != 10)) {
	    b = readByte();
	}

	eol = true;
	if (b <= 0) eof = true;
    }


    /**
     * Processes header part of file (1-st row of Tab file).
     * It is more complicated because of wide levels.
     * <olist>
     * <li>finds all header lexems for any prefix</li>
     * <li>parses them because every lexem can have own level</li>
     * <li>locates ALIQUOT, include mandatory lexems etc. under own level
     * </olist>
     * Results are stored in parallel arrays.
     */
    public void startOfAnalysis () {

	File paramFile = session.getParameterTempFile();
	headerError = new byte[maxcolumncount];
	headerRecord = new String[maxcolumncount];
	paramArray = new TempMetaData[maxcolumncount];
	MetadataManager mdm = session.getMetadataManager();

	for (int i = 0; i < maxcolumncount; i++) {
	    headerError[i] = (byte) 0;
	}

	if (paramFile == null) {

	    // headerError[sizeNum], one past the last column, carries the error for the header as a
	    // whole.
	    headerError[sizeNum] = (byte) 1;
	    isError = true;
	    return;
	}

	try {

	    TempMetaData tmd = null;

	    fis = new FileInputStream(paramFile);
	    // temp column numbers mark the header columns of this level, for checkRequiredParameter
	    mdm.clearTempColumnNumber(level);
	    getStartOfLine();
	    while (!eol) {

		String lex = getLexem();
		headerRecord[sizeNum] = lex;

		int myLevel = -1;
		int k = lex.indexOf('.');
		if (k > 0) {

		    String prefix = lex.substring(0, k+1).trim();
		    if (prefix.equals(AssayVocabulName.getBottomPrefix()))
			myLevel = 2;
		    else if (prefix.equals(AssayVocabulName.getMiddlePrefix()))
			myLevel = 1;
		    else if (prefix.equals(AssayVocabulName.getTopPrefix(topNum)))
			myLevel = 0;
		    // The prefix includes its dot. After stripping it, a second dot marks a
		    // group.parameter name.
		    if (myLevel >= 0) {

			lex = lex.substring(k+1);
			k = lex.indexOf('.');
		    }
		}

		if (k > 0) {
		    // TO recognize prefixed fields we must include them
		    // in MetadataManager
		    if (myLevel == level) {

			String gName = lex.substring(0,k).trim();
			String pName = lex.substring(k+1).trim();
			tmd = mdm.findParameter(level, gName, pName);
		    }
		}
		else {
		    String cName = lex.trim();
		    tmd = mdm.findParameter(myLevel, cName);
		    if (tmd != null) {
			int num = tmd.getValueNumber();
			// Identifier columns (value number 8) are recorded for every level, before the level
			// check. This lets endOfAnalysis read them as names even when the column belongs to
			// another level.
			if (num == 8) {
			    if (tmd.isTopLevel()) viewNum = sizeNum;
			    else if (tmd.isMiddleLevel()) studyNum = sizeNum;
			    else assayNum = sizeNum;
			}

			// myLevel is -1 unless a level prefix was stripped, so only prefixed columns of the
			// current level are accepted. Every other column becomes warning 102.
			if (level != myLevel) {
			    tmd = null;
			}
			else {
			    switch (num) {
				case 7: dataFileNum++; break;
				case 9: aliquotNum = sizeNum; break;
				case 6: protFileNum++; break;
			    }
			}
		    }
		}

		if (tmd == null)
		    headerError[sizeNum] = (byte) 102;
		else {
		    paramArray[sizeNum] = tmd;
		    tmd.setTempColumnNumber(sizeNum);
		}

		sizeNum++;
		// Stops one short of the array size, so index sizeNum stays free for the whole-header
		// error. At most 125 columns (2..126) are read, and reaching the limit is reported as code
		// 4.
		if (sizeNum == (maxcolumncount - 1))
		    break;

		tmd = null;
		// here header ends without separator !!!!!!!!!!!
		if (eol) break;
	    }
	}
	catch (Exception ex) {
	    headerError[sizeNum] = (byte) 1;
	}

	// Each later check overwrites headerError[sizeNum], so only the last failing one is reported.
	// A missing mandatory keyword wins over a missing ALIQUOT, the column limit and missing ids.
	// saveImportIds must be called before this method.
	if (importIds > 0) {

	    if (studyNum == 0)
		headerError[sizeNum] = (byte) missStudyError;
	    if (level == 2 && assayNum == 0)
		headerError[sizeNum] = (byte) missIdError;
	}

	if (sizeNum == (maxcolumncount - 1))
	    headerError[sizeNum] = (byte) 4;
	if (level == 2 && UserHttpSession.useSamples() && aliquotNum == 0)
	    headerError[sizeNum] = (byte) 3;
	missingFieldName = mdm.checkRequiredParameter(level);
	if (missingFieldName != null)
	    headerError[sizeNum] = (byte) 17;

	if (headerError[sizeNum] > 0) isError = true;
	// isHeaderError is taken here, before endOfAnalysis can set isError for content errors.
	isHeaderError = isError;
    }


    /**
     * Processes detail part of file where actual data are located.
     * Does locating data lexems, content check and data file tests.
     * Uses temporary parallel arrays filled by startOfAnalysis.
     * Make two arrays, one for contents, another for corresponting errors.
     *
     * @see		#startOfAnalysis
     */
    public void endOfAnalysis() {

	HashSet fileNames = new HashSet();
	// An ftp directory needs no zip, and an ftp zip replaces the uploaded one.
	File zipFile = isFtpDirec ? null : isFtpFile ? ftpFile : session.getZipTempFile();
	ZipProcessor zipProc = null;
	recordList = new ArrayList();
	errorList = new ArrayList();

	// fis is null when startOfAnalysis found no parameter file; the lists are then left empty.
	if (fis == null) return;
	String csgIdentifString = null;
	String csgId = null;

	// The zip is opened only if the header has file columns. It is closed in the finally block.
	if ((protFileNum > 0) || (dataFileNum > 0)) {

	    if (zipFile != null) zipProc = new ZipProcessor(zipFile);
	}

	try {

	    getStartOfLine();
	    while (!eof) {

		// Slots 0 and 1 are reserved: 0 receives the aliquot data base id and 1 the study group
		// id. Header columns start at startNum (2).
		String[] myRecord = new String[sizeNum];
		// The extra slot at index sizeNum holds the record-level error ("Too many fields") and is
		// shown after the last column.
		byte[] myError = new byte[sizeNum+1];
		for (int k = 0; k <= sizeNum; k++)
		    myError[k] = (byte) 0;

		for (int k = startNum; k < sizeNum; k++) {

		    // Once the line has ended, every remaining column is marked "Missing field" and gets
		    // the placeholder "error".
		    if (eol) {
			myError[k] = (byte) 5;
			isError = true;
			myRecord[k] = "error";
			continue;
		    }

		    String lex = getLexem().trim();

		    // just names => no checks
		    if (k == studyNum || k == assayNum || k == viewNum) {
			myRecord[k] = lex;
			continue;
		    }

		    TempMetaData param = paramArray[k];
		    if (param == null) {
			myError[k] = (byte) 102;
			myRecord[k] = lex;
			continue;
		    }

		    int num = param.getValueNumber();
		    switch (num) {

			case 9:
			    Long aid = session.checkAliquotId(lex);
			    if (aid == null) {
				myError[k] = (byte) 10;
				isError = true;
			    }
			    else  myRecord[0] = aid.toString();
			    break;

			case 6:
			case 7:
			    if (lex.equals("")) break;
			    // File names must be unique across the whole file, not only within one record.
			    // Empty names were skipped above.
			    if (fileNames.contains(lex)) {
				myError[k] = (byte) 18;
				isError = true;
			    }
			    else {
				fileNames.add(lex);
				if (isFtpDirec) {
				    File tfile = new File(ftpDirec, lex);
				    // The name must resolve inside the ftp directory and exist there.
				    if (!isInside(ftpDirec, tfile) || !tfile.exists()) {
					myError[k] = (byte) 15;
					isError = true;
				    }
				}
				else if (zipProc == null) {
				    // A missing zip is reported once through isZipError, not per cell.
				    isZipError = true;
				}
				else {
				    Integer zipNum = zipProc.existsFile(lex);
				    if (zipNum == null) {
					myError[k] = (byte) 9;
					isError = true;
				    }
				    else if (isFtpFile) {
					// For a zip from the ftp area, the entry number is kept after '\r', e.g.
					// "a.txt\r3". ProcessFiles splits it back into name and entry number, while
					// nextElement strips it before building the file list.
					lex += ('\r' + zipNum.toString());
				    }
				}
			    }
			    break;

			default:
			    if (lex.equals("")) {
				if (param.isRequired()){
				    myError[k] = (byte) 16;
				    isError = true;
				}
			    }
			    else if (num > 10) {
				// we must check content
				// base types: 2 integer, 3 float, 7 boolean, 9 float vector,
				// 10 integer vector, 6 date-time, 8 time, 4 vocabulary
				int baseType = param.getBaseType();
				if (baseType == AssayTypeName.NUMBER) {

				    if (!Util.checkIntegerValue(lex)) {
					myError[k] = (byte) 13;
					isError = true;
				    }
				}
				else if (baseType == AssayTypeName.FLOAT) {

				    if (!Util.checkFloatValue(lex)) {
					myError[k] = (byte) 13;
					isError = true;
				    }
				}
				else if (baseType == AssayTypeName.BOOLEAN) {

				    if (!Util.checkBooleanValue(lex)) {
					myError[k] = (byte) 13;
					isError = true;
				    }
				}
				else if (baseType == AssayTypeName.FLOAT_ARRAY) {

				    // checkFloatArray is used from JSP scriptlet
				    // so we must call it again for conversion
				    String alex = lex + ',';
				    if (!Util.checkFloatArray(alex)) {
					myError[k] = (byte) 13;
					isError = true;
				    }
				    else
					lex += ('\r' + alex);
				}
				else if (baseType == AssayTypeName.NUMBER_ARRAY) {

				    // checkIntegerArray is used from JSP scriptlet
				    // so we must call it again for conversion
				    String alex = lex + ',';
				    if (!Util.checkIntegerArray(alex)) {
					myError[k] = (byte) 13;
					isError = true;
				    }
				    else
					lex += ('\r' + alex);
				}
				else if (baseType == AssayTypeName.DATETIME) {

				    String alex = Util.checkDateTimeValue(lex, param.getAttribute1());
				    if (alex == null) {
					myError[k] = (byte) 13;
					isError = true;
				    }
				    else
					lex += ('\r' + alex);
				}
				else if (baseType == AssayTypeName.TIME) {

				    // The comma is appended to lex itself, so the shown part before '\r' also ends
				    // with it.
				    lex += ',';
				    String alex = Util.checkTimeValue(lex, param.getAttribute1());
				    if (alex == null) {
					myError[k] = (byte) 13;
					isError = true;
				    }
				    else
					lex += ('\r' + alex);
				}
				else if (baseType == AssayTypeName.TABLE) {
				  Vocabulary vocabulary = (Vocabulary) session.getObjectById(Vocabulary.class, param.getVocabularyId());
				  // findIdByValue gives "0" for an unknown value. The id is still appended, so the
				  // cell keeps "value\r0".
				  String id = vocabulary.findIdByValue(lex);
				  if (id.equals("0")) {
				    myError[k] = (byte) 13;
				    isError = true;
				  }
				  lex += ('\r' + id);
				}
			    }
			    break;
		    }

		    myRecord[k] = lex;
		}

		// record has more fields than the header
		if (!eol) {
		    flashLine();
		    myError[sizeNum] = (byte) 6;
		    isError = true;
		}

		if (importIds > 0) {

		    Long sid = null;
		    if (studyNum > 0) {
		    // if studyID already in this list just copy it

			Iterator iter = recordList.iterator();
			boolean found = false;
			while (iter.hasNext()) {

			    String[] record = (String[]) iter.next();
			    if (!record[studyNum].equals(myRecord[studyNum]))
				continue;
			    myRecord[1] = record[1];
			    found = true;
			    if (myRecord[1] == null && level == 2) {
				myError[studyNum] = (byte) 19;
				isError = true;
			    }
			    else if (myRecord[1] != null && level != 2) {
				myError[studyNum] = (byte) 11;
				isError = true;
			    }
			    else myError[studyNum] = (byte) 107;
			    break;
			}

			if (!found) {
			    // check studyID
			    sid = session.checkStudyId(myRecord[studyNum]);
			    if (sid == null) {
				myRecord[1] = null;
				// Assays (level 2) need an existing study group. At other levels the id must not
				// exist in the data base yet.
				if (level == 2) {
				    myError[studyNum] = (byte) 19;
				    isError = true;
				}
			    }
			    else {
				myRecord[1] = sid.toString();
				if (level != 2) {
				    myError[studyNum] = (byte) 11;
				    isError = true;
				}
			    }

			}
		    } // if (studyNum > 0)

		    // An assay id may occur only once in the file and must not exist in the data base.
		    if (assayNum > 0 && level == 2) {
			// check assayID
			Iterator iter = recordList.iterator();
			boolean found = false;
			while (iter.hasNext()) {

			    String[] record = (String[]) iter.next();
			    if (record[assayNum].equals(myRecord[assayNum])) {
				myError[assayNum] = (byte) 7;
				isError = true;
				found = true;
				break;
			    }
			}

			// Reached only for an id not repeated in this file. The data base lookup uses the
			// study group found for this record.
			if (!found && session.checkAssayId(myRecord[1] == null ? null : new Long(myRecord[1]), myRecord[assayNum]) > 0) {
			    myError[assayNum] = (byte) 11;
			    isError = true;
			}
		    }
		} // if (importIds > 0)

		// recordList and errorList stay parallel: entry i of one belongs to entry i of the other.
		recordList.add(myRecord);
		errorList.add(myError);

		getStartOfLine();
	    }
	}
	catch (Exception ex) {
	    isError = true;
	}
	finally {

	    try {

		fis.close();
		if (zipProc != null) zipProc.closeFile();
	    }
	    catch (IOException ex) {
	    }
	}
    }

   // methods created to deal with file type input
    public void saveTypes (String val1, String val2) {

     // A null argument keeps the earlier value, "0" by default.
     if (val1 != null) protocolType = val1; // may be null even if field is present in TAB
     if (val2 != null) dataType = val2;     // may be null even if field is present in TAB
    }
    public void saveFtpName (String ftpName) {

      if (ftpName != null && !ftpName.equals("")) {
	isFtpFile = true;
	// Only a name that resolves inside the ftp directory is kept as ftpFile.
	File candidate = new File(WebappConfig.getFtpDirectory(), ftpName);
	if (isInside(new File(WebappConfig.getFtpDirectory(), ""), candidate))
	  ftpFile = candidate;
      }
    }
    public void saveFtpDirec (String ftpName) {

      if (ftpName != null) {
	isFtpDirec = true;
	// Only a directory that resolves inside the ftp directory is kept as ftpDirec.
	File candidate = new File(WebappConfig.getFtpDirectory(), ftpName);
	if (isInside(new File(WebappConfig.getFtpDirectory(), ""), candidate))
	  ftpDirec = candidate;
      }
    }

    /**
     * Tests whether a file lies within (or is) the given base directory.
     */
    private static boolean isInside(File base, File file) {

      if (base == null || file == null) return false;
      try {
	String basePath = base.getCanonicalPath();
	String filePath = file.getCanonicalPath();
	if (filePath.equals(basePath)) return true;
	// The separator is appended so that a sibling such as "/data/ftp2" does not pass as inside
	// "/data/ftp". Canonical paths resolve ".." and links first, so "sub/../../x" is judged by
	// where it really ends.
	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	return filePath.startsWith(prefix);
      }
      catch (IOException ex) {
	return false;
      }
    }
    public void saveImportIds(int val) {

     importIds = val;
    }
    public int getImportIds() {

     return importIds;
    }


    /**
     * Appends string to stringbuffer converting '<' and '>'.
     *
     * @param	sb		Buffer for accumulating result
     * @param	value	String to append
     */
    private void appendString (StringBuffer sb, String value) {

	// Only '<' and '>' are escaped, so the value cannot open a tag.
	for (int i=0; i < value.length(); i++) {

	    char c = value.charAt(i);
	    switch(c) {

		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		default : sb.append(c); break;
	    }
	}

    }


    /**
     * Return header with erroneous lines as HTML.
     *
     * @return		Header as HTML string
     */
    public String getHeaderHTML () {
	StringBuffer sb = new StringBuffer();
	for (int i=startNum; i < sizeNum; i++) {
	    if (headerError[i] > 100) {
		// Warnings (above 100) use the bridin style and the message at code minus 100. Errors use
		// kluda.
		sb.append("<th id=\"bridin\" title=\"").append(errorMessage[headerError[i]-100]).append("\">");
	    }
	    else if (headerError[i] > 0) {
		sb.append("<th id=\"kluda\" title=\"").append(errorMessage[headerError[i]]).append("\">");
	    }
	    else
		sb.append("<th>");
	    appendString(sb, headerRecord[i]);
	    sb.append("</th>");
	}
	if (headerError[sizeNum] > 0) {
	    sb.append("<th id=\"kluda\" title=\"").append(errorMessage[headerError[sizeNum]]);
	    // Code 17's message ends with a colon and is followed by the name returned from
	    // checkRequiredParameter.
	    if (headerError[sizeNum] == 17)
		sb.append(missingFieldName);
	    sb.append("\">error</th>");
	}
	return sb.toString();
    }


    /**
     * Returns header with erroneous lines as single string without contents.
     * Active data (shown errors and missings) placed within <> .
     *
     * @return		Result of error processing
     */
    public String getHeaderString () {
	StringBuffer sb = new StringBuffer();
	boolean ef = false;
	for (int i=startNum; i < sizeNum; i++) {
	    sb.append(headerRecord[i]);
	    if (headerError[i] > 0) {
		ef = true;
		// codes above 100 are warnings offset by 100
		int code = headerError[i] > 100 ? headerError[i] - 100 : headerError[i];
		sb.append("<error:").append(errorMessage[code]).append(">");
	    }
	    sb.append('\t');
	}
	if (headerError[sizeNum] > 0) {
	    sb.append("<error:").append(errorMessage[headerError[sizeNum]]);
	    if (headerError[sizeNum] == 17)
		sb.append(missingFieldName);
	    sb.append(">");
	}
	else if (ef) {
	    sb.append("NOK");
	}
	else
	    sb.append("OK");
	return sb.toString();
    }


    /**
     * Cretes two tier iterator.
     * at one level it returns records, at subsequent level it
     * returns cells of joint (on last place) iteration.
     *
     * @return		self
     */
    public Iterator iterator () {

	// Returns itself so one object drives both tiers. endOfAnalysis must have filled the lists
	// first.
	recordIterator = recordList.iterator();
	errorIterator = errorList.iterator();
	return this;
    }


    /**
     * Has next level records.
     */
    public boolean hasNext() {
	return recordIterator.hasNext();
    }


    /**
     * Return next level stringbuffer for record presentation.
     * Whole string contains HTML with sequence of data cells.
     * Erroneous data are put within own cells.
     *
     * @return		next record as a sequence of cells in one record
     */
    public Object next() {
	StringBuffer sb = new StringBuffer();
	String[] myRecord = (String[]) recordIterator.next();
	byte[] myError = (byte[]) errorIterator.next();
	for (int i=startNum; i < sizeNum; i++) {
	    if (myError[i] > 100) {
		sb.append("<td id=\"bridin\" title=\"").append(errorMessage[myError[i]-100]).append("\">");
	    }
	    else if (myError[i] > 0) {
		sb.append("<td id=\"kluda\" title=\"").append(errorMessage[myError[i]]).append("\">");
	    }
	    else
		sb.append("<td>");
	    String value = myRecord[i];
	    if (value.equals("")) {
		// An empty cell gets a non-breaking space so the table keeps its shape.
		sb.append("&nbsp;");
	    }
	    else {
		// A value may hold "shown text\rconverted text", and only the part before '\r' is
		// displayed. getLexem stops at CR, so a '\r' inside a stored value is always this
		// separator.
		int l = value.indexOf('\r');
		if (l > 0)
		    appendString(sb, value.substring(0, l));
		else
		    appendString(sb, value);
	    }
	    sb.append("</td>");
	}
	if (myError[sizeNum] > 0) {
	    sb.append("<td id=\"kluda\" title=\"").append(errorMessage[myError[sizeNum]]).append("\">error</td>");
	}
	return sb.toString();
    }


    /**
     * Dummy remove() implements java.util.Iterator.remove().
     */
    public void remove() {
    }


    /**
     * Tests if Tab file has erorrs.
     *
     * @return		true if Tab file has erorrs
     */
    public boolean isError () {
	return isError;
    }


    /**
     * Tests if Tab file has header erorrs.
     *
     * @return		true if Tab file has header erorrs
     */
    public boolean isHeaderError () {
	return isHeaderError;
    }


    /**
     * Tests if one of files is not in given zip.
     *
     * @return		true if one of files is not in given ZIP
     */
    public boolean isZipError () {
	return isZipError;
    }


    /**
     * Starts iteration over records for creation.
     *
     * @see		#nextElement
     */
    public void startIterator() {

	recordIterator = recordList.iterator();

	// The arrays are sized by the file columns counted in the header. nextElement refills them for
	// each record, and ProcessFiles reads only the first protFileNum1 and dataFileNum1 entries.
	// ProcessFiles must therefore follow nextElement for the same record.
	if (dataFileNum > 0) dataFileNames = new String[dataFileNum];
	if (protFileNum > 0) protFileNames = new String[protFileNum];
    }


    /**
     * Tests if more Tab records exist.
     *
     * @return		ture if more Tab records exist
     */
    public boolean hasNextElement() {
	return recordIterator.hasNext();
    }


    /**
     * Gets next table record as assay.
     * Fills all metadata for current table record,
     * including the lists of protocol and data files.
     *
     * @param		tempAssay	Returns filled table record.
     */
    public void nextElement(Assay tempAssay) throws Exception {
	String[] myRecord = (String[]) recordIterator.next();
	String dataFiles = "\r";
	String protFiles = "\r";

	dataFileNum1 = 0;
	protFileNum1 = 0;
	int pendingCount = 0;

    	if (myRecord[1] != null) {
	    // set existing studyGroup
	    StudyGroup stg = (StudyGroup) session.getObjectById(StudyGroup.class, myRecord[1]);
	    tempAssay.setStudyGroup(stg);
    	}

    	for (int k = startNum; k < sizeNum; k++) {

	            String value = myRecord[k];
	    	    TempMetaData param = paramArray[k]; // all fields are main table fields
    		     // Warning columns and identifier columns of other levels have no parameter and
    		     // are skipped.
    		     if (param == null) continue; // its view

	    int num = param.getValueNumber();
    		     switch (num) {

		     	case 0: tempAssay.setVisibleName(value); break;
		    	case 1: tempAssay.setComment(value); break;
			case 9: tempAssay.setAliquotId(value);
				// myRecord[0] holds the aliquot data base id that endOfAnalysis stored for the
				// type 9 column.
				tempAssay.setAliquot(new Long(myRecord[0]));
				break;

    	     /**
    	      * Files cases
    	      * 		ProtocolFilesType = 6;
    		  *		DataFilesType = 7;
    		  *
    		  * protFileNames is created and initialised in startIterator;
    		  * an empty file name needs no entry, so it is skipped.
    		  **/

		       case 6: if (value.equals("")) break; //skip read and go to next
		    	       // The stored name keeps any "\r" entry number suffix for ProcessFiles. Only
		    	       // the bare name goes into the file list.
		    	       protFileNames[protFileNum1++] = value;  //string array
		    	       if (isFtpFile) {
		    		 int l = value.indexOf('\r');
		    		 value = value.substring(0, l);
		    	       }
			       // protFileNum1 has already been incremented, so file numbers start at 1,
			       // matching the names ProcessFiles builds.
			       protFiles += FileString.getNewContents(value, protocolType, protFileNum1);
		    	       // Counts files that pending tasks will move later instead of at once.
		    	       if (isFtpDirec || isFtpFile) pendingCount++; break;

		       case 7: if (value.equals("")) break; //skip read and go to next
			       dataFileNames[dataFileNum1++] = value; //string array
		    	       if (isFtpFile) {
		    		 int l = value.indexOf('\r');
		    		 value = value.substring(0, l);
		    	       }
			       dataFiles += FileString.getNewContents(value, dataType, dataFileNum1);
		    	       if (isFtpDirec || isFtpFile) pendingCount++; break;

			case 8:	if (importIds > 0) tempAssay.setIdentifString(value); break;

    		    	default:
		      	    if (num > 10) {

		      	        // Custom fields are set from the converted part after '\r' when there is
		      	        // one, e.g. "1,2\r1,2," passes "1,2,". Plain values are passed as read.
		      	        int l = value.indexOf('\r');
  		      	        if (l > 0) value = value.substring(l + 1);
			    	    Class[] paramTypes = new Class[1];
				    paramTypes[0] = String.class;
		    		    String fieldName = Util.getFieldNameL(num - 10);
		     		    Object[] args = {value};
		     		    Method method = null;

		     		    try {
		        		method = Assay.class.
					    getMethod("set" + fieldName, paramTypes);
		         		// A missing setter or a failed call leaves the field unset without error.
		         		method.invoke(tempAssay, args);
		     		    }
		     		    catch (Exception ex) {
		     		    }
			    }
			    break;

	     		} // switch

	    } // for

	if (protFileNum1 > 0) tempAssay.setProtocolFiles(protFiles);
	if (dataFileNum1 > 0) tempAssay.setDataFiles(dataFiles);
	tempAssay.setPendingX(new Integer(pendingCount));
    }


   /**
    * Gets next table record for study group.
    * Fills all metadata for current table record.
    *
    * @param		tempStudyGroup	Returns filled table record.
    */
   public void nextElement(StudyGroup tempStudyGroup) {
	String[] myRecord = (String[]) recordIterator.next();
	String dataFiles = "\r";
	String protFiles = "\r";

	dataFileNum1 = 0;
	protFileNum1 = 0;
	int pendingCount = 0;

    	for (int k = startNum; k < sizeNum; k++) {

    	    String value = myRecord[k];
    	    TempMetaData param = paramArray[k]; // all fields are main table fields
    	    // Warning columns and identifier columns of other levels have no parameter and are
    	    // skipped.
    	    if (param == null) continue; // its view

    	    int num = param.getValueNumber();
    	    switch (num) {

		case 0: tempStudyGroup.setVisibleName(value); break;
		case 1: tempStudyGroup.setComment(value); break;

		/**
    		  * Files cases
    		  * 		ProtocolFilesType = 6;
    		  *		DataFilesType = 7;
    		  *
    		  * protFileNames is created and initialised in startIterator;
    		  * an empty file name needs no entry, so it is skipped.
    		  **/

		      case 6: if (value.equals("")) break; //skip read and go to next
			      protFileNames[protFileNum1++] = value;  //string array
					       if (isFtpFile) {
						int l = value.indexOf('\r');
						value = value.substring(0, l);
					       }
			      // protFileNum1 has already been incremented, so numbering starts at 1, as in
			      // ProcessFiles.
			      protFiles += FileString.getNewContents(value, protocolType, protFileNum1);
					       if (isFtpDirec || isFtpFile) pendingCount++; break;

		      case 7: if (value.equals("")) break; //skip read and go to next
			      dataFileNames[dataFileNum1++] = value; //string array
					       if (isFtpFile) {
						int l = value.indexOf('\r');
						value = value.substring(0, l);
					       }
			      dataFiles += FileString.getNewContents(value, dataType, dataFileNum1);
					       if (isFtpDirec || isFtpFile) pendingCount++; break;

		case 8:	if (importIds > 0) tempStudyGroup.setIdentifString(value); break;

		default:
		    	if (num > 10) {

		            int l = value.indexOf('\r');
		    	    // Custom fields take the converted part after '\r' when present.
		    	    if (l > 0) value = value.substring(l + 1);
			    Class[] paramTypes = new Class[1];
			    paramTypes[0] = String.class;
			    String fieldName = Util.getFieldNameL(num - 10);
			    Object[] args = {value};
			    Method method = null;

			    try {
			        method = StudyGroup.class.
				    getMethod("set" + fieldName, paramTypes);
			        // A missing setter or a failed call leaves the field unset without error.
			        method.invoke(tempStudyGroup, args);
			    }
			    catch (Exception ex) {
			    }
	 	      }
			break;

	    } // switch

	} // for

	if (protFileNum1 > 0) tempStudyGroup.setProtocolFiles(protFiles);
	if (dataFileNum1 > 0) tempStudyGroup.setDataFiles(dataFiles);
	tempStudyGroup.setPendingX(new Integer(pendingCount));
    }

    /**
     * Begins exporting of table records errors as a sequence of string
     * iterator.
     *
     * @see		#nextExportElement
     */
    public void startExportIterator () {
	recordIterator = recordList.iterator();
	errorIterator = errorList.iterator();
    }


    /**
     * Gets more table records?
     *
     * @return		ture if more records exists
     */
    public boolean hasNextExportElement() {
	return recordIterator.hasNext();
    }


    /**
     * Gets next table records errors as a sequence of string.
     * TABanalysis results version.
     *
     * @return		next record errors as a sequence of strings
     * @see		#endOfAnalysis
     */
    public String nextExportElement () {
	StringBuffer sb = new StringBuffer();
	String[] myRecord = (String[]) recordIterator.next();
	byte[] myError = (byte[]) errorIterator.next();
	boolean ef = false;
	for (int i=startNum; i < sizeNum; i++) {
	    String value = myRecord[i];
	    if (!value.equals("")) {
		int l = value.indexOf('\r');
		if (l > 0)
		    appendString(sb, value.substring(0, l));
		else
		    appendString(sb, value);
	    }
	    if (myError[i] > 0) {
		ef = true;
		// codes above 100 are warnings offset by 100
		int code = myError[i] > 100 ? myError[i] - 100 : myError[i];
		sb.append("<error:").append(errorMessage[code]).append(">");
	    }
	    sb.append('\t');
	}
	// The record-level error takes precedence over the OK/NOK verdict.
	if (myError[sizeNum] > 0) {
	    sb.append("<error:").append(errorMessage[myError[sizeNum]]);
	    sb.append(">");
	}
	else if (ef) {
	    sb.append("NOK");
	}
	else
	    sb.append("OK");
	return sb.toString();
    }


    /**
     * Processes protocol and data files of the current record for an assay.
     * <br>protFileNames[] and dataFileNames[] hold the file names of the record,
     * <br>the counters tell how many of them are used.
     * <br>Files from an ftp directory or an ftp zip file are added as
     * <br>assays.hibernate.AssayPendingTask, otherwise they are copied
     * <br>from the uploaded zip file to the new directory.
     *
     * @param		assay	Assay that indicate protocol to process
     */
    public void ProcessFiles(Assay assay) {

	File zipFile = isFtpFile ? ftpFile : session.getZipTempFile();
	File direc, permFile, tfile;
	int l;

	// Do for each required Protocol FIle type
	direc = session.getProtTechnDirectory();
	for (int i=0;  i < protFileNum1; ) {  //NB i is unchanged by for loop
	    String value = protFileNames[i++]; //NB i incremented
	    // i was incremented when the name was read, so the first file gets number 1, as in
	    // nextElement.
	    String fileName = FileString.getNewFileName(2, false, assay.getId(), i); //i starts from 1
	    permFile = new File(direc, fileName);
	    if (isFtpDirec) {
		// Simoly copy
					tfile = new File(ftpDirec, value);
		AssayPendingTask pendingProtocol = new AssayPendingTask();
		// 0 for ProtocolFilesType
				pendingProtocol.setTaskType(new Long(0));
		pendingProtocol.setFromFile(tfile.getAbsolutePath());
		pendingProtocol.setToFile(permFile.getAbsolutePath());
		session.addPendingTask(pendingProtocol, assay);
	    } else if (isFtpFile) {
					// we'll move it in task thread
		l = value.indexOf('\r');
		String zipNum = value.substring(l + 1);
		value = value.substring(0, l);
		AssayPendingTask pendingProtocol = new AssayPendingTask();
		// For a zip in the ftp area, the task type carries the zip entry number and attribute1 the
		// entry name. The task extracts the file later.
		pendingProtocol.setTaskType(new Long(zipNum));
		pendingProtocol.setFromFile(ftpFile.getAbsolutePath());
		pendingProtocol.setAttribute1(value);
		pendingProtocol.setToFile(permFile.getAbsolutePath());
		session.addPendingTask(pendingProtocol, assay);
					}
	    else {
	    		// From the uploaded zip the file is extracted at once.
	    		ZipProcessor.getFile(zipFile, value, permFile);
	      }
	    } //for

	// Do for each data FIle type
	direc = session.getDataTechnDirectory();
	for (int i=0;  i < dataFileNum1; ) {  //NB i is unchanged by for loop
	    String value = dataFileNames[i++]; //NB i incremented
	    String fileName = FileString.getNewFileName(2, true, assay.getId(), i); //i starts from 1
	    permFile = new File(direc, fileName);
	    if (isFtpDirec) {
		// Simoly copy
					tfile = new File(ftpDirec, value);
		AssayPendingTask pendingData = new AssayPendingTask();
		pendingData.setTaskType(new Long(0));
		pendingData.setFromFile(tfile.getAbsolutePath());
		pendingData.setToFile(permFile.getAbsolutePath());
		session.addPendingTask(pendingData, assay);
	    } else if (isFtpFile) {
					// we'll move it in task thread
		l = value.indexOf('\r');
		String zipNum = value.substring(l + 1);
		value = value.substring(0, l);
		AssayPendingTask pendingData = new AssayPendingTask();
		// Same split as for protocol files: entry number as task type, entry name in attribute1.
		pendingData.setTaskType(new Long(zipNum));
		pendingData.setFromFile(ftpFile.getAbsolutePath());
		pendingData.setAttribute1(value);
		pendingData.setToFile(permFile.getAbsolutePath());
		session.addPendingTask(pendingData, assay);
					}
	    else {
	    		ZipProcessor.getFile(zipFile, value, permFile);
	      }
	    } //for
    } //Assay

    /**
    * Processes protocol and data files of the current record for a study group.
    * <br>protFileNames[] and dataFileNames[] hold the file names of the record,
    * <br>the counters tell how many of them are used.
    * <br>Files from an ftp directory or an ftp zip file are added as
    * <br>assays.hibernate.AssayPendingTask, otherwise they are copied
    * <br>from the uploaded zip file to the new directory.
    *
    * <br>Overloaded method for StudyGroup class
    * @param		studyGroup	StudyGroup that indicate protocol to process
    */
   public void ProcessFiles(StudyGroup studyGroup) {

	File zipFile = isFtpFile ? ftpFile : session.getZipTempFile();
	File direc, permFile, tfile;
	int l;

	// Do for each required Protocol FIle type
	direc = session.getProtTechnDirectory();
	for (int i=0;  i < protFileNum1; ) {  //NB i is unchanged by for loop
	    String value = protFileNames[i++]; //NB i incremented
	    String fileName = FileString.getNewFileName(1, false, studyGroup.getId(), i); //i starts from 1
	    permFile = new File(direc, fileName);
	    if (isFtpDirec) {
	    	// Simoly copy
				tfile = new File(ftpDirec, value);
 	    	AssayPendingTask pendingProtocol = new AssayPendingTask();
    		// 0 for ProtocolFilesType
    		pendingProtocol.setTaskType(new Long(0));
	    	pendingProtocol.setFromFile(tfile.getAbsolutePath());
	    	pendingProtocol.setToFile(permFile.getAbsolutePath());
	    	session.addPendingTask(pendingProtocol, studyGroup);
	    } else if (isFtpFile) {
				// we'll move it in task thread
	    	l = value.indexOf('\r');
	    	// The entry number follows '\r', as stored by endOfAnalysis.
	    	String zipNum = value.substring(l + 1);
	    	value = value.substring(0, l);
 	    	AssayPendingTask pendingProtocol = new AssayPendingTask();
	    	pendingProtocol.setTaskType(new Long(zipNum));
	    	pendingProtocol.setFromFile(ftpFile.getAbsolutePath());
	    	pendingProtocol.setAttribute1(value);
	    	pendingProtocol.setToFile(permFile.getAbsolutePath());
	    	session.addPendingTask(pendingProtocol, studyGroup);
				}
	    else {
	    	ZipProcessor.getFile(zipFile, value, permFile);
	      }
	    } //for

	// Do for each data FIle type
	direc = session.getDataTechnDirectory();
	for (int i=0;  i < dataFileNum1; ) {  //NB i is unchanged by for loop
	    String value = dataFileNames[i++]; //NB i incremented
	    String fileName = FileString.getNewFileName(1, true, studyGroup.getId(), i); //i starts from 1
	    permFile = new File(direc, fileName);
	    if (isFtpDirec) {
	    	// Simoly copy
				tfile = new File(ftpDirec, value);
 	    	AssayPendingTask pendingData = new AssayPendingTask();
	    	pendingData.setTaskType(new Long(0));
	    	pendingData.setFromFile(tfile.getAbsolutePath());
	    	pendingData.setToFile(permFile.getAbsolutePath());
	    	session.addPendingTask(pendingData, studyGroup);
	    } else if (isFtpFile) {
				// we'll move it in task thread
	    	l = value.indexOf('\r');
	    	String zipNum = value.substring(l + 1);
	    	value = value.substring(0, l);
	    	AssayPendingTask pendingData = new AssayPendingTask();
	    	pendingData.setTaskType(new Long(zipNum));
	    	pendingData.setFromFile(ftpFile.getAbsolutePath());
	    	pendingData.setAttribute1(value);
	    	pendingData.setToFile(permFile.getAbsolutePath());
	    	session.addPendingTask(pendingData, studyGroup);
				}
	    else {
	    	ZipProcessor.getFile(zipFile, value, permFile);
	      }
	    } //for
   } //StudyGroup


    private void jbInit() throws Exception {
    }



}
