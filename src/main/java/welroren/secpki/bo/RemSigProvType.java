/*
 * Entity for a kind of remote signature provider, holding its own typeId and taking name and
 * description as attributes. validate checks the inherited description, which must be present and
 * within 255 characters.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A type of remote signature provider.
 */
public class RemSigProvType extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long typeId;

	private static final String[] attributeNames = {
		"typeId",
		"name",
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkRequired("description", getDescription());
		checkMaxLength("description", getDescription(), 255);
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}
}
