package assays.com;

/**
 * Holds the state of the study group list of a session: the total number
 * of study groups of the current technology. The total is counted once and
 * then follows the adds and deletes of the session.
 */
public final class ViewGroupManager {

    private UserHttpSession session;
    // the number of study groups; -1 until counted
    private int groupTotal = -1;

    public ViewGroupManager(UserHttpSession session) {
        this.session = session;
    }

    /**
     * The total is counted again (after a change of technology or filter).
     */
    public void clearValues() {
        groupTotal = -1;
    }

    public int getGroupTotal() throws Exception {
        if (groupTotal < 0)
            groupTotal = session.getAllGroupsCount(session.getCurrentTechnologyId(), null);
        return groupTotal;
    }

    /**
     * @param change the number of study groups added (negative: deleted)
     */
    public void changeGroupTotal(int change) {
        if (groupTotal >= 0) groupTotal += change;
    }
}
