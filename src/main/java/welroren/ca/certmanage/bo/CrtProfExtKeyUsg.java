/*
 * Links one extended key usage, stored as an oid string, to a certificate profile by its id. Both
 * fields are attributes with plain get/set pairs.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An extended key usage a certificate profile puts into its certificates.
 */
public class CrtProfExtKeyUsg extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long certProfileId;
	private String oid;

	private static final String[] attributeNames = {
		"certProfileId",
		"oid"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Only the oid length is limited, to 255 characters. Its format is not checked, and a null
		// certProfileId also passes.
		checkMaxLength("oid", oid, 255);
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}
}
