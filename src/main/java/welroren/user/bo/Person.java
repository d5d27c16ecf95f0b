/*
 * Holds a person's name, birth, e-mail and organization fields as the listed attributes, plus
 * three arrays of related objects (contacts, ID cards and orgs) that are set from outside and are
 * not among those names. validate requires only lastName, and getContact searches the contacts
 * array for the first entry of a given type.
 */
package welroren.user.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

import welroren.bo.Contact;
import welroren.bo.Org;

/**
 * A natural person: name, birth data, e-mail address and organization. The contacts, ID cards
 * and organizations of the person are loaded with it on request.
 */
public class Person extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private String lastName;
    private String firstName;
    private String email;
    private String organizationName;
    private String title;
    private String nationality;
    private String birthFamilyName;
    private Date birthDate;
    private String birthPlace;
    private String organizationUnit;
    /**
     * Null until set; getContact copes with both a null array and null elements in it.
     */
    private Contact[] contacts;
    /**
     * A Boolean, so besides true and false it is null when never set.
     */
    private Boolean emailAddressVerifd;
    private IdCard[] idCards;
    private Org[] orgs;
    private String middleName;
    private Long genderTypeId;

    /**
     * Lists the attributes in this order; dateCreated has no field in this class, and contacts,
     * idCards and orgs are absent from the list. PersonShadow appends this whole list after its
     * own five names.
     */
    private static final String[] attributeNames = {"lastName", "firstName", "email", "organizationName", "title", "nationality", "birthFamilyName", "birthDate", "birthPlace", "organizationUnit", "emailAddressVerifd", "middleName", "genderTypeId", "dateCreated"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Only lastName is checked; every other field, the e-mail address included, may be null.
     */
    @Override
    public void validate() throws LookupException {
        checkRequired("lastName", lastName);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getBirthFamilyName() {
        return birthFamilyName;
    }

    public void setBirthFamilyName(String birthFamilyName) {
        this.birthFamilyName = birthFamilyName;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(String organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    public Contact[] getContacts() {
        return contacts;
    }

    /**
     * @return the first loaded contact of that type (see {@link welroren.bo.ContactType}), or null
     */
    public Contact getContact(Long contactType) {
        // Walks the array in order and returns at the first match, so with contacts [null, A(type
        // 3), B(type 3)] a call with 3 returns A; a null array, a null contactType or no match
        // ends in null.
        if (contacts != null) {
            for (Contact contact : contacts) {
                // contactType is the receiver of equals, so a contact whose own type is null never
                // matches, and null elements are skipped rather than dereferenced.
                if (contact != null && contactType != null && contactType.equals(contact.getContactType())) {
                    return contact;
                }
            }
        }
        return null;
    }

    public void setContacts(Contact[] contacts) {
        this.contacts = contacts;
    }

    public Boolean getEmailAddressVerifd() {
        return emailAddressVerifd;
    }

    public void setEmailAddressVerifd(Boolean emailAddressVerifd) {
        this.emailAddressVerifd = emailAddressVerifd;
    }

    public IdCard[] getIdCards() {
        return idCards;
    }

    public void setIdCards(IdCard[] idCards) {
        this.idCards = idCards;
    }

    public Org[] getOrgs() {
        return orgs;
    }

    public void setOrgs(Org[] orgs) {
        this.orgs = orgs;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public Long getGenderTypeId() {
        return genderTypeId;
    }

    public void setGenderTypeId(Long genderTypeId) {
        this.genderTypeId = genderTypeId;
    }
}
