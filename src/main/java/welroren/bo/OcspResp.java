/*
 * Stores an OCSP response as raw bytes together with a type id and a status type id, all three
 * required by validate.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * includes ocspStatus, OCSP response as byte array and type id
 */
public class OcspResp extends Entity {
	private static final long serialVersionUID = 100007L;

	private byte[] ocsp; // OCSP response as byte array
	private Long ocspTypeId;
	private Long ocspStatusTypeId;

	private static final String[] attributeNames = { "Ocsp", "OcspTypeId", "OcspStatusTypeId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public OcspResp() { }

	@Override
	public void validate() throws LookupException {
		// The checks run type, then response bytes, then status, which is the order in which
		// missing values are reported. An empty byte array passes.
		if (getOcspTypeId() == null) {
			throw new LookupException(this, "OcspTypeId", BoErrorType.REQUIRED);
		}

		if (getOcsp() == null) {
			throw new LookupException(this, "Ocsp", BoErrorType.REQUIRED);
		}
		
		if (getOcspStatusTypeId() == null) {
			throw new LookupException(this, "OcspStatusTypeId", BoErrorType.REQUIRED);
		}
	}

	/**
	 * Returns the held array itself, so a caller that edits it changes the entity's data.
	 */
	public byte[] getOcsp() { return ocsp; }
	public void setOcsp(byte[] ocsp) { this.ocsp = ocsp; }	
	public Long getOcspTypeId() { return ocspTypeId; }
	public void setOcspTypeId(Long ocspTypeId) { this.ocspTypeId = ocspTypeId; }	
	public Long getOcspStatusTypeId() { return ocspStatusTypeId; }
	public void setOcspStatusTypeId(Long ocspStatusTypeId) { this.ocspStatusTypeId = ocspStatusTypeId; }

}
