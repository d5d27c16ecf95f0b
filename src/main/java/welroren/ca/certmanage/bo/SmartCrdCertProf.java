/*
 * Links one certificate profile to one smartcard profile and records the labels the key and the
 * certificate get on the card. All four fields are listed in defAttributes.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A certificate profile of a smartcard profile, with the labels the key and certificate get on the
 * card.
 */
public class SmartCrdCertProf extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String certLabel;
	private Long certProfileId;
	private String keyLabel;
	private Long smartcardProfileId;

	private static final String[] attributeNames = {
		"certLabel",
		"certProfileId",
		"keyLabel",
		"smartcardProfileId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Each label may hold at most 255 characters. The two profile ids are not checked here, so
	 * this method does not reject nulls in them.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("certLabel", certLabel, 255);
		checkMaxLength("keyLabel", keyLabel, 255);
	}

	public String getCertLabel() {
		return certLabel;
	}

	public void setCertLabel(String certLabel) {
		this.certLabel = certLabel;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public String getKeyLabel() {
		return keyLabel;
	}

	public void setKeyLabel(String keyLabel) {
		this.keyLabel = keyLabel;
	}

	public Long getSmartcardProfileId() {
		return smartcardProfileId;
	}

	public void setSmartcardProfileId(Long smartcardProfileId) {
		this.smartcardProfileId = smartcardProfileId;
	}
}
