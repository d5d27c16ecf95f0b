package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * An additional piece of data of a person (e.g. an external customer id), typed by a
 * {@link PersonDataType}. The name of the type is carried along for display, not stored.
 */
public class ExtPersonData extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private String content;
    private Long personDataTypeId;
    private String personDataTypeName;
    private Long personId;

    /**
     * createdBy and dateCreated are listed without fields here. ExtPersDatShadow puts its own
     * names ahead of this list.
     */
    private static final String[] attributeNames = {"content", "personDataTypeId", "personId", "createdBy", "dateCreated"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // content is not required, so an entry may have null or empty content.
        checkRequired("personId", personId);
        checkRequired("personDataTypeId", personDataTypeId);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getPersonDataTypeId() {
        return personDataTypeId;
    }

    public void setPersonDataTypeId(Long personDataTypeId) {
        this.personDataTypeId = personDataTypeId;
    }

    public String getPersonDataTypeName() {
        return personDataTypeName;
    }

    public void setPersonDataTypeName(String personDataTypeName) {
        this.personDataTypeName = personDataTypeName;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }
}
