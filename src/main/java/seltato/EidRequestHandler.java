/*
 * Runs the server side of an eID identification through SAML redirect binding. buildTcTokenUrl
 * points the eID client at the eIdSamlRequest endpoint with the session id. handleSamlRequest then
 * turns that session's AuthRequestParams into a signed redirect URL whose request extension is
 * encrypted to the identity provider's metadata certificate. handleSamlResponse later verifies,
 * inflates, decrypts and checks the reply, and records the attributes and state on the
 * EidServerSession. processRequest wraps both handlers in a licence check, a database transaction
 * and an eID config lookup. Once the session is found, most failures mark it FAILED and send a 303
 * to its redirect URL instead of an HTTP error.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import welroren.mobile.bo.EidConfig;

/**
 * Handles the SAML request and response exchanged between the eID client and the eID service.
 */
public class EidRequestHandler extends SecSignIdWebServer {

    protected EidRequestHandler(ServerConnection connText, HttpRequest3 httpRequest, RequestPath urlPathInfo, Long orgId, AbstractServerSession session) {
        super(connText, httpRequest, urlPathInfo, orgId, session);
    }

    /**
     * Routes by path. Both SAML endpoints go through processRequest and OIDC responses go to
     * EidOidcClient. Any other path is only logged and gets no response from this method.
     */
    @Override
    protected void dispatchRequest() {
        if (getPath().isEidSamlRequest() || getPath().isEidSamlResponse()) {
            processRequest(this);
        } else if (getPath().isEidOidcResponse()) {
            EidOidcClient.handleEidRequest(this);
        } else {
            Logger.logError("Can't process eID request for path " + getPath());
        }
    }

    /**
     * Compose the request link for the SAML request.
     *
     * @param requestPrefix the beginning of the url, e.g. "https://example.com/rest/v2/Eid"
     * @param sessionId     id of the current eid session
     * @param setTag        a tag that contains relevant information to send with the URL
     * @return prepared SAML request link
     */
    public static String buildRequestUrl(String requestPrefix, String sessionId, boolean setTag) {
        return requestPrefix +
            "/" +
            "eIdSamlRequest" +
            "?" +
            "eidSessionId" +
            "=" +
            sessionId +
            (setTag ? "&switchedfromdesktop" : "");
    }

    /**
     * Compose and encode the TC TokenURL
     *
     * @param newClientProtocol whether the eid:// scheme is used instead of http://
     * @param baseUrl           the base url of our rest api
     * @param sessionId         id of the created session on our server
     * @param setTag            a tag that contains relevant information to send with the URL
     * @return the tctokenurl to send to the eID Client or browser
     */
    public static String buildTcTokenUrl(
        boolean newClientProtocol,
        String baseUrl,
        String sessionId,
        boolean setTag) {
        String tcTokenUrlStart;
        // newClientProtocol changes only the scheme; the host, path and tcTokenURL parameter that
        // follow are the same for both.
        if (newClientProtocol) {
            tcTokenUrlStart = "eid://";
        } else {
            tcTokenUrlStart = "http://";
        }
        // The eID client is reached at the address of the settings, by default on the loopback
        // address of the user's own machine, port 24727. The inner request URL is URL-encoded so that its "?", "=" and "&" stay inside the
        // tcTokenURL value and don't become parameters of the outer URL.
        return tcTokenUrlStart +
            AppContext.getConfig().getEidClientAddress() +
            "/" +
            "eID-Client" +
            "?" +
            "tcTokenURL" +
            "=" +
            StringUtils.urlEncode(buildRequestUrl(baseUrl, sessionId, setTag));
    }

    /**
     * The encrypted extension goes into the AuthnRequest as given. The eid, xs, xsi, ds and xenc
     * prefixes are declared on the builder for the extension content.
     */
    private static AuthnRequestBuilder newAuthnRequestBuilder(
        String destinationUrl,
        String assertionConsumerUrl,
        String entityId,
        XmlElement extensions) {
        return new AuthnRequestBuilder(destinationUrl)
            .setAssertionConsumerUrl(assertionConsumerUrl)
            .setIssuer(entityId)
            .setExtensions(extensions)
            .addNamespace("eid", "http://bsi.bund.de/eID/")
            .addNamespace("xs", "http://www.w3.org/2001/XMLSchema")
            .addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")
            .addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#")
            .addNamespace("xenc", "http://www.w3.org/2001/04/xmlenc#");
    }

    /**
     * Builds the 303 target for the eID client: a redirect-binding URL to the identity provider
     * that carries the AuthnRequest and the relay state. It throws ErrorCodeException when the
     * metadata can't be loaded or lists no encryption certificate.
     */
    private static String createRedirectUrl(
        AuthRequestParams authRequestParams,
        String sessionId,
        boolean setTag,
        EidConfig eidConfig,
        Long orgId) throws IOException, SamlException, ErrorCodeException {

        // The format is "<sessionId>@" or "<sessionId>@switchedfromdesktop". handleSamlResponse
        // splits on "@" to get both parts back, so the session id itself must not contain "@".
        String relayState = sessionId + "@" + (setTag ? "switchedfromdesktop" : "");
        String destinationUrl = eidConfig.getIssuerUrl();
        // The "/eIdSamlResponse" suffix is the path that processRequest sends on to
        // handleSamlResponse.
        String assertionConsumerUrl = eidConfig.getIssuerUrl() + "/" + "eIdSamlResponse";
        // This receiver URL is passed below both as the builder's issuer argument and as the
        // redirect target of RedirectUrlBuilder.build.
        String identityProviderUrl = eidConfig.getSamlReqReceiverUrl();

        // Handed to RedirectUrlBuilder.build as its key pair.
        KeyEntry keyPair = EidConfigService.getSigningKey(eidConfig);

        byte[] derEncodedCertifiace;
        try {
            // Metadata is fetched through SamlMetadataCache by the configured metadata URL. Only
            // getEncryptionCert is used after the emptiness check, and its DER bytes go to the
            // extension encryption. Checked exceptions are logged and rewrapped as
            // ErrorCodeException with their cause, which processRequest answers with that
            // exception's HTTP status.
            SamlMetadata samlMetadata = SamlMetadataCache.getMetadata(EidConfigService.getMetadataUrl(eidConfig));
            if (samlMetadata.getEncryptionCerts().isEmpty()) {
                throw new ErrorCodeException("There are no encryption certs included in the metadata");
            }
            X509CertImpl decryptionCert = samlMetadata.getEncryptionCert();
            derEncodedCertifiace = decryptionCert.getEncoded();
        } catch (IOException | StatusException | ParseException | CertException e) {
            Logger.logError("Can't get encryption cert from metadata: " + e);
            throw new ErrorCodeException("Can't get encryption cert from metadata", e);
        }

        // Steps run inside out. The extension is built from the session's AuthRequestParams,
        // encrypted with the DER certificate, and placed in the AuthnRequest. The request and
        // relay state then go to RedirectUrlBuilder under the provider name "eID", the literal
        // handleSamlResponse expects in the sent-request record.
        return RedirectUrlBuilder.build(
            newAuthnRequestBuilder(
                destinationUrl,
                assertionConsumerUrl,
                identityProviderUrl,
                AuthnRequestExtensionBuilder.encryptAuthnRequestExtension(
                    AuthnRequestExtensionBuilder.buildAuthnRequestExtension(
                        authRequestParams),
                    derEncodedCertifiace)),
            relayState,
            orgId,
            identityProviderUrl,
            "eID",
            false,
            keyPair);

    }

    /**
     * Checks the signed identity report against the metadata signing certificates. It selects the
     * certificate whose SHA-256 over its DER encoding equals the x5t#S256 header value. It then
     * hashes the payload with the algorithm named in alg and verifies the RSA signature with that
     * certificate's key. Every failed check throws ParseException, which handleSamlResponse turns
     * into a FAILED session.
     */
    private static void verifyIdentityReport(String identityReport, List<X509CertImpl> signingCerts) throws ParseException {
        Logger.logVerbose("eID response contains identification report.");
        JsonParser2 jsonParser = new JsonParser2(identityReport);
        String signAlgorith = jsonParser.getHeader().getString("alg");
        String certHashB64 = jsonParser.getHeader().getString("x5t#S256");
        // A missing thumbprint is rejected before any certificate is tried.
        if (certHashB64 == null) {
            throw new ParseException("eID Transaction Attestation JWT is missing the x5t#S256 key", 0);
        }

        if (signingCerts.size() > 1) {
            Logger.logInfo("There are " + signingCerts.size() + " signer certs to verify the ident report.");
        }
        X509CertImpl identityProviderSigningCert = null;

        // The header value is turned into raw hash bytes by the two codec calls, so it can be
        // compared byte for byte with a computed SHA-256.
        byte[] expectedCertHash = Base64Codec.decodeBase64Bytes(Base64Codec.decodeBase64Url(certHashB64));

        // The loop stops at the first matching certificate and logs each one it tried with its
        // index. Example: with three certificates and a match at index 1, one mismatch line and
        // one match line are logged, and index 2 is never hashed.
        for (int i = 0; i < signingCerts.size(); i++) {
            X509CertImpl signingCert = signingCerts.get(i);
            Sha256Digest messageDigest = new Sha256Digest();
            messageDigest.update(signingCert.getEncoded());
            byte[] actualCertHash = messageDigest.digest();
            if (Arrays.equals(expectedCertHash, actualCertHash)) {
                identityProviderSigningCert = signingCert;
                Logger.logInfo("The expected cert hash " + HexUtil.toHex(expectedCertHash) + " from the JWT matches the actual signers cert hash " + HexUtil.toHex(actualCertHash) + " of cert " + i + " loaded from the SAML metadata.");
                break;
            }
            Logger.logInfo("The expected cert hash " + HexUtil.toHex(expectedCertHash) + " from the JWT doesn't match the actual signers cert hash " + HexUtil.toHex(actualCertHash) + " of cert " + i + " loaded from the SAML metadata.");
        }
        if (identityProviderSigningCert == null) {
            throw new ParseException("The expected cert hash " + HexUtil.toHex(expectedCertHash) + " from the JWT doesn't match any of the the actual signers cert hashes loaded from the SAML metadata.", 0);
        }


        // The digest is picked by alg, compared case-insensitively. RS256 selects SHA-256 and
        // RS512 selects SHA-512; any other value throws before any verification.
        byte[] signedData = jsonParser.getPayload();
        Digest md;
        if (signAlgorith.equalsIgnoreCase("RS256")) {
            // RS256 means RSASSA PKCS1 v1.5 using SHA-256
            md = new Sha256Digest();
        } else if (signAlgorith.equalsIgnoreCase("RS512")) {
            // RS512 means RSASSA PKCS1 v1.5 using SHA-512
            md = new Sha512Digest();
        } else {
            throw new ParseException("eID Transaction Attestation JWT has alg " + signAlgorith + " but we expected RS512 or RS256", 0);
        }
        md.update(signedData);
        byte[] hashValue = md.digest();
        byte[] sigToVerify = jsonParser.getSignature();
        // BigInteger(byte[]) reads the modulus and exponent bytes as big-endian two's-complement
        // values.
        RsaPublicKey rsaPubKey = new RsaPublicKey(
            new BigInteger(identityProviderSigningCert.getRsaModulus()),
            new BigInteger(identityProviderSigningCert.getPublicExponent()));

        // The verifier receives the digest of the payload, not the payload itself, together with
        // offset 0 and the digest's algorithm id, so the signature is checked against the
        // precomputed hash.
        if (!RsaSignatureVerifier.verify(sigToVerify, hashValue, 0, md.getAlgorithmId(), rsaPubKey)) {
            throw new ParseException("Can't verify Identity Report because the sig " + HexUtil.toHex(sigToVerify) + " doesn't match the expected hash " + HexUtil.toHex(hashValue), 0);
        }

    }


    /**
     * Process a request for D-Trust eID
     *
     * @param incomingRequest the incoming eID request
     */
    public static void processRequest(SecSignIdWebServer incomingRequest) {
        // The licence check runs before any connection is opened. Without eID in the licence, the
        // request is refused with 503.
        AppContext context = AppContext.getInstance();
        LicenceConfig licence = context.getLicence();
        if (!licence.isEidEnabled()) {
            Logger.logError("eID is not enabled in your licence file. Please call Example Vendor for a licence upgrade.");
            incomingRequest.sendError(503, "eID not enabled on the server.", false, null, null);
            return;
        }

        Connection conn = null;
        // Snapshot of the answers already sent on this connection. The catch block compares it
        // with the count after the failure and sends an error only when nothing was answered
        // meanwhile. handleSamlResponse's state checks, for example, send their own 400 before
        // throwing, so no second response is sent.
        long answers = incomingRequest.getConnection().getAnswers();
        try {
            conn = context.openConnection();
            EidConfigService eidConfigService = new EidConfigService(context, null);
            // The config is looked up per effective org id. A missing config type or any type
            // other than 1 is refused with 400.
            EidConfig eidConfig = eidConfigService.getConfig(incomingRequest.getEffectiveOrgId(), conn);
            Long configType = EidConfigService.getConfigType(eidConfig);
            if (configType == null || configType.intValue() != 1) {
                throw new ErrorCodeException("eID service config is not set for orgid " + incomingRequest.getEffectiveOrgId() + ". The active eID config is: " + configType, 400);
            }

            // A path matching neither prefix is only logged. The transaction still commits and no
            // response is sent from here.
            if (incomingRequest.getPath().getPath().startsWith("eIdSamlRequest")) {
                handleSamlRequest(incomingRequest, eidConfig);

            } else if (incomingRequest.getPath().getPath().startsWith("eIdSamlResponse")) {
                handleSamlResponse(incomingRequest, eidConfig);

            } else {
                Logger.logError("Can't process eID request with path \"" + incomingRequest.getPath() + "\"");

            }

            // Reached after normal returns too, including handleSamlResponse's early returns after
            // a FAILED redirect, so those cases commit.
            context.commit(conn);
        } catch (Exception e) {
            // Any exception rolls back. The status comes from ErrorCodeException.getHttpStatus, or
            // is 500 for every other exception type.
            context.rollback(conn, "eID SAML request failed", e);
            // a refusal that is not answered yet is answered with its status
            if (incomingRequest.getConnection().getAnswers() == answers) {
                incomingRequest.sendError(e instanceof ErrorCodeException ? ((ErrorCodeException) e).getHttpStatus() : 500, e.getMessage(), false, e, null);
            }
        } finally {
            // closeConnection is called on every path, including when openConnection threw and
            // conn is still null.
            context.closeConnection(conn);
        }
    }

    /**
     * Answers the eID client's call to the TC token URL. It looks up the session from the
     * eidSessionId parameter for the effective org. Sessions that are missing, of another type, or
     * already SUCCESSFUL or FAILED are refused with a 400 ErrorCodeException. Otherwise the
     * session is marked EID_CLIENT_READ_REQUEST and answered with a 303 to the signed AuthnRequest
     * URL.
     */
    private static void handleSamlRequest(
        SecSignIdWebServer incomingRequest,
        EidConfig eidConfig) throws IOException, SamlException, ErrorCodeException {
        Logger.logVerbose("Received request from eID client for SAML redirect to D-Trust eID-Service");
        String eidSessionId = incomingRequest.getParameter(new String[]{"eidSessionId"});
        if (eidSessionId == null) {
            throw new ErrorCodeException("eID TC Token URL call is missing eidSessionId parameter", 400);
        }
        AbstractServerSession session = AppContext.getInstance().getSessionManager().findSession(eidSessionId, incomingRequest.getEffectiveOrgId());
        if (session == null) {
            throw new ErrorCodeException("Session " + eidSessionId + " does not exist.", 400);
        }
        if (!(session instanceof EidServerSession)) {
            throw new ErrorCodeException("Session " + eidSessionId + " is not of type EidServerSession but " + session.getClass(), 400);
        }

        EidServerSession eidServerSession = (EidServerSession) session;
        if (eidServerSession.getState() == EidSessionState.SUCCESSFUL) {
            String errMsg = "eID Server Session " + eidSessionId + " was already successfully completed. Can't do a second identification for this eID server session of user " + eidServerSession.getIdentifier();
            Logger.logError(errMsg);
            throw new ErrorCodeException(errMsg, 400);
        }
        if (eidServerSession.getState() == EidSessionState.FAILED) {
            String errMsg = "eID Server Session " + eidSessionId + " has already failed. Can't do a second identification for this eID server session of user " + eidServerSession.getIdentifier();
            Logger.logError(errMsg);
            throw new ErrorCodeException(errMsg, 400);
        }
        // The state is set before the redirect URL is built, so it is already changed if building
        // the URL throws.
        eidServerSession.setState(EidSessionState.EID_CLIENT_READ_REQUEST);
        // Only the parameter's presence counts. It is carried through the RelayState so the
        // response handler can pick the switch-back page.
        boolean switchedfromdesktop = incomingRequest.hasParameter("switchedfromdesktop");
        incomingRequest.sendRedirect(
            createRedirectUrl(
                eidServerSession.getSamlRequest(),
                eidSessionId,
                switchedfromdesktop,
                eidConfig,
                incomingRequest.getEffectiveOrgId()),
            303, null);
    }

    /**
     * Handles the identity provider's form-encoded response. It parses the parameters, finds the
     * session from RelayState and verifies the redirect signature against the metadata signing
     * certificates. Next it Base64-decodes and inflates the response, decrypts and parses it, and
     * matches InResponseTo against the recorded sent requests. It then takes the single assertion,
     * checks the optional identity report and counts the licence. Finally it stores the attributes
     * with state SUCCESSFUL. Errors before the session is found are thrown as 400; after that,
     * most are recorded on the session and answered with a 303.
     */
    private static void handleSamlResponse(
        SecSignIdWebServer incomingRequest,
        EidConfig eidConfig) throws ErrorCodeException, SamlException {
        Logger.logVerbose("Received eID SAML response from eID client");
        String SAMLResponse = null;
        String SigAlg = null;
        String signatureVal = null;
        String RelayState = null;
        // The body is split on "&" and then "=". Values stay URL-encoded here; SAMLResponse and
        // RelayState are decoded further down, and the signature check receives them as sent. If a
        // name occurs twice, the last value wins. Example: "SAMLResponse=abc%3D&RelayState=s1%40"
        // keeps SAMLResponse as "abc%3D".
        String[] parameters = new String(incomingRequest.getHttpRequest().getBody(), StandardCharsets.UTF_8).split("&");

        for (String parameter : parameters) {
            String[] parts = parameter.split("=");
            switch (parts[0]) {
                case "SAMLResponse":
                    SAMLResponse = parts[1];
                    break;

                case "SigAlg":
                    SigAlg = parts[1];
                    break;

                case "Signature":
                    signatureVal = parts[1];
                    break;

                case "RelayState":
                    RelayState = parts[1];
                    break;

                default:
                    Logger.logVerbose("Ignoring Parameter " + parts[0] + " when processing SAML response.");
                    break;
            }
        }
        // All four parameters are required, and each missing one gives a 400 before any session
        // lookup.
        if (SAMLResponse == null) {
            throw new ErrorCodeException("eID response is missing SAMLResponse parameter", 400);
        }
        if (SigAlg == null) {
            throw new ErrorCodeException("eID response is missing SigAlg parameter", 400);
        }
        if (signatureVal == null) {
            throw new ErrorCodeException("eID response is missing Signature parameter", 400);
        }
        if (RelayState == null) {
            throw new ErrorCodeException("eID response is missing RelayState parameter", 400);
        }

        // get session ID and the switch flag from the decoded RelayState
        String decodedRelayState = StringUtils.urlDecode(RelayState, StandardCharsets.UTF_8);
        // Example: "abc@switchedfromdesktop" splits into ["abc", "switchedfromdesktop"], so the
        // flag is true. "abc@" splits into ["abc"] because split drops trailing empty strings, so
        // the length is 1 and the flag is false.
        String[] relayStateParts = decodedRelayState.split("@");
        boolean switchedfromdesktop = relayStateParts.length == 2 && relayStateParts[1].equals("switchedfromdesktop");
        String eidSessionId = relayStateParts[0];

        // Unlike handleSamlRequest, the session state isn't checked here; that happens only after
        // the licence is counted.
        AbstractServerSession session = AppContext.getInstance().getSessionManager().findSession(eidSessionId, incomingRequest.getEffectiveOrgId());
        if (session == null) {
            throw new ErrorCodeException("Session " + eidSessionId + " does not exist.", 400);
        }
        if (!(session instanceof EidServerSession)) {
            throw new ErrorCodeException("Session " + eidSessionId + " is not of type EidServerSession but " + session.getClass(), 400);
        }
        EidServerSession eidServerSession = (EidServerSession) session;

        // verify SAML response
        List<X509CertImpl> signingCerts;
        try {

            // An empty signing-cert list or a metadata error marks the session FAILED and
            // redirects to its redirect URL. The method then returns normally, so processRequest
            // commits.
            SamlMetadata samlMetadata = SamlMetadataCache.getMetadata(EidConfigService.getMetadataUrl(eidConfig));
            if (samlMetadata.getSigningCerts().isEmpty()) {
                String message = "There are no signing certs included in the metadata";
                Logger.logError(message);
                eidServerSession.setState(EidSessionState.FAILED);
                eidServerSession.setFailureReason(message);
                incomingRequest.sendRedirect(eidServerSession.getRedirectUrl(), 303, null);
                return;
            }
            signingCerts = samlMetadata.getSigningCerts();

        } catch (IOException | StatusException | ParseException | CertException e) {
            String message = "Can't get signing cert from metadata: " + e;
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setFailureReason(message);
            incomingRequest.sendRedirect(eidServerSession.getRedirectUrl(), 303, null);
            return;
        }

        // The signature is checked over the still-encoded SAMLResponse and RelayState, together
        // with SigAlg, the signature and every metadata signing certificate. The first argument is
        // passed as null.
        if (!SamlUrlSignatureUtil.verifyRedirectUrl(
            null,
            SAMLResponse,
            RelayState,
            SigAlg,
            signatureVal,
            signingCerts)) {

            String message = "The signature of the eID SAML response is not valid.";
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setFailureReason(message);
            incomingRequest.sendRedirect(eidServerSession.getRedirectUrl(), 303, null);
            return;
        }

        // inflate the SAMLResponse

        byte[] deflatedRequest = Base64Codec.decodeBase64(StringUtils.urlDecode(SAMLResponse, StandardCharsets.UTF_8));
        // The redirect binding carries raw DEFLATE data with no zlib header, hence the nowrap
        // Inflater. Reading byte by byte until -1 collects the whole XML in out.
        Inflater inflater = new Inflater(true); // true means without ZLIB headers
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(deflatedRequest);
        InflaterInputStream inflaterStream = new InflaterInputStream(in, inflater);
        int b;
        try {
            while ((b = inflaterStream.read()) != -1) {
                out.write(b);
            }
            inflaterStream.close();
            in.close();
            out.close();
        } catch (IOException e) {
            String message = "Can't deflate SAML response: " + e;
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setFailureReason(message);
            incomingRequest.sendRedirect(eidServerSession.getRedirectUrl(), 303, null);
            return;
        }

        // ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
        String plainSamlResponse = out.toString();

        // The expected destination here is built from the service URL, and the config's decryption
        // key is handed to SamlResponse for the encrypted content.
        String destinationUrl = EidConfigService.getServiceUrl(eidConfig) + "/" + "eIdSamlResponse";
        SamlResponse decryptedSamlResponse;
        try {
            decryptedSamlResponse = new SamlResponse(
                plainSamlResponse,
                false,
                destinationUrl,
                null,
                false,
                EidConfigService.getDecryptionKey(eidConfig));
        } catch (OidcUrlException e) {
            Logger.logException(e, "Can't parse eID SAML response");
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setFailureReason(e.getMessage());
            // Of the failures in this method, only this parse failure uses the switch flag. With
            // the flag set, the browser is sent to the SwitchBackToDesktop page under the issuer
            // URL; every other failure uses the session's redirect URL.
            String redirectUrl;
            if (switchedfromdesktop) {
                Logger.logVerbose("User switched to mobile device for ident. Don't redirect the browser to the original caller, but show status page and inform him to switch back to desktop");
                redirectUrl = eidConfig.getIssuerUrl() + "/rest/v2/Eid/" + "SwitchBackToDesktop";
            } else {
                redirectUrl = eidServerSession.getRedirectUrl();
            }
            incomingRequest.sendRedirect(redirectUrl, 303, null);
            return;
        }

        String inResponseTo = decryptedSamlResponse.getInResponseTo();

        if (inResponseTo != null) {
            // The sent-request record is fetched by the InResponseTo id. A null record, a provider
            // name other than "eID", or a stored userId unequal to the effective org id each fail
            // the session. A response with no InResponseTo at all is refused in the else branch.
            SamlIdentityBroker.SentSamlRequest sentRequest = SamlIdentityBroker.removeSentSamlRequest(inResponseTo);

            if (sentRequest == null) {
                String message = "The SAML Response is sent in response to the request id " + inResponseTo + " but this request id is unknown. Maybe this response was already processed earlier or it timed out.";
                Logger.logError(message);
                eidServerSession.setState(EidSessionState.FAILED);
                eidServerSession.setFailureReason(message);
                incomingRequest.sendRedirect(eidServerSession.getRedirectUrl(), 303, null);
                return;
            }

            if (!"eID".equals(sentRequest.identityProviderName)) {
                String message = "The SAML Response with the InResponseTo ID " + sentRequest.requestId + " should be for the identity provider " + sentRequest.identityProviderName + " but is for the identity provider " + "eID";
                Logger.logError(message);
                eidServerSession.setState(EidSessionState.FAILED);
                eidServerSession.setFailureReason(message);
                incomingRequest.sendRedirect(eidServerSession.getRedirectUrl(), 303, null);
                return;
            }

            if (sentRequest.userId != null && !sentRequest.userId.equals(incomingRequest.getEffectiveOrgId())) {
                String message = "The SAML Response with the InResponseTo ID " + sentRequest.requestId + " should be for the orgid " + sentRequest.userId + " but is for the orgid " + incomingRequest.getEffectiveOrgId();
                Logger.logError(message);
                eidServerSession.setState(EidSessionState.FAILED);
                eidServerSession.setFailureReason(message);
                incomingRequest.sendRedirect(eidServerSession.getRedirectUrl(), 303, null);
                return;
            }


            Logger.logVerbose("The SAML Response is sent in response to the request id " + sentRequest.requestId + " which was sent on " + sentRequest.sentDate);
        } else {
            String message = "The SAML Response does not contain a InResponseTo request ID, which is not allowed.";
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setFailureReason(message);
            incomingRequest.sendRedirect(eidServerSession.getRedirectUrl(), 303, null);
            return;
        }

        // All pre-checks are done. Now process the real content of the SAML response containing the eID attributes like identification

        if (decryptedSamlResponse.getEncryptedAssertions() == null || decryptedSamlResponse.getEncryptedAssertions().size() != 1) {
            String message = "eID SAML response doesn't contain the required EncryptedAssertion element";
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setFailureReason(message);
            incomingRequest.sendRedirect(eidServerSession.getRedirectUrl(), 303, null);
            return;
        }

        // Only exactly one encrypted assertion passes the check above, so index 0 is that
        // assertion.
        SamlAssertion decryptedAssertions = decryptedSamlResponse.getEncryptedAssertions().get(0);
        EidAttributes eidAttributes;
        try {
            // The identity report is optional. It is verified only when present, with the same
            // signing certificates as the redirect signature, and a ParseException from either
            // step fails the session.
            eidAttributes = new EidAttributes(decryptedAssertions);
            if (eidAttributes.getIdentityReport() != null) {
                verifyIdentityReport(eidAttributes.getIdentityReport(), signingCerts);
            }
        } catch (ParseException e) {
            String message = "Can't parse the eID response attributes: " + e;
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setFailureReason(message);
            incomingRequest.sendRedirect(eidServerSession.getRedirectUrl(), 303, null);
            return;
        }
        try {
            // One identification is counted for each response that gets this far. If the licence
            // is exhausted, the attributes are cleared, the session is marked FAILED and a 303 is
            // sent.
            LicenceCounters.getInstance().countEIdIdentification(1);
        } catch (LicenceCounterException e) {
            Logger.logException(e, "Licence is exhausted for eID identity verification. Please contact the support to increase your licence limits");
            eidServerSession.setIdentityAttributes((EidAttributes) null);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setFailureReason("Server licence is exhausted for eID identifications. Please contact the support");
            incomingRequest.sendRedirect(eidServerSession.getRedirectUrl(), 303, null);
            return;
        }

        // These checks send a 400 themselves and then throw. Because an answer was already sent,
        // processRequest only rolls back and doesn't answer a second time.
        if (eidServerSession.getState() == EidSessionState.SUCCESSFUL) {
            String msg = "eID Server Session " + eidServerSession.getSessionId() + " was already successfully completed. Can't do a second identification for this eID server session of user " + eidServerSession.getIdentifier();
            Logger.logError(msg);
            incomingRequest.sendError(400, "The eID Server Session is in state successful", false, null, null);
            throw new ErrorCodeException(msg, 400);
        }
        if (eidServerSession.getState() == EidSessionState.FAILED) {
            String msg = "eID Server Session " + eidServerSession.getSessionId() + " has already failed. Can't do a second identification for this eID server session of user " + eidServerSession.getIdentifier();
            Logger.logError(msg);
            incomingRequest.sendError(400, "The eID Server Session is in state failed", false, null, null);
            throw new ErrorCodeException(msg, 400);
        }

        // We have a successful eID result. Redirect user to the start page
        Logger.logTrace("eID identification process was successful. Redirecting user to starting path and passing the requested attributes from the eID");
        // Attributes are stored before the state becomes SUCCESSFUL. Without the switch flag, the
        // redirect URL carries eidSessionId so the caller can look the session up.
        eidServerSession.setIdentityAttributes(eidAttributes);
        eidServerSession.setState(EidSessionState.SUCCESSFUL);
        String redirectUrl;
        if (switchedfromdesktop) {
            Logger.logVerbose("User switched to mobile device for ident. Don't redirect the browser to the original caller, but show status page and inform him to switch back to desktop");
            redirectUrl = EidConfigService.getServiceUrl(eidConfig) + "/rest/v2/Eid/" + "SwitchBackToDesktop";
        } else {
            redirectUrl = eidServerSession.getRedirectUrl();
        }
        incomingRequest.sendRedirect(redirectUrl, 303, null);


    }


}
