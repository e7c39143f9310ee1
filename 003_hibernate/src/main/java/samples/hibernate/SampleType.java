package samples.hibernate;

/**
 * Java bean class of the sample_types database table.
 * <br>
 */
public final class SampleType extends Persistent {
    private String abbreviation;

    public String getAbbreviation() { return abbreviation; }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }
}
