package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirShare;

/**
 * DAO for ContactDirShare rows; inherited operations, and a delete of an organisation's shares by
 * its column sharedWithOrgId.
 */
public class ContactDirShareDao extends BusinessLogic<ContactDirShare> {

	public ContactDirShareDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected ContactDirShare newBo() {
		return new ContactDirShare();
	}

	/**
	 * Deletes every share with the given organisation (column sharedWithOrgId).
	 *
	 * @return the number of rows deleted
	 */
	@Override
	public long deleteByOrgId(@NotNull Long orgId, Connection connection) throws SQLException, StatusException {
		Objects.requireNonNull(orgId, "Cannot delete the shares of an organisation. OrgId is null.");
		ContactDirShare share = new ContactDirShare();
		share.setSharedWithOrgId(orgId);
		return deleteBoCount(share, connection);
	}

}
