package welroren.mobile.bo;

import seltato.Entity;

/**
 * Stripe configuration of a tenant org.
 */
public class StripeConfig extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20241113001L;

	// Tenant org and secrets
	private Long orgId;
	/**
	 * Marks the live environment. API and webhook keys are held in separate test and live fields
	 * side by side.
	 */
	private Boolean liveEnv;
	private String stripeApiKeyTest;
	private String stripeApiKeyLive;
	private String webHookKeyTest;
	private String webHookKeyLive;
	
	// ENABLEMENT INDICATORS
	private Boolean userContEnabled;	
	/**
	 * The enablement flags are Boolean wrappers and may be null.
	 */
	private Boolean invoiceEnabled;

	/**
	 * Attribute names. 
	 */
	private static final String [] attributeNames = {
			"orgId", 
			"liveEnv", 
			"stripeApiKeyTest",
			"stripeApiKeyLive",
			"webHookKeyTest",
			"webHookKeyLive",
			"userContEnabled", 
			"invoiceEnabled"
			};
	
	/**
	 * Key of this entity.
	 */
	@Override
	public String getKeyNames() { return "orgId"; }

	/**
	 * The config of an org is keyed by the org's id; it has no id of its own.
	 */
	@Override
	public boolean hasOwnId() {
		return false;
	}

	/**
	 * Subclasses overriding this MUST set the attributeNames field to a corresponding name vector
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	// Special BO hooks
	@Override
	public boolean isReadOnly() { return false; }
	/**
	 * Instances can be changed but not deleted through these hooks: isReadOnly and isDeletable
	 * both return false.
	 */
	@Override
	public boolean isDeletable() { return false; }
	
	/**
	 * Provide a human readable string representation of this object. 
	 */
	@Override
	public String toString() {
		// Only orgId and liveEnv are printed; the API and webhook keys are left out. Example:
		// "Stripe Config [orgId=7 liveEnv=true]". Null values print as "null".
		StringBuffer b;
		
		b = new StringBuffer("Stripe Config [orgId=");	
		b.append(orgId);
		b.append(" liveEnv=");
		b.append(liveEnv);
		b.append("]");
		return b.toString();
	}


	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getLiveEnv() {
		return liveEnv;
	}

	public void setLiveEnv(Boolean liveEnv) {
		this.liveEnv = liveEnv;
	}

	public String getStripeApiKeyTest() {
		return stripeApiKeyTest;
	}

	public void setStripeApiKeyTest(String stripeApiKeyTest) {
		this.stripeApiKeyTest = stripeApiKeyTest;
	}

	public String getStripeApiKeyLive() {
		return stripeApiKeyLive;
	}

	public void setStripeApiKeyLive(String stripeApiKeyLive) {
		this.stripeApiKeyLive = stripeApiKeyLive;
	}

	public String getWebHookKeyTest() {
		return webHookKeyTest;
	}

	public void setWebHookKeyTest(String webHookKeyTest) {
		this.webHookKeyTest = webHookKeyTest;
	}

	public String getWebHookKeyLive() {
		return webHookKeyLive;
	}

	public void setWebHookKeyLive(String webHookKeyLive) {
		this.webHookKeyLive = webHookKeyLive;
	}

	public Boolean getUserContEnabled() {
		return userContEnabled;
	}

	public void setUserContEnabled(Boolean userContEnabled) {
		this.userContEnabled = userContEnabled;
	}

	public Boolean getInvoiceEnabled() {
		return invoiceEnabled;
	}

	public void setInvoiceEnabled(Boolean invoiceEnabled) {
		this.invoiceEnabled = invoiceEnabled;
	}
		
}
