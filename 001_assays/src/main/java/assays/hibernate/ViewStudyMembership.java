package assays.hibernate;

/**
 * The study group theGroup belongs to the study view theView.
 */
public final class ViewStudyMembership extends AssayPersistent
{
    private StudyView theView;
    private StudyGroup theGroup;

    public StudyView getTheView() { return theView; }
    public StudyGroup getTheGroup() { return theGroup; }

    public void setTheView(StudyView val) { theView = val; }
    public void setTheGroup(StudyGroup val) { theGroup = val; }
}
