/*
 * Describes a registration authority as a seltato Entity: contact addresses, admin and e-mail user
 * groups, debtor number, organization, template group and an LDAP flag. Beside the listed
 * attributes it carries query helpers: null columns, a join alias, a group-by text and two pattern
 * objects. The setters for the null columns and the patterns also pass their values on to the base
 * class. Its id is the inherited entity id, exposed as registAuthId, and eMailGroupId can be
 * reached under two spellings.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A registration authority of an organization: the admins that may issue certificates with its
 * certificate profiles.
 */
public class RegistAuth extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Boolean active;
	private String adminEMailAddr;
	private Long adminUserGroupId;
	private String debtorNumber;
	private Long eMailGroupId;
	private String emailAddress;
	private String groupBy;
	private Long inOrganization;
	/** 1 when an LDAP directory is used. */
	private Long ldapDirUsed;
	private String joinAlias;
	private String modelName;
	private String[] nullColumns;
	private Long orgId;
	private RegistAuth selectColumns;
	private RegistAuth subPattern;
	private String templateGroupName;

	/**
	 * defAttributes reports only these ten names. inOrganization, groupBy, joinAlias, modelName,
	 * nullColumns and the two patterns are fields only, and name has no field declared here.
	 */
	private static final String[] attributeNames = {
		"active",
		"adminEMailAddr",
		"adminUserGroupId",
		"debtorNumber",
		"eMailGroupId",
		"emailAddress",
		"orgId",
		"templateGroupName",
		"name",
		"ldapDirUsed"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Only the four free-text strings get a length bound of 255; the ids, the active flag and
	 * ldapDirUsed are not checked.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("adminEMailAddr", adminEMailAddr, 255);
		checkMaxLength("debtorNumber", debtorNumber, 255);
		checkMaxLength("emailAddress", emailAddress, 255);
		checkMaxLength("templateGroupName", templateGroupName, 255);
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getAdminEMailAddr() {
		return adminEMailAddr;
	}

	public void setAdminEMailAddr(String adminEMailAddr) {
		this.adminEMailAddr = adminEMailAddr;
	}

	public Long getAdminUserGroupId() {
		return adminUserGroupId;
	}

	public void setAdminUserGroupId(Long adminUserGroupId) {
		this.adminUserGroupId = adminUserGroupId;
	}

	public String getDebtorNumber() {
		return debtorNumber;
	}

	public void setDebtorNumber(String debtorNumber) {
		this.debtorNumber = debtorNumber;
	}

	public Long getEMailGroupId() {
		return eMailGroupId;
	}

	public void setEMailGroupId(Long eMailGroupId) {
		this.eMailGroupId = eMailGroupId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	public Long getInOrganization() {
		return inOrganization;
	}

	public void setInOrganization(Long inOrganization) {
		this.inOrganization = inOrganization;
	}

	public String getJoinAlias() {
		return joinAlias;
	}

	public void setJoinAlias(String joinAlias) {
		this.joinAlias = joinAlias;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String[] getNullColumns() {
		return nullColumns;
	}

	public void setNullColumns(String[] nullColumns) {
		this.nullColumns = nullColumns;
		// The super prefix is needed, because a plain call would re-enter this override and
		// recurse without end. The field copy lets getNullColumns return what was set.
		super.setNullColumns(nullColumns);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public RegistAuth getSelectColumns() {
		return selectColumns;
	}

	/**
	 * setSelectColumns and setSubPattern both feed setSelectListPattern, so the object the base
	 * last received comes from whichever setter ran last. Each field still keeps its own value.
	 */
	public void setSelectColumns(RegistAuth selectColumns) {
		this.selectColumns = selectColumns;
		setSelectListPattern(selectColumns);
	}

	public RegistAuth getSubPattern() {
		return subPattern;
	}

	public void setSubPattern(RegistAuth subPattern) {
		this.subPattern = subPattern;
		setSelectListPattern(subPattern);
	}

	public String getTemplateGroupName() {
		return templateGroupName;
	}

	public void setTemplateGroupName(String templateGroupName) {
		this.templateGroupName = templateGroupName;
	}

	public Long getRegistAuthId() {
		return getId();
	}

	/**
	 * There is no registAuthId field; this writes the entity id, so getId reflects the new value
	 * at once.
	 */
	public void setRegistAuthId(Long registAuthId) {
		setId(registAuthId);
	}

	/**
	 * The same attribute as eMailGroupId.
	 */
	public Long getEmailGroupId() {
		return eMailGroupId;
	}

	/**
	 * Writes eMailGroupId, the same field setEMailGroupId sets, so both getters always agree.
	 */
	public void setEmailGroupId(Long emailGroupId) {
		this.eMailGroupId = emailGroupId;
	}

	public Long getLdapDirUsed() {
		return ldapDirUsed;
	}

	public void setLdapDirUsed(Long ldapDirUsed) {
		this.ldapDirUsed = ldapDirUsed;
	}
}
