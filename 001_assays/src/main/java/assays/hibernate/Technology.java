/*
 * Persistent technology record holding an id prefix, an FTP directory, and two Integer-backed
 * flags exposed as booleans.
 */
package assays.hibernate;

public final class Technology extends AssayPersistent
{

	// persistent fields
  private String idPrefix;
  private String ftpDirectory;
  private Integer publicX;
	private Integer showViewLevelsX;
  // generated getX methods
  public Integer getShowViewLevelsX() { return showViewLevelsX; }
  /**
   * This flag tests intValue, while isPublic tests only byteValue.
   */
  public boolean isShowViewLevels() { return showViewLevelsX != null && showViewLevelsX.intValue() > 0; }
  /**
   * Gives the flag as the string "true" or "false" for use in a view.
   */
  public String getShowViewLevelsVisible() { return isShowViewLevels() ? "true" : "false"; } 
  public Integer getPublicX() { return publicX; }
  public boolean isPublic() { return publicX != null && publicX.byteValue() > 0; }
  public String getFtpDirectory() { return ftpDirectory; } 
  public String getIdPrefix() { return idPrefix; } 
  /**
   * Falls back to idPrefix when ftpDirectory is null or empty.
   */
  public String getVisibleFtpDirectory()
  { 
    if(ftpDirectory != null && !ftpDirectory.equals(""))return ftpDirectory;
    return idPrefix;
  } 
  // generated setX methods
  public void setShowViewLevelsX(Integer val) { showViewLevelsX = val; }
  public void setPublicX(Integer val) { publicX = val; }
  public void setFtpDirectory(String val) { ftpDirectory = val; } 
  public void setIdPrefix(String val) { idPrefix = val; } 
}
