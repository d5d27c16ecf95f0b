/*
 * Holds a count for each pair of contingent user type and subscription, as an Integer. The two ids
 * together form the key. The hooks report rows as writable but not deletable.
 */
package welroren.mobile.bo;

import seltato.Entity;

/**
 * A Contingent User Type of a Stripe subscription.
 */
public class StripeSubUsrType extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20250715001L;
	
	// 
	private Long stripeSubId;
	private Long cntngntUserTypeId;
	/**
	 * Integer, so null stays distinct from a count of zero.
	 */
	private Integer count;
	
	// Attributes
	private static final String [] attributeNames = {
			"cntngntUserTypeId",
			"stripeSubId",
			"count"
			};
	
	/**
	 * Key names.
	 */
	@Override
	public String getKeyNames() { 
		// A two-column key, comma separated, with the user type first as in attributeNames. A row
		// is identified only by both ids together.
		return "cntngntUserTypeId,stripeSubId"; 
	}
	
	@Override
	public String [] defAttributes() {
		return attributeNames;
	}
	
	// Special BO hooks
	@Override
	public boolean isReadOnly() { return false; }
	@Override
	public boolean isDeletable() { return false; }


	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public void setStripeSubId(Long stripeSubId) {
		this.stripeSubId = stripeSubId;
	}

	public Long getStripeSubId() {
		return stripeSubId;
	}
	

	

}
