/*
 * External dashboard page that uses the signature portal external HTML pattern and fills the
 * template's placeholders before returning it.
 */
package seltato;

import java.sql.Connection;

public class SignaturePortalExternalPage
       extends ExternalDashboardPage
{

  public SignaturePortalExternalPage(SecSignIdWebServer request, Connection connection)
  {
    super(request, connection);
    setHtmlPattern("secsignid-admin-dashboard-signatureportal-external.html");
  }

  @Override
  protected StringBuilder loadTemplate()
  {
    StringBuilder resultBuilder = super.loadTemplate();
    fillPlaceholders(resultBuilder);
    return resultBuilder;
  }

}
