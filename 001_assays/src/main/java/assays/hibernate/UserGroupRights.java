package assays.hibernate;

/**
 * Access rights (0, 1000, 2000 or 3000, as in AssayUserRights) that the members of grantedTo
 * have on the objects owned by the group grantedBy.
 */
public final class UserGroupRights extends AssayPersistent
{
    private UserGroup grantedBy;
    private UserGroup grantedTo;
    private Integer accessRights;

    public UserGroup getGrantedBy() { return grantedBy; }
    public UserGroup getGrantedTo() { return grantedTo; }
    public Integer getAccessRights() { return accessRights; }

    public void setGrantedBy(UserGroup val) { grantedBy = val; }
    public void setGrantedTo(UserGroup val) { grantedTo = val; }
    public void setAccessRights(Integer val) { accessRights = val; }
}
