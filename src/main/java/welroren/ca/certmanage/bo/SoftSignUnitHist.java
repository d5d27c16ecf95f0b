/*
 * Entity recording one status change of a soft sign unit: whether it was activated, the actor,
 * organization, unit and user ids, with validate accepting every state. Several accessor pairs are
 * aliases over the same field, so setActive, setUnitId and setTriggerUserIdId overwrite
 * activation, softSignUnitId and userId.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An activation or deactivation of a soft sign unit.
 */
public class SoftSignUnitHist extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Boolean activation;
	private Long actorId;
	private Long orgId;
	private Long softSignUnitId;
	private Long userId;

	/**
	 * The attribute names handed out by defAttributes, in this order, shared by every instance.
	 */
	private static final String[] attributeNames = {
		"activation",
		"actorId",
		"orgId",
		"softSignUnitId",
		"userId",
		"description"
	};

	@Override
	public String[] defAttributes() {
		// Returns the static array itself, not a copy, so every instance hands out the same array.
		return attributeNames;
	}

	/**
	 * Accepts any combination of values, nulls included; no field is required.
	 */
	@Override
	public void validate() throws LookupException {
	}

	/**
	 * Returns the boxed value, which is null until a setter runs; unboxing that to boolean would
	 * throw.
	 */
	public Boolean isActivation() {
		return activation;
	}

	public void setActivation(Boolean activation) {
		this.activation = activation;
	}

	/**
	 * The same attribute as activation.
	 */
	public Boolean getActive() {
		return activation;
	}

	public void setActive(Boolean active) {
		this.activation = active;
	}

	public Long getActorId() {
		return actorId;
	}

	public void setActorId(Long actorId) {
		this.actorId = actorId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getSoftSignUnitId() {
		return softSignUnitId;
	}

	public void setSoftSignUnitId(Long softSignUnitId) {
		this.softSignUnitId = softSignUnitId;
	}

	/**
	 * The same attribute as userId: the user whose request or log-in changed the status.
	 */
	public Long getTriggerUserIdId() {
		return userId;
	}

	public void setTriggerUserIdId(Long triggerUserIdId) {
		this.userId = triggerUserIdId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * The same attribute as softSignUnitId.
	 */
	public Long getUnitId() {
		return softSignUnitId;
	}

	public void setUnitId(Long unitId) {
		this.softSignUnitId = unitId;
	}
}
