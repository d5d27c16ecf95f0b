/*
 * Keeps the progress of an incremental hash tree check: counts of correct and wrong over-hashes
 * and root over-hashes, and error flags for the current organization and for any organization. It
 * also keeps the ids of the over-hashes reached, the organization where a run stopped, and a batch
 * size. The no-argument constructor leaves every field null. The boolean constructor zeroes the
 * four counts and clears both flags. The id is not generated, and the entity is tracked.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class IncrHashTree extends Entity {

	private static final long serialVersionUID = 20240531001L;	
	/**
	 * getBatchSize and setBatchSize use batchSizeValue, not this constant, so the accessors never
	 * read it.
	 */
	public static final Long batchSize = 1000L;
    
	private Integer overHashOkCount;
	private Integer overHashWrongCount;
	private Integer rootOverHashOkCnt;
	private Integer rootOverHashWrgCnt;
	private Boolean errorFoundInCurOrg;
	private Boolean errorFoundAnywhere;
	private Long sigDocOverHashId;
	private Long rootOverHashId;
	private Long interruptedOrgId;
	private Long batchSizeValue;
	private static final String[] attributeNames = {
		"incrHashTreeId",
		"dateCreated",
    	"overHashOkCount",
    	"overHashWrongCount",
    	"rootOverHashOkCnt",
    	"rootOverHashWrgCnt",
    	"errorFoundInCurOrg",
    	"errorFoundAnywhere",
    	"sigDocOverHashId",
    	"rootOverHashId",
    	"interruptedOrgID",
    	"batchSize",
    };
    
	public IncrHashTree() {
		
	}
	
	/**
	 * The parameter is not read, so true and false give the same zeroed counts, while the ids,
	 * interruptedOrgId and the batch size stay null.
	 */
	public IncrHashTree(boolean initialize) {
		this.overHashOkCount = 0;
		this.overHashWrongCount = 0;
		this.rootOverHashOkCnt = 0;
		this.rootOverHashWrgCnt = 0;
		this.errorFoundInCurOrg = false;
		this.errorFoundAnywhere = false;
	}
	
	public boolean hasGeneratedId() { return false ; }
	public boolean isTracked() { return true ; }

	public Long getSigDocOverHashId() {
		return sigDocOverHashId;
	}

	public Long getRootOverHashId() {
		return rootOverHashId;
	}

	public void setInterruptedOrgId(Long interruptedOrgId) {
		this.interruptedOrgId = interruptedOrgId;
	}

	public Long getInterruptedOrgId() {
		return interruptedOrgId;
	}

	public Long getBatchSize() {
		return batchSizeValue;
	}

	public void setBatchSize(Long batchSize) {
		this.batchSizeValue = batchSize;
	}

	public String[] defAttributes() { return attributeNames; }
	

}
