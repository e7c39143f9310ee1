package samples.hibernate;

/**
 * Javabean translation of the database table structure intended for storing the
 * aliquot storage locations description.
 */
public final class AliquotLocation extends Persistent {
}
