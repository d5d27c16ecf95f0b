/*
 * Handles a SAML login. initialize takes a SamlRequestHandler and copies its request values into
 * the session. When the inherited authentication completes, the session is ended and a map is
 * returned whose "sendredirect" entry is a relative SAML/login URL. To build that URL, the handler
 * fills its login result for this session's SecSign ID and organisation, and the result's
 * attributes, principal and target URL become query parameters. Client id, secret, key,
 * description and logo come from the handler's service provider, so initialize has to run before
 * completion or those getters. buildMetadataUrl is a static helper that gives the SAML login
 * address of an organisation.
 */
package seltato;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

/**
 * The session object for a SAML login
 *
 */
public class SamlSession extends AuthSession
{

    /**
     * Receives the handler's request id in initialize.
     */
    private String destinationUrl;

    /**
     * Receives the handler's issuer, the second value initialize passes to setSamlFields.
     */
    private String samlResponse;

    /**
     * Receives the handler's assertion consumer URL, the third value initialize passes.
     */
    private String relayState;

    /**
     * Receives the handler's relay state, the fourth value initialize passes.
     */
    private String issuer;

    /**
     * Set only by initialize; updateStepSigners, getClientId, getClientSecret and getClientKey use
     * it without a null check, so initialize must be called first.
     */
    private SamlRequestHandler samlService;

    public SamlSession(String id, String origin, InetAddress ip, String userAgent, Long timeout)
    {
        super(id, origin, ip, userAgent, timeout);
    }

    @Override
    protected Map<String, Object> completeAuthentication(String reference, SecSignIdWebServer webServer, AppContext context,
                                              Connection connection) throws ErrorCodeException
    {
        super.completeAuthentication(reference, webServer, context, connection);
        // The session is ended before the redirect is built, so it stays ended even when building
        // the redirect throws ErrorCodeException.
        end();
        return updateStepSigners(reference, connection);
    }

    @Override
    protected Map<String, Object> updateStepSigners(String loginName, Connection conn) throws ErrorCodeException
    {
        Map<String, Object> valMap = new HashMap<>();
        // If URL encoding fails, buildRedirectUrl returns an empty string, and the map then holds
        // "" under "sendredirect".
        valMap.put("sendredirect", buildRedirectUrl(fetchSamlResponse(conn)));
        return valMap;
    }

    private final String buildRedirectUrl(SamlRequestHandler.LoginResult loginResult)
    {
        StringBuilder postUrl = new StringBuilder();
        // Only the principal and the target URL are URL-encoded; the attributes are inserted as
        // they are. Example: attributes "a=1", principal "x y" and target "sp/x" give
        // SAML/login?postURL=a=1&SamlResponse=x+y&relayState=sp%2Fx.
        postUrl.append("SAML/login?");

        try
        {
            String postContent = "postURL=";
            // A null or empty target URL leaves relayState empty; otherwise both branches build
            // the same prefix.
            if (loginResult.getTargetUrl() != null && !loginResult.getTargetUrl().isEmpty())
            {
                postContent += loginResult.getAttributes() + "&SamlResponse=" +
                        URLEncoder.encode(loginResult.getPrincipal(), StandardCharsets.UTF_8.toString()) + "&relayState=" +
                        URLEncoder.encode(loginResult.getTargetUrl(), StandardCharsets.UTF_8.toString());
            }
            else
            {
                postContent += loginResult.getAttributes() + "&SamlResponse=" +
                        URLEncoder.encode(loginResult.getPrincipal(), StandardCharsets.UTF_8.toString()) + "&relayState=";
            }

            postUrl.append(postContent);
        }
        catch (UnsupportedEncodingException exc)
        {
            // Every Java platform has to support UTF-8, so this branch exists only because
            // URLEncoder.encode(String, String) declares the checked exception.
            Logger.logException(exc);
            return "";
        }

        return postUrl.toString();
    }

    /**
     * SamlException and StatusException abort the login. An ErrorCodeException is logged and
     * rethrown, which also aborts the login.
     */
    private final SamlRequestHandler.LoginResult fetchSamlResponse(Connection conn) throws ErrorCodeException
    {
        String reference = getSecSignId();
        try
        {
            // fillLoginResult stores its result inside the handler, and getLoginResult below reads
            // it, so both calls have to stay in this order on the same handler.
            samlService.fillLoginResult(reference, getOrgId(), AppContext.getInstance(), conn);
        }
        catch (SamlException exception)
        {
            // SamlException is reported with a fixed message and StatusException with its own
            // message; both keep the original exception as the cause.
            throw new ErrorCodeException("No access to the service provider", exception);
        }
        catch (StatusException exception)
        {
            throw new ErrorCodeException(exception.getMessage(), exception);
        }
        catch (ErrorCodeException exception)
        {
            Logger.logException(exception, "SecSignIDException on get SAML response");
            throw exception;
        }

        return samlService.getLoginResult();
    }

    @Override
    public boolean setUp(SecSignID secSignID, SecSignIdWebServer webServer, AppContext authCtx,
                                  Connection conn) throws ErrorCodeException
    {
        super.setUp(secSignID, webServer, authCtx, conn);

        return true;
    }

    @Override
    public void setLoginName(String sessionName)
    {
        super.setLoginName(sessionName);
    }

    public void initialize(SamlRequestHandler requestHandler)
    {
        samlService = requestHandler;
        // setSamlFields stores these four values by position: request id, issuer, assertion
        // consumer URL, relay state.
        setSamlFields(samlService.getRequestId(), samlService.getIssuer(), samlService.getAssertionConsumerUrl(),
                samlService.getRelayState());
    }

    /**
     * Stores the SAML values taken from the request handler.
     */
    private final void setSamlFields(String requestId, String samlRequest, String relayState, String issuer)
    {
        this.destinationUrl = requestId;
        this.samlResponse = samlRequest;
        this.relayState = relayState;
        this.issuer = issuer;
    }

    /**
     * Builds the SecSign ID Server SAML metadata URL given the context within a specific organization
     *
     * @param orgId     The id of the organization to which the user belongs
     *
     * @return The URL for the SecSign ID Server SAML Metadata for the given organization
     * @throws ParseException if the SecSign ID Server base URL is malformed
     */
    public static String buildMetadataUrl(Long orgId) throws ParseException
    {
        final String iDServerBaseUrl = OrgConfigDao.getBaseUrl(orgId);
        CrlUrl crlUrl;

        try
        {
            crlUrl = new CrlUrl(iDServerBaseUrl);
        }
        catch (MalformedURLException exception)
        {
            // A malformed base URL is reported as a ParseException with error offset 0.
            throw new ParseException("Cannot generate SAML meta data since the SecSign ID Server " +
                    "base URL specified in the properties file is malformed: " + exception.getMessage(), 0);
        }

        // The address is the server URL followed by "/SAML_Login?org=" and the organisation id,
        // for example <server>/SAML_Login?org=5; orgId must not be null, because toString is
        // called on it.
        return crlUrl.getServerUrl() + "/SAML_Login?" + "org" + "=" + orgId.toString();
    }

    @Override
    public int getType()
    {
        return 23;
    }

    @Override
    public String getClientId()
    {
        return samlService.getServiceProvider() != null ? samlService.getServiceProvider().getName() : null;
    }

    @Override
    public String getClientSecret()
    {
        return samlService.getServiceProvider() != null ? samlService.getServiceProvider().getSecret() : null;
    }

    @Override
    public byte[] getClientKey()
    {
        return samlService.getServiceProvider() != null ? samlService.getServiceProvider().getKeyBytes(): null;
    }

    @Override
    public String getLoginDescription()
    {
        // These two getters return null both before initialize has set the handler and when the
        // handler has no service provider.
        return samlService != null && samlService.getServiceProvider() != null ? samlService.getServiceProvider().getLoginDescription() : null;
    }

    @Override
    public byte[] getLoginLogo()
    {
        return samlService != null && samlService.getServiceProvider() != null ? samlService.getServiceProvider().getLoginLogo() : null;
    }
}
