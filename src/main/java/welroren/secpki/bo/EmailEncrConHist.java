/*
 * Records one past state of an encryption condition, linked to it by emailEncrConId, with the
 * condition text, its index and the organization. validate runs the inherited checks, then runs
 * checkRequired on the link, orgId and conditionIndex. It gives the description only a length
 * check with a limit of 1024. setConditionUserId stores the author of the condition as the creator
 * of this entry, and historyIndex can be set but has no getter here.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

public class EmailEncrConHist  extends Entity{

	private static final long serialVersionUID = 20250117003L;
    private static final String[] attributeNames = {
    	"emailEncrConId",
    	"description",
    	"conditionIndex",
    	"dateChanged",
    	"dateCreated",
    	"orgId",
    	"createdBy"
     };
	public String[] defAttributes() {
        return attributeNames;
    }

    private Long emailEncrConId;
    private Long orgId;
    private String description;
    private Integer conditionIndex;
    private Integer historyIndex;
     

	@Override
	public void validate() throws LookupException {
		super.validate() ;
		checkRequired("emailEncrConId", getEmailEncrConId()) ;
        // Unlike EmailEncrCon, the description gets a length check at 1024 here and no
        // checkRequired call.
        checkLength("description", getDescription(), 1024) ;
        checkRequired("orgId", getOrgId()) ;
        // Reads the field directly, which is the same value getConditionIndex returns.
        checkRequired("conditionIndex",conditionIndex) ;
	}


	public Long getEmailEncrConId() {
		return emailEncrConId;
	}

	public void setEmailEncrConId(Long emailEncrConId) {
		this.emailEncrConId = emailEncrConId;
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


	public void setHistoryIndex(Integer historyIndex) {
		this.historyIndex = historyIndex;
	}


	/**
	 * The user who wrote the condition; stored as the creator of the history entry.
	 */
	public void setConditionUserId(Long userId) {
		// Writes the inherited creator, so the author is kept on the history entry itself.
		setCreatedBy(userId);
	}
}
