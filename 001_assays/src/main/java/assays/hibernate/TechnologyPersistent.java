package assays.hibernate;

/**
 * Base for the entities that belong to one technology; HQL selects them by their technology.
 */
public abstract class TechnologyPersistent extends AssayPersistent
{
    private Technology technology;

    public Technology getTechnology()
    {
        return technology;
    }

    public void setTechnology(Technology val)
    {
        technology = val;
    }
}
