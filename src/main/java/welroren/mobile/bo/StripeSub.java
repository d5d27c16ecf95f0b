/*
 * Holds one subscription record for a tenant org. It keeps the id of a related transaction row,
 * the customer, the subscription status with its current period and cancel flag, and the price and
 * card details. Besides plain accessors it offers a record-key pair that goes through the base
 * class's primary key and id. It also has short accessors without the get prefix, which return the
 * same fields as their getters. attributeNames lists dateCreated, which has no field in this
 * class.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;

/**
 * A Stripe subscription.
 */
public class StripeSub extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20241212001L;
	
	// TENANT ORG AND TRANSACTION
	protected Long orgId;
	/**
	 * Id of the related transaction row, kept as a number.
	 */
	protected Long stripeTAId; 
	
	// CUSTOMER INFORMATION
	protected String userName;
	protected Long userIdId;

	// AS PER SUBSCRIPTION OBJECT
	protected String status;
	protected String subscriptionId;
	/**
	 * The bounds of the current period are plain Date values, kept as given. getCurrentPeriodStart
	 * and getCurrentPeriodEnd return them unchanged.
	 */
	protected Date currentPeriodStart;
	protected Date currentPeriodEnd;
	/**
	 * Boolean, so null stays distinct from false. A caller must handle null before unboxing it.
	 */
	protected Boolean cancelAtPeriodEnd;

	// PAYMENT INFORMATION
	protected String paymentType;
	/**
	 * The amount is a whole number. It is read together with priceCurrency, which names its
	 * currency.
	 */
	protected Long priceAmount;
	protected String cardBrand;
	/**
	 * Held as a String, so the four digits keep any leading zero, for example "0042".
	 */
	protected String cardLast4;
	protected String cardFingerprint;
	protected String priceCurrency;
	
	//
	private static final String [] attributeNames = {
			"orgId",
			"dateCreated",
			"stripeTAId", 
			"subscriptionId",
			"userIdId",
			"userName",
			"status",
			"currentPeriodStart",
			"currentPeriodEnd",
			"cancelAtPeriodEnd",
			"priceCurrency",
			"priceAmount",
			"cardBrand",
			"cardLast4",
			"cardFingerprint",
			"paymentType"
			};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}	
	
	/**
	 * Set primary record key
	 */
	public void setRecordKey(Long key) {
		// Writes the key through the base class's setPrimaryKey rather than through a field of
		// this class.
		setPrimaryKey(key);
	}

	/**
	 * Get primary record key
	 */
	public Long getRecordKey() {
		// Reads the key back through the base class's getId, not through a field declared here.
		return getId();
	}
	
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setStripeTAId(Long stripeTAId) {
		this.stripeTAId = stripeTAId;
	}

	public Long getStripeTAId() {
		return stripeTAId;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public Long getPriceAmount() {
		return priceAmount;
	}

	public void setPriceAmount(Long priceAmount) {
		this.priceAmount = priceAmount;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public void setCurrentPeriodStart(Date currentPeriodStart) {
		this.currentPeriodStart = currentPeriodStart;
	}

	public Date getCurrentPeriodStart() {
		return currentPeriodStart;
	}

	public void setCurrentPeriodEnd(Date currentPeriodEnd) {
		this.currentPeriodEnd = currentPeriodEnd;
	}

	public Date getCurrentPeriodEnd() {
		return currentPeriodEnd;
	}

	public void setCancelAtPeriodEnd(Boolean cancelAtPeriodEnd) {
		this.cancelAtPeriodEnd = cancelAtPeriodEnd;
	}

	public Boolean getCancelAtPeriodEnd() {
		return cancelAtPeriodEnd;
	}

	public void setCardBrand(String cardBrand) {
		this.cardBrand = cardBrand;
	}

	public String getCardBrand() {
		return cardBrand;
	}

	public void setCardLast4(String cardLast4) {
		this.cardLast4 = cardLast4;
	}

	public String getCardLast4() {
		return cardLast4;
	}

	public void setCardFingerprint(String cardFingerprint) {
		this.cardFingerprint = cardFingerprint;
	}

	public String getCardFingerprint() {
		return cardFingerprint;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}


	
	

	/** Same as {@link #getUserIdId()}. */
	public Long userIdId() {
		return userIdId;
	}

	/** Same as {@link #getUserName()}. */
	public String userName() {
		return userName;
	}

	/** The tenant organization of the subscription; the same as {@link #getOrgId()}. */
	public Long tenantId() {
		// The tenant is the org, so this returns orgId.
		return orgId;
	}

	/** Same as {@link #getStatus()}. */
	public String status() {
		return status;
	}
}
