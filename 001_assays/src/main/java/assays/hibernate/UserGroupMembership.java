/*
 * Bean pairing a user with a group that user belongs to; both references are set and read through
 * plain accessors, with no null checks.
 */
package assays.hibernate;

/**
 * theUser belongs to the group belongsTo.
 */
public final class UserGroupMembership extends AssayPersistent
{
    private AssayUser theUser;
    private UserGroup belongsTo;

    public AssayUser getTheUser() { return theUser; }
    public UserGroup getBelongsTo() { return belongsTo; }

    public void setTheUser(AssayUser val) { theUser = val; }
    public void setBelongsTo(UserGroup val) { belongsTo = val; }
}
