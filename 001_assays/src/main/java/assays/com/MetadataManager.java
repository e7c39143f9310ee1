package assays.com;

import assays.hibernate.AssayTypeName;
import assays.hibernate.AssayVocabulName;
import assays.hibernate.CommonParameter;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.TempMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Organize experiment, study group and study group view
 * metadata: parameter names, position, usage.
 */

public final class MetadataManager implements Comparator
{

public MetadataManager()
{
  // Failures in jbInit are printed and swallowed, so construction always completes.
  try
  {
    jbInit();
  }
  catch (Exception e)
  {
    e.printStackTrace();
  }
}

  /**
   * Column name to TempMetaData, one map per level: assay (level 2), study group (1) and study
   * view (0). The maps stay null until the matching build method runs, so lookups made earlier
   * throw NullPointerException.
   */
  private HashMap assayData = null;
  private HashMap groupData = null;
  private HashMap viewData = null;

  /**
   * Number of entries holding a view number in each map. These are set by the build methods and
   * recounted by the save methods.
   */
  private int assayViewSize = 0;
  private int groupViewSize = 0;
  private int viewViewSize = 0;

  /**
   * Return numeric value for parameter column name.
   * @param colName the column name
   * @return the number for the parameter column name
   */
  private static int getColumnNameNumeric( String colName)
  {
    // F-prefixed column names map to their numeric suffix plus 10, so "F3" gives 13 and "f12"
    // gives 22. Any other name, or a suffix that does not parse, gives 0. This keeps F columns
    // above the fixed value numbers 0..9 used for named columns, and the header builders rely on
    // that by keeping only values greater than 10. The name must be non-empty, because charAt(0)
    // is read unguarded.
    int result = 0;
    if( colName.charAt(0) == 'F' || colName.charAt(0) == 'f')
    {
      try{
        result = Integer.parseInt( colName.substring(1))+10;
      } catch(Exception e) {}
    }
    return result;
  } // getColumnNameNumeric

  /**
   * Build data collection for Assays based on one
   * set of building data.
   * @param assayCMD list of CommonParameter objects
   * @param assayMD list of Parameter objects
   */
  public void buildAssayData( List assayCMD, List assayMD)
  {
    String key;
    TempMetaData meta;
    CommonParameter metadata;
    Parameter parameter;
    int m, n;
    ParameterType paramType;
    ParameterGroup paramGroup;
    int viewSize = 0;

    // Only the first entry for a column name is kept. Common parameters are read first, so a name
    // that appears in both lists keeps its common-parameter entry.
    assayData = new HashMap( assayCMD.size() + assayMD.size());

    for( Iterator iter1 = assayCMD.iterator() ; iter1.hasNext() ; )
    {
      metadata = (CommonParameter) iter1.next();
      key = metadata.getAssayColumnName();
      if( key != null && !key.equals("") && assayData.get( key) == null)
      {
        meta = new TempMetaData( metadata, 2, false);
        assayData.put( key, meta);
        // Named columns get the fixed value numbers 0..9, and any other name gets 0. The names
        // aliquotId (9) and the special-name table share these numbers.
        m = key.equals( "visibleName") ? 0 :
              key.equals( "comment") ? 1 :
              key.equals( "creator") ? 2 :
              key.equals( "createDate") ? 3 :
              key.equals( "modifier") ? 4 :
              key.equals( "modifDate") ? 5 :
              key.equals( "protocolFiles") ? 6 :
              key.equals( "dataFiles") ? 7 :
              key.equals( "identifString") ? 8 :
              key.equals( "aliquotId") ? 9 :
              0;
        meta.setValueNumber( m);
        n = meta.getTempColumnNumber();
        if( n > viewSize)
          viewSize = n;
      }
    }

    for( Iterator iter2 = assayMD.iterator() ; iter2.hasNext() ; )
    {
      parameter = (Parameter) iter2.next();
      key = parameter.getAssayColumnNamef();
      if( key != null && !key.equals("") && assayData.get( key) == null)
      {
        meta = new TempMetaData( parameter, 2, true);
        assayData.put( key, meta);
        paramType = parameter.getParameterType();
        m = paramType.getBaseType();
        meta.setBaseType( m);
        paramGroup = parameter.getParameterGroup();
        meta.setGroupName( paramGroup.getShortName());
        meta.setGroupLongName( paramGroup.getVisibleName());
        meta.setAttribute1( paramType.getAttribute1());
        meta.setAttribute2( paramType.getAttribute2());
        meta.setRequired( parameter.isRequired());
        // A vocabulary id is recorded only for base type 4 with a vocabulary present.
        if( m == AssayTypeName.TABLE && paramType.getVocabulary() != null)
        {
          meta.setVocabularyId( paramType.getVocabulary().getId());
        }
        meta.setValueNumber( getColumnNameNumeric( key));
        n = meta.getTempColumnNumber();
        if( n > viewSize)
          viewSize = n;
      }
    }

    m = 0;
    // Compacts the temporary column numbers into consecutive view numbers starting at 1, in
    // ascending order. For example, temp numbers 2, 5 and 9 become view numbers 1, 2 and 3.
    // Entries with a temp number of 0 or below get no view number here. Entries sharing a temp
    // number get consecutive view numbers in HashMap iteration order, so their relative order is
    // not fixed. The cost is viewSize passes over the map.
    for( int destin = 1 ; destin <= viewSize ; destin++)
    {
      for( Iterator iter = assayData.values().iterator() ; iter.hasNext() ; )
      {
        meta = (TempMetaData) iter.next();
        n = meta.getTempColumnNumber();
        if( n == destin)
        {
          m++;
          meta.setViewColumnNumber( m);
        }
      }
    }

    assayViewSize = m;
  } // buildAssayData

  /**
   * Build data collection for Study Group based on one
   * set of building data.
   * @param stgrCMD list of CommonParameter objects
   * @param stgrMD list of Parameter objects
   */
  public void buildStudyGroupData( List stgrCMD, List stgrMD)
  {
    String key;
    TempMetaData meta;
    CommonParameter metadata;
    Parameter parameter;
    int m, n;
    ParameterType paramType;
    ParameterGroup paramGroup;
    int viewSize = 0;

    groupData = new HashMap( stgrCMD.size() + stgrMD.size());

    for( Iterator iter1 = stgrCMD.iterator() ; iter1.hasNext() ; )
    {
      metadata = (CommonParameter) iter1.next();
      key = metadata.getStgrColumnName();
      if( key != null && !key.equals("") && groupData.get( key) == null)
      {
        meta = new TempMetaData( metadata, 1, false);
        groupData.put( key, meta);
        // Study group names map to the same fixed numbers as assay names, except that aliquotId is
        // absent.
        m = key.equals( "visibleName") ? 0 :
              key.equals( "comment") ? 1 :
              key.equals( "creator") ? 2 :
              key.equals( "createDate") ? 3 :
              key.equals( "modifier") ? 4 :
              key.equals( "modifDate") ? 5 :
              key.equals( "protocolFiles") ? 6 :
              key.equals( "dataFiles") ? 7 :
              key.equals( "identifString") ? 8 :
              0;
        meta.setValueNumber( m);
        n = meta.getTempColumnNumber();
        if( n > viewSize)
          viewSize = n;
      }
    }

    for( Iterator iter2 = stgrMD.iterator() ; iter2.hasNext() ; )
    {
      parameter = (Parameter) iter2.next();
      key = parameter.getStgrColumnNamef();
      if( key != null && !key.equals("") && groupData.get( key) == null)
      {
        meta = new TempMetaData( parameter, 1, true);
        groupData.put( key, meta);
        paramType = parameter.getParameterType();
        m = paramType.getBaseType();
        meta.setBaseType( m);
        paramGroup = parameter.getParameterGroup();
        meta.setGroupName( paramGroup.getShortName());
        meta.setGroupLongName( paramGroup.getVisibleName());
        meta.setAttribute1( paramType.getAttribute1());
        meta.setAttribute2( paramType.getAttribute2());
        meta.setRequired( parameter.isRequired());
        if( m == AssayTypeName.TABLE && paramType.getVocabulary() != null)
        {
          meta.setVocabularyId( paramType.getVocabulary().getId());
        }
        meta.setValueNumber( getColumnNameNumeric( key));
        n = meta.getTempColumnNumber();
        if( n > viewSize)
          viewSize = n;
      }
    }

    m = 0;
    for( int destin = 1 ; destin <= viewSize ; destin++)
    {
      for( Iterator iter = groupData.values().iterator() ; iter.hasNext() ; )
      {
        meta = (TempMetaData) iter.next();
        n = meta.getTempColumnNumber();
        if( n == destin)
        {
          m++;
          meta.setViewColumnNumber( m);
        }
      }
    }

    groupViewSize = m;
  } // buildStudyGroupData

  /**
   * Build data collection for Study Group View based on one
   * set of building data.
   * @param stvwCMD list of CommonParameter objects
   * @param stvwMD list of Parameter objects
   */
  public void buildStudyViewData( List stvwCMD, List stvwMD)
  {
    String key;
    TempMetaData meta;
    CommonParameter metadata;
    Parameter parameter;
    int m, n;
    ParameterType paramType;
    ParameterGroup paramGroup;
    int viewSize = 0;

    viewData = new HashMap( stvwCMD.size() + stvwMD.size());

    for( Iterator iter1 = stvwCMD.iterator() ; iter1.hasNext() ; )
    {
      metadata = (CommonParameter) iter1.next();
      key = metadata.getViewColumnName();
      if( key != null && !key.equals("") && viewData.get( key) == null)
      {
        meta = new TempMetaData( metadata, 0, false);
        viewData.put( key, meta);
        // Study view names map to the same fixed numbers as study group names.
        m = key.equals( "visibleName") ? 0 :
              key.equals( "comment") ? 1 :
              key.equals( "creator") ? 2 :
              key.equals( "createDate") ? 3 :
              key.equals( "modifier") ? 4 :
              key.equals( "modifDate") ? 5 :
              key.equals( "protocolFiles") ? 6 :
              key.equals( "dataFiles") ? 7 :
              key.equals( "identifString") ? 8 :
              0;
        meta.setValueNumber( m);
        n = meta.getTempColumnNumber();
        if( n > viewSize)
          viewSize = n;
      }
    }

    for( Iterator iter2 = stvwMD.iterator() ; iter2.hasNext() ; )
    {
      parameter = (Parameter) iter2.next();
      key = parameter.getViewColumnNamef();
      if( key != null && !key.equals("") && viewData.get( key) == null)
      {
        meta = new TempMetaData( parameter, 0, true);
        viewData.put( key, meta);
        paramType = parameter.getParameterType();
        m = paramType.getBaseType();
        meta.setBaseType( m);
        paramGroup = parameter.getParameterGroup();
        meta.setGroupName( paramGroup.getShortName());
        meta.setGroupLongName( paramGroup.getVisibleName());
        meta.setAttribute1( paramType.getAttribute1());
        meta.setAttribute2( paramType.getAttribute2());
        meta.setRequired( parameter.isRequired());
        if( m == AssayTypeName.TABLE && paramType.getVocabulary() != null)
        {
          meta.setVocabularyId( paramType.getVocabulary().getId());
        }
        meta.setValueNumber( getColumnNameNumeric( key));
        n = meta.getTempColumnNumber();
        if( n > viewSize)
          viewSize = n;
      }
    }

    m = 0;
    for( int destin = 1 ; destin <= viewSize ; destin++)
    {
      for( Iterator iter = viewData.values().iterator() ; iter.hasNext() ; )
      {
        meta = (TempMetaData) iter.next();
        n = meta.getTempColumnNumber();
        if( n == destin)
        {
          m++;
          meta.setViewColumnNumber( m);
        }
      }
    }

    viewViewSize = m;
  } // buildStudyViewData

  /**
   * Get long name of Assay parameter by column name.
   * @param key column name
   * @return parameter long name
  */
  public String getAssayLongName( String key)
  {
    TempMetaData metadata;

    metadata = (TempMetaData) (assayData.get( key));
    // An unknown column name falls back to the key itself.
    return (metadata != null) ? metadata.getLongName() : key;
  } // getAssayLongName

  /**
   * Get long name of Study Group parameter by column name.
   * @param key column name
   * @return parameter long name
  */
  public String getStudyGroupLongName( String key)
  {
    TempMetaData metadata;

    metadata = (TempMetaData) (groupData.get( key));
    return (metadata != null) ? metadata.getLongName() : key;
  } // getStudyGroupLongName

  /**
   * Get long name of Study View parameter by column name.
   * @param key column name
   * @return parameter long name
  */
  public String getStudyViewLongName( String key)
  {
    TempMetaData metadata;

    metadata = (TempMetaData) (viewData.get( key));
    return (metadata != null) ? metadata.getLongName() : key;
  } // getStudyViewLongName

  /**
   * Get view collection of Assay parameters in view order.
   * @return collection of TempMetadata objects
  */
  public TempMetaData[] getAssayParameterArray()
  {
    TempMetaData[] typeArray;
    TempMetaData metadata;
    int n;

    // The array length is assayViewSize, and each entry goes to slot viewNumber-1. View numbers
    // must therefore be exactly 1..assayViewSize. After saveAssayColumnNumbers the size is a count
    // of positive numbers, not their maximum, so gaps or duplicates leave null slots or fall
    // outside the array.
    typeArray = new TempMetaData[assayViewSize];
    Iterator iter = assayData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      n = metadata.getViewColumnNumber();
      if( n > 0)
        typeArray[n-1] = metadata;
    }

    return typeArray;
  } // getAssayParameterArray

  /**
   * Get view collection of Study Group parameters in view order.
   * @return collection of TempMetadata objects
  */
  public TempMetaData[] getStudyGroupParameterArray()
  {
    TempMetaData[] typeArray;
    TempMetaData metadata;
    int n;

    typeArray = new TempMetaData[groupViewSize];
    Iterator iter = groupData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      n = metadata.getViewColumnNumber();
      if( n > 0)
        typeArray[n-1] = metadata;
    }

    return typeArray;
  } // getStudyGroupParameterArray

  /**
   * Get view collection of Study View parameters in view order.
   * @return collection of TempMetadata objects
  */
  public TempMetaData[] getStudyViewParameterArray()
  {
    TempMetaData[] typeArray;
    TempMetaData metadata;
    int n;

    typeArray = new TempMetaData[viewViewSize];
    Iterator iter = viewData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      n = metadata.getViewColumnNumber();
      if( n > 0)
        typeArray[n-1] = metadata;
    }

    return typeArray;
  } // getStudyViewParameterArray

  /**
   * Get group names for Assay parameters.
   * @return array of group names
   */
  public String[] getAssayGroupNames()
  {
    String[] groupArray;
    TempMetaData metadata;
    int n;

    groupArray = new String[assayViewSize];
    Iterator iter = assayData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      n = metadata.getViewColumnNumber();
      if( n > 0)
        groupArray[n-1] = metadata.getGroupName();
    }

    return groupArray;
  } // getAssayGroupNames

  /**
   * Print Assay view index array with parameter names.
   */
  public void printAssayIndexArray()
  {
    String key;
    TempMetaData metadata;
    int n;

    System.out.println("---get Assay Index Array");
    Iterator iter = assayData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      // Each entry prints as key=viewNumber=valueNumber; for example "F3=2=13;". Entries without a
      // view number print only the key and ';'. The line ends with an extra ';'.
      key = metadata.getColumnName();
      if( key != null && !key.equals(""))
        System.out.print( key);
      n = metadata.getViewColumnNumber();
      if( n > 0)
      {
        System.out.print( "=");
        System.out.print( n);
        System.out.print( "=");
        System.out.print( metadata.getValueNumber());
      }
      System.out.print( ";");
    }
    System.out.println( ";");
  } // printAssayIndexArray

  /**
   * Print Assay data collection with parameter names.
   */
  public void printAssayData()
  {
    String key;
    String longName;
    TempMetaData metadata;

    System.out.println("---get Assay Data");
    Iterator iter = assayData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      key = metadata.getColumnName();
      if( key != null && !key.equals(""))
        System.out.print( key);
      System.out.print( "=");
      longName = metadata.getLongName();
      System.out.print( longName);
      System.out.print( "=");
      System.out.print( metadata.getValueNumber());
      System.out.println( ";");
    }
  } // printAssayData

  /**
   * Get index array of view indexes on Assay indexed by column index.
   * @return array of index values
   */
  public byte[] getAssayIndexArray()
  {
    byte[] indexArray;
    TempMetaData metadata;
    int n;

    // The array is indexed by value number, so value numbers must lie in 0..75. For F columns that
    // means a suffix up to 65. Slots with no shown column stay 0. The view number is stored as a
    // byte, so only values 1..127 are kept unchanged.
    indexArray = new byte[21+55];
    Iterator iter = assayData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      n = metadata.getViewColumnNumber();
      if( n > 0)
        indexArray[metadata.getValueNumber()] = (byte) n;
    }

    return indexArray;
  } // getAssayIndexArray

  /**
   * Get group names for Study Group parameters.
   * @return array of group names
   */
  public String[] getStudyGroupGroupNames()
  {
    String[] groupArray;
    TempMetaData metadata;
    int n;

    groupArray = new String[groupViewSize];
    Iterator iter = groupData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      n = metadata.getViewColumnNumber();
      if( n > 0)
        groupArray[n-1] = metadata.getGroupName();
    }

    return groupArray;
  } // getStudyGroupGroupNames

  /**
   * Get index array of view indexes on Study Group indexed by column index.
   * @return array of index values
   */
  public byte[] getStudyGroupIndexArray()
  {
    byte[] indexArray;
    TempMetaData metadata;
    int n;

    // Same indexing as the assay array: value numbers must stay in 0..75, and 0 marks a column
    // that is not shown.
    indexArray = new byte[11+65];
    Iterator iter = groupData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      n = metadata.getViewColumnNumber();
      if( n > 0)
        indexArray[metadata.getValueNumber()] = (byte) n;
    }

    return indexArray;
  } // getStudyGroupIndexArray

  /**
   * Get group names for Study View parameters.
   * @return array of group names
   */
  public String[] getStudyViewGroupNames()
  {
    String[] groupArray;
    TempMetaData metadata;
    int n;

    groupArray = new String[viewViewSize];
    Iterator iter = viewData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      n = metadata.getViewColumnNumber();
      if( n > 0)
        groupArray[n-1] = metadata.getGroupName();
    }

    return groupArray;
  } // getStudyViewGroupNames

  /**
   * Get index array of view indexes on Study View indexed by column index.
   * @return array of index values
   */
  public byte[] getStudyViewIndexArray()
  {
    byte[] indexArray;
    TempMetaData metadata;
    int n;

    // Same indexing as the assay array: value numbers must stay in 0..75, and 0 marks a column
    // that is not shown.
    indexArray = new byte[11+65];
    Iterator iter = viewData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      n = metadata.getViewColumnNumber();
      if( n > 0)
        indexArray[metadata.getValueNumber()] = (byte) n;
    }

    return indexArray;
  } // getStudyViewIndexArray

  /**
   * Get array of group cycles defined by group, sequence.
   * @return array of group cycle values
   */
  public int[] getGroupAlternation( String[] groupArray)
  {
    // Returns the lengths of runs of equal consecutive group names. For example, {"a","a","b","a"}
    // gives [2,1,1], because a repeated name counts again once another name has interrupted it. An
    // empty input gives an empty array. Elements must not be null, since equals is called on each
    // one.
    int[] altArray;
    String current;
    int size, asize;
    int i, k;
    int l;

    current = null;
    size = groupArray.length;
    asize = 0;
    for( i = 0 ; i < size ; i++)
    {
      if( !groupArray[i].equals(current))
      {
        current = groupArray[i];
        asize++;
      }
    }

    altArray = new int[asize];

    if( asize > 0)
    {
      current = groupArray[0];
      k = 0;
      l = 0;
      for( i = 0 ; i < size ; i++)
      {
        if( groupArray[i].equals(current))
          l++;
        else
        {
          altArray[k++] = l;
          l = 1;
          current = groupArray[i];
        }
      }
      altArray[k] = l;
    }

    return altArray;
  } // getGroupAlternation

  /**
   * Get metadata for Study Group parameter by column name.
   * @param key column name
   * @return TempMetaData object
   */
  public TempMetaData getStudyGroupMetadata( String key)
  {
    TempMetaData metadata;

    metadata = (TempMetaData) (groupData.get( key));
    return metadata;
  } // getStudyGroupMetadata

  /**
   * Get metadata for Assay parameter by column name.
   * @param key column name
   * @return TempMetaData object
   */
  public TempMetaData getAssayMetadata( String key)
  {
    TempMetaData metadata;

    metadata = (TempMetaData) (assayData.get( key));
    return metadata;
  } // getAssayMetadata

  /**
   * Get metadata for Study View parameter by column name.
   * @param key column name
   * @return TempMetaData object
   */
  public TempMetaData getStudyViewMetadata( String key)
  {
    TempMetaData metadata;

    metadata = (TempMetaData) (viewData.get( key));
    return metadata;
  } // getStudyViewMetadata

  /**
   * Get Study Group view column number by column name.
   * @param key column name
   * @return view column number
   */
  public int getStudyGroupViewColumnNumber( String key)
  {
    TempMetaData metadata;

    metadata = (TempMetaData) (groupData.get( key));
    // Returns 0 for an unknown column name, the same value an unplaced entry has.
    return (metadata != null) ? metadata.getViewColumnNumber() : 0;
  } // getStudyGroupViewColumnNumber

  /**
   * Get Assay view column number by column name.
   * @param key column name
   * @return view column number
   */
  public int getAssayViewColumnNumber( String key)
  {
    TempMetaData metadata;

    metadata = (TempMetaData) (assayData.get( key));
    return (metadata != null) ? metadata.getViewColumnNumber() : 0;
  } // getAssayViewColumnNumber

  /**
   * Get Study View view column number by column name.
   * @param key column name
   * @return view column number
   */
  public int getStudyViewViewColumnNumber( String key)
  {
    TempMetaData metadata;

    metadata = (TempMetaData) (viewData.get( key));
    return (metadata != null) ? metadata.getViewColumnNumber() : 0;
  } // getStudyViewViewColumnNumber

  /**
   * Copy view column numbers to temp column numbers for Study Group.
   */
  public void copyStudyGroupColumnNumbers()
  {
    TempMetaData metadata;

    Iterator iter = groupData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      // Copies view numbers into temp numbers so that edits through the process methods start from
      // the current layout.
      metadata.setTempColumnNumber( metadata.getViewColumnNumber());
    }
  } // copyStudyGroupColumnNumbers

  /**
   * Copy view column numbers to temp column numbers for Assay.
   */
  public void copyAssayColumnNumbers()
  {
    TempMetaData metadata;

    Iterator iter = assayData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      metadata.setTempColumnNumber( metadata.getViewColumnNumber());
    }
  } // copyAssayColumnNumbers

  /**
   * Copy view column numbers to temp column numbers for Study View.
   */
  public void copyStudyViewColumnNumbers()
  {
    TempMetaData metadata;

    Iterator iter = viewData.values().iterator();
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      metadata.setTempColumnNumber( metadata.getViewColumnNumber());
    }
  } // copyStudyViewColumnNumbers

  /**
   * Save column numbers for Study Group.
   */
  public void saveStudyGroupColumnNumbers()
  {
    TempMetaData metadata;

    Iterator iter = groupData.values().iterator();
    // The size counts entries with a positive temp number, not the largest number. The array
    // getters assume these numbers are dense from 1.
    groupViewSize = 0;
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      int num = metadata.getTempColumnNumber();
      if( num > 0)
      {
        groupViewSize++;
      }
      // Entries with temp number 0 are written back as view number 0, which hides them from the
      // array getters.
      metadata.setViewColumnNumber( num);
    }
  } // saveStudyGroupColumnNumbers

  /**
   * Save column numbers for Assay.
   */
  public void saveAssayColumnNumbers()
  {
    TempMetaData metadata;

    Iterator iter = assayData.values().iterator();
    assayViewSize = 0;
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      int num = metadata.getTempColumnNumber();
      if( num > 0)
      {
        assayViewSize++;
      }
      metadata.setViewColumnNumber( num);
    }
  } // saveAssayColumnNumbers

  /**
   * Save column numbers for Study View.
   */
  public void saveStudyViewColumnNumbers()
  {
    TempMetaData metadata;

    Iterator iter = viewData.values().iterator();
    viewViewSize = 0;
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      int num = metadata.getTempColumnNumber();
      if( num > 0)
      {
        viewViewSize++;
      }
      metadata.setViewColumnNumber( num);
    }
  } // saveStudyViewColumnNumbers

  
   /** get Assay metadata ordered by temp column number */
   public List getAssayMetadataOrdered()
   {
     List dataList = new ArrayList( assayData.values());
     // This class is the comparator, so entries are sorted by temp column number with unplaced (0)
     // entries last. The returned list is a new list, but it holds the same TempMetaData objects
     // as the map.
     Collections.sort( dataList, this);
     return dataList;
   } // getAssayMetadataOrdered

   /** get Study Group metadata ordered by temp column number */
   public List getStudyGroupMetadataOrdered()
   {
     List dataList = new ArrayList( groupData.values());
     Collections.sort( dataList, this);
     return dataList;
   } // getStudyGroupMetadataOrdered

   /** get Study View metadata ordered by temp column number */
   public List getStudyViewMetadataOrdered()
   {
     List dataList = new ArrayList( viewData.values());
     Collections.sort( dataList, this);
     return dataList;
   } // getStudyViewMetadataOrdered

   /** Comparator: order by temp column number, unplaced (0) last */
   public int compare( Object obj1, Object obj2)
   {
    TempMetaData data1 = (TempMetaData) obj1;
    TempMetaData data2 = (TempMetaData) obj2;
    if( data1.getTempColumnNumber() != data2.getTempColumnNumber())
    {
      // A zero temp number sorts after any placed entry, whichever side it is on.
      if( data1.getTempColumnNumber() == 0)
        return 1;
      else if( data2.getTempColumnNumber() == 0)
        return -1;
      else
        return data1.getTempColumnNumber() - data2.getTempColumnNumber();
    }
    else
      return 0;
   } // compare

   /** process Assay column definitions */
   public void processAssayColumns( HttpServletRequest request)
   {
     String[] keyArray = request.getParameterValues( "key");
     String[] num1Array, num2Array;
     int[] numArray;
     int destin;
     TempMetaData metadata;
     int max, target;

     // Nothing changes unless more than one key is submitted, so a single key leaves the previous
     // temp numbers in place.
     if( keyArray != null && keyArray.length > 1)
     {
        num1Array = request.getParameterValues( "column");
        num2Array = request.getParameterValues( "column_10");
        numArray = new int[keyArray.length];
        max = 0;
        for( int i = 0 ; i < keyArray.length ; i++)
        {
          // The two request fields are joined as text before parsing, so column "1" and column_10
          // "4" form "14". The "key", "column" and "column_10" arrays are read as parallel arrays,
          // so all three must have the same length.
          numArray[i] = Util.getInt( num1Array[i]+num2Array[i]);
          if( numArray[i] > max)
            max = numArray[i];
        }
        // Every entry is reset to 0 first, so columns not listed in the request end up unplaced.
        // Listed keys with a number of 0 or less also stay unplaced.
        clearTempColumnNumber( 2);
        target = 0;
        // Listed keys are renumbered 1..target in ascending order of their submitted number; ties
        // keep request order. Each key must exist in assayData, because the lookup result is used
        // without a null check.
        for( destin = 1 ; destin <= max ; destin++)
        {
          for( int i = 0 ; i < keyArray.length ; i++)
          {
            if( numArray[i] == destin)
            {
              metadata = getAssayMetadata( keyArray[i]);
              metadata.setTempColumnNumber( ++target);
            }
          }
        }
     }
   } // processAssayColumns

   /** process Study Group column definitions */
   public void processStudyGroupColumns( HttpServletRequest request)
   {
     String[] keyArray = request.getParameterValues( "key");
     String[] num1Array, num2Array;
     int[] numArray;
     int destin;
     TempMetaData metadata;
     int max, target;

     if( keyArray != null && keyArray.length > 1)
     {
        num1Array = request.getParameterValues( "column");
        num2Array = request.getParameterValues( "column_10");
        numArray = new int[keyArray.length];
        max = 0;
        for( int i = 0 ; i < keyArray.length ; i++)
        {
          numArray[i] = Util.getInt( num1Array[i]+num2Array[i]);
          if( numArray[i] > max)
            max = numArray[i];
        }
        clearTempColumnNumber( 1);
        target = 0;
        for( destin = 1 ; destin <= max ; destin++)
        {
          for( int i = 0 ; i < keyArray.length ; i++)
          {
            if( numArray[i] == destin)
            {
              metadata = getStudyGroupMetadata( keyArray[i]);
              metadata.setTempColumnNumber( ++target);
            }
          }
        }
     }
   } // processStudyGroupColumns

   /** process Study View column definitions */
   public void processStudyViewColumns( HttpServletRequest request)
   {
     String[] keyArray = request.getParameterValues( "key");
     String[] num1Array, num2Array;
     int[] numArray;
     int destin;
     TempMetaData metadata;
     int max, target;

     if( keyArray != null && keyArray.length > 1)
     {
        num1Array = request.getParameterValues( "column");
        num2Array = request.getParameterValues( "column_10");
        numArray = new int[keyArray.length];
        max = 0;
        for( int i = 0 ; i < keyArray.length ; i++)
        {
          numArray[i] = Util.getInt( num1Array[i]+num2Array[i]);
          if( numArray[i] > max)
            max = numArray[i];
        }
        clearTempColumnNumber( 0);
        target = 0;
        for( destin = 1 ; destin <= max ; destin++)
        {
          for( int i = 0 ; i < keyArray.length ; i++)
          {
            if( numArray[i] == destin)
            {
              metadata = getStudyViewMetadata( keyArray[i]);
              metadata.setTempColumnNumber( ++target);
            }
          }
        }
     }
   } // processStudyViewColumns

   // special metadata
   private static final String myParam[] = {"ALIQUOT", "ID", "NAME", "DATA FILE", "SUPPLEMENTARY FILE", "COMMENT"};
   /**
    * Parallel to myParam, index by index. Each special upload name maps to the fixed value number
    * assigned to its named column in the build methods. Reordering one array without the other
    * breaks findParameter and getParameterHeaderName.
    */
   private static final int myParamValue[] = {9, 8, 0, 7, 6, 1};

   /** find parameter by group name and parameter name */
   public TempMetaData findParameter( int level, String gName, String pName)
   {
     TempMetaData metadata;
     Iterator iter;

     // Level 2 selects assay data and 1 selects study group data; any other value falls through to
     // study view data.
     iter = ((level == 2) ? assayData.values().iterator() :
            (level == 1) ? groupData.values().iterator() :
            viewData.values().iterator());
     for( ; iter.hasNext() ; )
     {
        metadata = (TempMetaData) iter.next();
        // Group long name and upload name must both be non-null on every entry scanned, because
        // equals is called on the stored values.
        if( metadata.getGroupLongName().equals(gName) && metadata.getUploadName().equals(pName))
          return metadata;
     }
     return null;
   } // findParameter

   /** find parameter by Name */
   public TempMetaData findParameter( int level, String pName)
   {
     TempMetaData metadata;
     Iterator iter;
     int num;

     for( int i = 0 ; i < myParam.length ; i++)
     {
       if( pName.equals( myParam[i]))
       {
         // Special names are matched by value number rather than column name. The first entry in
         // map iteration order with that number is returned.
         num = myParamValue[i];
         iter = ((level == 2) ? assayData.values().iterator() :
                (level == 1) ? groupData.values().iterator() :
                viewData.values().iterator());
         for( ; iter.hasNext() ; )
         {
            metadata = (TempMetaData) iter.next();
            if( metadata.getValueNumber() == num)
              return metadata;
         }
         // The loop stops at the first matching special name even when no entry carries its
         // number, and the method then returns null.
         break;
       }
     }
     return null;
   } // findParameter

   /** get special parameter name */
   public String getParameterHeaderName( int num)
   {
     for( int i = 0 ; i < myParam.length ; i++)
     {
       // Returns the special upload name for a fixed value number, or null for any number not in
       // myParamValue, including every F column.
       if( num == myParamValue[i])
         return myParam[i];
     }
     return null;
   } // getParameterHeaderName

   /** get complete upload Assay header line */
   public String getAssayParameterHeader( List params)
   {
     StringBuffer header = new StringBuffer();
     Parameter param;
     TempMetaData metadata;
     String key;

     // Assay headers use all six special names. The study headers start at index 1 and so omit the
     // first one. Columns are tab-separated, and only F columns (value number over 10) from params
     // are appended, in the order of params.
     for( int i = 0 ; i < myParam.length ; i++)
     {
        if( i > 0)
          header.append( '\t');
        // The same prefix precedes every special name and every group.parameter column.
        header.append( AssayVocabulName.getBottomPrefix());
        header.append( myParam[i]);
     }
     for( Iterator iter = params.iterator() ; iter.hasNext() ; )
     {
       param = (Parameter) iter.next();
       key = param.getAssayColumnNamef();
       metadata = (TempMetaData) (assayData.get( key));
       // Value number over 10 keeps only F columns, so named columns are never repeated after the
       // special names.
       if( metadata != null && metadata.getValueNumber() > 10)
         header.append( '\t')
           .append( AssayVocabulName.getBottomPrefix())
           .append( metadata.getGroupLongName())
           .append( '.').append( metadata.getUploadName());
     }
     return header.toString();
   } // getAssayParameterHeader

   /** get complete upload Study Group header line */
   public String getStudyGroupParameterHeader( List params)
   {
     StringBuffer header = new StringBuffer();
     Parameter param;
     TempMetaData metadata;
     String key;

     // Starts at 1, so the first special name is left out of study group headers.
     for( int i = 1 ; i < myParam.length ; i++)
     {
       if( i > 1)
         header.append( '\t');
       header.append( AssayVocabulName.getMiddlePrefix());
       header.append( myParam[i]);
     }
     for( Iterator iter = params.iterator() ; iter.hasNext() ; )
     {
       param = (Parameter) iter.next();
       key = param.getStgrColumnNamef();
       metadata = (TempMetaData) (groupData.get( key));
       if( metadata != null && metadata.getValueNumber() > 10)
         header.append( '\t')
           .append( AssayVocabulName.getMiddlePrefix())
           .append( metadata.getGroupLongName())
           .append( '.').append( metadata.getUploadName());
     }
     return header.toString();
   } // getStudyGroupParameterHeader

   /** get complete upload Study View header line */
   public String getStudyViewParameterHeader( List params)
   {
     StringBuffer header = new StringBuffer();
     Parameter param;
     TempMetaData metadata;
     String key;

     // Starts at 1, so the first special name is left out of study view headers.
     for( int i = 1 ; i < myParam.length ; i++)
     {
       if( i > 1)
         header.append( '\t');
       header.append( AssayVocabulName.getTopPrefix( 0));
       header.append( myParam[i]);
     }
     for( Iterator iter = params.iterator() ; iter.hasNext() ; )
     {
       param = (Parameter) iter.next();
       key = param.getViewColumnNamef();
       metadata = (TempMetaData) (viewData.get( key));
       if( metadata != null && metadata.getValueNumber() > 10)
         header.append( '\t')
           .append( AssayVocabulName.getTopPrefix( 0))
           .append( metadata.getGroupLongName())
           .append( '.').append( metadata.getUploadName());
     }
     return header.toString();
   } // getStudyViewParameterHeader

   /** clear temp column numbers */
   public void clearTempColumnNumber( int level)
   {
     Iterator iter;
     TempMetaData metadata;

     // Level 2 selects assay data and 1 selects study group data; any other value falls through to
     // study view data.
     iter = ((level == 2) ? assayData.values().iterator() :
            (level == 1) ? groupData.values().iterator() :
            viewData.values().iterator());
     for( ; iter.hasNext() ; )
     {
        metadata = (TempMetaData) iter.next();
        metadata.setTempColumnNumber( 0);
     }
   } // clearTempColumnNumber

   /**
    * Get array of parameters in uploaded files order.
    * @param level level defining type of collection: 2-assay, 1-groups, 0-views
    * @param size size of uploaded parameters array
    * @return collection of TempMetaData objects
   */
   public TempMetaData[] getInputParameterArray( int level, int size)
   {
    TempMetaData metadata;
    Iterator iter;
    TempMetaData[] paramArray;

    iter = ((level == 2) ? assayData.values().iterator() :
          (level == 1) ? groupData.values().iterator() :
          viewData.values().iterator());
    // This array is indexed directly by temp column number, not by number minus one. Slot 0
    // therefore stays null, and size must be greater than the largest temp number present.
    paramArray = new TempMetaData[size];
    for( ; iter.hasNext() ; )
    {
      metadata = (TempMetaData) iter.next();
      if( metadata.getTempColumnNumber() > 0)
        paramArray[metadata.getTempColumnNumber()] = metadata;
    }
    return paramArray;
   } // getInputParameterArray

   /** check if required parameter was not uploaded */
   public String checkRequiredParameter( int level)
   {
     Iterator iter;
     TempMetaData metadata;
     String prefix;

     iter = ((level == 2) ? assayData.values().iterator() :
            (level == 1) ? groupData.values().iterator() :
            viewData.values().iterator());
     // Level 2 uses the bottom prefix and every other level uses the middle prefix.
     prefix = (level == 2 ? AssayVocabulName.getBottomPrefix() :
              AssayVocabulName.getMiddlePrefix());
     for( ; iter.hasNext() ; )
     {
       metadata = (TempMetaData) iter.next();
       // Returns the first required entry that has no temp column number. The label has the same
       // prefix, group long name, '.' and upload name form as a header entry. A result of null
       // means every required parameter has a temp column number.
       if( metadata.isRequired() && metadata.getTempColumnNumber() == 0)
       {
          return new StringBuffer()
          .append( prefix)
          .append( metadata.getGroupLongName())
          .append( '.')
          .append( metadata.getUploadName()).toString();
       }
     }
     return null;
   } // checkRequiredParameter


  private void jbInit() throws Exception
  {
  } // jbInit

} // class MetadataManager
