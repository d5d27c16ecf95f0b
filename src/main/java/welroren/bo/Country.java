/*
 * Entity for a country holding a code and two short-name strings, each capped at 255 characters by
 * validate; the attribute list also names shortName and name, which have no fields in this class.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A country with its ISO codes.
 */
public class Country extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String code;
	private String shortName2;
	private String shortName3;

	private static final String[] attributeNames = {
		"code",
		"shortName2",
		"shortName3",
		"shortName",
		"name"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("code", code, 255);
		checkMaxLength("shortName2", shortName2, 255);
		checkMaxLength("shortName3", shortName3, 255);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getShortName2() {
		return shortName2;
	}

	public void setShortName2(String shortName2) {
		this.shortName2 = shortName2;
	}

	public String getShortName3() {
		return shortName3;
	}

	public void setShortName3(String shortName3) {
		this.shortName3 = shortName3;
	}

	/**
	 * No separate countryId field: reads and writes go to the inherited entity id, so
	 * setCountryId(5L) makes getId() return 5.
	 */
	public Long getCountryId() {
		return getId();
	}

	public void setCountryId(Long countryId) {
		setId(countryId);
	}
}
