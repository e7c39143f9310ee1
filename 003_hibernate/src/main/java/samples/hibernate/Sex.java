package samples.hibernate;

/**
 * Javabean class to hold sex type information to be
 * stored in the database.
 * <br>
 */
public final class Sex extends Persistent {
}
