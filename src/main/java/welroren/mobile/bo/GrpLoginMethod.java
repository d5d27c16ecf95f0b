package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A login method allowed by a group login setting, with its priority.
 */
public class GrpLoginMethod extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long grpLoginSettingId;
	private Long loginMethodId;
	private Long loginMethodTypeId;
	private Long loginType;
	private Integer priority;

	private static final String[] attributeNames = {
		"grpLoginSettingId",
		"loginMethodId",
		"loginMethodTypeId",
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

	public Long getLoginMethodId() {
		return loginMethodId;
	}

	public void setLoginMethodId(Long loginMethodId) {
		this.loginMethodId = loginMethodId;
	}

	public Long getLoginMethodTypeId() {
		return loginMethodTypeId;
	}

	public void setLoginMethodTypeId(Long loginMethodTypeId) {
		this.loginMethodTypeId = loginMethodTypeId;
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
