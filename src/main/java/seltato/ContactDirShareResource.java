/*
 * Serves the shares of one contact directory at /rest/v1/ContactDirShare/ContactDirectory/{id},
 * always for the tenant and user of the session. GET asks the share service for all shares of the
 * directory and returns them keyed by the id of the user each one is shared with. POST turns the
 * posted list of maps into share objects and hands the whole list to the share service to update.
 * DELETE and any other path are refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ContactDirShareResource extends RestRequestHandler {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return contactDirShareIds;
	}
	
	@Override
	protected void executeGet(AppContext dbSession, Connection connection)
			throws SQLException, StatusException, ErrorCodeException {
		final String path = getFullPath();
		// String.matches must match the whole path, so a trailing segment or a non-digit id falls
		// to the 400 error below.
		if (path.matches("/rest/v1/ContactDirShare/ContactDirectory/\\d+")) {
			final Long contactDirectoryId = getLongParam("ContactDirectory");
			final List<SignerDelegateTO> shares = SecPkiSessionRegistry.getInstance().getContactDirectoryShareService().getAllSharesForContactDirectory(getTenantId(), getSessionUserId(), contactDirectoryId);
			
			final Map<String, Object> shareMap = new HashMap<>();
			for (SignerDelegateTO share : shares) {
				final Map<String, Object> shareTransferObject = TransferObject.toMap(share);
				// Keyed by user id, so two shares for the same user leave only the later one in
				// the result.
				shareMap.put(String.valueOf(share.getUserId()), shareTransferObject);
			}
			this.resultMap = shareMap;
		} else {
			throw new ErrorCodeException("Unknown endpoint " + path, 400);
		}
	}
	
	@Override
	protected void executePost(AppContext dbSession, Connection connection)
			throws SQLException, StatusException, ErrorCodeException {
		final String path = getFullPath();
		if(path.matches("/rest/v1/ContactDirShare/ContactDirectory/\\d+")) {
			final Long contactDirectoryId = getLongParam( "ContactDirectory" );

			// create a list of delegateTOs
			final List<SignerDelegateTO> shareCandidates = getPostedList()
					.stream()
					.map(map -> {
						// Each posted map fills a fresh SignerDelegateTO.
						return TransferObject.fromMap(map, new SignerDelegateTO());
					})
					.collect(Collectors.toList());
			
			// POST sets no result map; it only passes the candidates to the service with the
			// directory id from the path.
			SecPkiSessionRegistry.getInstance().getContactDirectoryShareService().updateContactDirectoryShares(getTenantId(), getSessionUserId(), contactDirectoryId, shareCandidates);
		} else {
			throw new ErrorCodeException("Unknown endpoint " + path, 400);
		}
	}

	
	@Override
	protected void executeDelete(AppContext dbSession, Connection connection)
			throws SQLException, StatusException, ErrorCodeException {
		throw methodNotAllowedError();
	}
}
