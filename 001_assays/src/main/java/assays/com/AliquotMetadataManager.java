package assays.com;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import samples.hibernate.MetaData;

/**
 * The fields that the aliquot filter offers at the person (top), sample (middle) and
 * aliquot (bottom) levels, read from the samples database's metadata tables at start.
 */
public final class AliquotMetadataManager {

    private static HashSet topFields = new HashSet();
    private static HashSet middleFields = new HashSet();
    private static HashSet bottomFields = new HashSet();

    public static void buildAliquotData(List list) {
        bottomFields = fieldNames(list);
    }

    public static void buildSampleData(List list) {
        middleFields = fieldNames(list);
    }

    public static void buildPersonData(List list) {
        topFields = fieldNames(list);
    }

    public static boolean hasTopField(String fieldName) {
        return topFields.contains(fieldName);
    }

    public static boolean hasMiddleField(String fieldName) {
        return middleFields.contains(fieldName);
    }

    public static boolean hasBottomField(String fieldName) {
        return bottomFields.contains(fieldName);
    }

    /** the field names of a list of metadata rows */
    private static HashSet fieldNames(List list) {
        HashSet names = new HashSet();
        Iterator iter = list.iterator();
        while (iter.hasNext())
            names.add(((MetaData) iter.next()).getFieldName());
        return names;
    }
}
