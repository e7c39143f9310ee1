package assays.hibernate;

import assays.com.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A study view: a named set of study groups of one technology, with an owner user and group,
 * protocol and data file lists, an identifier and 64 generic string columns that its parameters
 * name (view column names F001 to F064).
 */
public final class StudyView extends TechnologyPersistent
{
    private Long viewIdentif;
    private Long identif;
    private String identifString;
    private String protocolFiles;
    private String dataFiles;
    private AssayUser owner;
    private UserGroup ownerGroup;

    private String
        F001, F002, F003, F004, F005, F006, F007, F008, F009, F010,
        F011, F012, F013, F014, F015, F016, F017, F018, F019, F020,
        F021, F022, F023, F024, F025, F026, F027, F028, F029, F030,
        F031, F032, F033, F034, F035, F036, F037, F038, F039, F040,
        F041, F042, F043, F044, F045, F046, F047, F048, F049, F050,
        F051, F052, F053, F054, F055, F056, F057, F058, F059, F060,
        F061, F062, F063, F064;

    public Long getViewIdentif() { return viewIdentif; }
    public Long getIdentif() { return identif; }
    public String getIdentifString() { return identifString; }
    public String getProtocolFiles() { return protocolFiles; }
    public String getDataFiles() { return dataFiles; }
    public AssayUser getOwner() { return owner; }
    public UserGroup getOwnerGroup() { return ownerGroup; }

    public void setViewIdentif(Long val) { viewIdentif = val; }
    public void setIdentif(Long val) { identif = val; }
    public void setIdentifString(String val) { identifString = val; }
    public void setProtocolFiles(String val) { protocolFiles = val; }
    public void setDataFiles(String val) { dataFiles = val; }
    public void setOwner(AssayUser val) { owner = val; }
    public void setOwnerGroup(UserGroup val) { ownerGroup = val; }

    public String getF001() { return F001; }
    public String getF002() { return F002; }
    public String getF003() { return F003; }
    public String getF004() { return F004; }
    public String getF005() { return F005; }
    public String getF006() { return F006; }
    public String getF007() { return F007; }
    public String getF008() { return F008; }
    public String getF009() { return F009; }
    public String getF010() { return F010; }
    public String getF011() { return F011; }
    public String getF012() { return F012; }
    public String getF013() { return F013; }
    public String getF014() { return F014; }
    public String getF015() { return F015; }
    public String getF016() { return F016; }
    public String getF017() { return F017; }
    public String getF018() { return F018; }
    public String getF019() { return F019; }
    public String getF020() { return F020; }
    public String getF021() { return F021; }
    public String getF022() { return F022; }
    public String getF023() { return F023; }
    public String getF024() { return F024; }
    public String getF025() { return F025; }
    public String getF026() { return F026; }
    public String getF027() { return F027; }
    public String getF028() { return F028; }
    public String getF029() { return F029; }
    public String getF030() { return F030; }
    public String getF031() { return F031; }
    public String getF032() { return F032; }
    public String getF033() { return F033; }
    public String getF034() { return F034; }
    public String getF035() { return F035; }
    public String getF036() { return F036; }
    public String getF037() { return F037; }
    public String getF038() { return F038; }
    public String getF039() { return F039; }
    public String getF040() { return F040; }
    public String getF041() { return F041; }
    public String getF042() { return F042; }
    public String getF043() { return F043; }
    public String getF044() { return F044; }
    public String getF045() { return F045; }
    public String getF046() { return F046; }
    public String getF047() { return F047; }
    public String getF048() { return F048; }
    public String getF049() { return F049; }
    public String getF050() { return F050; }
    public String getF051() { return F051; }
    public String getF052() { return F052; }
    public String getF053() { return F053; }
    public String getF054() { return F054; }
    public String getF055() { return F055; }
    public String getF056() { return F056; }
    public String getF057() { return F057; }
    public String getF058() { return F058; }
    public String getF059() { return F059; }
    public String getF060() { return F060; }
    public String getF061() { return F061; }
    public String getF062() { return F062; }
    public String getF063() { return F063; }
    public String getF064() { return F064; }

    public void setF001(String val) { F001 = val; }
    public void setF002(String val) { F002 = val; }
    public void setF003(String val) { F003 = val; }
    public void setF004(String val) { F004 = val; }
    public void setF005(String val) { F005 = val; }
    public void setF006(String val) { F006 = val; }
    public void setF007(String val) { F007 = val; }
    public void setF008(String val) { F008 = val; }
    public void setF009(String val) { F009 = val; }
    public void setF010(String val) { F010 = val; }
    public void setF011(String val) { F011 = val; }
    public void setF012(String val) { F012 = val; }
    public void setF013(String val) { F013 = val; }
    public void setF014(String val) { F014 = val; }
    public void setF015(String val) { F015 = val; }
    public void setF016(String val) { F016 = val; }
    public void setF017(String val) { F017 = val; }
    public void setF018(String val) { F018 = val; }
    public void setF019(String val) { F019 = val; }
    public void setF020(String val) { F020 = val; }
    public void setF021(String val) { F021 = val; }
    public void setF022(String val) { F022 = val; }
    public void setF023(String val) { F023 = val; }
    public void setF024(String val) { F024 = val; }
    public void setF025(String val) { F025 = val; }
    public void setF026(String val) { F026 = val; }
    public void setF027(String val) { F027 = val; }
    public void setF028(String val) { F028 = val; }
    public void setF029(String val) { F029 = val; }
    public void setF030(String val) { F030 = val; }
    public void setF031(String val) { F031 = val; }
    public void setF032(String val) { F032 = val; }
    public void setF033(String val) { F033 = val; }
    public void setF034(String val) { F034 = val; }
    public void setF035(String val) { F035 = val; }
    public void setF036(String val) { F036 = val; }
    public void setF037(String val) { F037 = val; }
    public void setF038(String val) { F038 = val; }
    public void setF039(String val) { F039 = val; }
    public void setF040(String val) { F040 = val; }
    public void setF041(String val) { F041 = val; }
    public void setF042(String val) { F042 = val; }
    public void setF043(String val) { F043 = val; }
    public void setF044(String val) { F044 = val; }
    public void setF045(String val) { F045 = val; }
    public void setF046(String val) { F046 = val; }
    public void setF047(String val) { F047 = val; }
    public void setF048(String val) { F048 = val; }
    public void setF049(String val) { F049 = val; }
    public void setF050(String val) { F050 = val; }
    public void setF051(String val) { F051 = val; }
    public void setF052(String val) { F052 = val; }
    public void setF053(String val) { F053 = val; }
    public void setF054(String val) { F054 = val; }
    public void setF055(String val) { F055 = val; }
    public void setF056(String val) { F056 = val; }
    public void setF057(String val) { F057 = val; }
    public void setF058(String val) { F058 = val; }
    public void setF059(String val) { F059 = val; }
    public void setF060(String val) { F060 = val; }
    public void setF061(String val) { F061 = val; }
    public void setF062(String val) { F062 = val; }
    public void setF063(String val) { F063 = val; }
    public void setF064(String val) { F064 = val; }

    /**
     * The common columns, then the F-columns: a positive indexArray[i + 10] places field i (F001
     * to F064) at that 1-based position, as in StudyGroup.getValueArray.
     */
    public String[] getValueArray(byte[] indexArray, int viewSize)
    {
        String[] valueArray = super.getValueArray(indexArray, viewSize);
        for (int i = 1; i <= 64; i++) {
            if (indexArray[i + 10] > 0) {
                try {
                    valueArray[indexArray[i + 10] - 1] =
                        (String) StudyView.class.getDeclaredField(Util.getFieldName(i)).get(this);
                } catch (Exception ex) {
                    System.out.println("---" + ex);
                }
            }
        }
        return valueArray;
    }

    /**
     * Builds "prefixusr-techn-NNNNN", e.g. "VA/U-T-00042" for the prefix "VA/" and max 42: the
     * form of StudyGroup.makeIdentifString with the view's name prefix in front.
     */
    public static String makeIdentifString(String prefix, String usr, String techn, int max)
    {
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getNumberInstance();
        formatter.applyPattern("00000");
        return new StringBuffer().append(prefix).append(usr).append('-').
            append(techn).append('-').append(formatter.format(max)).toString();
    }
}
