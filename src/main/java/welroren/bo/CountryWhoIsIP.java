package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An IP address range and the country it is assigned to.
 */
public class CountryWhoIsIP extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long active;
	private String alias;
	private Long countryId;
	private CountryWhoIsIP criteria;
	private Long enabled;

	private static final String[] attributeNames = {
		"active",
		"alias",
		"countryId",
		"enabled"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("alias", alias, 255);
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

	public void setCriteria(CountryWhoIsIP criteria) {
		this.criteria = criteria;
	}

	public Long getEnabled() {
		return enabled;
	}

	public void setEnabled(Long enabled) {
		this.enabled = enabled;
	}
}
