package samples.hibernate;

import assays.com.Util;

import java.util.Date;

/**
 * Abstract Java bean class for the common data:
 * <ul>
 * <li/>  <i>id</i>
 * <li/>  <i>visibleName</i>
 * <li/>  <i>creator</i>, <i>createDate</i>
 * <li/>  <i>modifier</i>, <i>modifDate</i>
 * <li/>  <i>comment</i>
 * </ul>
 * used in many Bean-classes (as a base class of several Beans).
 *
 */
public abstract class Persistent {

    /**
     * Attribute 'id' is the identifier of the object
     */
    private Long id;

    /**
     * Attribute 'visibleName' is an abbreviation of the name of this object as is known
     * to the lab and project participants (and to be seen by them).
     */
    private String visibleName;

    private User creator;
    private User modifier;

    private Date createDate;
    private Date modifDate;

    /**
     * Attribute 'comment' is an commentary text for this object and meant to be seen
     * by the lab and project participants
     */
    private String comment;

////////////////////////////////////////////////////////////////////////////////

    public Long getId() {
        return id;
    }

    /**
     * The string accessor for the <i>visibleName</i> field
     */
    public String getVisibleName() {
        return visibleName;
    }

    public User getCreator() {
        return creator;
    }

    public User getModifier() {
        return modifier;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getModifDate() {
        return modifDate;
    }

    /**
     * The string accessor for the <i>comment</i> field.
     */
    public String getComment() {
        return comment;
    }

////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an object that represents the value of the bean in chosen
     * fields. The fields which are chosen to display are indicated by the indexArray
     * parameter.
     *
     * A positive entry of indexArray is the 1-based position in the returned array
     * where the value of the corresponding field is put; entries that are not
     * positive mean the field is not displayed.
     */
    public String[] getValueArray(byte[] indexArray, int viewSize) {
        String[] valueArray = new String[viewSize];
        if (indexArray[0] > 0)
            valueArray[indexArray[0]-1] = escapeHtml(visibleName);
        if (indexArray[1] > 0)
            valueArray[indexArray[1]-1] = Util.truncateString(comment);
        if (indexArray[2] > 0)
            valueArray[indexArray[2]-1] = creator.getLoginName();
        if (indexArray[3] > 0)
            valueArray[indexArray[3]-1] = Util.truncateDate(createDate);
        if (indexArray[4] > 0)
            valueArray[indexArray[4]-1] = (modifier != null) ? modifier.getLoginName() : "";
        if (indexArray[5] > 0)
            valueArray[indexArray[5]-1] = Util.truncateDate(modifDate);
        return valueArray;
    }

    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Get the string value of a correct propertyName in the bean. Correctness
     * of the name is not checked, if it is correct, it belongs to the bean or
     * the bean base class.
     */
    public String getPropertyValue(String propertyName) {
        return (
                propertyName.equals("visibleName")?
                    visibleName :

                (propertyName.equals("creator")?
                    (creator != null? creator.getLoginName() : "") :

                (propertyName.equals("createDate")?
                    (Util.truncateDate(createDate)) :

                (propertyName.equals("modifier")?
                    (modifier != null? modifier.getLoginName() : "") :

                (propertyName.equals("modifDate")?
                    (Util.truncateDate(modifDate)) :

                (propertyName.equals("comment")?
                    (comment) : "") )))));
    }

    /**
     * Get object stored by a correct propertyName in the bean. The 'Correctness'
     * of the name is discussed in the preceeding method.
     */
    public Object getPropertyObject(String propertyName) {
        return (
                propertyName.equals("visibleName")?
                    visibleName :

                (propertyName.equals("creator")?
                    creator :

                (propertyName.equals("createDate")?
                    createDate :

                (propertyName.equals("modifier")?
                    modifier :

                (propertyName.equals("modifDate")?
                    modifDate :

                (propertyName.equals("comment")?
                    comment : null) )))));
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public void setModifier(User modifier) {
        this.modifier = modifier;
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

    public void setCreateInfo(User creator) {
        this.createDate = new Date();
        this.modifDate = new Date();
        this.creator = this.modifier = creator;
    }

    public void setModifInfo(User modifier) {
        this.modifDate = new Date();
        this.modifier = modifier;
    }

    public String getCreateAndModifyString() {
        StringBuffer strBuf = new StringBuffer("<tr><td>&nbsp;</td><td>Created by &nbsp;");
        strBuf.append(creator.getLoginName()).append("&nbsp; Create data &nbsp;").append(Util.truncateTime(createDate)).append("</td></tr>");
        if (modifier != null) {
            strBuf.append("<tr><td>&nbsp;</td><td>Modified by &nbsp;").append(modifier.getLoginName());
            strBuf.append("&nbsp; Modify data &nbsp;").append(Util.truncateTime(modifDate)).append("</td></tr>");
        }
        return strBuf.toString();
    }

    public String toString() {
        return new StringBuffer().append(getId()).append("  ").append(getVisibleName()).toString();
    }
}
