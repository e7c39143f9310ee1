package assays.hibernate;

/**
 * The version of the database schema, in its single row.
 */
public final class VersionNumber
{
    private Long id;
    private String versionNumber;

    public Long getId() { return id; }
    public String getVersionNumber() { return versionNumber; }

    private void setId(Long val) { id = val; }
    public void setVersionNumber(String val) { versionNumber = val; }
}
