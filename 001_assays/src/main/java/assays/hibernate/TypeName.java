/*
 * Maps the integer type codes 1 to 10 to display names and icon name prefixes, and renders them as
 * HTML option tags. Each code is the index into two parallel arrays, whose slot 0 is an unused
 * placeholder.
 */
package assays.hibernate;

public final class TypeName
{
    public static final int STRING   = 1;
    public static final int NUMBER   = 2;
    public static final int FLOAT    = 3;
    public static final int TABLE    = 4;
    public static final int BIGSTRING= 5;
    public static final int DATETIME = 6;
    public static final int BOOLEAN  = 7;
    public static final int TIME     = 8;

    public static final int FLOAT_ARRAY  = 9;
    public static final int NUMBER_ARRAY = 10;

    /**
     * Indexed by the constants above. A new type needs a constant, a name here and an entry at the
     * same position in myIcon.
     */
    private static final String[] myType = {"", "string", "number", "float", "table", "bigstring",
        "datetime", "boolean", "time", "array of float", "array of number"};

    // Icon name prefixes for each type.
    private static final String[] myIcon = {"", "Text_", "Integer_", "Float_", "", "Text_",
        "DateTime_", "", "Time_", "Float_", "Integer_"};

    /**
     * Produces only the option tags, without the surrounding select. A null or out-of-range typeId
     * leaves nothing selected, and typeId 3 adds "selected " before value="3">float.
     */
    public static String getTypePrompter(Integer typeId)
    {
        StringBuffer buffer = new StringBuffer();
        int selected = (typeId == null ? 0 : typeId.intValue());

        for (int i = 1; i < myType.length; i++)
        {
            buffer.append("<option ");

            if (i == selected) // Mark the given type as selected
                buffer.append("selected ");

            buffer.append("value=\"").
                    append(i).append("\">").append(myType[i]);
        }

        return buffer.toString();
    }

    public static String getVisibleName(Integer typeId)
    {
        // 0 => undefined.
        int j = (typeId == null ? 0 : typeId.intValue());

        if (j > 0 && j < myType.length)
            return myType[j];
        else
            return "undefined";
    }

    /**
     * The bounds are checked against myType, which is the same length as myIcon. Table and boolean
     * return the same empty prefix as an invalid code, so an empty result does not prove the code
     * was invalid.
     */
    public static String getIconName(int typeId)
    {
        if (typeId > 0 && typeId < myType.length)
            return myIcon[typeId];
        else
            return "";

    }
}
