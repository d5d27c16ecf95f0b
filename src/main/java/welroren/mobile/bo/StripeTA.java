/*
 * Records one checkout for a tenant org. It holds the checkout session id, the user, whether and
 * when the payment was fulfilled, and the live/test flag. It also keeps the payment and checkout
 * status, the payment intent, and the customer's contact and address fields. Several setters write
 * the same field under other names, and the short accessors without the get prefix return the
 * fields as stored. isFulfilled turns a null flag into false, and paymentMode maps the stored
 * payment type to a number. toString shows only the org, the session id and the live flag.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;

/**
 * A Stripe transaction.
 */
public class StripeTA extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20241206001L;

	// TENANT ORG AND LIVE / TEST
	private Long orgId;
	/**
	 * The checkout session this record tracks; toString prints it.
	 */
	private String checkoutSessionId;
	private Long userIdId;
	private String userName;
	/**
	 * Kept as a String, unlike dateFulfilled, which is a Date. This class's getDateCreated and
	 * setDateCreated take and return this String.
	 */
	private String dateCreated;
	/**
	 * getFulfilled returns this raw Boolean, null included. isFulfilled reads both null and false
	 * as not fulfilled.
	 */
	private Boolean fulfilled;
	private Date dateFulfilled;
	private Long stripeTaId;
	/**
	 * Live or test flag as a Boolean; toString prints it, null included.
	 */
	private Boolean liveEnv;
	
	// PAYMENT AND CHECKOUT STATUS
	private String paymentStatus;
	/**
	 * Free text that paymentMode maps to a number. It matches payment, subscription or setup in
	 * any case, with surrounding spaces ignored, or else a numeric string.
	 */
	private String paymentType;
	private String checkoutStatus;
	
	// PAYMENT INTENT
	private String paymentIntentId;
	/**
	 * Written by both setPaymentIntStatus and setPaymentIntentStatus, and read by both
	 * getPaymentIntStatus and getPaymentIntentStatus. The last write from either pair wins.
	 */
	private String paymentIntStatus;
	private String paymentMethodUsed;
	
	// CUSTOMER INFO
    private String customerEmail;
    private String customerName;
    private String customerPhone;
    
    /**
     * Parts of the customer's address, each stored as given, with a getter and setter for each.
     */
    private String customerCity;
    private String customerCountry;
    private String customerAddrLine1;
    private String customerAddrLine2;
    private String customerPostalCode;
    private String customerState;
    
	//
	private static final String [] attributeNames = {
			"orgId",
			"dateCreated",
			"checkoutSessionId", 
			"userIdId",
			"userName",
			"paymentStatus",
			"fulfilled",
			"dateFulfilled",
			"paymentType",
			"liveEnv",
			"checkoutStatus",
			"paymentIntentId",
			"paymentIntStatus",
			"paymentMethodUsed",
			"customerEmail",
			"customerName",
			"customerPhone",
			"customerCity",
			"customerCountry",
			"customerAddrLine1",
			"customerAddrLine2",
			"customerPostalCode",
			"customerState"
			};
	
	/**
	 * Subclasses overriding this MUST set the attributeNames field to a corresponding name vector
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * Provide a human readable string representation of this object. 
	 */
	@Override
	public String toString() {
		// StringBuffer.append prints a null field as the text null. A fresh object therefore
		// renders as Stripe Transaction [orgId=null checkoutSessionId=null liveEnv=null].
		StringBuffer b;
		
		b = new StringBuffer("Stripe Transaction [orgId=");
		b.append(orgId);	
		b.append(" checkoutSessionId=");
		b.append(checkoutSessionId);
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

	public void setLiveEnv(Boolean liveEnv) {
		this.liveEnv = liveEnv;
	}

	public String getCheckoutSessionId() {
		return checkoutSessionId;
	}

	public void setCheckoutSessionId(String checkoutSessionId) {
		this.checkoutSessionId = checkoutSessionId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Boolean getFulfilled() {
		return fulfilled;
	}

	public void setFulfilled(Boolean fulfilled) {
		this.fulfilled = fulfilled;
	}

	public void setDateFulfilled(Date dateFulfilled) {
		this.dateFulfilled = dateFulfilled;
	}

	public Long getStripeTaId() {
		return stripeTaId;
	}

	public void setStripeTaId(Long stripeTaId) {
		this.stripeTaId = stripeTaId;
	}

	public void setPaymentStatus(String paymentStatus) {
		this.paymentStatus = paymentStatus;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public String getCheckoutStatus() {
		return checkoutStatus;
	}

	public void setCheckoutStatus(String checkoutStatus) {
		this.checkoutStatus = checkoutStatus;
	}

	public void setPaymentIntentId(String paymentIntId) {
		this.paymentIntentId = paymentIntId;
	}

	public void setPaymentIntStatus(String paymentIntStatus) {
		this.paymentIntStatus = paymentIntStatus;
	}

	public void setPaymentMethodUsed(String paymentMethodUsed) {
		this.paymentMethodUsed = paymentMethodUsed;
	}

	public void setCustomerEmail(String customerEmail) {
		this.customerEmail = customerEmail;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerPhone(String customerPhone) {
		this.customerPhone = customerPhone;
	}

	public void setCustomerCity(String customerCity) {
		this.customerCity = customerCity;
	}

	public void setCustomerCountry(String customerCountry) {
		this.customerCountry = customerCountry;
	}

	public void setCustomerAddrLine1(String customerAddrLine1) {
		this.customerAddrLine1 = customerAddrLine1;
	}

	public void setCustomerAddrLine2(String customerAddrLine2) {
		this.customerAddrLine2 = customerAddrLine2;
	}

	

	public String getPaymentStatus() {
		return paymentStatus;
	}

	public String getPaymentType() {
		return paymentType;
	}

	/**
	 * Reads paymentIntStatus, the same field that getPaymentIntStatus returns.
	 */
	public String getPaymentIntentStatus() {
		return paymentIntStatus;
	}

	/** The same as {@link #setPaymentIntStatus(String)}. */
	public void setPaymentIntentStatus(String status) {
		this.paymentIntStatus = status;
	}

	/** The status of the Stripe checkout session; the same as {@link #setCheckoutStatus(String)}. */
	public void setCheckoutSessionStatus(String status) {
		// Writes checkoutStatus, the same field as setCheckoutStatus, so whichever of the two is
		// called last sets the value.
		this.checkoutStatus = status;
	}

	/** The same as {@link #setCustomerEmail(String)}. */
	public void setCustomerEMail(String email) {
		// Differs from setCustomerEmail only in the spelling of the name; both write
		// customerEmail.
		this.customerEmail = email;
	}

	// The getters of the columns that the payment fulfilment writes.

	public Date getDateFulfilled() {
		return dateFulfilled;
	}

	public Boolean getLiveEnv() {
		return liveEnv;
	}

	public String getPaymentIntentId() {
		return paymentIntentId;
	}

	public String getPaymentIntStatus() {
		return paymentIntStatus;
	}

	public String getPaymentMethodUsed() {
		return paymentMethodUsed;
	}

	public String getCustomerEmail() {
		return customerEmail;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getCustomerPhone() {
		return customerPhone;
	}

	public String getCustomerCity() {
		return customerCity;
	}

	public String getCustomerCountry() {
		return customerCountry;
	}

	public String getCustomerAddrLine1() {
		return customerAddrLine1;
	}

	public String getCustomerAddrLine2() {
		return customerAddrLine2;
	}

	public String getCustomerPostalCode() {
		return customerPostalCode;
	}

	public void setCustomerPostalCode(String customerPostalCode) {
		this.customerPostalCode = customerPostalCode;
	}

	public String getCustomerState() {
		return customerState;
	}

	public void setCustomerState(String customerState) {
		this.customerState = customerState;
	}

	// Short accessors used by the fulfilment of the payments.

	/** The tenant (organisation) the payment is for. */
	public Long tenantId() {
		// The org id serves as the tenant id.
		return orgId;
	}

	public Long userIdId() {
		return userIdId;
	}

	public String userName() {
		return userName;
	}

	/** The same as {@link #getUserIdId()}. */
	public Long getUserId() {
		// Reads userIdId, like getUserIdId and userIdId().
		return userIdId;
	}

	public boolean isFulfilled() {
		// Boolean.TRUE.equals avoids the unboxing exception a null flag would cause, and counts
		// null as false.
		return Boolean.TRUE.equals(fulfilled);
	}

	/**
	 * The mode of the Stripe checkout: 1 one-time payment, 2 subscription, 3 setup; null when the
	 * payment type is none of them.
	 */
	public Long paymentMode() {
		// A null type returns null at once, so trim is never called on null.
		if (paymentType == null) {
			return null;
		}
		// The value is trimmed and lower-cased before matching. For example, " Subscription "
		// becomes "subscription" and yields 2.
		switch (paymentType.trim().toLowerCase()) {
			case "payment":
				return 1L;
			case "subscription":
				return 2L;
			case "setup":
				return 3L;
			default:
				try {
					// Any other text is parsed as a number after trimming: " 7 " gives 7 and "-3"
					// gives -3.
					return Long.valueOf(paymentType.trim());
				} catch (NumberFormatException e) {
					// Text that is neither a known word nor a number, such as "invoice", returns
					// null instead of throwing.
					return null;
				}
		}
	}
}
