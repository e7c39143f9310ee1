/*
 * Java bean of a sample that links it to the person it came from and to four vocabulary entries:
 * type, subtype, location and processing protocol. Each field is a plain reference with a getter
 * and a setter, and none of them checks its argument.
 */
package samples.hibernate;

/**
 * Java bean class of the sample table: a sample taken from a person (its parent),
 * from which the aliquots are made.
 */
public class Sample extends Persistent {

    private Person parent;
    private SampleType sampleType;
    private SampleSubType sampleSubType;
    private SampleLocation sampleLocation;
    private ProcessingProtocol processingProtocol;

    public Person getParent() {
        return parent;
    }

    public SampleType getSampleType() {
        return sampleType;
    }

    public SampleSubType getSampleSubType() {
        return sampleSubType;
    }

    public SampleLocation getSampleLocation() {
        return sampleLocation;
    }

    public ProcessingProtocol getProcessingProtocol() {
        return processingProtocol;
    }

    public void setParent(Person parent) {
        this.parent = parent;
    }

    public void setSampleType(SampleType sampleType) {
        this.sampleType = sampleType;
    }

    /**
     * The subtype is stored as given and is not checked against sampleType, although Dependency
     * rows pair each subtype with its type.
     */
    public void setSampleSubType(SampleSubType sampleSubType) {
        this.sampleSubType = sampleSubType;
    }

    public void setSampleLocation(SampleLocation sampleLocation) {
        this.sampleLocation = sampleLocation;
    }

    public void setProcessingProtocol(ProcessingProtocol processingProtocol) {
        this.processingProtocol = processingProtocol;
    }
}
