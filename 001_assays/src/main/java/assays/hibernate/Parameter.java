/*
 * Persistent parameter definition that links a group and a type. It keeps one row number per level
 * (assay, stgr, view) and a required flag stored as an Integer. Helpers derive column names with
 * an F or f prefix from the parent's column names. getFieldCount works out how many database
 * fields the parameter occupies from its type's base type and attribute1.
 */
package assays.hibernate;

public final class Parameter extends AbstractParameter
{
	// persistent fields
	// parameterGroup
	// parameterType
	// required
	// assayRowNumber
	// stgrRowNumber
	// viewRowNumber
	private ParameterGroup parameterGroup;
	private ParameterType parameterType;

	/**
	 * Integer-backed flag read by isRequired; the constructor sets it to 0, meaning not required.
	 */
	private Integer requiredX;

	/**
	 * Row numbers for each level start at 0 until set.
	 */
	private Integer assayRowNumber = new Integer(0);
	private Integer stgrRowNumber = new Integer(0);
	private Integer viewRowNumber = new Integer(0);

  public Parameter()
	{
    requiredX = new Integer(0); 
  }

	public ParameterGroup getParameterGroup() 
	{ 
		return parameterGroup; 
	}
	public ParameterType getParameterType() 
	{ 
		return parameterType; 
	}

	public Integer getAssayRowNumber()
	{
		return assayRowNumber;
	}
	public Integer getStgrRowNumber()
	{
		return stgrRowNumber;
	}
	public Integer getViewRowNumber()
	{
		return viewRowNumber;
	}

  public Integer getRequiredX()
  {
    return requiredX;
  }
  public boolean isRequired() 
  { 
    // True only when the flag is set and its byteValue is positive; only the low byte of the
    // Integer is tested.
    return requiredX != null && requiredX.byteValue() > 0; 
  } 

  /**
   * Replaces the first character with "F", so "p012" becomes "F012"; null names or names shorter
   * than 4 characters come back unchanged.
   */
  public String getAssayColumnNameF()
  {
    String c = super.getAssayColumnName();
    if (c == null || c.length() < 4)return c;
    return new StringBuffer("F").append(c.substring(1)).toString();
  }

  public String getStgrColumnNameF()
  {
    String c = super.getStgrColumnName();
    if (c == null || c.length() < 4)return c;
    return new StringBuffer("F").append(c.substring(1)).toString();
  }

  public String getViewColumnNameF()
  {
    String c = super.getViewColumnName();
    if (c == null || c.length() < 4)return c;
    return new StringBuffer("F").append(c.substring(1)).toString();
  }

  /**
   * Same as the F variants but with a lowercase "f" prefix.
   */
  public String getAssayColumnNamef()
  {
    String c = super.getAssayColumnName();
    if (c == null || c.length() < 4)return c;
    return new StringBuffer("f").append(c.substring(1)).toString();
  }

  public String getStgrColumnNamef()
  {
    String c = super.getStgrColumnName();
    if (c == null || c.length() < 4)return c;
    return new StringBuffer("f").append(c.substring(1)).toString();
  }

  public String getViewColumnNamef()
  {
    String c = super.getViewColumnName();
    if (c == null || c.length() < 4)return c;
    return new StringBuffer("f").append(c.substring(1)).toString();
  }

	// number of database fields the parameter occupies, by base type and attribute1
	public int getFieldCount()
	{
		int result = 1;

		// The parameter type must be set, or this throws NullPointerException.
		ParameterType paramType = getParameterType();
		int baseType = paramType.getBaseType();
		if(baseType == AssayTypeName.FLOAT_ARRAY || baseType == AssayTypeName.NUMBER_ARRAY)
		{
			// Array types take one field per element, with attribute1 giving the count.
			result = paramType.getAttribute1();
		}
		else if(baseType == AssayTypeName.DATETIME)
		{
			// DATETIME uses 3 fields when attribute1 is 2, 5 when it is 3, and otherwise stays at
			// 1.
			switch(paramType.getAttribute1())
			{
				case 2:
					result = 3;
					break;

				case 3:
					result = 5;
					break;
			}
		}
		else if(baseType == AssayTypeName.TIME)
		{
			// TIME uses 2 fields when attribute1 is 3 or 6, 3 when it is 7, and otherwise stays at
			// 1.
			switch(paramType.getAttribute1())
			{
				case 3:
					result = 2;
					break;

				case 6:
					result = 2;
					break;

				case 7:
					result = 3;
					break;
			}
		}

		return result;
	}

	// generated setX methods
	public void setParameterGroup(ParameterGroup cat) 
  { 
    parameterGroup = cat; 
  } 
	public void setParameterType(ParameterType cat) 
  { 
    parameterType = cat; 
  } 

  public void setRequiredX(Integer val) 
  { 
    requiredX = val; 
  }

	public void setAssayRowNumber(Integer num)
	{
		assayRowNumber = num;
	}
	public void setStgrRowNumber(Integer num)
	{
		stgrRowNumber = num;
	}
	public void setViewRowNumber(Integer num)
	{
		viewRowNumber = num;
	}
}
