package assays.hibernate;

/**
 * No members of its own; all state comes from TechnologyPersistent.
 */
public final class ProtocolType extends TechnologyPersistent
{
}
