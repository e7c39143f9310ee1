/*
 * Builds a snapshot of one parameter's metadata for one level (2 bottom, 1 middle, anything else
 * top). The constructor copies names, the level's column name, the column number and the sortable
 * flag from an AbstractParameter. Type, group, attributes, vocabulary, required flag and value
 * count stay at their defaults until their setters are called.
 */
package assays.hibernate;

public final class TempMetaData 
{
	// common properties
  private String shortName;
  private String longName;
	private String uploadName;
	private String columnName;
  private int tempColumnNumber;
  /**
   * Not set by the constructor; stays 0 until setViewColumnNumber is called.
   */
  private int viewColumnNumber;
  private boolean sortable;

	private int valueNumber = 0;
	private int baseType = 0;
	private String groupName = null;
	private String groupLongName = null;
	private int attribute1 = 0; 
	private int attribute2 = 0;
	private Long vocabularyId = null;
	private boolean required = false;
	private boolean showInFilter = false;

	private int level;

  public TempMetaData(AbstractParameter metadata, int lev, boolean isParameter)
  {
		// getVisibleName and getLongName must not return null, because new String(null) throws
		// NullPointerException.
		shortName = new String(metadata.getVisibleName());
		longName = new String(metadata.getLongName());
		uploadName = metadata.getUploadName();
		// A missing or empty upload name falls back to the long name.
		if(uploadName == null || uploadName.equals(""))uploadName = longName;
		showInFilter = metadata.isShowInFilter();

		// Level 2 picks the assay column, 1 the stgr column, and any other value the view column.
		String cName = lev == 2 ? metadata.getAssayColumnName() : (lev == 1 ? metadata.getStgrColumnName() : metadata.getViewColumnName());
		// Only parameter column names of exactly 4 characters get their first character replaced,
		// so "a123" becomes "f123"; any other length is kept as is.
		if(isParameter && cName != null && cName.length() == 4)
		{
			columnName = new StringBuffer("f").append(cName.substring(1)).toString();
		}
		else columnName = cName;

		level = lev;

    // Uses the same level-to-column mapping for the column number and the sortable flag.
    if(level == 2)
    {
      tempColumnNumber = metadata.getAssayViewColumnNumber();
      sortable = metadata.isAssaySortable();
    }
    else if(level == 1)
    {
      tempColumnNumber = metadata.getStgrViewColumnNumber();
      sortable = metadata.isStgrSortable();
    }
    else
    {
      tempColumnNumber = metadata.getViewViewColumnNumber();
      sortable = metadata.isViewSortable();
    }
	}

  public boolean isBottomLevel()
  {
		return level == 2;
	}

  public boolean isMiddleLevel()
  {
		return level == 1;
	}

  public boolean isTopLevel()
  {
		// True only for 0, although the constructor treats any level other than 1 or 2 as the view
		// level.
		return level == 0;
	}

	public String getShortName()
	{
		return shortName;	
	}

	public String getLongName()
	{
		return longName;
	}

	public String getUploadName()
	{
		return uploadName;
	}

	public String getColumnName()
	{
		return columnName;
	}

  public int getTempColumnNumber()
  {
		return tempColumnNumber;
	}

  public int getViewColumnNumber()
  {
		return viewColumnNumber;
	}

  public boolean getSortable()
  {
		return sortable;
	}

	public int getValueNumber()
  {
		return valueNumber;
	}

	public int getBaseType()
  {
		return baseType;
	}

	public String getGroupName()
	{
		// A null group name is returned as an empty string, and the same holds for the long group
		// name.
		return groupName == null ? "" : groupName;
	}

	public String getGroupLongName()
	{
		return groupLongName == null ? "" : groupLongName;
	}

	public int getAttribute1()
  {
		return attribute1;
	}

	public int getAttribute2()
  {
		return attribute2;
	}

	public Long getVocabularyId()
  {
		return vocabularyId;
	}

	public boolean isRequired()
	{
		return required;
	}

	public boolean isShowInFilter()
	{
		return showInFilter;
	}

  // views
  public void setViewColumnNumber(int val)
  {
		viewColumnNumber = val;
	}

	// count of values
	public void setValueNumber(int val)
	{
		valueNumber =  val;
	}

	public void setBaseType(int val)
	{
		baseType = val;
	}

	public void setGroupName(String val)
	{
		groupName = val;
	}

	public void setGroupLongName(String val)
	{
		groupLongName = val;
	}

	public void setAttribute1(int val)
	{
		attribute1 = val;
	}

	public void setAttribute2(int val)
	{
		attribute2 = val;
	}

	public void setVocabularyId(Long val)
	{
		vocabularyId = val;
	}

	public void setTempColumnNumber(int val)
	{
		tempColumnNumber = val;
	}

	public void setRequired(boolean val)
	{
		required = val;
	}
}
