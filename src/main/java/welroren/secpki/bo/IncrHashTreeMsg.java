/*
 * Holds one message as bytes, with its creation date listed as an attribute. validate requires the
 * message, and this class has no setter for it.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class IncrHashTreeMsg extends Entity {

	private byte[] message;
    private static final String[] attributeNames = {
    	"DateCreated",
    	"Message"
    };
    public String[] defAttributes() { return attributeNames ; }
    

	@Override
	public void validate() throws LookupException {
		if ( getMessage() == null )
			throw new LookupException(this, "Message", BoErrorType.REQUIRED) ;
	}

	public byte[] getMessage() {
		return message;
	}


}
