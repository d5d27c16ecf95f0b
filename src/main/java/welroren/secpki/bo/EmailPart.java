/*
 * Holds one part of a stored mail that is to be signed: the owning mail id, the bytes to sign and
 * a file name for them. validate requires the mail id and the file name and limits the name to
 * 1024 characters; the bytes themselves are not checked.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class EmailPart extends Entity{

	private static final long serialVersionUID = 100004L;
    private Long emailId;
    private byte[] tobeSigned;
    private String tbsFilename;
	
    private static final String[] attributeNames = {
     	"EmailId",
    	"Tobesigned",
    	"Tbsfilename",
    	"Signature",
    	"Timestamp"
    };
    public String[] defAttributes() { return attributeNames ; }
    
	@Override
	public void validate() throws LookupException {
		// Checks stop at the first failure, so a part with neither mail id nor file name reports
		// only EmailId.
		if ( getEmailId() == null )
		   throw new LookupException(this, "EmailId", BoErrorType.REQUIRED) ;
		String tbsFilename = getTbsFilename() ;
		if ( tbsFilename == null )
			   throw new LookupException(this, "Tbsfilename", BoErrorType.REQUIRED) ;
	    // A name of 1024 characters passes; one of 1025 is TOO_LONG.
	    if ( tbsFilename.length() > 1024 )
	          throw new LookupException(this, "Tbsfilename", BoErrorType.TOO_LONG) ;
	}

	public Long getEmailId() {
		return emailId;
	}

	public void setEmailId(Long emailId) {
		this.emailId = emailId;
	}

	public byte[] getTobeSigned() {
		return tobeSigned;
	}

	public void setTobeSigned(byte[] tobeSigned) {
		this.tobeSigned = tobeSigned;
	}

	public String getTbsFilename() {
		return tbsFilename;
	}

	public void setTbsFilename(String tbsFilename) {
		this.tbsFilename = tbsFilename;
	}
	

}
