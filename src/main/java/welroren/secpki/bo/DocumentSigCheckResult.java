/*
 * Bundles the verdict on one document signature with a CertificateCheckResult for each signer
 * certificate and with message texts. defAttributes names only overAllVerificationReport and
 * valid, so checkMessages and signerCertCheckResults are outside the list. validate caps the
 * report at 255 characters.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The result of the verification of one document signature, with the results of the signer
 * certificates.
 */
public class DocumentSigCheckResult extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String[] checkMessages;
	private String overAllVerificationReport;
	/**
	 * The array is passed in and out as is; validate here does not call validate on the nested
	 * results.
	 */
	private CertificateCheckResult[] signerCertCheckResults;
	private Boolean valid;

	private static final String[] attributeNames = {
		"overAllVerificationReport",
		"valid"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("overAllVerificationReport", overAllVerificationReport, 255);
	}

	public String[] getCheckMessages() {
		return checkMessages;
	}

	public void setCheckMessages(String[] checkMessages) {
		this.checkMessages = checkMessages;
	}

	public String getOverAllVerificationReport() {
		return overAllVerificationReport;
	}

	public void setOverAllVerificationReport(String overAllVerificationReport) {
		this.overAllVerificationReport = overAllVerificationReport;
	}

	public CertificateCheckResult[] getSignerCertCheckResults() {
		return signerCertCheckResults;
	}

	public void setSignerCertCheckResults(CertificateCheckResult[] signerCertCheckResults) {
		this.signerCertCheckResults = signerCertCheckResults;
	}

	/**
	 * A null valid reads as false through Boolean.TRUE.equals, so a result whose validity was
	 * never set counts as not valid.
	 */
	public boolean isValid() {
		return Boolean.TRUE.equals(valid);
	}

	public void setValid(Boolean valid) {
		this.valid = valid;
	}
}
