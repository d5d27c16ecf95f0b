package seltato;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.pintan.bo.Pin;

/**
 * Service class for generating OpenID Connect tokens
 */
public class OidcTokenService extends BusinessLogic<OidcAttrClient> {

    public OidcTokenService(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected OidcAttrClient newBo() {
        return new OidcAttrClient();
    }

    /**
     * creates an ID Token
     *
     * @param userName             JID of the user, or null
     * @param orgId                the organization ID
     * @param hardOrSoftwareKey    if a user is given, this indicates whether the user is authenticated using a Hardware key (true), a Software Key (false) or null
     * @param loginHint            user name used for pre-filling the login field
     * @param authTime             the time when the user was authenticated as a long in milliseconds since January 1, 1970 UTC
     * @param oidcClient           the OpenID Connect client
     * @param nonce                the nonce to add, or null
     * @param status               the account status to add, or null
     * @param sqlcon               database connection to run the claims search in
     * @return signed OpenID Connect ID Token
     * @throws OAuthException
     */
    public static String createIdToken(String userName, Long orgId, Boolean hardOrSoftwareKey, String loginHint, long authTime, OidcClient oidcClient, String nonce, String status,
                                       Connection sqlcon) throws OAuthException {

        // assemble the payload
        TokenPayload payload = new TokenPayload();

        // add the jti
        payload.setJwtId(OAuthSessionManager.createJwtId(orgId));

        // Set when a fetched claim is named "sub", compared case-insensitively, or when loginHint
        // is given. Without either, the token is refused.
        boolean nameSet = false;

        // add the claims
        if (null != userName) {
            OidcTokenAttribute[] attributes = null;
            try {
                attributes = fetchClaims(oidcClient, userName, orgId, sqlcon);
            } catch (StatusException | ErrorCodeException e) {
                throw new OAuthException("Could not assemble the claims for the OpenID Connect ID Token for the client " + oidcClient.getClientId(), 6, e);
            }
            // fetchClaims returns an array in every case, so it is not null here, though it may be
            // empty.
            for (OidcTokenAttribute attrib : attributes) {
                if ("sub".equalsIgnoreCase(attrib.getName())) {
                    nameSet = true;
                }
                payload.addClaim(attrib.getName(), attrib.getValues());
            }
        }

        // Applied after the fetched claims, and counts as a subject even when no user is given.
        if (null != loginHint) {
            payload.setSubject(loginHint);
            nameSet = true;
            payload.addClaim("login_hint", loginHint);
        }

        // abort if there is no name of the user to guarantee to the client
        if (!nameSet) {
            throw new OAuthException("No value for the 'sub' claim for the OpenID Connect ID Token has been configured for the client " + oidcClient.getClientId(), 6);
        }

        payload.setAudience(oidcClient.getClientId());

        // All times are in seconds. For example, authTime 1700000000123 ms gives auth_time
        // 1700000000, and exp is now plus the configured ID token lifetime.
        long nowSec = System.currentTimeMillis() / 1000L;

        payload.setExpiration(nowSec + OAuthSessionManager.getInstance().getIdTokenLifetime());
        payload.setIssuedAt(nowSec);
        payload.addClaim("auth_time", authTime / 1000L);

        // add the nonce if received
        if (null != nonce) {
            payload.addClaim("nonce", nonce);
        }

        // add the amr claim saying how the user is authenticated and reflecting the account status
        List<String> amrValues = new ArrayList<>();
        // Without a user, amr is ["pwd"]. With a user it is ["mfa"], plus "hwk" or "swk" when the
        // key kind is known, for example ["mfa","hwk"].
        if (null == userName) {
            amrValues.add("pwd");
        } else {
            amrValues.add("mfa");
            if (hardOrSoftwareKey != null) {
                amrValues.add(hardOrSoftwareKey ? "hwk" : "swk");
            }
        }
        payload.addClaim("amr", amrValues);

        if (status != null) {
            payload.addClaim("status", status);
        }

        // sign the ID Token as a JWS using RS256
        JwsSigner signer = OAuthSessionManager.getInstance().getSigningKey();
        Map<String, Object> header = new HashMap<>();
        // kid names the signing key, so verifiers can pick it. A ParseException while signing
        // becomes an OAuthException with code 6.
        header.put("alg", "RS256");
        header.put("kid", OAuthSessionManager.getInstance().getKeyId());
        String idToken;
        try {
            idToken = JoseUtil.createJws(header, payload.getClaims(), false, true, signer, null, false);
        } catch (ParseException e) {
            throw new OAuthException("Could not sign the OpenID Connect ID Token: " + e.getMessage(), 6, e);
        }
        return idToken;
    }

    /**
     * retrieves from the database the attribute values for a user to be added to the OpenID Connect ID Tokens during the authorization flow
     *
     * @param oidcClient OpenID Connect client configuration
     * @param userName   JID of the user
     * @param orgId      the organization ID
     * @param sqlcon     database connection to run the claims search in
     * @return list of attributes to be added to an ID Token
     * @throws StatusException
     * @throws ErrorCodeException
     */
    public static OidcTokenAttribute[] fetchClaims(OidcClient oidcClient, String userName, Long orgId, Connection sqlcon) throws StatusException, ErrorCodeException {

        // Only oidcTokenAttribId is selected from the client link. The reference below limits the
        // attributes to those linked to this client, and the organisation filter limits them to
        // orgId.
        OidcAttrClient someOidcClient = new OidcAttrClient();
        someOidcClient.setOidcTokenAttribId(1L);

        OidcAttrClient oidcAttrClient = new OidcAttrClient();
        oidcAttrClient.setOidcClientId(oidcClient.getId());
        oidcAttrClient.setSelectListPattern(someOidcClient);
        oidcAttrClient.setTableNameForNestedSelect("OidcAttrClient");

        OidcTokenAttrib someOidcTokenAttribute = new OidcTokenAttrib();
        someOidcTokenAttribute.setOrgId(orgId);

        // download the OpenID Connect attributes used for the Authorization Code Flow
        List<OidcTokenAttrib> oidcTokenAttributes;
        BusinessLogic<OidcTokenAttrib> oidcAttribService = new OidcTokenAttribDao(AppContext.getInstance(), null);
        try {
            someOidcTokenAttribute.addCondition("oidcTokenAttribID", 12, oidcAttrClient);
            oidcTokenAttributes = oidcAttribService.findByExample(someOidcTokenAttribute, sqlcon);
        } catch (Exception e) {
            throw new StatusException("Could not query the OIDC attributes to add to ID tokens for the OIDC client with ID " + oidcClient.getId() + " from the database for the authorization code flow: " + e.getMessage(), e);
        }

        // Read once and used for every attribute resolved below.
        boolean isLdapInUse = AppContext.getInstance().getConfig().isLdapInUse();
        String delimiter = ",";

        // resolve the OpenID Connect attributes to query from the directory and convert the value array to comma-separated String
        List<OidcTokenAttribute> attributes = new LinkedList<>();
        if (!oidcTokenAttributes.isEmpty()) {
            OidcNameIdResolver oidcNameIdResolver = new OidcNameIdResolver();
            for (OidcTokenAttrib attribute : oidcTokenAttributes) {
                String attributeName = attribute.getName();
                SingleOrMultiString attributeValue = null;

                // use fixed value if the fixed attribute value field is set
                String fixedAttrValue = attribute.getFixedAttrValue();
                // A fixed value containing a comma must be wrapped in one character at each end,
                // which is stripped before splitting. For example "[a,b]" gives "a" and "b", and
                // spaces around the commas are kept.
                if (null != fixedAttrValue) {
                    if (fixedAttrValue.contains(delimiter)) {
                        attributeValue = new SingleOrMultiString(fixedAttrValue.substring(1, fixedAttrValue.length() - 1).split(delimiter));
                    } else {
                        attributeValue = new SingleOrMultiString(fixedAttrValue);
                    }
                    // otherwise resolve the value in the context of the user
                } else {
                    attributeValue = oidcNameIdResolver.resolveNameId(attribute, orgId, userName, isLdapInUse, sqlcon);
                }
                // add a new OIDC token attribute if a value was found
                if (null != attributeValue) {
                    attributes.add(new OidcTokenAttribute(attributeName, attributeValue));
                }
            }
        }
        return attributes.toArray(new OidcTokenAttribute[0]);
    }


    /**
     * authenticates PIN-authenticated API callers using the OAuth 2.0 client credentials grant
     *
     * @param accountID the UserId ID corresponding to the PIN-authenticated API caller credentials
     * @param orgId     the Org ID
     * @param sqlcon    connection to run queries in
     * @return the OpenID Connect Client bean of the authenticated client
     */
    public OidcClient authenticateClientCredentials(Long accountID, Long orgId, Connection sqlcon) throws OAuthException {

        // get the OpenID Connect client ID from the API caller account
        PinAccountManager pinAccManager = new PinAccountManager(context, null);
        Pin somePin = new Pin();
        somePin.setUserIdId(accountID);
        List<Pin> clientIdAccs;
        try {
            clientIdAccs = pinAccManager.findByExample(somePin, sqlcon);
        } catch (Exception e) {
            throw new OAuthException("Could not get the authenticated PIN account for the OAuth Access Token Request using the client credentials grant", 6, e);
        }

        // make sure that there was exactly 1 result for 1 user
        if (1 != clientIdAccs.size()) {
            throw new OAuthException("The search for the authenticated PIN account for the OAuth Access Token Request using the client credentials grant returned " + clientIdAccs.size() +
                    " accounts instead of 1.", 6);
        }

        String oidcClientId = clientIdAccs.get(0).getExtAccountName();
        Logger.logInfo("OAuth authenticated client ID = '" + oidcClientId + "'.");

        // A failed client lookup is reported with code 2, not 6.
        try {
            // find the OIDC client
            return SecPkiSessionRegistry.getInstance().getOidcClientDao().findByClientId(oidcClientId, orgId);
        } catch (Exception e) {
            throw new OAuthException("Could not find a configured OpenID Connect client having the 'clientId' '" + oidcClientId + "' for the client credentials grant ", 2, e);
        }
    }
}
