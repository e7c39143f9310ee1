package samples.hibernate;

/**
 * Access rights that the user grantedTo has on the objects of the user grantedBy.
 */
public final class UserRights extends Persistent {

    private User grantedBy;
    private User grantedTo;
    private Integer accessRights;

    public User getGrantedBy() { return grantedBy; }

    public User getGrantedTo() { return grantedTo; }

    public Integer getAccessRights() { return accessRights; }

    public void setGrantedBy(User grantedBy) { this.grantedBy = grantedBy; }

    public void setGrantedTo(User grantedTo) { this.grantedTo = grantedTo; }

    public void setAccessRights(Integer accessRights) { this.accessRights = accessRights; }
}
