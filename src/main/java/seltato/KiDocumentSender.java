package seltato;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Handles sending documents to KI Server.
 */
public interface KiDocumentSender {
	/**
	 * Sends the documents named in the steps' signature positions for portfolioId, using the
	 * workflow configuration of groupId.
	 */
	void sendDocumentsToKi(Long portfolioId, List<Map<String, Object>> steps, Long groupId) throws StatusException, SQLException, ErrorCodeException;

	/** Same as {@link #sendDocumentsToKi(Long, List, Long)}. */
	default void saveDocuments(Long portfolioId, List<Map<String, Object>> steps, Long groupId) throws StatusException, SQLException, ErrorCodeException {
		sendDocumentsToKi(portfolioId, steps, groupId);
	}
}
