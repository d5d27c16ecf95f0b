/*
 * Validates an OpenID Connect authorization request and starts the login session that serves it.
 * The checks run in order: client_id and its client configured for the current org, an exact
 * redirect_uri match, a scope containing openid, response_type code, an optional
 * code_challenge_method of S256, and a code_challenge only together with its method. Each failed
 * check throws an ErrorCodeException that carries a numeric code and the request's state value.
 * Afterwards an existing server session continues in a session of kind 20, while otherwise a new,
 * userless session is configured with the request values.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.OidcClient;

/**
 * The handler of the OpenID Connect Authorization Code Flow's GET request
 * sent as the authorization request.
 */
public class OidcAuthorizeHandler extends RestRequestHandler
        implements Marker4
{
    // ========================================================= Properties

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedGet;
    }

    // =============================================================> Get

    /*
     * Validates the parameters of the authentication request and prepares
     * the OpenID Connect login session.
     */
    @Override
    protected void executeGet(AppContext context, Connection conn)
            throws ErrorCodeException
    {
        // Getting the parameters.
        HttpRequest3 reqContext = getRequestContext();

        // The state string parameter
        String state = reqContext.getParameterValues("state");

        // The client id
        String clientId = reqContext.getParameterValues("client_id");
        // The state value is passed with every error, so a missing state gives null here as well.
        if (null == clientId)
        {
            throw new ErrorCodeException("OpenID Connect Authorization Code "
                    + "Flow's Authentication Request is missing the "
                    + "'clientId' parameter.",
                    1, state);
        }
        OidcClient oidcClient;
        try
        {
            SecPkiSessionRegistry sessionRegistry =
                    SecPkiSessionRegistry.getInstance();
            OidcClientDao oidcClientService =
                    sessionRegistry.getOidcClientDao();

            // Any exception from the lookup, not only a missing client, is reported as error code
            // 2 with the cause attached.
            oidcClient = oidcClientService.findByClientId(clientId,
                    getCurrentOrgId()
            );
        } catch (Exception e)
        {
            throw new ErrorCodeException("Could not find a configured OpenID Connect "
                    + "client having the 'clientId' '" + clientId + "'.",
                    2, state, e);
        }

        // The redirect URI
        String redirectUri = reqContext.getParameterValues("redirect_uri");
        if (null == redirectUri)
        {
            throw new ErrorCodeException("OpenID Connect Authorization Code "
                    + "Flow's Authentication Request is missing the "
                    + "'redirect_uri' parameter.",
                    1, state);
        }
        String allowedOidcClientRedirectUri = oidcClient.getRedirectUri();
        // A client stored without a redirect URI can never pass this check and fails with code 6.
        if (null == allowedOidcClientRedirectUri)
        {
            throw new ErrorCodeException("OpenID Connect Authorization Code "
                    + "Flow's Authentication Request cannot be processed "
                    + "since no allowed 'redirect_uri' was configured in "
                    + "the database for he 'clientId' '" + clientId + "'.", 6,
                    state);
        }
        // The comparison is exact and case-sensitive with no normalization, so a URI that differs
        // only by a trailing slash is rejected.
        if (allowedOidcClientRedirectUri.equals(redirectUri) == false)
        {
            throw new ErrorCodeException("OpenID Connect Authorization Code "
                    + "Flow's Authentication Request's 'redirect_uri' '"
                    + redirectUri
                    + "' does not match the allowed redirect URI '"
                    + allowedOidcClientRedirectUri + "' configured in "
                    + "the dashboard.",
                    1, state);
        }
        Logger.logInfo("Received an OpenID Connect authorization request for "
                + "the 'clientId' '" + clientId + "'. The configured "
                + "redirect_uri is '" + redirectUri + "'.");

        // The scope
        String scope = reqContext.getParameterValues("scope");
        if (null == scope)
        {
            throw new ErrorCodeException("OpenID Connect Authorization Code "
                    + "Flow's Authentication Request is missing the "
                    + "'scope' parameter.",
                    5, state);
        }
        Logger.logVerbose("Scope of OpenID-authorize call: " + scope);
        boolean isScopeOpenId = false;
        // Scopes are space-separated and matched case-sensitively: "openid profile" passes, while
        // "OpenID" fails with code 5.
        String[] scopes = StringUtils.split(scope, new char[]{' '});
        for (String tmpScope : scopes)
        {
            if (tmpScope.equals("openid") == true)
            {
                isScopeOpenId = true;
                break;
            }
        }
        if (isScopeOpenId == false)
        {
            throw new ErrorCodeException("OpenID Connect Authorization Code "
                    + "Flow's Authentication Request's 'scope' parameter "
                    + "must contain the value 'openid'. "
                    + "Scope was '" + scope + "'.",
                    5, state);
        }

        // The static response type value code
        String responseType = reqContext.getParameterValues("response_type");
        if (null == responseType)
        {
            throw new ErrorCodeException("OpenID Connect Authorization Code "
                    + "Flow's Authentication Request is missing the "
                    + "'response_type' parameter.",
                    1, state);
        }
        // Only the exact value "code" is accepted; any other response_type fails with code 4.
        if (responseType.equals("code") == false)
        {
            throw new ErrorCodeException("OpenID Connect Authorization Code "
                    + "Flow's Authentication Request's 'response_type' "
                    + "parameter must have the value 'code' not '"
                    + responseType + "'.",
                    4, state);
        }

        // The hint to who to login.
        String loginHint = reqContext.getParameterValues("login_hint");

        // The nonce.
        String nonce = reqContext.getParameterValues("nonce");

        // Getting and checking the code challenge method.
        String codeChallengeMethod = reqContext.getParameterValues("code_challenge_method");
        if (null != codeChallengeMethod)
        {
            // The method is compared case-insensitively, so "s256" is accepted as well.
            if (!"S256".equalsIgnoreCase(codeChallengeMethod))
            {
                throw new ErrorCodeException("OpenID Connect Authorization "
                        + "Code Flow's Authentication Request parameter "
                        + "'code_challenge_method' has the unsupported "
                        + "value '" + codeChallengeMethod + "'. Only "
                        + "S256 is supported.",
                        1, state);
            }
        }
        String codeChallenge = reqContext.getParameterValues("code_challenge");
        // A challenge without a method is rejected, while a method without a challenge passes and
        // codeChallenge stays null.
        if ((null != codeChallenge) && (null == codeChallengeMethod))
        {
            throw new ErrorCodeException("OpenID Connect Authorization "
                    + "Code Flow's Authentication Request contains the "
                    + "parameter 'code_challenge' but is missing the "
                    + "parameter 'code_challenge_method'.",
                    1, state);
        }

        /*
         * If there is an active server session, continue its login in an
         * OpenID Connect session. If not, create a new session.
         */
        if (null != getCurrentServerSession())
        {
            // The continued session is bound to the server session's SecSign ID, set up, marked as
            // succeeded and configured with the request values before its steps run.
            OidcSession2 oidcSession = (OidcSession2)createSession(null, getCurrentServerSession().getSecSignId(),
                    20, true);
            oidcSession.setUp(loadSecSignId(this.loginSession.getSecSignId(), context, conn), this, context, conn);

            oidcSession.setLoginSucceeded(true);
            oidcSession.configure(loginHint,
                    nonce,
                    codeChallenge,
                    oidcClient,
                    state);
            this.loginSession = oidcSession;

            try
            {
                // Any exception from running the steps is rethrown with its message and no code or
                // state.
                this.resultMap.putAll(oidcSession.runSteps(null,
                        null, "", this, AppContext.current(), conn));

            } catch (Exception e)
            {
                throw new ErrorCodeException(e.getMessage(), e);
            }
        } else // Create a new session.
        {
            // With no server session, the new session starts with no username; a failure while
            // configuring it is reported as code 6 with the state.
            this.loginSession = createSession(null, null, 20, true);
            try
            {
                OidcSession2 oidcSession = (OidcSession2)this.loginSession;
                oidcSession.configure(loginHint,
                        nonce,
                        codeChallenge,
                        oidcClient,
                        state);
                this.loginSession = oidcSession;
            } catch (Exception e)
            {
                throw new ErrorCodeException("OpenID Connect Authorization "
                        + "Code Flow's Authentication Request failed to "
                        + "create a session due to '" + e.getMessage() + "'.",
                        6, state, e);
            }
        }
    }

    // =============================================================> Post

    @Override
    protected void executePost(AppContext context, Connection conn)
            throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    // =============================================================> Put

    @Override
    protected void executePut(AppContext context, Connection conn)
            throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }
}
