package samples.hibernate;

/**
 * Java bean class to access the reception states table.
 * <p>
 *
 */
public final class ReceptionState extends Persistent {
}
