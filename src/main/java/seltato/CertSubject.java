/*
 * Resolves the subject fields of a certificate request from a certificate profile and
 * caller-supplied values, then builds a distinguished name from them. The main constructor treats
 * all twelve fields the same way: the profile's mode decides whether a field is dropped, optional
 * or mandatory, and a profile value replaces the caller's value. The second constructor feeds the
 * main one from an identity profile. buildSubjectDn reads the resolved fields afterwards; title
 * and user principal name are resolved but not written into the name.
 */
package seltato;

import java.text.ParseException;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.user.bo.IdProfile;

/**
 * Holds resolved values only: every field is assigned once in the constructor and there are no
 * setters, so a different profile or input needs a new instance.
 */
public class CertSubject {
  private String givenName;
  
  private String surname;
  
  /**
   * Resolved like the other fields but has no getter, and buildSubjectDn does not write it.
   */
  private String title;
  
  private String country;
  
  private String state;
  
  private String locality;
  
  private String streetAddress;
  
  private String postalCode;
  
  private String organization;
  
  private String organizationalUnit;
  
  private String email;
  
  /**
   * Read only through getUserPrincipalName; buildSubjectDn does not add it to the distinguished
   * name.
   */
  private String userPrincipalName;
  
  /**
   * Parameter order differs from resolution order: fields are resolved as given name, surname,
   * title, country, state, locality, street address, postal code, organization, organizational
   * unit, e-mail, user principal name. The first mandatory field left empty throws ParseException
   * with error offset 0, so no object is produced and later fields are never examined. A mode
   * other than 1 and 3 makes the field optional, and the resolved value is kept even if null or
   * empty. Example: mode 3, empty profile value, caller "Ann" gives "Ann"; profile "Dr" with
   * caller "Ann" gives "Dr"; both empty throws.
   */
  public CertSubject(CertProfile certProfile, String givenName, String surname, String title, String organization, String organizationalUnit, String country, String state, String locality, String postalCode, String streetAddress, String email, String upn) throws ParseException {
    // Mode 1: the field is left out; mode 3: the field is mandatory.
    // A value set in the profile takes precedence over the caller's value.
    int mandatoryLevel = certProfile.getGivenNameMode().intValue();
    // Mode 1 sets null whatever either input holds, so a dropped field never reaches the
    // distinguished name.
    if (mandatoryLevel == 1) {
      this.givenName = null;
    } else {
      String profileValue = certProfile.getGivenNameValue();
      // An empty profile value counts as unset and lets the caller's value through.
      if (StringUtils.isNotEmpty(profileValue)) {
        this.givenName = profileValue;
      } else {
        this.givenName = givenName;
      } 
      // Checked after the fallback, so mode 3 fails only when both the profile and the caller
      // leave the value empty.
      if (StringUtils.isEmpty(this.givenName) && 3 == mandatoryLevel)
        throw new ParseException("The subject's given name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0); 
    } 
    // The same drop, prefer-profile, then mandatory-check sequence repeats for each remaining
    // field; only the profile getters and the error message change.
    mandatoryLevel = certProfile.getSurnameMode().intValue();
    if (mandatoryLevel == 1) {
      this.surname = null;
    } else {
      String profileValue = certProfile.getSurnameValue();
      if (StringUtils.isNotEmpty(profileValue)) {
        this.surname = profileValue;
      } else {
        this.surname = surname;
      } 
      if (StringUtils.isEmpty(this.surname) && 3 == mandatoryLevel)
        throw new ParseException("The subject's surname is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0); 
    } 
    mandatoryLevel = certProfile.getTitleMode().intValue();
    if (mandatoryLevel == 1) {
      this.title = null;
    } else {
      String profileValue = certProfile.getTitleValue();
      if (StringUtils.isNotEmpty(profileValue)) {
        this.title = profileValue;
      } else {
        this.title = title;
      } 
      if (StringUtils.isEmpty(this.title) && 3 == mandatoryLevel)
        throw new ParseException("The subject's title is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0); 
    } 
    mandatoryLevel = certProfile.getCountryMode().intValue();
    if (mandatoryLevel == 1) {
      this.country = null;
    } else {
      String profileValue = certProfile.getCountryValue();
      if (StringUtils.isNotEmpty(profileValue)) {
        this.country = profileValue;
      } else {
        this.country = country;
      } 
      if (StringUtils.isEmpty(this.country) && 3 == mandatoryLevel)
        throw new ParseException("The subject's country name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0); 
    } 
    mandatoryLevel = certProfile.getStateMode().intValue();
    if (mandatoryLevel == 1) {
      this.state = null;
    } else {
      String profileValue = certProfile.getStateValue();
      if (StringUtils.isNotEmpty(profileValue)) {
        this.state = profileValue;
      } else {
        this.state = state;
      } 
      if (StringUtils.isEmpty(this.state) && 3 == mandatoryLevel)
        throw new ParseException("The subject's state or province is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0); 
    } 
    mandatoryLevel = certProfile.getLocalityMode().intValue();
    if (mandatoryLevel == 1) {
      this.locality = null;
    } else {
      String profileValue = certProfile.getLocalityValue();
      if (StringUtils.isNotEmpty(profileValue)) {
        this.locality = profileValue;
      } else {
        this.locality = locality;
      } 
      if (StringUtils.isEmpty(this.locality) && 3 == mandatoryLevel)
        throw new ParseException("The subject's locality name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0); 
    } 
    mandatoryLevel = certProfile.getStreetAddressMode().intValue();
    if (mandatoryLevel == 1) {
      this.streetAddress = null;
    } else {
      String profileValue = certProfile.getStreetAddressValue();
      if (StringUtils.isNotEmpty(profileValue)) {
        this.streetAddress = profileValue;
      } else {
        this.streetAddress = streetAddress;
      } 
      if (StringUtils.isEmpty(this.streetAddress) && 3 == mandatoryLevel)
        throw new ParseException("The subject's street address is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0); 
    } 
    mandatoryLevel = certProfile.getPostalCodeMode().intValue();
    if (mandatoryLevel == 1) {
      this.postalCode = null;
    } else {
      String profileValue = certProfile.getPostalCodeValue();
      if (StringUtils.isNotEmpty(profileValue)) {
        this.postalCode = profileValue;
      } else {
        this.postalCode = postalCode;
      } 
      if (StringUtils.isEmpty(this.postalCode) && 3 == mandatoryLevel)
        throw new ParseException("The subject's postal code is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0); 
    } 
    mandatoryLevel = certProfile.getOrganizationMode().intValue();
    if (mandatoryLevel == 1) {
      this.organization = null;
    } else {
      String profileValue = certProfile.getOrganizationValue();
      if (StringUtils.isNotEmpty(profileValue)) {
        this.organization = profileValue;
      } else {
        this.organization = organization;
      } 
      if (StringUtils.isEmpty(this.organization) && 3 == mandatoryLevel)
        throw new ParseException("The subject's organizational name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0); 
    } 
    mandatoryLevel = certProfile.getOrganizationalUnitMode().intValue();
    if (mandatoryLevel == 1) {
      this.organizationalUnit = null;
    } else {
      String profileValue = certProfile.getOrganizationalUnitValue();
      if (StringUtils.isNotEmpty(profileValue)) {
        this.organizationalUnit = profileValue;
      } else {
        this.organizationalUnit = organizationalUnit;
      } 
      if (StringUtils.isEmpty(this.organizationalUnit) && 3 == mandatoryLevel)
        throw new ParseException("The subject's organizational unit name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0); 
    } 
    mandatoryLevel = certProfile.getEmailMode().intValue();
    if (mandatoryLevel == 1) {
      this.email = null;
    } else {
      String profileValue = certProfile.getEmailValue();
      if (StringUtils.isNotEmpty(profileValue)) {
        this.email = profileValue;
      } else {
        this.email = email;
      } 
      if (StringUtils.isEmpty(this.email) && 3 == mandatoryLevel)
        throw new ParseException("The subject's e-mail address is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0); 
    } 
    mandatoryLevel = certProfile.getUserPrincipalNameMode().intValue();
    if (mandatoryLevel == 1) {
      this.userPrincipalName = null;
    } else {
      String profileValue = certProfile.getUserPrincipalNameValue();
      if (StringUtils.isNotEmpty(profileValue)) {
        this.userPrincipalName = profileValue;
      } else {
        // The caller's value comes from the upn parameter.
        this.userPrincipalName = upn;
      } 
      if (StringUtils.isEmpty(this.userPrincipalName) && 3 == mandatoryLevel)
        throw new ParseException("The subject's user principal name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0); 
    } 
  }
  
  /**
   * Maps the identity profile onto the main constructor: first and last name become given name and
   * surname, idName the title, company name the organization, department the organizational unit,
   * city the locality, zip code the postal code and address1 the street address. Profile rules and
   * mandatory checks apply exactly as for direct calls.
   */
  public CertSubject(CertProfile certProfile, IdProfile idProfile) throws ParseException {
    this(certProfile, idProfile.getFirstName(), idProfile.getLastName(), idProfile.getIdName(), idProfile.getCompanyName(), idProfile.getDepartment(), idProfile.getCountry(), idProfile.getState(), idProfile.getCity(), idProfile.getZipCode(), idProfile.getAddress1(), idProfile.getEmailAddress(), idProfile.getUserPrincipalName());
  }
  
  /**
   * Like the other getters, returns the resolved value: null for a field with mode 1, otherwise
   * the profile's or the caller's value, which can still be null or empty when the field is
   * optional.
   */
  public String getGivenName() {
    return this.givenName;
  }
  
  public String getSurname() {
    return this.surname;
  }
  
  public String getCountry() {
    return this.country;
  }
  
  public String getState() {
    return this.state;
  }
  
  public String getLocality() {
    return this.locality;
  }
  
  public String getStreetAddress() {
    return this.streetAddress;
  }
  
  public String getPostalCode() {
    return this.postalCode;
  }
  
  public String getOrganization() {
    return this.organization;
  }
  
  public String getOrganizationalUnit() {
    return this.organizationalUnit;
  }
  
  public String getEmail() {
    return this.email;
  }
  
  /**
   * Copies each resolved field except title and user principal name into a new DistinguishedName,
   * passing each through DnValueSanitizer first. Only null is skipped, so an empty string kept by
   * an optional field is still sanitized and set. The organizational unit is added rather than
   * set, and given name and surname go in as separate attributes.
   */
  @NotNull
  public DistinguishedName buildSubjectDn(CertProfile certProfile) throws ParseException {
    DistinguishedName distinguishedName = new DistinguishedName();
    if (null != getOrganization())
      distinguishedName.setOrganization(DnValueSanitizer.sanitize(getOrganization())); 
    if (null != getOrganizationalUnit())
      distinguishedName.addOrganizationalUnit(DnValueSanitizer.sanitize(getOrganizationalUnit())); 
    if (null != getCountry())
      distinguishedName.setCountry(DnValueSanitizer.sanitize(getCountry())); 
    if (null != getLocality())
      distinguishedName.setLocality(DnValueSanitizer.sanitize(getLocality())); 
    if (null != getState())
      distinguishedName.setState(DnValueSanitizer.sanitize(getState())); 
    if (null != getGivenName())
      distinguishedName.setGivenName(DnValueSanitizer.sanitize(getGivenName())); 
    if (null != getSurname())
      distinguishedName.setSurname(DnValueSanitizer.sanitize(getSurname())); 
    if (null != getPostalCode())
      distinguishedName.setPostalCode(DnValueSanitizer.sanitize(getPostalCode())); 
    if (null != getStreetAddress())
      distinguishedName.setStreet(DnValueSanitizer.sanitize(getStreetAddress())); 
    if (null != getEmail())
      distinguishedName.setEmail(DnValueSanitizer.sanitize(getEmail())); 
    return distinguishedName;
  }
  
  public String getUserPrincipalName() {
    return this.userPrincipalName;
  }
}
