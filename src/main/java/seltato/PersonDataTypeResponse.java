/*
 * A SecPKI response that carries the server's personal data types as an array; it is built either
 * empty or with a code and message that go straight to SecPKIResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataType;

/**
 * The personal data types known to the server; null when there is none.
 */
public class PersonDataTypeResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100006L;
   private PersonDataType[] personDataTypes;

   public PersonDataTypeResponse() {
      super();
   }

   public PersonDataTypeResponse(int code,
                                 String message) {
      super(code,
            message);
   }

   /**
    * The array is stored as given, with no copy, so later changes by the caller show through
    * getPersonDataTypes.
    */
   public void setPersonDataTypes(PersonDataType[] arr) {
      personDataTypes = arr;
   }

   public PersonDataType[] getPersonDataTypes() {
      return personDataTypes;
   }
}
