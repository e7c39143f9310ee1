/*
 * Holds a parameter type's base type, two display values, a vocabulary and a popup name as a bean
 * whose setters are marked for Hibernate. Besides plain accessors, it adds two int views of the
 * display values that never return null.
 */
package assays.hibernate;

public final class ParameterType extends TechnologyPersistent
{
    private Integer baseType,
                    display1,
                    display2;
    private Vocabulary vocabulary;
    private String popupName;

    /**
     * Returns display1 as a plain int and maps an unset (null) value to 0, so callers can compare
     * or compute without a null check. getDisplay1 still gives the raw Integer, which is the only
     * way to tell null apart from a stored 0.
     */
    public int getAttribute1()
    {
        return display1 == null ? 0 : display1.intValue();
    }

    /**
     * Same rule for display2: null becomes 0.
     */
    public int getAttribute2()
    {
        return display2 == null ? 0 : display2.intValue();
    }

    public Integer getBaseType()
    {
        return baseType;
    }

    public Integer getDisplay1()
    {
        return display1;
    }

    public Integer getDisplay2()
    {
        return display2;
    }

    public String getPopupName()
    {
        return popupName;
    }

    public Vocabulary getVocabulary()
    {
        return vocabulary;
    }

    // - - - - -  for Hibernate   - - - -

    public void setBaseType(Integer type)
    {
        baseType = type;
    }

    public void setDisplay1(Integer displ1)
    {
        display1 = displ1;
    }

    public void setDisplay2(Integer displ2)
    {
        display2 = displ2;
    }

    public void setPopupName(String val)
    {
        popupName = val;
    }

    public void setVocabulary(Vocabulary val)
    {
        vocabulary = val;
    }
}
