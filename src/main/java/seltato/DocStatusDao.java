/*
 * Document status access on BusinessLogic whose one added operation deletes the status row of a
 * document by example and checks how many rows went.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.DocStatus;

public class DocStatusDao extends BusinessLogic<DocStatus> {

	public DocStatusDao(AppContext server, SecAppServerThread account) {
		super(server, account);
	}

	@Override
	protected DocStatus newBo() {
		return new DocStatus();
	}

	public void deleteByDocumentId(@NotNull Long documentId, Connection con) throws StatusException, SQLException {
		Objects.requireNonNull(documentId,"Cannot delete document status. DocumentId is null.");

		DocStatus status = new DocStatus();
		status.setPortalDocumentId(documentId);

		// Zero deleted rows are accepted without error. More than one row throws, but only after
		// the delete has run on con, so whether the rows stay removed depends on how the caller
		// commits.
		long reccount = deleteBoCount(status, con);
		if (reccount > 0 && reccount != 1) {
			throw new StatusException("Deleted " + reccount + " document status entries. Must be exactly 1!");
		}
	}

}
