/*
 * Turns the filter parameters of an aliquot browser request into a query over Bottom rows,
 * optionally joined to their Middle parent and Top grandparent. setAliquotFilter fills three
 * where-fragments, one each for the person, sample and aliquot levels, in instance fields. It
 * returns a map of bind values. getAliquotString must be called afterwards: it combines whichever
 * fragments are non-null into the select statement. Vocabulary and identifier values are written
 * into the query as quoted literals. Age bounds are passed as named parameters.
 */
package assays.com;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import samples.hibernate.VocabulName;

/**
 * This object can do filtering for Aliquot browser list
 */
public final class AliquotFilterObject  {
    
    /** holds value of property personString. */
    private String personString=null;
    
    /** holds value of property sampleString. */
    private String sampleString=null;
    
    /** holds value of property aliquotString. */
    private String aliquotString=null;
    
    /** Creates a new instance of AliquotFilterObject */
    public AliquotFilterObject() {
    }
    
    /**
     * Creates filtering object to support getAliquotString() method
     * @param request - incoming request carrying the filter parameters
     * @return HashMap of filtering values supplied to query 
     */    
    public HashMap setAliquotFilter(HttpServletRequest request) {
        
        // Holds the Date bounds under "agea" and "ageb", plus one key per selected value
        // (parameter name followed by the value) mapped to null.
        HashMap filterValues = new HashMap();
        StringBuffer clause = new StringBuffer();
        Date myDate;
        
        // Person part of the filter
        String lowYear = request.getParameter("ageayear");
        // getLowDate returns null for a missing, non-numeric or out-of-range year, and a null
        // result leaves the lower bound out of the filter.
        myDate = getLowDate(lowYear);
        if( myDate != null ) {
            filterValues.put("agea", myDate);
            clause.append("myPerson.age >= :agea");
            clause.append(" and ");
        }
        
        String highYear = request.getParameter("agebyear");
        // The upper bound is the last minute of the given year, so "agebyear" is inclusive of that
        // whole year.
        myDate = getHighDate(highYear);
        if( myDate != null ) {
            filterValues.put("ageb", myDate);
            clause.append("myPerson.age <= :ageb");
            clause.append(" and ");
        }
        
        // ----- vocabularies -------
        
        for ( int i=1; i<=VocabulName.getVocabularyCount(); i++ ) {
            
            // Vocabulary indices are 1-based, so the loop runs up to and including the count.
            String fieldName = VocabulName.getFieldNameVT(i);
            // Person-level parameters carry the "l1" prefix, e.g. field "x" is read from parameter
            // "l1x".
            String paramName = (new StringBuffer()).append("l1").append(fieldName).toString();
            
            // Fields not reported as Top-level fields are ignored, even if the request posts a
            // value for them.
            if( AliquotMetadataManager.hasTopField(fieldName) ) {
                
                // All values of a multi-select arrive here; the array is null when the parameter
                // is absent.
                String values[] = request.getParameterValues(paramName);
                if( values != null ) {
                    addValues(paramName, values, filterValues);
                    // The joiner is added only when a conjunct was written, so the invariant that
                    // the clause ends in " and " holds.
                    if( addTopConjunct(fieldName, values, clause) )
                        clause.append(" and ");
                }
            }
        }
        
        // ----- identifiers -------
        
        for ( int i=1; i<=VocabulName.getIdentificyCount(); i++ ) {
            
            // Identifier fields go through the same steps as vocabulary fields, using the same
            // "l1" prefix and Top check.
            String identifierFieldName = VocabulName.getFieldNameIVT(i);
            String paramName = (new StringBuffer()).append("l1").append(identifierFieldName).toString();
            
            if( AliquotMetadataManager.hasTopField(identifierFieldName) ) {
                
                String values[] = request.getParameterValues(paramName);
                if( values != null ) {
                    addValues(paramName, values, filterValues);
                    if( addTopConjunct(identifierFieldName, values, clause) )
                        clause.append(" and ");
                }
            }
        }
        
        // getting rid from the last "AND" statement
        int length=clause.length();
        if(length>0) {
            // Removes the trailing " and ", e.g. "A and B and " becomes "A and B".
            clause.delete(length-5,length);
        }
        // Stored as null rather than "" so getAliquotString can tell that no person filter was
        // given.
        personString = (clause.length()>0)? clause.toString() : null;
        
        
        
        
        
        
        // Sample part of the filter
        clause = new StringBuffer();
        
        // ----- vocabularies -------
        
        for ( int i=1; i<=VocabulName.getVocabularyCount(); i++ ) {
            
            String fieldName = VocabulName.getFieldNameVT(i);
            // Sample-level parameters use the "l2" prefix and are qualified with "mySample." in
            // the clause.
            String paramName = (new StringBuffer()).append("l2").append(fieldName).toString();
            
            // Only Middle-level fields are filtered here, so a field present at several levels is
            // matched per level by its prefix.
            if( AliquotMetadataManager.hasMiddleField(fieldName) ) {
                
                String values[] = request.getParameterValues(paramName);
                if( values != null ) {
                    addValues(paramName, values, filterValues);
                    if( addMiddleConjunct(fieldName, values, clause) )
                        clause.append(" and ");
                }
            }
        }
        
        // ----- identifiers -------
        
        for ( int i=1; i<=VocabulName.getIdentificyCount(); i++ ) {
            
            String identifierFieldName = VocabulName.getFieldNameIVT(i);
            String paramName = (new StringBuffer()).append("l2").append(identifierFieldName).toString();
            
            if( AliquotMetadataManager.hasMiddleField(identifierFieldName) ) {
                
                String values[] = request.getParameterValues(paramName);
                if( values != null ) {
                    addValues(paramName, values, filterValues);
                    if( addMiddleConjunct(identifierFieldName, values, clause) )
                        clause.append(" and ");
                }
            }
        }
        
        // getting rid from the last "AND" statement
        length=clause.length();
        if(length>0) {
            clause.delete(length-5,length);
        }
        // Null when no sample parameter matched; getAliquotString then joins Middle only if a
        // person filter exists.
        sampleString = (clause.length()>0)? clause.toString() : null;
        
        
        
        
        
        
        
        
        
        
        // Aliquot part of the filter
        clause = new StringBuffer();
        
        // ----- vocabularies -------
        
        for ( int i=1; i<=VocabulName.getVocabularyCount(); i++ ) {
            
            String fieldName = VocabulName.getFieldNameVT(i);
            // Aliquot-level parameters use the "l3" prefix and are qualified with "myAliquot.".
            String paramName = (new StringBuffer()).append("l3").append(fieldName).toString();
            
            if( AliquotMetadataManager.hasBottomField(fieldName) ) {
                
                String values[] = request.getParameterValues(paramName);
                if( values != null ) {
                    addValues(paramName, values, filterValues);
                    if( addBottomConjunct(fieldName, values, clause) )
                        clause.append(" and ");
                }
            }
        }
        
        // ----- identifiers -------
        
        for ( int i=1; i<=VocabulName.getIdentificyCount(); i++ ) {
            
            String identifierFieldName = VocabulName.getFieldNameIVT(i);
            String paramName = (new StringBuffer()).append("l3").append(identifierFieldName).toString();
            
            if( AliquotMetadataManager.hasBottomField(identifierFieldName) ) {
                
                String values[] = request.getParameterValues(paramName);
                if( values != null ) {
                    addValues(paramName, values, filterValues);
                    if( addBottomConjunct(identifierFieldName, values, clause) )
                        clause.append(" and ");
                }
            }
        }
        
        // getting rid from the last "AND" statement
        length=clause.length();
        if(length>0) {
            clause.delete(length-5,length);
        }
        // After this line all three fragments reflect the current request, overwriting any earlier
        // call.
        aliquotString = (clause.length()>0)? clause.toString() : null;
       
        // Callers bind "agea"/"ageb" from this map; the three fragments stay in the fields for
        // getAliquotString.
        return filterValues;
    }
    
    /**
     * Produces a final string representing an actual filter performed by query
     * along with setAliquotFilter(HttpServletRequest)
     */    
    public String getAliquotString() {
        
        // With all fragments null, the result is the bare select over every Bottom row.
        StringBuffer clause = new StringBuffer();
       
        clause.append("select myAliquot.id, myAliquot.visibleName from Bottom as myAliquot");
        
        // Middle is needed for a person filter too, because a Top row reaches an aliquot only
        // through its sample.
        if( (sampleString != null) || (personString != null) )
            clause.append(", Middle as mySample");
        
        if( null != personString ) {
            // E.g. person and aliquot fragments only: "... from Bottom as myAliquot, Middle as
            // mySample, Top as myPerson where myAliquot.parent=mySample.id and
            // mySample.parent=myPerson.id and <person> and <aliquot>".
            clause.append(", Top as myPerson where myAliquot.parent=mySample.id and mySample.parent=myPerson.id and ");
            clause.append(personString);
            if( sampleString != null ) {
                clause.append(" and ");
                clause.append(sampleString);
            }
            if( aliquotString != null ) {
                clause.append(" and ");
            }
        } else if( null != sampleString ) {
            clause.append(" where myAliquot.parent=mySample.id and ");
            clause.append(sampleString);
            if( aliquotString != null ) {
                clause.append(" and ");
            }
        } else if( aliquotString != null ) {
            // With only an aliquot fragment, no join is added and the where clause holds just that
            // fragment.
            clause.append(" where ");
        }
        
        if( aliquotString != null ) {
            clause.append(aliquotString);
        }
        
        return clause.toString();
    }
    
    
    /**
     * Adds one key per value, the name joined to the value, e.g. "l2x" and "a" give "l2xa";
     * returns false for a null or empty array.
     */
    private boolean addValues(String fieldName, String[] values, HashMap toAppend) {
        
        if( (values == null) || (values.length == 0) )
            return false;
        
        String key;
        for( int i=0; i<values.length; i++ ) {
            key = (new StringBuffer()).append(fieldName).append(values[i]).toString();
            toAppend.put(key, null);
        }
        
        return true;        
    }
    
    /**
     * Writes an or-group where the prefix is used as the full column name, without a level alias.
     */
    private boolean addConjunct(String prefix, String[] values, StringBuffer toAppend) {
        
        if( (values == null) || (values.length == 0) )
            return false;
        
        toAppend.append("(");
        for( int i=0; i<values.length; i++ ) {
            if( i > 0 )
                toAppend.append("' or ");
            toAppend.append(prefix);
            toAppend.append("='");
            toAppend.append(escapeQuotes(values[i]));
        }
        toAppend.append("')");
        
        return true;
    }
    
    
    /**
     * For field "x" and values "a","b" the trace gives "(", "myPerson.x='a", "' or myPerson.x='b",
     * "')", i.e. "(myPerson.x='a' or myPerson.x='b')".
     */
    private boolean addTopConjunct(String prefix, String[] values, StringBuffer toAppend) {
        
        if( (values == null) || (values.length == 0) )
            return false;
    
        toAppend.append("(");
        for( int i=0; i<values.length; i++ ) {
            if( i > 0 )
                toAppend.append("' or ");
            toAppend.append("myPerson.");//@TOP
            toAppend.append(prefix);
            toAppend.append("='");
            toAppend.append(escapeQuotes(values[i]));
        }
        toAppend.append("')");

        return true;
    }

    /**
     * Same shape as addTopConjunct, but each column is qualified with the Middle alias.
     */
    private boolean addMiddleConjunct(String prefix, String[] values, StringBuffer toAppend) {
        
        if( (values == null) || (values.length == 0) )
            return false;
        
        toAppend.append("(");
        for( int i=0; i<values.length; i++ ) {
            if( i > 0 )
                toAppend.append("' or ");
            toAppend.append("mySample.");//@MIDDLE
            toAppend.append(prefix);
            toAppend.append("='");
            toAppend.append(escapeQuotes(values[i]));
        }
        toAppend.append("')");
        
        return true;
    }
    
    /**
     * Same shape as addTopConjunct, but each column is qualified with the Bottom alias.
     */
    private boolean addBottomConjunct(String prefix, String[] values, StringBuffer toAppend) {
        
        if( (values == null) || (values.length == 0) )
            return false;
    
        toAppend.append("(");
        for( int i=0; i<values.length; i++ ) {
            if( i > 0 )
                toAppend.append("' or ");
            toAppend.append("myAliquot.");//@BOTTOM
            toAppend.append(prefix);
            toAppend.append("='");
            toAppend.append(escapeQuotes(values[i]));
        }
        toAppend.append("')");
        
        return true;
    }
    
    /** doubles single quotes so a value cannot leave its string literal in the query */
    private String escapeQuotes(String value) {
        // E.g. a'b becomes a''b.
        return (value == null) ? null : value.replace("'", "''");
    }
    
    /**
     * Accepts years from 1901 to 2099; 1900 and 2100 themselves are rejected, and a parse failure
     * such as "19x9" yields null.
     */
    private Date getLowDate(String year) {
        
        Date myDate = null;
        if( year != null )
            try {
            int yy = Integer.parseInt(year);
            if( (yy > 1900) && (yy < 2100) ) {
                Calendar myCal = Calendar.getInstance();
                // The month is zero-based, so 0 is January. Seconds and milliseconds are cleared.
                myCal.clear();
                myCal.set(yy, 0, 1, 0, 0);
                myDate = myCal.getTime();
            }
        }
        catch (Exception ex) {
        }
        return myDate;
    }
   
    private Date getHighDate(String year) {
        
        Date myDate = null;
        if( year != null )
            try {
            int yy = Integer.parseInt(year);
            if( (yy > 1900) && (yy < 2100) ) {
                Calendar myCal = Calendar.getInstance();
                // Without clear(), the seconds and milliseconds keep the values of the current
                // time.
                myCal.set(yy, 11, 31, 23, 59);
                myDate = myCal.getTime();
            }
        }
        catch (Exception ex) {
        }
        return myDate;
    }
    
    
}
