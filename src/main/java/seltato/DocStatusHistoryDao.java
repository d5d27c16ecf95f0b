/*
 * Reads the status history of one document by example through the inherited findByExample, ordered
 * by change date.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.DocStatusHstry;

public class DocStatusHistoryDao extends BusinessLogic<DocStatusHstry> {

	public DocStatusHistoryDao(AppContext server, SecAppServerThread account) {
		super(server, account);
	}

	@Override
	protected DocStatusHstry newBo() {
		return new DocStatusHstry();
	}

	@NotNull
	public List<DocStatusHstry> findHistoryByDocumentId(@NotNull Long documentId, Connection con) throws SQLException {
		Objects.requireNonNull(documentId, "Cannot get history of document. DocumentId is null.");

		DocStatusHstry pattern = new DocStatusHstry();
		pattern.setPortalDocumentId(documentId);
		// Newest change first; this string is given to the pattern as its order-by value.
		pattern.setOrderBy("statusChangeDate DESC");

		return findByExample(pattern, con);
	}

}
