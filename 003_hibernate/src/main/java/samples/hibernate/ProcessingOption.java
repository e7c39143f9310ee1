package samples.hibernate;

/**
 * Java bean class of the processing_options database table.
 */
public final class ProcessingOption extends Persistent {
}
