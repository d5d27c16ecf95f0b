/*
 * Holds one mail inbox, known only by its address, which validate requires and limits to 1024
 * characters.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class EmailInbox extends Entity{

	private static final long serialVersionUID = 20200914001L;
	private String emailAddress;
    
    private static final String[] attributeNames={
    	"EmailAddress"
    };

	public String[] defAttributes() {
        return attributeNames;
    }

	@Override
	public void validate() throws LookupException {
		String emailAddress = getEmailAddress() ;
		// The null test must come before the length test; an address of exactly 1024 characters
		// passes, and 1025 fails with TOO_LONG.
		if ( emailAddress == null )
			throw new LookupException(this, "EmailAddress", BoErrorType.REQUIRED) ;
		if ( emailAddress.length() > 1024 )
			throw new LookupException(this, "EmailAddress", BoErrorType.TOO_LONG) ;
		
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	

}
