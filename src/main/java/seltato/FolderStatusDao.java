/*
 * Folder status access on BusinessLogic. Its one added operation removes the status rows that
 * point to a folder as parent and then the folder's own status row, checking only the second
 * count.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.FolderStatus;

public class FolderStatusDao extends BusinessLogic<FolderStatus> {

	public FolderStatusDao(AppContext server, SecAppServerThread account) {
		super(server, account);
	}

	@Override
	protected FolderStatus newBo() {
		return new FolderStatus();
	}

	public void deleteByFolderId(@NotNull Long folderId, Connection con) throws StatusException, SQLException {
		Objects.requireNonNull(folderId,"Cannot delete folder status. FolderId is null.");

		// Child status rows are deleted by parent folder id first, and their count is not checked.
		FolderStatus status2 = new FolderStatus();
		status2.setParentFolderId(folderId);
		deleteBoCount(status2, con);

		FolderStatus status = new FolderStatus();
		status.setPortalFolderId(folderId);

		// Zero rows pass silently. More than one throws, but only after both deletes have already
		// run on con.
		long reccount = deleteBoCount(status, con);
		if (reccount > 0 && reccount != 1) {
			throw new StatusException("Deleted " + reccount + " folder sttaus entries. Must be exactly 1!");
		}
	}

}
