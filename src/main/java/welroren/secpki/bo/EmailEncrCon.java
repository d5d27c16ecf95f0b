/*
 * Holds one encryption condition of an organization: the condition text, kept as the description,
 * with its index and encryption mode. Several accessors are aliases over inherited or local state:
 * the user id maps to createdBy, the condition to the description, and the history index to the
 * encryption mode. Writing through one name therefore changes what the others read. validate runs
 * the inherited checks first and then runs checkRequired on description, orgId, conditionIndex and
 * encryptionMode.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

public class EmailEncrCon extends Entity{


	private static final long serialVersionUID = 20250207003L;
    private static final String[] attributeNames = {
    	"description",
    	"conditionIndex",
    	"dateCreated",
    	"orgId",
    	"encryptionMode",
    	"createdBy"
    };
    private Long orgId;
    private String description;
    private Integer conditionIndex;
    private Integer encryptionMode;
    
	public String[] defAttributes() {
        return attributeNames;
    }

	@Override
	public void validate() throws LookupException {
		// The inherited validation runs before the local checks, so its failures are reported
		// first.
		super.validate() ;
		checkRequired("description", getDescription()) ;
		checkRequired("orgId", getOrgId()) ;
		checkRequired("conditionIndex",getConditionIndex()) ;
		checkRequired("encryptionMode",getEncryptionMode());
	}


	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Overrides the inherited description accessors with a local field, so base-class code that
	 * calls getDescription sees the condition text stored here.
	 */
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

	public Integer getEncryptionMode() {
		return encryptionMode;
	}

	public void setEncryptionMode(Integer encryptionMode) {
		this.encryptionMode = encryptionMode;
	}


	/**
	 * The user who wrote the condition; stored as its creator.
	 */
	public Long getUserId() {
		// Delegates to the inherited creator, so setUserId and setCreatedBy write the same value.
		return getCreatedBy();
	}

	public void setUserId(Long userId) {
		setCreatedBy(userId);
	}

	/**
	 * The condition of the rule (see ConditionEvaluator); stored as the description.
	 */
	public String getCondition() {
		return getDescription();
	}

	/**
	 * The mode of the condition as its history records it; the same as {@link #getEncryptionMode()}.
	 */
	public Integer getHistoryIndex() {
		// No separate field backs this, so setEncryptionMode changes what it returns.
		return getEncryptionMode();
	}
}
