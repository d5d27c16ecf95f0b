package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * This is the base class for all request handlers working on HTTP (HTTPS) requests.
 */
public class HttpRequestHandler implements Encodings
{
    /**
     * this is the connection serving this handler.
     */
    private ServerConnection connection;

    /**
     * this is the parsed HTTP request of this handler.
     */
    protected HttpRequest3 request;

    /**
     * this is the ID of the request's origin that is extracted from HTTP requests.
     */
    protected Long originId;

    /**
     * this object contains the parsed HTTP request path.
     */
    protected RequestPath requestPath;

    /**
     * this is the type of request to be chosen from:
     * 0 = HTML
     * 1 = JSON
     * 2 = XML
     * 4 = SOAP
     * 5 = plain text
     * 6 = GZIP
     * 7 = java object / binary data
     */
    protected int requestType = -1;

    /**
     * this indicates that the {@link #close()} method has already been executed.
     */
    private boolean closed;

    /**
     * this member stores the starting time of the request in order to log the duration of the request in {@link
     * #logRequestEnd()}.
     */
    protected long startTime;

    /**
     * the time of the request's creation.
     */
    private final long createdTime;

    /**
     * This member stores the extracted well-known parameters from the request.
     */
    protected Map<String, Object> parameters;

    /**
     * default constructor.
     *
     * @param connection the connection is needed to know the remote party.
     */
    public HttpRequestHandler(ServerConnection connection)
    {
        this.connection = connection;
        createdTime = System.currentTimeMillis();
    }

    /**
     * Binds a handler that was created before its connection was known to that connection.
     *
     * @param connection the connection serving this handler.
     */
    protected void setConnection(ServerConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Marks this handler as closed.
     */
    public void close()
    {
        // Only the flag changes and the connection stays open, but isClosed() and getWebServer()
        // react to it from now on.
        closed = true;
    }

    /**
     * Reads the request header line by line.
     *
     * @param stream the stream to read the request from.
     * @throws IOException     when reading from the stream failed.
     * @throws StatusException when reading body infos from header or body failed.
     */
    protected void readRequest(InputStream stream) throws IOException, StatusException
    {
        request = new HttpRequest3(stream);
        // The origin is looked up from the host name before the path is decoded, so originId is
        // set even when decoding fails below.
        originId = OrgConfigDao.getOrgIdByHostname(request.getHostname());

        // decode the requested ressource path
        try
        {
            // A path that cannot be decoded leaves this method as an IOException, with the
            // original exception as its cause.
            requestPath = new RequestPath(request);
        }
        catch (IllegalArgumentException ex)
        {
            // abort the handling of the request
            throw new IOException("Cannot decode path in url "
                    + request.getRequestUri(), ex);
        }

        Logger.logVerbose("HTTP requested path: " + StringUtils.truncate(request.getRequestUri(), 2048));
        Logger.logVerbose("HTTP client User-Agent: " + StringUtils.truncate(request.getUserAgent(), 2048));

        if (request.hasAuthorization())
        {
            String authUsername = request.getAuthUsername();

            Logger.logVerbose("HTTP auth: " + request.getAuthType()
                + (authUsername == null ? "" : " for user '" + request.getAuthUsername() + "'"));
        }
        else
        {
            Logger.logVerbose("HTTP no auth in header");
        }

        // The body is read only after the header fields above have been used; subclasses may
        // override readBody.
        readBody(request, stream);

        // Headers and parameters are traced only when request dumping is enabled, and only after
        // the body has been read.
        if (AppContext.getInstance().getServerOptions().isDumpRequests())
        {
            logHeaders();
            logParameters();
        }
    }

    /**
     * Logs all parameters of the current request.
     */
    private final void logParameters()
    {
        Logger.logTrace("Request parameters (begin):");

        for (String paramName : request.getParameterNames())
        {
            Object val = request.getParameterValue(paramName);
            Logger.logTrace(paramName + ": " + val);
        }

        Logger.logTrace("Request parameters (end)");
    }

    /**
     * Logs all header lines of the current request.
     */
    private final void logHeaders()
    {
        if (request.hasHeaderLines())
        {
            Logger.logTrace("Request header lines (begin):");

            String[] lines = request.getHeaderLines();

            for (String line : lines)
            {
                Logger.logTrace(line);
            }

            Logger.logTrace("Request header lines (end)");
        }
    }

    /**
     * this method checks if the entire body is already read and if not it is being read from the connection.
     *
     * @param request      the request to send the commands to.
     * @param inputChannel the connection on which the body can be read.
     * @throws IOException     when reading of the input channel failed.
     * @throws StatusException when reading body infos from header or body failed.
     */
    protected void readBody(HttpRequest3 request, InputStream inputChannel) throws IOException, StatusException
    {
        // Without header lines and without a streamed body, nothing is consumed from the stream.
        if (request.hasHeaderLines() || request.isBodyStreamed())
        {
            request.readBody(inputChannel);
        }
    }

    /**
     * getter
     *
     * @return the parsed request
     */
    public HttpRequest3 getRequest()
    {
        return request;
    }

    /**
     * this method creates a MobileUserAgentCheck object to extract the client's info such as mobile device or not.
     *
     * @return the client info built from the user agent
     */
    public MobileUserAgentCheck getClientInfo()
    {
        // A new check object is built from the user agent on every call.
        return new MobileUserAgentCheck(request.getUserAgent());
    }

    /**
     * getter
     *
     * @return a wrapper object for the requested path.
     */
    public RequestPath getPath()
    {
        return requestPath;
    }

    /**
     * @return the request, whose parameters the pages read (see {@link HttpRequest3#getCachedMap(String)})
     */
    public HttpRequest3 getRequestSession()
    {
        return getRequest();
    }

    /**
     * @return the requested path, whose segments give the path parameters by name
     */
    public RequestPath getPathParams()
    {
        return getPath();
    }

    /**
     * this method extracts all client-provided parameters into a map. Parameters can come within a JSON string or HTTP
     * POST parameters.
     *
     * @return a map containing all extracted parameters.
     */
    public Map<String, Object> getParameters()
    {
        // The map is built once and cached, so later changes to the request are not reflected.
        if (null != parameters)
        {
            return parameters;
        }

        HttpRequest3 request = getRequest();
        JsonObject json = request.getJsonObject();

        // A JSON body replaces the form parameters entirely; the two sources are never merged.
        if (null != json)
        {
            parameters = json.toMap();
        }
        else
        {
            parameters = request.getParameterMap(null);
        }

        return parameters;
    }

    /**
     * Builds a ETag string based on the file name, last modified information and the content length.
     *
     * @param reply the HTTP reply holding the file.
     * @return the ETag description
     */
    private static String buildEtag(HttpResponse reply)
    {
        if (null == reply.getFileName())
        {
            return null;
        }

        // ETag layout: hex of the file name hash, hex of the last modified time, then hex of the
        // content length. For example, modified time 4096 and length 255 give "<hash>-1000-ff".
        // Without a modification time the middle part is dropped.
        String fileIdentity = Long.toHexString(Math.abs(reply.getFileName().hashCode()));
        Long modifiedTime = reply.getLastModified();

        if (null != modifiedTime)
        {
            return fileIdentity + '-' + Long.toHexString(modifiedTime)
                    + '-' + Long.toHexString(reply.getContentLength());
        }

        return fileIdentity + '-' + Long.toHexString(reply.getContentLength());
    }

    /**
     * Gets the address of the remote client the request came from. It is possible that the client address header
     * contains the real client address due to a reverse proxy or load balancer in front of the application server.
     *
     * @return returns the remote address of the client the request came from.
     */
    public final InetAddress getClientAddress()
    {
        // read the address from the request header
        final String[] forwardeds = getRequest().getForwardedFor();

        if (null != forwardeds)
        {
            Logger.logVerbose("Request contains X-Forwarded-For header: " + Arrays
                .toString(forwardeds));
        }

        // Only a single X-Forwarded-For entry is used as the client address. With several entries
        // a warning is logged and the socket address is used instead.
        if (forwardeds != null && forwardeds.length > 0)
        {
            if (forwardeds.length > 1)
            {
                Logger.logWarning("The HTTP request contains an X-Forwarded-For header with more than one address.");
            }
            else
            {
                try
                {
                    return InetAddress.getByName(stripPort(forwardeds[0]));
                }
                catch (UnknownHostException ex)
                {
                    // A value that cannot be parsed falls through to the socket address instead of
                    // failing the request.
                    Logger.logWarning("The HTTP request contains an X-Forwarded-For "
                            + "header with an invalid address '" + forwardeds[0] + "': " + ex
                            .getMessage());
                    Logger.logException(ex);
                }
            }
        }

        // This is also reached when the header had more than one entry.
        Logger.logVerbose("X-Forwarded-For header not read from request. " + "Using client address.");

        return getRemoteAddress();
    }

    /**
     * Cuts off the port of an address from an X-Forwarded-For header. An IPv6 address in brackets keeps
     * everything up to the closing bracket; otherwise the part after a single colon is cut off, while an
     * IPv6 address without brackets, which has several colons, is kept whole.
     *
     * @param address the address, possibly with a port.
     * @return the address without the port.
     */
    protected static String stripPort(String address)
    {
        int ix = address.indexOf(']');

        if (ix > 0)
        {
            return address.substring(0, ix + 1);
        }

        ix = address.indexOf(':');

        if (ix > 0 && address.indexOf(':', ix + 1) < 0)
        {
            return address.substring(0, ix);
        }

        return address;
    }

    /**
     * Gets the remote address of the socket connection which usually may be the address of a reverse proxy or load
     * balancer of the ip address of the client. You shouldn't use this method to get the client address but {@link
     * #getClientAddress()} instead.
     *
     * @return the address if the underlying connection is still open.
     * @see #getClientAddress()
     */
    protected InetAddress getRemoteAddress()
    {
        ServerConnection connection = getConnection();

        // connection is final, so it is null only when the handler was built without one.
        if (connection == null)
        {
            Logger.logWarning("Underlying webserver connection was already closed. Cannot get client address.");
            return null;
        }
        else
        {
            return connection.getRemoteAddress();
        }
    }

    /**
     * Gets the local address this in-coming request hits.
     *
     * @return the local address or null if the underlying connection is closed.
     */
    protected InetAddress getLocalAddress()
    {
        ServerConnection connection = getConnection();

        if (connection == null)
        {
            Logger.logWarning("Underlying webserver connection was already closed. Cannot get local address.");
            return null;
        }
        else
        {
            return connection.getLocalAddress();
        }
    }

    // serves the requested path depending on the body type of the request
    protected void dispatchRequest()
    {
        String requestedPath = requestPath.getPath();

        // Directory paths are refused with 403 before the body type is examined.
        if (requestedPath.endsWith("/"))
        {
            Logger.logInfo("Requested file '" + requestedPath
                    + "' is a path which cannot be requested directly.");

            sendError(HttpURLConnection.HTTP_FORBIDDEN, requestedPath, false);

            return;
        }

        // Body types 1, 3 and 4 refuse script extensions with 403, and type 2 skips that check.
        // Any other body type, including 5, 6 and 7, is answered with 400.
        switch (request.getBodyType())
        {
            case 1:
                serveFileChecked(requestedPath);
                break;

            case 2:
                serveFile(requestedPath);
                break;

            case 3:
            case 4:
                serveFileWithScriptCheck(requestedPath);
                break;

            default:
                Logger.logError("BAD_REQUEST 400");
                sendError(HttpURLConnection.HTTP_BAD_REQUEST, "bad request: " + HttpURLConnection.HTTP_BAD_REQUEST, true);
                break;
        }
    }

    /**
     * this method checks if the requested file has a script extension. Scripts are refused with an error, other
     * resources are served.
     *
     * @param requestedResource the requested resource to check.
     */
    protected void serveFileWithScriptCheck(String requestedResource)
    {
        if (PathUtils.hasScriptExtension(requestedResource))
        {
            sendError(HttpURLConnection.HTTP_FORBIDDEN, "requesting scripts are not allowed.", true);
        }
        else
        {
            serveResource(requestedResource);
        }
    }

    /**
     * this method checks the parameters and forces to redirect to a given URL.
     *
     * @param redirectUrl   the URL to redirect to.
     * @param redirectCode  the HTTP response code 3xx to send.
     * @param cookiesToSend a list of cookies which should be sent but can also be an empty list.
     */
    public void sendRedirect(final String redirectUrl, int redirectCode, List<Cookie> cookiesToSend)
    {
        String status = null;

        // Only 301, 303 and 307 are sent as given. Any other code, including 302 and 308, is sent
        // as "302 Found".
        switch (redirectCode)
        {
            case HttpURLConnection.HTTP_MOVED_PERM:
                status = "HTTP/1.1 301 Moved Permanently";
                break;
            case HttpURLConnection.HTTP_SEE_OTHER:
                status = "HTTP/1.1 303 See Other";
                break;
            case 307:
                status = "HTTP/1.1 307 Temporary Redirect";
                break;
            default:
                status = "HTTP/1.1 302 Found";
                break;
        }

        Logger.logVerbose("Web server redirects to '" + redirectUrl + "' with " + status);

        // build a dummy body
        final byte[] errorBodyBytes = ("<html><head></head><body>" + status + "</body></html>").getBytes(getCharset());

        // Content-Length below is the byte length of this body in getCharset(), computed before
        // the header is built.
        StringBuilder sb = new StringBuilder(status);
        sb.append("\r\n");

        // getWebServer() throws IllegalStateException once the handler is closed, so this null
        // check only covers a missing server on an open handler.
        if (null != getWebServer())
        {
            sb.append("Server: ").append(StringUtils.sanitizeHeader(getWebServer().getServerType()));
        }
        else
        {
            Logger.logVerbose("WebServerRequest.getWebServer() returned null");
        }

        sb.append("\r\n");

        if (CollectionUtils.isNotEmpty(cookiesToSend))
        {
            // for each cookie we have to create an individual header line
            for (Cookie cookie : cookiesToSend)
            {
                sb.append("Set-Cookie:").append(StringUtils.sanitizeHeader(cookie.toHeader()));
                sb.append("\r\n");

                String dumpStr;

                if (cookie.isExpired())
                {
                    dumpStr = "Deleting";
                }
                else
                {
                    dumpStr = "Setting";
                }

                Logger.logVerbose(dumpStr + " cookie: " + cookie.toHeader());
            }
        }

        // The Location value and each cookie header pass through sanitizeHeader before they enter
        // the header block.
        sb.append("Location: ").append(StringUtils.sanitizeHeader(redirectUrl)).append("\r\n");
        sb.append("Content-Type: ").append("text/html").append("\r\n");
        sb.append("Content-Length: ").append(errorBodyBytes.length).append("\r\n");
        sb.append("\r\n");

        final String responseText = sb.toString();

        try
        {
            connection.writeBytes(responseText.getBytes(getCharset()), false);
            connection.writeBytes(errorBodyBytes);
        }
        catch (IOException ex)
        {
            Logger.logException(ex, "Could not send redirect to '" + redirectUrl + "'");
        }

        // The connection is closed after every redirect, even when writing failed.
        connection.closeConnection();
    }

    /**
     * Send requested file to client.
     * <p/>
     * <br>By default this method does not allow to request files with script extensions.
     * <br>override this method to change this behaviour.
     *
     * @param uri the requested URL
     */
    protected void serveFileChecked(final String uri)
    {
        if (PathUtils.hasScriptExtension(uri))
        {
            sendError(HttpURLConnection.HTTP_FORBIDDEN, "requesting scripts are not allowed.", true);
        }
        else
        {
            // for normal file request we simple send the requested file
            serveResource(uri);
        }
    }

    /**
     * Sends the requested file to the client.
     *
     * @param uri the requested URL.
     */
    protected void serveFile(final String uri)
    {
        serveResource(uri);
    }

    /**
     * this method loads a resource and serves it to the client.
     *
     * @param resource the resource to serve.
     * @return true when loading and sending of the file/resource content was successful.
     */
    protected boolean serveResource(String resource)
    {
        try
        {
            HttpResponse reply = WebServer.loadResource(resource, originId, true);

            sendContent(HttpURLConnection.HTTP_OK, reply, true, false);
            return true;
        }
        catch (Exception ex)
        {
            Logger.logWarning("Could not load file '" + resource
                    + "' requested by HTTP client: " + ex.getMessage());

            sendError(HttpURLConnection.HTTP_NOT_FOUND, "file/resource '" + resource + "' could not be found.", false);
            return false;
        }
    }

    /**
     * this method creates a HTTP response and sends the content to the client together with all required HTTP header
     * lines.
     *
     * @param responseCode  the HTTP response code to send.
     * @param reply         the response data.
     * @param allowCache    a flag indicating that client may cache the delivered content.
     * @param allowDownload indicates that the content delivered shall explicitly may be stored on the client side if
     *                      the user wants to do so.
     */
    protected void sendContent(int responseCode, HttpResponse reply, boolean allowCache, boolean allowDownload)
    {
        if (getConnection().isOutputClosed())
        {
            Logger.logVerbose("The output of the connection was already shut down. Cannot send any content.");
            return;
        }

        // getServerName() throws IllegalStateException once the handler is closed. This call runs
        // outside the try below, so that exception reaches the caller instead of being logged as a
        // send failure.
        final ResponseHeaderBuilder responseHeader = ResponseHeaderBuilder.forResponse(reply)
            .setStatus(responseCode)
            .setServerName(getServerName())
            .setCspPolicies(getCspPolicies())
            .setCookies(getCookies())
            .setExtraHeaders(this::getExtraHeaders)
            .setRequest(request);

        ServerOptions options = AppContext.getInstance().getServerOptions();

        // A negative max age means no HSTS header is set; zero is still passed on.
        if (options.getHstsMaxAgeSeconds() >= 0)
        {
            responseHeader.setHstsMaxAge(options.getHstsMaxAgeSeconds());
        }

        if (!responseHeader.isFile())
        {
            Logger.logVerbose("Sending data to HTTP client as MIME type " + responseHeader.getMimeType());
        }
        else
        {
            Logger.logVerbose("Sending file '" + responseHeader.getFileName() + "' to HTTP client as MIME type " + responseHeader.getMimeType());
        }

        try
        {
            String etag;

            // 304 handling only happens when the caller allows caching and isCacheable agrees.
            if (allowCache && this.isCacheable(reply, responseHeader))
            {
                etag = buildEtag(reply);

                responseHeader.setEtag(etag)
                    .setCacheable(true);

                // If-None-Match takes precedence. When that header is present, If-Modified-Since
                // is not consulted, even if the ETag differs.
                if (request.hasIfNoneMatch())
                {
                    if (etag.equals(request.getIfNoneMatch()))
                    {
                        // The same builder is reused with its status changed to 304, so the ETag
                        // and cache headers set above go out with it. Only the header string is
                        // sent, with no body.
                        final String errorMsg = responseHeader.setStatus(HttpURLConnection.HTTP_NOT_MODIFIED).build();

                        Logger.logVerbose("Sending 304 'not modified' for '" + responseHeader.getFileName() + "' "
                                + "with ETag '" + etag + "'.");

                        sendString(errorMsg);
                        return;
                    }
                }
                else if (request.hasIfModifiedSince())
                {
                    // The reply is 304 when the last modification is at or before the client's
                    // date, compared in milliseconds. Replies without a modification time always
                    // get the full body.
                    if (reply.getLastModified() != null
                            && new Date(reply.getLastModified()).compareTo(request.getIfModifiedSince()) <= 0)
                    {
                        final String errorMsg = responseHeader.setStatus(HttpURLConnection.HTTP_NOT_MODIFIED).build();

                        Logger.logVerbose("Sending 304 'not modified' for '" + responseHeader.getFileName()
                                + "' with Last-Modified-Scince '" + responseHeader.getLastModified() + "'.");

                        sendString(errorMsg);
                        return;
                    }
                }
            }

            byte[] content = reply.getBody();

            // does the client accept gzip?
            boolean sendGzip = request.acceptsGzip();

            if (reply instanceof StreamFileContent || reply.isArchived())
            {
                // Gzip is turned off for streamed and archived replies even when the client
                // accepts it. Only the in-memory body below is ever compressed.
                sendGzip = false;
            }

            if (reply.isArchived() || reply instanceof ConsumerFileContent)
            {
                // the length of the archived content, or of content that a consumer writes, is unknown
                responseHeader.setContentLength(-1);
            }

            if (sendGzip)
            {
                ByteArrayOutputStream compressedArray = new ByteArrayOutputStream();

                try
                {
                    // If anything here throws, content and the header keep their earlier values,
                    // so the reply goes out uncompressed with its original length.
                    // Content-Encoding is set only after compression succeeded.
                    GZIPOutputStream gzip = new GZIPOutputStream(compressedArray);
                    gzip.write(content);
                    gzip.close();

                    // replace the content by the gzipped content
                    content = compressedArray.toByteArray();

                    // mark the response as compressed
                    responseHeader.setContentEncoding("gzip");
                    responseHeader.setContentLength(content.length);
                }
                catch (Exception ex)
                {
                    // this is not a critical error so we simply log it
                    Logger.logWarning("Could not gzip the file "
                            + responseHeader.getFileName() + " for the HTTP response: " + ex
                            .getMessage());
                    Logger.logException(ex);
                }
            }

            final String headerString = responseHeader.setAttachment(allowDownload).build();

            long dbgWriteStart = System.currentTimeMillis();

            OutputStream outputStream = connection.getOutputStream();

            // Header bytes are encoded as ISO-8859-1 here, whereas sendString and the error and
            // redirect paths encode their headers with getCharset().
            outputStream.write(headerString.getBytes(StandardCharsets.ISO_8859_1));

            if (reply instanceof StreamFileContent)
            {
                InputStream in = ((StreamFileContent) reply).getStream();

                long bytesWritten;

                if (reply.isArchived())
                {
                    ZipOutputStream zipOut = new ZipOutputStream(outputStream);
                    zipOut.setLevel(Deflater.BEST_SPEED);
                    ZipEntry zipEntry = new ZipEntry(reply.getFileName());
                    zipOut.putNextEntry(zipEntry);
                    // For archived replies the header length is -1, so the copy is bounded by the
                    // reply's own length instead.
                    bytesWritten = StreamUtils.copyBytes(in, zipOut, reply.getContentLength());
                    zipOut.closeEntry();
                    zipOut.flush();
                    // ZipOutputStream.close() also closes the socket output stream it wraps.
                    // Nothing more can be written after this entry, and the end of the zip marks
                    // the end of the response.
                    zipOut.close();
                }
                else
                {
                    // Gzip is never applied to streamed replies, so the header length is still the
                    // uncompressed length.
                    bytesWritten = StreamUtils.copyBytes(in, outputStream, responseHeader.getContentLength());
                }

                in.close();

                Logger.logVerbose("Streamed a file of " + bytesWritten + " bytes to the client during the HTTP download  in " + (System
                    .currentTimeMillis() - dbgWriteStart) + "ms.");
            }
            else if (reply instanceof ConsumerFileContent)
            {
                ((ConsumerFileContent) reply).accept(outputStream, Boolean.TRUE);

                Logger.logVerbose("Sent bytes directly written to outputstream to the client in " + (System
                    .currentTimeMillis() - dbgWriteStart) + "ms.");
            }
            else
            {
                if (reply.isArchived())
                {
                    // The whole zip is built in memory before any of it is written after the
                    // header.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    ZipOutputStream zipOut = new ZipOutputStream(byteArrayOutputStream);
                    ZipEntry zipEntry = new ZipEntry(reply.getFileName());
                    zipOut.putNextEntry(zipEntry);
                    zipOut.write(content);
                    zipOut.closeEntry();
                    zipOut.flush();
                    zipOut.close();
                    outputStream.write(byteArrayOutputStream.toByteArray());
                }
                else
                {
                    outputStream.write(content);
                }

                // content.length is the size before zipping, so for archived replies it is not the
                // number of bytes written. For gzipped replies it is the compressed size.
                Logger.logVerbose("Sent " + content.length + " bytes to the client in " + (System
                    .currentTimeMillis() - dbgWriteStart) + "ms.");
            }

            // flush unless the content was written by a consumer or streamed as an archive
            if (!(reply instanceof ConsumerFileContent) && !(reply instanceof StreamFileContent && reply.isArchived()))
            {
                // An archived streamed reply has already closed the stream through its
                // ZipOutputStream, so flushing it here would fail. Replies written by a
                // ConsumerFileContent are not flushed here either.
                outputStream.flush();
            }

            Logger.logFine("HTTP response content written into the socket stream completely.");

            // close the connection if the content length is unknown
            if (responseHeader.getContentLength() < 0)
            {
                // With no Content-Length the client can only find the end of the body when the
                // connection closes. Archived replies always take this path because their length
                // was set to -1 above.
                connection.closeConnection();
            }
        }
        catch (Exception ex)
        {
            ServerConnection.logSendFailure(ex);
        }
    }

    /**
     * Gets the server name from the web server.
     *
     * @return the server descriptor or null if the web server does not exist.
     */
    private final String getServerName()
    {
        WebServer webServer = getWebServer();
        return (null != webServer) ? webServer.getServerType() : null;
    }

    /**
     * this method sends a text string to client.
     *
     * @param message the text to send.
     */
    private final void sendString(String message) throws IOException
    {
        connection.writeBytes(message.getBytes(getCharset()));
    }

    /**
     * decides if the file to deliver can be cached by the client. Streamed contents, contents without a file name,
     * JSON and some file types are not cached.
     *
     * @param response       the file content retrieved.
     * @param responseHeader the header builder holding the MIME type.
     * @return true if the file can be cached.
     */
    private final boolean isCacheable(HttpResponse response, ResponseHeaderBuilder responseHeader)
    {
        if ((response instanceof StreamFileContent) || (null == response.getFileName()))
        {
            return false;
        }

        // json files should not be cached
        if (responseHeader.getMimeType().equalsIgnoreCase("application/json"))
        {
            return false;
        }

        String extension = PathUtils.getExtension(response.getFileName());

        // CSS files shall not be cached if the request disables it
        if ("css".equalsIgnoreCase(extension) && getRequest().isCssCacheDisabled())
        {
            return false;
        }

        // do not store jnlp, jar or properties files
        if ("jar".equalsIgnoreCase(extension) || "jnlp".equalsIgnoreCase(extension)
                || "properties".equalsIgnoreCase(extension))
        {
            return false;
        }

        return true;
    }

    /**
     * defines the content security policies.
     *
     * @return the default security policies.
     */
    protected CspBuilder buildContentSecurityPolicy()
    {
        // default-src 'none' blocks every fetch directive not listed here that falls back to it.
        // Each listed directive allows 'self' plus the extra source given.
        return new CspBuilder().addSource("default-src", "'none'")
            .addSelf("script-src")
            .addSource("script-src", "'unsafe-inline'")
            .addSelf("object-src")
            .addSource("object-src", "data:")
            .addSelf("style-src")
            .addSource("style-src", "'unsafe-inline'")
            .addSelf("img-src")
            .addSource("img-src", "data:")
            .addSelf("frame-src")
            .addSelf("form-action")
            .addSelf("media-src")
            .addSource("media-src", "data:")
            .addSelf("font-src")
            .addSource("font-src", "data:")
            .addSelf("connect-src");
    }

    /**
     * this method builds a content security policy for the HTTP response. A web application may override this method
     * to configure allowed URLs/origins for various HTML tags.
     *
     * @return the list of policies to send.
     */
    protected List<CspDirective> getCspPolicies()
    {
        // Subclasses can override this method or buildContentSecurityPolicy. Both sendContent and
        // sendErrorResponse send this result.
        return buildContentSecurityPolicy().getDirectives();
    }

    /**
     * builds the HTML page for an error message.
     *
     * @param statusCode the status code of the error.
     * @param message    the error message to send to the client.
     * @return the HTML page.
     */
    private final String buildErrorPage(final int statusCode, final String message)
    {
        // The message is HTML-escaped before it is embedded. A null message is shown as the text
        // "null".
        String escapedMessage = message != null ? StringUtils.escapeHtml(message) : "null";

        switch (statusCode)
        {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return "<HTML><BODY><BR><H1>Bad Request HTTP/1.1 "
                        + statusCode
                        + "</H1><br/>The server could not understand this request."
                        + "<P class='errormsg'>" + escapedMessage + "<P>"
                        + "</BODY></HTML>";

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return "<HTML><BODY><BR><H1>Unauthorized HTTP/1.1 " + statusCode
                        + "</H1><br/>Access is not allowed."
                        + "<P class='errormsg'>" + escapedMessage + "<P>"
                        + "</BODY></HTML>";

            case HttpURLConnection.HTTP_FORBIDDEN:
                return "<HTML><BODY><BR><H1>Forbidden HTTP/1.1 " + statusCode
                        + "</H1><br/>Access is not allowed."
                        + "<P class='errormsg'>" + escapedMessage + "<P>"
                        + "</BODY></HTML>";

            case HttpURLConnection.HTTP_NOT_FOUND:
                return "<HTML><BODY><BR><H1>Not Found HTTP/1.1 " + statusCode
                        + "</H1><br/>The server could not find this file or directory."
                        + "<P class='errormsg'>" + escapedMessage + "<P>"
                        + "</BODY></HTML>";

            case HttpURLConnection.HTTP_BAD_METHOD:
                return "<HTML><BODY><BR><H1>Bad Method HTTP/1.1 " + statusCode
                        + "</H1><br/>The server could not understand this request."
                        + "<P class='errormsg'>" + escapedMessage + "<P>"
                        + "</BODY></HTML>";

            default:
                // Every other code, such as 409 or 503, gets the 500 page text while the status
                // line still carries the real code.
                return "<HTML><BODY><BR><H1>Internal Server Error HTTP/1.1 500"
                        + "</H1><br/>Can't execute request."
                        + "<P class='errormsg'>" + escapedMessage + "<P>"
                        + "</BODY></HTML>";

        }
    }

    /**
     * this method sends an error response but includes a given message as well for more information.
     *
     * @param responseCode  the HTTP response code.
     * @param errMessage    a text for a more error description.
     * @param logAsSeverure log the error as severe if true or as warning otherwise.
     */
    protected void sendError(int responseCode, final String errMessage, boolean logAsSeverure)
    {
        // getClientAddress() is called just for this log line and may log X-Forwarded-For details
        // itself. Without a connection the address is printed as null.
        String dbgErrMsg = errMessage + " (sending status '" + responseCode + "' to client "
                + getClientAddress() + ")";

        if (logAsSeverure)
        {
            Logger.logError(dbgErrMsg);
        }
        else
        {
            Logger.logWarning(dbgErrMsg);
        }

        try
        {
            sendErrorResponse(responseCode, errMessage, null);
        }
        catch (Exception ex)
        {
            Logger.logException(ex, "Web server connection request process error failed");
        }
    }

    /**
     * sends a HTTP 404 file not found error response including a short reason message.
     *
     * @param nullOrReason the reason why the file could not be sent. Never use sensitive information here, as it is
     *                     part of the HTTP response text.
     */
    protected void sendNotFound(String nullOrReason)
    {
        // A null reason appears as 'null' inside the message.
        sendError(HttpURLConnection.HTTP_NOT_FOUND, "resource '" + nullOrReason + "' does not exist", false);
    }

    /**
     * this method sends a HTTP response with a given HTTP response code (e.g. 404) and an optional additional message.
     *
     * @param statusCode   the HTTP response code.
     * @param nullOrMsg    an optional message to send in the body or null.
     * @param authenticate the challenge of the WWW-Authenticate header (e.g. "Basic realm=SecPKI") or null for none.
     */
    public void sendErrorResponse(int statusCode, final String nullOrMsg, final String authenticate)
    {
        boolean gzip = false;
        byte[] body = null;

        final String mimeType;

        if (null != nullOrMsg)
        {
            // The raw message is the body for XML, JSON, plain text and resource-file replies.
            // Only the HTML branch below replaces it with a generated page.
            body = nullOrMsg.getBytes(StandardCharsets.UTF_8);
        }

        ResponseHeaderBuilder rspHdrBuilder = new ResponseHeaderBuilder().setStatus(statusCode)
            .setServerName(getServerName())
            .setCspPolicies(getCspPolicies())
            .setExtraHeaders(() -> authenticate == null ? Collections.emptyList()
                : Collections.singletonList(new HttpHeaderField("WWW-Authenticate", authenticate)));

        ServerOptions options = AppContext.getInstance().getServerOptions();

        if (options.getHstsMaxAgeSeconds() >= 0)
        {
            rspHdrBuilder.setHstsMaxAge(options.getHstsMaxAgeSeconds());
        }

        if (gzip && (body != null))
        {
            ByteArrayOutputStream compressedArray = new ByteArrayOutputStream();

            try
            {
                GZIPOutputStream gzipStream = new GZIPOutputStream(compressedArray);
                gzipStream.write(body);
                gzipStream.close();

                // replace the content by the gzipped content
                body = compressedArray.toByteArray();
                rspHdrBuilder.setContentEncoding("gzip");
            }
            catch (Exception ex)
            {
                // this is not a critical error so we simply log it
                Logger.logWarning("Could not gzip the error message for the HTTP response: " + ex
                        .getMessage());
                Logger.logException(ex);
            }
        }

        if (isXml())
        {
            mimeType = MimeTypes.xmlMimeType(request.getAccept());
        }
        else if (isJson())
        {
            mimeType = "application/json";
        }
        else if (isPlainText())
        {
            mimeType = "text/plain";
        }
        else if (!requestPath.isResourceFile() && !"*/*".equals(getRequest().getAccept()))
        {
            mimeType = "text/html";
            body = buildErrorPage(statusCode, nullOrMsg).getBytes(getCharset());
        }
        else
        {
            mimeType = MimeTypes.mimeTypeOf(requestPath.getPath());
        }

        // Content-Length is taken after the HTML branch may have replaced the body. With a null
        // message and no HTML page the body is still null here.
        rspHdrBuilder.setMimeType(mimeType).setContentLength(ByteUtils.lengthOf(body));

        final String headerString = rspHdrBuilder.build();

        try
        {
            // Write failures are only logged; this method never throws to its caller.
            connection.writeBytes(headerString.getBytes(getCharset()), false);
            connection.writeBytes(body);
        }
        catch (Exception ex)
        {
            Logger.logException(ex, "Cannot send error message");
        }
    }

    /**
     * this method builds all additional non-standard HTTP header fields for the response. This base implementation is
     * empty.
     *
     * @return the HTTP header fields for the response.
     */
    protected List<HttpHeaderField> getExtraHeaders()
    {
        return Collections.emptyList();
    }

    /**
     * this method may be overridden in order to provide a list of cookies which shall be sent to client. By default
     * this call returns an empty list.
     *
     * @return a non null list of cookies to send.
     */
    @NotNull protected List<Cookie> getCookies()
    {
        return new ArrayList<>();
    }

    /**
     * checks if this object already has been closed.
     *
     * @return true if the request has been closed already.
     */
    public boolean isClosed()
    {
        // A handler built without a connection counts as closed from the start.
        return closed || connection == null;
    }

    /**
     * getter
     *
     * @return the client connection information or the current thread name if the connection does no longer exist.
     */
    public String getRemoteName()
    {
        ServerConnection connection = getConnection();
        return (null == connection) ? Thread.currentThread().getName() : connection.getConnectionId();
    }

    /**
     * Descending class may override this to deliver more detailed infos.
     *
     * @return the name for dbg output of the socket connection behind this handler.
     */
    public String getDisplayName()
    {
        return getRemoteName();
    }

    /**
     * getter
     *
     * @return the server callback object.
     * @throws IllegalStateException if the underlying webserver connection was already closed.
     */
    public WebServer getWebServer()
    {
        if (isClosed())
        {
            throw new IllegalStateException("Cannot access webserver. Underlying webserver connection already lost due to closed request.");
        }

        return connection.getWebServer();
    }

    /**
     * getter
     *
     * @return the connection
     */
    public ServerConnection getConnection()
    {
        return connection;
    }

    /**
     * checks if this request was filled by a valid HTTP request header. This does not check the properness of all
     * values.
     *
     * @return true if the HTTP request header has been read successfully.
     */
    public boolean hasValidRequest()
    {
        return request != null && request.isValid();
    }

    public static Charset getCharset()
    {
        return Encodings.UTF8;
    }

    public String getLanguage()
    {
        String language = AppContext.getInstance().getServerOptions().getLanguage();

        if (StringUtils.isBlank(language))
        {
            // default to English
            language = "en";
        }

        // Precedence is the lang request parameter, then the accepted language of the request,
        // then the configured language, then "en".
        String acceptedLanguage = null;

        if (request != null)
        {
            acceptedLanguage = request.getRequestParam("lang");

            if (StringUtils.isBlank(acceptedLanguage))
            {
                acceptedLanguage = request.getAcceptedLanguage();
            }
        }

        final String lang;

        if (StringUtils.isBlank(acceptedLanguage))
        {
            lang = language;
        }
        else
        {
            // Only the client-supplied value is lower-cased; the configured language keeps its
            // case.
            lang = acceptedLanguage.toLowerCase();
        }

        // we may get a de_CH string from the browser but expect just de
        if (StringUtils.length(lang) > 2)
        {
            // A longer value is cut to two characters, so "en-US,en;q=0.9" becomes "en".
            return lang.substring(0, 2);
        }

        return lang;
    }

    public Locale getLocale()
    {
        try
        {
            final String langId = getLanguage();

            return (langId == null || langId.isEmpty()) ? Locale.ENGLISH
                    : Locale.forLanguageTag(langId);
        }
        catch (Exception ex)
        {
            // Any failure while resolving the language falls back to English.
            return Locale.ENGLISH;
        }
    }

    /**
     * @return the request type
     */
    public int getRequestType()
    {
        // -1 means the type has not been detected yet. Detection runs once and its result sticks
        // unless a subclass resets requestType.
        if (requestType == -1)
        {
            detectRequestType();
        }

        return requestType;
    }

    // determines the request type from the request path and the accept header
    protected void detectRequestType()
    {
        // REST paths default to JSON (1) and everything else to HTML (0). An Accept header
        // overrides the default only by matching one value exactly.
        requestType = requestPath.isRestPath() ? 1 : 0;

        final String acceptValue = request.getAccept();

        // Matching is exact and case-sensitive, so "application/json, text/plain" or
        // "application/json;charset=utf-8" keep the default. This method never yields 5, so
        // isPlainText() is true only if a subclass sets requestType to 5.
        if (acceptValue != null)
        {
            if (acceptValue.equals("application/json") || acceptValue.equals("text/javascript"))
            {
                requestType = 1;
            }
            else if (acceptValue.equals("application/xml") || acceptValue.equals("text/xml"))
            {
                requestType = 2;
            }
            else if (acceptValue.equals("application/soap+xml"))
            {
                requestType = 4;
            }
            else if (acceptValue.equals("text/html"))
            {
                requestType = 0;
            }
            else if (acceptValue.equals("application/java-serialized-object"))
            {
                requestType = 7;
            }
            else if (acceptValue.replace(" ", "")
                .equals("application/gzip;secsignmobile=v1"))
            {
                // Spaces are removed before comparing, so "application/gzip; secsignmobile=v1"
                // matches too.
                requestType = 6;
            }
        }
    }

    public boolean isHtml()
    {
        return getRequestType() == 0;
    }

    public boolean isXml()
    {
        return getRequestType() == 2;
    }

    public boolean isJson()
    {
        return getRequestType() == 1;
    }

    public boolean isPlainText()
    {
        return getRequestType() == 5;
    }

    public boolean isGzipped()
    {
        return getRequestType() == 6;
    }

    public boolean isSerialized()
    {
        return getRequestType() == 7;
    }

    public boolean isSoap()
    {
        return getRequestType() == 4;
    }

    /**
     * @return whether the request asks for the service description (a GET with the query "wsdl")
     */
    protected boolean isWsdlRequest()
    {
        return getRequest().getRequestType() == HttpRequest3.REQUEST_WSDL;
    }

    protected boolean isFileDownload()
    {
        return getRequest().getBodyType() == 2;
    }

    protected boolean isZipped()
    {
        return getRequest().getBodyType() == 6;
    }

    protected boolean isFormPost()
    {
        return getRequest().getBodyType() == 1;
    }

    protected boolean isRawBody()
    {
        return getRequest().getBodyType() == 5;
    }

    protected boolean isResourceRequest()
    {
        return getRequest().getBodyType() == 3
                || getRequest().getBodyType() == 4;
    }

    protected boolean isFormUrlEncoded()
    {
        return getRequest().getBodyType() == 7;
    }

    /**
     * Returns the origin-id of the request.
     *
     * @return the origin-id or 1 if none was found
     */
    @NotNull public Long getOriginId()
    {
        // The result is 1 when the host name lookup in readRequest found no origin or has not run
        // yet.
        return originId != null ? originId : 1L;
    }

    protected void logRequestStart()
    {
        // startTime is set before the closed check so that logRequestEnd always measures from this
        // call.
        startTime = System.currentTimeMillis();

        if (isClosed())
        {
            Logger.logInfo("Cannot log request start time. The request is closed already.");
            return;
        }

        if (requestPath.isResourceFile())
        {
            // when debugging, we want to see all infos but when not traces of resources
            // are too much as each script, page and image are loaded individually
            if (Logger.getInstance().getMaxLogType() >= 50)
            {
                Logger.logVerbose("HTTP " + request.getMethod() + ": " + StringUtils.truncate(requestPath.toString(), 2048)
                    + " params:" + request.getParameterNames()
                    + ", json:" + request.getJsonBody()
                    + ", accept:" + request.getAccept()
                    + ", acceptedlanguage:" + request.getAcceptedLanguage()
                    + ", orgFromHost: " + getOriginId());
            }
        }
        else
        {
            Logger.logInfo("HTTP " + request.getMethod() + ": " + StringUtils.truncate(requestPath.toString(), 2048)
                + " params:" + request.getParameterNames()
                + ", json:" + request.getJsonBody()
                + ", accept:" + request.getAccept()
                + ", acceptedlanguage:" + request.getAcceptedLanguage()
                + ", orgFromHost: " + getOriginId());
        }
    }

    protected void logRequestEnd()
    {
        // Pending work is flushed before the clock is read, so its time is part of the logged
        // duration.
        AppContext.flushPending();

        long elapsedTime = System.currentTimeMillis() - startTime;

        // Closed handlers are logged but not recorded in the request metrics.
        if (isClosed())
        {
            Logger.logInfo("Request (already closed) processed in " + elapsedTime + "ms. Cannot add time to metrics");
            return;
        }

        Logger.logInfo("Request '" + StringUtils.truncate(requestPath.toString(), 2048)
            + "' processed in " + elapsedTime + "ms.");

        AppContext.getInstance().getRequestMetrics().record(requestPath.getPath(), request.getMethod(), elapsedTime);
    }

    /**
     * @return the createdTime
     */
    public long getCreatedTime()
    {
        return createdTime;
    }

    /**
     * Describes this handler object.
     *
     * @param format the date format to format the time stamps.
     * @return a buffer allowing appending of additional details.
     */
    @NotNull public StringBuilder describe(@NotNull SimpleDateFormat format)
    {
        // The method and path are left blank when the request or path is not available.
        return new StringBuilder().append(getRequest() != null ? getRequest().getMethod() : "")
            .append(" /").append(requestPath != null ? requestPath.toString() : "")
            .append(" Created:").append(format.format(new Date(getCreatedTime())))
            .append(" Type:").append(getClass().getSimpleName())
            .append(" UserAgent: ").append(getRequest() != null ? getClientInfo().getUserAgent() : "");
    }
}
