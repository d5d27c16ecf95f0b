package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Client side of the cloud signature consortium (CSC) API.
 */
public class CscApiClient {

	/**
	 * The base URL of the CSC API at the remote signature provider.
	 */
	private String baseUrl;
	/**
	 * An additional account/subject identifier for default authorization.
	 */
	private String subject;
	/**
	 * The redirect URL of this server.
	 */
	private String redirectUrl;
	/**
	 * The OAuth2 authorization endpoint of the CSC API at the remote signature provider server.
	 */
	private String authorizationEndpoint;
	/**
	 * The OAuth2 token endpoint of the CSC API at the remote signature provider server.
	 */
	private String tokenEndpoint;
	/**
	 * The OAuth2 client ID of this SecPKI server.
	 */
	private String clientId;
	/**
	 * The OAuth2 client secret distributed to this specific CSC client.
	 */
	private String clientSecret;
	/**
	 * The URL of the logo of the signature service provider.
	 */
	private String logoUrl;
	/**
	 * The name of the remote signature service.
	 */
	private String serviceName;
	/**
	 * A description of the remote signature service.
	 */
	private String description;
	/**
	 * A generic lock object.
	 */
	private static final Object lock=new Object();
	/**
	 * The number of CSC API signature calls since this server has started.
	 */
	private static long signCallCount;
	/**
	 * The number of documents signed via the CSC API since this server has started.
	 */
	private static long signedDocumentCount;

	/**
	 * Instantiates a client for the cloud signature consortium API of a configured remote signature provider.
	 * 
	 * @param provider The provider configuration.
	 * @return The CSC API client.
	 * @throws StatusException In case internal components are unavailable or incompatible.
	 */
	public static CscApiClient fromProvider(RemoteSigProv provider)throws StatusException {
		// Every call builds a new client, and the constructor fetches the info document over the
		// network each time.
		return new CscApiClient(provider.getCscBaseUrl(),provider.getCscRedirectUrl(),provider.getCscClientId(),provider.getCscClientSecret(),provider.getCscAccountSubject());
	}
	
	/**
	 * Constructor which accesses the service info URL to read the most important configuration parameters.
	 * 
	 * @param baseUrl The base URL of the remote signature provider CSC API (must not have a trailing slash).
	 * @param redirectUrlprefix The redirect URL of this server as an OAuth2 client.
	 * @param clientId The OAuth2 client ID under which the PKCE flow shall be executed at the remote signature provider with the CSC API.
	 * @param clientSecret The OAuth2 client secret distributed to this specific CSC client.
	 * @param subject An additional account/subject identifier for default authorization (may be null).
	 * @throws StatusException In case internal components are unavailable or incompatible.
	 */
	public CscApiClient(@NotNull String baseUrl,@NotNull String redirectUrlprefix,@NotNull String clientId,@NotNull String clientSecret,String subject)throws StatusException {
		// The null checks and the licence check come before any HTTP call, so a server without the
		// licence option never contacts the provider.
		Objects.requireNonNull(baseUrl, "Cannot create instance of CloudSigConsortiumApi since the CSC base URL is null.");
		Objects.requireNonNull(baseUrl, "Cannot create instance of CloudSigConsortiumApi since the CSC redirect URL is null.");
		Objects.requireNonNull(baseUrl, "Cannot create instance of CloudSigConsortiumApi since the CSC client ID is null.");
		Objects.requireNonNull(baseUrl, "Cannot create instance of CloudSigConsortiumApi since the CSC secret is null.");
		// Check if the CSC API can be used.
		if (!AppContext.getInstance().getLicence().hasRemoteSignatureOption()) {
			throw new StatusException("Cannot create instance of CloudSigConsortiumApi. Licence option is missing.");
		}
		this.baseUrl=baseUrl;
		// The base URL must not end with a slash. A base ending in /api gives .../api/csc/v2/info.
		String serviceInfoUrl=this.baseUrl+"/csc/v2/info";
		HttpResponse httpResp;
		try {
			Map<String,String>httpHeaders=new HashMap<String,String>();
			httpHeaders.put("Accept","application/json");
			// The info endpoint is called with POST and an empty body. The argument that
			// signDocuments fills with the TLS settings is null here.
			httpResp=HttpRequest.httpRequest(serviceInfoUrl, "POST", httpHeaders, new byte[0],
					"application/json",false,true,null,0, Integer.MAX_VALUE,null,false);
		} catch (Exception e) {
			throw new StatusException("Could not retrieve the cloud signature consortium info URL from '"+serviceInfoUrl+"': "+e.getMessage(),e);
		}
		// Check the response.
		String contentType=httpResp.getContentType();
		// The content type is compared as a lower-case prefix, so values such as
		// "application/json; charset=utf-8" pass.
		boolean isJson=contentType!=null && contentType.toLowerCase().startsWith("application/json");
		if (!isJson) {
			throw new StatusException("The cloud signature consortium info URL response is no JSON but "+contentType);
		}
		else {
			String jsonText=null;
			JsonObject jsonInfo=null;
			try {
				String charset=httpResp.getCharset();
				if (charset==null) {
					charset="UTF-8"; // Default according to JSON specification.
				}
				// An unknown charset name throws here and is reported as unparseable, with
				// jsonText still null in the message.
				jsonText=new String(httpResp.getBody(),charset);
				jsonInfo=JsonParser.parse(jsonText);
			}
			catch (Exception e) {
				throw new StatusException("Unparseable cloud signature consortium info URL response: "+jsonText+": "+e.getMessage(),e);				
			}
			// logo, name and description are all mandatory, and a missing one aborts construction.
			this.logoUrl=jsonInfo.getString("logo");
			if (null==logoUrl) {
				throw new StatusException("logo URL missing in the cloud signature consortium info URL response: "+jsonText);				
			}
			this.serviceName=jsonInfo.getString("name");
			if (null==serviceName) {
				throw new StatusException("'name' missing in the cloud signature consortium info URL response: "+jsonText);				
			}
			this.description=jsonInfo.getString("description");
			if (null==description) {
				throw new StatusException("'description' missing in the cloud signature consortium info URL response: "+jsonText);				
			}
			// Read the authorization endpoint.
			String oauth2IssuerUrlDeprecated=jsonInfo.getString("oauth2");
			String oauth2IssuerUrl=jsonInfo.getString("oauth2Issuer");
			// If both keys are present, "oauth2Issuer" wins, and its metadata document supplies
			// both endpoints.
			if (null==oauth2IssuerUrlDeprecated && null==oauth2IssuerUrl) {
				throw new StatusException("oauth2 and oauth2IssuerUrl URL missing in the cloud signature consortium info URL response: "+jsonText);
			}
			else if (oauth2IssuerUrl!=null) {
				// Check for the authorization endpoint and token endpoint location.
				try {
					Map<String,String>httpHeaders=new HashMap<String,String>();
					httpHeaders.put("Accept","application/json");
					// The issuer metadata is fetched with GET and no body.
					URI issuerUri=new URI(oauth2IssuerUrl);
					String issuerPath=issuerUri.getRawPath()==null?"":issuerUri.getRawPath();
					if (issuerPath.endsWith("/")) {
						issuerPath=issuerPath.substring(0,issuerPath.length()-1);
					}
					String metadataUrl=issuerUri.getScheme()+"://"+issuerUri.getRawAuthority()+"/.well-known/oauth-authorization-server"+issuerPath;
					httpResp=HttpRequest.httpRequest(metadataUrl, "GET", httpHeaders, null,
							null,false,true,null,0, Integer.MAX_VALUE,null,false);
				} catch (Exception e) {
					throw new StatusException("Could not retrieve the cloud signature consortium info URL from '"+oauth2IssuerUrl+"': "+e.getMessage(),e);
				}
				// Check the response.
				contentType=httpResp.getContentType();
				isJson=contentType!=null && contentType.toLowerCase().startsWith("application/json");
				if (!isJson) {
					throw new StatusException("The cloud signature consortium oauth2IssuerContentType URL response is no JSON but "+contentType);
				}
				else {
					jsonText=null;
					JsonObject jsonIssuer=null;
					try {
						String charset=httpResp.getCharset();
						if (charset==null) {
							charset="UTF-8"; // Default according to JSON specification.
						}
						jsonText=new String(httpResp.getBody(),charset);
						jsonIssuer=JsonParser.parse(jsonText);
					}
					catch (Exception e) {
						throw new StatusException("Unparseable cloud signature consortium oauth2Issuer URL response: "+jsonText+": "+e.getMessage(),e);				
					}
					this.authorizationEndpoint=jsonIssuer.getString("authorization_endpoint");
					if (null==this.authorizationEndpoint) {
						throw new StatusException("authorization_endpoint URL missing in the cloud signature consortium oauth2Issuer response: "+jsonText);				
					}
					this.tokenEndpoint=jsonIssuer.getString("token_endpoint");
					if (null==this.tokenEndpoint) {
						throw new StatusException("token_endpoint URL missing in the cloud signature consortium oauth2Issuer response: "+jsonText);				
					}
				}
			}
			else {
				// Only the older "oauth2" key leads here. An issuer value x and x/ both give
				// x/oauth2/authorize and x/oauth2/token.
				if (!oauth2IssuerUrlDeprecated.endsWith("/")) {
					oauth2IssuerUrlDeprecated+="/";
				}
				this.authorizationEndpoint=oauth2IssuerUrlDeprecated+"oauth2/authorize";
				this.tokenEndpoint=oauth2IssuerUrlDeprecated+"oauth2/token";
			}
		}
		
		// Save the remaining parameters.
		this.redirectUrl=redirectUrlprefix;
		this.clientId=clientId;
		this.clientSecret=clientSecret;
		this.subject=subject;
	}
	
	/**
	 * Builds a CSC remote signature request.
	 * 
	 * @param hashes The documents whose hashes shall be signed.
	 * @param hashAlgorithm The digest algorithm of the hash values to sign at the cloud signature consortium service provider.
	 * @param isQes True for a qualified signature, false for an advanced signature.
	 * @param isSeal True for a qualified seal, false for any other sort of signature defined by isQes.
	 * @param reqId The request ID under which this request will be sent via the remote signature provider CSC-API. Can be null if undefined.
	 * @return The sign request information.
	 * @throws ParseException In case the number of hashes is out of range.
	 * @throws UnsupportedEncodingException In case the redirect URL cannot be URL-encoded.
	 * 
	 */
	public SignRequest2 buildAuthorizationRequest(SignJob[] hashes,Digest hashAlgorithm,boolean isQes,boolean isSeal,String reqId)
			throws ParseException, UnsupportedEncodingException {
		// Only 1 to 50 jobs are allowed. Zero or 51 fails at offset 0 before the counters change.
		if (hashes.length>50) {
			throw new ParseException("sign8 does not allow more than 50 hashes per signature request.",0);
		}
		if (hashes.length<1) {
			throw new ParseException("A signature request for the cloud signature consortium API must contain at least one hash.",0);
		}
		// The counters change under the shared static lock, but the log reads them outside it.
		// Under concurrent calls, the logged values may include other calls.
		synchronized(lock) {
			CscApiClient.signCallCount++;
			CscApiClient.signedDocumentCount+=hashes.length;
		}
		Logger.logInfo("This will be the "+CscApiClient.signCallCount+
				"th CSC API signature call since this server has started. Signed documents counter will be "+CscApiClient.signedDocumentCount+".");
		// Use the request ID as state or else a random one.
		String state=StringUtils.orElseGet(reqId, ()->
			Base64Codec.encodeUrlSafe(AppContext.getRandom().generateBytes(9))
			);
		// Generate a 36 byte random code verifier for PKCE.
		byte[]verifier=AppContext.getRandom().generateBytes(36);
		// Base64-encode it and create OAuth2 PKCE code challenge, see RfC 7636.
		byte[]verifierBase64=Base64Codec.encodeUrlSafeToBytes(verifier);
		// The verifier is 36 random bytes, which is 48 Base64 characters without padding. With a
		// null reqId, the state is 9 random bytes, or 12 URL-safe characters.
		String verifierString=new String(verifierBase64, StandardCharsets.UTF_8);
		Sha256Digest sha256=new Sha256Digest();
		// The challenge is the SHA-256 of the Base64 text, not of the raw bytes, so it matches the
		// verifier string sent at token time.
		sha256.update(verifierBase64);
		String challenge=Base64Codec.encodeUrlSafe(sha256.digest());
		// The URL carries only the first job's hash, while numSignatures announces all of them.
		// Challenge, hash, client ID and state are appended without URL encoding, so a reqId used
		// as state must be URL-safe.
		String hashB64=Base64Codec.encodeUrlSafe(hashes[0].getSha256());
		// Get hash algorithm oid.
		String oid=new Sha256Digest().getOid().getId();
		// Compose the redirect URL which includes the request ID.
		String downstreamRedirectUrl=redirectUrl+"/rest/signatureportal/v1/ui/SignatureProcess/"+reqId;
		// Assemble the PKCE authorization request URL.
		String url=authorizationEndpoint+"?response_type=code"
				+"&client_id="+clientId
				+"&redirect_uri="+URLEncoder.encode(downstreamRedirectUrl, "UTF-8")
				+"&scope=credential"
				+"&code_challenge="+challenge
				+"&code_challenge_method=S256"
				+"&signatureQualifier="+(isSeal?"eu_eidas_qeseal":isQes?"eu_eidas_qes":"eu_eidas_aes")
				+"&numSignatures="+hashes.length
				+"&hashes="+hashB64
				+"&hashAlgorithmOID="+oid
				+"&state="+state;
		// An account token is added only when a subject is configured.
		if (null!=this.subject) {
			// Build the JWT header for default authentication at the remote signature provider.
			Map<String,Object>header=new HashMap<String,Object>();
			header.put("alg", "HS256");
			header.put("typ", "JWT");
			// Build the JWT account token.
			byte[]jti=new byte[6]; // 6 bytes = 8 Base 64 characters.
			AppContext.getRandom().nextBytes(jti);
			Map<String,Object>payload=new HashMap<String,Object>();
			payload.put("sub",this.subject); // The signing account identifier.
			payload.put("iat",System.currentTimeMillis()/1000L); // The current time in seconds.
			payload.put("jti",Base64Codec.encodeBase64(jti)); // Arbitrary token ID.
			payload.put("iss", "SecPKI "+VersionInfo.getBuildLabel()); // The issuer tool name.
			payload.put("azp",this.clientId); // The client ID of this SecPKI server.
			// Create a JWT account token with the hashed client secret as key to sign the JWT.
			boolean pretty=false;
			boolean includeCert=true;
			boolean forceInclude=false;
			KeyTokenInterface keyToken=null;
			Sha256Digest keyDigest=new Sha256Digest();
			// The HS256 key is the 32-byte SHA-256 of the UTF-8 client secret, not the secret
			// itself.
			keyDigest.update(this.clientSecret.getBytes(StandardCharsets.UTF_8));
			String accountToken=JoseUtil.createJwt(header, payload, pretty, includeCert, keyToken, keyDigest.digest(),forceInclude);
			// Append the account token as a query parameter.
			url+="&account_token="+accountToken;
		}
		// Return the redirect URL and the code verifier for the user to be redirected to the remote signature provider.
		Logger.logTrace("The browser of the user must be redirected to '"+url+"' to approve the remote signature.");
		// The verifier travels inside the returned request. The same object must be passed to
		// retrieveSignatures for the token exchange.
		SignRequest2 res=new SignRequest2(url,hashes,verifierString);
		res.setState(state);
		return res;
	}
	
	
	/**
	 * Retrieves the signature from a concluded cloud signature consortium API session by first requesting a token at the cloud 
	 * signature service token URL, followed by a signDoc function at the cloud signature service URL.
	 * 
	 * @param signRequest The sign request information available after building the remote signature authorization URL.
	 * @param authorizationCode The OAuth2 authorization code as returned by the remote signature service.
	 * @throws IOException For I/O problems.
	 * @throws ParseException In case the responses cannot be parsed.
	 */
	public void retrieveSignatures(@NotNull SignRequest2 signRequest,@NotNull String authorizationCode)throws IOException, ParseException {
		Objects.requireNonNull(signRequest,"The cloud signature consortium API sign request to retrieve the signatures from the remote signature service is null.");
		Objects.requireNonNull(authorizationCode,"The authorization code to retrieve the signatures from the remote signature provider via CSC API is null.");
		// Call the token URL with the authorization code to retrieve the access token.
		AuthOptions token=new TokenRequest(this.tokenEndpoint, AppContext.getInstance().getTlsSessionCache(),
				null, this.clientId, this.clientSecret, null, null, true)
				.requestTokenByAuthorizationCode(authorizationCode, this.redirectUrl, signRequest.getNonce());
		String accessToken=token.getAccessToken();
		// Call the signDoc functions at the signature URL with the access token as "Authorization: Bearer <access-token>". 
		String credentialId=token.getCredentialId();
		SignJob[] documentsToSign=signRequest.getDocuments();
		// Sign the first document.
		signDocuments(signRequest,accessToken,credentialId,documentsToSign,0,1);
		if (documentsToSign.length>1) {
			// Call the CSC-API extendTransaction func in case multiple signatures are to be created.
			Map<String,Object>payload=new HashMap<String,Object>();
			payload.put("SAD",accessToken);
			payload.put("credentialID",credentialId);
			// base64-encode all byte array parameters.
			payload.put("hashAlgorithmOID",new Sha256Digest().getOid().getId());
			ArrayList<String>hashes=new ArrayList<>();
			// Hashes of jobs 1 to n-1 are sent in job order as standard Base64.
			for (int i=1;i<documentsToSign.length;i++) {
				hashes.add(Base64Codec.encodeBase64(documentsToSign[i].getSha256()));
			}
			payload.put("hashes",hashes.toArray(new String[] {}));
			// Convert to JSON.
			String json=JsonFormatter.toJson(payload, true, true);

			// Call the extend transaction URL.
			Map<String,String>reqHeaders=new HashMap<String,String>();
			reqHeaders.put("Accept", "application/json");
			reqHeaders.put("Authorization", "Bearer "+accessToken);
			String reqUrl=this.baseUrl+"/csc/v2/credentials/extendTransaction";
			HttpResponse httpResp;
			String respJson=null;
			try {
				httpResp=HttpRequest.httpRequest(reqUrl, "POST", reqHeaders, json.getBytes(StandardCharsets.UTF_8), "application/json",false,true,null,0, Integer.MAX_VALUE,null,false);
			} catch (StatusException e) {
				throw new IOException("Could not send a request to the cloud signature consortium API provider with access token: "+e.getMessage(),e);
			}
			// The body is decoded before the content type is checked, so an undecodable body fails
			// as unreadable whatever its type.
			try {
				String charset=httpResp.getCharset();
				if (charset==null) {
					charset="UTF-8"; // Default according to JSON specification.
				}
				respJson=new String(httpResp.getBody(),charset);
			}
			catch (Exception e) {
				Logger.logException(e);
				throw new ParseException("Unreadable CSC extend transaction response: "+respJson+": "+e.getMessage(),0);
			}
			String respContentType=httpResp.getContentType();
			boolean isJsonResp=respContentType!=null && respContentType.toLowerCase().startsWith("application/json");
			if (!isJsonResp) {
				throw new ParseException("The extend transaction response from the cloud signature consortium API provider with access token is no JSON but "+respContentType,0);
			}
			JsonObject response=null;
			try {
				response=JsonParser.parse(respJson);
			} catch (Exception e) {
				String msg="Unparseable CSC extend transaction response: "+respJson;
				Logger.logError(msg);
				throw new ParseException(msg+": "+e.getMessage(),0);
			}
			String accessToken2=response.getString("SAD");
			if (null==accessToken2) {
				throw new ParseException("SAD missing in CSC extend transaction response: "+respJson,0);
			}
			// The new SAD is sent as the bearer token of the second signDoc. isComplete is already
			// true after the first response and does not show that this call succeeded.
			signDocuments(signRequest,accessToken2,credentialId,documentsToSign,1,documentsToSign.length-1);
		}
	}
	
	/**
	 * Calls the CSC signDoc function to retrieve signatures from the remote signature provider.
	 * 
	 * @param signRequest The sign request to which the signatures shall be added.
	 * @param accessToken The access token (SAD) to authorize the call.
	 * @param credentialId The CSC credential ID.
	 * @param documents The documents whose hashes shall be signed.
	 * @param offset The index of the first document to sign.
	 * @param length The number of documents to sign.
	 * @throws IOException For errors at the remote signature provider.
	 * @throws ParseException In case the response cannot be read or parsed. 
	 */
	private final void signDocuments(SignRequest2 signRequest,@NotNull String accessToken,@NotNull String credentialId,@NotNull SignJob[]documents,int offset,int length)
			throws IOException, ParseException {
		Objects.requireNonNull(accessToken,"The access token to call the cloud signature consortium API signDoc function at the remote signature service is null.");
		Objects.requireNonNull(credentialId,"The credentialID to call the cloud signature consortium API signDoc function at the remote signature service is null.");
		Objects.requireNonNull(documents,"The document signature array to call the cloud signature consortium API signDoc function at the remote signature service is null.");
		// Construct the JSON request body for the HTTP call.
		Map<String,Object>payload=new HashMap<String,Object>();
		payload.put("credentialID",credentialId);
		payload.put("operationMode", "S"); // Sync. result.
		payload.put("returnValidationInfo", "true"); // Request the validation info.
		ArrayList<Map<String,Object>>jsonArray=new ArrayList<>();
		// Only documents[offset] to documents[offset+length-1] are sent. Offset 1 with length 4
		// sends indices 1 to 4.
		for (int i=offset;i<offset+length;i++) {
			SignJob doc=documents[i];
			Map<String,Object>jsonDoc=new HashMap<String,Object>();
			jsonArray.add(jsonDoc);
			String hashB64=Base64Codec.encodeBase64(doc.getSha256());
			// Each document entry carries exactly one hash.
			jsonDoc.put("hashes",new String[] {hashB64});
			jsonDoc.put("hashAlgorithmOID",new Sha256Digest().getOid().getId());
			// The oid of signAlgo must be set according to the CSC specification.
			jsonDoc.put("signAlgo",new Asn1ObjectId(Asn1ObjectId.SIGN_ALG).getId());
			// Request a detached signature.
			jsonDoc.put("signature_format", "P");
			jsonDoc.put("conformance_level", "Ades-B-LT");
			jsonDoc.put("signed_envelope_property", "Detached");
		}
		payload.put("documentDigests", jsonArray.toArray(new HashMap[] {}));
		// Convert to JSON.
		String json=JsonFormatter.toJson(payload, true, true);

		// Call the signature URL.
		String reqUrl=this.baseUrl+"/csc/v2/signatures/signDoc";
		Map<String,String>reqHeaders=new HashMap<String,String>();
		reqHeaders.put("Accept", "application/json");
		reqHeaders.put("Authorization", "Bearer "+accessToken);
		HttpResponse httpResp;
		String respJson=null;
		try {
			// Unlike the info and extendTransaction calls, this request passes the server's TLS
			// settings.
			httpResp=HttpRequest.httpRequest(reqUrl, "POST", reqHeaders, json.getBytes(StandardCharsets.UTF_8), "application/json",false,true,AppContext.getInstance().getTlsSessionCache(),0, Integer.MAX_VALUE,null,false);
		} catch (StatusException e) {
			throw new IOException("Could not send a sign-request to a cloud signature consortium API provider with access token: "+e.getMessage(),e);
		}
		try {
			String charset=httpResp.getCharset();
			if (charset==null) {
				charset="UTF-8"; // Default according to JSON specification.
			}
			respJson=new String(httpResp.getBody(),charset);
		}
		catch (Exception e) {
			Logger.logException(e);
			throw new ParseException("Unreadable CSC sign doc response: "+respJson+": "+e.getMessage(),0);
		}
		String respContentType=httpResp.getContentType();
		boolean isJsonResp=respContentType!=null && respContentType.toLowerCase().startsWith("application/json");
		if (!isJsonResp) {
			Logger.logError("The sign doc response from the CSC API provider is: "+respJson);
			throw new ParseException("The sign doc response from the cloud signature consortium API provider with access token is no JSON but '"+respContentType+"'.",0);
		}
		JsonObject response=null;
		try {
			response=JsonParser.parse(respJson);
			// Errors while applying the response are also reported as unparseable, for example
			// more signatures than documents after offset.
			applySignDocResponse(signRequest, response, respJson, offset);
		} catch (Exception e) {
			Logger.logException(e);
			throw new ParseException("Unparseable CSC sign doc response: "+respJson+": "+e.getMessage(),0);
		}
	}

	/**
	 * Extracts the signature values from the JSON response body of the CSC API sign doc function and adds them to the given sign requests object. 
	 * @param signRequest The sign request to which the signatures shall be added.
	 * @param response The JSON response object of the sign doc call.
	 * @param respJson The JSON response body to be logged in case of an error.
	 * @param offset The offset for the hash objects to which the signatures shall be added.
	 * @throws ParseException In case no signatures were included in the JSON response body.
	 * @throws AuthException2 If reading the response values fails.
	 */
	private static void applySignDocResponse(SignRequest2 signRequest,JsonObject response,String respJson,int offset)
			throws ParseException,AuthException2 {
		JsonArray signatures=response.getJsonArray("SignatureObject");
		if (null==signatures) {
			throw new ParseException("SignatureObject missing in cloud signature consortium API signDoc response: "+respJson,0);
		}
		List<String>signatureList=signatures.toStringList();
		SignJob[] documents=signRequest.getDocuments();
		// The i-th signature goes to documents[offset+i], so the response order must follow the
		// request order. Fewer signatures leave the remaining suffixes unchanged without an error.
		for (int i=0;i<signatureList.size();i++) {
			String detachedCms=signatureList.get(i);
			documents[offset+i].setSuffix(Base64Codec.decode(detachedCms));
		}
		// Check if the response body contains OCSP responses.
		JsonObject validationInfo=response.getJsonObject("validationInfo");
		if (null!=validationInfo) {
			// Valid object included in the response from the CSC API provider.
			JsonArray ocsp=validationInfo.getJsonArray("ocsp");
			if (null!=ocsp) {
				// Valid array with OCSP response(s).
				List<String>ocspJson=ocsp.toStringList();
				ArrayList<byte[]>ocspBytes=new ArrayList<>();
				for (String b64:ocspJson) {
					ocspBytes.add(Base64Codec.decode(b64));
				}
				// Add the OCSP responses already stored in the sign request.
				byte[][]earlierOcspValues=signRequest.getOcspResponses();
				if (null!=earlierOcspValues) {
					ocspBytes.addAll(Arrays.asList(earlierOcspValues));
				}
				// Set the OCSP values in the sign request object.
				signRequest.setOcspResponses(ocspBytes.toArray(new byte[][] {}));
				Logger.logVerbose("OCSP response taken from the CSC API signDoc response.");
			}
		}
		// Mark the sign request as complete.
		signRequest.markComplete();
	}
}
