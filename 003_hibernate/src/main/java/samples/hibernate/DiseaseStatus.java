package samples.hibernate;

/**
 * Java bean to hold the values obtained from the disease_status table
 *
 */
public final class DiseaseStatus extends Persistent {
}
