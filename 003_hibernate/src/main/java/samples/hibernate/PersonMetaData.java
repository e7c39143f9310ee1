package samples.hibernate;

/**
 * Java bean class of the 'person_fields' table of the database. The corresponding
 * table could be considered as a kind of metadata associated with the person
 * table.
 */
public final class PersonMetaData extends MetaData {
}
