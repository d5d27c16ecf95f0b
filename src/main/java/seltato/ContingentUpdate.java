/*
 * Carries one requested change to a contingent: an optional userIdId plus twelve per-kind counts
 * for signatures, seals, remote signatures, identifications and SMS. Every count setter rejects
 * positive values, so a count is null, zero or negative, and a negative number is the amount to
 * consume. UserContingentUpdater's quota checks skip kinds whose count is null or zero. toString
 * lists only the kinds with a non-null, non-zero count.
 */
package seltato;

public class ContingentUpdate {

  /**
   * Not range-checked; verifyContingent requires it for most updates and uses it to find the
   * user's contingent assignment and to fill the history row.
   */
  private Long userIdId;

  private Long simpleSig;
  private Long advancedSig;
  private Long advancedSeal;
  /**
   * verifyContingent treats this as a seal kind: when it is set, even to zero, the user checks for
   * seal updates apply.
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
   * Very verbose String of non-null-non-zero contingent usage to display to users
   */
  @Override
  public String toString() {
    // Example: simpleSig -2, sms -1 and every other count null or 0 gives "( SimpleSig: -2 SMS:
    // -1)"; with nothing set the result is "()".
    return "(" +
        (getSimpleSig() != null && getSimpleSig() != 0 ? " SimpleSig: " + getSimpleSig() : "") +
        (getAdvancedSig() != null && getAdvancedSig() != 0 ? " AdvancedSig:" + getAdvancedSig() : "") +
        (getAdvancedSeal() != null && getAdvancedSeal() != 0 ? " AdvancedSeal: " + getAdvancedSeal() : "") +
        (getQualifiedSealId() != null && getQualifiedSealId() != 0 ? " QualifiedSealId: " + getQualifiedSealId() : "") +
        (getQualifiedSig() != null && getQualifiedSig() != 0 ? " QualifiedSig: " + getQualifiedSig() : "") +
        (getQualifiedSeal() != null && getQualifiedSeal() != 0 ? " QualifiedSeal: " + getQualifiedSeal() : "") +
        (getSimpleRmtSig() != null && getSimpleRmtSig() != 0 ? " SimpleRmtSig: " + getSimpleRmtSig() : "") +
        (getAdvancedRmtSig() != null && getAdvancedRmtSig() != 0 ? " AdvancedRmtSig: " + getAdvancedRmtSig() : "") +
        (getQualifiedRmtSig() != null && getQualifiedRmtSig() != 0 ? " QualifiedRmtSig: " + getQualifiedRmtSig() : "") +
        (getQualifiedRmtSeal() != null && getQualifiedRmtSeal() != 0 ? " QualifiedRmtSeal: " + getQualifiedRmtSeal() : "") +
        (getIdentification() != null && getIdentification() != 0 ? " Identification: " + getIdentification() : "") +
        (getSms() != null && getSms() != 0 ? " SMS: " + getSms() : "") +
        ")";
  }

  public Long getUserIdId() {
    return userIdId;
  }

  /**
   * Unlike the count setters, this one accepts any value, including positive ones.
   */
  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId;
  }

  public Long getSimpleSig() {
    return simpleSig;
  }

  public void setSimpleSig(Long simpleSig) {
    // The check runs before the assignment, so a rejected value leaves the previous count in
    // place; every count setter keeps the same order.
    checkNotPositive(simpleSig);
    this.simpleSig = simpleSig;
  }

  public Long getAdvancedSig() {
    return advancedSig;
  }

  public void setAdvancedSig(Long advancedSig) {
    checkNotPositive(advancedSig);
    this.advancedSig = advancedSig;
  }

  public Long getAdvancedSeal() {
    return advancedSeal;
  }

  public void setAdvancedSeal(Long advancedSeal) {
    checkNotPositive(advancedSeal);
    this.advancedSeal = advancedSeal;
  }

  public Long getQualifiedSealId() {
    return qualifiedSealId;
  }

  public void setQualifiedSealId(Long qualifiedSealId) {
    checkNotPositive(qualifiedSealId);
    this.qualifiedSealId = qualifiedSealId;
  }

  public Long getQualifiedSig() {
    return qualifiedSig;
  }

  public void setQualifiedSig(Long qualifiedSig) {
    checkNotPositive(qualifiedSig);
    this.qualifiedSig = qualifiedSig;
  }

  public Long getQualifiedSeal() {
    return qualifiedSeal;
  }

  public void setQualifiedSeal(Long qualifiedSeal) {
    checkNotPositive(qualifiedSeal);
    this.qualifiedSeal = qualifiedSeal;
  }

  public Long getSimpleRmtSig() {
    return simpleRmtSig;
  }

  public void setSimpleRmtSig(Long simpleRmtSig) {
    checkNotPositive(simpleRmtSig);
    this.simpleRmtSig = simpleRmtSig;
  }

  public Long getAdvancedRmtSig() {
    return advancedRmtSig;
  }

  public void setAdvancedRmtSig(Long advancedRmtSig) {
    checkNotPositive(advancedRmtSig);
    this.advancedRmtSig = advancedRmtSig;
  }

  public Long getQualifiedRmtSig() {
    return qualifiedRmtSig;
  }

  public void setQualifiedRmtSig(Long qualifiedRmtSig) {
    checkNotPositive(qualifiedRmtSig);
    this.qualifiedRmtSig = qualifiedRmtSig;
  }

  public Long getQualifiedRmtSeal() {
    return qualifiedRmtSeal;
  }

  public void setQualifiedRmtSeal(Long qualifiedRmtSeal) {
    checkNotPositive(qualifiedRmtSeal);
    this.qualifiedRmtSeal = qualifiedRmtSeal;
  }

  public Long getIdentification() {
    return identification;
  }

  public void setIdentification(Long identification) {
    checkNotPositive(identification);
    this.identification = identification;
  }

  public Long getSms() {
    return sms;
  }

  public void setSms(Long sms) {
    checkNotPositive(sms);
    this.sms = sms;
  }

  /**
   * Accepts null, zero and negative values; for example -3 passes and 1 throws an unchecked
   * RuntimeException, which the setters let propagate to their caller.
   */
  private final void checkNotPositive(Long value) {
    // we consume package, so we decrement
    // so the value can be zero or negative, but not positive
    if (value != null && value > 0L) {
      throw new RuntimeException("Positive values are not allowed");
    }
  }
}
