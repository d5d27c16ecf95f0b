/*
 * Names a certificate status check type by description and type. toString shows its description.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class CertStatChkType
extends Entity {
	private static final long serialVersionUID = 100008L;
	protected String description;

	private static final String[] attributeNames = {
		"Description", 
		"Type", 
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean hasIdAttribute() { 
		return false; 
	}

	public void setDescription(String description) {
	   	this.description = description;
	}
	
	/**
	 * Returns null if setDescription was never called.
	 */
	@Override
	public String toString() { 
		return description; 
	}

}
