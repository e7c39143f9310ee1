package samples.hibernate;

/**
 * Java bean class of the person_source database table.
 * <br>
 */
public final class PersonSource extends Persistent {
}
