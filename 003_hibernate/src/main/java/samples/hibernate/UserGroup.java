package samples.hibernate;

/**
 * Java bean class of the user group table.
 */
public final class UserGroup extends Persistent {
}
