/*
 * Answers connection-test requests over GET in one of two roles chosen by proxyMode. With
 * proxyMode false, an access-checked caller either gets an immediate success for "internet" or,
 * for "internetpingback", has its base URL validated, fetched over https and its certificate chain
 * judged by checkCertChain and validateCertChain. With proxyMode true, loadProxySettings reapplies
 * the configuration and passes this handler to DnsResolver.registerProxyResolver, so its
 * HostResolver methods hand out the loaded proxy ports and credentials. That role then tests the
 * proxy socket, asks the remote ServerConnection endpoint through fetchFromServer (starting the
 * shared static test web server first for a pingback), or runs a Let's Encrypt staging account
 * test. Outcomes go into resultMap as connectionSuccess plus an optional error entry, while
 * refused requests throw ErrorCodeException with 403.
 */
package seltato;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import welroren.http.TCPHostPort;

/**
 * REST service for connection tests: proxy, outgoing internet connection,
 * incoming connection to the base URL and Let's Encrypt in the staging
 * environment.
 */
public class ConnectionTestService extends RestRequestHandler implements HostResolver
{
  /**
   * Selects the role in executeGet: false answers tests for a remote caller, true runs tests from
   * this side. This class only reads it.
   */
  protected boolean proxyMode;

  /**
   * Proxy endpoints from the last loadProxySettings call; null or empty means no proxy is
   * configured. resolveHosts returns this array for any host name, so dest[0] in the proxy test is
   * the first configured proxy.
   */
  private TCPHostPort[] proxyPorts;

  /**
   * Per-proxy name and password pairs keyed by TCPHostPort, handed to DnsResolver.resolveProxies
   * and looked up by fetchLines; a proxy without an entry makes fetchLines fail with status 422.
   */
  private Hashtable<TCPHostPort, String[]> proxyCredentials = new Hashtable<TCPHostPort, String[]>();

  /**
   * Web server started for the incoming connection test.
   */
  private static SetupWizardConnectionTestServer testWebServer;

  /*
   * HTTP GET: runs the connection test named by the first parameter.
   */
  @Override
  protected void executeGet(final AppContext dbSession, final Connection connection) throws ErrorCodeException
  {
    // In this role the handler answers a remote caller: the request arriving at all proves
    // outgoing connectivity for "internet", and for "internetpingback" it connects back to the
    // base URL the caller names.
    if (!proxyMode)
    {
      // The ServerConnection permission is required before any test runs; a refused user gets 403
      // with the user name in the message.
      if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.ServerConnection", dbSession, connection))
      {
        throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to do a connection test.", 403);
      }

      // isRedirectEnabled gates both roles; when false the request is refused with 403 before the
      // test name in getParam(0) is read.
      if (!isRedirectEnabled())
      {
        throw new ErrorCodeException("Parameters missing", 403);
      }

      final String paramValue = getParam(0);

      // A request carrying any dashboard parameter counts as the identity dashboard, all others as
      // install client; this changes the log text and whether the pingback body must match the
      // marker text.
      final boolean installClient = getParameter("dashboard") == null;

      String callerText = "install client";
      if (!installClient)
      {
        callerText = "identity dashboard";
      }

      // Reaching this point over the network already shows the caller can open an outgoing
      // connection, so the answer is an unconditional success.
      if ("internet".equalsIgnoreCase(paramValue))
      {
        Logger.logVerbose("Received a connection test request from " + callerText + " to test the outgoing connection.");

        resultMap = new HashMap<String, Object>();
        resultMap.put("connectionSuccess", true);
      }
      else if ("internetpingback".equalsIgnoreCase(paramValue))
      {
        // The base URL is lowercased before parsing, so the localhost comparison and the later
        // certificate host-name match both see lowercase text.
        final String baseUrl = getParameter("baseurl").toLowerCase();
        Logger.logVerbose("Received a connection test request from " + callerText + " to test the incoming connection to the BaseURL '" + baseUrl + "'");

        URL parsedBaseUrl;
        try
        {
          // Every rule below throws MalformedURLException so that the single catch turns any
          // rejection into connectionSuccess false with the message as error, and no connection is
          // attempted. A URL whose path is empty or just "/" passes the path rule; a path such as
          // "/app" fails it.
          parsedBaseUrl = new URL(baseUrl);

          // we want https
          if (!parsedBaseUrl.getProtocol().equalsIgnoreCase("https"))
          {
            throw new MalformedURLException("Base URL is not a https url.");
          }

          // we don't want a path
          if (!parsedBaseUrl.getPath().isEmpty() && !parsedBaseUrl.getPath().equals("/"))
          {
            throw new MalformedURLException("Base URL contains a path which is not allowed.");
          }

          // we don't want a query
          if (parsedBaseUrl.getQuery() != null)
          {
            throw new MalformedURLException("Base URL contains a query part which is not allowed.");
          }

          // we don't want port 80
          if (parsedBaseUrl.getPort() == 80)
          {
            // getPort returns -1 when no port is written, so an https URL without an explicit port
            // passes; only an explicit port 80 is refused here.
            throw new MalformedURLException("Base URL uses port 80 which is reserved for unencrypted HTTP connections.");
          }

          // we don't want localhost
          if (parsedBaseUrl.getHost().equalsIgnoreCase("localhost"))
          {
            throw new MalformedURLException("Base URL uses localhost which is not allowed.");
          }

          // we don't want an IPv4 IP
          if (parsedBaseUrl.getHost().matches("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"))
          {
            // The pattern accepts exactly four dot-separated numbers from 0 to 255. A part of 256
            // fails every alternative (25[0-5] stops at the 6, 2[0-4][0-9] at the 5), so such a
            // host does not match and goes on to the resolution check.
            throw new MalformedURLException("Base URL is an IP address which is not allowed.");
          }

          // we don't want a host that resolves to a local or private address
          if (resolvesToLocalAddress(parsedBaseUrl.getHost()))
          {
            // Resolving the name catches host names that are not IPv4 literals but still point at
            // internal addresses.
            throw new MalformedURLException("Base URL resolves to a local or private address which is not allowed.");
          }
        }
        catch (final Exception e)
        {
          // Any exception in the parse or the rules, including one from the URL constructor, is
          // reported the same way and ends the request early.
          Logger.logException(e);
          Logger.logWarning("Can't connect to server to check internet pingback for install wizard because the base url is malformed");
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", false);
          resultMap.put("error", "Invalid Base URL - " + e.getMessage());
          return;
        }

        try
        {
          // Its handleFiles has an empty body, so certificates passed to it are dropped; the chain
          // is judged later through getServerCertificates and checkCertChain.
          final FileHandler fixedCertFileHandler = new FileHandler()
          {
            @Override
            public void handleFiles(final X509CertImpl[] certs, final String host)
            {
            }
          };

          // Make a direct https connection to the base URL

          final boolean useApacheHttpClient = false;

          // Connects straight to the base URL using the session's key, trust and certificate
          // stores; the response is read in full before the body check.
          final HttpRequest httpClient = new HttpRequest2(baseUrl, "GET", dbSession.getKeyStore(), dbSession.getTrustStore(), dbSession.getCertStore(), //
              fixedCertFileHandler, useApacheHttpClient, 10, null, null, null, false);

          httpClient.send();

          final HttpResponse responseDocument = httpClient.readResponse(false);

          // The body is decoded with the platform default charset before being compared.
          final String data = new String(responseDocument.getContent());

          // Dashboard callers skip the body comparison; install clients need the exact marker
          // text, so any other page served at the base URL yields the unexpected-data error.
          if (!installClient || data.equals("SECSIGNCONNECTIONTEST"))
          {
            // we are good
            // check whether the certificate chain is valid, otherwise a warning
            // is returned

            final String customCaInvalidWarning = checkCertChain(httpClient.getServerCertificates(), parsedBaseUrl.getHost());

            // A non-null warning means the connection worked but the certificate would not be
            // accepted; it is still reported as a failed test with that warning as the error.
            if (customCaInvalidWarning != null)
            {
              resultMap = new HashMap<String, Object>();
              resultMap.put("connectionSuccess", false);
              resultMap.put("error", customCaInvalidWarning);
            }
            else
            {
              resultMap = new HashMap<String, Object>();
              resultMap.put("connectionSuccess", true);
            }
          }
          else
          {
            Logger.logWarning("Can't connect to server to check internet pingback for install wizard because the result is not what was expected: " + data);
            resultMap = new HashMap<String, Object>();
            resultMap.put("connectionSuccess", false);
            resultMap.put("error", "Received unexpected data from host.");
          }
        }
        catch (final Exception e)
        {
          // Network, TLS and response failures all map to the generic error text "Other"; the
          // details go only to the log.
          Logger.logException(e);
          Logger.logWarning("Can't connect to server to check internet pingback for install wizard");
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", false);
          resultMap.put("error", "Other");
        }
      }
      else
      {
        throw new ErrorCodeException("Parameter Unknown", 403);
      }
    }
    else
    {
      // This role runs tests from this side; isRedirectEnabled is checked here too because the
      // first branch was skipped.
      if (!isRedirectEnabled())
      {
        throw new ErrorCodeException("Parameters missing", 403);
      }

      final String paramValue = getParam(0);
      if ("proxy".equalsIgnoreCase(paramValue))
      {
        // test whether a proxy is configured or not. If one is configured,
        // try to connect to it
        try
        {
          // Loading reapplies the database configuration, replaces proxyPorts and re-registers
          // this handler as proxy resolver.
          loadProxySettings();
        }
        catch (final Exception e)
        {
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", false);
          resultMap.put("error", "Error reading the proxy settings");
        }

        // Zero configured proxies is reported as a failed test rather than a skipped one.
        if (proxyPorts == null || proxyPorts.length <= 0)
        {
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", false);
          resultMap.put("error", "No proxy configured");
        }
        else
        {
          // we have a proxy configured, try to connect to it

          final TCPHostPort[] dest = resolveHosts("httpapi.vendor.example");

          // resolveHosts ignores the name and returns proxyPorts, so this opens a plain TCP socket
          // to the first configured proxy; the returned text is null on success or the error
          // message.
          final String proxyConnectionError = checkProxyConnection(dest[0].getHostName(), dest[0].getPort());

          if (proxyConnectionError == null)
          {
            resultMap = new HashMap<String, Object>();
            resultMap.put("connectionSuccess", true);
          }
          else
          {
            resultMap = new HashMap<String, Object>();
            resultMap.put("connectionSuccess", false);
            resultMap.put("error", proxyConnectionError);
          }
        }
      }
      else if ("internet".equalsIgnoreCase(paramValue))
      {
        try
        {
          // Proxy settings and the resolver registration are refreshed before the remote request.
          loadProxySettings();

          // The remote endpoint is called with the same test name and answers with JSON;
          // connectionSuccess is read as a string, and anything other than "true" in any letter
          // case counts as failure.
          final JsonObject fr = fetchFromServer(dbSession, paramValue);

          if (Boolean.parseBoolean(fr.getString("connectionSuccess")))
          {
            resultMap = new HashMap<String, Object>();
            resultMap.put("connectionSuccess", true);
          }
          else
          {
            Logger.logError("Can't connect to prod server to check internet connectivity. Result is not as expected: " + fr);

            resultMap = new HashMap<String, Object>();
            resultMap.put("connectionSuccess", false);
            resultMap.put("error", "Result is not as expected: " + fr);
          }
        }
        catch (final UnknownHostException e)
        {
          // Unknown host, refused connection and missing route get fixed user messages; the last
          // catch passes the raw exception message through.
          Logger.logException(e, "Can't connect to prod server to check internet connectivity");
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", false);
          resultMap.put("error", "Unknown Host - Could not resolve the IP address for the hostname.");
        }
        catch (final ConnectException e)
        {
          Logger.logException(e, "Can't connect to prod server to check internet connectivity");
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", false);
          resultMap.put("error", "Connection Failed - " + e.getMessage());
        }
        catch (final NoRouteToHostException e)
        {
          Logger.logException(e, "Can't connect to prod server to check internet connectivity");
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", false);
          resultMap.put("error", "No route to host");
        }

        catch (final Exception e)
        {
          Logger.logException(e, "Can't connect to prod server to check internet connectivity");
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", false);
          resultMap.put("error", e.getMessage());
        }
      }
      else if ("internetpingback".equalsIgnoreCase(paramValue))
      {
        // The test web server is started before the remote side is asked to connect back to the
        // base URL; startTestWebServer only logs its own failures, so the request proceeds either
        // way.
        startTestWebServer(true);

        try
        {
          final String baseUrl = getParameter("baseurl");

          loadProxySettings();

          // The base URL is appended to the query string exactly as received, without URL encoding
          // or lowercasing.
          final JsonObject fr = fetchFromServer(dbSession, paramValue + "?baseurl=" + baseUrl);

          // A response without connectionSuccess is treated as a transport failure and becomes a
          // 403 error instead of a result map.
          if (!fr.has("connectionSuccess"))
          {
            Logger.logError("Can't connect to prod server to check internet pingback. Result is not as expected: " + fr);
            throw new ErrorCodeException("Connection failure", 403);
          }

          if (Boolean.parseBoolean(fr.getString("connectionSuccess")))
          {
            resultMap = new HashMap<String, Object>();
            resultMap.put("connectionSuccess", true);
          }
          else
          {
            resultMap = new HashMap<String, Object>();
            resultMap.put("connectionSuccess", false);
            // The remote error entry is copied through only when present, so a failed result may
            // carry no error text.
            if (fr.has("error"))
            {
              resultMap.put("error", fr.getValue("error"));
            }
          }
        }
        catch (final IOException | StatusException | OidcDiscoveryException | JsonParseException e)
        {
          // Unlike the other proxy-role tests, pingback transport and parse errors are raised as a
          // 403 ErrorCodeException carrying the cause instead of being stored in resultMap.
          Logger.logError("Can't connect to prod server to check internet pingback");
          throw new ErrorCodeException("Connection failure", 403, e);
        }
      }
      else if ("letsencrypt".equalsIgnoreCase(paramValue))
      {
        // Switches the certificate settings to staging, reapplies the configuration and creates an
        // account; both the success and the failure path write staging off again so the
        // installation is not left on staging.
        Logger.logVerbose("Testing Let's Encrypt in staging environment");
        try
        {
          // Switch to staging server for testing
          final Map<String, String> settings = new HashMap<String, String>();
          settings.put("acme.letsencrypt.staging", "on");
          CertificateSettings.saveSettings(settings, dbSession, connection);

          // Reload configuration to be able to access server using staging
          // server
          AppContext.getInstance().applyConfiguration(DatabaseConfigLoader.getConfiguration());

          // Set authentication for managing test web server
          dbSession.setServerAuthentication(testWebServer.createAuthentication());

          // Try to request account on letsencrypt staging
          final AcmeClient acmeClient = new AcmeClient();
          // Account files are cleared before and after the account request, so no earlier account
          // is reused and the staging account does not remain afterwards.
          acmeClient.clearAccountFiles();
          acmeClient.loadOrCreateAccount(null, null);

          // If successful reset letsencrypt account to not use staging account
          acmeClient.clearAccountFiles();
          settings.put("acme.letsencrypt.staging", "off");
          CertificateSettings.saveSettings(settings, dbSession, connection);
          resultMap.put("connectionSuccess", true);
        }
        catch (final Exception e)
        {
          Logger.logException(e, "There was an error testing Let's Encrypt");
          // Resetting staging gets its own try so that a second failure is only logged and the
          // original error still reaches resultMap.
          try
          {
            final Map<String, String> resetSettings = new HashMap<String, String>();
            resetSettings.put("acme.letsencrypt.staging", "off");
            CertificateSettings.saveSettings(resetSettings, dbSession, connection);
          }
          catch (final Exception e2)
          {
            Logger.logException(e2, "Cannot switch Let's Encrypt back from staging environment");
          }
          resultMap.put("connectionSuccess", false);
          // The exception object itself is stored as the error, not its message.
          resultMap.put("error", e);
        }
      }
    }
  }

  /**
   * Sends a GET with a Basic authorization header to the fixed remote ServerConnection endpoint,
   * with paramValue appended as the last path segment (the pingback call adds a query string to
   * it), and parses the body as JSON. A new TlsSessionCache, seeded from SecureRandom and built
   * with the local HTTPS port, is created per call, and the session trust and certificate stores
   * are passed along. Status, I/O, discovery and parse errors propagate to the caller.
   */
  public static JsonObject fetchFromServer(final AppContext dbSession, final String paramValue) throws StatusException, IOException, OidcDiscoveryException, JsonParseException
  {
    final String urlString = "https://httpapi.vendor.example:443/rest/v1/ServerConnection/" + paramValue;

    // The Basic header value is the fixed install-client user and password joined by a colon and
    // Base64 encoded, as that scheme requires.
    final Map<String, String> requestProperties = Collections.singletonMap( //
        "Authorization", "Basic " + Base64Codec.encode("INSTALL_CLIENT:<password>"));

    final int port = dbSession.getConfig().getHttpsPort();

    TlsSessionCache secPkiHttpSettings = new TlsSessionCache(new BlumBlumShubRandom(new SecureRandom()), port);

    final HttpResponse httpRequest = HttpRequest.httpRequest(//
        urlString, "GET", requestProperties, null, null, false, dbSession.getConfig().isUseJdkUrlConnection(), //
        secPkiHttpSettings, dbSession.getTrustStore(), dbSession.getCertStore(), null, false);

    return JsonParser.parse(httpRequest.getContent());
  }

  /**
   * Checks every address the host resolves to and returns true as soon as one is wildcard,
   * loopback, link-local, site-local (the private IPv4 ranges), multicast or IPv6 unique local. A
   * name that cannot be resolved returns false and so passes this check.
   */
  private static boolean resolvesToLocalAddress(final String host)
  {
    try
    {
      for (final InetAddress address : InetAddress.getAllByName(host))
      {
        // The last test masks the first IPv6 byte with 0xfe to match fc00::/7: a first byte 0xfd
        // gives 0xfd & 0xfe = 0xfc and is local, while 0x20 stays 0x20 and is not.
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
            || address.isMulticastAddress() || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc))
        {
          return true;
        }
      }
    }
    catch (final UnknownHostException e)
    {
      return false;
    }
    return false;
  }

  /**
   * Reapplies the database configuration, gets the proxy endpoints from DnsResolver.resolveProxies
   * with proxyCredentials passed along, and registers this instance as resolver for the proxy
   * names it returns; IOExceptions propagate and each caller handles them in its own way.
   */
  private final void loadProxySettings() throws IOException
  {
    AppContext.getInstance().applyConfiguration(DatabaseConfigLoader.getConfiguration());

    final List proxyNames = new ArrayList();
    proxyPorts = DnsResolver.resolveProxies(AppContext.getInstance().getConfig(), proxyCredentials, proxyNames);
    DnsResolver.registerProxyResolver(this, proxyNames);
  }

  /**
   * Opens and immediately closes a plain TCP socket to the proxy; null means the connect
   * succeeded, otherwise a message for the result map. Only reachability is exercised, no proxy
   * protocol or authentication. Unknown hosts and refused connections get dedicated messages; any
   * other failure has its exception text appended.
   */
  public static String checkProxyConnection(final String proxyHostName, int port)
  {
    try
    {
      Logger.logVerbose("Testing proxy server " + proxyHostName + ":" + port);

      final java.net.Socket socket = new java.net.Socket(proxyHostName, port);
      socket.close();
    }
    catch (final UnknownHostException e)
    {
      Logger.logException(e, "Cannot connect to proxy because the host is unknown");
      return "Unknown Host '" + proxyHostName + "'";
    }
    catch (final ConnectException e)
    {
      Logger.logException(e, "Cannot connect to proxy");
      return "Connection Failed - " + e.getMessage();
    }
    catch (final Exception e)
    {
      Logger.logException(e, "Cannot connect to proxy");
      return "Cannot connect to proxy" + e.getMessage();
    }

    Logger.logVerbose("Successfully connected to proxy server " + proxyHostName + ":" + port);

    return null;
  }

  /**
   * Creates the static test web server on the first call and reuses it afterwards, only setting
   * its connection handler to the current session settings. The configuration is reapplied and the
   * context reset on every call. All failures are logged and swallowed, so callers cannot tell
   * whether the server runs.
   */
  private static void startTestWebServer(final boolean useStaging)
  {
    boolean isStagingServer = useStaging;

    try
    {

      Logger.logInfo("Starting Connection Test WebServer");

      AppContext.getInstance().applyConfiguration(DatabaseConfigLoader.getConfiguration());
      AppContext.getInstance().reset();

      if (testWebServer == null)
      {

        testWebServer = new SetupWizardConnectionTestServer(isStagingServer);
        testWebServer.setName(IdentityUtil.generateName());
        testWebServer.startServer();

      }
      else
      {
        Logger.logInfo("Connection Test WebServer already running");

        // set other settings
        testWebServer.setConnectionHandler(AppContext.getInstance().getSessionSettings());
      }

      // This runs for both new and reused servers, so when a Let's Encrypt URL is configured the
      // dummy-certificate handler replaces the session-settings handler set just above.
      if (AppContext.getInstance().getConfig().getLetsEncryptUrl() != null)
      {
        Logger.logInfo("Setting Lets Encrypt Dummy Cert for Connection Test Webserver");

        // set dummy cert
        testWebServer.setConnectionHandler(new DummyFallbackTlsServer(AppContext.getInstance(), AppContext.getDefaultContext(), AppContext.getInstance().getConfig().getHttpsPort()));
      }
    }
    catch (final Exception e)
    {
      Logger.logException(e, "Cannot start Connection Test WebServer");
    }

  }

  /**
   * Checks the passed server cert chain (Let's Encrypt staging, self signed,
   * validity against the Mozilla CA list and the host name).
   * 
   * @param serverCerts the certificate chain sent by the server
   * @param hostName the host name connected to
   * @return a warning message, or null if the chain is accepted or could not
   *         be checked
   */
  public static String checkCertChain(final X509CertImpl[] serverCerts, final String hostName)
  {
    // The outer catch turns any unexpected Exception, for example from a null chain, into the
    // generic warning "Invalid Certificate Chain", so exceptions do not reach the caller. The
    // checks run in a fixed order: staging issuer, dummy certificate, self-signed, then CA
    // validation.
    try
    {
      Logger.logVerbose("Checking certificate chain for validity");
      // log chain
      for (int i = 0; i < serverCerts.length; i++)
      {
        final X509CertImpl tlsServerCert = serverCerts[i];
        {
          Logger.logVerbose("TLS Server Cert [" + i + "] : " + tlsServerCert.getSubject().toDisplayString());
        }
      }

      // check if le's encrypt STAGING is used
      if (serverCerts.length > 0)
      {
        // Only the leaf's issuer organization is compared, ignoring case; a staging leaf is
        // reported even if the rest of the chain would validate.
        if (serverCerts[0].getIssuerOrganization().equalsIgnoreCase("(STAGING) Let's Encrypt"))
        {
          Logger.logWarning("Server is using Let's Encrypt in Staging Environment.");

          return "You are using Lets's Encrypt in the staging environment. You need to switch to the Let's Encrypt production environment for a valid certificate.";

        }
      }

      // the Lets Encrypt dummy cert of the installer is accepted here
      if (serverCerts.length == 1 && serverCerts[0].getSubject().getCommonName().equals("Lets Encrypt Dummy Cert"))
      {
        // The dummy case needs exactly one certificate with that exact common name, and it is
        // accepted before the self-signed test runs.
        Logger.logVerbose("Server uses Lets Encrypt Dummy Cert from the Installer");

        return null;

      }

      // self signed cert?
      if (serverCerts.length == 1)
      {
        final X509CertImpl tlsServerCert = serverCerts[0];
        // A lone certificate that verifies against itself counts as self-signed; one that does not
        // verify continues to the CA validation.
        final boolean verify = tlsServerCert.verify(tlsServerCert);

        if (verify)
        {
          Logger.logWarning("Cert chain is not valid because the server certificate is self signed");

          return "You are using a self-signed certificate. A web browser will not accept this if this is not specially configured.";
        }
      }

      // check certificate chain validity
      final CertChainValidator2 validationParams = CertChainValidator.getMozillaStore();

      // Without the bundled CA store the check is skipped and the chain is accepted.
      if (validationParams == null)
      {
        Logger.logWarning("Can't load Mozilla CA list from Jar to check certificates. Will skip this check.");
        return null;
      }

      try
      {
        final List<String> certCheckResult = validateCertChain(validationParams, serverCerts, hostName);

        if (certCheckResult == null)
        {
          return null;
        }
        else
        {
          // Messages are joined with a trailing space each; for example, messages "expired" and
          // "untrusted" give "expired untrusted ".
          String reason = "";
          for (final String s : certCheckResult)
          {
            reason += s + " ";
          }

          Logger.logWarning("The certificate chain is not valid: " + reason);
          return "The configured certificate chain is not valid - " + reason;
        }
      }
      catch (IOException e)
      {
        // The IOException comes from an unparsable chain, including an empty array once the CA
        // store has loaded, where certs[0] fails; it yields the fixed message.
        Logger.logException(e);
        Logger.logWarning("The certificate chain is not valid: " + e);

        return "The configured certificate chain is not valid.";
      }
    }
    catch (final Exception e)
    {
      Logger.logError("Can't check cert chain: " + e);
      return "Invalid Certificate Chain";
    }
  }

  /**
   * Validates the response cert chain against the store
   * 
   * @return Returns null if no validation error occurs. Otherwise, a list of validation issues is returned.
   */
  private static List<String> validateCertChain(final CertChainValidator2 validationParams, final X509CertImpl[] certs, String host) throws IOException
  {
    // Treats certs[0] as the end-entity certificate and copies the rest into a new array for the
    // validator. With three certificates, the two at positions 1 and 2 go to positions 0 and 1; a
    // single certificate passes null.
    final X509CertImpl[] trustedCerts;
    final X509CertImpl endEntityCert;

    try
    {
      // first cert is end entity
      endEntityCert = certs[0];

      // rest are chain (if there are more than 1)
      if (certs.length > 1)
      {
        trustedCerts = new X509CertImpl[certs.length - 1];
        System.arraycopy(certs, 1, trustedCerts, 0, certs.length - 1);
      }
      else
      {
        trustedCerts = null;
      }
    }
    catch (final Exception e)
    {
      throw new IOException("The server has sent a cert chain that is not parsable: " + e);
    }
    // Validation uses the current time, with CRL and OCSP off, doCheckDate false and CA
    // certificates allowed; only a result of 1 counts as accepted.
    boolean useCrl = false;
    final List<String> validationFailureMessages = new ArrayList<String>();
    final List<String> warnings = new ArrayList<String>();
    final boolean allcowCa = true;
    final boolean useOCSP = false;
    final boolean doCheckDate = false;

    validationParams.setTrustedCerts(trustedCerts);
    final int x = validationParams.validateCertificate(endEntityCert, new Date(), validationFailureMessages, warnings, useCrl, allcowCa, useOCSP, doCheckDate);

    if (x != 1)
    {
      Logger.logWarning("Server certificate of " + endEntityCert.getSubject().toDisplayString() + " not accepted during certificate chain validation.");
      for (final String msg : validationFailureMessages)
      {
        Logger.logWarning(msg);
      }

      // The validator's own failure messages are returned as they are, so the caller lists them.
      return validationFailureMessages;
    }
    else
    {
      // additionally, we check that the host name connected to is
      // certified in the subject or an alternative subject name
      final List<String> dNSNames = CollectionUtils.asList(endEntityCert.getDnsNames());
      // The chain is accepted as soon as any DNS name of the leaf matches the host under
      // TrustedCertChainValidator.matchesHostName; no match gives a single-message list.
      for (final String dnsName : dNSNames)
      {
        if (TrustedCertChainValidator.matchesHostName(host, dnsName))
        {
          Logger.logVerbose("Server certificate of " + endEntityCert.getSubject().toDisplayString() + " contains the subject name \"" + dnsName + "\" which matches the connected host name \"" + host
              + "\".");
          return null;
        }
      }

      Logger.logWarning("Server certificate of " + endEntityCert.getSubject().toDisplayString() + " does not contain a subject name matching the expected host name \"" + host + "\".");
      return Collections.singletonList("Server certificate of " + endEntityCert.getSubject().toDisplayString() + " does not contain a subject name matching the expected host name \"" + host + "\".");
    }
  }

  @Override
  protected void executePost(final AppContext dbSession, final Connection connection) throws ErrorCodeException
  {
    // HTTP POST methods are not supported by this service
    throw methodNotAllowedError();
  }

  @Override
  protected void executePut(final AppContext dbSession, final Connection connection) throws ErrorCodeException
  {
    // HTTP PUT methods are not supported by this service
    throw methodNotAllowedError();
  }

  /**
   * Returns the set of allowed methods of this service.
   * 
   * @return Set<Integer>
   */
  @Override
  protected Set<Integer> getAllowedMethods()
  {
    // This class does not define its own method set; it returns the allowedMethods field it
    // inherits.
    return allowedMethods;
  }

  /**
   * HostResolver methods
   */

  @Override
  public boolean isReady()
  {
    // Reports readiness unconditionally, so the resolver counts as usable as soon as
    // loadProxySettings registers it.
    return true;
  }


  @Override
  public TCPHostPort[] resolveHosts(final String hostName)
  {
    // Ignores hostName and returns the proxies from the last loadProxySettings call, or null
    // before any call.
    return proxyPorts;
  }

  @Override
  public String[] fetchLines(final TCPHostPort proxy, final String query) throws StatusException
  {
    Logger.logVerbose("Getting proxy username for " + proxy);

    // Credentials are found by TCPHostPort key, so a lookup only succeeds when the proxy object
    // passed in equals a key in the table.
    final String[] creds = proxyCredentials.get(proxy);
    if (null == creds)
    {
      throw new StatusException(422, "HTTP proxy asks for name and password for " + proxy + " but none are defined in property file.");
    }
    return creds;
  }

  @Override
  public void sendRequest(final TCPHostPort proxy, final String requests) throws StatusException
  {
    // Any call fails with status 422 and a message naming a missing or wrong proxy password.
    throw new StatusException(422, "No or wrong password for proxy configured.");
  }
}
