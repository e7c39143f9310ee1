/*
 * Persists a study group: protocol and data file lists, an identifier string with its numeric
 * part, owner, batch, a copy-pending count, linked assays and sixty-four generic text columns.
 * getValueArray builds one row of display strings on top of the superclass's row, using a byte map
 * from column slot to 1-based output position. compareWith narrows a set of flags to those
 * numbered columns whose values two groups share. makeIdentifString builds identifiers of the form
 * usr-techn-nnnnn, setIdentifFromString parses their number back, and getVisibleIdentifString
 * shortens them for display.
 */
package assays.hibernate;

import assays.com.FileString;
import assays.com.Util;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public final class StudyGroup extends TechnologyPersistent
{
    /**
     * Raw file-list strings. getValueArray turns them into display text through
     * FileString.getFileList, together with the group id.
     */
    private String protocolFiles,
                   dataFiles;
    /**
     * Numeric form of the number after the last '-' of identifString, kept in step only when
     * setIdentifFromString is called.
     */
    private Long   identif;
    private String identifString;
    private String batchId;
    private Long pending;
    private AssayUser owner;
    private UserGroup ownerGroup;

    /**
     * Untyped List of the group's assays as set from outside; nothing here reads its elements.
     */
    private List assays;

    /**
     * Sixty-four generic string columns. getValueArray and compareWith reach them by name through
     * reflection instead of the getters, so renaming or retyping one breaks those lookups at run
     * time with only a printed message.
     */
    private String
        F001, F002, F003, F004, F005, F006, F007, F008, F009, F010,
        F011, F012, F013, F014, F015, F016, F017, F018, F019, F020,
        F021, F022, F023, F024, F025, F026, F027, F028, F029, F030,
        F031, F032, F033, F034, F035, F036, F037, F038, F039, F040,
        F041, F042, F043, F044, F045, F046, F047, F048, F049, F050,
        F051, F052, F053, F054, F055, F056, F057, F058, F059, F060,
        F061, F062, F063, F064;

    public String getProtocolFiles()
    {
        return protocolFiles;
    }

    public String getDataFiles()
    {
        return dataFiles;
    }

    public Long getIdentif()
    {
        return identif;
    }

    public String getIdentifString()
    {
        return identifString;
    }

    public List getAssays()
    {
        return assays;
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
     * Get the value of all the columns.
     * @param indexArray array which maps the columns
     * @param viewSize passed on to the superclass
     */
    public String[] getValueArray(byte[] indexArray, int viewSize)
    {
        // The superclass builds the array first. This method then overwrites only the slots its
        // map selects, so any column whose map entry is 0 keeps whatever the superclass put there.
        String[] valueArray = super.getValueArray(indexArray, viewSize);

        // Each map entry is a 1-based output position, and 0 means the column is not shown. For
        // example, indexArray[6] = 3 writes the protocol file list into valueArray[2]. Since the
        // map holds bytes, positions can go no higher than 127.
        if (indexArray[6] > 0) {
            valueArray[indexArray[6] - 1] =
                FileString.getFileList(false, false, protocolFiles, getId(), false);
        }

        // Same call as for protocol files, but with the data file list and the second flag set to
        // true.
        if (indexArray[7] > 0) {
            valueArray[indexArray[7] - 1] =
                FileString.getFileList(false, true, dataFiles, getId(), false);
        }

        // Shows the identifier without its padding zeros, so a stored "U-T-00042" appears as
        // "U-T-42".
        if (indexArray[8] > 0) {
            valueArray[indexArray[8] - 1] =
                getVisibleIdentifString();
        }

        // Generic columns start at indexArray[11] (i + 10 with i = 1). The last index read is 74,
        // so indexArray needs at least 75 entries.
        for (int i = 1; i <= 64; i++)
        {
            // The generic columns use map slot i + 10, while compareWith uses slot i directly. The
            // two arrays are laid out differently.
            if (indexArray[i + 10] > 0) {
                // The name comes from Util.getFieldName. If StudyGroup declares no field of that
                // name, a message is printed, the slot keeps the superclass value and the loop
                // goes on.
                String fieldName = Util.getFieldName(i);
                try {
                    // Field is looked up by name via reflection.
                    Field field = StudyGroup.class.getDeclaredField(fieldName);
                    // The cast holds for the numbered fields, since all of them are Strings. A
                    // null field gives a null cell, not an empty one.
                    valueArray[indexArray[i + 10] - 1] = (String)field.get(this);
                }
                catch (NoSuchFieldException ex) {
                    System.out.println("---NoSuchFieldEx=" + ex.getMessage());
                }
                catch (IllegalAccessException ex) {
                    System.out.println("---IllegalAccessEx=" + ex.getMessage());
                }
            } // if
        } // for

        return valueArray;
    } // getValueArray

    // for Hibernate

    public void setProtocolFiles(String protfiles)
    {
        protocolFiles = protfiles;
    }

    public void setDataFiles(String datfiles)
    {
        dataFiles = datfiles;
    }

    public void setIdentif(Long val)
    {
        identif = val;
    }

    public void setIdentifString(String val)
    {
        identifString =  val;
    }

    public void setAssays(List asays)
    {
        assays = asays;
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

    public void setF040(String val)
    {
        F040 = val;
    }

    public void setF041(String val)
    {
        F041 = val;
    }

    public void setF042(String val)
    {
        F042 = val;
    }

    public void setF043(String val)
    {
        F043 = val;
    }

    public void setF044(String val)
    {
        F044 = val;
    }

    public void setF045(String val)
    {
        F045 = val;
    }

    public void setF046(String val)
    {
        F046 = val;
    }

    public void setF047(String val)
    {
        F047 = val;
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

    public AssayUser getOwner() { return owner; }
    public UserGroup getOwnerGroup() { return ownerGroup; }
    public String getBatchId() { return batchId; }
    public Long getPending() { return pending; }
    public void setOwner(AssayUser val) { owner = val; }
    public void setOwnerGroup(UserGroup val) { ownerGroup = val; }
    public void setBatchId(String val) { batchId = val; }
    public void setPending(Long val) { pending = val; }

    /**
     * Pending counts the files of this group that the copy-files command has still to copy, as
     * for Assay; -1 marks a failed copy.
     */
    public boolean isPending()
    {
        return pending != null && pending.longValue() > 0;
    }

    /**
     * Any negative count counts as a failed copy, not only -1. Null and 0 give false both here and
     * in isPending.
     */
    public boolean isFileError()
    {
        return pending != null && pending.longValue() < 0;
    }

    /**
     * Widens an Integer into the Long pending field and keeps null as null, so isPending and
     * isFileError then report neither state.
     */
    public void setPendingX(Integer val)
    {
        pending = (val == null) ? null : new Long(val.longValue());
    }

    /**
     * Sets identif from the number after the last '-' of identifString, e.g. 42 for
     * "U-T-00042"; nothing changes when identifString holds no such number.
     */
    public void setIdentifFromString()
    {
        // A null identifString returns at once. If the string has no '-', lastIndexOf gives -1 and
        // substring(0) parses the whole string, so "123" gives 123.
        if (identifString == null) return;
        try {
            // A trailing part that is not a whole number, such as "U-T-4a", throws
            // NumberFormatException, which the empty catch swallows, so identif keeps its old
            // value.
            identif = new Long(identifString.substring(identifString.lastIndexOf('-') + 1));
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Clears each set flag of indexArray whose numbered field differs from the one of
     * otherGroup, as Assay.compareWith does.
     */
    public void compareWith(boolean[] indexArray, StudyGroup otherGroup)
    {
        // Index 0 is never checked, and the array length decides how many numbered fields take
        // part. Flags that are already false stay false, so calling this once for each group in a
        // set leaves true only the columns where every group matches the first.
        for (int i = 1; i < indexArray.length; i++)
        {
            if (indexArray[i]) {
                try {
                    // A name with no matching field only prints a message and leaves that flag as
                    // it was.
                    Field field = StudyGroup.class.getDeclaredField(Util.getFieldName(i));
                    String val1 = (String)field.get(this);
                    String val2 = (String)field.get(otherGroup);
                    // Two nulls count as equal. A null against a value, or two different strings,
                    // clears the flag. The test is textual, so "5" and "5.0" differ.
                    if (val1 == null ? val2 != null : !val1.equals(val2))
                        indexArray[i] = false;
                }
                catch (NoSuchFieldException ex) {
                    System.out.println("---NoSuchFieldEx=" + ex.getMessage());
                }
                catch (IllegalAccessException ex) {
                    System.out.println("---IllegalAccessEx=" + ex.getMessage());
                }
            }
        }
    }

    /**
     * Applies the static form below to this group's own identifString.
     */
    public String getVisibleIdentifString()
    {
        return getVisibleIdentifString(identifString);
    }

    /**
     * Drops the padding zeros after the second '-' for display; an identifier that is null or has
     * no characters gives the HTML entity &nbsp;.
     */
    public static String getVisibleIdentifString(String identifier)
    {
        if (identifier != null && identifier.length() > 0)
        {
            // k ends just past the second '-'. For "U-T-00042", the first search sets k to 2 and
            // the second sets it to 4, so the kept prefix is "U-T-".
            int k = identifier.indexOf('-') + 1;
            // With fewer than two '-', this search returns -1 and k falls back to 0. Zeros are
            // then stripped only from the very start, so "A-007" stays as it is.
            k = identifier.indexOf('-', k) + 1;

            StringBuffer buffer = new StringBuffer();
            buffer.append(identifier.substring(0, k));

            // Strip leading zeros of the number part, keeping at least one digit.
            while (k < identifier.length() - 1 && '0' == identifier.charAt(k)) k++;

            // Stopping one character before the end keeps one digit, so "U-T-00000" becomes
            // "U-T-0" rather than "U-T-".
            buffer.append(identifier.substring(k));
            return buffer.toString();
        }
        else
            return "&nbsp;";
    }

    /**
     * Joins usr, techn and max with '-' and pads max to five digits. For ("U", "T", 42) it returns
     * "U-T-00042", which setIdentifFromString parses back to 42. Values above 99999 simply take
     * more digits, for example 123456.
     */
    public static String makeIdentifString(String usr, String techn, int max)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(usr).append('-').append(techn).append('-');

        // The cast to DecimalFormat is needed to call applyPattern. The pattern "00000" has no
        // grouping, so no thousands separators appear.
        DecimalFormat formatter =
            (DecimalFormat)NumberFormat.getNumberInstance();
        formatter.applyPattern("00000");
        buffer.append(formatter.format(max));
        return buffer.toString();
    }
}
