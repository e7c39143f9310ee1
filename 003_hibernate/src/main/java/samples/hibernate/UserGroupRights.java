package samples.hibernate;

/**
 * Access rights that the members of grantedTo have on the objects of the group grantedBy.
 */
public final class UserGroupRights extends Persistent {

    private UserGroup grantedBy;
    private UserGroup grantedTo;
    private Integer accessRights;

    public UserGroup getGrantedBy() { return grantedBy; }

    public UserGroup getGrantedTo() { return grantedTo; }

    public Integer getAccessRights() { return accessRights; }

    public void setGrantedBy(UserGroup grantedBy) { this.grantedBy = grantedBy; }

    public void setGrantedTo(UserGroup grantedTo) { this.grantedTo = grantedTo; }

    public void setAccessRights(Integer accessRights) { this.accessRights = accessRights; }
}
