package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * <p>Contains the base class for HTTP or HTTPS requests.</p>
 */
public abstract class HttpRequest
{
	private boolean secure;
	private int timeoutMillis;
	private byte[] body;
	private String contentType;
	private String method;
	protected Map<String,String> headers;
	private FileHandler trustValidator;
	private HttpResponse response;
	
	/**
	 * Creates an <code>HttpRequest</code> supporting HTTPS and HTTP.
	 *
	 * @param url A URL to call.
	 * @param method An HTTP method.
	 * @param timeoutSeconds Timeout in seconds.
	 * @param body The request content.
	 * @param contentType MIME type of the body.
	 */
	protected HttpRequest(String url,
						String method,
						int timeoutSeconds,
						Map<String,String> additionalHeaders,
						byte[] body,
						String contentType,
						FileHandler trustValidator)
		throws MalformedURLException, IOException
	{
		this.body=body;
		this.method=method;
		// Example: 10 seconds become 10000 ms. Large values overflow int.
		this.timeoutMillis=timeoutSeconds*1000;
		this.contentType=contentType;
		this.headers=additionalHeaders;
		this.trustValidator=trustValidator;
		// Runs during construction, so subclass applyUrl overrides run before the subclass's own
		// fields are initialized.
		setUrl(url);
	}

	public abstract void open() throws IOException;

	protected void setUrl(String url) throws MalformedURLException
	{
		if (url==null)
			throw new MalformedURLException("URL is null.");
		
		// The scheme check ignores case. Only http and https are allowed, and the scheme alone
		// sets secure.
		String lowUrl=url.toLowerCase();
		if (lowUrl.startsWith("https:"))
			secure=true;
		else if (lowUrl.startsWith("http:"))
			secure=false;
		else
			throw new MalformedURLException("URL not valid: "+url);
		
		CrlUrl crlUrl=new CrlUrl(url);
		applyUrl(crlUrl);
	}
	
	protected abstract void applyUrl(CrlUrl crlUrl) throws MalformedURLException;

	/**
	 * @return The configured content type.
	 */
	protected String getContentType()
	{
		return contentType;
	}
	
	/**
	 * @return The configured HTTP method.
	 */
	protected String getMethod()
	{
		return method;
	}
	
	/**
	 * Sends the HTTP request.
	 */
	public abstract void send() throws IOException;
	
	/**
	 * Reads the HTTP response.
	 */
	public abstract HttpResponse readResponse(boolean keepResponse)
		throws StatusException, IOException;
	
	public abstract String[] getHeaderValues(String header);
	
	/**
	 * @return <code>true</code> if this request is secure HTTPS, <code>false</code> if it a normal plain HTTP request.
	 */
	protected boolean isSecure()
	{
		return secure;
	}
	
	protected int getTimeoutMillis()
	{
		return timeoutMillis;
	}
	
	protected byte[] getBody()
	{
		return body;
	}
	
	/**
	 * A plain GET with no headers, body, content type or trust validator. A partial body is not
	 * kept.
	 */
	public static HttpResponse httpGet(String loadUrl,
										boolean prviateTlsWithProxySupport,
										TlsSessionCache sessionCache, int connectTimeout, int readTimeout,
										boolean useProxy)
		throws IOException, StatusException
	{
		return httpRequest(loadUrl, "GET", null, null, null, false, prviateTlsWithProxySupport, sessionCache, connectTimeout, readTimeout, null, useProxy);
	}
	
	/**
	 * A plain GET with no headers or body. The proxy is the one of the settings, used when useProxy
	 * is set and a proxy host is given. Without verifyCertificate any server certificate is accepted.
	 */
	public static HttpResponse httpGet(String loadUrl,
										boolean useUrlConnection,
										String proxyHost, int proxyPort,
										boolean useProxy,
										boolean verifyCertificate)
		throws IOException, StatusException
	{
		// without verification the validator takes every chain
		FileHandler trustValidator=verifyCertificate ? null : (certificates, path) -> {};
		return httpRequest(loadUrl, "GET", null, null, null, false, useUrlConnection, null, 0, Integer.MAX_VALUE, trustValidator,
			useProxy&&proxyHost!=null);
	}
	
	/**
	 * Sends an HTTP or HTTPS request and returns the response.
	 * Throws a <code>StatusException</code> if the HTTP status code is not in the range 200 to 299.
	 * @return The HTTP response with status code and body.
	 */
	public static HttpResponse httpRequest(
		String loadUrl,
		String method,
		Map<String,String> addHeaders,
		byte[] body,
		String contentType,
		boolean keepOnPartialBody,
		boolean prviateTlsWithProxySupport,
		TlsSessionCache sessionCache,
		int connectTimeout,
		int readTimeout,
		FileHandler trustValidator,
		boolean useProxy)
		throws IOException, StatusException, MalformedURLException
	{
		Logger.logTrace("HTTP "+method+" "+loadUrl);
		
		// This fixed value goes to both request types, separately from connectTimeout and
		// readTimeout.
		final int timeout=10;
		HttpRequest request;
		// The CodeGrantExchange path gets neither the session cache, the separate timeouts nor the
		// proxy flag. HttpRequest2 gets all of them.
		if (prviateTlsWithProxySupport)
		{
			request=new CodeGrantExchange(loadUrl,
																		method,
																		timeout,
																		addHeaders,
																		body,
																		contentType,
																		null,
																		trustValidator);
		}
		else
		{
			request=new HttpRequest2(loadUrl,
																	method,
																	sessionCache,
																	connectTimeout,
																	readTimeout,
																	trustValidator,
																	true,
																	timeout,
																	addHeaders,
																	body,
																	contentType,
																	useProxy);
		}
		
		request.send();
		// The body is read before the status check so that a failure message can include it,
		// decoded as UTF-8.
		HttpResponse response=request.readResponse(keepOnPartialBody);
		int resultCode=request.getResponseCode();
		// Example: 204 is returned normally, while 301 or 404 throw a StatusException.
		if (resultCode<200||resultCode>299)
			throw new StatusException("The HTTP request at "+loadUrl+" failed with HTTP status code "+resultCode+
				" with result: "+new String(response.getContent(),StandardCharsets.UTF_8));
		return response;
	}
	
	/**
	 * Sends an HTTP or HTTPS request with the given TLS versions and returns the response, whatever
	 * its status code. The connection and the reading wait 20 seconds at most.
	 *
	 * @param useUrlConnection whether the request goes through the platform's URL connection
	 *            (with proxy support) rather than the own TLS client
	 * @return The HTTP response with status code and body.
	 */
	public static HttpResponse send(
		String loadUrl,
		String method,
		Map<String,String> addHeaders,
		byte[] body,
		String contentType,
		boolean keepOnPartialBody,
		boolean useUrlConnection,
		TlsSessionCache sessionCache,
		int minVersionMinor,
		int maxVersionMinor,
		FileHandler trustValidator,
		boolean useProxy)
		throws IOException, StatusException
	{
		Logger.logTrace("HTTP "+method+" "+loadUrl);
		final int timeoutSeconds=20;
		HttpRequest request;
		if (useUrlConnection)
			request=new CodeGrantExchange(loadUrl, method, timeoutSeconds, addHeaders, body, contentType, null, trustValidator);
		else
			request=new HttpRequest2(loadUrl, method, sessionCache, minVersionMinor, maxVersionMinor, trustValidator, true,
				timeoutSeconds, addHeaders, body, contentType, useProxy);
		request.send();
		return request.readResponse(keepOnPartialBody);
	}

	/**
	 * Sends the request and reads the response.
	 *
	 * @return The content of the response.
	 */
	public byte[] execute() throws IOException, StatusException
	{
		send();
		response=readResponse(false);
		return response.getContent();
	}

	/**
	 * @param keepResponse Whether a partly read body is kept when reading fails.
	 * @return The response, read now unless {@link #execute()} has read it.
	 */
	public HttpResponse getResponse(boolean keepResponse) throws IOException, StatusException
	{
		if (response==null)
			response=readResponse(keepResponse);
		return response;
	}

	public abstract X509CertImpl[] getServerCertificates() throws IOException;

	/**
	 * @return <code>null</code> if no trust handler has been defined on this request.
	 */
	protected FileHandler getTrustValidator()
	{
		return trustValidator;
	}
	
	/**
	 * @return The HTTP Response Code, for example: 200, 400, 403, etc.
	 */
	public abstract int getResponseCode() throws IOException;
}
