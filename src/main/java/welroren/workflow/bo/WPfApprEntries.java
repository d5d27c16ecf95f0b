/*
 * Keeps one name/value entry attached to an approval by its id. The inherited name property and
 * the entryName accessors share the single entryName field, which validate requires along with the
 * approval id.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

@SuppressWarnings("serial")
public class WPfApprEntries extends Entity {

	private static final long serialVersionUID = 20240923001L;
	private static final String[] 	attributeNames = { "approvalID", "name", "value" };

	private Long approvalId;
	private String entryName;
	private String value;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * The value is not checked, so an entry with a null value passes; a missing approval id is
	 * reported before a missing name.
	 */
	@Override
	public void validate() throws LookupException {
		if ( getApprovalId() == null )
			throw new LookupException(this, "approvalID", BoErrorType.MISSING);
		String entryName = getEntryName();
		if ( entryName == null )
			throw new LookupException(this, "name", BoErrorType.MISSING);
	}
	
	public Long getApprovalId() {
		return approvalId;
	}
	public void setApprovalId(Long approvalId) {
		this.approvalId = approvalId;
	}

	public String getEntryName() {
		return entryName;
	}
	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	/**
	 * Overrides the inherited name, so reading or writing the name attribute goes to entryName.
	 */
	@Override
	public String getName() {
		return entryName;
	}

	@Override
	public void setName( String entryName ) {
		this.entryName = entryName;
	}
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
