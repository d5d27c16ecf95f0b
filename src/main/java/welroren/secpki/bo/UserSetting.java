/*
 * Entity for one named user setting whose value can sit in a string, boolean, date or numeric
 * field, with dataTypeId stored beside them and the inherited name in attributeNames. Nothing in
 * this class ties dataTypeId to one field or keeps the other fields empty, so readers must know
 * which field to read.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A setting of a user (a named value).
 */
public class UserSetting extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Boolean booleanValue;
	private Long dataTypeId;
	private Date dateValue;
	private Long numericValue;
	/**
	 * userId and userIdId are two independent fields and attributes, unlike the alias accessors in
	 * the sibling entities.
	 */
	private Long userId;
	private Long userIdId;
	private String value;

	private static final String[] attributeNames = {
		"booleanValue",
		"dataTypeId",
		"dateValue",
		"numericValue",
		"userId",
		"userIdId",
		"value",
		"name"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Only the string value is checked, against a limit of 4000 characters.
		checkMaxLength("value", value, 4000);
	}

	public Boolean getBooleanValue() {
		return booleanValue;
	}

	public void setBooleanValue(Boolean booleanValue) {
		this.booleanValue = booleanValue;
	}

	public Long getDataTypeId() {
		return dataTypeId;
	}

	public void setDataTypeId(Long dataTypeId) {
		this.dataTypeId = dataTypeId;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

	public Long getNumericValue() {
		return numericValue;
	}

	public void setNumericValue(Long numericValue) {
		this.numericValue = numericValue;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
