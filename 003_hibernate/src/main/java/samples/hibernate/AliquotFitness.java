package samples.hibernate;

/**
 * Javabean class to hold aliquot fitness information to be
 * stored in the database.
 */
public final class AliquotFitness extends Persistent {
}
