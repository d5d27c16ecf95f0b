/*
 * Holds a user's signature image record: two byte arrays, an optional text form, a type id and two
 * user ids, all named in attributeNames for defAttributes. validate bounds only sigImageText, to
 * 4000 characters. subQueryExample, tableNames and inverted are fields that attributeNames does
 * not list.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A signature image of a user (drawn, uploaded or typed).
 */
public class SigImg extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Flags and ids are nullable wrappers, so an unset value stays null.
	 */
	private Boolean fixed;
	/**
	 * imageData and sigImage are separate byte arrays, and the accessors store and return the
	 * caller's array reference as is, so changing the array changes this entity.
	 */
	private byte[] imageData;
	private byte[] sigImage;
	private String sigImageText;
	private Integer sigImgTypeId;
	private SigImg subQueryExample;
	private String[] tableNames;
	private Boolean inverted;
	/**
	 * userId and userIdId are two separate listed Long fields; nothing in this class keeps them in
	 * step.
	 */
	private Long userId;
	private Long userIdId;

	/**
	 * Lists dateCreated, which has no field in this class, and leaves out subQueryExample,
	 * tableNames and inverted.
	 */
	private static final String[] attributeNames = {
		"fixed",
		"imageData",
		"sigImage",
		"sigImageText",
		"sigImgTypeId",
		"userId",
		"userIdId",
		"dateCreated"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// The byte arrays, flags and ids are not checked here.
		checkMaxLength("sigImageText", sigImageText, 4000);
	}

	public Boolean getFixed() {
		return fixed;
	}

	public void setFixed(Boolean fixed) {
		this.fixed = fixed;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public byte[] getSigImage() {
		return sigImage;
	}

	public void setSigImage(byte[] sigImage) {
		this.sigImage = sigImage;
	}

	public String getSigImageText() {
		return sigImageText;
	}

	public void setSigImageText(String sigImageText) {
		this.sigImageText = sigImageText;
	}

	public Integer getSigImgTypeId() {
		return sigImgTypeId;
	}

	public void setSigImgTypeId(Integer sigImgTypeId) {
		this.sigImgTypeId = sigImgTypeId;
	}

	public SigImg getSubQueryExample() {
		return subQueryExample;
	}

	public void setSubQueryExample(SigImg subQueryExample) {
		this.subQueryExample = subQueryExample;
	}

	public String[] getTableNames() {
		return tableNames;
	}

	/**
	 * setJoinClassNames writes this same field.
	 */
	public void setTableNames(String[] tableNames) {
		this.tableNames = tableNames;
	}

	/** Same as {@link #setTableNames(String[])}. */
	public void setJoinClassNames(String[] tableNames) {
		setTableNames(tableNames);
	}

	public Boolean getInverted() {
		return inverted;
	}

	/** Marks this object, used as a join pattern, as inverted; not a column. */
	public void setInverted(Boolean inverted) {
		this.inverted = inverted;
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
}
