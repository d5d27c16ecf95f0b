/*
 * Runs connectivity checks on GET for callers holding the connection test right; POST and PUT are
 * rejected. With redirect enabled, the first path segment picks the check. "proxy" resolves a
 * fixed host name and tests the proxy at the first result. "internet" queries a remote server and
 * maps network exceptions to readable errors. "internetpingback" passes the local base URL and
 * relays the server's verdict. Without redirect, the GET reports the proxy and base URL
 * configuration instead. getTemplateBuilder fills an HTML template from the resulting resultMap.
 */
package seltato;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Set;

import welroren.http.TCPHostPort;

public class ConnectionTestHandler extends RestRequestHandler {

  @Override
  protected Set<Integer> getAllowedMethods() {
    return getOnlyMethods;
  }

  @Override
  protected void executeGet(AppContext appContext, Connection con) throws ErrorCodeException {

    // The right check comes first, so a caller without it gets 403 whatever the path says.
    if (!serverSession.hasRight("welroren.secsignid.rest.v2.ConnectionTest",
        (ProviderSupplier) appContext, con)) {
      throw new ErrorCodeException("User '" + serverSession.getUserName() +
          "' is not allowed to do a connection test.", 403);
    }

    // A segment other than the three names below leaves resultMap as it was.
    if (this.isRedirectEnabled()) {
      String target = this.getParam(0);
      if ("proxy".equalsIgnoreCase(target)) {
        String hostname = "httpapi.acme.example";
        // Only the first resolved host and port are tested. A null or empty resolution is reported
        // as "No proxy configured" in the map rather than as an error code.
        TCPHostPort[] res = DnsResolver.resolveHosts(hostname);
        if (null != res && res.length > 0) {
          // A null error string means success; any other value becomes the error text.
          String error = ConnectionTestService.checkProxyConnection(res[ 0 ].getHostName(), res[ 0 ].getPort());
          if (error == null) {
            resultMap = new HashMap<String, Object>();
            resultMap.put("connectionSuccess", Boolean.valueOf(true));
          } else {
            resultMap = new HashMap<String, Object>();
            resultMap.put("connectionSuccess", Boolean.valueOf(false));
            resultMap.put("error", error);
          }
        } else {
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", Boolean.valueOf(false));
          resultMap.put("error", "No proxy configured");
        }


      } else
      if ("internet".equalsIgnoreCase(target)) {

        try {
          JsonObject response = ConnectionTestService.fetchFromServer(appContext, target);
          // The flag is read as a string and parsed, so only "true" in any letter case counts.
          // Anything else is logged, and the whole response is echoed as the error.
          if (Boolean.parseBoolean(response.getString("connectionSuccess"))){
            resultMap = new HashMap<String, Object>();
            resultMap.put("connectionSuccess", Boolean.valueOf(true));
          } else {
            Logger.logError("Can't connect to prod server to check internet connectivity. Result is not as expected: " + response);
            resultMap = new HashMap<String, Object>();
            resultMap.put("connectionSuccess", Boolean.valueOf(false));
            resultMap.put("error", "Result is not as expected: " + response);
          }

        } catch (java.net.UnknownHostException e) {
          Logger.logException(e, "Can't connect to prod server to check internet connectivity");
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", Boolean.valueOf(false));
          resultMap.put("error", "Unknown Host - Could not resolve the IP address for the hostname.");

        } catch (java.net.ConnectException e) {
          Logger.logException(e, "Can't connect to prod server to check internet connectivity");
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", Boolean.valueOf(false));
          resultMap.put("error", "Connection Failed - " + e.getMessage());

        } catch (java.net.NoRouteToHostException e) {
          Logger.logException(e, "Can't connect to prod server to check internet connectivity");
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", Boolean.valueOf(false));
          resultMap.put("error", "No route to host");

        } catch (Exception e) { // Catch-all
          Logger.logException(e, "Can't connect to prod server to check internet connectivity");
          resultMap = new HashMap<String, Object>();
          resultMap.put("connectionSuccess", Boolean.valueOf(false));
          resultMap.put("error", e.getMessage());

        }

      } else
        if ("internetpingback".equalsIgnoreCase(target)) {

          try {
            String baseUrl = appContext.getConfig().getBaseUrl();
            JsonObject response = ConnectionTestService.fetchFromServer(appContext, target +
                "?baseurl=" + baseUrl + "&dashboard=1");

            // Response is like: {"connectionSuccess" : true} or
            // {"connectionSuccess" : false, "error" : "..."}
            if (response.has("connectionSuccess")){

              if (Boolean.parseBoolean(response.getString("connectionSuccess"))){
                resultMap = new HashMap<String, Object>();
                resultMap.put("connectionSuccess", Boolean.valueOf(true));
              } else {
                resultMap = new HashMap<String, Object>();
                resultMap.put("connectionSuccess", Boolean.valueOf(false));

                if (response.has("error")){
                  resultMap.put("error", response.get("error"));
                }
              }

            } else {
              Logger.logError("Can't connect to prod server to check internet pingback. Result is not as expected: " + response);
              throw new ErrorCodeException("Connection failure", 403);
            }

          } catch (IOException | StatusException | JsonParseException e) {
            Logger.logError("Can't connect to prod server to check internet pingback");
            throw new ErrorCodeException("Connection failure", 403, e);
          }
      }

    } else {

      // Proxy presence is derived from whether a proxy name exists for argument -1 and is stored
      // as the text "true" or "false"; the same argument is used for the port.
      boolean proxyActivated = appContext.getConfig().getProxyServerName(-1) != null;
      resultMap.put("proxyActivated", Boolean.toString(proxyActivated));
      resultMap.put("baseurl", appContext.getConfig().getBaseUrl());
      resultMap.put("internalport", appContext.getConfig().getInternalPort());
      resultMap.put("proxyhost", appContext.getConfig().getProxyServerName(-1));
      resultMap.put("proxyport", appContext.getConfig().getProxyServerPort(-1));
    }
  }

  @Override
  public StringBuilder getTemplateBuilder() {
    // Placeholders are filled from resultMap converted to strings, so the page shows whatever the
    // GET branch stored.
    StringBuilder htmlPage = loadTemplate("pattern/pattern_connectiontest.html");
    StringUtils.replacePlaceholders(htmlPage, toStringMap(resultMap));

    return htmlPage;
  }

  @Override
  protected void executePost(AppContext appContext, Connection con) throws ErrorCodeException {
    throw methodNotAllowedError();
  }

  @Override
  protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException {
    throw methodNotAllowedError();
  }

}
