/*
 * Holds one package of a user contingent for an organization. For each of twelve usage kinds it
 * keeps a Long quota and a Boolean unlimited flag. It also holds a validity window from
 * notValidBefore to notValidAfter, a deactivated flag, the user type and quantity, a runtime, a
 * pay type and several Stripe-related ids. Nothing in this class relates a quota to its flag,
 * checks the two dates against each other or counts usage. validate requires only the contingent
 * id and the organization id.
 */
package welroren.user.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

/**
 * A package of a user contingent: the quota of each kind of signature, seal, identification and
 * SMS (or unlimited), the validity period, the number of user types and the payment data.
 */
public class UsrCntngntPckg extends Entity {

    private static final long serialVersionUID = 20250101001L;

    /**
     * Boxed and not validated, so null is possible besides true and false.
     */
    private Boolean deactivated;
    /**
     * Paired with notValidBefore. The class does not require that either date is set or that
     * notValidBefore comes first.
     */
    private Date notValidAfter;
    /**
     * An Integer, while the other numeric fields are Long.
     */
    private Integer userTypeQuantity;
    private Long cntngntPayTypeId;
    /**
     * A String, whereas stripeSubId and stripeTAId are Long.
     */
    private String stripeSubItemId;
    /**
     * Required by validate, together with orgId.
     */
    private Long userContingentId;
    private Long cntngntUserTypeId;
    /**
     * A bare Long; this class gives it no unit and no range.
     */
    private Long runtime;
    private Long orgId;
    private Date notValidBefore;
    /**
     * Each ul flag shares its suffix with a quota field below, e.g. ulSimpleSig with simpleSig.
     * The two are stored independently of each other.
     */
    private Boolean ulSimpleSig;
    private Boolean ulAdvancedSig;
    private Boolean ulAdvancedSeal;
    private Boolean ulQualifiedSealId;
    private Boolean ulQualifiedSig;
    private Boolean ulQualifiedSeal;
    private Boolean ulSimpleRmtSig;
    private Boolean ulAdvancedRmtSig;
    private Boolean ulQualifiedRmtSig;
    private Boolean ulQualifiedRmtSeal;
    private Boolean ulIdentification;
    private Boolean ulSms;
    /**
     * A Long, unlike stripeSubItemId, which is a String.
     */
    private Long stripeSubId;
    /**
     * These are the twelve quota counts, in the same order as the ul flags above.
     */
    private Long simpleSig;
    private Long advancedSig;
    private Long advancedSeal;
    private Long qualifiedSealId;
    private Long qualifiedSig;
    private Long qualifiedSeal;
    private Long simpleRmtSig;
    private Long advancedRmtSig;
    private Long qualifiedRmtSig;
    private Long qualifiedRmtSeal;
    private Long identification;
    private Long sms;
    /**
     * The last declared field; in attributeNames it comes right before the three inherited names.
     */
    private Long stripeTAId;

    /**
     * Thirty-nine names: the thirty-six declared fields in declaration order, then createdBy,
     * dateCreated and name. Those three are not declared here, so they come from the inherited
     * state.
     */
    private static final String[] attributeNames = {"deactivated", "notValidAfter", "userTypeQuantity", "cntngntPayTypeId", "stripeSubItemId", "userContingentId", "cntngntUserTypeId", "runtime", "orgId", "notValidBefore", "ulSimpleSig", "ulAdvancedSig", "ulAdvancedSeal", "ulQualifiedSealId", "ulQualifiedSig", "ulQualifiedSeal", "ulSimpleRmtSig", "ulAdvancedRmtSig", "ulQualifiedRmtSig", "ulQualifiedRmtSeal", "ulIdentification", "ulSms", "stripeSubId", "simpleSig", "advancedSig", "advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal", "simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms", "stripeTAId", "createdBy", "dateCreated", "name"};

    @Override
    public String[] defAttributes() {
        // The same static array is returned on every call and for every instance, so altering an
        // element of it alters it for all.
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Quotas, flags, dates and payment ids are all optional. A package with every quota and
        // every flag null still passes.
        checkRequired("userContingentId", userContingentId);
        checkRequired("orgId", orgId);
    }

    public Boolean getDeactivated() {
        // Returns null when the flag was never set, and unboxing that to boolean throws
        // NullPointerException.
        return deactivated;
    }

    public void setDeactivated(Boolean deactivated) {
        this.deactivated = deactivated;
    }

    public Date getNotValidAfter() {
        // Returns the stored Date object itself, so changes through it alter the package.
        return notValidAfter;
    }

    public void setNotValidAfter(Date notValidAfter) {
        this.notValidAfter = notValidAfter;
    }

    public Integer getUserTypeQuantity() {
        return userTypeQuantity;
    }

    public void setUserTypeQuantity(Integer userTypeQuantity) {
        // Accepts any Integer, zero, negative values and null included; nothing checks it against
        // cntngntUserTypeId.
        this.userTypeQuantity = userTypeQuantity;
    }

    public Long getCntngntPayTypeId() {
        return cntngntPayTypeId;
    }

    public void setCntngntPayTypeId(Long cntngntPayTypeId) {
        this.cntngntPayTypeId = cntngntPayTypeId;
    }

    public String getStripeSubItemId() {
        return stripeSubItemId;
    }

    public void setStripeSubItemId(String stripeSubItemId) {
        this.stripeSubItemId = stripeSubItemId;
    }

    public Long getUserContingentId() {
        return userContingentId;
    }

    public void setUserContingentId(Long userContingentId) {
        this.userContingentId = userContingentId;
    }

    public Long getCntngntUserTypeId() {
        return cntngntUserTypeId;
    }

    public void setCntngntUserTypeId(Long cntngntUserTypeId) {
        this.cntngntUserTypeId = cntngntUserTypeId;
    }

    public Long getRuntime() {
        return runtime;
    }

    public void setRuntime(Long runtime) {
        // No range or unit check happens here or in validate.
        this.runtime = runtime;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getNotValidBefore() {
        return notValidBefore;
    }

    public void setNotValidBefore(Date notValidBefore) {
        // Accepts any Date, including one after notValidAfter; no ordering check happens here or
        // in validate.
        this.notValidBefore = notValidBefore;
    }

    public Boolean getUlSimpleSig() {
        // Returns the flag only; it does not look at simpleSig.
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

    public Long getStripeSubId() {
        return stripeSubId;
    }

    public void setStripeSubId(Long stripeSubId) {
        this.stripeSubId = stripeSubId;
    }

    public Long getSimpleSig() {
        // Returns the stored count as set, even when ulSimpleSig is true. No unlimited marker is
        // computed from the flag.
        return simpleSig;
    }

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
        // The last of the twelve quotas, paired with ulSms.
        return sms;
    }

    public void setSms(Long sms) {
        // Negative values and null are accepted; nothing compares this quota with recorded usage.
        this.sms = sms;
    }

    public Long getStripeTAId() {
        return stripeTAId;
    }

    public void setStripeTAId(Long stripeTAId) {
        this.stripeTAId = stripeTAId;
    }
}
