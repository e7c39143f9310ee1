package assays.com;

/**
 * Holds the state of the assay list of a session: the study group whose
 * assays are listed and the total number of assays in the list.
 * The total is counted once and then follows the adds and deletes of the session.
 */
public final class ViewAssayManager {

    private UserHttpSession session;
    // the study group whose assays are listed; null lists all assays of the technology
    private Long assayGroupId = null;
    // the number of assays in the list; -1 until counted
    private int assayTotal = -1;

    public ViewAssayManager(UserHttpSession session) {
        this.session = session;
    }

    /**
     * Back to all assays of the technology, total not counted
     * (after a change of technology or filter).
     */
    public void clearValues() {
        assayGroupId = null;
        assayTotal = -1;
    }

    public Long getAssayGroupId() {
        return assayGroupId;
    }

    /**
     * Lists the assays of another study group (null: all); the total is counted again.
     */
    public void setAssayGroupId(Long groupId) {
        assayGroupId = groupId;
        assayTotal = -1;
    }

    /**
     * @return the number of assays in the list of the current technology
     */
    public int getAssayTotal() throws Exception {
        if (assayTotal < 0)
            assayTotal = session.getAllAssaysCount(session.getCurrentTechnologyId(), assayGroupId);
        return assayTotal;
    }

    /**
     * @param change the number of assays added (negative: deleted)
     */
    public void changeAssayTotal(int change) {
        if (assayTotal >= 0) assayTotal += change;
    }
}
