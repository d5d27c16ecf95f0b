package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.OrgPersonData;

/**
 * The personal data fields an organisation shows, in their order: the stored fields are made equal
 * to these.
 */
public class OrgPersonDataRequest extends SecPKIRequest {
   private static final long serialVersionUID = 100008L;
   private OrgPersonData[] orgPersonFields;

   @Override
   public String getRequestName() {
      // The server method this request is dispatched to, as a fully qualified string; renaming
      // that method requires changing this text too.
      return "welroren.secappserver.pki.PKIUserSecAppServer.saveOrgPersonData";
   }

   @Override
   public SecPKIResponse getErrorResponse(int status, String errorMessage) {
      // Failures are answered with the response type of this request.
      return new OrgPersonDataErrorResponse(status, errorMessage);
   }

   public void setOrgPersonFields(OrgPersonData[] fields) {
      orgPersonFields = fields;
   }

   public OrgPersonData[] getOrgPersonFields() {
      return orgPersonFields;
   }
}
