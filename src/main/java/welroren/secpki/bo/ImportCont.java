/*
 * Holds the verification result for one content of an import medium: the medium id, a content
 * number, the verification date, the count of items and of items whose signature checked out, and
 * an overall flag. validate requires the medium id, content number, verification date and flag,
 * and leaves both counts unchecked. Only getters are defined.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class ImportCont extends Entity {

	private static final long serialVersionUID = 100006L;	
    private Long importMediumId;
    private Long contentNumber;
    private Date verifyDate;
    private Integer itemCnt;
    private Integer itemSignOkCnt;
    private Boolean contentOk;
	
    private static final String[] attributeNames = {
    	"ImportmediumId",
    	"ContentNumber",
    	"VerifyDate",
    	"ItemCnt",
    	"ItemSignOKCnt",
    	"ContentOK",
    	"DerHashTree"
    };
    public String[] defAttributes() { return attributeNames ; }

	@Override
	public void validate() throws LookupException {
		// Checks stop at the first null value, in the order written.
		if ( getImportMediumId() == null )
	       throw new LookupException(this, "ImportmediumId", BoErrorType.REQUIRED) ;
		if ( getContentNumber() == null )
		    throw new LookupException(this, "ContentNumber", BoErrorType.REQUIRED) ;
		if ( getVerifyDate() == null )
			throw new LookupException(this, "VerifyDate", BoErrorType.REQUIRED) ;
		if ( getContentOk() == null )
			throw new LookupException(this, "ContentOK", BoErrorType.REQUIRED) ;

	}

	public Long getImportMediumId() {
		return importMediumId;
	}

	public Long getContentNumber() {
		return contentNumber;
	}

	public Date getVerifyDate() {
		return verifyDate;
	}

	public Integer getItemCnt() {
		return itemCnt;
	}

	/**
	 * No check here keeps this count at or below itemCnt.
	 */
	public Integer getItemSignOkCnt() {
		return itemSignOkCnt;
	}

	public Boolean getContentOk() {
		return contentOk;
	}

}
