package samples.hibernate;

/**
 * Base class of the beans of the metadata tables (person_fields, sample_fields,
 * aliquot_fields): each row names a field, a property of the level's bean, that the
 * aliquot search offers at that level.
 */
public abstract class MetaData {

    private Long id;
    private String fieldName;

    public Long getId() {
        return id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
