package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.http.RequestContext;
import welroren.secpki.bo.RemoteSigProv;

/**
 * Client for a remote signing service with two flows. The first sends AIS sign requests that
 * return signatures or a pending state to poll. The second pushes an authorization request to the
 * MAB, sends the user's browser there and exchanges the returned code for signatures. Instances
 * hold fixed endpoints and the HTTP session; the usage counters are shared by all instances.
 */
public class RemoteSignatureApi {
    /**
     * Builds an instance from the provider's stored URLs and MAB credentials. It throws like the
     * constructor, including on failure of the MAB metadata fetch.
     */
    public static RemoteSignatureApi create(SignUnit2 meta, RemoteSigProv signatureProvider) throws StatusException {
        return new RemoteSignatureApi(meta, signatureProvider.getAisUrl(), signatureProvider.getPendingUrl(), signatureProvider.getServiceUrl(), signatureProvider.getRedirectUrl(), signatureProvider.getMabUrl(), signatureProvider.isUseEuCredentials(), signatureProvider.getMabClientId(), signatureProvider.getMabClientSecret());
    }

    /**
     * Creates an instance of this class.
     * @param meta The sign unit
     * @param urlAis The URL of the AIS (All-in Signing Service) sign web service
     * @param urlApi The URL of the AIS web service for pending requests
     * @param urlService The URL of the service page
     * @param urlRedirect The URL to redirect the user to after the approval of the sign document.
     * @param urlMab The well known URL for the MAB
     * @param useEuCredentials Whether to use the Swisscom credentials for EU.
     * @param mabClientId The client ID at the MAB
     * @param mabClientSecret The client secret at the MAB
     */
    public RemoteSignatureApi(SignUnit2 meta, String urlAis, String urlApi, String urlService, String urlRedirect, String urlMab, boolean useEuCredentials, String mabClientId, String mabClientSecret) throws StatusException {
        // The licence check comes first, so no network call is made without the remote signature
        // option.
        if(!AppContext.getInstance().getLicence().hasRemoteSignatureOption()) throw new StatusException("Cannot create instance of SwisscomRemoteSigApi. Licence option is missing.");

        // This session cache is used for the metadata fetch and the token request of this
        // instance.
        httpSession = new TlsSessionCache(AppContext.getRandom());
        httpSession.setRequestContext(new RequestContext(meta));
        tlsConfig = meta.getTlsConfig();

        signingUrl = urlAis;
        apiUrl = urlApi;
        serviceUrl = urlService;

        HttpResponse httpResponse;
        try {
            // The MAB metadata is fetched while constructing. Any failure here makes construction
            // fail, even for callers that only use the AIS calls.
            httpResponse = HttpRequest.httpGet(urlMab, true, httpSession, 0, Integer.MAX_VALUE, false);
        }
        catch(Exception ex) {
            throw new StatusException("Could not retrieve the Swisscom MAB URLs from '" + urlMab + "': " + ex.getMessage(), ex);
        }
        String contentType = httpResponse.getContentType();
        // The check is case-insensitive and by prefix, so "application/json; charset=utf-8" is
        // accepted. A missing Content-Type fails as well.
        boolean responseJson = null != contentType && contentType.toLowerCase().startsWith("application/json");
        if(!responseJson) throw new StatusException("The Swisscom MAB well known URL response is no JSON but " + contentType);

        String mabMetaResponseString = null;
        JsonObject mabMetaResponse;
        try {
            String encoding = httpResponse.getCharset();
            // Without a charset in the response, the body is decoded as UTF-8.
            mabMetaResponseString = new String(httpResponse.getBody(), encoding == null ? "UTF-8" : encoding);
            Logger.logVerbose("Swisscom MAB well known URLs response: " + mabMetaResponseString);

            mabMetaResponse = JsonParser.parse(mabMetaResponseString);
            Logger.logVerbose("Swisscom MAB well known URLs JSON response: " + mabMetaResponse);
        }
        catch(Exception ex) {
            String text = "Unparseable Swisscom MAB well known URLs response: " + mabMetaResponseString;
            Logger.logError(text);
            throw new StatusException(text + ": " + ex.getMessage(), ex);
        }
        parUrl = mabMetaResponse.getString("pushed_authorization_request_endpoint");
        if(null == parUrl) throw new StatusException("pushed_authorization_request_endpoint missing in Swisscom MAB well known URLs response: " + mabMetaResponseString);
        authorizationUrl = mabMetaResponse.getString("authorization_endpoint");
        if(null == authorizationUrl) throw new StatusException("authorization_endpoint missing in Swisscom MAB well known URLs response: " + mabMetaResponseString);
        JsonObject mtlsAliases;
        try {
            mtlsAliases = mabMetaResponse.getObject("mtls_endpoint_aliases");
        }
        catch(AuthException2 ex) {
            throw new StatusException("Cannot parse mtls_endpoint_aliases in Swisscom MAB well known URLs response: " + mabMetaResponseString, ex);
        }
        if(null == mtlsAliases) throw new StatusException("mtls_endpoint_aliases missing in Swisscom MAB well known URLs response: " + mabMetaResponseString);
        // The token endpoint is taken from the mutual-TLS aliases rather than the top-level
        // metadata; the token request in retrieveSignatures is made with the configured TLS
        // settings.
        tokenUrl = mtlsAliases.getString("token_endpoint");
        if(null == tokenUrl) throw new StatusException("token_endpoint missing in Swisscom MAB well known URLs response: " + mabMetaResponseString);

        redirectUri = urlRedirect;
        this.useEuCredentials = useEuCredentials;
        clientId = mabClientId;
        clientSecret = mabClientSecret;
    }

    /**
     * Sends a sign request for the hashes of the passed sign jobs to the Swisscom AIS.
     * @param signerName The claimed identity name of the signer. A name containing "static" selects a static certificate.
     * @param isTest Whether the on-demand certificate DN should be marked as test.
     * @param mobilePhone The mobile phone number of the user to approve the signature.
     * @param signJobs The sign jobs with the hashes to sign.
     * @param timestampOnly If a timestamp should be generated. If false, a signature is generated.
     * @param digest The digest used for the hashes.
     * @param signApprovalMessage The message to display to the user for approval.
     * @param signApprovalLanguage The language to use for the approval message.
     * @return The sign request with the applied response
     * @throws IOException When the request cannot be sent.
     * @throws ParseException When the request has too many hashes or the response cannot be parsed.
     * @throws MalformedURLException When an HTTP or HTTPS URL is invalid.
     */
    public SignRequest3 signWithAis(String signerName, boolean isTest, String mobilePhone, SignJob[] signJobs, boolean timestampOnly, Digest digest, String signApprovalMessage, String signApprovalLanguage) throws IOException, ParseException, MalformedURLException {
        int signCount = signJobs.length;
        // The limit is checked before the counters are raised, so a rejected request is not
        // counted. More than 250 jobs fail, while 51 to 250 only log a warning.
        if(signCount > 250) throw new ParseException("Swisscom AIS does not allow more than 250 hashes per signature request.", 0);
        if(signCount > 50) Logger.logWarning("For performance reasons Swisscom recommends to send at most 50 hashes per signature request. This request contains " + signCount);

        // The counters are static, so they add up across all instances; the lock keeps concurrent
        // increments from being lost.
        synchronized(counterLock) {
            ++signatureCount;
            documentCount += signCount;
        }
        Logger.logInfo("This will be the " + signatureCount + "th Swisscom signature call since this server has started. Signed documents counter will be " + documentCount + ".");

        // assemble the JSON object with the sign request
        Map<String, Object> rootMap = new HashMap<>();
        Map<String, Object> signRequestMap = new HashMap<>();
        rootMap.put("SignRequest", signRequestMap);

        // set the request ID
        byte[] requestIdBytes = AppContext.getRandom().nextBytes(16); // 16*4/3 = 21.333 yields a 24 character string
        String requestId = Base64Codec.encode(requestIdBytes);
        signRequestMap.put("@RequestID", requestId);
        signRequestMap.put("@Profile", "http://ais.swisscom.ch/1.1");

        Map<String, Object> optionalInputsMap = new HashMap<>();
        signRequestMap.put("OptionalInputs", optionalInputsMap);

        // set the name of the signer
        optionalInputsMap.put("ClaimedIdentity", Collections.singletonMap("Name", signerName));

        // This is a case-sensitive substring check. A static signer gets neither a certificate
        // request with phone step-up nor the asynchronous and redirect profiles.
        boolean isBatch = signerName.contains("static");

        // assemble the certificate request section of the optional inputs as required for an on-demand certificate
        if(!isBatch && !timestampOnly) {
            Map<String, Object> certificateRequestMap = new HashMap<>();
            String dnTemplate = "cn=" + (isTest ? "TEST " : "") + "${given_name} ${family_name},givenname=${given_name},surname=${family_name},c=${country},serialNumber=${evidence_id}";
            Logger.logTrace("On-demand certificate DN for Swisscom sign request: " + dnTemplate);
            certificateRequestMap.put("sc.DistinguishedName", dnTemplate);

            Map<String, Object> stepUpAuthorizationMap = new HashMap<>();
            certificateRequestMap.put("sc.StepUpAuthorisation", stepUpAuthorizationMap);

            Map<String, Object> phoneMap = new HashMap<>();
            stepUpAuthorizationMap.put("sc.Phone", phoneMap);

            phoneMap.put("sc.MSISDN", mobilePhone);
            phoneMap.put("sc.Message", signApprovalMessage);
            phoneMap.put("sc.Language", signApprovalLanguage);

            optionalInputsMap.put("sc.CertificateRequest", certificateRequestMap);
        }

        // set the SignatureType + AdditionalProfiles depending on standard signature or timestamp
        optionalInputsMap.put("SignatureType", timestampOnly ? "urn:ietf:rfc:3161" : "urn:ietf:rfc:3369");
        // Only the on-demand list asks for asynchronous processing and redirect, so timestamp and
        // static requests do not request a pending state.
        optionalInputsMap.put("AdditionalProfile", timestampOnly
                ? new String[] { "urn:oasis:names:tc:dss:1.0:profiles:timestamping", "http://ais.swisscom.ch/1.0/profiles/batchprocessing" }
                : isBatch
                ? new String[] { "http://ais.swisscom.ch/1.0/profiles/batchprocessing" }
                : new String[] { "http://ais.swisscom.ch/1.0/profiles/ondemandcertificate", "urn:oasis:names:tc:dss:1.0:profiles:asynchronousprocessing", "http://ais.swisscom.ch/1.1/profiles/redirect", "http://ais.swisscom.ch/1.0/profiles/batchprocessing" }
        );

        // assemble the Timestamp section of the optional inputs in case of a standard signature
        if(!timestampOnly) {
            Map<String, Object> addTimestampMap = new HashMap<>();
            optionalInputsMap.put("AddTimestamp", addTimestampMap);
            addTimestampMap.put("@Type", "urn:ietf:rfc:3161");
        }

        // assemble the RevocationInformation section of the optional inputs
        Map<String, Object> addRevocationInformationMap = new HashMap<>();
        optionalInputsMap.put("sc.AddRevocationInformation", addRevocationInformationMap);
        addRevocationInformationMap.put("@Type", "BOTH");

        // assemble the section with the document hashes of the InputDocuments section
        Map<String, Object> inputDocumentsMap = new HashMap<>();
        signRequestMap.put("InputDocuments", inputDocumentsMap);

        Set<String> digestSet = new HashSet<>();
        ArrayList<Map<String, Object>> documentHashList = new ArrayList<>();
        for(SignJob hashInfo : signJobs) {
            String base64 = Base64Codec.encode(hashInfo.getHash());
            // Identical hashes are sent only once, and applySignResponse later gives the single
            // returned signature to every sign job with that hash. For example, three jobs where
            // two share a hash produce two DocumentHash entries.
            if(digestSet.add(base64)) {
                Map<String, Object> docHashMap = new HashMap<>();
                documentHashList.add(docHashMap);

                Map<String, String> digestMethodMap = new HashMap<>();
                docHashMap.put("dsig.DigestMethod", digestMethodMap);
                digestMethodMap.put("@Algorithm", digest.getAlgorithmUri());
                docHashMap.put("dsig.DigestValue", base64);
                docHashMap.put("@ID", base64);
            }
        }

        // The hashes are stored as an array, so the DocumentHash value is a JSON array even for a
        // single entry.
        inputDocumentsMap.put("DocumentHash", documentHashList.toArray(new HashMap[0]));
        Logger.logTrace(documentHashList.size() + " document hashes added to the Swisscom AIS request.");

        String requestBody = JsonFormatter.toJson(rootMap, true, true);

        // send the POST request to Swisscom
        HttpRequest request;
        HttpResponse response;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        try {
            request = new CodeGrantExchange(signingUrl, "POST", 30, headers, requestBody.getBytes(StandardCharsets.UTF_8), "application/json", tlsConfig, null);
            request.execute();
            response = request.getResponse(false);
        }
        catch(StatusException ex) {
            throw new IOException("Could not send a request to the Swisscom All-in Signing Service: " + ex.getMessage(), ex);
        }

        // Only the first Content-Type header value is considered.
        String[] contentTypeResponse = request.getHeaderValues("Content-Type");
        boolean responseJson = false;
        if(null != contentTypeResponse && contentTypeResponse.length > 0) {
            String contentType = contentTypeResponse[0];
            responseJson = contentType.toLowerCase().startsWith("application/json");
        }
        if(!responseJson) throw new ParseException("The sign response from the Swisscom All-in Signing Service: is no JSON but " + (contentTypeResponse == null ? "<null>" : Arrays.asList(contentTypeResponse)), 0);

        // the result is detected from the returned JSON
        String responseBody = null;
        try {
            String encoding = response.getCharset();
            responseBody = new String(response.getBody(), encoding == null ? "UTF-8" : encoding);
            JsonObject rootObject = JsonParser.parse(responseBody);

            // apply the sign response: signatures, status pending, revocation info and all errors
            SignRequest3 signRequest = new SignRequest3(requestId, null, signerName, !isBatch, signJobs, null);
            applySignResponse(signRequest, rootObject, responseBody, timestampOnly);
            return signRequest;
        }
        catch(Exception ex) {
            String text = "Unparseable Swisscom All-in Signing Service (AIS) response: " + responseBody;
            Logger.logException(ex, text);
            throw new ParseException(text + ": " + ex.getMessage(), 0);
        }
    }

    /**
     * Extracts information from the sign response:
     * <ul>
     * <li> signatures
     * <li> status pending with the response ID and an optional consent URL
     * <li> revocation information
     * <li> all errors
     * </ul>
     * @param signRequest The sign request to apply the response on.
     * @param rootObject The JSON root object with the response.
     * @param jsonResponse The same JSON response in string format, only used for exception messages.
     * @param timestamp <code>true</code> if this is a timestamp signature, <code>false</code> otherwise.
     */
    private static void applySignResponse(SignRequest3 signRequest, JsonObject rootObject, String jsonResponse, boolean timestamp) throws ParseException, AuthException2 {
        JsonObject signResponse = null;
        JsonObject result = null;

        // Success and pending results arrive as SignResponse. Other results may arrive under
        // Response, which only supplies the Result.
        if(rootObject.has("SignResponse")) {
            signResponse = rootObject.getObject("SignResponse");
            result = signResponse.getObject("Result");
        }
        else if(rootObject.has("Response")) result = rootObject.getObject("Response").getObject("Result");
        if(null == result) throw new ParseException("Result missing in Swisscom AIS response: " + jsonResponse, 0);

        String resultCode = result.getString("ResultMajor");
        if(null == resultCode) throw new ParseException("ResultMajor missing in Swisscom AIS response: " + jsonResponse, 0);
        // Any ResultMajor other than these three leads to a ParseException further down.
        final boolean success = "urn:oasis:names:tc:dss:1.0:resultmajor:Success".equals(resultCode);
        final boolean pending = "urn:oasis:names:tc:dss:1.0:profiles:asynchronousprocessing:resultmajor:Pending".equals(resultCode);
        final boolean error = "urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError".equals(resultCode) || "http://ais.swisscom.ch/1.0/resultmajor/SubsystemError".equals(resultCode);

        // Only success and pending results must carry a SignResponse with the echoed request ID.
        // Error results may come wrapped in "Response" and are not matched against the request.
        if(success || pending) {
            if(null == signResponse) throw new ParseException("SignResponse missing in Swisscom AIS response: " + jsonResponse, 0);
            String requestId = signResponse.getString("@RequestID");
            if(null == requestId) throw new ParseException("RequestID missing in SignResponse from Swisscom AIS: " + jsonResponse, 0);
            // For a polled request the comparison still uses the ID of the original sign request,
            // so the pending response must echo that ID, not the async.ResponseID.
            if(!requestId.equals(signRequest.getRequestId())) throw new ParseException("RequestID " + requestId + " in SignResponse from Swisscom AIS is not equal to the request " + signRequest.getRequestId() + ": " + jsonResponse, 0);
        }

        if(success) {
            // the signatures are in: store the signatures in the sign jobs
            JsonObject signatureObject = signResponse.getObject("SignatureObject");
            if(null == signatureObject) throw new ParseException("SignatureObject missing in Swisscom AIS response with status success: " + jsonResponse, 0);
            JsonObject other = signatureObject.getObject("Other");
            if(null == other) throw new ParseException("Other missing in SignatureObject in Swisscom AIS response with status success: " + jsonResponse, 0);
            JsonObject signatureObjects = other.getObject("sc.SignatureObjects");
            if(null == signatureObjects) throw new ParseException("sc.SignatureObjects missing in Other in SignatureObject in Swisscom AIS response with status success: " + jsonResponse, 0);
            NodeBase extendedSignatureObjectNode = signatureObjects.get("sc.ExtendedSignatureObject");
            if(null == extendedSignatureObjectNode) throw new ParseException("sc.ExtendedSignatureObject missing in sc.SignatureObjects in Other in SignatureObject in Swisscom AIS response with status success: " + jsonResponse, 0);
            List<JsonObject> extendedSignatureObjectList = new ArrayList<>();
            if(extendedSignatureObjectNode instanceof JsonArray) {
                JsonArray extendedSignatureObjectArray = (JsonArray) extendedSignatureObjectNode;
                for(int i = 0; i < extendedSignatureObjectArray.size(); ++i) extendedSignatureObjectList.add((JsonObject) extendedSignatureObjectArray.get(i));
            }
            else if(extendedSignatureObjectNode instanceof JsonObject) {
                extendedSignatureObjectList.add((JsonObject) extendedSignatureObjectNode);
            }
            int objectCount = extendedSignatureObjectList.size();

            // create a lookup table for the hashes in order to retrieve the sign jobs of the signature
            SignJob[] signJobs = signRequest.getSignJobs();
            // Several sign jobs may share one hash, so each Base64 hash maps to a list of jobs.
            Map<String, List<SignJob>> digest2JobMap = new HashMap<>();
            for(SignJob signJob : signJobs) {
                String hashBase64 = Base64Codec.encode(signJob.getHash());

                List<SignJob> jobList = digest2JobMap.computeIfAbsent(hashBase64, t -> new ArrayList<>());
                jobList.add(signJob);
                digest2JobMap.put(hashBase64, jobList);
            }

            for(int i = 0; i < objectCount; ++i) {
                JsonObject extendedSignatureObject = extendedSignatureObjectList.get(i);
                String docHashBase64 = extendedSignatureObject.getString("@WhichDocument");
                if(null == docHashBase64) throw new ParseException("@WhichDocument missing in signature object " + i + " in Swisscom AIS response with status success: " + jsonResponse, 0);

                // The lookup key is the Base64 of the hash exactly as sent in @ID and
                // @WhichDocument, so the encoding here and in signWithAis must stay identical or
                // no signature object will match.
                List<SignJob> jobList = digest2JobMap.get(docHashBase64);
                if(null == jobList) throw new ParseException("@WhichDocument in signature object " + i + " in Swisscom AIS response with status success contains a document hash which we did not submit for signature: " + jsonResponse, 0);

                // Timestamp responses carry the token in Timestamp.RFC3161TimeStampToken, while
                // signatures sit in Base64Signature under the "$" text key.
                JsonObject signatureObj = extendedSignatureObject.getObject(timestamp ? "Timestamp" : "Base64Signature");
                if(null == signatureObj) throw new ParseException("Base64Signature missing in signature object " + i + " in Swisscom AIS response with status success: " + jsonResponse, 0);
                String signature = signatureObj.getString(timestamp ? "RFC3161TimeStampToken" : "$");
                if(null == signature) throw new ParseException("The Base64 signature is missing in signature object " + i + " in Swisscom AIS response with status success: " + jsonResponse, 0);

                for(SignJob signJob : jobList) {
                    // A job that already holds a suffix means a second signature object named the
                    // same hash, which is rejected. It also means sign jobs must enter this method
                    // with no suffix set.
                    if(null != signJob.getSuffix()) throw new ParseException("@WhichDocument in signature object " + i + " in Swisscom AIS response with status success is a duplicate: " + jsonResponse, 0);

                    byte[] sigBytes = Base64Codec.decode(signature);
                    signJob.setSuffix(sigBytes);
                }
            }

            // apply the revocation data to the sign request if any
            JsonObject optionalOutputs = signResponse.getObject("OptionalOutputs");
            if(null != optionalOutputs) {
                JsonObject revocationInfo = optionalOutputs.getObject("sc.RevocationInformation");
                if(null != revocationInfo) {
                    JsonObject ocsps = revocationInfo.getObject("sc.OCSPs");
                    if(null != ocsps) {
                        // Only a single OCSP response is read, and it is stored as a one-element
                        // array.
                        String ocspBase64 = ocsps.getString("sc.OCSP");
                        if(null != ocspBase64) {
                            byte[] ocspBytes = Base64Codec.decode(ocspBase64);
                            signRequest.setOcspResponses(new byte[][] { ocspBytes });
                        }
                    }
                }
            }

            // The request is completed only after every returned signature and the OCSP data are
            // stored. A failure midway leaves some jobs with suffixes but the request not
            // completed.
            signRequest.complete();
            return;
        }
        else if(pending) {
            JsonObject optionalOutputs = signResponse.getObject("OptionalOutputs");
            if(null == optionalOutputs) throw new ParseException("OptionalOutputs missing in Swisscom AIS response with status pending: " + jsonResponse, 0);
            String responseId = optionalOutputs.getString("async.ResponseID");
            if(null == responseId) throw new ParseException("async.ResponseID missing in Swisscom AIS response with status pending: " + jsonResponse, 0);

            JsonObject stepUpInfo = optionalOutputs.getObject("sc.StepUpAuthorisationInfo");
            String consentUrl = null;
            // The step-up info is optional, so the consent URL may stay null. Once it is present,
            // sc.Result and sc.ConsentURL are required.
            if(null != stepUpInfo) {
                JsonObject stepUpResult = stepUpInfo.getObject("sc.Result");
                if(null == stepUpResult) throw new ParseException("sc.Result missing in sc.StepUpAuthorisationInfo of Swisscom AIS response with status pending: " + jsonResponse, 0);
                consentUrl = stepUpResult.getString("sc.ConsentURL");
                if(null == consentUrl) throw new ParseException("sc.ConsentURL missing in sc.StepUpAuthorisationInfo of Swisscom AIS response with status pending: " + jsonResponse, 0);
            }

            signRequest.setPending(responseId, consentUrl);
            return;
        }
        else if(!error) {
            // fail the request if result code is unknown, e.g., responder error
            throw new ParseException("ResultMajor in Swisscom AIS response is neither success nor pending: " + jsonResponse, 0);
        }

        // The result is an error: the ResultMinor code may tell a timeout or a cancellation, otherwise the error message is taken
        Logger.logError("Swisscom AIS request error result: " + result);

        String minorCode = result.getString("ResultMinor");
        // A timeout or cancellation only sets a flag. Any other error needs a ResultMessage text,
        // or it is raised as a ParseException.
        if("http://ais.swisscom.ch/1.1/resultminor/subsystem/StepUp/timeout".equals(minorCode)) signRequest.setTimedOut(true);
        else if("http://ais.swisscom.ch/1.1/resultminor/subsystem/StepUp/cancel".equals(minorCode)) signRequest.setCancelled(true);
        else {
            JsonObject message = result.getObject("ResultMessage");
            if(null != message && message.has("$")) signRequest.setErrorMessage(message.getString("$"));
            else throw new ParseException("Swisscom AIS request error: " + jsonResponse, 0);
        }
    }

    /**
     * Retrieves the outcome of a pending sign request.
     * @param request The pending sign request to retrieve the signatures of.
     * @throws ParseException If the Swisscom AIS pending response cannot be parsed.
     * @throws IOException If the Swisscom AIS pending call could not be executed.
     * @throws UnsupportedEncodingException When the response encoding is not supported.
     * @throws MalformedURLException When an HTTP or HTTPS URL is invalid.
     */
    public void pollPendingSignature(SignRequest3 request) throws ParseException, IOException, MalformedURLException, UnsupportedEncodingException {
        // assemble the JSON object with the sign request
        Map<String, String> headers = new HashMap<>();
        String contentType = "application/json";
        headers.put("Accept", contentType);

        // The pending request repeats the profile and claimed identity of the original sign
        // request, plus the response ID to look up.
        Map<String, Object> pendingRequest = new HashMap<>();
        pendingRequest.put("@Profile", "http://ais.swisscom.ch/1.1");

        Map<String, Object> optionalInputsMap = new HashMap<>();
        pendingRequest.put("OptionalInputs", optionalInputsMap);

        String signerName = request.getSignerName();
        optionalInputsMap.put("ClaimedIdentity", Collections.singletonMap("Name", signerName));

        // Set the async.ResponseID as returned in the pending response. It should be cached in the pending sign request.
        String responseId = request.getResponseId();
        // The response ID is set only by a pending result, so polling a request that never went
        // pending fails here.
        if(null == responseId) throw new IllegalStateException("The async.ResponseID from the sign request has disappeared.");
        optionalInputsMap.put("async.ResponseID", responseId);

        Map<String, Object> pendingRequestParent = new HashMap<>();
        pendingRequestParent.put("async.PendingRequest", pendingRequest);

        String requestBody = JsonFormatter.toJson(pendingRequestParent, true, true);
        byte[] content = requestBody.getBytes(StandardCharsets.UTF_8);

        // send the POST request to Swisscom
        HttpRequest httpRequest;
        HttpResponse httpResponse;
        try {
            httpRequest = new CodeGrantExchange(apiUrl, "POST", 30, headers, content, "application/json", tlsConfig, null);
            httpRequest.execute();
            httpResponse = httpRequest.getResponse(false);
        }
        catch(StatusException ex) {
            throw new IOException("Could not send a pending request to the Swisscom All-in Signing Service for the async.ResponseID=" + responseId + ": " + ex.getMessage(), ex);
        }

        String[] contentTypeValues = httpRequest.getHeaderValues("Content-Type");
        boolean responseJson = false;
        if(null != contentTypeValues && contentTypeValues.length > 0) {
            String responseContentType = contentTypeValues[0];
            responseJson = responseContentType.toLowerCase().startsWith(contentType);
        }
        if(!responseJson) throw new ParseException("The pending response to the Swisscom All-in Signing Service for the async.ResponseID=" + responseId + " is no JSON but " + (contentTypeValues == null ? "<null>" : Arrays.asList(contentTypeValues)), 0);

        String jsonResponse = null;
        try {
            String encoding = httpResponse.getCharset();
            jsonResponse = new String(httpResponse.getBody(), encoding == null ? "UTF-8" : encoding);
            JsonObject rootObject = JsonParser.parse(jsonResponse);

            // apply the sign response: signatures, status pending, revocation info and all errors
            applySignResponse(request, rootObject, jsonResponse, false);
        }
        catch(AuthException2 ex) {
            String text = "Unparseable pending response from the Swisscom All-in Signing Service for the async.ResponseID=" + responseId + ": " + jsonResponse;
            Logger.logException(ex, text);
            throw new ParseException(text + ": " + ex.getMessage(), 0);
        }
    }

    /**
     * Sends the sign request as PAR to the MAB, which returns a 'request_uri'.
     * The user has to be redirected to the MAB authorization endpoint with this 'request_uri'.
     * After the approval, call 'retrieveSignatures' with the authorization code.
     * @param namespace The namespace of the login hint, "msisdn" if null.
     * @param phoneNumber The identifier of the login hint, can be null.
     * @param credentialCategories The identification methods to request, can be null.
     * @param signJobs The list of sign jobs to be executed when the signature has been generated.
     * @param digest The digest of the hashes.
     * @param qualified Whether a qualified credential is requested instead of an advanced one.
     * @param state The state to pass to the authorization endpoint; a random one if null.
     * @return The pending sign request with the URL to redirect the browser to.
     * @throws ParseException If the Swisscom MAB response cannot be parsed.
     * @throws IOException If the Swisscom MAB call could not be executed.
     */
    public SignRequest3 startMabSignature(String namespace, String phoneNumber, String[] credentialCategories, SignJob[] signJobs, Digest digest, boolean qualified, String state) throws IOException, ParseException {
        int signCount = signJobs.length;
        // Same limits as for AIS calls. Here every hash is sent, duplicates included.
        if(signCount > 250) throw new ParseException("Swisscom AIS does not allow more than 250 hashes per signature request.", 0);
        if(signCount > 50) Logger.logWarning("For performance reasons Swisscom recommends to send at most 50 hashes per signature request. This request contains " + signCount);

        synchronized(counterLock) {
            ++signatureCount;
            documentCount += signCount;
        }
        Logger.logInfo("This will be the " + signatureCount + "th Swisscom signature call since this server has started. Signed documents counter will be " + documentCount + ". This call uses the MAB.");

        // assemble the JSON object with the sign request
        Map<String, Object> rootMap = new HashMap<>();

        rootMap.put("client_id", clientId);
        rootMap.put("client_secret", clientSecret);

        // A login hint is sent only when a phone number or namespace is given. A phone number
        // alone gets the "msisdn" namespace.
        if(null != phoneNumber || null != namespace) {
            Map<String, Object> loginHintMap = new HashMap<>();
            rootMap.put("login_hint", loginHintMap);

            loginHintMap.put("namespace", null == namespace ? "msisdn" : namespace);

            if(null != phoneNumber) loginHintMap.put("identifier", phoneNumber);
        }

        rootMap.put("scope", "sign ident");

        // set the requested identification methods
        if(null != credentialCategories && credentialCategories.length > 0) {
            List<Map<String, String>> identMethodsList = new ArrayList<>();
            for(String credentialCategory : credentialCategories) {
                Map<String, String> identMethodMap = new HashMap<>();
                identMethodMap.put("type", credentialCategory);
                identMethodsList.add(identMethodMap);
            }
            rootMap.put("ident_methods", identMethodsList);
        }

        // random client session ID
        byte[] requestIdBytes = AppContext.getRandom().nextBytes(15); // 15 bytes * 4/3 = 20 characters
        String requestId = Base64Codec.encode(requestIdBytes);
        rootMap.put("client_session_id", requestId);

        // where to go after the user has approved the signature
        rootMap.put("redirect_uri", redirectUri);

        Map<String, Object> claimsMap = new HashMap<>();
        rootMap.put("claims", claimsMap);

        // The EU flag selects the 4.1-EU credential variants, and qualified chooses between
        // qualified and advanced.
        String credentialId = useEuCredentials
                ? qualified ? "OnDemand-Qualified4.1-EU" : "OnDemand-Advanced4.1-EU"
                : qualified ? "OnDemand-Qualified4" : "OnDemand-Advanced4";
        claimsMap.put("credentialID", credentialId);

        Sha256Digest sha256 = new Sha256Digest();
        // The hashes are always declared as SHA-256, so the sign jobs must carry SHA-256 hashes.
        claimsMap.put("hashAlgorithmOID", sha256.getAlgorithmId().getOid());
        ArrayList<Map<String, Object>> documentDigestsList = new ArrayList<>();
        for(SignJob signJob : signJobs) {
            String hashBase64 = Base64Codec.encode(signJob.getHash());

            Map<String, Object> docHashMap = new HashMap<>();
            documentDigestsList.add(docHashMap);

            docHashMap.put("hash", hashBase64);
            // Each hash carries the sign job's PIN code as its label.
            docHashMap.put("label", signJob.getPinCode());
        }
        claimsMap.put("documentDigests", documentDigestsList.toArray(new HashMap[0]));
        Logger.logTrace(documentDigestsList.size() + " document hashes added to the Swisscom MAB signature request.");

        String payload = JsonFormatter.toJson(rootMap, true, true);
        // the client secret is masked in the log
        Logger.logVerbose("Sign-request to Swisscom MAB PAR: " + (null == clientSecret || clientSecret.isEmpty() ? payload : payload.replace(clientSecret, "***")));

        // send the POST request to Swisscom
        HttpRequest request;
        HttpResponse response;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        try {
            request = new CodeGrantExchange(parUrl, "POST", 30, headers, payload.getBytes(StandardCharsets.UTF_8), "application/json", tlsConfig, null);
            request.execute();
            response = request.getResponse(false);
        }
        catch(StatusException ex) {
            throw new IOException("Could not send a PAR to the Swisscom MAB: " + ex.getMessage(), ex);
        }

        String[] contentTypeResponse = request.getHeaderValues("Content-Type");
        boolean responseJson = false;
        if(null != contentTypeResponse && contentTypeResponse.length > 0) {
            String contentType = contentTypeResponse[0];
            responseJson = contentType.toLowerCase().startsWith("application/json");
        }
        if(!responseJson) throw new ParseException("The PAR response from the Swisscom MAB is no JSON but " + (contentTypeResponse == null ? "<null>" : Arrays.asList(contentTypeResponse)), 0);

        String responseBody = null;
        String requestUri;
        try {
            String encoding = response.getCharset();
            responseBody = new String(response.getBody(), encoding == null ? "UTF-8" : encoding);
            Logger.logVerbose("Swisscom MAB PAR response: " + responseBody);

            JsonObject rootObject = JsonParser.parse(responseBody);
            requestUri = rootObject.getString("request_uri");
            if(null == requestUri) throw new ParseException("Missing request_uri in the Swisscom MAB PAR response: " + responseBody, 0);
        }
        catch(Exception ex) {
            String text = "Unparseable Swisscom MAB PAR response: " + responseBody;
            Logger.logException(ex, text);
            throw new ParseException(text + ": " + ex.getMessage(), 0);
        }

        // 9 random bytes encode to 12 Base64 characters without padding; the nonce below has the
        // same size.
        String stateToSend = StringUtils.orElseGet(state, () -> Base64Codec.encode(AppContext.getRandom().nextBytes(9)));
        String nonce = Base64Codec.encode(AppContext.getRandom().nextBytes(9));
        // PKCE: code verifier and its SHA-256 code challenge
        byte[] codeVerifierBytes = Base64Codec.encodeUrlSafeToBytes(AppContext.getRandom().nextBytes(36));
        String codeVerifierS = new String(codeVerifierBytes, StandardCharsets.UTF_8);
        Sha256Digest challengeDigest = new Sha256Digest();
        challengeDigest.update(codeVerifierBytes);
        byte[] codeChallengeBytes = challengeDigest.digest();
        // The challenge is the URL-safe Base64 of the SHA-256 of the verifier, matching the S256
        // method named in the URL.
        String codeChallengeS = Base64Codec.encodeUrlSafe(codeChallengeBytes);
        // request_uri is URL-encoded because it is itself a URI placed in a query parameter.
        String urlToRedirectUserTo = authorizationUrl + "?client_id=" + clientId + "&request_uri=" + URLEncoder.encode(requestUri, "UTF-8") + "&code_challenge=" + codeChallengeS + "&code_challenge_method=S256" + "&state=" + URLEncoder.encode(stateToSend, "UTF-8") + "&nonce=" + URLEncoder.encode(nonce, "UTF-8");
        Logger.logTrace("The browser of the user must be redirected to '" + urlToRedirectUserTo + "' to approve the Swisscom signature.");

        Logger.logTrace("The session to authenticate in the signature approval app is: " + requestId + ".");
        // The client session ID doubles as the request ID. It is stored as the pending response ID
        // here, sent as requestID in retrieveSignatures, and must come back as responseID.
        SignRequest3 signRequest = new SignRequest3(requestId, credentialId, null, false, signJobs, codeVerifierS);
        signRequest.setPending(requestId, urlToRedirectUserTo);
        signRequest.setRequestUri(requestUri);
        signRequest.setState(stateToSend);
        return signRequest;
    }

    /**
     * Exchanges the authorization code for an access token, sends the hashes to the audience URL
     * in that token and stores the signatures in the sign jobs. Returns the namespace claim of the
     * token, possibly null.
     */
    public String retrieveSignatures(@NotNull SignRequest3 signRequest, @NotNull String authorizationCode) throws IOException, ParseException {
        Objects.requireNonNull(signRequest, "The Swisscom sign request to retrieve the signatures from the MAB is null.");
        Objects.requireNonNull(authorizationCode, "The Swisscom authorization code to retrieve the signatures from the MAB is null.");

        // exchange the authorization code for an access token
        TokenRequest client = new TokenRequest(tokenUrl, httpSession, tlsConfig, clientId, clientSecret, null, null, true);
        // The code verifier stored in the sign request must be the one whose SHA-256 challenge
        // went into the redirect URL in startMabSignature; otherwise the PKCE token exchange is
        // refused.
        String accessToken = client.requestTokenByAuthorizationCode(authorizationCode, redirectUri, signRequest.getCodeVerifier()).getAccessToken();

        // parse the aud from the payload of the access token JWT
        JsonParser2 jwt;
        try {
            jwt = new JsonParser2(accessToken);
        }
        catch(ParseException ex) {
            Logger.logException(ex);
            throw new ParseException("Could not interprete the Swisscom MAB access token as a JWT: " + ex.getMessage(), 0);
        }
        // The namespace claim may be absent, in which case null is returned to the caller.
        String namespace = jwt.getClaim("namespace");
        // The signature call goes to the audience URL named in the access token, not to the
        // configured AIS sign URL.
        String url2 = jwt.getClaim("aud");
        if(null == url2) throw new ParseException("Missing 'aud' in the payload of the Swisscom MAB access token: " + accessToken, 0);
        Logger.logVerbose("Will send the signature request to the 'aud' URL in the payload of the Swisscom MAB acccess token: '" + url2 + "'.");

        // assemble the JSON object with the signature request
        Map<String, Object> rootMap = new HashMap<>();
        rootMap.put("SAD", accessToken);

        rootMap.put("requestID", signRequest.getRequestId());
        rootMap.put("credentialID", signRequest.getCredentialId());
        rootMap.put("profile", "http://uri.etsi.org/19432/v1.1.1#/creationprofile#");
        rootMap.put("signatureFormat", "P");
        rootMap.put("conformanceLevel", "AdES-B-LT");

        Map<String, Object> digestsMap = new HashMap<>();
        Sha256Digest sha256 = new Sha256Digest();
        // Same algorithm declaration as in the PAR; both calls name the algorithm of the hashes
        // held by the sign jobs.
        digestsMap.put("hashAlgorithmOID", sha256.getAlgorithmId().getOid());

        ArrayList<String> documentDigestsList = new ArrayList<>();
        SignJob[] signJobs = signRequest.getSignJobs();
        for(SignJob signJob : signJobs) {
            // Hashes are listed in sign-job order, and applyMabResponse relies on this order when
            // it assigns the returned signatures.
            String hashBase64 = Base64Codec.encode(signJob.getHash());
            documentDigestsList.add(hashBase64);
        }
        digestsMap.put("hashes", documentDigestsList.toArray(new String[0]));
        rootMap.put("documentDigests", digestsMap);

        String payload = JsonFormatter.toJson(rootMap, true, true);

        // send the POST request to Swisscom
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        HttpRequest request;
        HttpResponse response;
        try {
            request = new CodeGrantExchange(url2, "POST", 30, headers, payload.getBytes(StandardCharsets.UTF_8), "application/json", tlsConfig, null);
            request.execute();
            response = request.getResponse(false);
        }
        catch(StatusException ex) {
            throw new IOException("Could not send a request to the Swisscom All-in Signing Service with access token: " + ex.getMessage(), ex);
        }

        String[] contentTypeResponse = request.getHeaderValues("Content-Type");
        boolean responseJson = false;
        if(null != contentTypeResponse && contentTypeResponse.length > 0) {
            String contentType = contentTypeResponse[0];
            responseJson = contentType.toLowerCase().startsWith("application/json");
        }
        if(!responseJson) throw new ParseException("The sign response from the Swisscom All-in Signing Service with access token is no JSON but " + (contentTypeResponse == null ? "<null>" : Arrays.asList(contentTypeResponse)), 0);

        // extract the signatures from the response
        JsonObject rootObject = null;
        String responseBody = null;
        try {
            String encoding = response.getCharset();
            responseBody = new String(response.getBody(), encoding == null ? "UTF-8" : encoding);
            rootObject = JsonParser.parse(responseBody);
            applyMabResponse(signRequest, rootObject, responseBody);
            return namespace;
        }
        catch(Exception ex) {
            String text = "Unparseable Swisscom AIS after MAB response: " + responseBody;
            Logger.logException(ex, text);
            throw new ParseException(text + ": " + ex.getMessage(), 0);
        }
    }

    /**
     * Stores the signatures and OCSP responses of a MAB-flow sign response in the request. It
     * handles no pending or error results; any response without responseID or SignatureObject
     * raises a ParseException.
     */
    private static void applyMabResponse(SignRequest3 signRequest, JsonObject rootObject, String jsonResponse) throws ParseException, AuthException2 {
        String responseId = rootObject.getString("responseID");
        if(null == responseId) throw new ParseException("responseID missing in SignResponse from Swisscom AIS: " + jsonResponse, 0);
        // The MAB signature response must echo the client session ID created in startMabSignature.
        if(!responseId.equals(signRequest.getRequestId())) throw new ParseException("responseID " + responseId + " in SignResponse from Swisscom AIS is not equal to the request " + signRequest.getRequestId() + ": " + jsonResponse, 0);

        // the signatures are in: store the signatures in the signing jobs in order
        JsonArray signatureObjectArray = rootObject.getArray("SignatureObject");
        if(null == signatureObjectArray) throw new ParseException("SignatureObject missing in Swisscom AIS response: " + jsonResponse, 0);

        List<String> base64SignatureList = signatureObjectArray.getStrings();
        SignJob[] signJobs = signRequest.getSignJobs();
        for(int i = 0; i < base64SignatureList.size(); ++i) {
            String base64Signature = base64SignatureList.get(i);
            byte[] pkcs7Bytes = Base64Codec.decode(base64Signature);
            // Signatures are assigned by position: the i-th string in SignatureObject goes to the
            // i-th sign job. This works because retrieveSignatures sends the hashes in sign-job
            // order without removing duplicates, so the response must keep that same order.
            signJobs[i].setSuffix(pkcs7Bytes);
        }

        JsonObject validationInfo = rootObject.getObject("validationInfo");
        if(null != validationInfo) {
            JsonArray ocspArray = validationInfo.getArray("ocsp");
            if(null != ocspArray) {
                // All returned OCSP responses are kept, in response order.
                List<String> ocspBase64List = ocspArray.getStrings();
                List<byte[]> ocspBytesList = new ArrayList<>();
                for(String ocspBase64 : ocspBase64List) {
                    byte[] ocspBytes = Base64Codec.decode(ocspBase64);
                    ocspBytesList.add(ocspBytes);
                }
                signRequest.setOcspResponses(ocspBytesList.toArray(new byte[0][]));
            }
        }
        signRequest.complete();
    }

    public static final String[] NO_STRINGS = new String[0];

    private String signingUrl; // AIS sign endpoint
    private String apiUrl; // AIS pending requests endpoint
    private String serviceUrl;

    private String redirectUri;

    private String parUrl; // pushed_authorization_request_endpoint of the MAB
    private String authorizationUrl; // authorization_endpoint of the MAB
    private String tokenUrl; // token_endpoint in mtls_endpoint_aliases of the MAB
    private String clientId;
    private String clientSecret;
    private boolean useEuCredentials;

    private TlsSessionCache httpSession;
    private TlsConfig tlsConfig;

    private static final Object counterLock = new Object();
    private static long signatureCount = 0L;
    private static long documentCount = 0L;

}
