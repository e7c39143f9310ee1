/*
 * Records a pending task referring to an assay and a study group, holding source and target file
 * names, a numeric task type, one extra attribute and an optional batch id on top of the common
 * persistent fields. It is a data holder whose getters and setters only read and write these
 * fields.
 */
package assays.hibernate;

public final class AssayPendingTask extends AssayPersistent {

    private Assay assay;
     private StudyGroup studyGroup;

    private String fromFile;
    private String toFile;
    private Long taskType;
    private String attribute1;
     private String batchId;

    public AssayPendingTask() {

    }

    /**
     * Builds an HTML title attribute such as title="Id=42" from the id, so the id must already be
     * set.
     */
    public String getIdAsTitle() {
        return new StringBuffer().append("title=\"Id=").append(getId().toString()).append("\"").toString();
    }
    public Assay getAssay() {
        return assay;
    }
    public StudyGroup getStudyGroup() {
        return studyGroup;
    }
    public String getFromFile() {
        return fromFile;
    }
    public String getToFile() {
        return toFile;
    }
    public Long getTaskType() {
        return taskType;
    }
    public String getAttribute1() {
        return attribute1;
    }

    public String getBatchId(){
        return batchId;
    }
    /**
     * Maps a null batch id to an empty string for display.
     */
    public String getVisibleBatchId() {
       return batchId == null ? "" : batchId;
    }




    public void setAssay(Assay val) {
        assay = val;
    }
    public void setStudyGroup(StudyGroup val) {
        studyGroup = val;
    }
    public void setFromFile(String val) {
        fromFile = val;
    }
    public void setToFile(String val) {
        toFile = val;
    }
    public void setTaskType(Long val) {
        taskType = val;
    }
    public void setAttribute1(String val) {
        attribute1 = val;
    }
    public void setBatchId(String val) {
       batchId = val;
    }

}
