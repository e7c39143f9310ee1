/*
 * Holds one user account: id, display and login names, rights text, dates, comment, password and a
 * link to a Partner. It does not extend Persistent, so it has no creator or modifier of its own
 * and no name-based property lookups. Persistent refers to it as creator and modifier and shows
 * its login name in rows and audit text.
 */
package samples.hibernate;

import java.util.Date;

/**
 * Java bean class of the user table.
 */
public final class User {

    private Long id;
    private String visibleName;
    /**
     * The name Persistent displays for a creator or modifier.
     */
    private String loginName;
    /**
     * Kept as a plain string; this class does not interpret it.
     */
    private String rights;
    private Date createDate;
    private Date modifDate;
    private String comment;
    private String password;
    private Partner partner;

////////////////////////////////////////////////////////////////////////////////

    public Long getId() {
        return id;
    }

    public String getVisibleName() {
        return visibleName;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getRights() {
        return rights;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getModifDate() {
        return modifDate;
    }

    public String getComment() {
        return comment;
    }

    public String getPassword() {
        return password;
    }

    public Partner getPartner() {
        return partner;
    }

////////////////////////////////////////////////////////////////////////////////

    public void setId(Long id) {
        this.id = id;
    }

    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setRights(String rights) {
        this.rights = rights;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setModifDate(Date modifDate) {
        this.modifDate = modifDate;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

////////////////////////////////////////////////////////////////////////////////

    public String toString() {
        // Joins id, visible name and login name. For example, id 7, name Lab Admin and login admin
        // give "7  Lab Admin : admin". A null part appears as the text null.
        return new StringBuffer().append(getId()).append("  ").append(visibleName).append(" : ").append(loginName).toString();
    }
}
