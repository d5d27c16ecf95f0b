/*
 * Holds the usage counters of one counting year as plain long fields, which callers fill one by
 * one through the setters and read back through the getters. Beyond the direct getters, ten alias
 * getters return an existing field under a second name, and two getters add up groups of signature
 * counters each time they are called. Only the available-accounts limit and the start date can be
 * null. No method checks ranges or guards against concurrent use, so any value a setter receives,
 * negatives included, is returned unchanged.
 */
package seltato;

import java.util.Date;

/**
 * Usage figures of the installation that the licence limits apply to: accounts, organisations,
 * signatures, identifications and log-ins of the current counting year.
 */
public class LicenceInformation {

    /**
     * A count of its own: no code here ties it to the sum of the mobile, smartcard and PIN account
     * counters, so each must be set separately.
     */
    private long totalAccounts;
    private long mobileAccounts;
    private long smartcardAccounts;
    private long pinAccounts;
    private long externalUsers;
    private long activeExternalUsers;
    private long orgs;
    private long sigAndDocHashes;
    private long verifiedSigs;
    private long numPagesOfVerifiedSigs;
    private long verifiedEmailSigs;
    private long createdSimpleSigs;
    private long createdAdvancedSigs;
    private long rmtIdentifications;
    private long eidIdentifications;
    private long createdAdvancedSealSigs;
    private long createdQualifiedSealIdSigs;
    private long createdQualifiedSigs;
    private long createdQualifiedSealSigs;
    private long createdSimpleRmtSigs;
    private long createdAdvancedRmtSigs;
    private long createdQualifiedRmtSigs;
    private long createdQualifiedRmtSealSigs;
    /**
     * Stored on its own and read only by its getter; neither getCreatedLocalSigs nor
     * getCreatedRemoteSigs reads it, so it is not the sum of those two.
     */
    private long createdSigs;
    private long createdEmailSigs;
    private long secRouterLogins;
    private long secSignIdLogins;
    private long passwordLogins;
    private long fidoLogins;
    private long totpLogins;
    private long mailOtpLogins;
    /**
     * Also returned by getSms, so both names always give the same figure.
     */
    private long smsCount;
    private long deactivatedDeletedIds;
    /**
     * Accounts that may still be created, or null for no limit.
     */
    private Long availableAccounts;
    /**
     * First day of the counting year the figures belong to.
     */
    private Date countYearStart;

    /**
     * Every plain getter and setter below reads or writes one field as given, with no check; a
     * counter never set stays 0.
     */
    public long getTotalAccounts() {
        return totalAccounts;
    }

    public void setTotalAccounts(long totalAccounts) {
        this.totalAccounts = totalAccounts;
    }

    public long getMobileAccounts() {
        return mobileAccounts;
    }

    public void setMobileAccounts(long mobileAccounts) {
        this.mobileAccounts = mobileAccounts;
    }

    public long getSmartcardAccounts() {
        return smartcardAccounts;
    }

    public void setSmartcardAccounts(long smartcardAccounts) {
        this.smartcardAccounts = smartcardAccounts;
    }

    public long getPinAccounts() {
        return pinAccounts;
    }

    public void setPinAccounts(long pinAccounts) {
        this.pinAccounts = pinAccounts;
    }

    public long getExternalUsers() {
        return externalUsers;
    }

    public void setExternalUsers(long externalUsers) {
        this.externalUsers = externalUsers;
    }

    public long getActiveExternalUsers() {
        return activeExternalUsers;
    }

    public void setActiveExternalUsers(long activeExternalUsers) {
        this.activeExternalUsers = activeExternalUsers;
    }

    public long getOrgs() {
        return orgs;
    }

    public void setOrgs(long orgs) {
        this.orgs = orgs;
    }

    public long getSigAndDocHashes() {
        return sigAndDocHashes;
    }

    public void setSigAndDocHashes(long sigAndDocHashes) {
        this.sigAndDocHashes = sigAndDocHashes;
    }

    public long getVerifiedSigs() {
        return verifiedSigs;
    }

    public void setVerifiedSigs(long verifiedSigs) {
        this.verifiedSigs = verifiedSigs;
    }

    public long getNumPagesOfVerifiedSigs() {
        return numPagesOfVerifiedSigs;
    }

    public void setNumPagesOfVerifiedSigs(long numPagesOfVerifiedSigs) {
        this.numPagesOfVerifiedSigs = numPagesOfVerifiedSigs;
    }

    public long getVerifiedEmailSigs() {
        return verifiedEmailSigs;
    }

    public void setVerifiedEmailSigs(long verifiedEmailSigs) {
        this.verifiedEmailSigs = verifiedEmailSigs;
    }

    public long getCreatedSimpleSigs() {
        return createdSimpleSigs;
    }

    public void setCreatedSimpleSigs(long createdSimpleSigs) {
        this.createdSimpleSigs = createdSimpleSigs;
    }

    public long getCreatedAdvancedSigs() {
        return createdAdvancedSigs;
    }

    public void setCreatedAdvancedSigs(long createdAdvancedSigs) {
        this.createdAdvancedSigs = createdAdvancedSigs;
    }

    public long getRmtIdentifications() {
        return rmtIdentifications;
    }

    public void setRmtIdentifications(long rmtIdentifications) {
        this.rmtIdentifications = rmtIdentifications;
    }

    public long getEidIdentifications() {
        return eidIdentifications;
    }

    public void setEidIdentifications(long eidIdentifications) {
        this.eidIdentifications = eidIdentifications;
    }

    public long getCreatedAdvancedSealSigs() {
        return createdAdvancedSealSigs;
    }

    public void setCreatedAdvancedSealSigs(long createdAdvancedSealSigs) {
        this.createdAdvancedSealSigs = createdAdvancedSealSigs;
    }

    public long getCreatedQualifiedSealIdSigs() {
        return createdQualifiedSealIdSigs;
    }

    public void setCreatedQualifiedSealIdSigs(long createdQualifiedSealIdSigs) {
        this.createdQualifiedSealIdSigs = createdQualifiedSealIdSigs;
    }

    public long getCreatedQualifiedSigs() {
        return createdQualifiedSigs;
    }

    public void setCreatedQualifiedSigs(long createdQualifiedSigs) {
        this.createdQualifiedSigs = createdQualifiedSigs;
    }

    public long getCreatedQualifiedSealSigs() {
        return createdQualifiedSealSigs;
    }

    public void setCreatedQualifiedSealSigs(long createdQualifiedSealSigs) {
        this.createdQualifiedSealSigs = createdQualifiedSealSigs;
    }

    public long getCreatedSimpleRmtSigs() {
        return createdSimpleRmtSigs;
    }

    public void setCreatedSimpleRmtSigs(long createdSimpleRmtSigs) {
        this.createdSimpleRmtSigs = createdSimpleRmtSigs;
    }

    public long getCreatedAdvancedRmtSigs() {
        return createdAdvancedRmtSigs;
    }

    public void setCreatedAdvancedRmtSigs(long createdAdvancedRmtSigs) {
        this.createdAdvancedRmtSigs = createdAdvancedRmtSigs;
    }

    public long getCreatedQualifiedRmtSigs() {
        return createdQualifiedRmtSigs;
    }

    public void setCreatedQualifiedRmtSigs(long createdQualifiedRmtSigs) {
        this.createdQualifiedRmtSigs = createdQualifiedRmtSigs;
    }

    public long getCreatedQualifiedRmtSealSigs() {
        return createdQualifiedRmtSealSigs;
    }

    public void setCreatedQualifiedRmtSealSigs(long createdQualifiedRmtSealSigs) {
        this.createdQualifiedRmtSealSigs = createdQualifiedRmtSealSigs;
    }

    public long getCreatedSigs() {
        return createdSigs;
    }

    public void setCreatedSigs(long createdSigs) {
        this.createdSigs = createdSigs;
    }

    public long getCreatedEmailSigs() {
        return createdEmailSigs;
    }

    public void setCreatedEmailSigs(long createdEmailSigs) {
        this.createdEmailSigs = createdEmailSigs;
    }

    public long getSecRouterLogins() {
        return secRouterLogins;
    }

    public void setSecRouterLogins(long secRouterLogins) {
        this.secRouterLogins = secRouterLogins;
    }

    public long getSecSignIdLogins() {
        return secSignIdLogins;
    }

    public void setSecSignIdLogins(long secSignIdLogins) {
        this.secSignIdLogins = secSignIdLogins;
    }

    public long getPasswordLogins() {
        return passwordLogins;
    }

    public void setPasswordLogins(long passwordLogins) {
        this.passwordLogins = passwordLogins;
    }

    public long getFidoLogins() {
        return fidoLogins;
    }

    public void setFidoLogins(long fidoLogins) {
        this.fidoLogins = fidoLogins;
    }

    public long getTotpLogins() {
        return totpLogins;
    }

    public void setTotpLogins(long totpLogins) {
        this.totpLogins = totpLogins;
    }

    public long getMailOtpLogins() {
        return mailOtpLogins;
    }

    public void setMailOtpLogins(long mailOtpLogins) {
        this.mailOtpLogins = mailOtpLogins;
    }

    public long getSmsCount() {
        return smsCount;
    }

    public void setSmsCount(long smsCount) {
        this.smsCount = smsCount;
    }

    public long getDeactivatedDeletedIds() {
        return deactivatedDeletedIds;
    }

    public void setDeactivatedDeletedIds(long deactivatedDeletedIds) {
        this.deactivatedDeletedIds = deactivatedDeletedIds;
    }

    /**
     * Returns the boxed value itself; assigning it to a long while it is null throws
     * NullPointerException, so callers must test for null first.
     */
    public Long getAvailableAccounts() {
        return availableAccounts;
    }

    public void setAvailableAccounts(Long availableAccounts) {
        this.availableAccounts = availableAccounts;
    }

    public Date getCountYearStart() {
        return countYearStart;
    }

    /**
     * Stores the Date reference it receives; changing that Date object later also changes the
     * start this object reports.
     */
    public void setCountYearStart(Date countYearStart) {
        this.countYearStart = countYearStart;
    }

    /**
     * Same as {@link #getTotalAccounts()}.
     */
    public long getUserIds() {
        // Reads the field directly, so a value set through setTotalAccounts shows up under both
        // names, and there is no setter for this name.
        return totalAccounts;
    }

    /**
     * Same as {@link #getSigAndDocHashes()}.
     */
    public long getSignedDocHashes() {
        // Reads the field directly, so setSigAndDocHashes feeds both this getter and its partner.
        return sigAndDocHashes;
    }

    /**
     * Same as {@link #getNumPagesOfVerifiedSigs()}.
     */
    public long getVerifiedSigPages() {
        return numPagesOfVerifiedSigs;
    }

    /**
     * Same as {@link #getRmtIdentifications()}.
     */
    public long getRemoteIdentifications() {
        // Reads the field directly, so setRmtIdentifications feeds both this getter and its
        // partner.
        return rmtIdentifications;
    }

    /**
     * Same as {@link #getCreatedAdvancedSealSigs()}.
     */
    public long getCreatedAdvancedSeals() {
        return createdAdvancedSealSigs;
    }

    /**
     * Same as {@link #getCreatedQualifiedSealIdSigs()}.
     */
    public long getCreatedQualifiedSealIds() {
        return createdQualifiedSealIdSigs;
    }

    /**
     * Same as {@link #getCreatedQualifiedSealSigs()}.
     */
    public long getCreatedQualifiedSeals() {
        // Reads the same field as getCreatedQualifiedSealSigs, which getCreatedLocalSigs also adds
        // into its total.
        return createdQualifiedSealSigs;
    }

    /**
     * Same as {@link #getCreatedQualifiedRmtSealSigs()}.
     */
    public long getCreatedQualifiedRmtSeals() {
        // Reads the same field as getCreatedQualifiedRmtSealSigs, which getCreatedRemoteSigs also
        // adds into its total.
        return createdQualifiedRmtSealSigs;
    }

    /**
     * Same as {@link #getSecRouterLogins()}.
     */
    public long getSecRouterCertLogins() {
        // Reads the field directly, so setSecRouterLogins feeds both this getter and its partner.
        return secRouterLogins;
    }

    /**
     * Same as {@link #getSmsCount()}.
     */
    public long getSms() {
        // Reads the field directly, so setSmsCount feeds both this getter and its partner.
        return smsCount;
    }

    /**
     * Local advanced and qualified signatures and seals; simple signatures are not counted.
     */
    public long getCreatedLocalSigs() {
        // Computed again on each call from five counters, so it follows later setter calls. With
        // advanced 3, advanced seal 2, qualified seal ID 1, qualified 4 and qualified seal 0 it
        // gives 10, whatever createdSimpleSigs holds. The sum is plain long addition and wraps
        // without error if the counters together pass Long.MAX_VALUE.
        return createdAdvancedSigs + createdAdvancedSealSigs + createdQualifiedSealIdSigs + createdQualifiedSigs + createdQualifiedSealSigs;
    }

    /**
     * All remote signatures and seals.
     */
    public long getCreatedRemoteSigs() {
        // Unlike the local sum, this one includes the simple remote counter. With simple 1,
        // advanced 2, qualified 3 and qualified seal 4 it gives 10. It is recomputed on each call
        // and wraps silently on long overflow.
        return createdSimpleRmtSigs + createdAdvancedRmtSigs + createdQualifiedRmtSigs + createdQualifiedRmtSealSigs;
    }
}
