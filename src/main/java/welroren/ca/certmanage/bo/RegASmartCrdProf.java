/*
 * Pairs a registration authority id with a smartcard profile id as an Entity, and only these two
 * are listed as attributes. activeFlag, boClassName, joinAlias and subPattern are held through
 * accessors but left out of defAttributes. Setting subPattern also passes it on to the inherited
 * setSelectListPattern.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A smartcard profile a registration authority may use.
 */
public class RegASmartCrdProf extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long activeFlag;
	private String boClassName;
	private String joinAlias;
	private Long registAuthId;
	private Long smartcardProfileId;
	/**
	 * A second instance of this class used as a pattern. Its setter keeps this field and the
	 * inherited select-list pattern in step.
	 */
	private RegASmartCrdProf subPattern;

	private static final String[] attributeNames = {
		"registAuthId",
		"smartcardProfileId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * No checks are made, so either id may be null.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Long getActiveFlag() {
		return activeFlag;
	}

	public void setActiveFlag(Long activeFlag) {
		this.activeFlag = activeFlag;
	}

	public String getBoClassName() {
		return boClassName;
	}

	public void setBoClassName(String boClassName) {
		this.boClassName = boClassName;
	}

	public String getJoinAlias() {
		return joinAlias;
	}

	public void setJoinAlias(String joinAlias) {
		this.joinAlias = joinAlias;
	}

	/** The same value as {@link #getRegistAuthId()}. */
	public Long getRegAuthId() {
		return registAuthId;
	}

	/**
	 * Writes the same registAuthId field as setRegistAuthId, so whichever of the two setters runs
	 * last decides the value.
	 */
	public void setRegAuthId(Long regAuthId) {
		this.registAuthId = regAuthId;
	}

	public Long getRegistAuthId() {
		return registAuthId;
	}

	public void setRegistAuthId(Long registAuthId) {
		this.registAuthId = registAuthId;
	}

	public Long getSmartcardProfileId() {
		return smartcardProfileId;
	}

	public void setSmartcardProfileId(Long smartcardProfileId) {
		this.smartcardProfileId = smartcardProfileId;
	}

	public RegASmartCrdProf getSubPattern() {
		return subPattern;
	}

	public void setSubPattern(RegASmartCrdProf subPattern) {
		this.subPattern = subPattern;
		// Assigning only the field would leave the inherited select-list pattern unchanged. A null
		// argument is passed through as well.
		setSelectListPattern(subPattern);
	}
}
