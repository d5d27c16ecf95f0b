/*
 * One usage or payment row of a user contingent. It holds per-kind counters for signatures, seals,
 * identifications and SMS, who caused them (by user id and name, or by external signer e-mail),
 * and the contingent they count against. Only the contingent id is required, so every other value
 * may be null. getUsrCntngntHistryId just returns the inherited id.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * An entry of the usage history of a user contingent: which user (or external signer) used how
 * many signatures, seals, identifications and SMS of it, and when.
 */
public class UsrCntngntHistry extends Entity {

    private static final long serialVersionUID = 20250101001L;

    /**
     * Not validated, which allows rows that name only extSignerEmail.
     */
    private Long userIdID;
    private String username;
    private String extSignerEmail;
    /**
     * Each counter is a boxed Long, so an unset kind is null rather than 0. A sum over rows that
     * unboxes a null counter throws NullPointerException.
     */
    private Long simpleSig;
    private Long advancedSig;
    private Long advancedSeal;
    /**
     * Counted as a Long like the other kinds and listed among them in attributeNames.
     */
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
     * The only field that validate requires.
     */
    private Long userContingentId;
    /** Whether the entry records a payment (a purchase) rather than a use. */
    private Boolean stripePayment;

    /**
     * Eighteen names: the first sixteen declared fields in declaration order, then "dateCreated"
     * (not declared here, so inherited), then "stripePayment".
     */
    private static final String[] attributeNames = {"userIdID", "username", "extSignerEmail", "simpleSig", "advancedSig", "advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal", "simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms", "userContingentId", "dateCreated", "stripePayment"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // userIdID, username and extSignerEmail are all optional here, so a row with none of them
        // still passes.
        checkRequired("userContingentId", userContingentId);
    }

    public Long getUserIdID() {
        return userIdID;
    }

    public void setUserIdID(Long userIdID) {
        this.userIdID = userIdID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getExtSignerEmail() {
        return extSignerEmail;
    }

    public void setExtSignerEmail(String extSignerEmail) {
        this.extSignerEmail = extSignerEmail;
    }

    public Long getSimpleSig() {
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
        return sms;
    }

    public void setSms(Long sms) {
        this.sms = sms;
    }

    public Long getUserContingentId() {
        return userContingentId;
    }

    public void setUserContingentId(Long userContingentId) {
        this.userContingentId = userContingentId;
    }

    /**
     * The id of this entry; the same as {@link #getId()}.
     */
    public Long getUsrCntngntHistryId() {
        // No field of its own backs this; it returns whatever the inherited getId returns.
        return getId();
    }

    public Boolean getStripePayment() {
        return stripePayment;
    }

    public void setStripePayment(Boolean stripePayment) {
        // Boxed, so null, true and false are three distinct states; validate leaves it unchecked.
        this.stripePayment = stripePayment;
    }
}
