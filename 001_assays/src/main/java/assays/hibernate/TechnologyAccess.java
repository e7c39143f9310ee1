/*
 * Records one user's rights within a technology. It holds a can-create flag plus separate
 * vocabulary and configuration access levels, all stored as Integers. Each level is mapped onto
 * four bands by the same threshold search. The result is rendered either as an HTML option list
 * with the current band selected or as a text label.
 */
package assays.hibernate;

public final class TechnologyAccess extends TechnologyPersistent
{

	// persistent fields
	// user 
	// canCreateSGX
  private AssayUser user;
  /**
   * Integer-backed flag; canCreateSG is true only when it is set and its byteValue is positive.
   */
  private Integer canCreateSGX;
	private Integer vocabularyAccess;
	private Integer configurationAccess;
  // generated getX methods
  public AssayUser getUser() { return user; }
  public Integer getCanCreateSGX() { return canCreateSGX; }
  public void setUser(AssayUser val) { user = val; }
  public void setCanCreateSGX(Integer val) { canCreateSGX = val; }
  public boolean canCreateSG() { return canCreateSGX != null && canCreateSGX.byteValue() > 0; }
 
	// vocabulary / configuration
	public Integer getVocabularyAccess() { return vocabularyAccess; }
	public void setVocabularyAccess(Integer val) { vocabularyAccess = val; }
	public Integer getConfigurationAccess() { return configurationAccess; }
	public void setConfigurationAccess(Integer val) { configurationAccess = val; }

	// view specific methods and fields 
	private final static String[] accessVariants = {"non-accessible","view only","limited editing","full editing"};
	/**
	 * Ascending thresholds, parallel by index to accessVariants.
	 */
	private final static int[] accessValues = {0, 1000, 2000, 3000};

	/**
	 * Lists all four bands as options with nothing selected; no closing option tags are written.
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

	public String getVocabRightSelection()
	{
		StringBuffer buffer = new StringBuffer();
		// Band search: for 1500, j advances from 1 to 2, stops at 2000, and steps back to 1, which
		// is "view only". Null or negative values give band 0 and values of 3000 or more give band
		// 3.
		int j = 1;
		int v = vocabularyAccess == null ? 0 : vocabularyAccess.intValue();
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

	public String getConfigRightSelection()
	{
		StringBuffer buffer = new StringBuffer();
		// Same band search applied to the configuration access level.
		int j = 1;
		int v = configurationAccess == null ? 0 : configurationAccess.intValue();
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

	public String getVocabRightText()
	{
		int j = 1;
		int v = vocabularyAccess == null ? 0 : vocabularyAccess.intValue();
		while(j < accessValues.length && v >= accessValues[j])j++;
		// The pre-decrement turns the stopping index into the band index for the label.
		return accessVariants[--j];
	}

	public String getConfigRightText()
	{
		int j = 1;
		int v = configurationAccess == null ? 0 : configurationAccess.intValue();
		while(j < accessValues.length && v >= accessValues[j])j++;
		// Same band search as getConfigRightSelection, returned as a label.
		return accessVariants[--j];
	}
}
