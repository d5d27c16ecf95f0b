/*
 * Builds the public page for validating signatures. It refuses with 403 when the organisation's
 * licence lacks the public validator option. It then makes sure the request has a session of type
 * 10, creating one or discarding a non-user session of another type, and fills pageData with the
 * session hash and the Verify page settings. getTemplateIncludes names the process-list and
 * validator templates that are rendered with that data.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Public signature portal page for validating signatures.
 * 
 *
 */
public class PublicSignatureValidatorPage extends PublicSignaturePage {

  @Override
  protected void loadPageData(AppContext ah, Connection db)
      throws SQLException, StatusException, ErrorCodeException {
    if (!ah.getOrgInfo().isSignatureValidatorPublicAllowed()) {
      throw new ErrorCodeException(
          "Signature Validator Public is not allowed. Licence option is missing. Inform the administrator.",
          403);
    }

    // A session of another type is replaced by a new validation session
    if (serverSession != null && serverSession.getSessionType() != 10) {
      // Only non-user sessions of another type are invalidated and replaced. A logged-in user's
      // session of the wrong type ends the request with 400.
      if (serverSession.isUserSession()) {
        throw new ErrorCodeException(
            "Could not process public signature request. Session is of wrong type.",
            400);
      }
      serverSession.invalidate();
      serverSession = null;
    }
    PortalExternalValidationSession extSession;
    if (serverSession == null) {
      // The new session is created as the validation type, so the cast on it and the later cast to
      // PortalExternalSession2 both rely on createSession returning that class for type 10.
      extSession =
          (PortalExternalValidationSession)createSession(null, null, 10, true);
      serverSession = extSession;
    } else {
      extSession = (PortalExternalValidationSession)serverSession;
    }
    addCommonPageData(pageData, ah, db);
    pageData.put("externalsession", Boolean.TRUE);
    pageData.put("externalhash", ((PortalExternalSession2)serverSession).getSessionHash());
    pageData.put("externalsessionsecret", null);
    pageData.put("encrexternalsessionsecret", null);

    pageData.put("workflowactiontypeid", 1);
    pageData.put("currentpage", "Verify");

    // The Verify subtask is added only when the session has none, so a reused session keeps its
    // existing Verify subtask across requests.
    if (extSession.getFormField("Verify") == null) {
      extSession.addFormField(new WorkflowActionSubtask("Verify"));
    }
  }

  @Override
  protected List<String> getTemplateIncludes(String currentPage) {
    List<String> templates = new ArrayList<String>();
    templates.add("signatureportal/signatureportal_signature_external_template_processlist.html");
    templates.add("signatureportal/signatureportal_signaturevalidator.html");
    return templates;
  }
}
