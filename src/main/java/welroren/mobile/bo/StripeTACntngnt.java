/*
 * Stores one contingent bought in a transaction for a tenant org. It holds the transaction id,
 * German and English titles, a product name, and the line item's price and currency. It also holds
 * ulName, the owner of the contingent. For each product kind it keeps a Long id and a Boolean flag
 * of the same stem. The kinds are simple, advanced and qualified signatures and seals, their
 * remote variants, identification, SMS and fulfilment to a user. The flags have both setters and
 * getters, but only one of the ids has a getter. getName and setName override the base accessors
 * so that they use this class's own name field.
 */
package welroren.mobile.bo;

import seltato.Entity;

/**
 * Stripe Contingents  
 */
public class StripeTACntngnt extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20241212001L;
	
	// TRANSACTION PARENT   
	protected Long orgId;
	/**
	 * Id of the transaction row this contingent belongs to.
	 */
	protected Long stripeTAId; 
	/**
	 * The title in German; titleEnglish beside it holds the English one. Both are stored as given.
	 */
	protected String titleGerman;
	protected String titleEnglish;
	
	// PRODUCT
	protected String name;				
	/**
	 * Each id field pairs with the Boolean flag of the same stem further down. For example,
	 * simpleSigId goes with simpleSig and qualifiedRmtSealId with qualifiedRmtSeal.
	 */
	protected Long simpleSigId;
	protected Long advancedSigId;
	protected Long advancedSealId;
	protected Long qualifiedSigId;
	protected Long qualifiedSealId;
	protected Long simpleRmtSigId;
	protected Long advancedRmtSigId;
	protected Long qualifiedRmtSigId;
	protected Long qualifiedRmtSealId;
	protected Long identificationId;
	/**
	 * Pairs with the fulfilledToUser flag, as the product ids pair with theirs.
	 */
	protected Long fulfilledToUserId;
	protected Long smsId;
	
	// ENABLE INDICATORS	
	protected Boolean simpleSig;
	/**
	 * The flags are Boolean, so each can be null, true or false. The getters return them
	 * unchanged, so a caller must handle null before unboxing.
	 */
	protected Boolean advancedSig;
	protected Boolean advancedSeal;
	protected Boolean qualifiedSig;
	protected Boolean qualifiedSeal;
	protected Boolean simpleRmtSig;
	protected Boolean advancedRmtSig;
	protected Boolean qualifiedRmtSig;
	protected Boolean qualifiedRmtSeal;
	protected Boolean identification;
	protected Boolean fulfilledToUser;
	protected Boolean sms;

	// LINE ITEM PRICE
	protected String priceCurrency;
	/**
	 * The line item amount as a whole number, read together with priceCurrency for its currency.
	 */
	protected Long priceAmount;
	
	// LINE ITEM VALUES UNLIMITED FLAGS 
	protected String ulName;			
	
	// Attributes
	private static final String [] attributeNames = {
			"orgId",
			"titleGerman",
			"titleEnglish",
			"stripeTAId", 
			"priceCurrency",
			"priceAmount",
			"name",
			"ulName",
			"simpleSig",
			"advancedSig",
			"advancedSeal",
			"qualifiedSealId",
			"qualifiedSig",
			"qualifiedSeal",
			"simpleRmtSig",
			"advancedRmtSig",
			"qualifiedRmtSig",
			"qualifiedRmtSeal",
			"identification",
			"fulfilledToUser",
			"sms",
			"ulSimpleSig",
			"ulAdvancedSig",
			"ulAdvancedSeal",
			"ulQualifiedSealId",
			"ulQualifiedSig",
			"ulQualifiedSeal",
			"ulSimpleRmtSig",
			"ulAdvancedRmtSig",
			"ulQualifiedRmtSig",
			"ulQualifiedRmtSeal",
			"ulIdentification",
			"ulSms"
			};
	
	
	/**
	 * Returns the same static array on each call, shared by all instances, so callers must not
	 * modify it.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}	
	
	//
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	/**
	 * Overrides the base getter so that the name comes from this class's own field, which setName
	 * writes.
	 */
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Plain setter. Of the product ids, only qualifiedSealId has a getter in this class.
	 */
	public void setSimpleSigId(Long simpleSigId) {
		this.simpleSigId = simpleSigId;
	}
	public void setAdvancedSigId(Long advancedSigId) {
		this.advancedSigId = advancedSigId;
	}
	public void setAdvancedSealId(Long advancedSealId) {
		this.advancedSealId = advancedSealId;
	}
	public void setQualifiedSigId(Long qualifiedSigId) {
		this.qualifiedSigId = qualifiedSigId;
	}
	public void setQualifiedSealId(Long qualifiedSealId) {
		this.qualifiedSealId = qualifiedSealId;
	}
	public void setSimpleRmtSigId(Long simpleRmtSigId) {
		this.simpleRmtSigId = simpleRmtSigId;
	}
	public void setAdvancedRmtSigId(Long advancedRmtSigId) {
		this.advancedRmtSigId = advancedRmtSigId;
	}
	public void setQualifiedRmtSigId(Long qualifiedRmtSigId) {
		this.qualifiedRmtSigId = qualifiedRmtSigId;
	}
	public void setQualifiedRmtSealId(Long qualifiedRmtSealId) {
		this.qualifiedRmtSealId = qualifiedRmtSealId;
	}
	public void setIdentificationId(Long identificationId) {
		this.identificationId = identificationId;
	}
	public void setFulfilledToUserId(Long fulfilledToUserId) {
		this.fulfilledToUserId = fulfilledToUserId;
	}
	public void setSmsId(Long smsId) {
		this.smsId = smsId;
	}
	public void setSimpleSig(Boolean simpleSig) {
		this.simpleSig = simpleSig;
	}
	public void setAdvancedSig(Boolean advancedSig) {
		this.advancedSig = advancedSig;
	}
	public void setAdvancedSeal(Boolean advancedSeal) {
		this.advancedSeal = advancedSeal;
	}
	public void setQualifiedSig(Boolean qualifiedSig) {
		this.qualifiedSig = qualifiedSig;
	}
	public void setQualifiedSeal(Boolean qualifiedSeal) {
		this.qualifiedSeal = qualifiedSeal;
	}
	public void setSimpleRmtSig(Boolean simpleRmtSig) {
		this.simpleRmtSig = simpleRmtSig;
	}
	public void setAdvancedRmtSig(Boolean advancedRmtSig) {
		this.advancedRmtSig = advancedRmtSig;
	}
	public void setQualifiedRmtSig(Boolean qualifiedRmtSig) {
		this.qualifiedRmtSig = qualifiedRmtSig;
	}
	public void setQualifiedRmtSeal(Boolean qualifiedRmtSeal) {
		this.qualifiedRmtSeal = qualifiedRmtSeal;
	}
	public void setIdentification(Boolean identification) {
		this.identification = identification;
	}
	public void setFulfilledToUser(Boolean fulfilledToUser) {
		this.fulfilledToUser = fulfilledToUser;
	}
	public void setSms(Boolean sms) {
		this.sms = sms;
	}
	/**
	 * Sets the owning transaction id that getStripeTAId returns.
	 */
	public void setStripeTAId(Long stripeTAId) {
		this.stripeTAId = stripeTAId;		
	}
	public String getTitleGerman() {
		return titleGerman;
	}
	public void setTitleGerman(String titleGerman) {
		this.titleGerman = titleGerman;
	}
	public void setTitleEnglish(String titleEnglish) {
		this.titleEnglish = titleEnglish;
	}
	public String getTitleEnglish() {
		return titleEnglish;
	}
	public String getPriceCurrency() {
		return priceCurrency;
	}
	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}
	public Long getPriceAmount() {
		return priceAmount;
	}
	public void setPriceAmount(Long priceAmount) {
		this.priceAmount = priceAmount;
	}
	/*
	 * The getters of the attributes, which make their columns and the conditions of a search (the
	 * contingent of one transaction is found by its stripeTAId).
	 */
	public Long getOrgId() {
		return orgId;
	}
	public Long getStripeTAId() {
		return stripeTAId;
	}
	/**
	 * The one product id that can be read back here.
	 */
	public Long getQualifiedSealId() {
		return qualifiedSealId;
	}
	public Boolean getSimpleSig() {
		return simpleSig;
	}
	public Boolean getAdvancedSig() {
		return advancedSig;
	}
	public Boolean getAdvancedSeal() {
		return advancedSeal;
	}
	public Boolean getQualifiedSig() {
		return qualifiedSig;
	}
	public Boolean getQualifiedSeal() {
		return qualifiedSeal;
	}
	public Boolean getSimpleRmtSig() {
		return simpleRmtSig;
	}
	public Boolean getAdvancedRmtSig() {
		return advancedRmtSig;
	}
	public Boolean getQualifiedRmtSig() {
		return qualifiedRmtSig;
	}
	public Boolean getQualifiedRmtSeal() {
		return qualifiedRmtSeal;
	}
	public Boolean getIdentification() {
		return identification;
	}
	public Boolean getFulfilledToUser() {
		return fulfilledToUser;
	}
	public Boolean getSms() {
		return sms;
	}
	/**
	 * ulName is the owner of the contingent: the e-mail address of its administrator, or "Tenant".
	 */
	public String getUlName() {
		return ulName;
	}
	/**
	 * Stored as given; getUlName returns it unchanged.
	 */
	public void setUlName(String ulName) {
		this.ulName = ulName;	
	}
	
	


	
}
