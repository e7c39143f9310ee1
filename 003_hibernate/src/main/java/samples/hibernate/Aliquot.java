/*
 * Holds one aliquot record and links it to its sample and to lookup entries for units, processing,
 * storage, transport, reception and fitness. It inherits id, visible name, audit fields and
 * comment from Persistent. Three read paths build on these fields. getValueArray fills a display
 * row of HTML-escaped cells, adding aliquot columns to the base class row. getPropertyValue gives
 * a plain text form by property name, and getPropertyObject gives the stored object by name. Each
 * checks aliquot names first and hands any other name to the Persistent version, so a name is
 * resolved here before the base class sees it.
 */
package samples.hibernate;

import assays.com.Util;

import java.util.Date;

/**
 * Database bean class of the aliquot table.
 *
 */
public final class Aliquot extends Persistent {

    /**
     * Shown as text through Util.truncateDate in both the display row and the name lookup, as is
     * shipmentDate.
     */
    private Date creationDate;
    private Date shipmentDate;

    /**
     * Required whenever the sample column or property is requested, since its visible name is read
     * without a null check.
     */
    private Sample sample;

    /**
     * May be null; a null volume shows as &nbsp; in a display row and as an empty string from
     * getPropertyValue.
     */
    private Double volume;
    /**
     * Exposed only through its getter and setter; neither name lookup has a branch for it, so by
     * name it resolves in Persistent to an empty string or null.
     */
    private AliquotConcentrationUnit concentrationUnit;
    private Double concentration;
    /**
     * Like concentrationUnit, reachable only through its getter and setter; the name lookups fall
     * through to Persistent for it.
     */
    private AliquotVolumeUnit volumeUnit;
    /**
     * This and the storage, fitness, transport and reception links are read without null checks in
     * getValueArray and getPropertyValue, so each must be set before its column or name is
     * requested.
     */
    private ProcessingOption processingOption;
    private StorageCondition storageCondition;

    private AliquotLocation storageLocation;
    /**
     * May be null; a missing planned user becomes &nbsp; in a row and an empty string from
     * getPropertyValue.
     */
    private Partner plannedUser;
    private AliquotFitness fitForUse;

    private TransportCondition transportCondition;
    private ReceptionState receptionState;

    /**
     * May be null; getValueArray shows &nbsp; for it, but getPropertyValue returns it as stored,
     * null included.
     */
    private String status;
    /**
     * A non-empty value makes getValueArray emit a link to the image named by qualityName(); the
     * stored name itself only becomes the image's alt text.
     */
    private String qualityFileName;

    /**
     * Builds the quality image name from the id, so id 42 gives qual_42.bmp; an id must already be
     * assigned, since getId() is dereferenced.
     */
    public String qualityName() {
        return new StringBuffer("qual_").append(getId().toString()).append(".bmp").toString();
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getShipmentDate() {
        return shipmentDate;
    }

    public Sample getSample() {
        return sample;
    }

    /**
     * Gets the volume. If meaningless, it will be <b>null</b>.
     */
    public Double getVolume() {
        return volume;
    }

    public AliquotVolumeUnit getVolumeUnit() {
        return volumeUnit;
    }

    /**
     * Gets the concentration. If meaningless, it will be <b>null</b>.
     */
    public Double getConcentration() {
        return concentration;
    }

    public AliquotConcentrationUnit getConcentrationUnit() {
        return concentrationUnit;
    }

    public ProcessingOption getProcessingOption() {
        return processingOption;
    }

    public AliquotLocation getStorageLocation() {
        return storageLocation;
    }

    public StorageCondition getStorageCondition() {
        return storageCondition;
    }

    public Partner getPlannedUser() {
        return plannedUser;
    }

    public AliquotFitness getFitForUse() {
        return fitForUse;
    }

    public TransportCondition getTransportCondition() {
        return transportCondition;
    }

    public ReceptionState getReceptionState() {
        return receptionState;
    }

    public String getStatus() {
        return status;
    }

    public String getQualityFileName() {
        return qualityFileName;
    }

    /**
     * Creates an object that represents the value of the aliquot bean in chosen
     * fields. The fields which are chosen to display are indicated by the indexArray
     * parameter.
     */
    public String[] getValueArray(byte[] indexArray, int viewSize) {
        // get the values from the base class
        String[] valueArray = super.getValueArray(indexArray, viewSize);

        // put the values of the aliquot object into the valueArray
        if (indexArray[6] > 0)
            valueArray[indexArray[6]-1] = Util.truncateDate(creationDate);
        // Aliquot columns use indexArray slots 6 to 19 after the base slots 0 to 5, so indexArray
        // needs at least 20 entries. A positive slot is a 1-based column: indexArray[7] = 3 puts
        // the escaped storage location name into valueArray[2]. Zero or negative leaves the column
        // out.
        if (indexArray[7] > 0)
            valueArray[indexArray[7]-1] = escapeHtml(storageLocation.getVisibleName());
        if (indexArray[8] > 0)
            valueArray[indexArray[8]-1] = (plannedUser != null) ? escapeHtml(plannedUser.getVisibleName()) : "&nbsp;";
        if (indexArray[9] > 0)
            valueArray[indexArray[9]-1] = escapeHtml(fitForUse.getVisibleName());
        if (indexArray[10] > 0)
            valueArray[indexArray[10]-1] = escapeHtml(processingOption.getVisibleName());
        if (indexArray[11] > 0)
            valueArray[indexArray[11]-1] = escapeHtml(storageCondition.getVisibleName());
        if (indexArray[12] > 0)
            valueArray[indexArray[12]-1] = escapeHtml(transportCondition.getVisibleName());
        if (indexArray[13] > 0)
            valueArray[indexArray[13]-1] = escapeHtml(receptionState.getVisibleName());
        if (indexArray[14] > 0)
            valueArray[indexArray[14]-1] = Util.truncateDate(shipmentDate);
        if (indexArray[15] > 0)
            valueArray[indexArray[15]-1] = (status!=null) ? escapeHtml(status) : "&nbsp;";
        // Numbers go through Double.toString, so 2.5 shows as 2.5 and 10 as 10.0; digits need no
        // escaping.
        if (indexArray[16] > 0)
            valueArray[indexArray[16]-1] = (volume != null) ? volume.toString() : "&nbsp;";
        if (indexArray[17] > 0)
            valueArray[indexArray[17]-1] = (concentration != null) ? concentration.toString() : "&nbsp;";
        // The link calls a page-side showQuality function with the computed qualityName rather
        // than the stored file name; a null or empty file name yields &nbsp; instead.
        if (indexArray[18] > 0)
            valueArray[indexArray[18]-1] = (qualityFileName != null && !qualityFileName.equals("")) ?
                "<a href=\"javascript:showQuality('" + qualityName() +
                    "')\"><img border=\"0\" src=\"./images/down_10.gif\" alt=\"" +
                    escapeHtml(qualityFileName) + "\"></a>" : "&nbsp;";
        if (indexArray[19] > 0)
            valueArray[indexArray[19]-1] = escapeHtml(sample.getVisibleName());

        // Cells that no positive slot points at stay null in the returned array of length
        // viewSize; every positive slot must be at most viewSize.
        return valueArray;
    }

    /**
     * Replaces the five HTML-special characters with entities so values can sit in cell text and
     * in the alt attribute. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Other
     * characters are copied unchanged and null passes through as null.
     */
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
     * of the name is not checked, if it is correct, it belongs to the bean or the
     * bean base class.
     */
    public String getPropertyValue(String propertyName) {
        // Tests the names in order and falls through to Persistent.getPropertyValue, which returns
        // an empty string for a name it does not know either. Unlike getValueArray, values here
        // are not HTML-escaped. Absent numbers, quality file name and planned user become empty
        // strings.
        return (
                propertyName.equals("creationDate")?
                    Util.truncateDate(creationDate) :

                (propertyName.equals("storageLocation")?
                    storageLocation.getVisibleName() :

                (propertyName.equals("plannedUser")?
                    (plannedUser!=null?plannedUser.getVisibleName() : "") :

                (propertyName.equals("fitForUse")?
                    fitForUse.getVisibleName() :

                (propertyName.equals("processingOption")?
                    processingOption.getVisibleName() :

                (propertyName.equals("storageCondition")?
                    storageCondition.getVisibleName() :

                (propertyName.equals("transportCondition")?
                    transportCondition.getVisibleName() :

                (propertyName.equals("receptionState")?
                    receptionState.getVisibleName() :

                (propertyName.equals("shipmentDate")?
                    Util.truncateDate(shipmentDate) :

                (propertyName.equals("status")?
                    status :

                (propertyName.equals("volume")?
                    (volume != null? volume.toString() : "") :

                (propertyName.equals("concentration")?
                    (concentration != null ? concentration.toString() : "") :

                (propertyName.equals("qualityFileName")?
                    (qualityFileName != null? qualityFileName : "") :

                (propertyName.equals("sample")?
                    sample.getVisibleName() :

                super.getPropertyValue(propertyName) // other propertyName values

                ))))))))))))));
    }
    //------------------------------------------------------------------------------------------------

    /**
     * Get object stored by a correct propertyName in the bean. The 'Correctness'
     * of the name is discussed in the preceeding method.
     */
    public Object getPropertyObject(String propertyName) {
        // Uses the same name list as getPropertyValue but returns the field itself, null included;
        // unknown names reach Persistent.getPropertyObject, which returns null.
        return (
                propertyName.equals("creationDate")?
                    creationDate :

                (propertyName.equals("storageLocation")?
                    storageLocation :

                (propertyName.equals("plannedUser")?
                    plannedUser :

                (propertyName.equals("fitForUse")?
                    fitForUse :

                (propertyName.equals("processingOption")?
                    processingOption :

                (propertyName.equals("storageCondition")?
                    storageCondition :

                (propertyName.equals("transportCondition")?
                    transportCondition :

                (propertyName.equals("receptionState")?
                    receptionState :

                (propertyName.equals("shipmentDate")?
                    shipmentDate :

                (propertyName.equals("status")?
                    status :

                (propertyName.equals("volume")?
                    volume :

                (propertyName.equals("concentration")?
                    concentration :

                (propertyName.equals("qualityFileName")?
                    qualityFileName :

                (propertyName.equals("sample")?
                    sample :

                super.getPropertyObject(propertyName) // other propertyName values

                ))))))))))))));
    }
    //------------------------------------------------------------------------------------------------

    public void setCreationDate(Date date) {
        creationDate = date;
    }

    public void setShipmentDate(Date date) {
        shipmentDate = date;
    }

    public void setSample(Sample sample) {
        this.sample = sample;
    }

    public void setVolume(Double volume) {
        this.volume = volume;
    }

    public void setVolumeUnit(AliquotVolumeUnit volumeUnit) {
        this.volumeUnit = volumeUnit;
    }

    public void setConcentration(Double concentration) {
        this.concentration = concentration;
    }

    public void setConcentrationUnit(AliquotConcentrationUnit concentrationUnit) {
        this.concentrationUnit = concentrationUnit;
    }

    public void setProcessingOption(ProcessingOption processingOption) {
        this.processingOption = processingOption;
    }

    public void setStorageLocation(AliquotLocation storageLocation) {
        this.storageLocation = storageLocation;
    }

    public void setStorageCondition(StorageCondition storageCondition) {
        this.storageCondition = storageCondition;
    }

    public void setPlannedUser(Partner plannedUser) {
        this.plannedUser = plannedUser;
    }

    public void setFitForUse(AliquotFitness fitForUse) {
        this.fitForUse = fitForUse;
    }

    public void setTransportCondition(TransportCondition transportCondition) {
        this.transportCondition = transportCondition;
    }

    public void setReceptionState(ReceptionState receptionState) {
        this.receptionState = receptionState;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Setting null or an empty string makes the quality column show &nbsp; instead of a link.
     */
    public void setQualityFileName(String qualityFileName) {
        this.qualityFileName = qualityFileName;
    }
}
