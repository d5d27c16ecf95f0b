package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A selection of how a subject attribute of a certificate profile is filled (not used, optional, mandatory, fixed).
 */
public class CertProfAttrSel extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private static final String[] attributeNames = {
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// description is required and at most 255 long; this class keeps no field of its own for
		// it.
		checkRequired("description", getDescription());
		checkMaxLength("description", getDescription(), 255);
	}
}
