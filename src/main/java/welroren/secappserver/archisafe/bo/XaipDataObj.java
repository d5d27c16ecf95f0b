package welroren.secappserver.archisafe.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * The class XaipDataObj stores a document. The attribute value "document" in this class is
 * identified with its relation to XaipCont.
 * 
 */
public class XaipDataObj extends Entity {

	private static final long serialVersionUID = 100001L;

	/**
	 * Points to the owning XaipCont record by its id.
	 */
	private Long xaipContId;
	private byte[] document;

	private static final String[] attributeNames = { "XaipContId", "Document" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	// --- Validation -------------------------------------------------------------------------

	/**
	 * Checks the persistent entity for data consistency. This methods checks if all necessary
	 * attributes are set and within the conditions validation rules.
	 *
	 * @throws LookupException
	 *             if validation fails (i.e. the entity object does not contain consistent data)
	 */
	@Override
	public void validate() throws LookupException {
		// Both fields are required. The container id is checked first, so a record missing both
		// reports XaipContId.
		Long nXaipContId = getXaipContId();
		if (nXaipContId == null) {
			throw new LookupException(this, "XaipContId", BoErrorType.ah);
		}

		byte[] document = getDocument();
		// Only null is refused; an empty document array passes.
		if (document == null) {
			throw new LookupException(this, "Document", BoErrorType.ah);
		}

	}

	/**
	 * @return the Xaip Container Id attribute associated with the entity
	 */
	public Long getXaipContId() {
		return xaipContId;
	}

	/**
	 * @return the document from the database record represented by this class
	 */
	public byte[] getDocument() {
		return document;
	}
}
