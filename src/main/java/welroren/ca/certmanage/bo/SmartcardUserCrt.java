/*
 * Links a certificate, identified by a numeric hash, to a smartcard, with a status and a
 * business-object name. A nested instance can be held as subExample. Unlike the pattern setters
 * elsewhere here, its setter only stores that instance.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A certificate of a user on a smartcard.
 */
public class SmartcardUserCrt extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String boName;
	/**
	 * The hash is held as a Long, a single 64-bit number rather than a byte array or text.
	 */
	private Long hashCertificate;
	private Long smartcardId;
	private Long status;
	private SmartcardUserCrt subExample;

	private static final String[] attributeNames = {
		"boName",
		"hashCertificate",
		"smartcardId",
		"status"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Only boName is length-checked, to 255 characters; the ids and the status pass here
	 * unchecked.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("boName", boName, 255);
	}

	public String getBoName() {
		return boName;
	}

	public void setBoName(String boName) {
		this.boName = boName;
	}

	public Long getHashCertificate() {
		return hashCertificate;
	}

	public void setHashCertificate(Long hashCertificate) {
		this.hashCertificate = hashCertificate;
	}

	public Long getSmartcardId() {
		return smartcardId;
	}

	public void setSmartcardId(Long smartcardId) {
		this.smartcardId = smartcardId;
	}

	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	public SmartcardUserCrt getSubExample() {
		return subExample;
	}

	public void setSubExample(SmartcardUserCrt subExample) {
		this.subExample = subExample;
	}
}
