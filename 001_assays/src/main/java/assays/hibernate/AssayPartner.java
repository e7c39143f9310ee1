/*
 * Declares AssayPartner, adding nothing to what AssayPersistent provides.
 */
package assays.hibernate;

public final class AssayPartner extends AssayPersistent
{
}
