/*
 * Records one issued timestamp: the id of the authenticated user it was issued for, its generation
 * time and the encoded timestamp bytes. validate requires only the user id.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class IssuedTimestamp extends Entity {

	    private static final long serialVersionUID = 20211116001L;
	    private static final String[] attributeNames={
			"AuthUserIdId",
	    	"GenTime",
	    	"Timestamp"	    	
	    };

	    private Long authUserIdId;
		private Date genTime;
		private byte[] timestamp;
	    
		public String[] defAttributes() { return attributeNames ; }

    	/**
    	 * genTime and timestamp may be null and still pass this check.
    	 */
    	public void validate() throws LookupException {
    			if ( getAuthUserIdId() == null )
    				throw new LookupException(this, "AuthUserIdId", BoErrorType.REQUIRED) ;
    	}

		public Long getAuthUserIdId() {
			return authUserIdId;
		}

		public void setAuthUserIdId(Long  authUserIdId) {
			this.authUserIdId = authUserIdId;
		}

		public void setGenTime(Date genTime) {
			this.genTime = genTime;
		}

		public Date getGenTime() {
			return genTime;
		}

		/**
		 * The array is stored as passed, so later changes to the caller's array show through
		 * getTimestamp.
		 */
		public void setTimestamp(byte[] timestamp) {
			this.timestamp = timestamp;
		}

		public byte[] getTimestamp() {
			return timestamp;
		}
		

}
