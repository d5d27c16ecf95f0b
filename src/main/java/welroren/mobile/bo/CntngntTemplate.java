/*
 * Plain data holder on the seltato Entity base that carries one record: organization and type ids,
 * visibility, runtime, a deactivated flag, a price with currency, German and English titles and
 * descriptions, a name, ten signature and seal values plus identification, sms and fulfilledToUser
 * values, each paired with a Boolean ul flag, and closing orderby, setupFeeAmount and
 * parentTemplate values. ATTR_NAMES reports the 42 attribute names through defAttributes. Every
 * field has a getter and setter that only return or assign it, with no checks. toString prints
 * every field plus the inherited id.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class CntngntTemplate extends Entity {
	
	/**
	 * Java serialization compares this value when reading a stream, so changing it makes instances
	 * written under the previous value fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 20250716001L;
	
	/**
	 * Fields are protected, so subclasses and other classes in welroren.mobile.bo can assign them
	 * directly without going through the setters; since every setter here only assigns, both
	 * routes give the same result.
	 */
	protected Long orgId; 
	protected Long cntngntUserTypeId;
	protected Long cntngntPayTypeId;
	protected Long visibility;
    protected Long runtime;
    /**
     * Boxed Boolean with three states: null, true and false. Code that unboxes it, as in if
     * (getDeactivated()), throws NullPointerException while it is still null.
     */
    protected Boolean deactivated;
    
	/**
	 * The price is split across two fields: priceAmount is a Long and so holds whole numbers only,
	 * while priceCurrency is a free String with no format check in this class.
	 */
	protected String priceCurrency;
	protected Long priceAmount;
	/**
	 * Each language has its own field and nothing falls back from one to the other, so a record
	 * with only titleGerman set returns null from getTitleEnglish.
	 */
	protected String titleGerman;
	protected String titleEnglish;
	protected String descriptionGerman;
	protected String descriptionEnglish;
	
    protected String name;
    /**
     * Ten Long values, one per signature or seal kind. Each has a Boolean sibling of the same name
     * with a ul prefix further down, and the two are stored independently, so setting one never
     * changes the other.
     */
    protected Long simpleSig;
    protected Long advancedSig;
    protected Long advancedSeal; 
    protected Long qualifiedSealId;
    protected Long qualifiedSig;
    protected Long qualifiedSeal;
    protected Long simpleRmtSig;
    protected Long advancedRmtSig;
    protected Long qualifiedRmtSig;
    protected Long qualifiedRmtSeal;
    
    /**
     * These three also have ul siblings. fulfilledToUser sits here in the declarations and in
     * ATTR_NAMES, but toString prints it after ulSms, next to ulFulfilledToUser.
     */
    protected Long identification;
    protected Long sms;
    protected Long fulfilledToUser;
    
    /**
     * All thirteen ul flags are boxed Booleans, so an unset flag reads as null rather than false
     * and must be checked before unboxing.
     */
    protected Boolean ulSimpleSig;
    protected Boolean ulAdvancedSig;
    protected Boolean ulAdvancedSeal;
    protected Boolean ulQualifiedSealId;
    protected Boolean ulQualifiedSig;
    protected Boolean ulQualifiedSeal;
    protected Boolean ulSimpleRmtSig;
	protected Boolean ulAdvancedRmtSig;
	protected Boolean ulQualifiedRmtSig;
	protected Boolean ulQualifiedRmtSeal;
	protected Boolean ulIdentification;
    protected Boolean ulSms;
    protected Boolean ulFulfilledToUser;
    protected Long orderby;
    /**
     * A whole-number Long like priceAmount; the only currency field in this class is
     * priceCurrency.
     */
    protected Long setupFeeAmount;
    /**
     * Stored as a plain Long, not as a CntngntTemplate reference, so reading it loads nothing and
     * no link to another object is checked here.
     */
    protected Long parentTemplate;

    /**
     * Names must match the field names exactly, including case. The 42 entries follow the field
     * declaration order, so a field added without a name here is absent from defAttributes.
     */
    private static final String ATTR_NAMES[] = {
    	"orgId", "cntngntUserTypeId", "cntngntPayTypeId", "visibility", "runtime", "deactivated", "priceCurrency", "priceAmount",
    	"titleGerman", "titleEnglish", "descriptionGerman", "descriptionEnglish", "name",
		"simpleSig", "advancedSig", "advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal",
    	"simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms", "fulfilledToUser",
    	"ulSimpleSig", "ulAdvancedSig", "ulAdvancedSeal", "ulQualifiedSealId", "ulQualifiedSig", "ulQualifiedSeal",
    	"ulSimpleRmtSig", "ulAdvancedRmtSig", "ulQualifiedRmtSig", "ulQualifiedRmtSeal", "ulIdentification", "ulSms", "ulFulfilledToUser",
    	"orderby", "setupFeeAmount", "parentTemplate"};
    
    /**
     * Returns the shared static array itself, not a copy, so any caller that writes into it
     * changes the reported names for every instance.
     */
    @Override
    public String[] defAttributes() {
	    return ATTR_NAMES;
    }

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Overrides the Entity accessor, so callers holding an Entity reference reach this class's
	 * name field through dynamic dispatch; setName below writes that same field.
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
	 * Returns the boxed value as stored, which is null when never set. Unboxing it into a long
	 * throws NullPointerException, and the same holds for every Long getter in this class.
	 */
	public Long getSimpleSig() {
		return simpleSig;
	}

	/**
	 * Stores any value, including null or a negative number; no range check is made here or in the
	 * other setters.
	 */
	public void setSimpleSig(Long simpleSig) {
		this.simpleSig = simpleSig;
	}

	public Long getAdvancedSig() {
		return advancedSig;
	}

	public void setAdvancedSig(Long advancedSig) {
		this.advancedSig = advancedSig;
	}

	public Long getAdvancedSeal() {
		return advancedSeal;
	}

	public void setAdvancedSeal(Long advancedSeal) {
		this.advancedSeal = advancedSeal;
	}

	public Long getQualifiedSealId() {
		return qualifiedSealId;
	}

	public void setQualifiedSealId(Long qualifiedSealId) {
		this.qualifiedSealId = qualifiedSealId;
	}
	
	public Long getQualifiedSig() {
		return qualifiedSig;
	}

	public void setQualifiedSig(Long qualifiedSig) {
		this.qualifiedSig = qualifiedSig;
	}

	public Long getQualifiedSeal() {
		return qualifiedSeal;
	}

	public void setQualifiedSeal(Long qualifiedSeal) {
		this.qualifiedSeal = qualifiedSeal;
	}

	public Long getSimpleRmtSig() {
		return simpleRmtSig;
	}

	public void setSimpleRmtSig(Long simpleRmtSig) {
		this.simpleRmtSig = simpleRmtSig;
	}

	public Long getAdvancedRmtSig() {
		return advancedRmtSig;
	}

	public void setAdvancedRmtSig(Long advancedRmtSig) {
		this.advancedRmtSig = advancedRmtSig;
	}

	public Long getQualifiedRmtSig() {
		return qualifiedRmtSig;
	}

	public void setQualifiedRmtSig(Long qualifiedRmtSig) {
		this.qualifiedRmtSig = qualifiedRmtSig;
	}

	public Long getQualifiedRmtSeal() {
		return qualifiedRmtSeal;
	}

	public void setQualifiedRmtSeal(Long qualifiedRmtSeal) {
		this.qualifiedRmtSeal = qualifiedRmtSeal;
	}
	
	public Long getIdentification() {
		return identification;
	}

	public void setIdentification(Long identification) {
		this.identification = identification;
	}

	public Long getSms() {
		return sms;
	}

	public void setSms(Long sms) {
		this.sms = sms;
	}
	
	/**
	 * Returns null, not false, for a flag that was never set.
	 * Boolean.TRUE.equals(getUlSimpleSig()) gives false for both null and false without unboxing.
	 */
	public Boolean getUlSimpleSig() {
		return ulSimpleSig;
	}

	public void setUlSimpleSig(Boolean ulSimpleSig) {
		this.ulSimpleSig = ulSimpleSig;
	}

	public Boolean getUlAdvancedSig() {
		return ulAdvancedSig;
	}

	public void setUlAdvancedSig(Boolean ulAdvancedSig) {
		this.ulAdvancedSig = ulAdvancedSig;
	}

	public Boolean getUlAdvancedSeal() {
		return ulAdvancedSeal;
	}

	public void setUlAdvancedSeal(Boolean ulAdvancedSeal) {
		this.ulAdvancedSeal = ulAdvancedSeal;
	}

	public Boolean getUlQualifiedSealId() {
		return ulQualifiedSealId;
	}

	public void setUlQualifiedSealId(Boolean ulQualifiedSealId) {
		this.ulQualifiedSealId = ulQualifiedSealId;
	}

	public Boolean getUlQualifiedSig() {
		return ulQualifiedSig;
	}

	public void setUlQualifiedSig(Boolean ulQualifiedSig) {
		this.ulQualifiedSig = ulQualifiedSig;
	}

	public Boolean getUlQualifiedSeal() {
		return ulQualifiedSeal;
	}

	public void setUlQualifiedSeal(Boolean ulQualifiedSeal) {
		this.ulQualifiedSeal = ulQualifiedSeal;
	}

	public Boolean getUlSimpleRmtSig() {
		return ulSimpleRmtSig;
	}

	public void setUlSimpleRmtSig(Boolean ulSimpleRmtSig) {
		this.ulSimpleRmtSig = ulSimpleRmtSig;
	}

	public Boolean getUlAdvancedRmtSig() {
		return ulAdvancedRmtSig;
	}

	public void setUlAdvancedRmtSig(Boolean ulAdvancedRmtSig) {
		this.ulAdvancedRmtSig = ulAdvancedRmtSig;
	}

	public Boolean getUlQualifiedRmtSig() {
		return ulQualifiedRmtSig;
	}

	public void setUlQualifiedRmtSig(Boolean ulQualifiedRmtSig) {
		this.ulQualifiedRmtSig = ulQualifiedRmtSig;
	}

	public Boolean getUlQualifiedRmtSeal() {
		return ulQualifiedRmtSeal;
	}

	public void setUlQualifiedRmtSeal(Boolean ulQualifiedRmtSeal) {
		this.ulQualifiedRmtSeal = ulQualifiedRmtSeal;
	}

	public Boolean getUlIdentification() {
		return ulIdentification;
	}

	public void setUlIdentification(Boolean ulIdentification) {
		this.ulIdentification = ulIdentification;
	}

	public Boolean getUlSms() {
		return ulSms;
	}

	public void setUlSms(Boolean ulSms) {
		this.ulSms = ulSms;
	}

	/**
	 * The fulfilledToUser accessors sit after the ul accessors, away from the other Long
	 * accessors; ulFulfilledToUser directly below is its paired flag.
	 */
	public Long getFulfilledToUser() {
		return fulfilledToUser;
	}

	public void setFulfilledToUser(Long fulfilledToUser) {
		this.fulfilledToUser = fulfilledToUser;
	}

	public Boolean getUlFulfilledToUser() {
		return ulFulfilledToUser;
	}

	public void setUlFulfilledToUser(Boolean ulFulfilledToUser) {
		this.ulFulfilledToUser = ulFulfilledToUser;
	}

	/**
	 * Returned exactly as set, with no case or length normalization, so "eur" and "EUR" stay
	 * distinct values.
	 */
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

	public String getTitleGerman() {
		return titleGerman;
	}

	public void setTitleGerman(String titleGerman) {
		this.titleGerman = titleGerman;
	}

	public String getTitleEnglish() {
		return titleEnglish;
	}

	public void setTitleEnglish(String titleEnglish) {
		this.titleEnglish = titleEnglish;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	public Long getCntngntPayTypeId() {
		return cntngntPayTypeId;
	}

	public void setCntngntPayTypeId(Long cntngntPayTypeId) {
		this.cntngntPayTypeId = cntngntPayTypeId;
	}

	public Long getVisibility() {
		return visibility;
	}

	public void setVisibility(Long visibility) {
		this.visibility = visibility;
	}

	public Long getRuntime() {
		return runtime;
	}

	public void setRuntime(Long runtime) {
		this.runtime = runtime;
	}

	public Boolean getDeactivated() {
		return deactivated;
	}

	public void setDeactivated(Boolean deactivated) {
		this.deactivated = deactivated;
	}
	
	public String getDescriptionGerman() {
		return descriptionGerman;
	}

	public void setDescriptionGerman(String descriptionGerman) {
		this.descriptionGerman = descriptionGerman;
	}

	public String getDescriptionEnglish() {
		return descriptionEnglish;
	}

	public void setDescriptionEnglish(String descriptionEnglish) {
		this.descriptionEnglish = descriptionEnglish;
	}

	public Long getOrderby() {
		return orderby;
	}

	public void setOrderby(Long orderby) {
		this.orderby = orderby;
	}

	public Long getSetupFeeAmount() {
		return setupFeeAmount;
	}

	public void setSetupFeeAmount(Long setupFeeAmount) {
		this.setupFeeAmount = setupFeeAmount;
	}

	public Long getParentTemplate() {
		return parentTemplate;
	}

	public void setParentTemplate(Long parentTemplate) {
		this.parentTemplate = parentTemplate;
	}

	/**
	 * Builds one line in field-group order and ends with the inherited id. String fields are
	 * wrapped in single quotes and other fields are not, so a null name prints as name='null'
	 * while a null orgId prints as orgId=null. With orgId 7, name Basic and everything else unset,
	 * the text starts CntngntTemplate{orgId=7, cntngntUserTypeId=null, and includes name='Basic'.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("CntngntTemplate{");
		sb.append("orgId=").append(orgId);
		sb.append(", cntngntUserTypeId=").append(cntngntUserTypeId);
		sb.append(", cntngntPayTypeId=").append(cntngntPayTypeId);
		sb.append(", visibility=").append(visibility);
		sb.append(", runtime=").append(runtime);
		sb.append(", deactivated=").append(deactivated);
		sb.append(", priceCurrency='").append(priceCurrency).append('\'');
		sb.append(", priceAmount=").append(priceAmount);
		sb.append(", titleGerman='").append(titleGerman).append('\'');
		sb.append(", titleEnglish='").append(titleEnglish).append('\'');
		sb.append(", descriptionGerman='").append(descriptionGerman).append('\'');
		sb.append(", descriptionEnglish='").append(descriptionEnglish).append('\'');
		sb.append(", name='").append(name).append('\'');
		sb.append(", simpleSig=").append(simpleSig);
		sb.append(", advancedSig=").append(advancedSig);
		sb.append(", advancedSeal=").append(advancedSeal);
		sb.append(", qualifiedSealId=").append(qualifiedSealId);
		sb.append(", qualifiedSig=").append(qualifiedSig);
		sb.append(", qualifiedSeal=").append(qualifiedSeal);
		sb.append(", simpleRmtSig=").append(simpleRmtSig);
		sb.append(", advancedRmtSig=").append(advancedRmtSig);
		sb.append(", qualifiedRmtSig=").append(qualifiedRmtSig);
		sb.append(", qualifiedRmtSeal=").append(qualifiedRmtSeal);
		sb.append(", identification=").append(identification);
		sb.append(", sms=").append(sms);
		sb.append(", ulSimpleSig=").append(ulSimpleSig);
		sb.append(", ulAdvancedSig=").append(ulAdvancedSig);
		sb.append(", ulAdvancedSeal=").append(ulAdvancedSeal);
		sb.append(", ulQualifiedSealId=").append(ulQualifiedSealId);
		sb.append(", ulQualifiedSig=").append(ulQualifiedSig);
		sb.append(", ulQualifiedSeal=").append(ulQualifiedSeal);
		sb.append(", ulSimpleRmtSig=").append(ulSimpleRmtSig);
		sb.append(", ulAdvancedRmtSig=").append(ulAdvancedRmtSig);
		sb.append(", ulQualifiedRmtSig=").append(ulQualifiedRmtSig);
		sb.append(", ulQualifiedRmtSeal=").append(ulQualifiedRmtSeal);
		sb.append(", ulIdentification=").append(ulIdentification);
		sb.append(", ulSms=").append(ulSms);
		sb.append(", fulfilledToUser=").append(fulfilledToUser);
		sb.append(", ulFulfilledToUser=").append(ulFulfilledToUser);
		sb.append(", orderby=").append(orderby);
		sb.append(", setupFeeAmount=").append(setupFeeAmount);
		sb.append(", parentTemplate=").append(parentTemplate);
		// id is the field inherited from Entity. It is read directly rather than through a getter
		// and placed last, after all 42 attributes.
		sb.append(", id=").append(id);
		sb.append('}');
		return sb.toString();
	}

}
