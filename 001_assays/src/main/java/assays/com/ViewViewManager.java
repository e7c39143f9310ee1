package assays.com;

/**
 * Holds the state of the study view list of a session: the total number
 * of study views of the current technology. The total is counted once and
 * then follows the adds and deletes of the session.
 */
public final class ViewViewManager {

    private UserHttpSession session;
    // the number of study views; -1 until counted
    private int viewTotal = -1;

    public ViewViewManager(UserHttpSession session) {
        this.session = session;
    }

    /**
     * The total is counted again (after a change of technology or filter).
     */
    public void clearValues() {
        viewTotal = -1;
    }

    public int getViewTotal() throws Exception {
        if (viewTotal < 0)
            viewTotal = session.getAllViewsCount(session.getCurrentTechnologyId());
        return viewTotal;
    }

    /**
     * @param change the number of study views added (negative: deleted)
     */
    public void changeViewTotal(int change) {
        if (viewTotal >= 0) viewTotal += change;
    }
}
