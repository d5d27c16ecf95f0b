/*
 * Signature portal external page that adds nothing to its parent's behaviour.
 */
package seltato;

import java.sql.Connection;

public class SignaturePortalExternalDefaultPage
       extends SignaturePortalExternalPage
{

  public SignaturePortalExternalDefaultPage(SecSignIdWebServer request, Connection connection)
  {
    super(request, connection);
  }
}
