/*
 * Serves REST operations on PIN accounts, with isRedirectEnabled switching between single-account
 * mode, driven by an ID in the path, and collection mode. GET returns one account's details or a
 * filtered, paged list, and POST either updates an account's status, groups or PIN or creates a
 * new account. PUT deletes the accounts whose IDs are in the path. Each operation first checks its
 * own permission name with session.checkAccess and throws 403 when it is denied.
 * getTemplateBuilder uses the same switch to render resultMap as HTML, so it shows whatever the
 * preceding execute call stored there.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.mobile.bo.AccessToken;
import welroren.mobile.bo.PluginReg;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinError;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

/**
 * Relies on the inherited session, resultMap and request helpers; the HTML builders read the map
 * shapes produced by the GET paths.
 */
public class PinAccountResource extends UserRestResource
{
	private static String pinAccountBasePath = "/rest/v1/PINAccount";

	/**
	 * Objects.toString maps null to an empty string, so buildPath(42) yields
	 * "/rest/v1/PINAccount/42" and buildPath(null) yields "/rest/v1/PINAccount/".
	 */
	public static String buildPath(Object value)
	{
		return pinAccountBasePath + "/" + Objects.toString(value, "");
	}

	@Override
	protected void executeGet(AppContext context, Connection connection) throws SQLException, StatusException, ErrorCodeException
	{
		if (isRedirectEnabled())
		{
			// The first path parameter is looked up as a PIN account ID, limited to the session's
			// org.
			resultMap = getExtPersonData(getParamLong(0), context, connection);
		}
		else
		{
			resultMap = createCertificateUser(context, connection);
		}
	}

	@Override
	protected void executePost(AppContext context, Connection connection) throws SQLException, StatusException, ErrorCodeException
	{
		if (isRedirectEnabled())
		{
			
			Long pinId = getParamLong(0);
			// Only "status", "groups" and "pin" act; any other or missing value does nothing and
			// leaves resultMap as it was.
			String paramUpdate = getParameter("update");

			// check what to update..
			if ("status".equals(paramUpdate))
			{
				updatePinAccountStatus(pinId, context, connection);
			}
			else if ("groups".equals(paramUpdate))
			{
				updatePinAccountGroups(pinId, context, connection);
			}
			else if("pin".equals(paramUpdate))
			{
				String paramPin = getParameter("pin");
				// Passes null as the old PIN; updatePinAccount reads the account ID from the path
				// itself.
				updatePinAccount(null, paramPin, context, connection);
			}
		}
		else
		{
			// In collection mode POST creates an account and returns its fields.
			resultMap = getUserList(context, connection);
		}
	}

	@Override
	protected void executePut(AppContext context, Connection connection) throws SQLException, StatusException, ErrorCodeException
	{
		if (isRedirectEnabled())
		{
			// Every path parameter is parsed as an account ID to delete.
			deleteUsers(getParamLongArray(0), context, connection);
		}
		else
		{
			throw missingIdError();
		}
	}

	/**
	 * The error for a PUT that cannot delete: the IDs of the PIN accounts are only taken with
	 * redirect enabled.
	 */
	private ErrorCodeException missingIdError()
	{
		// HTTP 400, since a PUT without redirect carries no account IDs.
		return new ErrorCodeException("PUT needs the IDs of the PIN accounts to delete in the path, with redirect enabled.", 400);
	}

	/**
	 * Builds the paged account list for the session's org, keyed by account ID as a string.
	 * Filters on name, status and plugin prefix are combined, and the rows before the start index
	 * are fetched, then skipped.
	 */
	private final Map<String, Object> createCertificateUser(AppContext context, Connection connection) throws SQLException, ErrorCodeException
	{
		if (!session.checkAccess("welroren.secsignid.rest.v1.PINAccount.getPINAccountList", (ProviderSupplier) context, connection))
		{
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get list of pin accounts.",
					403);
		}

		long overallResultCount, offset;

		long beginTime = System.currentTimeMillis();

		Map<String, Object> result = new LinkedHashMap<>();

		String paramName = getParameter("name");
		boolean nameFilterUsed = StringUtils.isNotBlank(paramName);
		StringBuilder logFilterMessage = null;
		if (nameFilterUsed)
		{
			/* Convert pattern to lower case */
			paramName = paramName.toLowerCase();
			// Matching uses the lower-cased name; the log shows the filters that were applied.
			logFilterMessage = new StringBuilder("'name=" + paramName + "'");
		}

		String paramStatus = StringUtils.trimToNull(getParameter("status"));
		Long statusNum = null;
		if (paramStatus != null)
		{
			// Long.decode also takes hex and octal forms, so "0x10" means 16. Non-numeric input
			// throws NumberFormatException.
			statusNum = Long.decode(paramStatus);

			if (logFilterMessage == null)
				logFilterMessage = new StringBuilder();
			logFilterMessage.append("'").append("status").append("=").append(statusNum).append("'");
		}

		// Null means no plugin filter at all; true keeps and false removes names with the
		// "PLUGIN_" prefix.
		Boolean showPluginAccounts = getBoolValue("showpluginaccounts");

		Long startIdx = getResultListStartIndex();
		Long resultListMaxLen = getResultListMaxLen();
		String orderByColumn = getSortByColumn("ExtAccountName");
		boolean isSortAsc = getSortAsc(false);

		PinAccountManager pinManager = new PinAccountManager(context, getAuthContext());
		Pin pinPattern = new Pin();
		pinPattern.setOrgId(getSessionOrgId());
		if (nameFilterUsed)
		{
			try
			{
				pinPattern.addCondition("ExtAccountName", 23);
				// Wraps the name in '%' on both sides, so "abc" becomes "%abc%".
				pinPattern.addConditionValue("ExtAccountName", 5, '%' + paramName + '%');
			}
			catch (BoException e)
			{
				throw createInternalError("Cannot set pattern condition for PIN pattern", e);
			}
		}

		if (showPluginAccounts != null)
		{
			try
			{
				// When a name condition already sits on ExtAccountName, the plugin condition goes
				// into a separate Pin that is ANDed in; otherwise it is added to pinPattern
				// directly.
				Pin pattern = nameFilterUsed ? new Pin() : pinPattern;
				// either match or exclude the plugin account name prefix
				if (BooleanUtils.isExactlyTrue(showPluginAccounts))
				{
					// Condition code 5 for true and 14 for false, with the same "PLUGIN_%" value.
					pattern.addConditionValue("ExtAccountName", 5, "PLUGIN_%");
				}
				else
				{
					pattern.addConditionValue("ExtAccountName", 14, "PLUGIN_%");
				}
				if (nameFilterUsed)
					pinPattern.addAndPattern(pattern);
			}
			catch (BoException e)
			{
				throw createInternalError("Cannot set pattern condition for PIN pattern", e);
			}
		}

		if (statusNum != null)
		{
			// Builds a nested select on table userStatus filtered by the status type, with sub1 as
			// its select list. It is attached to the userIdId column with condition code 12.
			UserStatus sub2 = new UserStatus();
			sub2.setTableNameForNestedSelect("userStatus");
			sub2.setUserStatusTypeId(statusNum);
			UserStatus sub1 = new UserStatus();
			sub1.setUserIdId(1L);
			sub2.setSelectListPattern(sub1);
			try
			{
				pinPattern.addConditionValue("userIdId", 12, sub2);
			}
			catch (BoException e)
			{
				throw createInternalError("Cannot set pattern condition for PIN pattern", e);
			}
		}

		// set sorting
		pinPattern.setOrderBy(orderByColumn.trim() + " " + (isSortAsc ? "ASC" : "DESC"));
		// set the limit
		if (null != resultListMaxLen)
		{
			// The limit covers the skipped rows too, since the offset is applied in the loop
			// below. For example, start 20 and length 10 give a limit of 30, and rows 0 to 19 are
			// dropped.
			long len = resultListMaxLen;
			if (null != startIdx)
			{
				len += startIdx;
			}
			pinPattern.setLimit(len);
		}

		List<Pin> pins = pinManager.findMatching(pinPattern, connection);

		// set paging

		if (null != resultListMaxLen && resultListMaxLen <= pins.size())
		{
			// Resets the limit and ordering set above before the count query.
			pinPattern.setLimit(0L);
			pinPattern.setOrderBy(null);
			try
			{
				// Counts only when the fetch reached the page length. For example, length 10 and
				// 25 rows fetched trigger a count, while 5 rows fetched are the total.
				overallResultCount = pinManager.countByExample(pinPattern, connection);
			}
			catch (Exception e)
			{
				Logger.logException(e);
				// A failed count falls back to the number of fetched rows.
				overallResultCount = (long) pins.size();
			}
			Logger.logVerbose("The query for PIN accounts has " + overallResultCount
					+ " results but only the first " + resultListMaxLen
					+ " will be returned.");
		}
		else
		{
			overallResultCount = (long) pins.size();
		}
		offset = 0l;

		if (null != startIdx)
		{

			if (startIdx > overallResultCount)
			{
				// A start beyond the total moves to the start of the last page. With 45 results
				// and page length 10, start 60 becomes 40. The default page length is used when
				// none was given.
				long pageLen = resultListMaxLen == null ? defaultResultListMaxLen : resultListMaxLen;
				startIdx = (overallResultCount / pageLen) * pageLen;
			}

			else if (startIdx < 0)
			{
				// A negative start becomes 0.
				startIdx = 0l;
			}
			offset = startIdx;
		}

		if (!pins.isEmpty())
		{
			long i = 0;
			for (Pin pin : pins)
			{
				// Post-increment compares the row's zero-based index with the offset, so with
				// offset 2 the first two rows are skipped.
				if (i++ >= offset)
				{
					Map<String, Object> fieldMap = new HashMap<>();
					fieldMap.put("id", pin.getId());
					fieldMap.put("useridid", pin.getUserIdId());
					fieldMap.put("name", pin.getExtAccountName());
					// Every list entry gets the fixed type 4.
					fieldMap.put("type", 4l);
					Map<String, Object> status = null;
					try
					{
						// A failed status lookup is logged and stored as a null status.
						status = getUserStatusMap(pin.getUserIdId(), false, context, connection);
					}
					catch (Exception e)
					{
						Logger.logException(e);

					}
					fieldMap.put("status", status);
					// The LinkedHashMap keeps the query's sort order for the returned entries.
					result.put(String.valueOf(pin.getId()), fieldMap);
				}
				// The progress line counts skipped rows too, and is logged every 200 rows.
				if (i % 200 == 0)
				{
					Logger.logVerbose("So far " + i + " PIN accounts search results match the query.");
				}
			}
		}

		if (isPagingRequested())
		{
			// Reports the start index after the clamping above, not the raw request value.
			result.put("overallResultCount", overallResultCount);
			result.put("resultListMaxLen", resultListMaxLen);
			result.put("resultListStartIndex", startIdx);
		}

		long queryTime = System.currentTimeMillis() - beginTime;

		if (logFilterMessage != null)
			Logger.logInfo("REST '" + getBasePath() + "' in " + queryTime + " milliseconds processed with filter " + logFilterMessage);
		else
			Logger.logInfo("REST '" + getBasePath() + "' in " + queryTime + " milliseconds processed with no filter.");

		return result;

	}

	/**
	 * Returns one account's fields with its groups and status. When the request has a "groups"
	 * value, only the groups map is returned.
	 */
	private final Map<String, Object> getExtPersonData(Long userIdId, AppContext context, Connection connection) throws ErrorCodeException, SQLException, StatusException
	{
		if (!session.checkAccess("welroren.secsignid.rest.v1.PINAccount.getPINAccountDetails", (ProviderSupplier) context, connection))
		{
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get details of pin account.",
					403);
		}

		HttpRequest3 request = getRequest();

		List<UserGroup> groups;
		Pin pinAccountPattern;

		PinAccountManager pinManager = new PinAccountManager(context, getAuthContext());

		try
		{
			// Any lookup failure, including an ID outside the session's org, becomes a 404.
			pinAccountPattern = pinManager.findPinById(userIdId, getSessionOrgId(), connection);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("PIN account could not be found", 404, e);
		}

		buildPath(loadUserData(pinAccountPattern.getUserIdId(), true, context, connection));
		Map<String, Object> fieldsMap = pinToMap(pinAccountPattern);

		// Groups are read for the account's user ID, not for the PIN ID.
		groups = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findByUserIdWithOptions(pinAccountPattern.getUserIdId(), false, true, connection);
		Map<String, Object> groupsMap = new HashMap<>();
		for (UserGroup group : groups)
		{
			Map<String, Object> groupMap = userGroupToMap(group, connection);
			// Keyed by group name, so two groups with the same name leave only the last one.
			groupsMap.put(group.getName(), groupMap);
		}

		// The groups-only answer returns before the status is loaded.
		if (request.hasValue("groups"))
		{
			return groupsMap;
		}
		else
		{
			fieldsMap.put("groups", groupsMap);
		}

		/* Add UserStatus 'status' details */
		Map<String, Object> status;
		status = getUserStatusMap(pinAccountPattern.getUserIdId(), true, context, connection);
		fieldsMap.put("status", status);

		return fieldsMap;
	}

	/**
	 * Creates a PIN account from the "name" and "pin" parameters in the session's org, and returns
	 * the created Pin as a map.
	 */
	private final Map<String, Object> getUserList(AppContext context, Connection connection) throws ErrorCodeException
	{
		if (!session.checkAccess("welroren.secsignid.rest.v1.PINAccount.createPINAccount", (ProviderSupplier) context, connection))
		{
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to create pin account.",
					403);
		}

		try
		{

			String pin;
			String extAccountName = getParameter("name");
			pin = getParameter("pin");
			Long orgId = getSessionOrgId();

			// get user id
			UserId userId = new UserId();
			// The session's own user ID is passed to createPinAccount as the requesting user.
			userId.setId(getSessionUserId());

			CreateAccountRequest createPINAccountRequest = new CreateAccountRequest();
			createPINAccountRequest.setAccount(extAccountName);
			createPINAccountRequest.setPin(pin);
			createPINAccountRequest.setOrgShortName(context.getOrgShortName(orgId, connection));

			PinAccountManager pinManager = new PinAccountManager(context, getAuthContext());
			PinResponse pinDto = pinManager.createPinAccount(connection, userId, orgId, createPINAccountRequest);

			buildPath(pinDto);

			return pinToMap(pinDto.getPin());

		}
		catch (Exception e)
		{
			// Every failure, including a bad name or PIN, becomes a 500 carrying the underlying
			// message.
			throw new ErrorCodeException("PIN account cannot be created: " + e.getMessage(), 500, e);
		}

	}

	/**
	 * Changes the PIN only when the request has an update value and newPin is non-empty; otherwise
	 * it returns without changes.
	 */
	private final void updatePinAccount(String oldPin, String newPin, AppContext context, Connection connection) throws ErrorCodeException
	{
		if (!session.checkAccess("welroren.secsignid.rest.v1.PINAccount.updatePINAccount", (ProviderSupplier) context, connection))
		{
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to update pin account.",
					403);
		}

		try
		{
			// get params
			HttpRequest3 request = getRequest();

			String extAccountName = request.getUpdateValue();

			if (extAccountName != null)
			{

				PinAccountManager pinManager = new PinAccountManager(context, getAuthContext());

				Long id = getParamLong(0);

				if (newPin != null && !newPin.isEmpty())
				{
					// Loads the account in the session's org to find the user ID that the PIN
					// change is made for.
					Pin pin = pinManager.findPinById(id, getSessionOrgId(), connection);
					UserId userId = new UserId();
					userId.setId(pin.getUserIdId());
					ChangePinRequest createPINAccountRequest = new ChangePinRequest();
					createPINAccountRequest.setNewPin(newPin);

					pinManager.changePin(connection, userId, createPINAccountRequest, false);
				}
			}
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("PIN account cannot be updated: " + e.getMessage(), 500, e);
		}

	}

	private final void updatePinAccountStatus(Long id, AppContext context, Connection connection) throws ErrorCodeException, SQLException, StatusException
	{
		if (!session.checkAccess("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", (ProviderSupplier) context, connection))
		{
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to update pin account status.",
					403);
		}
		PinAccountManager pinManager = new PinAccountManager(context, getAuthContext());
		Pin pinAccount = pinManager.findPinById(id, getSessionOrgId(), connection);

		// A missing or non-numeric "status" makes Integer.parseInt throw NumberFormatException.
		int targetStatus = Integer.parseInt(getParameter("status"));
		String justification = StringUtils.nullToEmpty(getParameter("justification"));

		Logger.logInfo("Update user status for pin account  '" + pinAccount.getExtAccountName() + "' to " + UserStatus.getUserStatusAsString(targetStatus)
				+ ".");

		// The status change applies to the account's user ID; the cache entry under the account
		// name is removed afterwards.
		changeUserStatus(pinAccount.getUserIdId(), null, null, targetStatus, justification, context, connection);
		AuthenticationCache.removeAuthentication(pinAccount.getExtAccountName());

	}

	private final void updatePinAccountGroups(Long id, AppContext context, Connection connection) throws ErrorCodeException, SQLException, StatusException
	{
		if (!session.checkAccess("welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole", (ProviderSupplier) context, connection))
		{
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to update groups of pin account.",
					403);
		}

		PinAccountManager pinManager = new PinAccountManager(context, getAuthContext());
		Pin pinAccount = pinManager.findPinById(id, getSessionOrgId(), connection);

		Logger.logInfo("Update user role for pin account  '" + pinAccount.getExtAccountName() + "'.");

		// Cached authentication under the account name is dropped after the group change, as in
		// the status update.
		updateUserGroups(getDefaultLong(pinAccount.getUserIdId(), getUserGroupsParam()), context, connection);
		AuthenticationCache.removeAuthentication(pinAccount.getExtAccountName());
	}

	/**
	 * Deletes each listed account in order, with its dependent rows and its user ID. It stops at
	 * the first ID that is unknown or does not delete exactly one PIN row.
	 */
	private final void deleteUsers(Long[] ids, AppContext context, Connection connection) throws ErrorCodeException, StatusException, SQLException
	{
		if (!session.checkAccess("welroren.secsignid.rest.v1.PINAccount.deletePINAccount", (ProviderSupplier) context, connection))
		{
			throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to delete pin account.",
					403);
		}

		if (ids == null)
		{
			// A PUT without IDs passes the access check and then does nothing.
			return;
		}

		UserIdService2 userIdLogic = new UserIdService2(context, getAuthContext());
		PinAccountManager pinManager = new PinAccountManager(context, getAuthContext());
		PinErrorDao pinErrorBl = new PinErrorDao(context, getAuthContext());
		PluginRegBl pluginRegBl = new PluginRegBl(context, getAuthContext());
		AccessTokenDao accessTokenDao = new AccessTokenDao(context, getAuthContext());

		// iterate over each user to detele
		for (Long id : ids)
		{
			// Resolves the account and its user ID before anything is removed, so an unknown ID
			// fails with 404 before its own rows are touched.
			KeyValuePair<Pin, UserId> pinUserIdPair = pinManager.getUserIdForPin(id, connection);
			if (pinUserIdPair == null)
			{
				throw itemNotFoundError("PINAccount", (Object) id);
			}
			long boCount = 0;
			// delete any pin error entry
			PinError pinErrorPattern = new PinError();
			pinErrorPattern.setPinId(id);
			// PinError, PluginReg and AccessToken rows that refer to the PIN ID are removed before
			// the PIN row itself.
			boCount = pinErrorBl.deleteBoCount(pinErrorPattern, connection);
			Logger.logVerbose("Deletes " + boCount + " entries in PinError to delete PIN accounht with ID '" + id + "'.");

			// delete any plugin registration entry
			PluginReg pluginRegPattern = new PluginReg();
			pluginRegPattern.setPinId(id);
			boCount = pluginRegBl.deleteBoCount(pluginRegPattern, connection);
			Logger.logVerbose("Deletes " + boCount + " entries in PluginReg to delete PIN accounht with ID '" + id + "'.");

			// delete any access token entry
			AccessToken accessTokenpattern = new AccessToken();
			accessTokenpattern.setPinId(id);
			boCount = accessTokenDao.deleteBoCount(accessTokenpattern, connection);
			Logger.logVerbose("Deletes " + boCount + " entries in AccessToken to delete PIN accounht with ID '" + id + "'.");
			// delete the PIN account

			Pin pinPattern = new Pin();
			pinPattern.setId(id);
			boCount = pinManager.deleteBoCount(pinPattern, connection);
			// Exactly one PIN row must go: zero answers 404 and more than one answers 500.
			if (boCount == 0)
			{
				throw itemNotFoundError("Pin", (Object) id);
			}

			if (boCount > 1)
			{
				throw new ErrorCodeException("Cannot delete PIN account. Deleted " + boCount + " number of PIN accounts for ID '" + id + "'. Must be exactly 1!",
						500);
			}

			// must delete the corresponding UserID, too of course
			UserIdDeleteRequest request = new UserIdDeleteRequest();
			// The user ID from the earlier lookup is narrowed to int for the delete request.
			request.setUserId(pinUserIdPair.getValue().getId().intValue());
			try
			{
				userIdLogic.deleteUserId(request, connection);
			}
			catch (BoException e)
			{
				throw createInternalError("Could not delete the UserID belonging to the removed PIN with ID '" + id + "'", e);
			}
			// The cached authentication is removed by the account name fetched before deletion,
			// since the PIN row no longer exists here.
			AuthenticationCache.removeAuthentication(pinUserIdPair.getKey().getExtAccountName());
		}
	}

	@Override
	public StringBuilder getTemplateBuilder()
	{
		// Uses the same redirect switch as executeGet, so details or list HTML match the shape of
		// resultMap.
		if (isRedirectEnabled())
		{
			return buildDetailsHtml();
		}
		else
		{
			return buildListHtml();
		}
	}

	private final StringBuilder buildListHtml()
	{

		// Fills the list template's paging and sorting tokens from resultMap, then appends one
		// rendered item per account.
		StringBuilder sb = getTemplateBuilderFor("pinaccount");

		/* Fill pagination and sorting tokens */
		StringUtils.replaceTokens(sb, addPagingInfo(new HashMap<String, String>(), resultMap));

		StringBuilder deviceItemHtmlPattern = loadTemplate("pattern/pattern_pinaccount_listitem.html");

		List<String> keyList = new ArrayList<String>(resultMap.keySet());

		for (String key : keyList)
		{
			Object value = resultMap.get(key);
			// Only the per-account HashMap entries are rendered; the paging values are skipped.
			if (value instanceof HashMap<?, ?>)
			{

				@SuppressWarnings("unchecked")
				Map<String, Object> resultItem = (Map<String, Object>) value;

				Map<String, String> fields = toStringMap(resultItem);

				Map<String, Object> status = (Map<String, Object>) resultItem.get("status");
				addStatusFields(fields, status);
				// The shadow flag is "true" when the status map holds a non-null "shadow" value.
				fields.put("%shadowuserstatus%", Boolean.toString(status.get("shadow") != null));

				StringBuilder itemHtml = new StringBuilder(deviceItemHtmlPattern);
				StringUtils.replaceTokens(itemHtml, fields);
				sb.append(itemHtml);
			}
		}

		// Closes the list with the shared list-view end template.
		sb.append(loadTemplate("pattern/pattern_listview_end.html"));
		return sb;
	}

	private final StringBuilder buildDetailsHtml()
	{
		StringBuilder sb_pattern = loadTemplate("pattern/pattern_pinaccount_details.html");

		// Fill HTML fields with user data
		StringUtils.replaceTokens(sb_pattern, toStringMap(resultMap));

		// Renders the groups as a table and the status as an item, then inserts both as HTML
		// fragments.
		StringBuilder sbGroups = DataTableRenderer.render(this, (Map<String, Object>) resultMap.get("groups"));
		StringBuilder sbStatusDetail = renderStatusItem((Map<String, Object>) resultMap.get("status"));

		Map<String, String> subs = new HashMap<String, String>();
		subs.put("%groupsitem%", sbGroups.toString());
		subs.put("%statusitem%", sbStatusDetail.toString());
		// The final false argument is passed as is when the rendered fragments replace
		// %groupsitem% and %statusitem%.
		StringUtils.replaceTokensEscaped(sb_pattern, subs, false);

		return sb_pattern;
	}

}
