/*
 * Entity describing one certificate offered for import. It holds a parsed certificate object,
 * display values such as names, validity dates, serial number and fingerprint, and the
 * TrustedCACerts record it came from. Only the display values are declared attributes; the
 * certificate object and the source record are held but not named in attributeNames. getCerts and
 * setCerts are a second name for the source record and go through its accessors.
 */
package welroren.secpki.bo;

import java.math.BigInteger;
import java.util.Date;

import seltato.Entity;
import seltato.LookupException;
import seltato.X509CertImpl;

/**
 * A certificate of a trusted certification authority as listed for import.
 */
public class TrustedCACertListElement extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Held alongside the string and date values below; nothing in this class keeps those values in
	 * step with it.
	 */
	private X509CertImpl certificate;
	private String fingerprint;
	private String issuerName;
	private Date notAfter;
	private Date notBefore;
	private Boolean selfSigned;
	/**
	 * A BigInteger here, while TrustedCACerts stores its serial number as a string.
	 */
	private BigInteger serialNumber;
	private TrustedCACerts sourceCerts;
	private String subjectName;
	private String trustCenterName;

	private static final String[] attributeNames = {
		"fingerprint",
		"issuerName",
		"notAfter",
		"notBefore",
		"selfSigned",
		"serialNumber",
		"subjectName",
		"trustCenterName"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Each of the four name strings is passed to checkMaxLength with 255; the dates, the flag
		// and the serial number are not checked.
		checkMaxLength("fingerprint", fingerprint, 255);
		checkMaxLength("issuerName", issuerName, 255);
		checkMaxLength("subjectName", subjectName, 255);
		checkMaxLength("trustCenterName", trustCenterName, 255);
	}

	public X509CertImpl getCertificate() {
		return certificate;
	}

	public void setCertificate(X509CertImpl certificate) {
		this.certificate = certificate;
	}

	public TrustedCACerts getCerts() {
		return getSourceCerts();
	}

	/**
	 * Delegates to setSourceCerts, so a change to that setter also changes this one.
	 */
	public void setCerts(TrustedCACerts certs) {
		setSourceCerts(certs);
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public Boolean getSelfSigned() {
		return selfSigned;
	}

	public void setSelfSigned(Boolean selfSigned) {
		this.selfSigned = selfSigned;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	public TrustedCACerts getSourceCerts() {
		return sourceCerts;
	}

	public void setSourceCerts(TrustedCACerts sourceCerts) {
		this.sourceCerts = sourceCerts;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getTrustCenterName() {
		return trustCenterName;
	}

	public void setTrustCenterName(String trustCenterName) {
		this.trustCenterName = trustCenterName;
	}
}
