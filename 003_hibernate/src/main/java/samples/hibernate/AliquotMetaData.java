package samples.hibernate;

/**
 * Java bean class of the 'aliquot_fields' table of the database. The corresponding
 * table could be considered as a kind of metadata associated with the aliquot
 * table.
 *
 */
public final class AliquotMetaData extends MetaData {
}
