/*
 * Holds as string constants the element and attribute names used by the XML export, grouped
 * roughly by the section where they first appear.
 */
package assays.com;

public final class XMLTags {

    public static final String Xname = "name";
    public static final String Xcomment = "comment";

    public static final String XAIMS_Export = "AIMS_Export";
    public static final String Xversion = "version";

    public static final String XParameterGroups = "ParameterGroups";
    public static final String XGroup = "Group";
    public static final String XAssayConf = "AssayConf";
    public static final String XSGConf = "SGConf";
    public static final String XViewConf = "ViewConf";
    /**
     * row_numb holds a group's position in its placement children and also a parameter's row
     * number in each of its placements.
     */
    public static final String Xrow_numb = "row_numb";    
    
    public static final String XCommonParameterTypes = "CommonParameterTypes";
    public static final String XParameterType = "ParameterType";
    public static final String Xbasetype = "basetype";
    public static final String Xattr1 = "attr1";
    public static final String Xattr2 = "attr2";
    public static final String Xpopup = "popup";

    public static final String XTechnology = "Technology";
    public static final String Xprefix = "prefix";
    public static final String Xftp = "ftp";
    /**
     * The public flag of a technology is written under the attribute name "ppublic", exactly as
     * the string stands.
     */
    public static final String Xpublic = "ppublic";
    public static final String XviewLevel = "view_level";
    
    public static final String XCommonVocabularies = "CommonVocabularies";
    public static final String XVocabularies = "Vocabularies";
    public static final String XVocabulary = "Vocabulary";
    /**
     * table names a vocabulary on Vocabulary elements and refers to one from a ParameterType.
     */
    public static final String Xtable = "table";
    public static final String XItem = "Item";
    public static final String Xseq_numb = "seq_numb";

    public static final String XParameterTypes = "ParameterTypes";

    public static final String XDefaultCommonParameters = "DefaultCommonParameters";
    public static final String XCommonParameters = "CommonParameters";
    public static final String XParameter = "Parameter";
    public static final String Xshortname = "shortname";
    public static final String Xfilter = "filter";
    public static final String Xcolumn = "column";
    /**
     * col_numb and sortable appear only on placement children whose column name is set.
     */
    public static final String Xcol_numb = "col_numb";
    public static final String Xsortable = "sortable";

    public static final String XParameters = "Parameters";
    public static final String Xgroup = "group";
    /**
     * type names a parameter's type on Parameter and the file type on each FileType element.
     */
    public static final String Xtype = "type";
    public static final String Xrequired = "required";

    public static final String XDataFileTypes = "DataFileTypes";
    public static final String XFileType = "FileType";
    
    public static final String XProtocolFileTypes = "ProtocolFileTypes";


    public static final String XStudyGroups = "StudyGroups";
    public static final String Xstudy = "study";
    public static final String XAssays = "Assays";
    public static final String Xassay = "assay";
    public static final String Xupload = "upload";
}
