package samples.hibernate;

/**
 * Java bean class of the aliquot_concentration_units database table.
 */
public final class AliquotConcentrationUnit extends Persistent {
}
