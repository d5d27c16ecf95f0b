/*
 * Sends SecPKI requests to one of several configured servers and returns the deserialized
 * response. sendWithRetry wraps sendWithFailover. sendWithFailover picks server indexes either in
 * list order or round robin from a pointer kept across calls, and skips servers that failed within
 * the configured wait. sendToServer checks the index and wraps errors, and sendOverTls does the
 * exchange in one of three ways: gzip-serialized objects posted over HTTPS, SOAP over a TLS
 * socket, or gzip-serialized objects written straight to a TLS socket. setHosts must run before
 * any send, and initConnectionHandler before the socket path calls handleFiles. The per-server
 * failure times, the round robin pointer and the last server certificate are instance state shared
 * by all calls.
 */
package seltato;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.api.SecPkiApiOptions;

/**
 * Holds load-balancing settings read once from the options and the host list supplied later
 * through setHosts; subclasses supply adjustTlsMinorVersion.
 */
abstract class AbstractSecPkiClient implements FileHandler, CertificateDownloader
{
    /**
     * Seconds a server stays skipped after a failed send; zero turns the check off, and a positive
     * value makes setHosts allocate lastConnectAttempt.
     */
    private int reconnectWaitSeconds;

    /**
     * Failure time in milliseconds per server, indexed like hosts; entries start at 0, so a server
     * that has never failed always passes the wait check, and entries persist across requests.
     */
    private long[] lastConnectAttempt;

    /**
     * Host count recorded by setHosts; sendWithRetry uses it to bound the reassignment indexes.
     */
    private int serverCount;

    /**
     * When true, sendWithRetry resends a failed SignRequest to each server in list order.
     */
    private boolean reassignFailed;

    /**
     * Round robin selection; setHosts switches it off when fewer than two hosts are configured.
     */
    private boolean roundRobin;
    
    /**
     * Index where the next round robin search starts; it survives between calls so consecutive
     * requests begin at different servers, and it starts at 0.
     */
    private int nextServerIndex;

    /**
     * Default org short name written into requests that carry none; it is initialised from the
     * options and can be replaced through setOrgShortName.
     */
    private String orgShortName;
    
    /**
     * First certificate of the most recent peer chain, set by sendOverTls and again by
     * handleFiles.
     */
    private X509CertImpl serverCertificate;
    
    /**
     * Passed as the timeout to every TlsSocket this client opens.
     */
    private int timeout;

    /**
     * Supplies the TLS session cache used by both the HTTPS path and the socket path.
     */
    private TlsSessionCacheHolder tlsContextProvider;

    /**
     * Created by initConnectionHandler; handleFiles delegates to it, so it must exist before a TLS
     * socket exchange.
     */
    private SecPkiServerCertVerifier connectionHandler;
    
    /**
     * True when the configured data format equals soap, ignoring case; it is consulted only when
     * serializedFormat is false.
     */
    private boolean soapFormat;
    
    /** Serialized Java objects are sent over HTTPS. */
    private boolean serializedFormat;

    /**
     * Server addresses in failover order; every index used by the send methods refers into this
     * array.
     */
    private TCPHostPort[] hosts;

    /**
     * Read at construction and again on each send for the TLS version limits and the JDK URL
     * connection flag.
     */
    private SecPkiApiOptions options;
    
    /**
     * Passed unchanged to the SecPkiServerCertVerifier built in initConnectionHandler.
     */
    private JarArchive clientContext;

    private double randomStart;
    
    /**
     * Reads the data format and load-balancing settings once and logs them; the host list and the
     * certificate handler are set up afterwards through setHosts and initConnectionHandler.
     */
    protected AbstractSecPkiClient(SecPkiApiOptions opts, JarArchive context, TlsSessionCacheHolder tlsProvider)
    {
        options = opts;
        clientContext = context;
        
        tlsContextProvider = tlsProvider;

        // A null format leaves both flags false, which selects gzip-serialized objects written
        // straight to a TLS socket.
        String dataFormatSecAppServer = opts.getSecAppServerDataFormat();
        if (dataFormatSecAppServer != null)
        {
            soapFormat = dataFormatSecAppServer.equalsIgnoreCase("soap");
            // The two comparisons test different strings, so at most one flag becomes true.
            serializedFormat = dataFormatSecAppServer.equalsIgnoreCase("application/java-serialized-object");
        }
        
        if (orgShortName == null)
        {
            orgShortName = opts.getOrgShortName();
        }

        roundRobin = opts.isLoadbalancingRoundRobin();
        // A wait of 0 disables the reconnect check in sendWithFailover.
        reconnectWaitSeconds = opts.getLoadbalancingWaitBeforeNewContact();
        reassignFailed = opts.isLoadbalancingReassignFailedSignRequests();

        Logger.logInfo("Data format to SecPKI = " + (serializedFormat ? "serialized Java objects over HTTPS" : 
            (soapFormat ? "SOAP" : "serialized Java objects over TLS")));
        Logger.logInfo("Use round robin = " + roundRobin);
        Logger.logInfo("Wait for server to reconnect = " + reconnectWaitSeconds + "s.");
        if (reassignFailed)
        {
            Logger.logInfo("Reassign failed requests = true"); 
        }

        // randomize the initial start
        randomStart = Math.random();
    }

    /**
     * Builds the certificate handler from this client, the options and the context; call it before
     * any send that opens a TLS socket, since handleFiles dereferences the handler.
     */
    protected void initConnectionHandler()
    {
        connectionHandler = new SecPkiServerCertVerifier(this, options, clientContext);
    }
    
    /**
     * Stores the hosts and derives serverCount from them, 0 for null. For example, a single host
     * with round robin enabled turns round robin off with a warning, because selection would
     * always yield the same index.
     */
    protected void setHosts(TCPHostPort[] servers)
    {
        this.hosts = servers;
        serverCount = servers == null ? 0 : servers.length;
        if (this.roundRobin && serverCount < 2)
        {
            this.roundRobin = false;
            Logger.logWarning("Round robin requires the configuration of more than one SecPKIServer. Only " +
                serverCount + " servers are configured for this client. Load balancing is switched off.");
        }

        // Allocated only for a positive wait, with one zeroed entry per host, so earlier failure
        // times are discarded whenever the host list is replaced.
        if (this.reconnectWaitSeconds > 0)
        {
            this.lastConnectAttempt = new long[serverCount];
        }
    }

    /**
     * Try to send the request to some SecPKIServer. If multiple servers are
     * configured and round robin is not used the next server is take until we
     * have reached the end of the list. If a server could not be contacted the
     * next server is tried.
     * 
     * @param pkiRequest The request
     * @param validateServerCertificate Passed on to the TLS connection.
     * @return The associated response.
     */
    protected Serializable sendWithFailover(SecPKIRequest pkiRequest, boolean validateServerCertificate)
    throws StatusException
    {
        // Reads the array length directly, so setHosts must have been called with a non-null
        // array; this local shadows the serverCount field.
        int serverCount = this.hosts.length; 

        // filter for failed servers if round robin is used
        boolean[] serversAvailable = null;
        // Availability is tracked per call: a server that failed or was skipped in this call is
        // not picked again, while later calls start with every server available.
        if (this.roundRobin)
        {
            serversAvailable = new boolean[serverCount];
            Arrays.fill(serversAvailable, true);
        }

        // With no hosts the loop never runs and the method goes straight to the final
        // StatusException.
        boolean continueSend = serverCount > 0;
        int current = 0;
        // Remembers where this call's round robin search began, so a full wrap-around can be
        // detected.
        int firstICMSIndex = this.nextServerIndex;
        Exception sendException = null;
    
        while (continueSend)
        {
            // determine the failover server to be used
            if (this.roundRobin)
            {
                // take the next server in the list
                current = this.nextServerIndex;
        
                // Walks forward from the pointer past unavailable servers. For example, with three
                // hosts and the pointer at 1, servers 1, 2 and 0 are tried and marked in turn. On
                // the fourth pass the walk goes 1, 2, 0, back to 1, hits the start index and sets
                // current to -1, which ends the loop.
                while (0 <= current && !serversAvailable[current])
                {
                    // search an available server behind the last used
                    current = (current + 1) % serverCount;
        
                    // no server available
                    if (current == firstICMSIndex)
                    {
                        current = -1;
                    }
                }
        
                // we found a server or no one
                if (current >= 0)
                {
                    // Advances the shared pointer past the chosen server before sending, so the
                    // next request starts one further along whether or not this send succeeds.
                    this.nextServerIndex = (current + 1) % serverCount;
                }
            }
    
            // we continue, if a server is found
            continueSend = 0 <= current && current < serverCount;
    
            // In list order mode current simply counts 0, 1, 2 and so on, and the loop ends once
            // it equals the host count.
            if (continueSend)
            {
                Logger.logInfo("SecPKIApi" + ": Request is sent to server " + current + ": " +
                    (hosts[current] != null ? hosts[current].toString() : "null"));
    
                // A successful send returns at once. The wait check works in milliseconds: with a
                // 30 second wait and a failure 10000 ms ago, 30000 < 10000 is false, so the server
                // is skipped and only a warning is logged.
                try
                {
                    // connect unless the server failed within the reconnect wait time
                    if (this.reconnectWaitSeconds == 0 ||
                        this.reconnectWaitSeconds * 1000 < System.currentTimeMillis() -
                            this.lastConnectAttempt[current])
                    {
                        // send the request
                        return sendToServer(pkiRequest, validateServerCertificate, current);
                    }
                    // A skipped server is then treated like a failed one, but its failure time is
                    // not renewed and no exception is recorded.
                    Logger
                        .logWarning("Not trying to reconnect to server " + current + ", since " +
                            reconnectWaitSeconds + " s have not yet passed since last attempt.");
                }
                catch (Exception e)
                {
                    // Only the last exception is kept; its message is appended to the final error.
                    sendException = e;
                    if (this.reconnectWaitSeconds > 0)
                    {
                        // Starts the wait window for this server, which also affects later
                        // requests.
                        this.lastConnectAttempt[current] = System.currentTimeMillis();
                    }
                    Logger.logError("Request could not be sent to server " + current);
                }

                // Marking the server unavailable lets the search above move on; in list mode,
                // incrementing current does the same.
                if (this.roundRobin)
                {
                    serversAvailable[current] = false;
                }
                else
                {
                    // current is incremented if all servers shall be used
                    current++;
                }
            }
        }

        // Reached only when every candidate failed or was skipped; when all were skipped, the
        // message carries no exception text.
        String errorMessage = MessageCatalog.getMessage(95000000);
        if (null != sendException)
        {
            errorMessage += " " + sendException.getMessage();
        }
        throw new StatusException(errorMessage);
    
    }

    /**
     * Calls the servers send method and wraps all the exceptions.
     * 
     * @param pkiRequest The request
     * @return The associated response.
     */
    private final Serializable sendToServer(SecPKIRequest pkiRequest, boolean validateServerCertificate, int current)
        throws StatusException
    {
        // The bounds check turns a bad index into a StatusException that has the index and the
        // host count as placeholders.
        int serverCount = this.hosts.length;
        if (current < 0 || current >= serverCount)
        {
            String[] messagePlaceHolders = {
                "" + current, "" + serverCount};
            throw new StatusException(MessageCatalog.getMessage(95000001,
                messagePlaceHolders));
        }
    
        try
        {
            // Every exception from the exchange, StatusException included, is rewrapped below with
            // the host details, and the cause's message is appended.
            return sendOverTls(hosts[current].getHostName(), hosts[current].getPort(), pkiRequest,
                validateServerCertificate);
        }
        catch (Exception e)
        {
            // A null host name appears as an empty string in the message.
            String hostname = (this.hosts[current].getHostName() == null) ? "" : this.hosts[current]
                .getHostName();
            String protocol = "TLS";
            String[] messagePlaceHolders = {
                protocol, "" + current, "" + serverCount, hostname, "" + this.hosts[current].getPort()};
            throw new StatusException(MessageCatalog.getMessage(95000002, messagePlaceHolders) +
                e.getMessage(), e);
        }
    }

    /**
     * Runs the verifier on the peer chain first; the server certificate is recorded only if that
     * returns normally, and the chain must hold at least one certificate.
     */
    @Override
    public void handleFiles(X509CertImpl[] peerCertificateChain, String commonName)
        throws IOException
    {
        this.connectionHandler.handleFiles(peerCertificateChain, commonName);
        this.serverCertificate = peerCertificateChain[0];
    }
    
    /**
     * Null until an exchange or handleFiles has recorded a certificate.
     */
    public X509CertImpl getServerCertificate()
    {
        return serverCertificate;
    }

    /**
     * Sends the request to some SecPKIServer. If reassigning failed sign requests is
     * configured, a failed sign request is sent again to the following servers in turn.
     * 
     * @param secPkiRequest The request
     * @param validateServerCertificate Passed on to the TLS connection.
     * @return The associated response.
     */
    protected Serializable sendWithRetry(SecPKIRequest secPkiRequest, boolean validateServerCertificate)
    throws StatusException
    {
        Serializable result = null;
        // -1 marks the first attempt through sendWithFailover; values from 0 up are host indexes
        // used for reassignment.
        int index = -1;

        boolean failed = true;
        boolean reassign = false;
        SignRequest reassignRequest = null;

        // The copy is taken before the first send because sendOverTls may set the org short name
        // on the request it is given; the signature array is cloned separately so the copy holds
        // its own array.
        if (this.reassignFailed && secPkiRequest instanceof SignRequest)
        {
            reassign = true;
            reassignRequest = ((SignRequest)secPkiRequest).copy();
            reassignRequest.setDocumentSigs(
                ((SignRequest)secPkiRequest).getDocumentSigs().clone());
        }

        while (failed)
        {
            failed = false;
            try
            {
                if (index < 0)
                {
                    result = sendWithFailover(secPkiRequest, validateServerCertificate);
                }
                else
                {
                    // Each retry sends a fresh copy of the stored one, so whatever a send writes
                    // into its request never reaches the next retry.
                    final SignRequest newRequest = reassignRequest.copy();
                    newRequest.setDocumentSigs(
                        reassignRequest.getDocumentSigs().clone());
                    result = sendToServer(newRequest, validateServerCertificate, index);
                }
            }
            catch (StatusException e)
            {
                // For example, with two hosts and reassignment on, the failover attempt fails and
                // then index 0 and index 1 are tried directly. A failure at index 1 makes index 2
                // equal serverCount, so the exception is rethrown.
                index++;
                // Reassignment applies only to a SignRequest when reassignFailed is set; any other
                // request is logged and rethrown after the first failure.
                if (reassign && index < serverCount)
                {
                    failed = true;
                    Logger.logWarning(" Request failed: " + e + " Reassigning request to server "
                        + index);
                }
                else if (reassign)
                {
                    Logger.logWarning(" Request failed: " + e + " No server left to reassigning request.");
                    throw e;
                }
                else
                {
                    Logger.logException(e);
                    throw e;
                }
            }
        }

        return result;
    }

    /**
     * Performs one exchange with the given host and port. It returns the deserialized response, or
     * a SecPKIResponse carried in a SOAP fault. An IOException from any path becomes a
     * StatusException.
     */
    private final Serializable sendOverTls(String hostName, int port, SecPKIRequest pkiRequest, 
        boolean validateServerCertificate)
        throws StatusException, TlsAlertException
    {
        final String host = hostName;
        String urlStringSoap = null;
        try 
        {
            // set the default org short name on requests that carry none
            if (null != pkiRequest)
            {
                // A request's own org short name wins over the default, and the warning is logged
                // only when a default exists; a null request skips this step and is serialized as
                // is.
                String requestOrgShortName = pkiRequest.getOrgShortName();
                if (null != requestOrgShortName)
                {
                    if (null != this.orgShortName)
                    {
                        Logger.logWarning("Overwriting the default org short name \"" + 
                                this.orgShortName + "\" with the org short name \"" + 
                                requestOrgShortName + "\" found in the current request.");
                    }
                }
                else
                {
                    pkiRequest.setOrgShortName(this.orgShortName);
                }
            }
            if (null != pkiRequest)
            {
                String customerRequestId = pkiRequest.getCustomerRequestId();
                if (null != customerRequestId)
                {
                    Logger.logInfo("Costumer Request ID: " + customerRequestId);
                }
            }
            // The gzip-serialized bytes are built for every format but used only by the HTTPS and
            // direct socket paths; the SOAP path builds its own request from the object.
            byte[] pkiRequestContent = SoapRequestUtils.gzipSerialize(pkiRequest);
            
            // HTTPS path: the request is posted to /SecPkiApi, and the reply is gunzipped and
            // deserialized either from a stream or from the whole body, depending on the response
            // type.
            if (this.serializedFormat)
            {
                String requestContentType = "application/java-serialized-object";
                String urlString = "https://" + host + ":" + port + "/SecPkiApi";

                Map<String,String> headers = new HashMap<String,String>();
                headers.put("Accept", "application/java-serialized-object");
                HttpResponse response = HttpRequest.httpRequest(
                    urlString, "POST", headers, pkiRequestContent, requestContentType,
                    true, this.options.isUseJdkUrlConnection(),
                    this.tlsContextProvider.getSessionCache(),
                    this.options.getTlsMinVersionMinor(), this.options.getTlsMaxVersionMinor(), this, false);

                if (response instanceof StreamFileContent)
                {
                    InputStream is = ((StreamFileContent)response).getStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    return (Serializable) SoapRequestUtils.gunzipDeserializeStream(bis);
                }
                else
                {
                    return (Serializable) SoapRequestUtils.gunzipDeserialize(response.getBody());
                }
            }
            else
            {
                // determine the maximum TLS version to be used
                int maxTlsVersionMinor = this.options.getTlsMaxVersionMinor();
                
                // let the subclass limit a maximum TLS version above 1.2
                if (validateServerCertificate && maxTlsVersionMinor > 3)
                {
                    // Only the maximum is handed to the subclass; the minimum always comes from
                    // the options, and without certificate validation the configured maximum is
                    // used unchanged.
                    maxTlsVersionMinor = adjustTlsMinorVersion(maxTlsVersionMinor);
                }
                
                TlsSocket tlsSocket = null;
                
                try
                {
                    tlsSocket = new TlsSocket(this.tlsContextProvider.getSessionCache(),
                        this.options.getTlsMinVersionMinor(), maxTlsVersionMinor, 
                        host, port, validateServerCertificate, host, this.timeout);
                    tlsSocket.setKeepAlive(true);
        
                    // The chain is read from the socket before handleFiles runs, so
                    // serverCertificate is set even if the handler throws.
                    this.serverCertificate = tlsSocket.getPeerCertificates()[0];
                    
                    // Passes the host as the commonName argument of the verifier.
                    handleFiles(tlsSocket.getPeerCertificates(), host);
                    
                    // SOAP path: sends an HTTP request for /SOAP over the open socket and maps the
                    // XML reply back to a Java object.
                    if (this.soapFormat)
                    {
                        urlStringSoap = "https://" + host + ":" + port + "/SOAP";
                        byte[] httpRequestBytes = SoapRequestUtils.buildSecPkiRequest(pkiRequest, urlStringSoap);
                    
                        OutputStream out = tlsSocket.getOutputStream();
                        out.write(httpRequestBytes);

                        InputStream in = tlsSocket.getInputStream();
                        HttpStatusResponse responseStatus = new HttpStatusResponse(in);
                        
                        // A non-200 status is only logged; the body is still parsed, so a SOAP
                        // fault sent with an error status still becomes a result or an exception.
                        if (! (responseStatus.getStatusCode() == 200))
                        {
                            Logger.logWarning("SOAP request failed: " + responseStatus.getReasonPhrase());
                        }
                        
                        long length = responseStatus.getContentLength();
                        ByteArrayOutputStream responseBodyStream;
                        
                        // Without a positive Content-Length the body is read until the stream
                        // ends; otherwise exactly that many bytes are copied, and the length is
                        // cast to int for the buffer size.
                        if (length <= 0)
                        {
                            responseBodyStream = new ByteArrayOutputStream();
                            StreamUtils.copy(in, responseBodyStream);
                        }
                        else
                        {
                            responseBodyStream = new ByteArrayOutputStream((int) length);
                            StreamUtils.copyBytes(in, responseBodyStream, length);
                        }
                        byte[] response = responseBodyStream.toByteArray();
                        
                        if (response == null)
                        {
                            throw new StatusException(MessageCatalog.getMessage(95000008,
                                urlStringSoap));
                        }
                    
                        // parse the XML response
                        XmlElement xmlEnvelope = null;
                        XmlElement xmlBody;
                        try
                        {
                            xmlEnvelope = XmlParser.parse(response);
                            if (null == xmlEnvelope)
                            {
                                throw new StatusException(MessageCatalog.getMessage(95000009));
                            }
                
                            xmlBody = xmlEnvelope.getChild("Body");
                            if (null == xmlBody)
                            {
                                throw new StatusException(MessageCatalog.getMessage(95000010));
                            }
                
                            // handle SoapFault
                            // no exception is thrown if this node is missing
                            XmlElement xmlFault = xmlBody.getChild("Fault");
                            // A fault is either returned as a SecPKIResponse found in its detail
                            // or thrown as a StatusException; it never falls through to the normal
                            // result parsing below.
                            if (null != xmlFault)
                            {
                                // get the SOAP fault code and message to identify the actual exception
                                StringBuilder faultMessageBuilder = new StringBuilder();
                                Integer faultCode = null;
                                
                                // no exception is thrown if this node is missing
                                XmlElement xmlFaultCode = xmlFault.getChild("faultcode");
                                
                                if (null != xmlFaultCode)
                                {
                                    // The fault code text goes into the message whether or not it
                                    // parses as an integer; only a numeric code is attached to the
                                    // thrown StatusException.
                                    faultMessageBuilder.append(xmlFaultCode.getText());
                                    try
                                    {
                                        faultCode = Integer.valueOf(xmlFaultCode.getText());
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        Logger.logError("Status code is no integer: " + xmlFaultCode.getText());
                                    }
                                }
                                
                                // try to get the faults details
                                // no exception is thrown if this node is missing
                                XmlElement xmlFaultDetail = xmlFault.getChild("detail");
                                if (null != xmlFaultDetail)
                                {
                                    // the detail wraps the SecPKI response object in one more element
                                    XmlElement xmlFaultDetail2 = null;
                                    XmlElement xmlFaultDetail3 = null;
                                    
                                    try
                                    {
                                        // The response element is reached by two getChild(null)
                                        // calls below detail; a ParseException at either level is
                                        // logged, and the generic fault is thrown instead.
                                        xmlFaultDetail2 = xmlFaultDetail.getChild((String) null);
                                    }
                                    catch (ParseException e)
                                    {
                                        Logger.logWarning("Could not get the SecPKI response object within the SOAP fault's detail: "
                                            + e.getMessage());
                                        Logger.logException(e);
                                    }
                                    
                                    if (null != xmlFaultDetail2)
                                    {
                                        // unwrap the SOAP fault object in the detail
                                        try
                                        {
                                            xmlFaultDetail3 = xmlFaultDetail2.getChild((String) null);
                                        }
                                        catch (ParseException e)
                                        {
                                            Logger.logWarning("Could not get the unwrapped SecPKI response object within the SOAP fault: "
                                                + e.getMessage());
                                            Logger.logException(e);
                                        }
                                        
                                        if (null != xmlFaultDetail3)
                                        {
                                            // The element's class name is loaded with
                                            // Class.forName and filled in by fromSoapElement; a
                                            // failure is logged and leads to the generic fault, as
                                            // does an object that is not a SecPKIResponse.
                                            String faultObjectQualifiedClassname = xmlFaultDetail3.getClassName();
                                            Serializable faultObject = null;
                                            try
                                            {
                                                faultObject = SoapRequestUtils.fromSoapElement(Class
                                                    .forName(faultObjectQualifiedClassname), xmlFaultDetail3);
                                            }
                                            catch (Exception e)
                                            {
                                                Logger.logWarning(MessageCatalog.getMessage(
                                                    95000016, faultObjectQualifiedClassname) + e);
                                                Logger.logException(e);
                                            }
                                            
                                            if (faultObject instanceof SecPKIResponse)
                                            {
                                                SecPKIResponse pkiResponse = (SecPKIResponse) faultObject;
                                                // For example, a fault code of 12 with a response
                                                // status of 12 returns the response as the normal
                                                // result, while a status of 13 throws; without a
                                                // numeric fault code the response is returned as is.
                                                if (null != faultCode && pkiResponse.getStatusCode() != faultCode.intValue())
                                                {
                                                    throw new StatusException("SOAP fault code " + faultCode + " differs from the contained SecPKI response status " +
                                                        pkiResponse.getStatusCode());
                                                }
                                                return faultObject;
                                            }
                                        }
                                    }
                                }
                                
                                // throw a generic SOAP fault
                                // get the fault string first
                                // no exception is thrown if this node is missing
                                XmlElement xmlFaultString = xmlFault.getChild("faultstring");
                                if (null != xmlFaultString)
                                {
                                    // Code and fault string are appended with no separator, so
                                    // code 12 and text abc become 12abc after the catalog message.
                                    faultMessageBuilder.append(xmlFaultString.getText());
                                }
                                
                                if (null != faultCode)
                                {
                                    throw new StatusException(faultCode.intValue(),
                                        MessageCatalog.getMessage(95000012) + faultMessageBuilder);
                                }
                                else
                                {
                                    throw new StatusException(MessageCatalog.getMessage(95000012) + faultMessageBuilder);
                                }
                            }
                        }
                        catch (ParseException e)
                        {
                            Logger.logException(e);
                            throw new StatusException(MessageCatalog.getMessage(95000013) + e);
                        }
                        
                        // get the XML result node
                        XmlElement xmlResult = null;
                        XmlElement xmlResponse = null;
                        try
                        {
                            // Normal reply: Body holds a result element, which holds the response
                            // element whose class name drives deserialization.
                            xmlResult = xmlBody.getChild((String) null);
                        }
                        catch (ParseException e)
                        {
                            Logger.logException(e);
                            throw new StatusException(MessageCatalog.getMessage(95000014,
                                "") + e);
                        }
                        
                        if (null == xmlResult)
                        {
                            throw new StatusException(MessageCatalog.getMessage(95000015, "result"));
                        }
                        else
                        {
                            // get the XML response node
                            try
                            {
                                xmlResponse = xmlResult.getChild((String) null);
                            }
                            catch (ParseException e)
                            {
                                Logger.logException(e);
                                throw new StatusException(MessageCatalog.getMessage(95000014,
                                    " object") + e);
                            }
                
                            if (null == xmlResponse)
                            {
                                throw new StatusException(MessageCatalog.getMessage(95000015, "response"));
                            }
                            else
                            {
                                String responseObjectQualifiedClassname = xmlResponse.getClassName();
                                Serializable responseObject = null;
                                try
                                {
                                    responseObject = SoapRequestUtils.fromSoapElement(Class
                                        .forName(responseObjectQualifiedClassname), xmlResponse);
                                }
                                catch (Exception e)
                                {
                                    Logger.logException(e);
                                    throw new StatusException(MessageCatalog.getMessage(95000016,
                                        responseObjectQualifiedClassname) + e);
                                }
                                
                                if (null == responseObject)
                                {
                                    throw new StatusException(MessageCatalog.getMessage(95000017));
                                }
                                else
                                {
                                    return responseObject;
                                }
                            }
                        }
                    }
                    else // direct contact to SecPKIServer
                    {
                        // Direct path: the gzip bytes are written and flushed, and the reply is
                        // read back from the same socket as one gzip-serialized object.
                        OutputStream out = tlsSocket.getOutputStream();
                        out.write(pkiRequestContent);
                        out.flush();
                        
                        InputStream in = tlsSocket.getInputStream();
                        BufferedInputStream bufIn = new BufferedInputStream(in);
                        return (Serializable) SoapRequestUtils.gunzipDeserializeStream(bufIn);
                    }
                }
                finally 
                {
                    // Closing happens on every path, including returns from inside the SOAP
                    // parsing; a close failure is only logged, so it cannot replace the result or
                    // the original exception.
                    try
                    {
                        if (null != tlsSocket)
                        {
                            tlsSocket.close();
                        }
                    }
                    catch (Exception e1)
                    {
                        Logger.logException(e1, "close");
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Any IOException from serialization, HTTP, socket I/O or stream copying ends here;
            // other exceptions propagate to sendToServer.
            Logger.logException(e);
            throw new StatusException(MessageCatalog.getMessage(95000018)
                + e);
        } 
    }

    /**
     * Counts the current host array directly rather than the serverCount field; both agree after
     * setHosts.
     */
    public int getServerCount()
    {
        return this.hosts == null ? 0 : this.hosts.length;
    } 
    
    /**
     * Null when no hosts are set or the array is empty.
     */
    public TCPHostPort getFirstHost()
    {
        return this.hosts == null ? null : (this.hosts.length < 1 ? null : this.hosts[0]);
    } 

    /**
     * Sets the organizational short name for this client. It is set on every
     * {@link SecPKIRequest} sent with this client that carries no orgShortName.
     * 
     * @param orgShortName The orgShortName to be set. May be null in which case 
     * no setting is done for a request.
     */
    public void setOrgShortName(String orgShortName)
    {
        // The field is read at every send, so a change applies to requests sent afterwards and
        // replaces the default from the options.
        this.orgShortName = orgShortName;
    }
    
    /**
     * @return The organizational short name for this client.
     * @see #setOrgShortName(String)
     */
    public String getOrgShortName()
    {
        return this.orgShortName;
    }

    /**
     * Called by sendOverTls only when the server certificate is validated and the configured
     * maximum minor version exceeds 3; the return value becomes the maximum passed to TlsSocket.
     */
    protected abstract int adjustTlsMinorVersion(int maxTlsVersionMinor);

    /**
     * Readiness here is just the options' proxy-maintain-system-properties flag; no host or
     * connection state is consulted.
     */
    public boolean isReady()
    {
        return this.options.isProxyMaintainSystemProperties();
    }
    
}
