/*
 * Shows the signature validator template to users who hold the Signature.Verification right; the
 * right is checked before the base page data is loaded.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Page for verifying signatures.
 * 
 *
 */
public class SignatureVerifyPage extends SignaturePortalBasePage {

  @Override
  protected void loadPageData(AppContext ah, Connection db)
      throws SQLException, StatusException, ErrorCodeException {
    checkRight("welroren.secsignid.rest.signatureportal.v1.Signature.Verification", ah, db);
    super.loadPageData(ah, db);
  }


  @Override
  public StringBuilder getTemplateHtml() {
    return buildHtml("signatureportal/signatureportal_signaturevalidator.html");
  }
}
