/*
 * A mutable holder of a user's profile fields, used as a ProfileData. Every field starts as null,
 * and each setter stores its argument unchanged, without checks. The company name and user name
 * accessors of the interface are aliases that go through setCompany/getCompany and
 * setLoginName/getLoginName, so each pair reads and writes one shared field.
 */
package seltato;

import welroren.user.bo.ProfileData;

public class UserProfileData implements ProfileData {
  private String street;
  /**
   * Also exposed as the user name through getUserName and setUserName.
   */
  private String loginName;
  private String city;
  private String firstName;
  private String lastName;
  private String title;
  /**
   * Also exposed through getCompanyName and setCompanyName, which delegate to the company
   * accessors.
   */
  private String companyName;
  private String emailAddress;
  /**
   * Kept apart from phone; setting one leaves the other untouched.
   */
  private String mobilePhoneNr;
  private String phone;
  private String department;
  private String position;
  
  public void setStreet(String street) {
    this.street = street;
  }

  public String getStreet() {
    return street;
  }
  
  public String getLoginName() {
    return loginName;
  }
  
  public void setLoginName(String loginName) {
    this.loginName = loginName;
  }
  
  public String getCity() {
    return city;
  }
  
  public void setCity(String city) {
    this.city = city;
  }
  
  @Override
  public String getFirstName() {
    return firstName;
  }

  @Override
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }
  @Override
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  @Override
  public String getTitle() {
    return title;
  }

  
  @Override
  public void setTitle(String title) {
    this.title = title;
  }

  
  public String getCompany() {
    return companyName;
  }

  
  public void setCompany(String companyName) {
    this.companyName = companyName;
  }

  
  @Override
  public String getEmailAddress() {
    return emailAddress;
  }

  
  @Override
  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  
  @Override
  public String getMobilePhoneNr() {
    return mobilePhoneNr;
  }

  
  @Override
  public void setMobilePhoneNr(String mobilePhoneNr) {
    this.mobilePhoneNr = mobilePhoneNr;
  }

  
  public String getPhone() {
    return phone;
  }

  
  public void setPhone(String phone) {
    this.phone = phone;
  }

  
  public String getDepartment() {
    return department;
  }

  
  public void setDepartment(String department) {
    this.department = department;
  }

  
  public String getPosition() {
    return position;
  }

  
  public void setPosition(String position) {
    this.position = position;
  }

  /**
   * Delegates to setCompany, so a later setCompany call overwrites this value, and the other way
   * round.
   */
  public void setCompanyName(String companyName) {
    setCompany(companyName);
  }

  @Override
  public String getCompanyName() {
    return getCompany();
  }

  /**
   * Writes the login name field, so after setUserName with a value, getLoginName returns that same
   * value.
   */
  @Override
  public void setUserName(String userName) {
    setLoginName(userName);
  }

  @Override
  public String getUserName() {
    return getLoginName();
  }  
}
