/*
 * Links one DNS domain name to a certificate profile through the profile's id. Both fields are
 * listed attributes. validate only bounds domainName to 255 characters and has no required check
 * on either field.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A DNS domain that certificates of a certificate profile may name.
 */
public class CertProfDomain extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Holds the owning profile's id as a plain Long, not as a reference to a CertProfile.
	 */
	private Long certProfileId;
	private String domainName;

	private static final String[] attributeNames = {
		"certProfileId",
		"domainName"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("domainName", domainName, 255);
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
}
