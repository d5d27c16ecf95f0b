/*
 * Holds one signing condition of an organization: the condition text, stored as the description,
 * its index and a signature mode. getSignCondition, setSignCondition and getCondition are aliases
 * over the description, and getUserId and setUserId are aliases over the inherited creator.
 * Writing under any one of these names changes what its aliases read. validate runs the inherited
 * checks and then runs checkRequired on description, orgId and conditionIndex.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

public class EmailSignCon  extends Entity {

	private static final long serialVersionUID = 20250117001L;
    private static final String[] attributeNames = {
       	"description",
      	"conditionIndex",
       	"signatureMode",
    	"dateCreated",
    	"orgId",
    	"createdBy"
     };
	public String[] defAttributes() {
       return attributeNames;
    }

    private Long orgId;
    private String description;
    private Integer conditionIndex;
    /**
     * validate does not check this value, unlike encryptionMode in EmailEncrCon.
     */
    private Integer signatureMode;
    
	@Override
	public void validate() throws LookupException {
		// The base checks run first, so their failures take precedence.
		super.validate() ;
		checkRequired("description", getDescription()) ;
		checkRequired("orgId", getOrgId()) ;
		checkRequired("conditionIndex",getConditionIndex()) ;

	}
	
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getConditionIndex() {
		return conditionIndex;
	}

	public void setConditionIndex(Integer conditionIndex) {
		this.conditionIndex = conditionIndex;
	}
	
	public Integer getSignatureMode() {
		return signatureMode;
	}

	public void setSignatureMode(Integer signatureMode) {
		this.signatureMode = signatureMode;
	}

	/**
	 * The user who wrote the condition; stored as its creator.
	 */
	public Long getUserId() {
		return getCreatedBy();
	}

	public void setUserId(Long userId) {
		setCreatedBy(userId);
	}

	/**
	 * The condition (sender address pattern); stored as the description.
	 */
	public String getSignCondition() {
		return getDescription();
	}

	/**
	 * Uses the same storage as setDescription, so a value set here is what getCondition and
	 * getDescription return.
	 */
	public void setSignCondition(String signCondition) {
		setDescription(signCondition);
	}




	/**
	 * The condition of the rule (see ConditionEvaluator); stored as the description.
	 */
	public String getCondition() {
		return getDescription();
	}
}
