package samples.hibernate;

/**
 * Javabean translation of the database table structure intended for storing the
 * storage conditions description.
 */
public final class StorageCondition extends Persistent {
}
