/*
 * Turns search-form request parameters into quoted where-clause fragments over the aliases myGroup
 * and myAssay, and renders the matching option list for the comparison picker. setFilter reads the
 * group keys (sg_ prefix), the assay keys and the two owner fields, stores each accepted raw value
 * in the returned map, and keeps the three clause fragments in instance fields. getGroupString and
 * getAssayString only read those fields, so they reflect the latest setFilter call and return an
 * empty string before any call. Each value is placed inside single quotes after its own quotes are
 * doubled.
 */
package assays.com;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public final class FilterObject {

     public FilterObject() {
      try  {
           jbInit();
      }
      catch(Exception e) {
          e.printStackTrace();
      }
     }

     private String groupString = null;
     private String assayString = null;
     private String ownerString = null;
     /**
      * Comparison ids sent in the constr and sg_constr parameters; they index myConstr, whose
      * entry 0 is a blank placeholder that is never rendered.
      */
     public static final int LIKE = 1;
     public static final int EQUAL = 2;
     public static final int LESS_THAN = 3;
     public static final int GREATER_THAN = 4;

     private static final String[] myConstr = new String[]{
         "",
         "like",
         "equal",
         "less than",
         "greater than"
     };

     /**
      * Builds option tags for ids 1 to 4, marking the one equal to constrId as selected; for
      * example 3 selects "less than", while null or any id outside 1 to 4 selects none.
      */
     public static String getConstrPrompter(Integer constrId) {
         StringBuffer html = new StringBuffer();
         int j = ((constrId == null) ? 0 : constrId.intValue());

         for (int i = 1; i < myConstr.length; i++) {
             html.append("<option ");
             if (i == j) html.append("selected ");
             html.append("value=\"").append(i).append("\">").append(myConstr[i]);
         }
         return html.toString();
     }

     private void processGroupIdentifstring(String path) {
         char ch;
         int i, j, k, l;
         i = path.indexOf('-');
         if(i<0) return;
         i = path.indexOf('-', i+1);
         if(i<0) return;
         i++;
         if(path.charAt(i) == '0') return;
         for( j = i; j < path.length(); j++) {
             ch = path.charAt(j);
             if( ch < '0' || ch > '9') break;
         }
         l = j-i;
         k = 5-l;
     }

     /**
      * Accepts dot-separated Java-style identifiers: "owner.name" passes, while "1a", "a..b" and
      * "a." fail. The start flag is set again after each dot, so the last check rejects a trailing
      * dot and any empty segment.
      */
     private static boolean isPropertyName(String name) {
         if (name == null || name.length() == 0) return false;
         boolean start = true;
         for (int i = 0; i < name.length(); i++) {
             char ch = name.charAt(i);
             if (start) {
                 if (!Character.isLetter(ch) && ch != '_' && ch != '$') return false;
                 start = false;
             }
             else if (ch == '.') start = true;
             else if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '$') return false;
         }
         return !start;
     }

     /** the comparison of constraint i, with its opening quote; like when none is chosen */
     private static String getOperator(String[] constrArray, int i) {
         int constr = (constrArray != null) ? Util.getInt(constrArray[i]) : LIKE;
         // Any id other than EQUAL, LESS_THAN or GREATER_THAN, LIKE included, falls through to
         // like.
         if (constr == EQUAL) return " = '";
         if (constr == LESS_THAN) return " < '";
         if (constr == GREATER_THAN) return " > '";
         return " like '";
     }

     /**
      * Doubles each single quote, so O'Neil becomes O''Neil and the value cannot end the quoted
      * literal early.
      */
     private static String processApostrophes(String input) {
         StringBuffer html = new StringBuffer();
         for (int i = 0; i < input.length(); i++) {
             char ch = input.charAt(i);
             html.append(ch);
             if (ch == '\'') html.append(ch);
         }
         return html.toString();
     }

     /**
      * Fills groupString, assayString and ownerString, replacing all three on every call, and
      * returns the accepted parameter names mapped to their unescaped values.
      */
     public HashMap setFilter(HttpServletRequest request) {
         HashMap filter = new HashMap();
         StringBuffer clause = new StringBuffer();
         String[] keyArray;
         String[] constrArray;
         String[] valueArray;
         String value;
         int j;

         keyArray = request.getParameterValues("sg_key");
         // The key list is read only when more than one key is sent, so a single key is ignored.
         // valueArray, and constrArray when present, must be at least as long as keyArray.
         if ((keyArray != null) && (keyArray.length > 1)) {
             constrArray = request.getParameterValues("sg_constr");
             valueArray = request.getParameterValues("sg_value");
             for (int i = 0; i < keyArray.length; i++) {
                 value = valueArray[i];
                 // Rows with an empty value or a key that is not a property path are skipped, so
                 // they add nothing to the map or the clause.
                 if(value!=null && !value.equals("") && isPropertyName(keyArray[i])) {
                     // The sg_ prefix keeps a group key apart from an assay key of the same name
                     // in the shared map.
                     filter.put("sg_" + keyArray[i], value);
                     if(value.indexOf('\'')>=0) value = processApostrophes(value);
                     // For keys {"name"}, constr {"2"} and values {"A"} this appends "
                     // (myGroup.name = 'A') and ".
                     clause.append(" (myGroup.").append(keyArray[i]).append(getOperator(constrArray, i)).append(value).append("') and ");
                 }
             }
         }
         // Removes the five-character trailing " and ". A length of 5 or less means no condition
         // was added, so the field becomes null and the getters leave it out.
         j = clause.length();
         if (j > 5) {
             clause.delete(j - 5, j);
             groupString = clause.toString();
         }
         else groupString = null;
         // The buffer is reused for the assay and owner fragments, so it must be emptied first.
         clause.setLength(0);

         keyArray = request.getParameterValues("key");
         if ((keyArray != null) && (keyArray.length > 1)) {
             constrArray = request.getParameterValues("constr");
             valueArray = request.getParameterValues("value");
             for (int i = 0; i < keyArray.length; i++) {
                 value = valueArray[i];
                 if(value!=null && !value.equals("") && isPropertyName(keyArray[i])) {
                     filter.put(keyArray[i], value);
                     if(value.indexOf('\'')>=0) value = processApostrophes(value);
                     clause.append(" (myAssay.").append(keyArray[i]).append(getOperator(constrArray, i)).append(value).append("') and ");
                 }
             }
         }
         j = clause.length();
         if (j > 5) {
             clause.delete(j - 5, j);
             assayString = clause.toString();
         }
         else assayString = null;
         clause.setLength(0);

         // The owner group and the owner user each add one equality test on myGroup. When both are
         // set they are joined with and.
         String owner = request.getParameter("ow_group");
         if(owner!=null && !owner.equals("")) {
             filter.put("ow_group", owner);
             clause.append(" (myGroup.ownerGroup = '").append(processApostrophes(owner)).append("') and ");
         }
         owner = request.getParameter("ow_user");
         if(owner!=null && !owner.equals("")) {
             filter.put("ow_user", owner);
             clause.append(" (myGroup.owner = '").append(processApostrophes(owner)).append("') and ");
         }
         j = clause.length();
         if (j > 5) {
             clause.delete(j - 5, j);
             ownerString = clause.toString();
         }
         else ownerString = null;
         return filter;
     }

     /**
      * Each fragment present is prefixed with " and " so the result can be appended to an existing
      * where clause; the owner filter comes before the group filter.
      */
     public String getGroupString() {
       StringBuffer html = new StringBuffer();
       if(ownerString!=null) html.append(" and ").append(ownerString);
       if(groupString!=null) html.append(" and ").append(groupString);
       return html.toString();
     }

     /**
      * Assay queries also apply the owner and group filters, so an assay is matched through its
      * group as well as by its own fields.
      */
     public String getAssayString() {
       StringBuffer html = new StringBuffer();
       if(ownerString!=null) html.append(" and ").append(ownerString);
       if(groupString!=null) html.append(" and ").append(groupString);
       if(assayString!=null) html.append(" and ").append(assayString);
       return html.toString();
     }

     private boolean addValues(String fieldName, String[] values, HashMap toAppend) {
         if( values==null || values.length==0) return false;
         for (int i = 0; i<values.length; i++) {
             String key = new StringBuffer().append(fieldName).append(values[i]).toString();
             toAppend.put(key, null);
         }
         return true;
     }

     private boolean addConjunct(String prefix, String[] values, StringBuffer toAppend) {
         if( values==null || values.length==0) return false;
         toAppend.append("(");
         for(int i = 0; i<values.length; i++) {
            if( i > 0 ) toAppend.append("' or ");
            toAppend.append(prefix);
            toAppend.append("='");
            toAppend.append(processApostrophes(values[i]));
         }
         toAppend.append("')");
         return true;
     }

     private Date getLowDate(String year, String month, String day) {
         int mm, dd, yy;
         Calendar myCal;
         Date myDate = null;
         try {
             yy = Integer.parseInt(year);
             if( yy <= 1900 || yy >= 2100 ) return myDate;
             mm = month.equals("") ? 1 : Integer.parseInt(month);
             if( mm <= 0 || mm >= 13 ) return myDate;
             dd = day.equals("") ? 1 : Integer.parseInt(day);
             if( dd <= 0 || dd >= 32 ) return myDate;
             myCal = Calendar.getInstance();
             myCal.set(yy, mm-1, dd, 0, 0);
             myDate = myCal.getTime();
         }
         catch(Exception ex) {}
         return myDate;
     }

     private Date getHighDate(String year, String month, String day) {
         int mm, dd, yy;
         Calendar myCal;
         Date myDate = null;
         try {
             yy = Integer.parseInt(year);
             if( yy <= 1900 || yy >= 2100 ) return myDate;
             mm = month.equals("") ? 12 : Integer.parseInt(month);
             if( mm <= 0 || mm >= 13 ) return myDate;
             dd = day.equals("") ? 31 : Integer.parseInt(day);
             if( dd <= 0 || dd >= 32 ) return myDate;
             myCal = Calendar.getInstance();
             myCal.set(yy, mm-1, dd, 23, 59);
             myDate = myCal.getTime();
         }
         catch(Exception ex) {}
         return myDate;
     }

     private Date getLowDate(String year) {
         int yy;
         Calendar myCal;
         Date myDate = null;
         try {
             yy = Integer.parseInt(year);
             if( yy <= 1900 || yy >= 2100 ) return myDate;
             myCal = Calendar.getInstance();
             myCal.set(yy, 0, 1, 0, 0);
             myDate = myCal.getTime();
         }
         catch(Exception ex) {}
         return myDate;
     }

     private Date getHighDate(String year) {
         int yy;
         Calendar myCal;
         Date myDate = null;
         try {
             yy = Integer.parseInt(year);
             if( yy <= 1900 || yy >= 2100 ) return myDate;
             myCal = Calendar.getInstance();
             myCal.set(yy, 11, 31, 23, 59);
             myDate = myCal.getTime();
         }
         catch(Exception ex) {}
         return myDate;
     }

     private void jbInit() throws Exception  {
         ;
     }
 }
