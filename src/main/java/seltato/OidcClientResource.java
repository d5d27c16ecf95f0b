/*
 * Serves the REST and HTML views of OpenID Connect client registrations for the session's
 * organisation. The execute methods dispatch on whether a path parameter is present: GET lists
 * clients, returns one client's details or a freshly generated secret, POST creates or updates,
 * and PUT deletes the ids given in the path. Every action except secret generation first passes an
 * access check, and single-client reads and updates also compare the stored org with the session
 * org. Results are left in resultMap, which getTemplateBuilder later turns into HTML, so rendering
 * depends on the GET that filled it. Group links and ID token claim links live in their own tables
 * and are rewritten wholesale on update.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;

public class OidcClientResource extends RestRequestHandler
{
	/** The methods this resource answers: read, create and update. */
	private static final Set<Integer> allowedMethods = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_PUT);


	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
	{
		// With a path parameter the request targets one client; without one it lists all clients
		// of the effective org.
		if(this.isRedirectEnabled())
		{
			// The literal segment recreateSecret is tested before the parameter is read as a
			// number; any other first segment is taken as a client id.
			if(this.getParam(0).equals("recreateSecret"))
			{
				this.resultMap = this.generateSecret();
			}
			else
			{
				this.resultMap = this.getClientDetails(this.getParamLong(0), appContext, conn);
			}
		}
		else
		{
			this.resultMap = this.getClientList(appContext, conn);
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		// A path parameter selects an existing client to update; a POST without one creates a new
		// client.
		if(this.isRedirectEnabled())
		{
			this.resultMap = this.updateClient(this.getParamLong(0), appContext, conn);
		}
		else
		{
			this.resultMap = this.createClient(appContext, conn);
		}
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException
	{
		// PUT deletes: the first path parameter is read as an array of client ids and each is
		// removed in turn, each with its own access check. A null array deletes nothing, and a PUT
		// without a path parameter is rejected as a wrong parameter count.
		if(this.isRedirectEnabled())
		{
			final Long[] elements = this.getParamLongArray(0);
			if(elements != null)
			{
				for(Long element : elements)
					deleteClient(element, appContext, conn);
			}
		}
		else
		{
			throw wrongParameterCountError();
		}
	}

	/**
	 * Replaces a client's group links, its stored fields and its ID token claim links from the
	 * request parameters and returns the written values as a map. Every exception raised inside
	 * the try block, the ErrorCodeExceptions thrown there included, is rethrown as a 400
	 * ErrorCodeException carrying the original as cause.
	 */
	private final Map<String, Object> updateClient(Long clientId, AppContext appContext, Connection conn) throws ErrorCodeException
	{
		final String oid = "welroren.secsignid.rest.v1.OidcClient.updateOidcClient";
		if(!AccessChecker.checkAccess(oid, appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update an OpenID Connect client.", 403);

		try
		{
			// The client is looked up in the effective org, but may only be changed when its
			// stored org equals the session org.
			final OidcClient existingClient = SecPkiSessionRegistry.getInstance().getOidcClientDao().findById(clientId, this.getEffectiveOrgId());
			if(!existingClient.getOrgId().equals(this.getSessionOrgId()))
				throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update an OpenID Connect client of another org.", 403);
			final List<String> missingValues = new ArrayList<String>();
			final String paramgroups = "groups";
			final List<String> requestGroups = this.getStringList(paramgroups);
			// Copying the requested names into a set drops duplicates, so each group is linked at
			// most once.
			final Set<String> groupNames = new HashSet<String>(requestGroups);

			final String paramadd = "add";
			// Only the value true, in any letter case, turns on add mode; a missing parameter
			// gives false.
			final boolean addAdditionalGroups = Boolean.valueOf(this.getParameter(paramadd)).booleanValue();

			final OidcClientUsrGroupDao clientUserGroupDao = new OidcClientUsrGroupDao(appContext, this.getAuthContext());
			final UserGroupDao2 userGroupDao = new UserGroupDao2(appContext, this.getAuthContext());
			final Long orgId = this.getSessionOrgId();

			// In add mode the names of the groups already linked are merged into the set; this has
			// to happen before the links are deleted below, or those groups would be lost.
			if(addAdditionalGroups)
			{
				// add additional groups to existing ones
				try
				{
					final OidcClientUsrGroup clientUserGroup = new OidcClientUsrGroup();
					clientUserGroup.setOidcClientId(clientId);
					final List<OidcClientUsrGroup> clientUserGroups = clientUserGroupDao.findByExample(clientUserGroup, conn);
					for(OidcClientUsrGroup cug : clientUserGroups)
					{
						// Each linked group id is resolved to its name within the session org,
						// because the links are later re-created from names.
						groupNames.add(userGroupDao.findByIdAndOrg(cug.getUserGroupId(), orgId, conn).getName());
					}
				}
				catch(StatusException ex)
				{
					Logger.logError("Cannot get usergroups of OpenID Connect client with id '" + clientId + "'");
					throw new ErrorCodeException("User groups of OpenID Connect client cannot be updated: " + ex.getMessage(), 500, ex);
				}
			}

			// All links of this client are deleted and one link per name in the set is inserted,
			// so the set becomes the complete group list. Example: existing links A and B with
			// request groups C give links A, B, C when add is true, and only C when it is false.
			OidcClientUsrGroup pattern = new OidcClientUsrGroup();
			pattern.setOidcClientId(clientId);

			clientUserGroupDao.delete(pattern, conn);

			for(String name : groupNames)
			{
				final Long groupId = userGroupDao.findIdByName(name, orgId, conn);
				final OidcClientUsrGroup ucg = new OidcClientUsrGroup();
				ucg.setOidcClientId(clientId);
				ucg.setUserGroupId(groupId);
				clientUserGroupDao.insert(ucg, conn);
			}

			// This object carries only the id and is what a groups-only update returns.
			final OidcClient client = new OidcClient();
			client.setId(clientId);

			// A groups-only update is signalled by groups and update both passing isParamTrue and
			// update being equal to the string groups; it stops after the group links and leaves
			// the client fields and claim links untouched.
			final boolean onlyAddGroup = this.isParamTrue(paramgroups) && this.isParamTrue("update") && this.getParameter("update").equals(paramgroups);
			if(onlyAddGroup)
			{
				return oidcClientToMap(client);
			}

			// Full update: the client fields are taken from the request, and a missing secret, an
			// empty login description or an absent or empty logo is recorded by name in
			// missingValues.
			final String clientid = this.getParameter("clientid");
			final String redirecturi = this.getParameter("redirecturi");
			final String secret = this.getParameter("secret");
			final String mustusepkce = this.getParameter("mustusepkce");
			final String logindescription = this.getParameter("logindescription");
			final OidcClient updateClient = new OidcClient();
			updateClient.setClientId(clientid);
			updateClient.setRedirectUri(redirecturi);
			updateClient.setSecret(secret);

			if(secret == null)
				missingValues.add("secret");

			// Only the exact string true enables PKCE; anything else, absence included, stores
			// FALSE.
			if("true".equals(mustusepkce))
				updateClient.setMustUsePKCE(Boolean.TRUE);
			else
				updateClient.setMustUsePKCE(Boolean.FALSE);
			updateClient.setLoginDescription(logindescription);
			if(StringUtils.isEmpty(logindescription))
				missingValues.add("loginDescription");
			// A logo is decoded from base64 and accepted only if one of the two type checks
			// matches; otherwise the request fails with 400.
			if(this.isParamTrue("loginLogo"))
			{
				final String loginLogoBase64 = this.getParameter("loginLogo");
				if(StringUtils.isEmpty(loginLogoBase64))
				{
					missingValues.add("loginLogo");
				}
				else
				{
					final byte[] loginLogo = Base64Encoder.decode(loginLogoBase64);
					if(!Base64Encoder.matchesType(loginLogo, 1, 3) && !StringUtils.matchesAny(loginLogo, null))
						throw new ErrorCodeException("Uploaded base64 OIDC client login logo is of an unsupported type.", 400);
					updateClient.setLoginLogo(loginLogo);
				}
			}
			else
				missingValues.add("loginLogo");

			// Example: a request with a description but no secret and no loginLogo parameter
			// passes the names secret and loginLogo to setMissingFields; when nothing is missing
			// the call is skipped.
			if(!missingValues.isEmpty())
				updateClient.setMissingFields(missingValues.toArray(new String[0]));

			// Saved under the path id in the effective org; the claim links are rewritten only
			// after this save.
			SecPkiSessionRegistry.getInstance().getOidcClientDao().save(updateClient, clientId, this.getEffectiveOrgId());
			final String paramclaimids = "oidcidtokenclaim";
			final List<Long> idTokenClaims = this.getLongList(paramclaimids);
			OidcAttrClientDao attrClientDao = new OidcAttrClientDao(appContext, getAuthContext());
			OidcAttrClient attr = new OidcAttrClient();
			attr.setOidcClientId(clientId);
			// Claim links are replaced wholesale: all existing rows for this client are removed,
			// then one row per id in oidcidtokenclaim is upserted, so an empty list leaves the
			// client without claims.
			final long deletedEntries = attrClientDao.deleteBoCount(attr, conn);
			Logger.logVerbose("Deleted " + deletedEntries + " entries in table OidcAttrClient.");
			for(Long id : idTokenClaims)
			{
				final OidcAttrClient attribuuid = new OidcAttrClient();
				attribuuid.setOidcTokenAttribId(id);
				attribuuid.setOidcClientId(clientId);
				attrClientDao.upsertBo(attribuuid, conn);
			}
			return oidcClientToMap(updateClient);
		}
		catch(Exception ex)
		{
			throw new ErrorCodeException("OpenID Connect client could not be created: " + ex.getMessage(), 400, ex);
		}
	}

	/**
	 * Deletes a client together with its claim links and group links. The link rows are removed
	 * first and the client row last, so no link row is left pointing at a deleted client; the
	 * deleted row counts are only logged.
	 */
	private final void deleteClient(Long clientId, AppContext appContext, Connection conn) throws StatusException, SQLException, ErrorCodeException
	{
		final String oid = "welroren.secsignid.rest.v1.OidcClient.deleteOidcClient";
		if(!AccessChecker.checkAccess(oid, appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to delete an OpenID Connect client.", 403);

		final OidcAttrClientDao attrClientDao = new OidcAttrClientDao(appContext, getAuthContext());
		final OidcAttrClient pattern = new OidcAttrClient();
		pattern.setOidcClientId(clientId);
		final long deletedEntries = attrClientDao.deleteBoCount(pattern, conn);
		Logger.logVerbose("Deleted " + deletedEntries + " entries in table OidcAttrClient.");

		final OidcClientUsrGroupDao clientUserGroupDao = new OidcClientUsrGroupDao(appContext, getAuthContext());
		OidcClientUsrGroup dummy2 = new OidcClientUsrGroup();
		dummy2.setOidcClientId(clientId);

		final long deletedEntries2 = clientUserGroupDao.delete(dummy2, conn);
		Logger.logVerbose("Deleted " + deletedEntries2 + " entries in table OidcClientUserGroup.");

		SecPkiSessionRegistry.getInstance().getOidcClientDao().deleteById(clientId, this.getEffectiveOrgId());
	}

	/**
	 * Builds the detail map of one client: its fields, the linked groups keyed by name, the claim
	 * link rows, the person data type map, the resolved claim objects and the logo data. When the
	 * groups parameter passes isParamTrue it returns only the groups map.
	 */
	private final Map<String, Object> getClientDetails(Long id, AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException, SignException
	{
		final String oid = "welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails";
		if(!AccessChecker.checkAccess(oid, appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get the details of an OpenID Connect client.", 403);

		final OidcClient client = SecPkiSessionRegistry.getInstance().getOidcClientDao().findById(id, this.getEffectiveOrgId());
		// Reading another org's client is refused even when the effective-org lookup found it.
		if(!client.getOrgId().equals(this.getSessionOrgId()))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get the details of an OpenID Connect client of another org.", 403);

		final OidcClientUsrGroupDao clientUserGroupDao = new OidcClientUsrGroupDao(appContext, this.getAuthContext());
		final OidcClientUsrGroup pattern = new OidcClientUsrGroup();
		pattern.setOidcClientId(id);

		final List<OidcClientUsrGroup> clientUserGroups = clientUserGroupDao.findByExample(pattern, conn);

		// Group names are the keys, so two linked groups with the same name collapse to one entry;
		// an empty link list leaves the map empty and skips creating the group DAO.
		final Map<String, Object> groupsMap = new HashMap<String, Object>();

		if(!clientUserGroups.isEmpty())
		{
			final UserGroupDao2 userGroupDao = new UserGroupDao2(appContext, this.getAuthContext());
			for(OidcClientUsrGroup cug : clientUserGroups)
			{
				final UserGroup group = userGroupDao.findById(cug.getUserGroupId(), conn);
				final Map<String, Object> groupDetails = userGroupToMap(group, conn);
				groupsMap.put(group.getName(), groupDetails);
			}
		}

		if(this.isParamTrue("groups"))
		{
			// groups are requested. Return groups only.
			return groupsMap;
		}

		final Map<String, Object> map = oidcClientToMap(client);
		// users/groups
		map.put("groups", groupsMap);

		final OidcAttrClientDao attrDao = new OidcAttrClientDao(appContext, this.getAuthContext());
		final OidcAttrClient attribuuid = new OidcAttrClient();
		attribuuid.setOidcClientId(id);
		final List<OidcAttrClient> attribuuids = attrDao.findByExample(attribuuid, conn);
		// An empty link list is stored as null, which the HTML renderer turns into an empty id
		// array.
		map.put("oidcidtokenclaimids", attribuuids.isEmpty() ? null : attribuuids);

		map.put("personDataTypeMap", SamlResponseAttributeResource.loadPersonDataTypeMap(this.getSessionOrgId(), conn));

		final OidcTokenAttribDao tokenAttribDao = new OidcTokenAttribDao(appContext, this.getAuthContext());
		try
		{
			// A BoException while loading the claims is only logged, leaving the oidcidtokenclaim
			// key absent; the renderer then skips the claim list.
			map.put("oidcidtokenclaim", tokenAttribDao.findTokenAttribs(id, this.getSessionOrgId(), conn));
		}
		catch(BoException e)
		{
			Logger.logException(e, "Could not retrieve the configured ID Token claims for the OpenID Connect client with ID " + id);
		}

		final String secret = (String) map.get("secret");
		map.put("secret", secret);
		// The logo bytes are sent base64 encoded together with an isLoginLogoSet flag; without a
		// logo the flag is FALSE and the loginLogo key is present with null.
		if(client.getLoginLogo() != null)
		{
			map.put("loginLogo", Base64Codec.encode(client.getLoginLogo()));
			map.put("isLoginLogoSet", Boolean.TRUE);
		}
		else
		{
			map.put("isLoginLogoSet", Boolean.FALSE);
			map.put("loginLogo", null);
		}
		return map;
	}

	/**
	 * Creates a client for the session org from the request and links the requested ID token
	 * claims to it. Unlike update, an empty or absent logo is simply skipped and no missing-field
	 * list is built. Any exception in the try block becomes a 400 ErrorCodeException.
	 */
	private final Map<String, Object> createClient(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		final String oid = "welroren.secsignid.rest.v1.OidcClient.createOidcClient";
		if(!AccessChecker.checkAccess(oid, appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to create an OpenID Connect client.", 403);

		try
		{
			final String clientid = this.getParameter("clientid");
			final String redirecturi = this.getParameter("redirecturi");
			final String secret = this.getParameter("secret");
			final String mustusepkce = this.getParameter("mustusepkce");
			final String logindescription = this.getParameter("logindescription");
			final OidcClient createClient = new OidcClient();
			createClient.setClientId(clientid);
			createClient.setRedirectUri(redirecturi);
			createClient.setOrgId(this.getSessionOrgId());
			createClient.setSecret(secret);
			// Same rule as in update: only the exact string true enables PKCE.
			if("true".equals(mustusepkce))
				createClient.setMustUsePKCE(Boolean.TRUE);
			else
				createClient.setMustUsePKCE(Boolean.FALSE);
			createClient.setLoginDescription(logindescription);
			if(this.isParamTrue("loginLogo"))
			{
				final String loginLogoBase64 = this.getParameter("loginLogo");
				if(StringUtils.isEmpty(loginLogoBase64))
				{
					// no logo, nothing to do
				}
				else
				{
					final byte[] loginLogo = Base64Encoder.decode(loginLogoBase64);
					// Same logo type check as in update; an unsupported type fails with 400.
					if(!Base64Encoder.matchesType(loginLogo, 1, 3) && !StringUtils.matchesAny(loginLogo, null))
						throw new ErrorCodeException("Uploaded base64 OIDC client login logo is of an unsupported type.", 400);
					createClient.setLoginLogo(loginLogo);
				}
			}

			// The claim links below use the id read from this object after the save.
			SecPkiSessionRegistry.getInstance().getOidcClientDao().save(createClient, this.getEffectiveOrgId());

			final String paramclaimids = "oidcidtokenclaim";
			final List<Long> idTokenClaims = this.getLongList(paramclaimids);
			final OidcAttrClientDao attrClientDao = new OidcAttrClientDao(appContext, getAuthContext());
			for(Long id : idTokenClaims)
			{
				final OidcAttrClient attribuuid = new OidcAttrClient();
				attribuuid.setOidcTokenAttribId(id);
				attribuuid.setOidcClientId(createClient.getId());
				attrClientDao.upsertBo(attribuuid, conn);
			}
			return oidcClientToMap(createClient);
		}
		catch(Exception ex)
		{
			throw new ErrorCodeException("OpenID Connect client could not be created: " + ex.getMessage(), 400, ex);
		}
	}

	/**
	 * Lists all clients of the effective org as a map from the client id, as a string, to its
	 * field map; an org without clients yields an empty map.
	 */
	private final Map<String, Object> getClientList(AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException
	{
		final String oid = "welroren.secsignid.rest.v1.OidcClient.getOidcClientList";
		if(!AccessChecker.checkAccess(oid, appContext, conn))
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get the list of configured OpenID Connect clients.", 403);

		final Map<String, Object> output = new HashMap<String, Object>();

		for(OidcClient client : SecPkiSessionRegistry.getInstance().getOidcClientDao().findAll(this.getEffectiveOrgId()))
		{
			final Map<String, Object> clientMap = oidcClientToMap(client);
			output.put(String.valueOf(client.getId()), clientMap);
		}
		return output;
	}

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethods;
	}

	@Override
	public StringBuilder getTemplateBuilder()
	{
		// Without a path parameter the create form is rendered around the list in resultMap; with
		// one, the detail page of the client in resultMap.
		if(this.getParamCount() < 1)
			return this.renderClientCreateForm();
		else
			return this.renderClientDetails();
	}

	/**
	 * Expects resultMap as built in full by getClientDetails, since it reads the groups, claim and
	 * claim link entries from it.
	 */
	private final StringBuilder renderClientDetails()
	{
		final StringBuilder output = getPatternText("pattern/pattern_oidc_client_dialog_create_update.html");
		final StringBuilder details = getPatternText("pattern/pattern_oidc_client_details.html");
		output.append(details);
		final Map<String, String> values = toStringMap(this.resultMap);
		final List<OidcAttrClient> attributeids = (List<OidcAttrClient>) this.resultMap.get("oidcidtokenclaimids");
		// Claim link rows become an array of claim ids: links to claims 3 and 7 render as [3, 7],
		// and a null entry gives [].
		final Long[] attributeIdArray = attributeids == null ? new Long[0] : new Long[attributeids.size()];
		if(attributeids != null)
		{
			int i = 0;
			for(OidcAttrClient o : attributeids)
			{
				attributeIdArray[i++] = o.getOidcTokenAttribId();
			}
		}
		values.put("%oidcidtokenclaimids%", Arrays.toString(attributeIdArray));

		// The discovery, endpoint and issuer URLs are all derived from the server base URL, with
		// the issuer equal to the token endpoint.
		values.put("%metaurl%", this.getServerBaseUrl() + "/OpenID_Token/.well-known/openid-configuration");
		values.put("%authendpoint%", this.getServerBaseUrl() + "/OpenID_Authorize");
		values.put("%tokenendpoint%", this.getServerBaseUrl() + "/OpenID_Token");
		values.put("%jwksendpoint%", this.getServerBaseUrl() + "/OpenID_JWKS_JSON");
		values.put("%userinfoendpoint%", this.getServerBaseUrl() + "/OpenID_UserInfo");
		values.put("%endsessionendpoint%", this.getServerBaseUrl() + "/OpenID_EndSession");
		values.put("%issuer%", this.getServerBaseUrl() + "/OpenID_Token");
		final OidcTokenAttrib[] attribs2 = (OidcTokenAttrib[]) this.resultMap.get("oidcidtokenclaim");

		final StringBuilder oidcIdTokenClaims = new StringBuilder();
		final Map<Long, PersonDataType> personDataTypeMap = (Map<Long, PersonDataType>) this.resultMap.get("personDataTypeMap");
		if(null == personDataTypeMap)
		{
			Logger.logWarning("personDataTypeMap is null. Will not be able to resolve the description of ExtPersonData entries of this person in the OIDC client details.");
		}
		if(attribs2 != null)
		{
			final String textExtLdap = " " + this.getTranslatedText("50011149");
			oidcIdTokenClaims.append("<ul>");
			// Each claim becomes a list item of the form name → source; a claim without a source
			// attribute shows its fixed value in quotes instead.
			for(OidcTokenAttrib attrib : attribs2)
			{
				oidcIdTokenClaims.append("<li>");
				oidcIdTokenClaims.append(attrib.getName());
				oidcIdTokenClaims.append(" \u2192 ");
				if(attrib.getSourceAttrName() != null)
				{
					String sourceAttrNameText = StringUtils.normalize(attrib.getSourceAttrName());
					// For the group source the enabled group kinds are listed in brackets. Each
					// kind is wrapped in single spaces, so adjacent kinds meet at a double space
					// that replaceAll turns into a separator: internal and mapped give ( internal
					// ; mapped ), one kind gives ( internal ), and none gives ().
					if(attrib.getSourceAttrName().equals("group"))
					{
						String groupInfo = sourceAttrNameText + " (";
						if(Boolean.TRUE.equals(attrib.getUseInternalGroups()))
							groupInfo += " internal ";
						if(Boolean.TRUE.equals(attrib.getUseExternalGroups()))
							groupInfo += " external ";
						if(Boolean.TRUE.equals(attrib.getUseMappedGroups()))
							groupInfo += " mapped ";
						groupInfo += ")";
						groupInfo = groupInfo.replaceAll("  ", " ; ");
						sourceAttrNameText = groupInfo;
					}
					// The source text is followed by a translated label and a fixed server name.
					oidcIdTokenClaims.append(sourceAttrNameText).append(textExtLdap).append(" " + "SecSign ID Server");
				}
				else
				{
					final String txt = StringUtils.normalize(attrib.getFixedAttrValue());
					oidcIdTokenClaims.append("\"" + txt + "\"");
				}
				oidcIdTokenClaims.append("</li>");
			}
			oidcIdTokenClaims.append("</ul>");
		}
		// split groups to comma-separated list
		final Map<String, Object> groups = (Map<String, Object>) this.resultMap.get("groups");
		// Group names are joined with commas, so keys a and b give a,b; their order follows the
		// HashMap and is not fixed.
		String groupsString = "";
		for(String groupname : groups.keySet())
		{
			if(groupsString.isEmpty())
				groupsString += groupname;
			else
				groupsString += ',' + groupname;
		}
		values.put("%groups%", groupsString);
		// The same groups map is also rendered as a data table for the %groupsitem% placeholder.
		StringBuilder dataTableRender = DataTableRenderer.render(this, (Map<String, Object>) this.resultMap.get("groups"));

		final Map<String, String> furtherValues = new HashMap<String, String>();
		furtherValues.put("%oidcidtokenclaims%", oidcIdTokenClaims.toString());
		furtherValues.put("%groupsitem%", dataTableRender.toString());
		// The generated HTML fragments are filled in a first pass, with the third argument false,
		// before the plain string values are filled.
		StringUtils.fillPlaceholders(output, furtherValues, false);
		StringUtils.fillPlaceholders(output, values);
		return output;
	}

	private final StringBuilder renderClientCreateForm()
	{
		// The create form uses blank field values, with the list in resultMap rendered below the
		// dialog and %tokenendauthusername% set to 0.
		final StringBuilder output = getPatternText("pattern/pattern_oidc_client_dialog_create_update.html");
		final StringBuilder details = this.renderMap(this.resultMap, "oidc_client", true);
		output.append(details);
		final Map<String, String> values = new HashMap<String, String>();
		values.put("%metaurl%", this.getServerBaseUrl() + "/OpenID_Token/.well-known/openid-configuration");
		values.put("%authendpoint%", this.getServerBaseUrl() + "/OpenID_Authorize");
		values.put("%tokenendpoint%", this.getServerBaseUrl() + "/OpenID_Token");
		values.put("%jwksendpoint%", this.getServerBaseUrl() + "/OpenID_JWKS_JSON");
		values.put("%userinfoendpoint%", this.getServerBaseUrl() + "/OpenID_UserInfo");
		values.put("%endsessionendpoint%", this.getServerBaseUrl() + "/OpenID_EndSession");
		values.put("%issuer%", this.getServerBaseUrl() + "/OpenID_Token");
		values.put("%groups%", "");
		values.put("%secret%", "");
		values.put("%clientid%", "");
		values.put("%redirecturi%", "");
		values.put("%tokenendauthusername%", "0");
		StringUtils.fillPlaceholders(output, values);
		return output;
	}

	/**
	 * Generates a new client secret without storing it: the org's default PIN policy is narrowed
	 * to exactly 32 characters without upper case, and the generated value is returned under
	 * newSecret.
	 */
	private final Map<String, Object> generateSecret()
	{
		PinTanAdmin admin = PinTanAdminDao.createDefaultPolicy(0, this.getSessionOrgId());
		admin.setAllowUpperCase(Boolean.FALSE);
		admin.setMinPinLength(32);
		admin.setMaxPinLength(32);
		final String pin = AccountService.generatePin(admin);
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("newSecret", pin);
		return map;
	}
	/**
	 * The fields of an OpenID Connect client for the JSON answer and the pages (the key stays
	 * inside; the logo is added by the caller).
	 */
	private static Map<String, Object> oidcClientToMap(OidcClient client) {
		final Map<String, Object> map = toBaseMap(client);
		map.put("orgid", client.getOrgId());
		map.put("clientid", client.getClientId());
		map.put("logindescription", client.getLoginDescription());
		map.put("redirecturi", client.getRedirectUri());
		map.put("secret", client.getSecret());
		map.put("mustusepkce", client.getMustUsePKCE());
		return map;
	}
}
