/*
 * Links a registration authority to an external LDAP directory by id, with a ldapDirUsed flag.
 * defAttributes lists four attributes, including both regAuthId and registAuthId. Here these are
 * two separate fields with their own get/set pairs, not one field under two names, so a value set
 * under one name is not seen under the other.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An external LDAP directory a registration authority may use.
 */
public class RegAuthExtLdapDr extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long extLdapDirId;
	/** 1 when an LDAP directory is used. */
	private Long ldapDirUsed;
	private String modelName;
	private Long regAuthId;
	private Long registAuthId;
	private RegAuthExtLdapDr selectColumns;

	/**
	 * The attribute order differs from the field order: ldapDirUsed comes last, after the two
	 * authority ids. modelName and selectColumns are not attributes.
	 */
	private static final String[] attributeNames = {
		"extLdapDirId",
		"regAuthId",
		"registAuthId",
		"ldapDirUsed"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public Long getRegAuthId() {
		return regAuthId;
	}

	public void setRegAuthId(Long regAuthId) {
		this.regAuthId = regAuthId;
	}

	public Long getRegistAuthId() {
		return registAuthId;
	}

	public void setRegistAuthId(Long registAuthId) {
		this.registAuthId = registAuthId;
	}

	public RegAuthExtLdapDr getSelectColumns() {
		return selectColumns;
	}

	public void setSelectColumns(RegAuthExtLdapDr selectColumns) {
		this.selectColumns = selectColumns;
		// Also hands the pattern to the inherited setSelectListPattern, so the field and that
		// pattern change together, null included.
		setSelectListPattern(selectColumns);
	}

	public Long getLdapDirUsed() {
		return ldapDirUsed;
	}

	public void setLdapDirUsed(Long ldapDirUsed) {
		this.ldapDirUsed = ldapDirUsed;
	}
}
