package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A login method allowed by a group login setting, with its priority.
 */
public class GrpLoginMethod extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long grpLoginSettingId;
	private Long loginType;
	/**
	 * priority may be null. Nothing here checks its range, or that it is unique within a login
	 * setting.
	 */
	private Integer priority;

	private static final String[] attributeNames = {
		"grpLoginSettingId",
		"loginType",
		"priority"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getGrpLoginSettingId() {
		return grpLoginSettingId;
	}

	public void setGrpLoginSettingId(Long grpLoginSettingId) {
		this.grpLoginSettingId = grpLoginSettingId;
	}

	/** The login type of the method (a code of LoginMethod); the same as {@link #getLoginType()}. */
	public Long getLoginMethodId() {
		return loginType;
	}

	/**
	 * getLoginMethodId, getLoginMethodTypeId and getLoginType share one field, so the last setter
	 * called wins.
	 */
	public void setLoginMethodId(Long loginMethodId) {
		this.loginType = loginMethodId;
	}

	/** The same as {@link #getLoginType()}. */
	public Long getLoginMethodTypeId() {
		return loginType;
	}

	public void setLoginMethodTypeId(Long loginMethodTypeId) {
		this.loginType = loginMethodTypeId;
	}

	public Long getLoginType() {
		return loginType;
	}

	public void setLoginType(Long loginType) {
		this.loginType = loginType;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}
}
