/*
 * Maps the numeric type codes 1 to 10 to display names and icon prefixes, using each code as an
 * index into two parallel arrays whose slot 0 is empty. The methods render the names as HTML
 * options, look up the name or icon for a code, or find the code for a name.
 */
package assays.hibernate;

public final class AssayTypeName{
    // Don't define any non-static member variables or methods

    public static final int STRING = 1;
    public static final int NUMBER = 2;
    public static final int FLOAT = 3;
    public static final int TABLE = 4;
    public static final int BIGSTRING = 5;
    public static final int DATETIME = 6;
    public static final int BOOLEAN = 7;
    public static final int TIME = 8;
    public static final int FLOAT_ARRAY = 9;
    public static final int NUMBER_ARRAY = 10;




    private static final String[] myType ={ "", "string", "number", "float", "table", "bigstring", "datetime", "boolean", "time", "array of float", "array of number"};
    private static final String[] myIcon = { "", "Text_", "Integer_", "Float_", "", "Text_", "DateTime_", "", "Time_", "Float_", "Integer_" };



    public static String getTypePrompter( Integer typeId ){
       final StringBuffer buffer = new StringBuffer();
       final int typeValue = (typeId==null)? 0:typeId.intValue();
       // Starts at 1 so the empty slot 0 never becomes an option; a null code becomes 0 and
       // selects nothing.
       for( int i=1; i<myType.length; i++ ){
              buffer.append("<option ");
              if (i == typeValue )
                  buffer.append("selected ");
              buffer.append("value=\"").append(i).append("\">").append(myType[i]);
       }
       return buffer.toString();
    }

    public static String getVisibleName( Integer typeId ) {
       final int typeValue = (typeId==null)? 0:typeId.intValue();
       return ( (typeValue <= 0) || (typeValue >= myType.length) )? "undefined" : myType[typeValue] ;
    }

    public static String getIconName( int typeId ) {
       return ( (typeId <= 0) || (typeId >= myType.length) )? "" : myIcon[typeId] ;
    }

    public static Integer getBaseType( String typename ) {
       int  index = 0;
       // An unknown name ends the loop at myType.length, so getBaseType("text") returns 11, which
       // getVisibleName reports as undefined.
       for( index=1; index<myType.length && !typename.equals(myType[index]); index++) {};
       return new Integer(index);
    }
}
