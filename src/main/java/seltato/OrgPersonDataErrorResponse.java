package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The outcome of storing the personal data fields of an organisation: status 0, or the code and
 * message of the first failure.
 */
public class OrgPersonDataErrorResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100007L;

   public OrgPersonDataErrorResponse() {
      super();
   }

   /**
    * This is what OrgPersonDataRequest.getErrorResponse builds, carrying the failure status and
    * its message.
    */
   public OrgPersonDataErrorResponse(int code,
                                     String message) {
      super(code,
            message);
   }
}
