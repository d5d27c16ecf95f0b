package seltato;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Read view of a workflow document: the stored document of a portfolio, a revision of it or a
 * document template. Lets the document store, the mail service and the zip builder treat them
 * alike.
 */
public interface WorkflDocumentView {

	Long getId();

	String getName();

	Long getDocumentId();

	void setDocumentId(Long docId);

	Long getSignatureId();

	Integer getStatus();

	void setStatus(Integer status);

	String getDocumentName();

	String getSignatureKind();

	byte[] getDocumentContent();

	Long getVersion();

	String getSignatureText();

	String getSignatureFormat();

	String getSignatureName();

	byte[] getPdfContent();

	String getSignatureLocation();

	Long getDocumentSize();

	Long getSignatureSize();

	Map<Long, WorkflPfDocAccess> getDocAccessMap();

	/**
	 * The access entry of one transaction, or null when the document has none for it.
	 */
	WorkflPfDocAccess getAccess(Long transactionId);

	Long getDocPatternId();

	void setDocPatternId(Long docPatternId);

	Boolean getToBeSigned();

	Boolean getLocked();

	boolean isSignatureRequired();

	Long getPortfolioId();

	Long getOwnerId();

	/**
	 * The document that stands for this one now; the document itself when there is no newer one.
	 */
	WorkflDocumentView getNextVersion();

	void copyFrom(WorkflDocumentView original);

	byte[] getSignatureContent();

	String getSignatureHash();

	/**
	 * The workflow context the document belongs to; null when it has none.
	 */
	default Long getContextId() {
		return null;
	}

	/**
	 * Whether an error occurred when the document was loaded.
	 */
	default Boolean getErrorLoading() {
		// Boolean.FALSE rather than null, so a caller may unbox the default without a null check.
		return Boolean.FALSE;
	}

	/**
	 * The form instance filled in on the document; null when it carries no form.
	 */
	default Long getFormInstanceId() {
		return null;
	}

	/**
	 * The attributes of the document keyed by lower-case name, without the binary contents, and
	 * its document id under "id".
	 */
	@NotNull
	static Map<String, Object> toMap(@NotNull WorkflDocumentView document) {
		// Implementations must be Entity subclasses, or this cast throws ClassCastException.
		Map<String, Object> map = BusinessLogic.boToMap((Entity) document, false, true);
		// This is put after boToMap, so the document id replaces any id entry from the attributes.
		// For example, a revision with id 7 and document id 3 maps "id" to 3.
		map.put("id", document.getDocumentId());
		return map;
	}
}
