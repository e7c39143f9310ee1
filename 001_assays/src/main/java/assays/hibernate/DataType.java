/*
 * Declares DataType, adding nothing to what TechnologyPersistent provides.
 */
package assays.hibernate;

public final class DataType extends TechnologyPersistent
{
}
