/*
 * Records one past state of a signing condition, tied to it by emailSignConId, with its text,
 * index, signature mode and organization. validate runs the inherited checks and then runs
 * checkRequired on the link, orgId and conditionIndex. It gives the description only a length
 * check with a limit of 1024. setConditionUserId keeps the author of the condition as the creator
 * of this entry.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

public class EmailSignConHist extends Entity {

	private static final long serialVersionUID = 20250117004L;
    /**
     * The attribute names of EmailSignCon, plus the link to the condition and dateChanged.
     */
    private static final String[] attributeNames = {
    	"emailSignConId",
    	"description",
    	"conditionIndex",
    	"signatureMode",
    	"dateChanged",
    	"dateCreated",
    	"orgId",
    	"createdBy"
     };
	public String[] defAttributes() {
        return attributeNames;
    }

    private Long emailSignConId;
    private Long orgId;
    private String description;
    private Integer conditionIndex;
    private Integer signatureMode;
    
	@Override
	public void validate() throws LookupException {
		super.validate() ;
		checkRequired("emailSignConId", getEmailSignConId()) ;
        // Unlike EmailSignCon, the description gets a length check at 1024 and no checkRequired
        // call.
        checkLength("description", getDescription(), 1024) ;
        checkRequired("orgId", getOrgId()) ;
        // Reads the field directly, which is the same value getConditionIndex returns.
        checkRequired("conditionIndex",conditionIndex) ;
	}

	public Long getEmailSignConId() {
		return emailSignConId;
	}


	public void setEmailSignConId(Long emailSignConId) {
		this.emailSignConId = emailSignConId;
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

	public void setConditionIndex(Integer conditionIndex) {
		this.conditionIndex = conditionIndex;
	}

	public Integer getConditionIndex() {
		return conditionIndex;
	}


	/**
	 * The signature mode is stored but not validated.
	 */
	public void setSignatureMode(Integer signatureMode) {
		this.signatureMode = signatureMode;
	}

	public Integer getSignatureMode() {
		return signatureMode;
	}


	/**
	 * The user who wrote the condition; stored as the creator of the history entry.
	 */
	public void setConditionUserId(Long userId) {
		setCreatedBy(userId);
	}
}
