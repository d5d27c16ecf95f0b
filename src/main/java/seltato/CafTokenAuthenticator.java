/*
 * Issues a signed CAF token on a POST to the single path segment CAF and passes every other POST
 * to the parent JWT handler. After a permission check, it reads the request parameters and builds
 * a token carrying the grant type and the account. It verifies the token, then logs in to the
 * configured CAF auth endpoint with a form POST to obtain an id_token. It uses that id_token as
 * the bearer for a JSON consent request sent to the configured CAF URL. The result map always
 * holds the token, plus a sendcaftoken flag and, on failure, a message.
 */
package seltato;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CafTokenAuthenticator extends JwtTokenHandler
{
	@Override
	protected void executePost(AppContext context, Connection connection) throws SQLException, StatusException, ErrorCodeException
	{
		// Only a path of exactly one segment equal to CAF, in any letter case, is handled here;
		// "caf" matches, while "caf/x" or an empty path fall through to the parent class.
		if (getPathSegmentCount() == 1 && "CAF".equalsIgnoreCase(getPathSegment(0)))
		{
			// Request to issue a CAF token.
			resultMap = createPasswordToken(context, connection);
			return;
		}
		super.executePost(context, connection);
	}

	private final Map<String, Object> createPasswordToken(final AppContext context, final Connection connection) throws ErrorCodeException
	{
		// The permission check runs before any parameter is read, so a caller without the right
		// gets HTTP 403 and no token is created.
		if (!accessChecker.checkPermission("welroren.secsignid.rest.xs2a.v1.XS2AToken.createCAFToken", context, connection))
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create CAF token in PSD2/XS2A context.", HttpURLConnection.HTTP_FORBIDDEN);

		String secSignId = getParameter(new String[]{"secsignid"});

		String tppRegNumber = getParameter(new String[]{"tppregnumber"});

		String email = getParameter(new String[]{"email"});

		String cardNumber = getParameter(new String[]{"cardnumber"});

		String validUntil = getParameter(new String[]{"validUntil"});

		Date expirationDate;
		try
		{
			// A validUntil value that cannot be parsed becomes HTTP 400, and no token is created.
			expirationDate = parseDate(validUntil);
		}
		catch (ParseException x)
		{
			throw new ErrorCodeException("Could not parse the validity date to create CAF token/consent: " + x.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, x);
		}

		String iban;
		String accountNumber = getParameter(new String[]{"accountnumber"});
		// The account number is required; all whitespace is removed, so "AB12 3456" becomes
		// "AB123456", and that value is used both in the token claim and in the consent payload.
		if (accountNumber == null)
			throw new ErrorCodeException("No accountnumber was given.", HttpURLConnection.HTTP_BAD_REQUEST);
		else
			iban = accountNumber.replaceAll("\\s", "");

		final String accountIban = iban;

		ServerOptions config = context.getServerOptions();

		// The lifetime passed to createToken is derived from the parsed validUntil date.
		final long expires = secondsUntilExpiry(expirationDate);

		TokenPayload payload = JwtTokenHandler.createToken(getBasePath(), context, expires, getEffectiveOrgId());

		payload.setClaim("xs2aGrantType", "CAF");

		payload.setClaim("account", iban);

		// The token is signed here and checked at once by this handler's own verifyToken before it
		// is handed out or sent anywhere.
		String token = JwtTokenHandler.signToken(payload);

		// Check the generated token.
		try
		{
			final boolean bValid = verifyToken(token);
			Logger.logVerbose("Generated CAF token is valid: " + bValid);
			if (!bValid)
				throw new ErrorCodeException("The generated CAF token is not valid.", HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		catch (Exception x)
		{
			Logger.logError("Cannot verify the generated CAF token");
			throw new ErrorCodeException("The generated CAF token is not valid: " + x.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, x);
		}

		Map<String, Object> resultMap = new HashMap<>();

		resultMap.put("cafToken", token);

		String authEndpoint = StringUtils.emptyToNull(config.getCafAuthApiEndpoint());

		String usageEndpoint = StringUtils.emptyToNull(config.getCafUrl());

		// If either endpoint is not configured, the token is still returned, with sendcaftoken
		// false, and no network call is made.
		if (authEndpoint == null || usageEndpoint == null)
		{
			resultMap.put("sendcaftoken", Boolean.FALSE);
			resultMap.put("message", "No api endpoint URL for CAF token specified in SecSign ID Server properties as value of 'extuserdir.oauth.dataexport.psd2.caf.auth.apiendpoint' or 'extuserdir.oauth.dataexport.psd2.caf.url'.");
			Logger.logWarning((String) resultMap.get("message"));
			return resultMap;
		}

		Map<String, String> requestHeaders = new HashMap<>();
		requestHeaders.put("Accept", "application/json");
		requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");

		byte[] responseBlob;

		String username = StringUtils.emptyToNull(config.getCafAuthUsername());
		// The missing username and password cases return without logging, unlike the
		// missing-endpoint case above.
		if (username == null)
		{
			resultMap.put("sendcaftoken", Boolean.FALSE);
			resultMap.put("message", "Username to get authentication JWT token is not specified in properties. Inform admin.");
			return resultMap;
		}
		String password = StringUtils.emptyToNull(config.getCafAuthPassword());
		if (password == null)
		{
			resultMap.put("sendcaftoken", Boolean.FALSE);
			resultMap.put("message", "User password to get authentication JWT token is not specified in properties. Inform admin.");
			return resultMap;
		}
		Map<String, String> params = new HashMap<>();
		params.put("username", username);
		params.put("password", password);
		String encodedParams = StringUtils.toUrlEncodedForm(params);
		try
		{
			// The first exchange logs in with a form-encoded username and password. It reuses
			// requestHeaders, which at this point still carry the form Content-Type.
			CodeGrantExchange ex = new CodeGrantExchange(authEndpoint, "POST", 60, requestHeaders, encodedParams.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", null, null);
			ex.send();
			HttpResponse response = ex.readResponse(false);
			ex.disconnect();
			responseBlob = response.getBody(); // This is a JSON object in response to the token request.
		}
		catch (Exception x)
		{
			String s = "Cannot get authorization token from '" + authEndpoint + "': " + x.getMessage();
			Logger.logException(x, s);
			resultMap.put("sendcaftoken", Boolean.FALSE);
			resultMap.put("message", s);
			return resultMap;
		}
		if (responseBlob == null)
		{
			resultMap.put("sendcaftoken", Boolean.FALSE);
			resultMap.put("message", "Did not get a response from '" + authEndpoint + "'.");
			return resultMap;
		}
		String authToken;
		try
		{
			// The login response must be JSON with an id_token field; any parse failure or missing
			// field ends the flow with sendcaftoken false.
			authToken = JsonParser.parse(responseBlob).getString("id_token");
		}
		catch (Exception x)
		{
			String s = "Cannot parse auth request response: " + x.getMessage();
			Logger.logException(x, s);
			resultMap.put("sendcaftoken", Boolean.FALSE);
			resultMap.put("message", s);
			return resultMap;
		}

		// Send the CAF consent request to the configured URL.
		final String tppIdKey = "tppId";
		Map<String, Object> consentPayload = new HashMap<>();
		consentPayload.put(tppIdKey, tppRegNumber);
		// SimpleDateFormat uses the JVM default time zone, so the day sent can differ from the day
		// used for the token expiry near midnight.
		consentPayload.put("validUntil", new SimpleDateFormat("yyyy-MM-dd").format(expirationDate));
		consentPayload.put("cardNumber", cardNumber);
		consentPayload.put("email", email);

		Map<String, String> scaAccount = new HashMap<>();
		scaAccount.put("iban", accountIban);
		consentPayload.put("account", scaAccount);

		Map<String, Object> customPayload = new HashMap<>();
		customPayload.put("token", token);
		consentPayload.put("customProperties", customPayload);

		requestHeaders.put("Accept", "application/json");
		// The same header map is reused, so this replaces the form Content-Type from the login
		// call before the Authorization header is added.
		requestHeaders.put("Content-Type", "application/json");

		Map<String, String> principalUser = new HashMap<>();
		principalUser.put("id", secSignId);
		// The SecSign ID is sent as the single principal user of the consent.
		consentPayload.put("principalUsers", CollectionUtils.asList(new Map[]{principalUser}));
		requestHeaders.put("Authorization", "Bearer " + authToken);
		Logger.logVerbose("Send request to '" + usageEndpoint + "'.");
		final String body = JsonFormatter.toJson(consentPayload, true, true);

		if (config.isCafVerboseLogging())
			Logger.logVerbose("Request: " + body);
		final byte[] postData = body.getBytes(StandardCharsets.UTF_8);
		try
		{
			CodeGrantExchange ex = new CodeGrantExchange(usageEndpoint, "POST", 60, requestHeaders, postData, "application/json", null, null);
			ex.send();
			HttpResponse response = ex.readResponse(false);
			ex.disconnect();
			responseBlob = response.getBody(); // This is a JSON object in response to the consent request.
			// Only checks that the response can be parsed.
			JsonParser.parse(responseBlob);
			if (config.isCafVerboseLogging())
				Logger.logVerbose("Response: " + new String(responseBlob, StandardCharsets.UTF_8));
			resultMap.put("sendcaftoken", Boolean.TRUE);
		}
		catch (Exception x)
		{
			String s = "Cannot send CAF token to '" + usageEndpoint + "': " + x.getMessage();
			Logger.logException(x, s);
			resultMap.put("sendcaftoken", Boolean.FALSE);
			resultMap.put("message", s);
			return resultMap;
		}

		return resultMap;
	}
}
