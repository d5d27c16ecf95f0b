package seltato;

import java.net.InetAddress;
import java.sql.Connection;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * Session of a login through an extern identity provider. It carries the extern user's name and
 * id, a certificate and the provider, and links the account to the extern id when its connection
 * is released.
 */
public class ExternLoginRequest extends ServerSession2
{
  private String externUserName;
  private String externUserId;
  private Certificate certificate;
  private OidcIdentityProv identityProvider;
  private GraphApiClient graphClient;
  
  
  public ExternLoginRequest(String requestId, String serverId, InetAddress remoteAddress, String userAgent, Long orgId)
  {
    super(requestId,serverId,remoteAddress,userAgent,orgId);
  }
  
  
  @Override
  public int getType()
  {
    return 7;
  }
  
  
  @Override
  protected void releaseConnection(Connection con) throws ErrorCodeException
  {
    String searchId=getSecSignId();
    String name=getExternUserName();
    // A missing or empty extern name falls back to the SecSign ID.
    if (StringUtils.isEmpty(name))
      name=searchId;
    
    /*
     * Link the account to the extern id.
     */
    SecSignIdBL secSignIdConnector=new SecSignIdBL(AppContext.getInstance(), null);
    // Linking runs before the parent release, so a failure wraps the exception into
    // ErrorCodeException and skips super.releaseConnection.
    try
    {
      secSignIdConnector.updateExtPersonData(searchId, getOrgId(), 11, new String[]
        { name }, con);
    }
    catch (Exception ez)
    {
      throw new ErrorCodeException("Could not link the extern user '" + externUserName + "' to the Nimbus account '" + searchId + "'.",ez);
    }
    
    super.releaseConnection(con);
  }
  
  
  public String getIdentityProviderName()
  {
    // Null when no identity provider was set.
    if (identityProvider==null)
      return null;
    return identityProvider.getName();
  }
  
  
  public void setExternUserId(String userId)
  {
    this.externUserId=userId;
  }
  
  
  public String getExternUserName()
  {
    return externUserName;
  }
  
  
  public void setExternUserName(String externUserName)
  {
    this.externUserName=externUserName;
  }
  
  
  public void setCertificate(Certificate certificate)
  {
    this.certificate=certificate;
  }
  
  
  @Override
  public Certificate getCertificate()
  {
    return certificate;
  }
  
  
  public OidcIdentityProv getIdentityProvider()
  {
    return identityProvider;
  }
  
  
  public void setIdentityProvider(OidcIdentityProv identityProvider)
  {
    this.identityProvider=identityProvider;
  }
  
  
  /**
   * Keeps the Graph API client built from the tokens of the user's login.
   */
  public void setGraphClient(GraphApiClient graphClient)
  {
    this.graphClient=graphClient;
  }
  
  
  /**
   * A Graph API client for the Entra ID organization of the identity provider the user logged in
   * with: the one built from the user's tokens when it was kept, else one of the identity
   * provider's client; null when the login did not come from a Microsoft identity provider.
   */
  public GraphApiClient getGraphClient()
  {
    if (graphClient != null)
      return graphClient;
    // The null check must come first because isMicrosoft dereferences the identity provider.
    if (identityProvider == null || !isMicrosoft())
      return null;
    AppContext context = AppContext.getInstance();
    return new GraphApiClient(identityProvider.getClientId(),
        context.getTlsSessionCache(),
        identityProvider.getClientSecret(),
        GraphApiClient.defaultScope,
        null,
        AppContext.getConfig().isUseJdkUrlConnection());
  }
  
  
  /**
   * Requires an identity provider; it is decided only by the host in the provider's authorization
   * URL.
   */
  public boolean isMicrosoft()
  {
    if (getIdentityProvider().getAuthorizationUrl().contains("login.microsoftonline.com"))
      return true;
    return false;
  }
}
