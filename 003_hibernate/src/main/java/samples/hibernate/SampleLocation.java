package samples.hibernate;

/**
 * Java bean class of hibernate mapping to the sample location table.
 * <br>
 */
public final class SampleLocation extends Persistent {
}
