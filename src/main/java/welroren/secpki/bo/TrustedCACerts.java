/*
 * Entity for one certificate of a trusted certification authority. It carries the encoded bytes,
 * holder, serial data, validity and revocation details, together with references to the authority.
 * Every field except restrictedFields is named in attributeNames. The trusted authority ID has
 * three accessor pairs, getTrustedCaId, getTrustCenterId and getTrustedCAId with their setters,
 * all reading and writing the single trustedCaId field; caId is a separate field with its own
 * accessors.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A certificate of a trusted certification authority.
 */
public class TrustedCACerts extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Kept apart from trustedCaId; setting one leaves the other unchanged.
	 */
	private Long caId;
	/**
	 * certBytes, certData and certificate are three independent byte arrays, each its own
	 * attribute. Setting one does not fill the others, and each array is stored and returned as
	 * given.
	 */
	private byte[] certBytes;
	private byte[] certData;
	private byte[] certificate;
	private Integer hashIssuer;
	private String holder;
	/**
	 * A Boolean flag here, unlike the issuer name string of TrustedCA.
	 */
	private Boolean issuer;
	/**
	 * The only field missing from attributeNames, so it is held on the object alone.
	 */
	private String[] restrictedFields;
	/**
	 * revocReasonTypeId and revocationReason are separate Long fields and attributes; neither is
	 * derived from the other.
	 */
	private Long revocReasonTypeId;
	private Date revocationDate;
	private Long revocationReason;
	private Integer serialKey;
	private String serialNumber;
	private Long statusId;
	private String trustCenter;
	private Long trustedCaId;
	private Date validFrom;
	private Date validUntil;

	private static final String[] attributeNames = {
		"caId",
		"certBytes",
		"certData",
		"certificate",
		"hashIssuer",
		"holder",
		"issuer",
		"revocReasonTypeId",
		"revocationDate",
		"revocationReason",
		"serialKey",
		"serialNumber",
		"statusId",
		"trustCenter",
		"trustedCaId",
		"validFrom",
		"validUntil"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Only holder, serialNumber and trustCenter go through checkMaxLength, each with 255; the
		// byte arrays and dates are not checked.
		checkMaxLength("holder", holder, 255);
		checkMaxLength("serialNumber", serialNumber, 255);
		checkMaxLength("trustCenter", trustCenter, 255);
	}

	public Long getCaId() {
		return caId;
	}

	public void setCaId(Long caId) {
		this.caId = caId;
	}

	public byte[] getCertBytes() {
		return certBytes;
	}

	public void setCertBytes(byte[] certBytes) {
		this.certBytes = certBytes;
	}

	public byte[] getCertData() {
		return certData;
	}

	public void setCertData(byte[] certData) {
		this.certData = certData;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public Integer getHashIssuer() {
		return hashIssuer;
	}

	public void setHashIssuer(Integer hashIssuer) {
		this.hashIssuer = hashIssuer;
	}

	public String getHolder() {
		return holder;
	}

	public void setHolder(String holder) {
		this.holder = holder;
	}

	public Boolean getIssuer() {
		return issuer;
	}

	public void setIssuer(Boolean issuer) {
		this.issuer = issuer;
	}

	public String[] getRestrictedFields() {
		return restrictedFields;
	}

	public void setRestrictedFields(String[] restrictedFields) {
		this.restrictedFields = restrictedFields;
	}

	public Long getRevocReasonTypeId() {
		return revocReasonTypeId;
	}

	public void setRevocReasonTypeId(Long revocReasonTypeId) {
		this.revocReasonTypeId = revocReasonTypeId;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	public Long getRevocationReason() {
		return revocationReason;
	}

	public void setRevocationReason(Long revocationReason) {
		this.revocationReason = revocationReason;
	}

	public Integer getSerialKey() {
		return serialKey;
	}

	public void setSerialKey(Integer serialKey) {
		this.serialKey = serialKey;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Long getStatusId() {
		return statusId;
	}

	public void setStatusId(Long statusId) {
		this.statusId = statusId;
	}

	public String getTrustCenter() {
		return trustCenter;
	}

	public void setTrustCenter(String trustCenter) {
		this.trustCenter = trustCenter;
	}

	/**
	 * The same attribute as trustedCaId: the trust center (trusted CA) of the certificate.
	 */
	public Long getTrustCenterId() {
		return trustedCaId;
	}

	/**
	 * Writes trustedCaId, so getTrustedCaId and getTrustedCAId return what is set here; for
	 * example, setTrustCenterId(7L) makes all three getters return 7.
	 */
	public void setTrustCenterId(Long trustCenterId) {
		this.trustedCaId = trustCenterId;
	}

	public Long getTrustedCaId() {
		return trustedCaId;
	}

	public void setTrustedCaId(Long trustedCaId) {
		this.trustedCaId = trustedCaId;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	/**
	 * The same attribute as trustedCaId.
	 */
	public Long getTrustedCAId() {
		return trustedCaId;
	}

	/**
	 * The third setter for trustedCaId; whichever of the three is called last wins.
	 */
	public void setTrustedCAId(Long trustedCAId) {
		this.trustedCaId = trustedCAId;
	}
}
