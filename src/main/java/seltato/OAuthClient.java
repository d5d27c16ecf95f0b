package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Client to fetch credentials from an OAuth token endpoint and a Userinfo
 * endpoint.
 *
 */
public class OAuthClient
{
   /**
    * The URL of the external OAuth token endpoint used to authenticate and
    * authorize users.
    */
   private String tokenEndpointUrl;
   /**
    * The username by which this client component identifies itself at the OAuth
    * token endpoint.
    */
   private String clientUsername;
   /**
    * The password by which this client component identifies itself at the OAuth
    * token endpoint.
    */
   private String clientPassword;
   /**
    * The OAuth 2.0 Userinfo endpoint used to faetch the user's e-mail address.
    */
   private String userInfoUrl;

   /**
    * The context is kept so the TLS options are read again on every request. The endpoint URLs and
    * client credentials, by contrast, are read only once, below.
    */
   private AppContext context;


   /**
    * Creates the OAuth client according to the parameters from the server options.
    *
    * @param context the application context to access the server options.
    */
   public OAuthClient(AppContext context)
   {
      this.context = context;
      ServerOptions so = context.getServerOptions();
      tokenEndpointUrl = so.getOauthTokenEndpointUrl();
      Logger.logInfo("External OAuth token endpoint URL: " + tokenEndpointUrl);
      clientUsername = so.getOauthTokenEndpointUsername();
      Logger.logInfo("This client's username at the OAuth token endpoint: " + clientUsername);
      clientPassword = so.getOauthTokenEndpointPassword();
      // Only whether a client password is present is logged, never its value.
      Logger.logVerbose("This client's password at the OAuth token endpoint is " +
                        ((clientPassword == null) ? "NOT " : "") + "set.");
      userInfoUrl = so.getOauthUserInfoEndpointUrl();
      Logger.logInfo("External OAuth Userinfo endpoint URL to query the user's e-mail address: " + userInfoUrl);
   }


   /**
    * Requests a password credential and returns the found OAuth 2.0 access
    * token.
    *
    * @param userName the resource owner user's name
    * @param password the resource owner's password
    * @param scope the scope of a password token
    * @param clientId the client ID for the grant_type=password, may be null.
    * @return The granted access token
    * @throws StatusException when the request fails or the response holds no
    *          access token.
    */
   public String requestPasswordToken(String userName, String password, String scope, String clientId)
      throws StatusException
   {
      StringBuilder requestBuilder;
      try
      {
         requestBuilder = new StringBuilder("grant_type=password");
         // Username and password are URL-encoded, but scope and clientId are appended as given.
         // Callers must pass those two already form-encoded.
         requestBuilder.append("&username=").append(URLEncoder.encode(userName, "UTF-8"));
         requestBuilder.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
         if (scope != null && !scope.isEmpty())
         {
            requestBuilder.append("&scope=").append(scope);
         }
         if (clientId != null && !clientId.isEmpty())
         {
            requestBuilder.append("&client_id=").append(clientId);
         }
      }
      catch (Exception e)
      {
         Logger.logError("Error while encoding request for " + tokenEndpointUrl);
         throw new StatusException("Error encoding request for user '" +
                                   userName + ": " + e.getMessage(), e);
      }
      TlsSessionCache tlsSessionCache = new TlsSessionCache(AppContext.getRandom());
      int tlsMinVersion = context.getServerOptions().getTlsMinVersionMinor();
      int tlsMaxVersion = context.getServerOptions().getTlsMaxVersionMinor();


      HttpResponse hResp = null;
      String content = null;
      Map<String, String> headers = new HashMap<String, String>();
      // The Basic Authorization header is sent only when both client username and password are
      // configured. Otherwise the request carries no client authentication header.
      if (null != clientUsername && null != clientPassword)
      {
         String userPassword = clientUsername + ":" + clientPassword;
         try
         {
            // The header value is Base64 of the UTF-8 bytes of "username:password".
            byte[] encodedPassword = Base64Codec.encode(userPassword.getBytes(StandardCharsets.UTF_8), false);
            headers.put("Authorization", "Basic " + new String(encodedPassword));
         }
         catch (Exception e)
         {
            Logger.logError("Error while encoding user:password for " + tokenEndpointUrl);
            throw new StatusException("Error encoding client user:password for '" + tokenEndpointUrl + ": " +
                                      e.getMessage(), e);
         }
      }
      // The status stays 0 when the request fails before a status line is read. Logs then show
      // "statuscode 0".
      int statusCode = 0;

      try
      {
         String ctValue = "application/x-www-form-urlencoded";
         Logger.logVerbose("POST " + tokenEndpointUrl + ", with http basic auth and content type '" + ctValue + "'");
         HttpRequest2 hreq = new HttpRequest2(tokenEndpointUrl,
                                              "POST",
                                              tlsSessionCache,
                                              tlsMinVersion,
                                              tlsMaxVersion,
                                              context.getServerOptions().getOauthHttpsCaCerts(),
                                              false,
                                              20,
                                              headers,
                                              requestBuilder.toString().getBytes(StandardCharsets.UTF_8),
                                              ctValue,
                                              false);
         // include HTTP connection dump in any exception thrown:
         hreq.enableDumpOnError();

         // do not include HTTP connection dump in the response:
         hResp = hreq.getResponse(false);
         statusCode = hreq.getStatusCode();
      }
      catch (Exception e)
      {
         Logger.logError("Error while getting response for " + tokenEndpointUrl + " and statuscode " + statusCode);
         throw new StatusException("Error getting response for user '" + userName + "': " + e.getMessage(), e);
      }

      JsonObject responseObject;
      try
      {
         String charset = hResp.getCharset();
         // A response without a declared charset is decoded as UTF-8.
         content = new String(hResp.getBody(), (charset == null) ? "UTF-8" : charset);
         Logger.logVerbose("Response from external OAuth Token endpoint for password credentials grant (statuscode " +
                           statusCode + "): " + content);
         responseObject = JsonParser.parse(content);
      }
      catch (Exception e)
      {
         Logger.logError("Unparseable OAuth token response for request on url " + tokenEndpointUrl +
                         " (statuscode " + statusCode + "): " + content);
         throw new StatusException("Could not parse the JSON response of the OAuth token endpoint " +
                                   "for user '" + userName + ": " + e.getMessage(), e);
      }

      // The HTTP status is not checked. An error response is treated like any JSON without an
      // access_token and ends in the StatusException below.
      String accessToken = null;
      if (null != responseObject)
      {
         accessToken = responseObject.getString("access_token");
      }
      if (null == accessToken)
      {
         // the request holds the resource owner's password which must not be logged
         String loggableRequest = requestBuilder.toString().replaceAll("&password=[^&]*", "&password=***");
         Logger.logError("Unexpected Result From Token Endpoint. Request:" + loggableRequest + " Response: " + content);
         throw new StatusException("Did not find an access_token in the JSON response of the OAuth token endpoint " +
                                   "for resource owner user '" + userName + "'. URL: " + tokenEndpointUrl +
                                   " Request:" + loggableRequest + " Response: " + content);
      }
      return accessToken;
   }


   /**
    * Calls a REST endpoint with the given bearer token and returns the parsed JSON response.
    * Sends a GET request if no request body is given, else a POST request.
    */
   public JsonObject callRestEndpoint(String uri, String request, String accessToken, String ctValue)
      throws StatusException
   {
      // A new TlsSessionCache is built on every call, on top of the shared TLS context.
      TlsSessionCache tlsSessionCache = new TlsSessionCache(AppContext.getRandom());
      int tlsMinVersion = context.getServerOptions().getTlsMinVersionMinor();
      int tlsMaxVersion = context.getServerOptions().getTlsMaxVersionMinor();


      HttpResponse hResp = null;
      String content = null;

      // With no content type given, the form-urlencoded type is used, even for a GET without a
      // body.
      if (ctValue == null)
      {
         ctValue = "application/x-www-form-urlencoded";
      }

      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Authorization", "Bearer " + accessToken);
      headers.put("Accept", "application/json");
      int statusCode = 0;
      try
      {
         String method = "GET";
         // Any non-null request, even an empty string, turns the call into a POST.
         if (request != null)
         {
            method = "POST";
         }
         Logger.logVerbose(method + " " + uri + ", with bearer token and content type '" + ctValue + "'");
         HttpRequest2 hreq = new HttpRequest2(uri,
                                              method,
                                              tlsSessionCache,
                                              tlsMinVersion,
                                              tlsMaxVersion,
                                              context.getServerOptions().getOauthHttpsCaCerts(),
                                              false,
                                              20,
                                              headers,
                                              (request != null) ? request.getBytes(StandardCharsets.UTF_8) : null,
                                              ctValue,
                                              false);
         // include HTTP connection dump in any exception thrown:
         hreq.enableDumpOnError();

         // do not include HTTP connection dump in the response:
         hResp = hreq.getResponse(false);
         statusCode = hreq.getStatusCode();
      }
      catch (Exception e)
      {
         Logger.logError("Error while getting response for url " + uri + " and request " +
                         ((request != null) ? "[request]" : "[not set]") + " (statuscode " + statusCode + ")");
         // A StatusException is rethrown unchanged so its own status and message are kept.
         if (e instanceof StatusException)
         {
            throw (StatusException) e;
         }
         throw new StatusException(statusCode, "Error getting response for url " + uri + " and request " +
                                               ((request != null) ? "[request]" : "[not set]") +
                                               ": " + e.getMessage(), e);
      }

      try
      {
         String charset = hResp.getCharset();
         JsonObject responseObject = null;
         // A response without a body returns null, not an exception, so callers must handle null.
         if (hResp.getBody() != null)
         {
            content = new String(hResp.getBody(), (charset == null) ? "UTF-8" : charset);
            responseObject = JsonParser.parse(content);
         }
         Logger.logVerbose("Response from REST request for url " + uri + " (statuscode " + statusCode + "): " + content);
         return responseObject;
      }
      catch (Exception e)
      {
         Logger.logError("Unparseable REST response for url " + uri + " (statuscode " + statusCode + "): " + content);
         if (e instanceof StatusException)
         {
            throw (StatusException) e;
         }
         throw new StatusException("Could not parse the JSON response of the REST response: " +
                                   e.getMessage(), e);
      }
   }


   /**
    * Requests a password credential and fetches the user's e-mail address from the
    * OpenID Connect Userinfo endpoint with the granted access token.
    *
    * @param userName the resource owner user's name
    * @param password the resource owner's password
    * @return The e-mail-address fetched from the OIDC Userinfo endpoint signed with the given access token.
    * @throws StatusException when no access token was granted or the Userinfo
    *          response holds no e-mail address.
    * @throws IOException when the Userinfo request fails
    * @throws UnsupportedEncodingException when the Userinfo response has an unsupported charset
    */
   public String fetchUserEmail(String userName, String password) throws StatusException, UnsupportedEncodingException,
                                                                         IOException
   {
      // The scope is sent unencoded, so each '+' reaches the endpoint as a form-encoded space
      // separating the four scopes.
      String accessToken =
         requestPasswordToken(userName, password, "openid+email+profile+offline_access", null);
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Authorization", "Bearer " + accessToken);
      // This request uses HttpRequest.send with the client settings from the context, not
      // HttpRequest2. Its IOException propagates unwrapped, as declared.
      HttpResponse response = HttpRequest.send(userInfoUrl, "GET", headers, null, null, false,
                                               context.getServerOptions().isUseJdkUrlConnection(),
                                               context.getTlsSessionCache(),
                                               context.getServerOptions().getTlsMinVersionMinor(),
                                               context.getServerOptions().getTlsMaxVersionMinor(),
                                               context.getServerOptions().getOauthHttpsCaCerts(),
                                               false);

      JsonObject responseObject;
      String content = null;
      try
      {
         String charset = response.getCharset();
         content = new String(response.getBody(), (charset == null) ? "UTF-8" : charset);
         Logger.logFine("Response from external OAuth Userinfo endpoint: " + content);
         responseObject = JsonParser.parse(content);
      }
      catch (Exception e)
      {
         Logger.logError("Unparseable OpenID Connect UserInfo response: " + content);
         throw new StatusException("Could not parse the JSON response of the OpenID Connect UserInfo endpoint " +
                                   "to query the identity of user '" + userName + ": " + e.getMessage(), e);
      }

      String email = null;
      if (null != responseObject)
      {
         email = responseObject.getString("email");
      }
      // A missing or null "email" claim, or a null parsed response, fails with a StatusException.
      if (null == email)
      {
         Logger.logError("OpenID Connect UserInfo response doesn't include 'email' claim: " + content);
         throw new StatusException("Did not find the claim 'email' in the JSON response of the " +
                                   "OpenID Connect UserInfo endpoint to query the identity of user '" + userName);
      }
      return email;
   }


}
