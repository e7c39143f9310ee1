/*
 * Persistent lookup entry adding one string, rev_relation, stored and returned unchanged.
 */
package samples.hibernate;

public final class RelationType extends Persistent {
    private String rev_relation;

    public String getRev_relation() { return rev_relation; }

    public void setRev_relation(String revRelation) {
        rev_relation = revRelation;
    }
}
