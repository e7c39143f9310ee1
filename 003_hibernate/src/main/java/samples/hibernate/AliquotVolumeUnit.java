package samples.hibernate;

/**
 * Java bean class of the aliquot_volume_units database table.
 */
public final class AliquotVolumeUnit extends Persistent {
}
