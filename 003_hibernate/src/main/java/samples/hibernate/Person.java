/*
 * Holds one person record on top of the Persistent base fields. These include a birth date, lookup
 * links for sex, ethnicity, disease status and source, free-text memos, two dated BMI and two
 * dated WHR readings, and lists of samples and relations. getPropertyValue and getPropertyObject
 * resolve a property name against these fields first and defer to the Persistent versions for any
 * other name. They return text or the stored object respectively. No getValueArray override exists
 * here, so a display row built from a person holds only the base columns.
 */
package samples.hibernate;

import assays.com.Util;

import java.util.Date;
import java.util.List;

/**
 * Java bean class of the person database table.
 * <br>
 */
public class Person extends Persistent {

    /**
     * Stored as a full date; getPropertyValue formats it with Util.truncateDate.
     */
    private Date      age;
    private Sex       sex;
    private Ethnicity ethnicity;
    private String    ethnicityMemo;
    private DiseaseStatus diseaseStatus;
    private String    diseaseMemo;
    private PersonSource personSource;

    /**
     * Each BMI or WHR reading pairs a Double with a date. getPropertyValue shows the number with
     * Double.toString and only the year part of the date via Util.getYear, giving an empty string
     * for whichever is null.
     */
    private Date      yearOfBMI1;
    private Double    BMI1;
    private Date      yearOfBMI2;
    private Double    BMI2;
    private Date      yearOfWHR1;
    private Double    WHR1;
    private Date      yearOfWHR2;
    private Double    WHR2;

    /**
     * Returned only by getSamples; neither name lookup covers it, so getPropertyObject("samples")
     * falls through to Persistent and yields null.
     */
    private List samples;
    /**
     * Reachable by name only through getPropertyObject; getPropertyValue("relations1") falls
     * through to Persistent and returns an empty string.
     */
    private List relations1;

    public Date getAge() {
        return age;
    }

    public Sex getSex() {
        return sex;
    }

    public DiseaseStatus getDiseaseStatus() {
        return diseaseStatus;
    }

    public String getDiseaseMemo() {
        return diseaseMemo;
    }

    public Ethnicity getEthnicity() {
        return ethnicity;
    }

    public String getEthnicityMemo() {
        return ethnicityMemo;
    }

    public PersonSource getPersonSource() {
        return personSource;
    }

    public Date getYearOfBMI1() {
        return yearOfBMI1;
    }

    public Double getBMI1() {
        return BMI1;
    }

    public Date getYearOfBMI2() {
        return yearOfBMI2;
    }

    public Double getBMI2() {
        return BMI2;
    }

    public Date getYearOfWHR1() {
        return yearOfWHR1;
    }

    public Double getWHR1() {
        return WHR1;
    }

    public Date getYearOfWHR2() {
        return yearOfWHR2;
    }

    public Double getWHR2() {
        return WHR2;
    }

    public List getSamples() {
        return samples;
    }

    public List getRelations1() {
        return relations1;
    }
//------------------------------------------------------------------------------------

    /**
     * Get the string value of a correct propertyName in the bean. Correctness
     * of the name is not checked.
     */
    public String getPropertyValue(String propertyName) {
        // Lookups for diseaseStatus, sex, ethnicity and personSource call getVisibleName directly,
        // so those links must be set before their names are requested. Memos are returned as
        // stored, possibly null. For example, with BMI1 = 24.5 the name BMI1 gives 24.5, and
        // yearOfBMI1 gives only the year of its date. Unknown names reach Persistent, which
        // returns an empty string.
        return (
                propertyName.equals("age")?
                    Util.truncateDate(age) :

                (propertyName.equals("diseaseStatus")?
                    diseaseStatus.getVisibleName() :

                (propertyName.equals("diseaseMemo")?
                    diseaseMemo :

                (propertyName.equals("sex")?
                    sex.getVisibleName() :

                (propertyName.equals("ethnicity")?
                    ethnicity.getVisibleName() :

                (propertyName.equals("ethnicityMemo")?
                    ethnicityMemo :

                (propertyName.equals("personSource")?
                    personSource.getVisibleName() :

                (propertyName.equals("WHR1")?
                     (WHR1 != null? WHR1.toString() : "") :

                (propertyName.equals("yearOfWHR1")?
                     (yearOfWHR1 != null? Util.getYear(yearOfWHR1) : "") :

                (propertyName.equals("WHR2")?
                     (WHR2 != null? WHR2.toString() : "") :

                (propertyName.equals("yearOfWHR2")?
                     (yearOfWHR2 != null? Util.getYear(yearOfWHR2) : "") :

                (propertyName.equals("BMI1")?
                     (BMI1 != null? BMI1.toString() : "") :

                (propertyName.equals("yearOfBMI1")?
                     (yearOfBMI1 != null? Util.getYear(yearOfBMI1) : "") :

                (propertyName.equals("BMI2")?
                     (BMI2 != null? BMI2.toString() : "") :

                (propertyName.equals("yearOfBMI2")?
                     (yearOfBMI2 != null? Util.getYear(yearOfBMI2) : "") :

                super.getPropertyValue(propertyName) // other propertyName values

                )))))))))))))));
    }
    //----------------------------------------------------------------------------------

    /**
     * Get object stored by a correct propertyName in the bean. The 'Correctness'
     * of the name is discussed in the preceeding method.
     */
    public Object getPropertyObject(String propertyName) {
        // Returns the raw field for each listed name, including relations1, or whatever
        // Persistent.getPropertyObject returns, which is null for an unknown name.
        return (
                propertyName.equals("age")?
                    age :

                (propertyName.equals("diseaseStatus")?
                    diseaseStatus :

                (propertyName.equals("diseaseMemo")?
                    diseaseMemo :

                (propertyName.equals("sex")?
                    sex :

                (propertyName.equals("ethnicity")?
                    ethnicity :

                (propertyName.equals("ethnicityMemo")?
                    ethnicityMemo :

                (propertyName.equals("personSource")?
                    personSource :

                (propertyName.equals("WHR1")?
                     WHR1 :

                (propertyName.equals("yearOfWHR1")?
                     yearOfWHR1 :

                (propertyName.equals("WHR2")?
                     WHR2 :

                (propertyName.equals("yearOfWHR2")?
                     yearOfWHR2 :

                (propertyName.equals("BMI1")?
                     BMI1 :

                (propertyName.equals("yearOfBMI1")?
                     yearOfBMI1 :

                (propertyName.equals("BMI2")?
                     BMI2 :

                (propertyName.equals("yearOfBMI2")?
                     yearOfBMI2 :

                   (propertyName.equals("relations1")?
                        relations1 :

                        super.getPropertyObject(propertyName)

                ))))))))))))))));
    }
    //----------------------------------------------------------------------------------

    /**
     * Sets the exact age of a person
     */
    public void setAge(Date age) {
        // The date is kept as given; no age in years is computed from it here.
        this.age = age;
    }
//----------------------------------------------------------------------------------

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public void setDiseaseStatus(DiseaseStatus s) {
        diseaseStatus = s;
    }

    public void setDiseaseMemo(String memo) {
        diseaseMemo = memo;
    }

    /**
     * Sets the person ethnicity information
     */
    public void setEthnicity(Ethnicity ethnicity) {
        this.ethnicity = ethnicity;
    }

    /**
     * Sets the person ethnicity memo information
     */
    public void setEthnicityMemo(String memo) {
        ethnicityMemo = memo;
    }

    public void setPersonSource(PersonSource ps) {
        personSource = ps;
    }

    public void setYearOfBMI1(Date year) {
        yearOfBMI1 = year;
    }

    public void setBMI1(Double bmi) {
        BMI1 = bmi;
    }

    public void setYearOfBMI2(Date year) {
        yearOfBMI2 = year;
    }

    public void setBMI2(Double bmi) {
        BMI2 = bmi;
    }

    public void setYearOfWHR1(Date year) {
        yearOfWHR1 = year;
    }

    public void setWHR1(Double whr) {
        WHR1 = whr;
    }

    public void setYearOfWHR2(Date year) {
        yearOfWHR2 = year;
    }

    public void setWHR2(Double whr) {
        WHR2 = whr;
    }

    /**
     * The list reference is stored as given, so later changes by the caller show through
     * getSamples.
     */
    public void setSamples(List samples) {
        this.samples = samples;
    }

    public void setRelations1(List relations1) {
        this.relations1 = relations1;
    }
}
