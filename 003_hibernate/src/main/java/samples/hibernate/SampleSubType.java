package samples.hibernate;

/**
 * Java bean class of the sample_subtypes database table.
 * <br>
 */
public final class SampleSubType extends Persistent {
    private SampleType sampleType;

    public SampleType getSampleType() { return sampleType; }

    public void setSampleType(SampleType sampleType) {
        this.sampleType = sampleType;
    }
}
