/*
 * Stores one grant of access from one user to another, with the granted level kept as an integer.
 * Helpers turn that integer into an HTML option list or a text label. The integer is mapped onto
 * four bands by finding the highest threshold in accessValues that does not exceed it. The same
 * band index then picks a label from accessVariants.
 */
package assays.hibernate;

public final class AssayUserRights extends AssayPersistent
{

	// persistent fields
	private AssayUser grantedBy;
	private AssayUser grantedTo;
	private Integer accessRights;
  // generated getX methods
  public AssayUser getGrantedBy() { return grantedBy; }
  public AssayUser getGrantedTo() { return grantedTo; }
  public Integer getAccessRights() { return accessRights; }
  // generated setX methods
  public void setGrantedBy(AssayUser val) { grantedBy = val; }
  public void setGrantedTo(AssayUser val) { grantedTo = val; }
  public void setAccessRights(Integer val) { accessRights = val; }

	// view specific methods and fields 
	private final static String[] accessVariants = {"non-accessible","view only, data files non-accessible",
						"view only, data files accessible","full access"};
	/**
	 * Thresholds run parallel to accessVariants by index; they must stay ascending and the two
	 * arrays must have the same length for the band search to work.
	 */
	private final static int[] accessValues = {0, 1000, 2000, 3000};

	/**
	 * Lists every band as an option with nothing selected; no closing option tags are written.
	 */
	public static String getAccessRightSelectionNew()
	{
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<accessVariants.length; i++)
		{
			buffer.append("<option ");
			buffer.append("value=\"").append(accessValues[i]).append("\">").append(accessVariants[i]);
		}
		return buffer.toString();	
	}

	public String getAccessRightSelection()
	{
		StringBuffer buffer = new StringBuffer();
		// Band search: start at 1, advance while the value reaches the next threshold, then step
		// back one. For 2500, j goes 1→2→3, stops at 3000, and ends at 2, which is "view only,
		// data files accessible". Null or negative values land on band 0.
		int j = 1;
		int v = accessRights == null ? 0 : accessRights.intValue();
		while(j < accessValues.length && v >= accessValues[j])j++;
		j--;

		for (int i=0; i<accessVariants.length; i++)
		{
			buffer.append("<option ");
			if(i==j)buffer.append("selected ");
			buffer.append("value=\"").append(accessValues[i]).append("\">").append(accessVariants[i]);
		}
		return buffer.toString();	
	}

	public String getAccessRightText()
	{
		int j = 1;
		int v = accessRights == null ? 0 : accessRights.intValue();
		while(j < accessValues.length && v >= accessValues[j])j++;
		// Same band search as the selection list; the pre-decrement turns the stopping index into
		// the band index.
		return accessVariants[--j];
	}
}
