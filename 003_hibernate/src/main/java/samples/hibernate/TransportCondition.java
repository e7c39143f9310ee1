package samples.hibernate;

/**
 * Java bean class of the transport_condition table.
 */
public final class TransportCondition extends Persistent {
}
