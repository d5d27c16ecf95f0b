package welroren.mobile.bo;

import seltato.Entity;

/**
 * Type of a Stripe transaction.
 */
public class StripeTAType extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20241206001L;
	
	//
	private static final String [] attributeNames = {
			"description"
			};
	
	/**
	 * Subclasses overriding this MUST set the attributeNames field to a corresponding name vector
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The key is stripeTATypeId, while the only listed attribute is "description".
	 */
	@Override
	public String getKeyNames() {
		return "stripeTATypeId";
	}

}
