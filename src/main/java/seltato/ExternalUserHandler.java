/*
 * Lists, shows and deletes the external users of the session's organisation over REST. handleGet
 * returns one user's details when the path has one parameter (the id) and the full list when it
 * has none, and each case has its own permission check. handleDelete takes a list of ids in its
 * one parameter, deletes each user's external accounts and then their data, and finally clears the
 * server cache of external users. Results go into resultMap, which buildExternalUserDump renders
 * only when the request did not have exactly one parameter.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.ExternalUser;

public class ExternalUserHandler extends BaseWorkflowProtocolResource {

	@Override
	protected void handleGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (getParamCount() == 1) {
			this.resultMap =
					this.getExternalUserDetails(getParamLong(0), appContext, conn);
		}
		else if (getParamCount() == 0) {
			this.resultMap = this.getExternalUserList(appContext, conn);
		}
		else {
			throw wrongParameterCountError();
		}
	}

	/**
	 * POST does nothing and leaves resultMap as it is.
	 */
	@Override
	protected void handlePost(AppContext appContext, Connection conn) {
	}
	
	@Override
	protected void handleDelete(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (getParamCount() == 1) {
			// The single path parameter is parsed as a list of ids, so several users can be
			// removed in one request.
			Long[] extUserIds = getParamLongArray(0);
			this.removeExternalUsers(extUserIds, appContext, conn);
		}
		else {
			throw wrongParameterCountError();
		}
	}
	
	private final Map<String, Object> getExternalUserDetails(Long extUserId, AppContext appContext, Connection conn)
	    throws ErrorCodeException, SQLException, StatusException {
		// Check permissions
		if (!this.session.checkPermission("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserDetails", (ProviderSupplier) appContext, conn)) {
			throw new ErrorCodeException("User '" + this.session.getUserName() + "' is not allowed to get details of an external user.", 403);	
		}
		
		ExternalUserService extUserService = new ExternalUserService(appContext, getAuthContext());
		
		// An unknown id and a user of another organisation both end in the same 403, so the
		// response does not reveal which of the two applied.
		ExternalUser extUser = extUserService.findById(extUserId, conn);
		// Only users owned by the session organisation can be shown.
		if (extUser == null || !getSessionOrgId().equals(extUser.getOrgId())) {
			throw new ErrorCodeException("User '" + this.session.getUserName() + "' is not allowed to get details of this external user.", 403);
		}
		return externalUserToMap(extUser);
	}
	
	private final Map<String, Object> getExternalUserList(AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
		// Check permissions
		if (!this.session.checkPermission("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList", (ProviderSupplier) appContext, conn)) {
			throw new ErrorCodeException("User '" + this.session.getUserName() + "' is not allowed to get list of external user.", 403);	
		}
		
		ExternalUserService extUserService = new ExternalUserService(appContext, getAuthContext());
		List<ExternalUser> extUserList = extUserService.getByOrgId(getSessionOrgId(), conn);
		// This local map is returned, and handleGet then assigns it to the field.
		Map<String, Object> resultMap = new HashMap();
		for (ExternalUser extUser : extUserList) {
			// Users are keyed by their id as a string, for example id 42 gives the key "42".
			resultMap.put(extUser.getId().toString(), externalUserToMap(extUser));
		}
		return resultMap;
	}
	
	private final void removeExternalUsers(Long[] list, AppContext appContext, Connection conn) throws ErrorCodeException, StatusException, SQLException {
		// Check permissions
		if (!this.session.checkPermission("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.deleteExternalUserData", (ProviderSupplier) appContext, conn)) {
			throw new ErrorCodeException("User '" + this.session.getUserName() + "' is not allowed to delete adat of external user.", 403);	
		}
		
		// A null list returns after the permission check without deleting anything or clearing the
		// cache.
		if (null == list) {
			return;
		}
		Long ownerId = getSessionOrgId();
		RemSigProvAccntManager remsigMgr = new RemSigProvAccntManager(appContext, getAuthContext());
		ExternalUserService extUserService = new ExternalUserService(appContext, getAuthContext());
		for (Long id : list) {
			ExternalUser extUser = extUserService.findById(id, conn);
			// Accounts are deleted before the user data, and both deletions are scoped to the
			// session organisation's id.
			remsigMgr.deleteExternalAccountsForUser(extUser.getId(), ownerId, conn);
			extUserService.deleteUserDataById(extUser.getId(), ownerId, conn);
		}
		// The whole cache is cleared once, after all deletions, rather than entry by entry.
		getExternalUserCache().clear();
	}
	
	@Override
	public Set<Integer> getAllowedCodes() {
		return supportedCodes;
	}
	
	@Override
	public StringBuilder buildExternalUserDump() {
		// A single-user request renders nothing.
		if (hasExpectedParamCount())
			return null;
		return renderMap(this.resultMap, "externaluser", true);
	}

	/**
	 * Whether the path holds the one parameter of a single user: the external user id.
	 */
	private boolean hasExpectedParamCount() {
		return getParamCount() == 1;
	}

	private static Map<String, Object> externalUserToMap(ExternalUser extUser) {
		return toDataMap(extUser);
	}

	private static Cache<Long, ExternalUser> getExternalUserCache() {
		// The cache is fetched or created on each call from the server-wide manager and is keyed
		// by external user id.
		return CacheManager.getInstance().getOrCreateServerCache(ExternalUserService.class, Long.class, ExternalUser.class);
	}
	
}
