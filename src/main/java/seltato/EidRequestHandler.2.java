package seltato;

public class EidRequestHandler extends SecSignIdWebServer
{
  protected EidRequestHandler(ServerConnection connText, HttpRequest3 httpRequest, RequestPath urlPathInfo, Long orgId, AbstractServerSession session)
  {
    super(connText, httpRequest, urlPathInfo, orgId, session);
  }
  
  
  @Override
  protected void dispatchRequest()
  {
    if (getUrlPathInfo().isEidSamlRequest() || getUrlPathInfo().isEidSamlResponse())
    {
      EidSamlHandler.processRequest(this);
    }
    else if (getUrlPathInfo().isEidOidcResponse())
    {
      EidOidcClient.handleEidRequest(this);
    }
    else
    {
      Logger.logError("Can't process eID request for path "+getUrlPathInfo());
    }
  }

}
