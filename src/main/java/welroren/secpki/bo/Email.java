/*
 * Holds one stored mail message of an organization: its raw header and root body part as bytes,
 * the sender and subject text, references to signing and encryption conditions, and failure
 * bookkeeping. defAttributes returns the attribute names. validate rejects a mail that lacks a
 * required value or whose sender or subject is too long. Its checks run in a fixed order and stop
 * at the first failure, so a mail missing several values reports only the earliest one.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class Email extends Entity{

	private static final long serialVersionUID = 20250403001L;
	private Long orgId;
	/**
	 * Raw bytes of the root body part; validate requires a non-null array but accepts an empty
	 * one.
	 */
	private byte[] rootBodyPart;
	private byte[] header;
	private String subject;
	private String mailfrom;
	private Boolean signed;
	private Long signConditionId;
	private Integer signatureMode;
	private Long encryptConditionId;
	private Integer failureCount;
	private Long lastFailure;
	private Long emailInboxId;
    /**
     * Names returned by defAttributes; DateCreated has no field in this class and is read through
     * the inherited getCreationDate in validate.
     */
    private static final String[] attributeNames={
    	"RootBodyPart",
    	"Header",
    	"Mailfrom",
    	"Subject",
    	"Signed",
    	"SignConditionId",
    	"SignatureMode",
    	"EncryptConditionId",
    	"DateCreated",
    	"FailureCount",
    	"LastFailure",
    	"emailInboxId",
    	"orgId"
    };
    
    public String[] defAttributes() { return attributeNames ; }

	@Override
	public void validate() throws LookupException {
		// orgId goes through the inherited helper first; every later check throws LookupException
		// itself, naming the attribute and REQUIRED or TOO_LONG.
		checkRequired("orgId", getOrgId()) ;
		if ( getRootBodyPart() == null )
			throw new LookupException(this, "RootBodyPart", BoErrorType.REQUIRED) ;
		if ( getHeader() == null )
			throw new LookupException(this, "Header", BoErrorType.REQUIRED) ;
		String mailfrom = getMailfrom() ;
		if ( mailfrom == null )
			throw new LookupException(this, "Mailfrom", BoErrorType.REQUIRED) ;
		// The null test above must come first, or length() would throw NullPointerException; a
		// sender of 1024 characters passes, and 1025 gives TOO_LONG.
		if ( mailfrom.length() > 1024 )
			throw new LookupException(this, "Mailfrom", BoErrorType.TOO_LONG) ;
		String subject = getSubject() ;
		if ( subject == null )
			throw new LookupException(this, "Subject", BoErrorType.REQUIRED) ;
		if ( subject.length() > 1024 )
			throw new LookupException(this, "Subject", BoErrorType.TOO_LONG) ;
		// The creation date comes from inherited entity state and is reported under the name
		// DateCreated.
		if ( getCreationDate() == null )
			throw new LookupException(this, "DateCreated", BoErrorType.REQUIRED) ;
		// Signed and FailureCount must be set even when false or zero; validate leaves
		// signConditionId, signatureMode, encryptConditionId, lastFailure and emailInboxId
		// unchecked.
		if ( getSigned() == null )
			throw new LookupException(this, "Signed", BoErrorType.REQUIRED) ;
		if ( getFailureCount() == null )
			throw new LookupException(this, "FailureCount", BoErrorType.REQUIRED) ;

	}
	public Long getOrgId() {
		return orgId;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	public byte[] getRootBodyPart() {
		return rootBodyPart;
	}
	public void setRootBodyPart(byte[] rootBodyPart) {
		this.rootBodyPart = rootBodyPart;
	}
	public byte[] getHeader() {
		return header;
	}
	public void setHeader(byte[] header) {
		this.header = header;
	}
	public String getMailfrom() {
		return mailfrom;
	}
	public void setMailfrom(String mailfrom) {
		this.mailfrom = mailfrom;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public Boolean getSigned() {
		return signed;
	}
	public void setSigned(Boolean signed) {
		this.signed = signed;
	}
	public Long getSignConditionId() {
		return signConditionId;
	}
	public void setSignConditionId(Long signConditionId) {
		this.signConditionId = signConditionId;
	}
	public Integer getSignatureMode() {
		return signatureMode;
	}
	public void setSignatureMode(Integer signatureMode) {
		this.signatureMode = signatureMode;
	}
	public Long getEncryptConditionId() {
		return encryptConditionId;
	}
	public void setEncryptConditionId(Long encryptConditionId) {
		this.encryptConditionId = encryptConditionId;
	}
	public Integer getFailureCount() {
		return failureCount;
	}
	public void setFailureCount(Integer failureCount) {
		this.failureCount = failureCount;
	}
	public Long getLastFailure() {
		return lastFailure;
	}
	public void setLastFailure(Long lastFailure) {
		this.lastFailure = lastFailure;
	}
	/** The inbox the mail was delivered to; null for a mail of the signing gateway. */
	public Long getEmailInboxId() {
		return emailInboxId;
	}
	public void setEmailInboxId(Long emailInboxId) {
		this.emailInboxId = emailInboxId;
	}
	
}
