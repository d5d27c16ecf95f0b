/*
 * Entity mapping an IP-number range, held as start and end numbers, to a country id, with active
 * and enabled flags kept as Long values. validate checks nothing. Attaching a criteria object also
 * adds it as an AND pattern through addAndPattern, which may throw QbePatternConditionException.
 * alias and criteria are held on the object but are not declared attributes.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;
import seltato.QbePatternConditionException;

/**
 * An IP address range and the country it is assigned to.
 */
public class CountryWhoIsIP extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Long rather than Boolean, so it holds a numeric flag; nothing here limits its values, and
	 * the same holds for enabled.
	 */
	private Long active;
	private String alias;
	private Long countryId;
	/**
	 * Another CountryWhoIsIP whose set attributes become added conditions; set it through
	 * setCriteria, not by assigning the field.
	 */
	private CountryWhoIsIP criteria;
	private Long enabled;
	private Long endIpNum;
	private Long startIpNum;

	private static final String[] attributeNames = {
		"active",
		"countryId",
		"enabled",
		"endIpNum",
		"startIpNum"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getActive() {
		return active;
	}

	public void setActive(Long active) {
		this.active = active;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Long getCountryId() {
		return countryId;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}

	public CountryWhoIsIP getCriteria() {
		return criteria;
	}

	/**
	 * The attributes with a value in the criteria are conditions of this query too.
	 */
	public void setCriteria(CountryWhoIsIP criteria) throws QbePatternConditionException {
		// Assigned before addAndPattern runs, so if that call throws, getCriteria still returns
		// the new object.
		this.criteria = criteria;
		addAndPattern(criteria);
	}

	public Long getEnabled() {
		return enabled;
	}

	public void setEnabled(Long enabled) {
		this.enabled = enabled;
	}

	public Long getEndIpNum() {
		return endIpNum;
	}

	public void setEndIpNum(Long endIpNum) {
		this.endIpNum = endIpNum;
	}

	public Long getStartIpNum() {
		return startIpNum;
	}

	public void setStartIpNum(Long startIpNum) {
		this.startIpNum = startIpNum;
	}
}
