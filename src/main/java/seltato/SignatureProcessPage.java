/*
 * Shows the status of a signature process that the session holds and lets the request act on it.
 * After the access check, the process is found by the id in the path, and its id and getValidFrom
 * value are put into pageData. For a SigningProcess, request flags can end the process as failed
 * or cancelled. Path parameters are then handed to its signer, and an OAuth authorization code to
 * its certificate.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

/** Page that displays the status of a running signature process. */
public class SignatureProcessPage extends SignaturePortalBasePage {

  @Override
  protected void loadPageData(AppContext ah, Connection db)
      throws SQLException, StatusException, ErrorCodeException {
    super.loadPageData(ah, db);
    
    if (!hasAccess()) {
      throw accessDeniedException();
    }
    
    String sigProcessId = getPathParameter("SignatureProcess");
    // The process is looked up within the current session; an unknown id gives 404.
    SignProcessBase sigProcess = DocumentUpdater.findSignatureProcess(serverSession, sigProcessId);
    if (sigProcess == null) {
      throw new ErrorCodeException("Signature process with ID '" + sigProcessId + "' not found.",
          404);
    }
    pageData.put("sigprocessid", sigProcessId);
    pageData.put("portfolioid", sigProcess.getValidFrom());

    if (sigProcess instanceof SigningProcess) {
      SigningProcess sigProcessTmp = (SigningProcess)sigProcess;
      
      // Stop signature process forcefully
      if (hasRequestFlag("FailSigProcess")) {
        sigProcessTmp.setStatus(ProcessResult.NOK_ERROR);
        sigProcessTmp.setCompleted(true);
      } else if (hasRequestFlag("CancelSigProcess")) {
        sigProcessTmp.setStatus(ProcessResult.CANCELLED);
        sigProcessTmp.setCompleted(true);
      }
      
      // Forward received parameters to the signer
      if (sigProcessTmp.getSigner() != null) {
        // Code and RefId are set on the signer on every request that reaches this page with a
        // signer present.
        sigProcessTmp.getSigner().setCode(getPathParameter("Code"));
        sigProcessTmp.getSigner().setRefId(getPathParameter("RefId"));
      }
      
      // Forward the received OAuth authorization code
      if (sigProcessTmp.getCertificate() != null) {
        // When the process has a certificate, the "code" request parameter is required, and a
        // request without it fails with 400.
        Optional<String> authCode = getOptionalParameter("code");
        if (!authCode.isPresent()) {
          throw new ErrorCodeException(
              "OAuth authorization code missing in HTTP redirect from a cloud signature consortium API provider.",
              400);
        }
        
        sigProcessTmp.getCertificate().setAuthorizationCode(authCode.get());
      }
    }
  }

  @Override
  public StringBuilder getTemplateHtml() {
    return buildHtml("signatureportal/signatureportal_signatureprocess_status.html");
  }
}
