/*
 * Serves the block list of deleted SecSignIDs for the caller's organisation. GET checks the read
 * permission, loads the list into resultMap through DeletedSecSignIdDao, and getTemplateBuilder
 * renders it under the key "deletedsecsignids". POST and PUT both require the update permission.
 * POST adds a user name with an optional reason. PUT removes entries either by user name or by a
 * list of hashes.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Set;

public class DeletedSecSignIdBlockList extends RestRequestHandler {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws ErrorCodeException {
		if(!AccessChecker.hasPermission("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList", appContext, conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.currentUserName() + "' is not allowed to get deleted secsign id block list.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		try {
			// The loaded map replaces resultMap, and getTemplateBuilder renders resultMap as it is
			// left here. Any DAO failure is reported as HTTP 500.
			resultMap = new DeletedSecSignIdDao(appContext, getAuthContext()).listDeleted(getOrgId(), conn);
		} catch(Exception e) {
			throw new ErrorCodeException("User '" + AccessChecker.currentUserName() + "' can't get deleted secsign id block list.", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	@Override
	public StringBuilder getTemplateBuilder() {
		return renderMap(resultMap, "deletedsecsignids", true);
	}

	@Override
	protected void executePost(AppContext appContext, Connection conn) throws ErrorCodeException {
		if(!AccessChecker.hasPermission("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.updateBlockList", appContext, conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.currentUserName() + "' is not allowed to update deleted secsign id block list.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		// Only username is required; reason may be null and is passed to the DAO unchanged.
		String username = getStringValue("username");
		String reason = getStringValue("reason");

		if(username == null) {
			throw wrongParameterCountError();
		}

		try {
			new DeletedSecSignIdDao(appContext, getAuthContext()).addToBlocklist(username, getOrgId(), reason, conn);
		} catch(SQLIntegrityConstraintViolationException e) {
			throw new ErrorCodeException("The secsign id is already on the block list.", HttpURLConnection.HTTP_CONFLICT, e);
		} catch(Exception e) {
			throw new ErrorCodeException("User '" + AccessChecker.currentUserName() + "' can't add item to deleted secsign id block list.", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException {
		if(!AccessChecker.hasPermission("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.updateBlockList", appContext, conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.currentUserName() + "' is not allowed to update deleted secsign id block list.", HttpURLConnection.HTTP_FORBIDDEN);
		}

		// This branch handles two path parameters, for example "Username/alice", and removes that
		// one user name. The first parameter is compared without case.
		if(isRedirectEnabled() && getParamCount() == 2 && getParam(0).equalsIgnoreCase("Username")) {
			DeletedSecSignIdDao dao = new DeletedSecSignIdDao(appContext, getAuthContext());
			boolean removed;
			try {
				Logger.logVerbose("Deleting SecSign ID Username " + this.getParam(1) + " from block list.");
				removed = dao.removeUsername(this.getParam(1), getOrgId(), conn);
			} catch(Exception e) {
				throw new ErrorCodeException("User '" + AccessChecker.currentUserName() + "' is not allowed to delete block list items.", HttpURLConnection.HTTP_FORBIDDEN, e);
			}
			// A false result from removeUsername means nothing matched, which is reported as HTTP
			// 400. A DAO exception is reported as HTTP 403 instead.
			if(!removed) {
				throw new ErrorCodeException("Username not found on block list", HttpURLConnection.HTTP_BAD_REQUEST);
			}
			return;
		} else if(isRedirectEnabled() && getParamCount() == 1) {
			// A single path parameter is split on commas. Each piece goes through
			// Base64Codec.encode before removeSecSignId, so "a,b" causes two removals. The return
			// value of each removal is not checked.
			String[] usernameHashes = getParam(0).split(",");
			DeletedSecSignIdDao dao = new DeletedSecSignIdDao(appContext, getAuthContext());
			try {
				for (String usernameHash : usernameHashes) {
					String secsignidhash = Base64Codec.encode(usernameHash);
					Logger.logVerbose("Deleting Deleted SecSign ID Username Hash " + secsignidhash);
					dao.removeSecSignId(secsignidhash, getOrgId(), conn);
				}
			} catch (Exception e) {
				throw new ErrorCodeException("User '" + AccessChecker.currentUserName() + "' is not allowed to delete block list items.", HttpURLConnection.HTTP_FORBIDDEN, e);
			}
			return;
		} else {
			// This branch is reached when redirect is disabled or the parameter count is neither 1
			// nor 2; it always answers HTTP 403.
			Logger.logWarning("Called DELETE /rest/v2/DeletedSecSignIdBlockList without parameters");
			throw new ErrorCodeException("User '" + AccessChecker.currentUserName() + "' is not allowed to delete items from the block list", HttpURLConnection.HTTP_FORBIDDEN);
		}

	}

}
