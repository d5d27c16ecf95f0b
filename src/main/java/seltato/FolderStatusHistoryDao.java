/*
 * Reads the status history of one folder by example through the inherited findByExample, ordered
 * by change date.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.FolderStatusHstry;

public class FolderStatusHistoryDao extends BusinessLogic<FolderStatusHstry> {

	public FolderStatusHistoryDao(AppContext server, SecAppServerThread account) {
		super(server, account);
	}

	@Override
	protected FolderStatusHstry newBo() {
		return new FolderStatusHstry();
	}

	@NotNull
	public List<FolderStatusHstry> findHistoryByFolderId(@NotNull Long folderId, Connection con) throws SQLException {
		Objects.requireNonNull(folderId, "Cannot get history of folder. FolderId is null.");

		FolderStatusHstry pattern = new FolderStatusHstry();
		pattern.setPortalFolderId(folderId);
		// Newest change first; this string is given to the pattern as its order-by value.
		pattern.setOrderBy("statusChangeDate DESC");

		return findByExample(pattern, con);
	}

}
