/*
 * Gathers the field names that can be chosen for study-group, assay and view records, renders them
 * as HTML option lists, or checks a name against them. Both list builders feed each name through
 * append, which marks the option equal to the current value as selected. The three check methods
 * test membership in the matching set, and only the assay set includes aliquotId.
 */
package assays.hibernate;

public final class AssayFieldname {
    // Don't define any non-static member variables or methods


    public static final String VISIBLENAME = "visibleName";
    public static final String COMMENT = "comment";
    public static final String CREATOR = "creator";
    public static final String CREATEDATE = "createDate";
    public static final String MODIFIER = "modifier";
    public static final String MODIFDATE = "modifDate";
    public static final String PROTOCOLFILES = "protocolFiles";
    public static final String DATAFILES = "dataFiles";
    public static final String IDENTIFSTRING = "identifString";
    public static final String ALIQUOTID = "aliquotId";

    /**
     * Emits one option whose value and label are both the name, without a closing option tag. The
     * match with current is exact and case-sensitive, so a null or unknown current leaves every
     * option unselected.
     */
    private static void append( StringBuffer buffer, String val, String current){

                 if (val.equals(current))
                      buffer.append("<option selected value=\"").append(val).append("\">").append(val);
                 else
                      buffer.append("<option value=\"").append(val).append("\">").append(val);


    }


    /**
     * Lists nine names in this order, starting with identifString and visibleName; aliquotId is
     * left out, matching checkStgrFieldname.
     */
    public static String getStudyGroupFieldnames(String current) {
        final StringBuffer buffer = new StringBuffer();
        append( buffer, IDENTIFSTRING, current);
        append( buffer, VISIBLENAME, current);

        append( buffer,  COMMENT, current);
        append( buffer,  CREATOR, current);
        append( buffer,  CREATEDATE, current);
        append( buffer,  MODIFIER, current);
        append( buffer,  MODIFDATE, current);
        append( buffer,  PROTOCOLFILES, current);
        append( buffer,  DATAFILES, current);
        return buffer.toString();
    }


    /**
     * Same as the study-group list with aliquotId inserted third, giving ten options; for current
     * "comment" the fourth option carries the selected mark.
     */
    public static String getAssayFieldnames(String current) {
        StringBuffer buffer = new StringBuffer();
        append( buffer, IDENTIFSTRING, current);
        append( buffer, VISIBLENAME, current);

        append( buffer,  ALIQUOTID, current);
        append( buffer,  COMMENT, current);
        append( buffer,  CREATOR, current);
        append( buffer,  CREATEDATE, current);
        append( buffer,  MODIFIER, current);
        append( buffer,  MODIFDATE, current);
        append( buffer,  PROTOCOLFILES, current);
        append( buffer,  DATAFILES, current);


        return buffer.toString();
    }
    /**
     * Accepts exactly the ten names offered by getAssayFieldnames; any other string, including one
     * that differs only in case, returns false.
     */
    public static boolean checkAssayFieldname(String current) {
        if (current.equals(IDENTIFSTRING)) return true;
        if (current.equals(VISIBLENAME))return true;
        if (current.equals(ALIQUOTID)) return true;
        if (current.equals(COMMENT)) return true;
        if (current.equals(CREATOR)) return true;
        if (current.equals(CREATEDATE)) return true;
        if (current.equals(MODIFIER)) return true;
        if (current.equals(MODIFDATE)) return true;
        if (current.equals(PROTOCOLFILES)) return true;
        if (current.equals(DATAFILES)) return true;

        return false;
    }
  /**
   * Accepts the nine names of getStudyGroupFieldnames and rejects aliquotId.
   */
  public static boolean checkStgrFieldname(String current) {
        if (current.equals(IDENTIFSTRING)) return true;
        if (current.equals(VISIBLENAME))return true;
        if (current.equals(COMMENT)) return true;
        if (current.equals(CREATOR)) return true;
        if (current.equals(CREATEDATE)) return true;
        if (current.equals(MODIFIER)) return true;
        if (current.equals(MODIFDATE)) return true;
        if (current.equals(PROTOCOLFILES)) return true;
        if (current.equals(DATAFILES)) return true;
        return false;
    }
  /**
   * The view set is identical to the study-group set, so both checks agree for every input.
   */
  public static boolean checkViewFieldname(String current) {
        if (current.equals(IDENTIFSTRING)) return true;
        if (current.equals(VISIBLENAME))return true;
        if (current.equals(COMMENT)) return true;
        if (current.equals(CREATOR)) return true;
        if (current.equals(CREATEDATE)) return true;
        if (current.equals(MODIFIER)) return true;
        if (current.equals(MODIFDATE)) return true;
        if (current.equals(PROTOCOLFILES)) return true;
        if (current.equals(DATAFILES)) return true;
        return false;
    }
}
