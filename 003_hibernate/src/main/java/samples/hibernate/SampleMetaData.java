package samples.hibernate;

/**
 * Java bean class of the 'sample_fields' table of the database. The corresponding
 * table could be considered as a kind of metadata associated with the sample
 * table.
 *
 */
public final class SampleMetaData extends MetaData {
}
