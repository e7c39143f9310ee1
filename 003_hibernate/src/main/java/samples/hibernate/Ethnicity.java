package samples.hibernate;

/**
 * Java bean class of the ethnicity database table.
 * <br>
 */
public final class Ethnicity extends Persistent {
}
