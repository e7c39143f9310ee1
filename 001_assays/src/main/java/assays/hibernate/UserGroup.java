package assays.hibernate;

/**
 * A group of users. At most one group is the default one, which new users and their study
 * views and groups get.
 */
public final class UserGroup extends AssayPersistent
{
    private Integer defaultX;

    public Integer getDefaultX()
    {
        return defaultX;
    }

    public boolean isDefault()
    {
        return defaultX != null && defaultX.byteValue() > 0;
    }

    public void setDefaultX(Integer val)
    {
        defaultX = val;
    }
}
