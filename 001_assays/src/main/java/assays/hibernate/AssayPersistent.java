/*
 * Base for stored records, holding an id, a visible name, a comment, and the creating and last
 * modifying users with their dates. Its values are read by position through getValueArray, by
 * property name through getPropertyValue and getPropertyObject, or as HTML through
 * getCreateAndModifyString and getVisualComment. setCreateInfo and setModifInfo stamp the user and
 * the current time, and CopyTo carries only the descriptive text to another record.
 */
package assays.hibernate;

import assays.com.Util;

import java.util.Date;

public abstract class  AssayPersistent {


    private Long id;
    private String visibleName;
    private AssayUser creator;
    private AssayUser modifier;
    private Date createDate;
    private Date modifDate;
    private String comment;

    public AssayPersistent() {
    }

public Long getId() {
    return this.id;
}

public String getIdAsTitle() {
    return new StringBuffer().append("title=\"Id=").append(getId().toString()).append("\"").toString();
}


public String getVisibleName() {
    return this.visibleName;
}

public AssayUser getCreator() {
    return this.creator;
}

public AssayUser getModifier() {
    return this.modifier;
}

public Date getCreateDate() {
    return this.createDate;
}

public Date getModifDate() {
    return this.modifDate;
 }

public String getComment() {
    return this.comment;
}

public String getVisualComment() {
    return Util.getHTMLString(this.comment);
}


    /**
     * Each of the first six indexArray entries is a 1-based target column for visibleName,
     * comment, creator login, create date, modifier login and modification date; 0 or below skips
     * that entry, and unfilled slots stay null. Example: indexArray {2,0,1,0,0,0} with viewSize 2
     * gives [creator login, visibleName]. Column numbers must not exceed viewSize, and creator
     * must be set when entry 2 is used.
     */
    public String[] getValueArray(byte[] indexArray, int viewSize){
     final String valueArray[] = new String[viewSize];
     if (indexArray[0]>0) valueArray[indexArray[0]-1] = visibleName;
     if (indexArray[1]>0) valueArray[indexArray[1]-1] = comment;
     if (indexArray[2]>0) valueArray[indexArray[2]-1] = creator.getLoginName();
     if (indexArray[3]>0) valueArray[indexArray[3]-1] = Util.truncateDate(createDate);
     if (indexArray[4]>0) valueArray[indexArray[4]-1] = (modifier!=null)? modifier.getLoginName():"";
     if (indexArray[5]>0) valueArray[indexArray[5]-1] = Util.truncateDate(modifDate);
     return valueArray;
    }


    /**
     * Delegates unchanged, so export rows and screen rows agree unless a subclass overrides one of
     * them.
     */
    public String[] getValueArrayForExport(byte[] indexArray, int viewSize){
     return getValueArray( indexArray,  viewSize);
    }


    /**
     * Unknown names yield an empty string, and a missing creator or modifier yields an empty
     * string rather than a login.
     */
    public String getPropertyValue(String propertyName){

        return (propertyName.equals("visibleName"))? visibleName: (propertyName.equals("creator"))?((creator!=null)? creator.getLoginName():""):
               (propertyName.equals("createDate"))?Util.truncateDate(createDate):
               (propertyName.equals("modifier"))?((modifier!=null)? modifier.getLoginName():""):
               (propertyName.equals("modifDate"))? Util.truncateDate(modifDate):
               (propertyName.equals("comment"))?comment:"";
    }


    /**
     * Returns the raw field for the same six names; anything else yields null.
     */
    public Object  getPropertyObject(String propertyName){

        return (propertyName.equals("visibleName"))? visibleName: (propertyName.equals("creator"))?creator:
               (propertyName.equals("createDate"))?createDate:
               (propertyName.equals("modifier"))?modifier:
               (propertyName.equals("modifDate"))? modifDate:
               (propertyName.equals("comment"))?comment:null;
    }




private void setId(java.lang.Long identifier) {

    this.id = identifier;
}

public void setVisibleName(java.lang.String name) {
    this.visibleName = name;
}
public void setCreator(AssayUser user) {
    this.creator = user;
}
public void setModifier(AssayUser user) {
    this.modifier = user;
}
public void setCreateDate(java.util.Date date) {
    this.createDate = date;
}
public void setModifDate(java.util.Date date) {
    this.modifDate = date;
}


public void setComment(java.lang.String text) {
    this.comment = text;
}

/**
 * The two dates come from separate new Date() calls, so they can differ by a millisecond.
 */
public void setCreateInfo(AssayUser user) {
    this.createDate = new Date();
    this.modifDate = new Date();
    this.creator = user;
    this.modifier = user;
}

public void setModifInfo(AssayUser user) {
    this.modifDate = new Date();
    this.modifier = user;
}



/**
 * The creator must be set; the modification row is added only when a modifier exists.
 */
public String getCreateAndModifyString() {
   StringBuffer strBuf = new StringBuffer("<tr><td>&nbsp;</td><td>Created by &nbsp;");
   strBuf.append(creator.getLoginName()).
          append("&nbsp; Create data &nbsp;").append(Util.truncateTime(createDate)).append("</td></tr>");
   if (modifier!=null) {
       strBuf.append("<tr><td>&nbsp;</td><td>Modified by &nbsp;").append(modifier.getLoginName()).
              append("&nbsp; Modify data &nbsp;").append(Util.truncateTime(modifDate)).append("</td></tr>");
   }
   return strBuf.toString();
}


public String toString() {
    return new StringBuffer().append(this.getId()).append("  ").append(this.getVisibleName()).toString();
};




public void CopyTo(AssayPersistent target){

                target.setComment(comment);
                target.setVisibleName(visibleName);

}

};
