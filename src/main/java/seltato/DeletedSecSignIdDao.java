package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.DeletedSecSignId;

/**
 * Blocklist of deleted SecSign IDs, kept per org. Only a SHA-256 hash of each name is stored, so
 * entries are looked up by hashing the candidate name the same way.
 */
public class DeletedSecSignIdDao extends BusinessLogic<DeletedSecSignId> {

	public DeletedSecSignIdDao (AppContext appContext, SecAppServerThread secAppServerThread) {
		super (appContext, secAppServerThread);
	}

	@Override
	protected DeletedSecSignId newBo () {
		return new DeletedSecSignId ();
	}

	/**
	 * Add the given username to the blocklist by storing its hash. The username is lowercased before hashing, so its case doesn't matter here.
	 *
	 * @param userName SecSign ID
	 * @param orgId the company to which it belongs
	 * @param reason the reason for the deletion
	 */
	public void addToBlocklist (String userName, Long orgId, String reason, Connection connection)
			throws StatusException , SQLException, LookupException {
		String usernameHash = hashUsername (userName);
		DeletedSecSignId deletedUserName = new DeletedSecSignId ();
		deletedUserName.setOrgId (orgId);
		deletedUserName.setUserNameHash (usernameHash);
		deletedUserName.setDeleteReason (reason);
		deletedUserName.setDateDeleted (new Date ());
		upsertBo (deletedUserName, connection, false);
		Logger.logVerbose ("Added SecSignID " + userName + " to DeletedSecSignId Blocklist"
				+ " with hash " + usernameHash + " orgid " + orgId + " and reason '" + reason + "'");
	}

	/**
	 * Remove a username hash from the deny list.
	 *
	 * @param usernameHash hash of SecSignID
	 * @param orgId the company to which it belongs
	 * @return true, if the entry was removed, false if not found
	 */
	public boolean removeSecSignId (String usernameHash, Long orgId, Connection connection) throws StatusException , SQLException {
		DeletedSecSignId deletedUserName = new DeletedSecSignId ();
		deletedUserName.setOrgId (orgId);
		deletedUserName.setUserNameHash (usernameHash);
		// The hash is passed straight through without rehashing, so callers can use a userNameHash
		// value taken from listDeleted.
		long rows = deleteBoCount (deletedUserName, connection);
		Logger.logVerbose ("Deleted " + rows + " rows in DeletedSecSignId with OrgId " + orgId + " and hash " + usernameHash);
		// By now the rows are already deleted. Only a rollback on the caller's connection undoes
		// them after this exception.
		if (rows > 1) throw new IllegalStateException ("Tried to delete " + rows + " rows in DeletedSecSignId with OrgId " + orgId + " and hash " + usernameHash + " but it should have just been one row.");
		return rows == 1;
	}

	/**
	 * Remove a username from the deny list.
	 *
	 * @param username SecSign ID
	 * @param orgId the company to which it belongs
	 * @return true, if user was removed, false if not found
	 */
	public boolean removeUsername (String username, Long orgId, Connection connection) throws StatusException , SQLException {
		DeletedSecSignId deletedUserName = new DeletedSecSignId ();
		deletedUserName.setOrgId (orgId);
		String userNameHash = hashUsername (username);
		deletedUserName.setUserNameHash (userNameHash);
		long rows = deleteBoCount (deletedUserName, connection);
		Logger.logVerbose ("Deleted " + rows + " rows in DeletedSecSignId with OrgId " + orgId + " and username " + username);
		if (rows > 1) throw new IllegalStateException ("Tried to delete " + rows + " rows in DeletedSecSignId with OrgId " + orgId + " and username " + username + " but it should have just been one row.");
		return rows == 1;
	}

	/**
	 * List all entries in the deletion list.
	 *
	 * @return map containing the entries
	 */
	public Map<String, Object> listDeleted (Long orgId, Connection Connection) throws SQLException {
		DeletedSecSignId deletedSecsignId = new DeletedSecSignId ();
		deletedSecsignId.setOrgId (orgId);
		// Newest entries come first. The LinkedHashMap below keeps this order.
		deletedSecsignId.setOrderBy ("dateDeleted DESC");
		List<DeletedSecSignId> deletedList = findByExample (deletedSecsignId, Connection);
		Map<String, Object> result = new LinkedHashMap<> ();
		for (int i = 0; i < deletedList.size (); i++) {
			DeletedSecSignId entry = deletedList.get (i);
			Map<String, Object> map = new HashMap<> ();
			map.put ("dateDeleted", entry.getDateDeleted ());
			map.put ("userNameHash", entry.getUserNameHash ());
			map.put ("deleteReason", entry.getDeleteReason ());
			map.put ("orgId", entry.getOrgId ());
			// Keys are list positions as strings: "0" is the most recently deleted entry, "1" the
			// next, and so on.
			result.put (Integer.toString (i), map);
		}
		return result;
	}

	/**
	 * Check whether given SecSign ID may be used.
	 *
	 * @param username SecSign ID
	 * @param orgId the company to which it belongs
	 * @return true if it is blocked against adding to the system
	 */
	public boolean isUsernameBlocked (String username, Long orgId, Connection connection) throws SQLException {
		return isHashBlocked (hashUsername (username), orgId, connection);
	}

	/**
	 * Lowercasing first makes "Alice" and "alice" give the same digest. The result is the 32-byte
	 * SHA-256 digest as Base64, 44 characters. A null name throws NullPointerException.
	 */
	private static String hashUsername (String userName) {
		Digest digest = new Sha256Digest ();
		byte[] nameBytes = userName.toLowerCase ().getBytes (StandardCharsets.UTF_8);
		digest.update (nameBytes);
		byte[] nameHash = digest.doFinal ();
		return Base64Codec.encode (nameHash);
	}

	private final boolean isHashBlocked (String usernameHash, Long orgId, Connection connection) throws SQLException {
		DeletedSecSignId deletedUserName = new DeletedSecSignId ();
		deletedUserName.setOrgId (orgId);
		deletedUserName.setUserNameHash (usernameHash);
		long count = countRows (deletedUserName, connection);
		// Only a count of exactly one is reported as blocked. Zero or several rows both return
		// false.
		if (count == 1) Logger.logInfo ("The username hash " + usernameHash + " is on the block list for orgid " + orgId);
		return count == 1;
	}
}
