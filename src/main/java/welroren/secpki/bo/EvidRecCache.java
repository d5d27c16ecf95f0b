/*
 * Caches one evidence record as bytes. Its inherited id doubles as the creation date:
 * getDateCreated and setDateCreated read and write that id, so setting one changes the other.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class EvidRecCache  extends Entity{
	
	private static final long serialVersionUID = 100003L;	
    
	private byte[] evidenceRecord;
    private static final String[] attributeNames={
    	"EvidenceRecord",
    	"DateCreated"
    };

	public String[] defAttributes() {
        return attributeNames;
    }

   /**
    * Requires the record bytes and the inherited creation date, reporting the date under the name
    * DateCreated.
    */
   public void validate() throws LookupException {
	   if ( getEvidenceRecord() == null )
		   throw new LookupException(this, "EvidenceRecord", BoErrorType.REQUIRED) ;
	   if ( getCreationDate() == null )    
		   throw new LookupException(this, "DateCreated", BoErrorType.REQUIRED) ;
   }


	public Long getDateCreated() {
		return getId();
	}

	public void setDateCreated(Long dateCreated) {
		setId(dateCreated);
	}

	public byte[] getEvidenceRecord() {
		return this.evidenceRecord;
	}

	public void setEvidenceRecord(byte[] evidenceRecord) {
		this.evidenceRecord = evidenceRecord;
	}


}
