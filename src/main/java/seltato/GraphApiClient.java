package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.secsignid.PurviewConnector;
import welroren.user.bo.IdProfile;

/**
 * The <code>GraphApiClient</code> class allows access to an Entra ID organization using
 * the Microsoft Graph API.
 */
public class GraphApiClient extends TokenRequest {

	/** Root URL of the Graph API. */
	private static String graphBaseUrl = "https://graph.microsoft.com";

	/** Default access scope for the app. */
	public static String defaultScope = "https://graph.microsoft.com/.default";

	/**
	 * Result of refreshAccessTokenWithScope for the aadrm scope. It stays null until
	 * refreshAccessToken has run, and decryptPdf passes it on as is.
	 */
	private String aadrmScope;
	/**
	 * Result of refreshAccessTokenWithScope for the Purview policy scope. It is set together with
	 * aadrmScope and is likewise null before the first refresh.
	 */
	private String purviewScope;

	/** The status code of each request of {@link #runGraphTests(String)}, by URL. */
	private final Map<String, Integer> testResults = new HashMap<>();
	
	/**
	 * A <code>GraphApiClient</code> instance allows interaction with an Entra ID organization.
	 * 
	 * @param clientId The apps client or application id.
	 * @param sessionCache The TLS session cache for speeding TLS handshakes.
	 * @param clientSecret The app's secret.
	 * @param scope The MS Graph access scope, e.g. {@code defaultScope} for applications. 
	 * @param authOptions The authentication service options to be used.
	 * @param useUrlConnection <code>true</code> if HttpUrlConnection should be used, <code>false</code> in case HttpCLient should be used
	 *        if available.
	 */
	public GraphApiClient(String clientId, TlsSessionCache sessionCache, String clientSecret, String scope, AuthOptions authOptions,
			boolean useUrlConnection) {
		// No auth context and no redirect URI are passed, so the app is identified only by its
		// client id, secret and scope.
		super(clientId, sessionCache, (AuthContext2) null, clientSecret, scope, null /* no redirect */, authOptions, useUrlConnection);
		// the address of the Graph API as the settings name it
		graphBaseUrl = AppContext.getInstance().getServerOptions().getGraphApiUrl();
	}

	/**
	 * Search a user having a mail address, UPN, etc. matching the search term.
	 * 
	 * @param userPrincipalName The email address or userPrincipalName to search.
	 * @return An {@link IdProfile} instance containing the user's attributes or
	 *         {@code null} if no user was found.
	 * @throws StatusException In case of network errors.
	 * @throws ParseException In case of Graph API protocol errors.
	 */
	public IdProfile getUserProfile(String userPrincipalName) throws StatusException, ParseException {
		// The term ends up inside single-quoted OData literals. It is escaped once here and then
		// used for both the mail and the userPrincipalName comparison.
		String search = StringUtils.escapeODataString(userPrincipalName);
		String userAttributes = "companyName,department,givenName,mail,surname,preferredLanguage,mobilePhone,city,country,postalCode,state,streetAddress,userPrincipalName,onPremisesSecurityIdentifier";
		String query = "$filter=mail%20eq%20'" + search + "'%20or%20userPrincipalName%20eq%20'" + search +
		"'&$top=" + 2 + "&$select=" + userAttributes;
		// $top=2 is just enough to detect ambiguity: a single hit is used, and a second hit makes
		// the lookup fail instead of picking one at random.
		List<JsonObject> users = fetchUsers(query);
		int userCount = users.size();
		if (userCount == 0) {
			return null;
		} else {
			if (userCount > 1) {
				String bMsg = "The GraphApi query for a user matching '" + userPrincipalName + "' has returned more than one result.";
				throw new StatusException(bMsg);
			}
			// Attributes missing from the response come back from getString as null and are stored
			// in the profile as null.
			JsonObject user = users.get(0);
			IdProfile idProfile = new IdProfile();
			idProfile.setEmailAddress(user.getString("mail"));
			idProfile.setLastName(user.getString("surname"));
			idProfile.setFirstName(user.getString("givenName"));
			idProfile.setCompanyName(user.getString("companyName"));
			idProfile.setDepartment(user.getString("department"));
			idProfile.setLanguage(user.getString("preferredLanguage"));
			idProfile.setMobilPhoneNr(user.getString("mobilePhone"));
			idProfile.setCity(user.getString("city"));
			idProfile.setCountry(user.getString("country"));
			idProfile.setZipCode(user.getString("postalCode"));
			idProfile.setState(user.getString("state"));
			idProfile.setAddress1(user.getString("streetAddress"));
			idProfile.setUserPrincipalName(user.getString("userPrincipalName"));
			String consistencyGuid = user.getString("mS-DS-ConsistencyGuid");
			idProfile.setAdObjectGUID(consistencyGuid);
			String objectSid = user.getString("onPremisesSecurityIdentifier");
			idProfile.setAdObjectSid(objectSid);
			return idProfile;
		}

	}
	
	/**
	 * Search user e-mail addresses which matching the search term.
	 * 
	 * @param search The string describing the matching user.
	 * @return An array containing the e-mail addresses of the matching users.
	 * @throws StatusException In case of network errors.
	 * @throws ParseException In case of Graph API protocol errors.
	 */
	public String[] searchUserEmails(String search) throws StatusException, ParseException {
		String value = StringUtils.escapeODataString(search);
		String userAttribute = "mail";
		// Prefix match on displayName, givenName, surname, mail and userPrincipalName, capped at
		// 20 hits, with only mail selected.
		String query = "$filter=startswith(displayName,'" + value + "')%20or%20startswith(givenName,'" + value + "')%20or%20" +
				"startswith(surname,'" + value + "')%20or%20startswith(mail,'" + value + "')%20or%20startswith(userPrincipalName,'" + value
				+ "')&$top=" + 20 + "&$select=" + userAttribute;
		List<JsonObject> users = fetchUsers(query);
		ArrayList<String> userEmails = new ArrayList<>();
		// Hits without a mail attribute are logged and skipped, so the array can be shorter than
		// the number of users returned.
		for (JsonObject user : users) {
			String mail = user.getString(userAttribute);
			if (null == mail) {
				Logger.logWarning("The GraphApi e-mail query result " + user + " does not contain the attribute '" + userAttribute + "': "
						+ user);
			} else {
				userEmails.add(mail);
			}
		}
		return userEmails.toArray(new String[0]);
	}

	/**
	 * Query the names of all groups which are entitled to the user identified by {@code userPrincipalName}.
	 * 
	 * @param userPrincipalName The user identifier, no attempt is made to escape this user's identifier.
	 * @return A list of group names the user is entitled to; see also {@link #getUserGroupIds(String)}.
	 * @throws ParseException In case the MS Graph responses cannot be evaluated.
	 * @throws StatusException In case the MS Graph responses report errors.
	 */
	public String[] getUserGroupNames(String userPrincipalName) throws StatusException, ParseException {
		String nameAttribute = "displayName";
		// $top=999 asks for up to 999 entries. Only the 'value' array of this one response is
		// read, so further pages are not fetched.
		String query = "?$select=" + nameAttribute + "&$top=" + 999;
		// The '/$/microsoft.graph.group' cast limits the results to groups. The user identifier is
		// substituted into the path unescaped.
		String url = graphBaseUrl + GraphEndpoints.userMemberGroups.replace("{userPrincipalName}", userPrincipalName) + "/$/microsoft.graph.group"
				+ query; // get groups the user is member of
		HttpResponse response;
		try {
			// Any failure while sending, whatever its type, is rethrown wrapped in a
			// StatusException.
			response = sendWithBearerToken(url, "GET", null, null, null, false);
		} catch (Exception e) {
			throw new StatusException("Graph API getMemberGroupsOfUser failed", e);
		}
		JsonArray jsonValues = parseResponseValues(response);
		// Names keep the response order one to one. A single entry without displayName fails the
		// whole call instead of being skipped.
		String[] groupNames = new String[jsonValues.size()];
		for (int i = 0; i < jsonValues.size(); i++) {
			JsonObject jsonObject;
			try {
				jsonObject = jsonValues.getJsonObject(i);
			} catch (AuthException2 e) {
				Logger.logException(e, "Graph API getMemberGroupsOfUser JSON response: " + jsonValues);
				throw new ParseException("The Graph API query for groups the user '" + userPrincipalName
						+ "' is member of contains an unsupported JSON Object type ", 1);
			}
			String groupName = jsonObject.getString(nameAttribute);
			if (null == groupName) {
				String bMsg = "The Graph API query for groups the user '" + userPrincipalName + "' is member of contains the result "
						+ jsonObject + " which does not contain the attribute '" + nameAttribute + "'.";
				throw new ParseException(bMsg, 0);
			}
			groupNames[i] = groupName;
		}
		return groupNames;
	}

	/**
	 * Query the ids of all groups which are entitled to the user identified by {@code userPrincipalName}.
	 * 
	 * @param userPrincipalName The user identifier, no attempt is made to escape this user's identifier.
	 * @return A list of group ids the user is entitled to; see also {@link #getUserGroupNames(String)}.
	 * @throws ParseException In case the MS Graph responses cannot be evaluated.
	 * @throws StatusException In case the MS Graph responses report errors.
	 */
	public String[] getUserGroupIds(String userPrincipalName) throws StatusException, ParseException {
		String idAttribute = "id";
		String query = "?$top=" + 999;
		// memberOf has no type cast here, so ids of every directory object the user is a member of
		// are returned. At most 999 come from the first page.
		String url = graphBaseUrl + GraphEndpoints.userMemberOf.replace("{userPrincipalName}", userPrincipalName) + query;
		HttpResponse response;
		try {
			response = sendWithBearerToken(url, "GET", null, null, null, false);
		} catch (Exception e) {
			throw new StatusException("Graph API " + url + " failed", e);
		}
		JsonArray jsonValues = parseResponseValues(response);
		String[] groupIds = new String[jsonValues.size()];
		for (int i = 0; i < jsonValues.size(); i++) {
			JsonObject jsonObject;
			try {
				jsonObject = jsonValues.getJsonObject(i);
			} catch (AuthException2 e) {
				Logger.logException(e, "Graph API " + url + " JSON response: " + jsonValues);
				throw new ParseException(
						"The Graph API query for member groups of the user '" + userPrincipalName + "' contains an unsupported JSON Object type", 1);
			}
			// A single entry without an id fails the whole call, just as a missing displayName
			// does in getUserGroupNames.
			String groupId = jsonObject.getString(idAttribute);
			if (null == groupId) {
				String bMsg = "The Graph API query for member groups of the user '" + userPrincipalName + "' contains the result " + jsonObject
						+ " which does not contain the attribute '" + idAttribute + "'.";
				throw new ParseException(bMsg, 0);
			}
			groupIds[i] = groupId;
		}
		return groupIds;
	}

	/**
	 * Query the direct or transitively collected member of a group specified by its ID, returning a JSON array for the requested
	 * attributes of the members.
	 * 
	 * @param groupId The group's object id.
	 * @param transitive If {@code true}, transitive group membership is returned, direct membership is returned else.
	 * @param groupAttributes A comma separated list of the requested user attributes.
	 * @return The group members returned as a JSON array.
	 * @throws StatusException In case of issues with creating or sending the HTTP request, or reading the MS Graph response.
	 * @throws ParseException If the response data contain errors.
	 */
	public JsonArray getGroupMembers(String groupId, boolean transitive, String groupAttributes) throws StatusException, ParseException {
		String endPoint = transitive ? GraphEndpoints.groupMembersTransitive : GraphEndpoints.groupMembers;
		// groupAttributes is inserted unescaped and must already be a comma-separated list, such
		// as joinWithComma builds. The group id replaces {id} in the path.
		String url = graphBaseUrl + endPoint.replace("{id}", groupId) + "?$select=" + groupAttributes + "&$top=" + 999;
		HttpResponse response;
		try {
			response = sendWithBearerToken(url, "GET", null, null, null, false);
		} catch (Exception e) {
			throw new StatusException("Graph API getMembersOfGroup failed", e);
		}
		// This is the raw 'value' array of the first page only, at most 999 members.
		return parseResponseValues(response);
	}

	/**
	 * Searches groups with names that start with a specific string.
	 * 
	 * @param name The name filter, e.g., "Sales-" for all sales groups.
	 * @param groupAttributes The group attributes to be returned.
	 * @return The MS Graph result.
	 * @throws ParseException If the result cannot be interpreted.
	 * @throws StatusException If there are issues with the authenticator, the network or the MS Graph.
	 */
	public JsonArray searchGroupsByName(String name, String... groupAttributes) throws StatusException, ParseException {
		String value = StringUtils.escapeODataString(name);
		// This is a prefix match; the name is escaped as an OData string literal before it goes
		// into the filter.
		String filter = "$filter=startsWith(displayName,'" + value + "')";
		return queryGroups(filter, groupAttributes);
	}

	/**
	 * Finds and returns groups with the specified {@code displayName}.
	 * 
	 * @param displayName The group name.
	 * @param attributes Desired group attributes.
	 * @return Returns a JSON array containing MS Entra ID groups with full matching of the group name.
	 * @throws StatusException If there are issues with the authenticator, the network or the MS Graph.
	 * @throws ParseException If the result cannot be interpreted.
	 */
	public JsonArray findGroupsByDisplayName(String displayName, String... attributes) throws StatusException, ParseException {
		// Exact equality on displayName. Several groups may share a name, so the array can hold
		// more than one entry.
		String filter = "$filter=displayName%20eq%20'" + StringUtils.escapeODataString(displayName) + "'";
		return queryGroups(filter, attributes);
	}

	/**
	 * Fetches Entra-ID groups which match the specified filter. Returns all groups if {@code filterStr=null}.
	 * 
	 * @param filterStr May be {@code null} or a URL segment for filtering the result, e.g., {@code "$filter=startsWith(displayName,'Sales-')"}.
	 * @param groupAttributes The group attributes to be returned.
	 * @return The MS Graph result.
	 * @throws ParseException If the result cannot be interpreted.
	 * @throws StatusException If there are issues with the authenticator, the network or the MS Graph.
	 */
	protected JsonArray queryGroups(String filterStr, String... groupAttributes) throws StatusException, ParseException {
		String attributes = String.join(",", groupAttributes);
		// A filter, if given, is appended after $select with '&'. With a null filter every group
		// is requested, but only the first response page is read.
		String url = graphBaseUrl + GraphEndpoints.groups + "?$select=" + attributes + (null != filterStr ? "&" + filterStr : "");
		HttpResponse response;
		try {
			response = sendWithBearerToken(url, "GET", null, null, null, false);
		} catch (Exception e) {
			throw new StatusException("Graph API queryAllGroupsWithNameFilter failed", e);
		}
		return parseResponseValues(response);
	}

	/**
	 * Checks if a user is member of a group.
	 * 
	 * @param userId The user ID.
	 * @param groupId The group ID.
	 * @return Returns {@code true} if the user is member of the group.
	 * @throws StatusException Communication errors.
	 * @throws ParseException The result cannot be interpreted.
	 */
	public boolean isUserMemberOfGroup(String userId, String groupId) throws StatusException, ParseException {
		// The body is {"groupIds":[groupId]}. Only one id is sent, so the answer can contain at
		// most that id.
		Map<String,String[]> params = new HashMap<>();
		params.put("groupIds", new String[] { groupId });
		byte[] content = JsonFormatter.toJson(params).getBytes(StandardCharsets.UTF_8);
		String url = graphBaseUrl + GraphEndpoints.checkMemberGroups.replace("{userPrincipalName}", userId);
		HttpResponse response;
		try {
			// A 404 counts as "not a member" rather than an error. Other StatusExceptions
			// propagate unchanged, and every other exception is wrapped.
			response = sendWithBearerToken(url, "POST", null, content, "application/json", false);
		} catch (StatusException e) {
			if (e.getStatus() == 404) {
				// A 404 is taken to mean that the user doesn't exist, so no group membership is granted.
				Logger.logWarning("Graph API received a 404 for the following URL and assumes the user doesn't exist: " + url);
				return false;
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw new StatusException("Graph API isUserMemberGroup failed", e);
		}
		JsonArray jsonArray = parseResponseValues(response);
		// An empty array means no membership. The first entry must equal groupId, compared
		// ignoring case; any other id is reported as a protocol error.
		for (int i = 0; i < jsonArray.size(); i++) {
			String resolvedGroup;
			try {
				resolvedGroup = jsonArray.getJsonValue(i).getStringValue();
			} catch (AuthException2 e) {
				Logger.logException(e, "Graph Api JSON response: " + jsonArray);
				throw new ParseException("The Graph API response to check if the user '" + userId
						+ "' is member of the group with ID " + groupId + " contains an unsupported JSON Object type", 1);
			}
			if (groupId.equalsIgnoreCase(resolvedGroup)) {
				return true;
			} else {
				String bMsg = "The Graph API response to check if the user '" + userId + "' is member of the group with ID " + groupId
						+ " has answered that the user is member of " + resolvedGroup;
				throw new ParseException(bMsg, 1);
			}
		}
		return false;
	}

	/**
	 * Fetches Entra-ID users which match the specified query. All users are returned if {@code query=null}.
	 * 
	 * @param query The query for select the user attributes to return.
	 * @return The MS Graph result.
	 * @throws ParseException If the result cannot be interpreted.
	 * @throws StatusException If there are issues with the authenticator, the network or the MS Graph.
	 */
	@NotNull
	private final List<JsonObject> fetchUsers(String query) throws StatusException, ParseException {
		// The query is appended after '?' unchanged, so callers must escape their own literals.
		String url = graphBaseUrl + GraphEndpoints.users;
		if (query != null) {
			url += "?" + query;
		}
		HttpResponse response;
		try {
			response = sendWithBearerToken(url, "GET", null, null, null, false);
		} catch (Exception e) {
			throw new StatusException("Graph API getUsers failed: " + e.getMessage(), e);
		}
		JsonArray jsonArray = parseResponseValues(response);
		List<JsonObject> resultList = new ArrayList<>();
		// Every entry must be a JSON object. One entry that is not an object makes the whole call
		// fail with a ParseException.
		for (int i = 0; i < jsonArray.size(); i++) {
			JsonObject jsonObject;
			try {
				jsonObject = jsonArray.getJsonObject(i);
			} catch (AuthException2 e) {
				Logger.logException(e, "Graph Api JSON response: " + jsonArray);
				throw new ParseException("The Graph Api response for " + url + " contains an unsupported JSON Object type", 1);
			}
			resultList.add(jsonObject);
		}
		return resultList;
	}

	/**
	 * Tries reading users and groups with the access token this client obtained and records the
	 * status code of each request by its URL (a failed request is logged).
	 */
	public void runGraphTests(String accessToken) {
		Logger.logVerbose("Testing the Graph API with " + (accessToken == null ? "no" : "an") + " access token.");
		for (String endpoint : new String[] { GraphEndpoints.users, GraphEndpoints.groups }) {
			String url = graphBaseUrl + endpoint + "?$top=1";
			int status = 200;
			try {
				sendWithBearerToken(url, "GET", null, null, null, false);
			} catch (StatusException e) {
				Logger.logException(e, "The Graph API test request " + url + " failed");
				status = e.getStatus();
			}
			testResults.put(url, status);
		}
	}

	public Map<String, Integer> getTestResults() {
		return testResults;
	}

	/**
	 * Searches for a group with the specified name and returns its object id.
	 * 
	 * @param name The group's name.
	 * @return The group's object id.
	 * @throws CodedAuthException In case no group with this name is registered.
	 * @throws StatusException In case of network errors.
	 * @throws ParseException In case the query result has an incorrect format or Graph API errors are reported.
	 */
	public String getGroupIdByName(String name) throws StatusException, ParseException, CodedAuthException {
		String idAttribute = "id";
		String query = "$filter=displayName%20eq%20'" + StringUtils.escapeODataString(name) + "'&$select=" + idAttribute;
		List<JsonObject> groups = fetchGroups(query);
		// No match throws CodedAuthException with code 2 and several matches throw ParseException, so
		// callers can tell a missing group from an ambiguous one.
		if (groups.isEmpty()) {
			throw new CodedAuthException("No group was found with the displayName '" + name + "'.", 2);
		}
		if (groups.size() != 1) {
			throw new ParseException("The GraphApi query has returned " + groups.size() + " groups having the displayName '" + name + "'.", 0);
		}
		JsonObject group = groups.get(0);
		String groupId = group.getString(idAttribute);
		if (null == groupId) {
			throw new ParseException("The GraphApi group ID query result " + group + " does not contain the attribute '" + idAttribute + "': ", 0);
		}
		return groupId;
	}

	/**
	 * Fetches Entra-ID groups which match the specified filter. All groups are returned if {@code query=null}.
	 * 
	 * @param query The URL segment for select the groups to return.
	 * @return The MS Graph result.
	 * @throws ParseException If the result cannot be evaluated.
	 * @throws StatusException If there are issues with the authenticator, the network or the MS Graph.
	 */
	private final List<JsonObject> fetchGroups(String query) throws StatusException, ParseException {
		// The query is appended after '?' unchanged. The result holds only the first response
		// page.
		String url = graphBaseUrl + GraphEndpoints.groups;
		if (query != null) {
			url += "?" + query;
		}
		HttpResponse response;
		try {
			response = sendWithBearerToken(url, "GET", null, null, null, false);
		} catch (Exception e) {
			throw new StatusException("Graph API getGroups failed: " + e.getMessage(), e);
		}
		JsonArray jsonArray = parseResponseValues(response);
		if (jsonArray == null) {
			return Collections.emptyList();
		}
		List<JsonObject> resultList = new ArrayList<>(jsonArray.size());
		for (int i = 0; i < jsonArray.size(); i++) {
			JsonObject jsonObject;
			try {
				jsonObject = jsonArray.getJsonObject(i);
			} catch (AuthException2 e) {
				Logger.logException(e, "Graph Api JSON response: " + jsonArray);
				throw new ParseException("The Graph Api response for " + url + " contains an unsupported JSON Object type " + e.getMessage(), 1);
			}
			resultList.add(jsonObject);
		}
		return resultList;
	}

	
	//
	// Utility functions
	//
	
	/**
	 * Parses the HTTP body, a string, as a JSON object and returns its "value" array.
	 * @param response The HTTP response having the "value" array.
	 * @return The "value" array of the response.
	 * @throws ParseException In case the content has an incorrect character encoding or formatting.
	 */
	protected static JsonArray parseResponseValues(HttpResponse response) throws ParseException {
		String jsonResponse = null;
		// The response charset is used for decoding, falling back to UTF-8 when none is given. A
		// charset the JVM does not know becomes a ParseException.
		String contentType = response.getCharset();
		byte[] content = response.getContent();
		if (null == content) {
			throw new ParseException("The Graph API response content is null.", 0);
		}
		try {
			jsonResponse = new String(content, contentType == null ? "UTF-8" : contentType);
			// Only the top-level 'value' array is read. Paging links and every other key of the
			// body are ignored.
			JsonArray jsonValues = JsonParser.parse(jsonResponse).getArray("value");
			// A body without 'value' is logged and reported in full, so the cause shows up in both
			// the log and the exception.
			if (null == jsonValues) {
				Logger.logError("The Graph API JSON response doesn't contain key called 'value': " + jsonResponse);
				throw new ParseException("The Graph API JSON response doesn't contain key called 'value': " + jsonResponse, 1);
			}
			return jsonValues;
		} catch (UnsupportedEncodingException e) {
			Logger.logException(e, "Graph Api JSON response with unsupported encoding: " + jsonResponse);
			throw new ParseException("The Graph API response has an unsupported encoding (" + contentType + "): " + e.getMessage(), 0);
		} catch (JsonParseException e) {
			Logger.logException(e, "Graph Api JSON response with parse exception: " + jsonResponse);
			throw new ParseException("The Graph API JSON response could not be parsed: " + e.getMessage(), 1);
		} catch (AuthException2 e) {
			Logger.logException(e, "Graph Api JSON response with JSON exception: " + jsonResponse);
			throw new ParseException("The Graph API JSON response could not be evaluated: " + e.getMessage(), 1);
		}
	}
	
	
	/**
	 * Joins all values by a {@code ,} (comma) which is how attribute lists are defined in MS Graph API.
	 * 
	 * @param values The values to join.
	 * @return The joined value.
	 */
	public static String joinWithComma(String... values) {
		// For example, joinWithComma("id", "displayName") gives "id,displayName".
		return String.join(",", values);
	}

	/** The options of the server, which also hold the SMTP sign settings. */
	public static ServerOptions getServerOptions() {
		return AppContext.getConfig();
	}

	/**
	 * Refreshes the access tokens of the current user for the MS Purview OAuth scopes.
	 * @throws IOException
	 */
	public void refreshAccessToken() throws IOException, ParseException {
		// The two tokens are fetched one after the other. If the second fetch fails, aadrmScope
		// already holds the new value while purviewScope keeps the old one.
		aadrmScope = this.refreshAccessTokenWithScope("https://aadrm.com/user_impersonation");
		purviewScope = this.refreshAccessTokenWithScope("https://psor.o365syncservice.com/UnifiedPolicy.User.Read");
	}

	/**
	 * Decrypt pdf protected by Purview with access token of current user.
	 *
	 * @param pdfDocument The pdf document to decrypt.
	 * @param userId The user on whose behalf the document is decrypted.
	 * @return The decrypted document.
	 * @throws java.io.IOException In case the decryption fails.
	 */
	public byte[] decryptPdf(PdfDocument2 pdfDocument, String userId) throws IOException {
		// The native library must be loaded before PurviewConnector is called. System.loadLibrary
		// throws UnsatisfiedLinkError when the library is not on java.library.path, and later
		// loads in the same class loader have no further effect.
		loadPurviewLibrary();
		Logger.logInfo("Trying to decrypt Purview protected pdf");
		// Both token arguments are null unless refreshAccessToken has been called before.
		return PurviewConnector.decrypt(aadrmScope, purviewScope, userId, pdfDocument.getBytes(), clientId);
	}

	private static void loadPurviewLibrary() {
		// The search path is logged first so that a failing load can be traced to the directories
		// that were searched.
		Logger.logInfo("Searching for purview library in: " + System.getProperty("java.library.path"));
		System.loadLibrary("PurviewConnector");
		Logger.logInfo("Loaded purview library");
	}
}
