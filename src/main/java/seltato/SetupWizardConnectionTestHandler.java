/*
 * Answers every request with the fixed text SECSIGNCONNECTIONTEST and opts out of transactions,
 * session lookup, page rendering and session cookies. A client that reads back exactly this text
 * knows it reached this handler.
 */
package seltato;

import java.sql.Connection;

public class SetupWizardConnectionTestHandler extends SecSignIdWebServer
{
  public SetupWizardConnectionTestHandler( ServerConnection conn )
  {
    super( conn );
  }

  @Override
  protected boolean usesTransaction()
  {
    return false;
  }

  @Override
  protected void dispatchRequest()
  {
    sendText( "SECSIGNCONNECTIONTEST" );
  }
  
  @Override
  protected HtmlTemplatePage createPageResponse( Connection conn )
  {
    return null;
  }
  
  @Override
  protected String getSessionCookieName()
  {
    return null;
  }
  
  @Override
  protected boolean checkSecSignIdExists( String secsignid, Connection conn )
  {
     return false;
  }
  
  @Override
  public AbstractServerSession resolveServerSession()
  {
    return null;
  }
}
