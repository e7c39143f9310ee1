/*
 * Bean pairing a User with a UserGroup it belongs to; each row is one membership, set and read
 * through plain accessors without checks.
 */
package samples.hibernate;

/**
 * theUser belongs to the group belongsTo.
 */
public final class UserGroupMembership extends Persistent {

    private User theUser;
    private UserGroup belongsTo;

    public User getTheUser() { return theUser; }

    public UserGroup getBelongsTo() { return belongsTo; }

    public void setTheUser(User theUser) { this.theUser = theUser; }

    public void setBelongsTo(UserGroup belongsTo) { this.belongsTo = belongsTo; }
}
