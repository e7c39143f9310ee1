/*
 * Holds one assay record: its study group, pending state, protocol and data file lists, aliquot, a
 * dashed identifier string with its numeric tail, a batch id and sixty-four free string fields,
 * each with a getter and setter. getValueArray turns a record into one display row. The superclass
 * fills the shared columns first, then this class places its own values at positions chosen by an
 * index array, reading numbered fields by reflection. compareWith uses the same reflective lookup
 * to narrow a set of flags to the fields that match another assay. Static helpers build a dashed
 * identifier with a zero-padded count and turn a stored identifier into its shorter visible form.
 */
package assays.hibernate;

import assays.com.FileString;
import assays.com.Util;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Fields are reached through getters and setters, except in getValueArray and compareWith, which
 * read field values directly by reflection.
 */
public final class Assay extends TechnologyPersistent
{
    private StudyGroup studyGroup;
    /**
     * Null, positive or negative: isPending is true for small positive values such as 1,
     * isFileError is true for any negative value, and null makes both false.
     */
    private Long pending;
    private String protocolFiles;
    private String dataFiles;
    private String aliquotId;
    private Long aliquot;
    /**
     * Numeric tail of identifString, filled by setIdentifFromString; setIdentifString alone leaves
     * it unchanged.
     */
    private Long identif;
    /**
     * Shown through getVisibleIdentifString, which turns this example into 62796-00031-3.
     */
    private String identifString; //e.g.  62796-00031-00003
    private String batchId;

    /**
     * getValueArray and compareWith fetch these by the name Util.getFieldName returns for an
     * index, so a field is read there only when its name matches that result exactly.
     */
    private String F001;
    private String F002;
    private String F003;
    private String F004;
    private String F005;
    private String F006;
    private String F007;
    private String F008;
    private String F009;    
    private String F010;
    private String F011;
    private String F012;
    private String F013;
    private String F014;
    private String F015;
    private String F016;
    private String F017;
    private String F018;
    private String F019;
    private String F020;
    private String F021;
    private String F022;
    private String F023;
    private String F024;
    private String F025;    
    private String F026;
    private String F027;
    private String F028;
    private String F029;
    private String F030;
    private String F031;
    private String F032;
    private String F033;
    private String F034;
    private String F035;    
    private String F036;
    private String F037;
    private String F038;
    private String F039;
    private String F040;
    private String F041;
    private String F042;
    private String F043;
    private String F044;
    private String F045;    
    private String F046;
    private String F047;
    private String F048;
    private String F049;
    private String F050;
    private String F051;
    private String F052;
    private String F053;
    private String F054;
    private String F055;
    private String F056;
    private String F057;
    private String F058;
    private String F059;
    private String F060;    
    private String F061;
    private String F062;
    private String F063;
	private String F064;
	
    public StudyGroup getStudyGroup()
    {
        return studyGroup;
    }

    public Long getPending()
    {
        return pending;
    }
    
    /**
     * 
     * Getter method
     * 
     * @return pending
     */
    public boolean isPending()
    {
        // byteValue keeps only the low byte, so 1 gives true, while -1 (the file error mark) and
        // null give false.
        return pending != null && pending.byteValue() > 0;
    }

    
    public String getProtocolFiles()
    {
        return protocolFiles;
    }

    public String getDataFiles()
    {
        return dataFiles;
    }

    /**
     * 
     * Getter method
     * 
     * @return aliquotId
     */
    public String getAliquotId()
    {
        return aliquotId;
    }

    /**
     * 
     * Getter method
     * 
     * @return aliquot
     */
    public Long getAliquot()
    {
        return aliquot;
    }

    public Long getIdentif()
    {
        return identif;
    }
    
    /**
     * Returns the stored form with its leading zeros; getVisibleIdentifString gives the shortened
     * one.
     */
    public String getIdentifString()
    {
        return identifString;
    }

    public String getF001()
    {
        return F001;
    }

    public String getF002()
    {
        return F002;
    }

    public String getF003()
    {
        return F003;
    }

    public String getF004()
    {
        return F004;
    }

    public String getF005()
    {
        return F005;
    }

    public String getF006()
    {
        return F006;
    }

    public String getF007()
    {
        return F007;
    }

    public String getF008()
    {
        return F008;
    }

    public String getF009()
    {
        return F009;
    }

    public String getF010()
    {
        return F010;
    }

    public String getF011()
    {
        return F011;
    }

    public String getF012()
    {
        return F012;
    }

    public String getF013()
    {
        return F013;
    }

    public String getF014()
    {
        return F014;
    }

    public String getF015()
    {
        return F015;
    }

    public String getF016()
    {
        return F016;
    }

    public String getF017()
    {
        return F017;
    }

    public String getF018()
    {
        return F018;
    }

    public String getF019()
    {
        return F019;
    }

    public String getF020()
    {
        return F020;
    }

    public String getF021()
    {
        return F021;
    }

    public String getF022()
    {
        return F022;
    }

    public String getF023()
    {
        return F023;
    }

    public String getF024()
    {
        return F024;
    }

    public String getF025()
    {
        return F025;
    }

    public String getF026()
    {
        return F026;
    }

    public String getF027()
    {
        return F027;
    }

    public String getF028()
    {
        return F028;
    }

    public String getF029()
    {
        return F029;
    }

    public String getF030()
    {
        return F030;
    }

    public String getF031()
    {
        return F031;
    }

    public String getF032()
    {
        return F032;
    }

    public String getF033()
    {
        return F033;
    }

    public String getF034()
    {
        return F034;
    }

    public String getF035()
    {
        return F035;
    }

    public String getF036()
    {
        return F036;
    }

    public String getF037()
    {
        return F037;
    }

    public String getF038()
    {
        return F038;
    }

    public String getF039()
    {
        return F039;
    }

    public String getF040()
    {
        return F040;
    }

    public String getF041()
    {
        return F041;
    }

    public String getF042()
    {
        return F042;
    }

    public String getF043()
    {
        return F043;
    }

    public String getF044()
    {
        return F044;
    }

    public String getF045()
    {
        return F045;
    }

    public String getF046()
    {
        return F046;
    }

    public String getF047()
    {
        return F047;
    }

    public String getF048()
    {
        return F048;
    }

    public String getF049()
    {
        return F049;
    }

    public String getF050()
    {
        return F050;
    }

    public String getF051()
    {
        return F051;
    }

    public String getF052()
    {
        return F052;
    }

    public String getF053()
    {
        return F053;
    }

    public String getF054()
    {
        return F054;
    }

    public String getF055()
    {
        return F055;
    }

    public String getF056()
    {
        return F056;
    }

    public String getF057()
    {
        return F057;
    }

    public String getF058()
    {
        return F058;
    }

    public String getF059()
    {
        return F059;
    }

    public String getF060()
    {
        return F060;
    }

    public String getF061()
    {
        return F061;
    }

    public String getF062()
    {
        return F062;
    }
    
    public String getF063()
    {
        return F063;
    }
    
    public String getF064()
    {
        return F064; 
    }
        
    /**
     * Each indexArray entry is a 1-based column position, or 0 or less to leave that value out;
     * for example, indexArray[8] = 4 puts the visible identifier in valueArray[3]. Entries before
     * 6 are left to the superclass, 6 to 9 cover the file lists, identifier and aliquot id, entry
     * 10 is not read here, and 11 to 65 cover numbered fields 1 to 55, so indexArray needs at
     * least 66 entries.
     */
    public String[] getValueArray(final byte[] indexArray, final int viewSize)
    {
        //visibleName, comment, creator, createDate, modifier, modifDate
        final String[] valueArray = super.getValueArray(indexArray, viewSize);

        // Both lists come from FileString.getFileList with this record's id and pending state; the
        // second flag is false here and true for the data files below.
        if (indexArray[6] > 0) //protocolFiles
            valueArray[indexArray[6] - 1] = FileString.getFileList(true, false, protocolFiles, getId(), isPending());
        
        if (indexArray[7] > 0) //dataFiles
            valueArray[indexArray[7] - 1] = FileString.getFileList(true, true, dataFiles, getId(), isPending());
        
        if (indexArray[8] > 0) //identifString; visibleName
            valueArray[indexArray[8] - 1] = getVisibleIdentifString();
        
        if (indexArray[9] > 0)
            valueArray[indexArray[9] - 1] = aliquotId;

        //the numbered fields are read by reflection, their names come from Util.getFieldName
        for (int i = 1;  i < 56;  i++)
        {
            // Numbered field i uses entry i + 10, so i = 1 reads indexArray[11] and i = 55 reads
            // indexArray[65]; indices above 55 are never passed to Util.getFieldName here.
            if (indexArray[i + 10] > 0)
            {
                final String fieldName = Util.getFieldName(i);
                try
                {
                    final Field field = Assay.class.getDeclaredField(fieldName);
                    // The cast requires the named field to hold a String.
                    valueArray[indexArray[i + 10] - 1] = (String)field.get(this);
                   
                }
                catch (NoSuchFieldException ex)
                {
                    // A failed lookup is only printed, and that column keeps whatever the array
                    // already held there.
                    System.out.println("---NoSuchFieldEx=" + ex.getMessage());
                }
                catch (IllegalAccessException ex)
                {
                    System.out.println("---IllegalAccessEx=" + ex.getMessage());
                }
            }
        }        
        return valueArray;
    }

    /**
     * Clears each set flag of indexArray whose field differs from the one of otherAssay.
     * @param indexArray
     * @param otherAssay
     */
    public void compareWith(final boolean[] indexArray, final Assay otherAssay)
    {
		// Flags use the same numbering 1 to 55 as getValueArray's loop, so indexArray needs at
		// least 56 entries, and entry 0 is never touched.
		for (int i = 1; i < 56;  i++)
		{
			if (indexArray[i])
			{
				final String fieldName = Util.getFieldName(i);
                try
                {
                    final Field field = Assay.class.getDeclaredField(fieldName);
					String val1 = (String)field.get(this);
					String val2 = (String)field.get(otherAssay);
					// Two nulls count as equal, while null against a value, or two unequal
					// strings, clear the flag. Calling this once per other assay leaves set only
					// the flags whose field matches in every one of them.
					if (val1 == null)
					{
						if (val2 != null)
							indexArray[i] = false;
					}
					else
					{
						if (!val1.equals(val2))
							indexArray[i] = false;
					}
				}
				catch (NoSuchFieldException ex)
				{
					// Lookup failures are printed and leave the flag set, so such a field counts
					// as matching.
					System.out.println("---NoSuchFieldEx=" + ex.getMessage());
				}
				catch (IllegalAccessException ex)
				{
					System.out.println("---IllegalAccessEx=" + ex.getMessage());
				}
            }
        }        
    }

    
    public void setStudyGroup(StudyGroup stgr)
    {
        studyGroup = stgr;
    }

    /**
     * A negative value makes isFileError true; a small positive one such as 1 makes isPending
     * true.
     */
    public void setPending(Long isp)
    {
        pending = isp;
    }

	public void setProtocolFiles(String protfiles)
	{
		protocolFiles = protfiles;
	}
	
    public void setDataFiles(String datfiles)
    {
        dataFiles = datfiles;
    }

    public void setAliquotId(String id)
    {
        aliquotId = id;
    }

    public void setAliquot(Long id)
    {
        aliquot = id;
    }

    public void setIdentif(Long val)
    {
        identif = val;
    }
    
    /**
     * Changes only the string; call setIdentifFromString afterwards when identif must follow it.
     */
    public void setIdentifString(String val)
    {
        identifString = val;
    }
    
    public void setF001(String f1)
    {
        F001 = f1;
    }

    public void setF002(String f2)
    {
        F002 = f2;
    }

    public void setF003(String f3)
    {
        F003 = f3;
    }

    public void setF004(String f1)
    {
        F004 = f1;
    }

    public void setF005(String f2)
    {
        F005 = f2;
    }

    public void setF006(String f3)
    {
        F006 = f3;
    }

    public void setF007(String f1)
    {        
		F007 = f1;
    }

    public void setF008(String f2)
    {
        F008 = f2;
    }

    public void setF009(String f3)
    {        
		F009 = f3;
    }

    public void setF010(String f1)
    {        
		F010 = f1;
    }

    public void setF011(String f2)
    {
        F011 = f2;
    }

    public void setF012(String f3)
    {        
		F012 = f3;
    }

    public void setF013(String f1)
    {        
		F013 = f1;
    }

    public void setF014(String f2)
    {
        F014 = f2;
    }

    public void setF015(String f3)
    {        
		F015 = f3;
    }

    public void setF016(String f1)
    {        
		F016 = f1;
    }

    public void setF017(String f2)
    {
        F017 = f2;
    }

    public void setF018(String f3)
    {        
		F018 = f3;
    }

    public void setF019(String f1)
    {        
		F019 = f1;
    }

    public void setF020(String f2)
    {
        F020 = f2;
    }

    public void setF021(String f3)
    {        
		F021 = f3;
    }

    public void setF022(String f1)
    {        
		F022 = f1;
    }

    public void setF023(String f2)
    {
        F023 = f2;
    }

    public void setF024(String f3)
    {        
		F024 = f3;
    }

    public void setF025(String f1)
    {        
		F025 = f1;
    }

    public void setF026(String f2)
    {
        F026 = f2;
    }

    public void setF027(String f3)
    {        
		F027 = f3;
    }

    public void setF028(String f1)
    {        
		F028 = f1;
    }

    public void setF029(String f2)
    {
        F029 = f2;
    }

    public void setF030(String f3)
    {        
		F030 = f3;
    }

    public void setF031(String f1)
    {        
		F031 = f1;
    }

    public void setF032(String f2)
    {
        F032 = f2;
    }

    public void setF033(String f3)
    {        
		F033 = f3;
    }

    public void setF034(String f1)
    {        
		F034 = f1;
    }

    public void setF035(String f2)
    {
        F035 = f2;
    }

    public void setF036(String f3)
    {        
		F036 = f3;
    }

    public void setF037(String f1)
    {        
		F037 = f1;
    }

    public void setF038(String f2)
    {
        F038 = f2;
    }

    public void setF039(String f3)
    {        
		F039 = f3;
    }

    public void setF040(String f1)
    {        
		F040 = f1;
    }

    public void setF041(String f2)
    {
        F041 = f2;
    }

    public void setF042(String f3)
    {        
		F042 = f3;
    }

    public void setF043(String f1)
    {        
		F043 = f1;
    }

    public void setF044(String f2)
    {
        F044 = f2;
    }
    
    public void setF045(String f3)
    {    
		F045 = f3;
    }

    public void setF046(String f1)
    {        
		F046 = f1;
    }
    
    public void setF047(String f2)
    {
        F047 = f2;
    }

    public void setF048(String val)
    {
        F048 = val;
    }
    
    public void setF049(String val)
    {
        F049 = val;
    }
    
    public void setF050(String val)
    {
        F050 = val;
    }
    
    public void setF051(String val)
    {
        F051 = val;
    }
    
    public void setF052(String val)
    {
        F052 = val;
    }
    
    public void setF053(String val)
    {
        F053 = val;
    }
    
    public void setF054(String val)
    {
        F054 = val;
    }

    public void setF055(String val)
    {
        F055 = val;
    }

    public void setF056(String val)
    {
        F056 = val;
    }

    public void setF057(String val)
    {
        F057 = val;
    }

    public void setF058(String val)
    {
        F058 = val;
    }

    public void setF059(String val)
    {
        F059 = val;
    }

    public void setF060(String val)
    {
        F060 = val;
    }

    public void setF061(String val)
    {
        F061 = val;
    }

    public void setF062(String val)
    {
        F062 = val;
    }
    
    public void setF063(String val)
    {
        F063 = val;
    }

    public void setF064(String val)
    {
        F064 = val;
    }

    public String getBatchId()
    {
        return batchId;
    }

    public void setBatchId(String val)
    {
        batchId = val;
    }

    /**
     * The copy-files command sets pending to -1 when a file of this assay could not be copied.
     */
    public boolean isFileError()
    {
        // Any negative value counts as an error, not only -1.
        return pending != null && pending.longValue() < 0;
    }

    public void setPendingX(Integer val)
    {
        // Widens the Integer to a Long of the same value; null clears pending.
        pending = (val == null) ? null : new Long(val.longValue());
    }

    /**
     * Sets identif from the number after the last '-' of identifString, e.g. 3 for
     * "62796-00031-00003"; nothing changes when identifString holds no such number.
     */
    public void setIdentifFromString()
    {
        if (identifString == null) return;
        try {
            // With no '-' in identifString, lastIndexOf gives -1 and the whole string is parsed,
            // so "42" sets 42. An empty tail such as in "62796-" throws, and the exception is
            // ignored, keeping the old identif.
            identif = new Long(identifString.substring(identifString.lastIndexOf('-') + 1));
        } catch (NumberFormatException ex) {
        }
    }

    public String getVisibleIdentifString()
    {
        return getVisibleIdentifString(identifString);
    }

    
    /**
     * Keeps everything up to the second '-' and strips the leading zeros
     * of the following part and of the part after the next '-'.
     * @param inpStr
     * @return
     */
    public static String getVisibleIdentifString(final String inpStr)
    {
        // Null and empty input give the HTML non-breaking space entity instead of text.
        if (inpStr == null || inpStr.length() <= 0)
            return "&nbsp;";
        
        // For "62796-00031-00003", l becomes 6 here and 12 on the next line, so the prefix is
        // "62796-00031-".
        int l = inpStr.indexOf('-') + 1; //first '-'
        // With only one '-', as in "62796-00031", this search fails and l drops to 0. The prefix
        // is then empty, k later lands after the first '-', and the result is "62796-31".
        l = inpStr.indexOf('-', l) + 1; //second '-'
        final StringBuffer buf = new StringBuffer();
        buf.append(inpStr.substring(0, l)); //prefix with trailing '-'
        // For "62796-00031-00003" this skips the zeros of "00003" and leaves l at 16, on the '3'.
        while (inpStr.charAt(l) == '0')       
            l++;
		
        // In the example above no '-' follows, so k is 0 and "62796-00031-3" is returned. Input
        // with no '-' at all, such as "00042", also ends here, as "42".
        int k = inpStr.indexOf('-', l) + 1; //next '-'
        // Without a further '-' the stripped part is the last one.
        if (k == 0)
            return buf.append(inpStr.substring(l)).toString();
        
        // Appends the stripped part together with its trailing '-'.
        buf.append(inpStr.substring(l, k));   
        
        // Zeros after that '-' are skipped the same way before the rest is appended.
        for (;  inpStr.charAt(k) == '0';  k++)       
            ;
        buf.append(inpStr.substring(k));
        return buf.toString();  
    }  
    
    /**
     * Joins sgId, a '-' and max padded to at least five digits: ("62796", 31) gives "62796-00031",
     * while 123456 keeps all six digits.
     */
    public static String makeIdentifString(final String sgId, final int max)
    {
        final StringBuffer buf = new StringBuffer();
        buf.append(sgId).append('-');
        final DecimalFormat snf = (DecimalFormat)NumberFormat.getNumberInstance();
        snf.applyPattern("00000");  
        buf.append(snf.format(max));
        return buf.toString();      
    }
}
