/*
 * Sends one alert push through java.net.http.HttpClient, which it reaches only by reflection, so
 * the class needs no Java 11 types at compile time. The constructor looks up every builder,
 * request and response method once. sendPush then chains them: it builds a client with the
 * caller's TLS context and proxy, posts the message payload to the device path, and reads the
 * status and body. A non-200 reply is logged. When the reply's JSON reason marks the device token
 * as bad or meant for another topic, the token fields of the matching device record are updated in
 * the database.
 */
package seltato;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.sql.Connection;
import java.time.Duration;

import javax.net.ssl.SSLContext;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

public class ApplePushSender
{
    /**
     * Method handles resolved once in the constructor and reused by every sendPush call.
     */
    private Method newClientBuilder;
    private Method connectTimeout;
    private Method sslContext;
    private Method proxy;
    private Method authenticator;
    private Method buildClient;
    private Method newRequestBuilder;
    private Method uri;
    private Method timeout;
    private Method post;
    private Method ofStringPublisher;
    private Method header;
    private Method buildRequest;
    private Method send;
    private Method ofStringHandler;
    private Method statusCode;
    private Method body;
    /**
     * HttpClient.Builder.NO_PROXY, passed when no proxy host is given so the client does not fall
     * back to the JVM default proxy selector.
     */
    private ProxySelector noProxySelector;
    /**
     * ProxySelector.of, which builds a selector that returns one fixed proxy address for every
     * URI.
     */
    private Method proxyOf;


    /**
     * Resolves the java.net.http.HttpClient methods by reflection so that this class can be compiled with older Java.
     * Only create this on Java 11 or later.
     * @throws StatusException if the HttpClient classes or methods can't be found
     */
    public ApplePushSender() throws StatusException
    {
        try
        {
            // Any missing class, as on Java 8 where java.net.http does not exist, throws here and
            // ends in the StatusException below.
            Class httpClientClass = Class.forName("java.net.http.HttpClient");
            Class httpClientBuilderClass = Class.forName("java.net.http.HttpClient$Builder");
            Class httpRequestClass = Class.forName("java.net.http.HttpRequest");
            Class httpRequestBuilderClass = Class.forName("java.net.http.HttpRequest$Builder");
            Class bodyPublisherClass = Class.forName("java.net.http.HttpRequest$BodyPublisher");
            Class bodyPublishersClass = Class.forName("java.net.http.HttpRequest$BodyPublishers");
            Class httpResponseClass = Class.forName("java.net.http.HttpResponse");
            Class bodyHandlerClass = Class.forName("java.net.http.HttpResponse$BodyHandler");
            Class bodyHandlersClass = Class.forName("java.net.http.HttpResponse$BodyHandlers");
            Class proxySelectorClass = Class.forName("java.net.ProxySelector");


            // getMethod needs the exact public parameter types; a mismatch throws
            // NoSuchMethodException.
            newClientBuilder = httpClientClass.getMethod("newBuilder");
            connectTimeout = httpClientBuilderClass.getMethod("connectTimeout", Duration.class);
            this.sslContext = httpClientBuilderClass.getMethod("sslContext", SSLContext.class);
            proxy = httpClientBuilderClass.getMethod("proxy", ProxySelector.class);
            authenticator = httpClientBuilderClass.getMethod("authenticator", Authenticator.class);
            // NO_PROXY is a static field, so get is called with null.
            noProxySelector = (ProxySelector) httpClientBuilderClass.getField("NO_PROXY").get(null);
            buildClient = httpClientBuilderClass.getMethod("build");
            newRequestBuilder = httpRequestClass.getMethod("newBuilder");
            uri = httpRequestBuilderClass.getMethod("uri", URI.class);
            timeout = httpRequestBuilderClass.getMethod("timeout", Duration.class);
            post = httpRequestBuilderClass.getMethod("POST", bodyPublisherClass);
            ofStringPublisher = bodyPublishersClass.getMethod("ofString", String.class);
            header = httpRequestBuilderClass.getMethod("header", String.class, String.class);
            buildRequest = httpRequestBuilderClass.getMethod("build");
            send = httpClientClass.getMethod("send", httpRequestClass, bodyHandlerClass);
            ofStringHandler = bodyHandlersClass.getMethod("ofString");
            statusCode = httpResponseClass.getMethod("statusCode");
            body = httpResponseClass.getMethod("body");

            // Static, so it is later invoked with a null receiver, like newBuilder and ofString.
            proxyOf = proxySelectorClass.getMethod("of", InetSocketAddress.class);
        }
        catch (Throwable e)
        {
            // Throwable is caught so linkage errors are reported the same way as lookup failures;
            // only the cause's text goes into the StatusException.
            Logger.logException(e, "There was an error initializing the Apple Push Notification Sender");
            throw new StatusException("There was an error initializing the Apple Push Notification Sender: " + e);
        }
    }

    /**
     * Sends an Apple Push Notification and removes device tokens that Apple reports as bad
     * or as not fitting the bundle ID.
     * @throws StatusException if the push notification can't be sent
     */
    public void sendPush(String host, int port, final PushMessage message, String bundleId, SSLContext context, String proxyHost, int proxyPort, final String proxyUser, final String proxyPassword ) throws StatusException
    {
        try{
        // Static methods take null as receiver; each builder call returns the builder, which is
        // passed to the next invoke.
        final Object clientBuilder = newClientBuilder.invoke(null);
        // Five seconds limits connection setup only; the whole request has its own one-minute
        // timeout below.
        final Object builderWithTimeout = connectTimeout.invoke(clientBuilder,Duration.ofSeconds(5));
        // The caller's context carries the client certificate that authenticates this client to
        // the push service.
        final Object builderWithSsl = this.sslContext.invoke(builderWithTimeout, context);

        Object builderWithProxy;
        if(proxyHost != null){
            builderWithProxy = proxy.invoke(builderWithSsl,proxyOf.invoke(null,new InetSocketAddress(proxyHost,proxyPort)));

            // Without a user the proxy is used without credentials; with one, proxyPassword must
            // be non-null, since toCharArray is called on it when credentials are requested.
            if (proxyUser != null)
            {
                // Proxy is authenticated
                builderWithProxy = authenticator.invoke(builderWithProxy, new Authenticator()
                {
                    // Called by the client whenever it needs credentials; it returns the same user
                    // and password each time.
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication()
                    {
                        return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
                    }
                });
            }
        }else{
            // Setting NO_PROXY explicitly keeps the client off the JVM default proxy selector.
            builderWithProxy = proxy.invoke(builderWithSsl, noProxySelector);
        }


        // Send HTTP/2 Push with Java HTTP Client
        final Object client = buildClient.invoke(builderWithProxy);
        final Object requestBuilder = newRequestBuilder.invoke(null);
        final Object requestBuilderWithUri = uri.invoke(requestBuilder, new URI("https://" + host + ":" + port + "/3/device/" + HexUtil.encode(message.getData())));
        // Limits the whole exchange, not just the connect, to one minute.
        final Object requestBuilderWithTimeout = timeout.invoke(requestBuilderWithUri, Duration.ofMinutes(1));
        // The payload string from buildPayload becomes the POST body.
        final Object postRequestBuilder = post.invoke(requestBuilderWithTimeout, ofStringPublisher.invoke(null, message.buildPayload()));
        // Alert push type and priority 10 ask APNs for immediate, user-visible delivery; expiry
        // comes from the message, and the bundle ID is the topic.
        final Object withPushType = header.invoke(postRequestBuilder, "apns-push-type", "alert");
        final Object withPriority = header.invoke(withPushType, "apns-priority", "10");
        final Object withExpiration = header.invoke(withPriority, "apns-expiration", message.getExpiry());
        final Object withTopic = header.invoke(withExpiration, "apns-topic", bundleId);
        final Object request = buildRequest.invoke(withTopic);


        // Blocks until the response arrives or a timeout fires, reading the body as a String;
        // failures of send arrive wrapped in InvocationTargetException.
        final Object response = send.invoke(client, request, ofStringHandler.invoke(null));
        final int intValue = (Integer)statusCode.invoke(response);
        final String scriptValue = (String)body.invoke(response);
        // Only 200 counts as success; any other status is logged and never thrown.
        if (intValue == 200)
        {
            Logger.logVerbose("Apple Push Notification successfully sent");
        }
        else
        {
            Logger.logError("An error was returned when sending an Apple Push Notification to BundleID \"" + bundleId + "\". StatusCode: " + intValue + " Error: " + scriptValue);

            // Check if the error response says the used token is invalid
            if (scriptValue != null)
            {
                // Parse errors are not caught by the inner try; they reach the outer catch and
                // become a StatusException.
                final JsonObject parsedResponse = JsonParser.parse(scriptValue);
                if (parsedResponse.has("reason"))
                {
                    final String reason = parsedResponse.getString("reason");
                    // Only these two reasons, compared case-insensitively, change the database;
                    // any other reason is just logged.
                    if ("BadDeviceToken".equalsIgnoreCase(reason) || "DeviceTokenNotForTopic".equalsIgnoreCase(reason))
                    {
                        Connection conn = null;
                        try
                        {
                            if ("BadDeviceToken".equalsIgnoreCase(reason))
                            {
                                Logger.logInfo("Removing deviceToken for SecSign ID '" + message.getId() + "' and deviceIndex " + message.getTimestamp() + " because it is not recognized by the Apple Push Service. Maybe it's outdated.");
                            }
                            else if ("DeviceTokenNotForTopic".equalsIgnoreCase(reason))
                            {
                                Logger.logInfo("Removing deviceToken for SecSign ID '" + message.getId() + "' and deviceIndex " + message.getTimestamp() + " because it doesn't fit the BundleID. Maybe custom app or test app with another BundleID was used.");
                            }

                            // Uses its own connection, committed here and closed in finally
                            // whether or not the update succeeded.
                            conn = AppContext.getInstance().getConnection();

                            // The owner is found by the user name and organisation in the message;
                            // its id and the message timestamp then select the device.
                            final SecSignID secSignID = new SecSignIdBL(AppContext.getInstance(), null).findByUsername(message.getId(), message.getOrgId(), true, conn);
                            final MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(AppContext.getInstance(), null);
                            final MobileDevice searchObj = new MobileDevice();
                            searchObj.setTimestamp(message.getTimestamp());
                            searchObj.setOwnerId(secSignID.getId());
                            // updateObj sets no values of its own; it only names deviceToken and
                            // tokenUpdateDate as the fields updateDevice writes for the matching
                            // device.
                            final MobileDevice updateObj = new MobileDevice();
                            updateObj.setUpdateFields("deviceToken", "tokenUpdateDate");

                            mobileDeviceDao.updateDevice(updateObj, searchObj, conn);

                            AppContext.getInstance().commit(conn);
                        }
                        catch (Exception e)
                        {
                            // Database errors are logged and swallowed, so the method still
                            // returns normally after a rejected push.
                            Logger.logException(e);
                        }
                        finally
                        {
                            AppContext.getInstance().closeConnection(conn);
                        }
                    }
                }
            }
        }
        }catch(Throwable e){
            // Catches Throwable, so every failure, including errors in the response handling
            // outside the inner try, leaves as StatusException.
            Logger.logException(e);
            // Reflection wraps exceptions of the invoked method in InvocationTargetException; its
            // cause, such as an IOException from send, gives the readable message.
            if((e instanceof InvocationTargetException) && e.getCause() != null)
                throw new StatusException("There was an error sending the Apple Push Notification: " + e.getCause(), e);
            else
                throw new StatusException("There was an error sending the Apple Push Notification: " + e, e);
        }
    }
}
