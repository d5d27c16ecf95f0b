/*
 * Holds a person's registration details as nullable strings, each with a plain getter and setter.
 * isEmpty reports whether every field is null. populateFrom fills fields from a map by calling the
 * setter that matches each key. toValueMap goes the other way, building a property map with the
 * class entry and null values left out, as its flag says. The identity verifier checks isEmpty
 * before registering and logs toValueMap with secrets masked.
 */
package seltato;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class SignMePersonData {

  private String firstName;
  private String lastName;
  private String address;
  private String postalCode;
  private String email;
  private String city;
  private String birthPlace;
  private String country;
  private String phoneNumber;
  private String nationality;
  /**
   * Kept as text; no date format is checked in this class.
   */
  private String dateOfBirth;
  private String gender;
  private String stateOrRegion;
  private String title;

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getPostalCode() {
    return postalCode;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public String getBirthPlace() {
    return birthPlace;
  }

  public void setBirthPlace(String birthPlace) {
    this.birthPlace = birthPlace;
  }

  public String getNationality() {
    return nationality;
  }

  public void setNationality(String nationality) {
    this.nationality = nationality;
  }

  public String getDateOfBirth() {
    return dateOfBirth;
  }

  public void setDateOfBirth(String dateOfBirth) {
    this.dateOfBirth = dateOfBirth;
  }

  public String getGender() {
    return gender;
  }

  public void setGender(String gender) {
    this.gender = gender;
  }

  public String getStateOrRegion() {
    return stateOrRegion;
  }

  public void setStateOrRegion(String stateOrRegion) {
    this.stateOrRegion = stateOrRegion;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * A person object is "empty" if all of its fields are unset.
   */
  public boolean isEmpty() {
    // All fourteen fields are passed, so a single set field makes the person non-empty.
    return SoapRequestUtils.allNull(firstName, lastName,
        address,
        postalCode, email, city,
        country, phoneNumber,
        birthPlace, nationality, gender,
        dateOfBirth, stateOrRegion, title);
  }
  
  /**
   * @throws NullPointerException       If the values map is null.
   * @param values                      Expected to contain the fields of this class.
   *                                    Entries without a matching setter will be ignored.
   */
  public void populateFrom(final @NotNull Map<String, Object> values) {
    // Only the map itself must be non-null; null values inside it are passed on to the converter.
    Objects.requireNonNull(values, "Cannot set values to signme person values from map. Map is null.");
    // Setters are looked up once per call and keyed by property name; map keys that match none are
    // skipped without notice.
    final Map<String, Method> setters = BeanAccessors.setters(this);
    for (final Map.Entry<String, Object> p : values.entrySet()) {
      try {
        final Method m = setters.get(p.getKey());
        if (null != m) {
          // The matched setter's single parameter type decides the conversion; for the setters of
          // this class that type is String.
          final Class<?> type = m.getParameterTypes()[0];
          
          m.invoke(this, SoapRequestUtils.convertValue(p.getValue(), type));
        }
      } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
          // A failing entry is logged and the loop goes on, so one bad value does not stop the
          // others from being set.
          Logger.logException(e);
      }
    }
  }
  
  public Map<String, Object> toValueMap() {
    // The flag keeps null values and the class entry out, so only the set fields appear.
    return SoapRequestUtils.toPropertyMap(this, /* includeClassFieldAndNullValues */ false);
  }

}
