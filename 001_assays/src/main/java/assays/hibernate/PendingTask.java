/*
 * Records one queued task tied to an assay. It holds a task type, a source and a target file name,
 * a free text attribute, and who created and last changed it and when. The setters are filled for
 * Hibernate, and setId is private, so code outside the class cannot assign the id. setCreateInfo
 * stamps both audit pairs when the task is new, and setModifInfo later refreshes only the
 * modification pair.
 */
package assays.hibernate;

import java.util.Date;

public final class PendingTask
{
    private Long id;
    private String visibleName;
    private AssayUser creator,
                      modifier;
    private Date createDate,
                 modifDate;
    private Assay assay;
    private String fromFile;
    private String toFile;
    private Long taskType;
    private String attribute1;

    public Long getId()
    {
        return id;
    }

    public String getVisibleName()
    {
        return visibleName;
    }

    public AssayUser getCreator()
    {
        return creator;
    }

    public AssayUser getModifier()
    {
        return modifier;
    }

    public Date getCreateDate()
    {
        return createDate;
    }

    public Date getModifDate()
    {
        return modifDate;
    }

    public Assay getAssay()
    {
        return assay;
    }

    public String getFromFile()
    {
        return fromFile;
    }

    public String getToFile()
    {
        return toFile;
    }

    public Long getTaskType()
    {
        return taskType;
    }

    public String getAttribute1()
    {
        return attribute1;
    }

    // for Hibernate

    private void setId(Long id)
    {
        this.id = id;
    }

    public void setVisibleName(String name)
    {
        visibleName = name;
    }

    public void setCreator(AssayUser user)
    {
        creator = user;
    }

    public void setModifier(AssayUser user)
    {
        modifier = user;
    }

    public void setCreateDate(Date date)
    {
        createDate = date;
    }

    public void setModifDate(Date date)
    {
        modifDate = date;
    }

    public void setAssay(Assay val)
    {
        assay = val;
    }

    public void setFromFile(String val)
    {
        fromFile = val;
    }

    public void setToFile(String val)
    {
        toFile = val;
    }

    public void setTaskType(Long val)
    {
        taskType = val;
    }

    public void setAttribute1(String val)
    {
        attribute1 = val;
    }

    /**
     * Takes two separate new Date() readings, so createDate and modifDate can differ by a few
     * milliseconds. Call it once, when the task is first built, because it overwrites the creator
     * as well.
     */
    public void setCreateInfo(AssayUser user)
    {
        createDate = new Date();
        modifDate = new Date();
        creator = user;
        modifier = user;
    }

    /**
     * Leaves creator and createDate as they were and moves only modifDate and modifier forward.
     */
    public void setModifInfo(AssayUser user)
    {
        modifDate = new Date();
        modifier = user;
    }

    /**
     * Joins the id and the visible name with two spaces. A null value is appended as the text
     * null, so an unsaved task named copy prints as "null  copy".
     */
    public String toString()
    {
        return new StringBuffer().append(getId()).append("  ").append(getVisibleName()).toString();
    }
}
