package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A type of additional person data ({@link ExtPersonData}), with its description. The types 11 to
 * 17 are built in; further types are defined per installation.
 */
public class PersonDataType extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Boolean uniqueValue;
    private Integer dataTypeId;
    private Boolean fixedType;

    /**
     * createdBy, dateCreated and description have no fields in this class.
     */
    private static final String[] attributeNames = {"uniqueValue", "dataTypeId", "fixedType", "createdBy", "dateCreated", "description"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Only the description is required. The flags and dataTypeId may be null.
        checkRequired("description", getDescription());
    }

    public Boolean getUniqueValue() {
        return uniqueValue;
    }

    public void setUniqueValue(Boolean uniqueValue) {
        this.uniqueValue = uniqueValue;
    }

    public Integer getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Integer dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Boolean getFixedType() {
        return fixedType;
    }

    public void setFixedType(Boolean fixedType) {
        this.fixedType = fixedType;
    }

    /**
     * The name of a built-in type, e.g. "external GUID" for 11; "UNKNOWN" for any other id.
     */
    public static String getPersonDataTypeAsString(int personDataTypeId) {
        // Only 11, 12 and 14 to 17 have names. Every other value, 13 included, falls to the
        // default.
        switch (personDataTypeId) {
            case 11:
                return "external GUID";
            case 12:
                return "external user name";
            case 14:
                return "external person ID";
            case 15:
                return "external customer ID";
            case 16:
                return "enterprise ID";
            case 17:
                return "external employee number";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * As {@link #getPersonDataTypeAsString(int)}; "UNKNOWN" for null.
     */
    public static String getPersonDataTypeAsString(Integer personDataTypeId) {
        // Null is checked before unboxing, which would otherwise throw a NullPointerException.
        return personDataTypeId == null ? "UNKNOWN" : getPersonDataTypeAsString(personDataTypeId.intValue());
    }
}
