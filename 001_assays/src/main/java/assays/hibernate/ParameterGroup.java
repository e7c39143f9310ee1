/*
 * Persistent parameter group with a short name and a position for each of the assay, stgr and view
 * levels.
 */
package assays.hibernate;

public final class ParameterGroup extends AssayPersistent
{

	// persistent fields
	private String shortName;
	private Integer assayPosition;
	private Integer stgrPosition;
	private Integer viewPosition;
  // generated getX methods
  public String getShortName() { return shortName; } 
  public Integer getAssayPosition() { return assayPosition; } 
  public Integer getStgrPosition() { return stgrPosition; } 
	public Integer getViewPosition() { return viewPosition; }
  // generated setX methods
  public void setShortName(String val) { shortName = val; } 
  public void setAssayPosition(Integer val) { assayPosition = val; } 
  public void setStgrPosition(Integer val) { stgrPosition = val; } 
	public void setViewPosition(Integer val) { viewPosition = val; } 

	// other methods and fields 
  public ParameterGroup()
  { 
    super();
    // The constructor sets only the assay and stgr positions to 0; viewPosition stays null until
    // set.
    assayPosition = new Integer(0); 
    stgrPosition = new Integer(0); 
  } 
}
