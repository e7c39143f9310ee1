package samples.hibernate;

/**
 * Javabean translation of the database table structure intended for storing the
 * processing protocols description.
 */
public final class ProcessingProtocol extends Persistent {
}
