/*
 * Holds the display and import settings of a parameter for three listings, each with its own
 * column name, column position, sortable flag and value number, plus a shared filter flag and long
 * and upload names. Plain getters and setters read and write these fields. The is* predicates turn
 * the Integer flags into booleans, and CopyTo passes the settings to another parameter after the
 * base-class copy.
 */
package assays.hibernate;

public abstract class  AbstractParameter extends TechnologyPersistent {

    private String longName;
    private String uploadName;
    /**
     * Column names start as empty strings and the numeric settings as 0, so a new parameter has no
     * column, position 0 and every flag off until setters change them.
     */
    private String assayColumnName = "";
    private String stgrColumnName = "";
    private String viewColumnName = "";
    private Integer assayViewColumnNumber = new Integer(0);
    private Integer stgrViewColumnNumber = new Integer(0);
    private Integer viewViewColumnNumber = new Integer(0);
    private Integer assaySortableX = new Integer(0);
    private Integer stgrSortableX = new Integer(0);
    private Integer viewSortableX = new Integer(0);
    private Integer showInFilterX = new Integer(0);

    /**
     * These plain int numbers default to 0, and unlike the other settings CopyTo does not carry
     * them over.
     */
    private int valueAssayNumber;
    private int valueStgrNumber;
    private int valueViewNumber;

    public AbstractParameter() {
    }

    public String getLongName() {
        return this.longName;
    }

    public String getUploadName() {
        return this.uploadName;
    }

    /**
     * Null becomes an empty string here, so callers building output text need no null check;
     * getUploadName still returns null.
     */
    public String getVisualUploadName() {
        return uploadName !=null ? uploadName : "";
    }

    public String getAssayColumnName() {
        return this.assayColumnName;
    }

    public String getStgrColumnName() {
        return this.stgrColumnName;
    }

    public String getViewColumnName() {
        return this.viewColumnName;
    }

    public Integer getAssayViewColumnNumber() {
        return this.assayViewColumnNumber;
    }

    public Integer getStgrViewColumnNumber() {
        return this.stgrViewColumnNumber;
    }

    public Integer getViewViewColumnNumber() {
        return this.viewViewColumnNumber;
    }


    public int getValueAssayNumber(){
      return this.valueAssayNumber;
    }
    public int getValueStgrNumber(){
      return this.valueStgrNumber;
    }
    public int getValueViewNumber(){
      return this.valueViewNumber;
    }


    public Integer getAssaySortableX() {
        return this.assaySortableX;
    }

    public Integer getStgrSortableX() {
        return this.stgrSortableX;
    }

    public Integer getViewSortableX() {
        return this.viewSortableX;
    }

    public Integer getShowInFilterX() {
        return this.showInFilterX;
    }

    /**
     * A flag counts as on only when it is non-null and its low byte is positive: 1 to 127 give
     * true, while 0, 128 (byte -128) and 256 (byte 0) give false. The other three predicates use
     * the same test.
     */
    public boolean isAssaySortable() {
        return (this.assaySortableX!=null&&this.assaySortableX.byteValue()>0) ? true:false;
    }

    public boolean isStgrSortable() {
        return (this.stgrSortableX!=null&&this.stgrSortableX.byteValue()>0) ? true:false;
    }

    public boolean isViewSortable() {
        return (this.viewSortableX!=null&&this.viewSortableX.byteValue()>0) ? true:false;
    }

        public boolean isShowInFilter() {
        return (this.showInFilterX!=null&&this.showInFilterX.byteValue()>0) ? true:false;
    }


    public void setLongName(String val) {
        this.longName = val;
    }

    public void setUploadName(String val) {
        this.uploadName = val;
    }


    public void setAssayColumnName(String colname) {
        this.assayColumnName = colname;
    }

    public void setStgrColumnName(String colname) {
        this.stgrColumnName = colname;
    }

    public void setViewColumnName(String colname) {
        this.viewColumnName = colname;
    }

    public void setAssayViewColumnNumber(Integer num) {
        this.assayViewColumnNumber = num;
    }

    public void setStgrViewColumnNumber(Integer num) {
        this.stgrViewColumnNumber = num;
    }

    public void setViewViewColumnNumber(Integer num) {
        this.viewViewColumnNumber = num;
    }

    public void setAssaySortableX(Integer sort) {
        this.assaySortableX = sort;
    }

    public void setStgrSortableX(Integer sort) {
        this.stgrSortableX = sort;
    }

    public void setViewSortableX(Integer sort) {
        this.viewSortableX = sort;
    }

    public void setValueAssayNumber(int cNumber) {
        this.valueAssayNumber = cNumber;
    }
    public void setValueStgrNumber(int cNumber) {
        this.valueStgrNumber = cNumber;
    }
    public void setValueViewNumber(int cNumber) {
        this.valueViewNumber = cNumber;
    }

    public void setShowInFilterX(Integer show) {
        this.showInFilterX = show;
    }

    /**
     * Runs the base-class copy first, then sets the long name and every column name, position and
     * flag on the target; uploadName and the three value numbers keep the target's own values. The
     * target receives the same Integer objects, since the setters only assign references.
     */
    public void CopyTo(AbstractParameter target){
      super.CopyTo(target);
      target.setLongName(this.longName);
      target.setAssayColumnName(this.assayColumnName);
      target.setStgrColumnName(this.stgrColumnName);
      target.setViewColumnName(this.viewColumnName);
      target.setAssayViewColumnNumber(this.assayViewColumnNumber);
      target.setStgrViewColumnNumber(this.stgrViewColumnNumber);
      target.setViewViewColumnNumber(this.viewViewColumnNumber);
      target.setAssaySortableX(this.assaySortableX);
      target.setStgrSortableX(this.stgrSortableX);
      target.setViewSortableX(this.viewSortableX);
      target.setShowInFilterX(this.showInFilterX);
    }
}
