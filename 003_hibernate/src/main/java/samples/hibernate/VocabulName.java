package samples.hibernate;

/**
 * The vocabulary, dependency and identification tables of the samples database, indexed
 * from 1 to their count.
 */
public final class VocabulName {

    /**
     * Each vocabulary table: the property of Person, Sample or Aliquot that takes its
     * values (the filter's field name) and its bean class.
     */
    private final static String[][] vocabulary = {
        {"sex", "samples.hibernate.Sex"},
        {"ethnicity", "samples.hibernate.Ethnicity"},
        {"diseaseStatus", "samples.hibernate.DiseaseStatus"},
        {"personSource", "samples.hibernate.PersonSource"},
        {"sampleType", "samples.hibernate.SampleType"},
        {"sampleSubType", "samples.hibernate.SampleSubType"},
        {"sampleLocation", "samples.hibernate.SampleLocation"},
        {"processingProtocol", "samples.hibernate.ProcessingProtocol"},
        {"storageLocation", "samples.hibernate.AliquotLocation"},
        {"plannedUser", "samples.hibernate.Partner"},
        {"fitForUse", "samples.hibernate.AliquotFitness"},
        {"processingOption", "samples.hibernate.ProcessingOption"},
        {"storageCondition", "samples.hibernate.StorageCondition"},
        {"transportCondition", "samples.hibernate.TransportCondition"},
        {"receptionState", "samples.hibernate.ReceptionState"},
        {"concentrationUnit", "samples.hibernate.AliquotConcentrationUnit"},
        {"volumeUnit", "samples.hibernate.AliquotVolumeUnit"}
    };

    /** The dependency tables' classes. */
    private final static String[] dependency = {"samples.hibernate.Dependency"};

    /** Each identification table: its field name and class. The samples database has none. */
    private final static String[][] identification = {};

    public static int getVocabularyCount() {
        return vocabulary.length;
    }

    public static int getDependencyCount() {
        return dependency.length;
    }

    public static int getIdentificyCount() {
        return identification.length;
    }

    public static String getFieldNameVT(int num) {
        return vocabulary[num-1][0];
    }

    public static String getClassNameVT(int num) {
        return vocabulary[num-1][1];
    }

    public static String getDependencyClassName(int num) {
        return dependency[num-1];
    }

    public static Class getDependencyClass(int num) throws ClassNotFoundException {
        return Class.forName(getDependencyClassName(num));
    }

    public static String getFieldNameIVT(int num) {
        return identification[num-1][0];
    }

    public static String getIdentificyClassName(int num) {
        return identification[num-1][1];
    }

    public static Class getIdentificyClass(int num) throws ClassNotFoundException {
        return Class.forName(getIdentificyClassName(num));
    }
}
