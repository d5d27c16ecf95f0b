package seltato;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import welroren.mobile.bo.SamlServiceProv;

/**
 * SAML 2.0 request handling for generating a SAML response.
 */

public class SamlRequestHandler
{
	public static String ExtLdapUserLabel="Ext LDAP user";
	private ServerOptions config;
	/**
	 * Starts as an empty provider so that equals and getServiceProvider work before parseRequest
	 * replaces it with the database entry.
	 */
	private SamlServiceProv serviceProvider = new SamlServiceProv();
	private String issuer;
	private String assertionConsumerUrl;
	private String requestId;
	private String relayState;
	private LoginResult loginResult = new LoginResult();
	private String encodedRequest;
	private String rawRequest;

	public SamlRequestHandler(AppContext cfg)
	{
		config = cfg.getServerOptions();
	}


	/** Parses the encoded or decoded request from the SAML IdP and assigns the parsed stuff to either this service provider or the local variables.
	 * The request must be in XML format as specified in the SAML 2.0 standards.
	 * @param samlRequest A single-line base64 string comprising the SAML request that built in the authentication or log-off request plugin. May be deflate-compressed or not.
	 * @param nDecoded true if the base64 decoded request is not compressed, false if it is deflate-compressed.
	 * @param orgId The org ID of the person who tries to start a sso session with this SP.
	 * @param x DB connection
	 * @throws SamlException
	 */
	public void parseRequest(final String samlRequest, final boolean nDecoded, final Long orgId, final Connection x) throws SamlException
	{
		// Both checks run before any decoding. An empty string passes here and fails later as a
		// parse error.
		if (orgId == null)
			throw new SamlException("No OrgID provided!");
		if (null == samlRequest)
			throw new SamlException("The SAML-request was empty!");

		final XmlElement requestElement;
		final XmlElement issuerElement;
		try
		{
			// The input is base64 in both modes. Only whether the decoded bytes are deflated
			// differs.
			byte[] result = Base64Codec.decode(samlRequest);
			// Both branches leave rawRequest as base64 of the plain XML and encodedRequest as
			// base64 of the raw-deflated XML, whichever form arrived. equals compares both.
			if (nDecoded)
			{
				rawRequest = samlRequest;
				// Compress without writing the zlib header.
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// The raw deflate here is the counterpart of the Inflater(true) in the other
				// branch.
				final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
				final DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream, deflater);
				deflaterOutputStream.write(result);
				deflaterOutputStream.close();
				// Base64 encode the compressed data
				encodedRequest = Base64Codec.encode(byteArrayOutputStream.toByteArray());
			}
			else
			{
				encodedRequest = samlRequest;
				// Line breaks are removed only from the stored copy. Decoding has already used the
				// original string.
				encodedRequest = encodedRequest.replaceAll("\\r", "");
				encodedRequest = encodedRequest.replaceAll("\\n", "");

				// Decompress the bytes to get to the SAML XML
				Inflater decompresser = new Inflater(true);
				ByteArrayOutputStream outStr = new ByteArrayOutputStream();
				InflaterOutputStream outputStream = new InflaterOutputStream(outStr, decompresser);
				outputStream.write(result);
				outputStream.close();
				result = outStr.toByteArray();

				// Base64 encode to store the uncompressed request
				rawRequest = Base64Codec.encode(result);
			}

			final String sRequest = new String(result, StandardCharsets.UTF_8);

			// Store the decoded request in a file if requested.
			if (this.config.isSamlCopyToDebugDir())
			{
				final String sDebugDir = this.config.getDebugDir();
				if (null == sDebugDir)
					Logger.logWarning("Cannot write the received SAML request to the debug folder since no such folder was specified in the properties file.");
				else
				{
					// The millisecond timestamp keeps file names distinct. Two requests within the
					// same millisecond get the same name.
					final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
					// Write as binary to make sure the file contains the same data like was received, assuming UTF-8 encoding.
					File f = new File(new File(sDebugDir), "SAMLRequest-" + formatter.format(new Date()) + ".xml");
					try
					{
						SecureFileUtil.writeFileTo(f, result);
					}
					catch (Exception e1)
					{
						Logger.logError("Could not write the received SAML request to the debug directory: " + e1.getMessage());
					}
				}
			}
			requestElement = XmlParser.parse(sRequest, null, null, false);
			issuerElement = requestElement.getChild("Issuer");
		}
		catch (Exception e)
		{
			// Any base64, inflate or XML error ends here, with error code 0.
			throw new SamlException("Could not parse the received SAML 2.0 authentication request", e);
		}
		this.issuer = issuerElement == null ? null : issuerElement.getText();
		Logger.logTrace("SAML request received with issuer '" + this.issuer + "'.");
		if (null == this.issuer)
			throw new SamlException("Did not find an Issuer in the received SAML 2.0 authentication request.");

		try
		{
			// The provider lookup is scoped to the issuer and the org, so the same issuer can be
			// configured per org.
			this.serviceProvider = SecPkiSessionRegistry.getInstance().getSamlServiceProvDao().getByIssuer(this.issuer, orgId);
		}
		catch (Exception e)
		{
			throw new SamlException("Failed to retrieve the SAML service provider having issuer '" + this.issuer + "' from the database for SP initiated SAML log-in: " + e.getMessage() + ". However, IdP initiated log-in might work for this SP.", e);
		}

		this.assertionConsumerUrl = this.serviceProvider.getAssertConsumerUrl();
		// A provider without an ACS URL is treated as an unconfigured issuer.
		if (null == this.assertionConsumerUrl)
			throw new SamlException("SAML request from issuer '" + this.issuer + "' not accepted since this issuer has not been configured.");

		Logger.logTrace("Received a SAML request from issuer '" + this.issuer + "'. The configured URL to send the SAML response to is " + this.assertionConsumerUrl);
		// The response always goes to the configured URL. A different URL in the request is only
		// logged.
		PrefixedName attribute = requestElement.getAttribute("AssertionConsumerServiceURL");
		final String requestedAcsUrl = attribute == null ? null : attribute.toString();
		if (null != requestedAcsUrl && !requestedAcsUrl.equals(this.assertionConsumerUrl))
			Logger.logWarning("Ignoring the AssertionConsumerServiceURL attribute in the received SAML 2.0 authentication request since its value '" + requestedAcsUrl + "' differs from the configured URL '" + this.assertionConsumerUrl + "'.");

		attribute = requestElement.getAttribute("ID");
		this.requestId = attribute == null ? null : attribute.toString();
		// Parsing is complete only once issuer, provider, ACS URL and request ID are all set.
		if (null == this.requestId)
			throw new SamlException("Did not find an ID attribute in the received SAML 2.0 authentication request.");
	}


	public SamlServiceProv getServiceProvider()
	{
		return this.serviceProvider;
	}

	public String getIssuer()
	{
		return issuer;
	}

	public String getAssertionConsumerUrl()
	{
		return assertionConsumerUrl;
	}

	public String getRequestId()
	{
		return this.requestId;
	}

	public String getRelayState()
	{
		return this.relayState;
	}

	public void setRelayState(final String relayState)
	{
		this.relayState = relayState;
	}

	public LoginResult getLoginResult()
	{
		return this.loginResult;
	}

	/**
	 * Must run after parseRequest, since it uses the provider issuer and the request ID. Array
	 * slot 0 is the principal, slot 1 the target URL and slot 2 the attribute XML.
	 */
	public void fillLoginResult(final String secSignId, final Long orgId, final AppContext serverThread, final Connection connection) throws StatusException, ErrorCodeException, SamlException
	{
		final boolean encodeGuidAsString = serverThread.getServerOptions().isSamlEncodeGuidAsString();
		final SamlResponseGenerator samlResponseGenerator = new SamlResponseGenerator();

		final String[] samlResponseResultStr = samlResponseGenerator.createSamlResponseWithFlag(null, this.serviceProvider.getIssuer(),
				this.requestId, secSignId, orgId, encodeGuidAsString, Boolean.TRUE, connection);

		this.loginResult.setPrincipal(samlResponseResultStr[0]);

		final String sTargetUrl = samlResponseResultStr[1];
		if (null != sTargetUrl)
			this.loginResult.setTargetUrl(sTargetUrl);

		// A non-empty relay state overrides the target URL from the response generator.
		if (this.relayState != null && !this.relayState.isEmpty())
			this.loginResult.setTargetUrl(this.relayState);

		this.loginResult.setAttributes(samlResponseResultStr[2]);
	}

	/**
	 * Two handlers are equal when their provider and both request encodings match. Issuer, request
	 * ID and relay state are not compared.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if (o == null)
			return false;
		if (o == this)
			return true;
		if (o instanceof SamlRequestHandler)
		{
			final SamlRequestHandler autoBoxedSamlRequestHandler = (SamlRequestHandler) o;
			return this.serviceProvider.equals(autoBoxedSamlRequestHandler.serviceProvider) && Objects.equals(this.rawRequest, autoBoxedSamlRequestHandler.rawRequest) && Objects.equals(this.encodedRequest, autoBoxedSamlRequestHandler.encodedRequest);
		}
		else
			return false;
	}

	/**
	 * Check if the user with the specified SecSignID is allowed to generate a SAML response for this SP.
	 * @param secSignId The name of the user.
	 * @param orgId The org ID of the user.
	 * @param nSamlServiceProvID The database ID of the service provider samlServiceProv table.
	 * @param serverThread The server thread in which this call is made.
	 * @param x A database connection to use.
	 * @throws SamlException If no SAML response is to be generated but an error message is to be sent back to the SP.
	 * @throws StatusException In case of an internal error.
	 */
	public static void checkSamlResponsePermission(final String secSignId, final Long orgId, final long nSamlServiceProvID, final AppContext serverThread, final Connection x, SecAppServerThread thread) throws SamlException, StatusException
	{
		final SamlSPUserGroupDao samlSPUserGroupDao = new SamlSPUserGroupDao(serverThread, null);
		Logger.logVerbose("Check permissions of SecSignID '" + secSignId + "' to generate a SAML response.");

		if (!samlSPUserGroupDao.isUserAllowed(nSamlServiceProvID, secSignId,orgId,x))
			throw new SamlException("The SecSign ID '" + secSignId + "' is not allowed to have a SAML response generated for a log-in at the SAML service provider with ID " + nSamlServiceProvID + ".");
	}

	/**
	 * After a successful log-in of the user, this class supplies the data required for generating a response back to the SAML 2.0 requester.
	 */
	public class LoginResult
	{
		private String principal;
		private String targetUrl;
		private String attributes;

		/**
		 * Only the enclosing handler creates instances. Each handler holds exactly one, filled in
		 * place by fillLoginResult.
		 */
		private LoginResult()
		{
		}

		/**
		 * Get the name ID to be added to the SAML response.
		 * @return The SAML response name ID.
		 */
		public String getPrincipal()
		{
			return this.principal;
		}

		/**
		 * Set the name ID to be added to the SAML response.
		 * @param principal The SAML response name ID.
		 */
		public void setPrincipal(final String principal)
		{
			this.principal = principal;
		}

		/**
		 * Get the URL that the user shall be forwarded to after the log-in.
		 * @return The URL.
		 */
		public String getTargetUrl()
		{
			return this.targetUrl;
		}

		/**
		 * Set the URL that the user shall be forwarded to after the log-in.
		 * @param targetUrl The URL.
		 */
		public void setTargetUrl(final String targetUrl)
		{
			this.targetUrl = targetUrl;
		}

		/**
		 * Get the XML statements with SAML response attribute statements.
		 * @return The XML statements.
		 */
		public String getAttributes()
		{
			return this.attributes;
		}

		/**
		 * Set XML statements with SAML response attribute statements.
		 * @param attributes The XML statements.
		 */
		public void setAttributes(final String attributes)
		{
			this.attributes = attributes;
		}
	}
}
