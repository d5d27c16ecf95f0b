/*
 * Holds one user id's profile as a single row. The row has personal, contact and address values,
 * most of them paired with a Long visibility code in a separate field, plus four Boolean
 * verification flags. Two further values, secSignId and userName, are kept on the object but not
 * listed by defAttributes. validate requires only userIdId, so any other field may be null, and
 * the name builders guard each part. getDisplayString and getCommonName derive names from the name
 * fields, setPublicAndVerfiedDefaultValues resets every visibility code and flag at once, and
 * getNullableAttibutes names the personal values to empty.
 */
package welroren.user.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

import welroren.mobile.bo.SecSignID;

/**
 * The profile of a user id: name, contact and address data, each with the visibility the user
 * chose for it (a {@link VisibilityType} code), and the verification flags.
 */
public class IdProfile extends Entity implements ProfileData {

    private static final long serialVersionUID = 20250101001L;

    private String emailAddress;
    private String firstName;
    private String lastName;
    /**
     * The only value validate requires; it ties the profile to its user id.
     */
    private Long userIdId;
    private String language;
    private String title;
    private String mobilPhoneNr;
    private String address1;
    private String department;
    private String city;
    private String zipCode;
    private String country;
    private String companyName;
    private String state;
    /**
     * emailAddressVerifd, mobilPhoneNrVerifd, landlineNrVerifd and identityVerified are Boolean
     * objects and may be null. setPublicAndVerfiedDefaultValues sets all four to FALSE.
     */
    private Boolean emailAddressVerifd;
    private String address2;
    private String middleName;
    private String userPrincipalName;
    private String salutation;
    private String adObjectGUID;
    private String adObjectSid;
    /**
     * java.util.Date is mutable, and the getter returns the stored object itself, not a copy.
     */
    private Date birthDate;
    /**
     * bbsExportDate1 and bbsExportDate2 are stored, but setPublicAndVerfiedDefaultValues does not
     * touch them and getNullableAttibutes does not list them.
     */
    private Date bbsExportDate1;
    private Date bbsExportDate2;
    private Long extLdapDirId;
    private String birthPlace;
    private String birthCountry;
    private String landlineNr;
    private String co;
    private String position;
    private Boolean mobilPhoneNrVerifd;
    private String nationality;
    private String nobilityTitle;
    private String mailSalutation;
    private String attrAddition1;
    private String attrAddition2;
    /**
     * Each Long from here to adObjectSidVisib, together with prfVisibility, holds a VisibilityType
     * code. None is required by validate. setPublicAndVerfiedDefaultValues overwrites all 31 of
     * them with PUBLIC.
     */
    private Long salutationVisi;
    private Long titleVisib;
    private Long nobiliTitVisib;
    private Long firstNameVisib;
    private Long middleNameVisi;
    private Long lastNameVisib;
    private Long birthDateVisib;
    private Long birthPlaceVisi;
    private Long birthCntryVisi;
    private Long nationltyVisib;
    private Long emailAddrVisib;
    private Long languageVisib;
    private Long mbilPhnNrVisi;
    private Long landlineNrVisi;
    /**
     * Raw bytes, stored as given. The getter and setter pass the same array object, so a caller
     * that changes the array changes the profile too. getNullableAttibutes lists it.
     */
    private byte[] annotation;
    private Long positionVisib;
    private Long departmentVisi;
    private Long companyNamVisi;
    private Long mailSalutVisib;
    private Long coVisibility;
    private Long attrAddt1Visi;
    private Long attrAddt2Visi;
    private Long address1Visib;
    private Long address2Visib;
    private Long cityVisibility;
    private Long zipCodeVisib;
    private Long stateVisib;
    private Long countryVisib;
    private Long upnVisibility;
    private Long adObjectGUIDVisib;
    private Long adObjectSidVisib;
    /**
     * Not paired with a single data field; setPublicAndVerfiedDefaultValues sets it first, like
     * the others.
     */
    private Long prfVisibility;
    private Boolean identityVerified;
    private Boolean landlineNrVerifd;
    /**
     * Stored with the row, but it has no visibility field and getNullableAttibutes does not list
     * it.
     */
    private String iban;

    /** Set by the lookups, not stored with this row. */
    private SecSignID secSignId;
    /**
     * Backs the ProfileData user name. Like secSignId, it is not among the names defAttributes
     * returns, unlike every other field.
     */
    private String userName;

    /**
     * Names every declared field except secSignId and userName, with the two export dates at the
     * end although they are declared earlier. defAttributes returns this static array itself, not
     * a copy.
     */
    private static final String[] attributeNames = {"emailAddress", "firstName", "lastName", "userIdId", "language", "title", "mobilPhoneNr", "address1", "department", "city", "zipCode", "country", "companyName", "state", "emailAddressVerifd", "address2", "middleName", "userPrincipalName", "salutation", "adObjectGUID", "adObjectSid", "birthDate", "extLdapDirId", "birthPlace", "birthCountry", "landlineNr", "co", "position", "mobilPhoneNrVerifd", "nationality", "nobilityTitle", "mailSalutation", "attrAddition1", "attrAddition2", "salutationVisi", "titleVisib", "nobiliTitVisib", "firstNameVisib", "middleNameVisi", "lastNameVisib", "birthDateVisib", "birthPlaceVisi", "birthCntryVisi", "nationltyVisib", "emailAddrVisib", "languageVisib", "mbilPhnNrVisi", "landlineNrVisi", "annotation", "positionVisib", "departmentVisi", "companyNamVisi", "mailSalutVisib", "coVisibility", "attrAddt1Visi", "attrAddt2Visi", "address1Visib", "address2Visib", "cityVisibility", "zipCodeVisib", "stateVisib", "countryVisib", "upnVisibility", "adObjectGUIDVisib", "adObjectSidVisib", "prfVisibility", "identityVerified", "landlineNrVerifd", "iban", "bbsExportDate1", "bbsExportDate2"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Only userIdId is required; names, e-mail and every visibility code may stay null.
        checkRequired("userIdId", userIdId);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * The e-mail address feeds the fallback of getDisplayString; it is stored untrimmed and
     * trimmed only there.
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * The name to show for the identity: first and last name, or the email address when both
     * are empty; an empty string when none of them is set.
     */
    public String getDisplayString() {
        // Builds the result piece by piece. Each part is trimmed as it is read, so the stored
        // values keep their spaces.
        StringBuilder sb = new StringBuilder();
        // A blank value counts as missing: a first name of spaces only is skipped, and a kept one
        // is trimmed.
        if (firstName != null && !firstName.trim().isEmpty()) {
            sb.append(firstName.trim());
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            // The space is added only when a first name is already there, so a lone last name gets
            // no leading blank.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(lastName.trim());
        }
        // The e-mail fallback runs only when no name part was added. The address is trimmed but
        // not checked for blank, so an e-mail of spaces yields an empty string. Trace: first name
        // " Ann " with no last name gives "Ann"; both names blank with an e-mail set gives the
        // trimmed e-mail.
        if (sb.length() == 0 && emailAddress != null) {
            sb.append(emailAddress.trim());
        }
        // Never null: with nothing set, the result is the empty string.
        return sb.toString();
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The personal data attributes, the ones emptied when the data of an identity is deleted.
     */
    public static String[] getNullableAttibutes() {
        // Builds a new array on each call, so a caller may change it without affecting later
        // calls. Its 28 names leave out first and last name, userIdId, language, extLdapDirId,
        // iban, the export dates, every visibility code and every verification flag.
        return new String[] {"emailAddress", "title", "mobilPhoneNr", "address1", "address2", "department", "city",
                "zipCode", "country", "companyName", "state", "middleName", "userPrincipalName", "salutation",
                "adObjectGUID", "adObjectSid", "birthDate", "birthPlace", "birthCountry", "landlineNr", "co", "position",
                "nationality", "nobilityTitle", "mailSalutation", "attrAddition1", "attrAddition2", "annotation"};
    }

    /**
     * The title of the identity (the title of a certificate subject); the same as {@link #getTitle()}.
     */
    public String getIdName() {
        // Returns title, not a name field, so it is null whenever title is.
        return getTitle();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMobilPhoneNr() {
        return mobilPhoneNr;
    }

    public void setMobilPhoneNr(String mobilPhoneNr) {
        this.mobilPhoneNr = mobilPhoneNr;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Boolean getEmailAddressVerifd() {
        return emailAddressVerifd;
    }

    public void setEmailAddressVerifd(Boolean emailAddressVerifd) {
        this.emailAddressVerifd = emailAddressVerifd;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getAdObjectGUID() {
        return adObjectGUID;
    }

    public void setAdObjectGUID(String adObjectGUID) {
        this.adObjectGUID = adObjectGUID;
    }

    public String getAdObjectSid() {
        return adObjectSid;
    }

    public void setAdObjectSid(String adObjectSid) {
        this.adObjectSid = adObjectSid;
    }

    public SecSignID getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(SecSignID secSignId) {
        this.secSignId = secSignId;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public Long getExtLdapDirId() {
        return extLdapDirId;
    }

    public void setExtLdapDirId(Long extLdapDirId) {
        this.extLdapDirId = extLdapDirId;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public void setBirthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
    }

    public String getLandlineNr() {
        return landlineNr;
    }

    public void setLandlineNr(String landlineNr) {
        this.landlineNr = landlineNr;
    }

    public String getCo() {
        return co;
    }

    public void setCo(String co) {
        this.co = co;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Boolean getMobilPhoneNrVerifd() {
        return mobilPhoneNrVerifd;
    }

    public void setMobilPhoneNrVerifd(Boolean mobilPhoneNrVerifd) {
        this.mobilPhoneNrVerifd = mobilPhoneNrVerifd;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getNobilityTitle() {
        return nobilityTitle;
    }

    public void setNobilityTitle(String nobilityTitle) {
        this.nobilityTitle = nobilityTitle;
    }

    public String getMailSalutation() {
        return mailSalutation;
    }

    public void setMailSalutation(String mailSalutation) {
        this.mailSalutation = mailSalutation;
    }

    public String getAttrAddition1() {
        return attrAddition1;
    }

    public void setAttrAddition1(String attrAddition1) {
        this.attrAddition1 = attrAddition1;
    }

    public String getAttrAddition2() {
        return attrAddition2;
    }

    public void setAttrAddition2(String attrAddition2) {
        this.attrAddition2 = attrAddition2;
    }

    public Long getSalutationVisi() {
        return salutationVisi;
    }

    public void setSalutationVisi(Long salutationVisi) {
        this.salutationVisi = salutationVisi;
    }

    public Long getTitleVisib() {
        return titleVisib;
    }

    public void setTitleVisib(Long titleVisib) {
        this.titleVisib = titleVisib;
    }

    public Long getNobiliTitVisib() {
        return nobiliTitVisib;
    }

    public void setNobiliTitVisib(Long nobiliTitVisib) {
        this.nobiliTitVisib = nobiliTitVisib;
    }

    public Long getFirstNameVisib() {
        return firstNameVisib;
    }

    public void setFirstNameVisib(Long firstNameVisib) {
        this.firstNameVisib = firstNameVisib;
    }

    public Long getMiddleNameVisi() {
        return middleNameVisi;
    }

    public void setMiddleNameVisi(Long middleNameVisi) {
        this.middleNameVisi = middleNameVisi;
    }

    public Long getLastNameVisib() {
        return lastNameVisib;
    }

    public void setLastNameVisib(Long lastNameVisib) {
        this.lastNameVisib = lastNameVisib;
    }

    public Long getBirthDateVisib() {
        return birthDateVisib;
    }

    public void setBirthDateVisib(Long birthDateVisib) {
        this.birthDateVisib = birthDateVisib;
    }

    public Long getBirthPlaceVisi() {
        return birthPlaceVisi;
    }

    public void setBirthPlaceVisi(Long birthPlaceVisi) {
        this.birthPlaceVisi = birthPlaceVisi;
    }

    public Long getBirthCntryVisi() {
        return birthCntryVisi;
    }

    public void setBirthCntryVisi(Long birthCntryVisi) {
        this.birthCntryVisi = birthCntryVisi;
    }

    public Long getNationltyVisib() {
        return nationltyVisib;
    }

    public void setNationltyVisib(Long nationltyVisib) {
        this.nationltyVisib = nationltyVisib;
    }

    public Long getEmailAddrVisib() {
        return emailAddrVisib;
    }

    public void setEmailAddrVisib(Long emailAddrVisib) {
        this.emailAddrVisib = emailAddrVisib;
    }

    public Long getLanguageVisib() {
        return languageVisib;
    }

    public void setLanguageVisib(Long languageVisib) {
        this.languageVisib = languageVisib;
    }

    public Long getMbilPhnNrVisi() {
        return mbilPhnNrVisi;
    }

    public void setMbilPhnNrVisi(Long mbilPhnNrVisi) {
        this.mbilPhnNrVisi = mbilPhnNrVisi;
    }

    public Long getLandlineNrVisi() {
        return landlineNrVisi;
    }

    public void setLandlineNrVisi(Long landlineNrVisi) {
        this.landlineNrVisi = landlineNrVisi;
    }

    public byte[] getAnnotation() {
        return annotation;
    }

    public void setAnnotation(byte[] annotation) {
        this.annotation = annotation;
    }

    public Long getPositionVisib() {
        return positionVisib;
    }

    public void setPositionVisib(Long positionVisib) {
        this.positionVisib = positionVisib;
    }

    public Long getDepartmentVisi() {
        return departmentVisi;
    }

    public void setDepartmentVisi(Long departmentVisi) {
        this.departmentVisi = departmentVisi;
    }

    public Long getCompanyNamVisi() {
        return companyNamVisi;
    }

    public void setCompanyNamVisi(Long companyNamVisi) {
        this.companyNamVisi = companyNamVisi;
    }

    public Long getMailSalutVisib() {
        return mailSalutVisib;
    }

    public void setMailSalutVisib(Long mailSalutVisib) {
        this.mailSalutVisib = mailSalutVisib;
    }

    public Long getCoVisibility() {
        return coVisibility;
    }

    public void setCoVisibility(Long coVisibility) {
        this.coVisibility = coVisibility;
    }

    public Long getAttrAddt1Visi() {
        return attrAddt1Visi;
    }

    public void setAttrAddt1Visi(Long attrAddt1Visi) {
        this.attrAddt1Visi = attrAddt1Visi;
    }

    public Long getAttrAddt2Visi() {
        return attrAddt2Visi;
    }

    public void setAttrAddt2Visi(Long attrAddt2Visi) {
        this.attrAddt2Visi = attrAddt2Visi;
    }

    public Long getAddress1Visib() {
        return address1Visib;
    }

    public void setAddress1Visib(Long address1Visib) {
        this.address1Visib = address1Visib;
    }

    public Long getAddress2Visib() {
        return address2Visib;
    }

    public void setAddress2Visib(Long address2Visib) {
        this.address2Visib = address2Visib;
    }

    public Long getCityVisibility() {
        return cityVisibility;
    }

    public void setCityVisibility(Long cityVisibility) {
        this.cityVisibility = cityVisibility;
    }

    public Long getZipCodeVisib() {
        return zipCodeVisib;
    }

    public void setZipCodeVisib(Long zipCodeVisib) {
        this.zipCodeVisib = zipCodeVisib;
    }

    public Long getStateVisib() {
        return stateVisib;
    }

    public void setStateVisib(Long stateVisib) {
        this.stateVisib = stateVisib;
    }

    public Long getCountryVisib() {
        return countryVisib;
    }

    public void setCountryVisib(Long countryVisib) {
        this.countryVisib = countryVisib;
    }

    public Long getUpnVisibility() {
        return upnVisibility;
    }

    public void setUpnVisibility(Long upnVisibility) {
        this.upnVisibility = upnVisibility;
    }

    public Long getAdObjectGUIDVisib() {
        return adObjectGUIDVisib;
    }

    public void setAdObjectGUIDVisib(Long adObjectGUIDVisib) {
        this.adObjectGUIDVisib = adObjectGUIDVisib;
    }

    public Long getAdObjectSidVisib() {
        return adObjectSidVisib;
    }

    public void setAdObjectSidVisib(Long adObjectSidVisib) {
        this.adObjectSidVisib = adObjectSidVisib;
    }

    public Long getPrfVisibility() {
        return prfVisibility;
    }

    public void setPrfVisibility(Long prfVisibility) {
        this.prfVisibility = prfVisibility;
    }

    public Boolean getIdentityVerified() {
        return identityVerified;
    }

    public void setIdentityVerified(Boolean identityVerified) {
        this.identityVerified = identityVerified;
    }

    public Boolean getLandlineNrVerifd() {
        return landlineNrVerifd;
    }

    public void setLandlineNrVerifd(Boolean landlineNrVerifd) {
        this.landlineNrVerifd = landlineNrVerifd;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    /**
     * Part of ProfileData; it reads the field that defAttributes does not list.
     */
    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The same as {@link #getMobilPhoneNr()}.
     */
    @Override
    public String getMobilePhoneNr() {
        return mobilPhoneNr;
    }

    /**
     * Writes mobilPhoneNr, the same field setMobilPhoneNr writes, so the two setters are
     * interchangeable and the later call wins. Only mobilPhoneNr is a stored attribute name.
     */
    @Override
    public void setMobilePhoneNr(String mobilePhoneNr) {
        this.mobilPhoneNr = mobilePhoneNr;
    }

    /**
     * First, middle and last name, joined by single spaces; the parts that are not set are left
     * out. Null when none is set.
     */
    public String getCommonName() {
        StringBuilder sb = new StringBuilder();
        // The order is fixed as first, middle, last. Each part is kept only when it is neither
        // null nor blank, and it is trimmed.
        for (String part : new String[] {firstName, middleName, lastName}) {
            if (part != null && !part.trim().isEmpty()) {
                // A space goes only between kept parts. First "Ann", middle "  " and last " Lee"
                // give "Ann Lee", with no double space for the blank middle name.
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part.trim());
            }
        }
        // Unlike getDisplayString, there is no e-mail fallback, so a profile with only an e-mail
        // address has no common name.
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Makes the profile and every field of it public and marks the e-mail address, the phone
     * numbers and the identity as not verified.
     */
    public void setPublicAndVerfiedDefaultValues() {
        // Overwrites any visibility stored before, so call it before applying a user's own
        // choices, not after. It touches no data value, userIdId included, and since each
        // assignment is independent their order has no effect.
        prfVisibility = VisibilityType.PUBLIC;
        salutationVisi = VisibilityType.PUBLIC;
        titleVisib = VisibilityType.PUBLIC;
        nobiliTitVisib = VisibilityType.PUBLIC;
        firstNameVisib = VisibilityType.PUBLIC;
        middleNameVisi = VisibilityType.PUBLIC;
        lastNameVisib = VisibilityType.PUBLIC;
        birthDateVisib = VisibilityType.PUBLIC;
        birthPlaceVisi = VisibilityType.PUBLIC;
        birthCntryVisi = VisibilityType.PUBLIC;
        nationltyVisib = VisibilityType.PUBLIC;
        emailAddrVisib = VisibilityType.PUBLIC;
        languageVisib = VisibilityType.PUBLIC;
        mbilPhnNrVisi = VisibilityType.PUBLIC;
        landlineNrVisi = VisibilityType.PUBLIC;
        positionVisib = VisibilityType.PUBLIC;
        departmentVisi = VisibilityType.PUBLIC;
        companyNamVisi = VisibilityType.PUBLIC;
        mailSalutVisib = VisibilityType.PUBLIC;
        coVisibility = VisibilityType.PUBLIC;
        attrAddt1Visi = VisibilityType.PUBLIC;
        attrAddt2Visi = VisibilityType.PUBLIC;
        address1Visib = VisibilityType.PUBLIC;
        address2Visib = VisibilityType.PUBLIC;
        cityVisibility = VisibilityType.PUBLIC;
        zipCodeVisib = VisibilityType.PUBLIC;
        stateVisib = VisibilityType.PUBLIC;
        countryVisib = VisibilityType.PUBLIC;
        // The visibility codes of the user principal name and directory fields are reset as well,
        // even when those values are null.
        upnVisibility = VisibilityType.PUBLIC;
        adObjectGUIDVisib = VisibilityType.PUBLIC;
        adObjectSidVisib = VisibilityType.PUBLIC;
        // FALSE rather than null, so each of the four flags then holds a definite value.
        emailAddressVerifd = Boolean.FALSE;
        mobilPhoneNrVerifd = Boolean.FALSE;
        landlineNrVerifd = Boolean.FALSE;
        identityVerified = Boolean.FALSE;
    }

    public Date getBbsExportDate1() {
        return bbsExportDate1;
    }

    public void setBbsExportDate1(Date bbsExportDate1) {
        this.bbsExportDate1 = bbsExportDate1;
    }

    public Date getBbsExportDate2() {
        return bbsExportDate2;
    }

    public void setBbsExportDate2(Date bbsExportDate2) {
        this.bbsExportDate2 = bbsExportDate2;
    }
}
