/*
 * Links one recipient address to a stored mail. The pair of mail id and recipient identifies the
 * row instead of a generated id. validate requires both values and limits the address to 1024
 * characters.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class EmailRecipient extends Entity {

	private static final long serialVersionUID = 100006L;
    private Long emailId;
    private String recipient;
	
    private static final String[] attributeNames = {
     	"EmailId",
 	    "Recipient"
    };
    
    /**
     * Both key names appear in attributeNames; because hasGeneratedId returns false, the pair
     * serves as the identity.
     */
    public String getKeyAttributes() { return "EmailId,Recipient" ; }    
    public boolean hasGeneratedId() { return false ; }
    
    public String[] defAttributes() { return attributeNames ; }

	@Override
	public void validate() throws LookupException {
		if ( getEmailId() == null )
	       throw new LookupException(this, "EmailId", BoErrorType.REQUIRED) ;
		String recipient =  getRecipient() ;
		if ( recipient == null )
			throw new LookupException(this, "Recipient", BoErrorType.REQUIRED) ;
	    // Exactly 1024 characters passes; 1025 gives TOO_LONG.
	    if ( recipient.length() > 1024 )
		      throw new LookupException(this, "Recipient", BoErrorType.TOO_LONG) ;

	}
	public Long getEmailId() {
		return emailId;
	}

	public void setEmailId(Long emailId) {
		this.emailId = emailId;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
}
