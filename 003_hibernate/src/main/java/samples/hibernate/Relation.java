package samples.hibernate;

/**
 * Java bean class of the relation table: person1 is related to person2 by relationType
 * (Person.relations1 holds the relations of a person as person1).
 */
public final class Relation extends Persistent {

    private Person person1;
    private Person person2;
    private RelationType relationType;

    public Person getPerson1() { return person1; }

    public Person getPerson2() { return person2; }

    public RelationType getRelationType() { return relationType; }

    public void setPerson1(Person person1) { this.person1 = person1; }

    public void setPerson2(Person person2) { this.person2 = person2; }

    public void setRelationType(RelationType relationType) { this.relationType = relationType; }
}
