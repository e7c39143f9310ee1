package samples.hibernate;

/**
 * Javabean translation of the database table structure intended for storing the
 * partners description.
 */
public final class Partner extends Persistent {
}
