/*
 * Holds one organization's user settings as a single Entity row. It has fifty nullable fields,
 * each with a plain getter and setter, and a static name list that defAttributes returns. The row
 * is identified by orgId instead of an id of its own, as getKeyNames and hasOwnId report together,
 * and validate requires only orgId. Every other setting may stay null. Only getExpireRestoration
 * turns null into a primitive false; every other getter returns the stored boxed value unchanged,
 * so each caller decides what an unset setting means.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * The user settings of an organization: inactivity and deletion periods, what is deleted with a
 * blocked SecSign ID, the authentication session timings, the terms of service and more.
 */
public class UserConfig extends Entity {

    /**
     * When instances are serialized, Java compares this constant on reading them back. Changing it
     * makes instances written before the change unreadable, so it stays fixed while the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 20250101001L;

    /**
     * Every field uses a wrapper type, so each one can hold null for an unset setting. Nothing in
     * this class supplies a default, and validate checks none of these fields except orgId.
     */
    private Boolean activateRestoratn;
    private String tosVersion;
    /**
     * The key field named by getKeyNames. It must be set before validate is called, since validate
     * fails while it is null.
     */
    private Long orgId;
    /**
     * No numeric setting here has a unit or range check. Any value, including zero, a negative
     * number or null, is stored exactly as given.
     */
    private Integer lockAfterInactive;
    private Boolean alwAbsenceDate;
    private Boolean alwAbsenceDelegate;
    private Long dltUsageHistOlder;
    private Integer delProfileAftrIna;
    private Long dltTransHistOlder;
    private Boolean trustDvcNeedForLgn;
    private Boolean showClearerErrors;
    private Boolean fakePwLoginActive;
    private Integer delExtUserAftrIna;
    private Boolean alwOnbrdWithtAuth;
    private Integer authSessionTimeout;
    private Boolean oneMobDevicePerUsr;
    private Boolean blockOnMobDevices;
    private Boolean inactiveByLogin;
    private Boolean checkNullLastLogin;
    private Boolean inactiveByBBS;
    private Boolean inactiveByNoDevice;
    private Boolean sendCreatAdminMail;
    private Boolean sendCreatedMail;
    /**
     * rstrMailSendSettId, rstrCodeTranChanId and secSignIdDelTypeId hold Long ids. This class
     * stores them without checking that they refer to any record.
     */
    private Long rstrMailSendSettId;
    private Long rstrCodeTranChanId;
    /**
     * authSessionTimeout, authSessionDispose, authSessThreaSleep and authSessCanclDelay are four
     * independent Integers. No relation between them, such as one being smaller than another, is
     * enforced here.
     */
    private Integer authSessionDispose;
    private Integer authSessThreaSleep;
    private Integer authSessCanclDelay;
    private Integer secSignIdFreezeSec;
    private Long secSignIdDelTypeId;
    /**
     * These fourteen Boolean flags are independent of one another, each read and written through
     * its own accessor pair. An unset flag is returned as null, not as false.
     */
    private Boolean delBlckSecSMobDevs;
    private Boolean delBlckSecSFidoCrd;
    private Boolean delBlckSecSSmartCd;
    private Boolean delBlckSecSProfile;
    private Boolean delBlckSecSHistory;
    private Boolean delBlckSecSRemSigA;
    private Boolean delBlckSecSWrkflow;
    private Boolean delBlckSecSSoftkey;
    private Boolean delBlckSecSCerts;
    private Boolean delBlckSecSPlugReg;
    private Boolean delBlckSecSDisRest;
    private Boolean delBlckSecSRemUsGr;
    private Boolean delBlckSecSDelPass;
    private Boolean delBlckSecSResTOTP;
    private Boolean enableUserContngnt;
    private Boolean enblPrflChngHstry;
    private Integer initSecSignStatus;
    private Integer initUserStatus;
    private String tosUrl;
    /**
     * This is the only Boolean setting whose getter maps null to false; the other forty-odd
     * Boolean-style settings do not.
     */
    private Boolean expireRestoration;

    /**
     * Lists the fifty field names in declaration order, each spelled exactly like its field,
     * followed by dateChanged and modifiedBy, which this class does not declare itself. Adding or
     * renaming a field above needs the matching change here, or the two lists fall out of step.
     * For example, a new field declared after expireRestoration belongs before dateChanged.
     */
    private static final String[] attributeNames = {"activateRestoratn", "tosVersion", "orgId", "lockAfterInactive", "alwAbsenceDate", "alwAbsenceDelegate", "dltUsageHistOlder", "delProfileAftrIna", "dltTransHistOlder", "trustDvcNeedForLgn", "showClearerErrors", "fakePwLoginActive", "delExtUserAftrIna", "alwOnbrdWithtAuth", "authSessionTimeout", "oneMobDevicePerUsr", "blockOnMobDevices", "inactiveByLogin", "checkNullLastLogin", "inactiveByBBS", "inactiveByNoDevice", "sendCreatAdminMail", "sendCreatedMail", "rstrMailSendSettId", "rstrCodeTranChanId", "authSessionDispose", "authSessThreaSleep", "authSessCanclDelay", "secSignIdFreezeSec", "secSignIdDelTypeId", "delBlckSecSMobDevs", "delBlckSecSFidoCrd", "delBlckSecSSmartCd", "delBlckSecSProfile", "delBlckSecSHistory", "delBlckSecSRemSigA", "delBlckSecSWrkflow", "delBlckSecSSoftkey", "delBlckSecSCerts", "delBlckSecSPlugReg", "delBlckSecSDisRest", "delBlckSecSRemUsGr", "delBlckSecSDelPass", "delBlckSecSResTOTP", "enableUserContngnt", "enblPrflChngHstry", "initSecSignStatus", "initUserStatus", "tosUrl", "expireRestoration", "dateChanged", "modifiedBy"};

    @Override
    public String[] defAttributes() {
        // Returns the shared static array itself, not a copy, so every instance hands back the
        // same array object.
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Only orgId is checked. Every other setting passes validation even when null, so code
        // reading the settings must still handle null values.
        checkRequired("orgId", orgId);
    }

    /** The settings of an organization are keyed by its id; they have no id of their own. */
    @Override
    public String getKeyNames() {
        // The single key name is spelled exactly like the orgId field and its entry in
        // attributeNames.
        return "orgId";
    }

    /**
     * False here goes together with the orgId key named by getKeyNames. The two answers describe
     * the same row identity, so they change together.
     */
    @Override
    public boolean hasOwnId() {
        return false;
    }

    /**
     * Returns the boxed value, null when unset. Unboxing it straight into a boolean would throw a
     * NullPointerException, which getExpireRestoration avoids for its own field.
     */
    public Boolean getActivateRestoratn() {
        return activateRestoratn;
    }

    public void setActivateRestoratn(Boolean activateRestoratn) {
        this.activateRestoratn = activateRestoratn;
    }

    /**
     * Whether restoration codes expire; an unset value counts as false.
     */
    public boolean getExpireRestoration() {
        // Boolean.TRUE.equals never unboxes the field: null gives false, FALSE gives false and
        // TRUE gives true. The getter returns boolean while its setter takes Boolean, so a stored
        // null can never be read back as null.
        return Boolean.TRUE.equals(expireRestoration);
    }

    /**
     * Stores null as given; only the getter maps it to false.
     */
    public void setExpireRestoration(Boolean expireRestoration) {
        this.expireRestoration = expireRestoration;
    }

    /**
     * Returned as stored; the version string's format is not checked here.
     */
    public String getTosVersion() {
        return tosVersion;
    }

    public void setTosVersion(String tosVersion) {
        this.tosVersion = tosVersion;
    }

    /**
     * Null until set. While it is null, validate fails and the row has no key value.
     */
    public Long getOrgId() {
        return orgId;
    }

    /**
     * Changing this value changes which organization's settings row this object is keyed to.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * May be null. Callers that unbox the result into an int must check for null first.
     */
    public Integer getLockAfterInactive() {
        return lockAfterInactive;
    }

    public void setLockAfterInactive(Integer lockAfterInactive) {
        this.lockAfterInactive = lockAfterInactive;
    }

    public Boolean getAlwAbsenceDate() {
        return alwAbsenceDate;
    }

    public void setAlwAbsenceDate(Boolean alwAbsenceDate) {
        this.alwAbsenceDate = alwAbsenceDate;
    }

    public Boolean getAlwAbsenceDelegate() {
        return alwAbsenceDelegate;
    }

    public void setAlwAbsenceDelegate(Boolean alwAbsenceDelegate) {
        this.alwAbsenceDelegate = alwAbsenceDelegate;
    }

    /**
     * dltUsageHistOlder and dltTransHistOlder are Long while the other numeric periods are
     * Integer. Arithmetic that mixes them widens to long.
     */
    public Long getDltUsageHistOlder() {
        return dltUsageHistOlder;
    }

    public void setDltUsageHistOlder(Long dltUsageHistOlder) {
        this.dltUsageHistOlder = dltUsageHistOlder;
    }

    public Integer getDelProfileAftrIna() {
        return delProfileAftrIna;
    }

    public void setDelProfileAftrIna(Integer delProfileAftrIna) {
        this.delProfileAftrIna = delProfileAftrIna;
    }

    public Long getDltTransHistOlder() {
        return dltTransHistOlder;
    }

    public void setDltTransHistOlder(Long dltTransHistOlder) {
        this.dltTransHistOlder = dltTransHistOlder;
    }

    public Boolean getTrustDvcNeedForLgn() {
        return trustDvcNeedForLgn;
    }

    public void setTrustDvcNeedForLgn(Boolean trustDvcNeedForLgn) {
        this.trustDvcNeedForLgn = trustDvcNeedForLgn;
    }

    public Boolean getShowClearerErrors() {
        return showClearerErrors;
    }

    public void setShowClearerErrors(Boolean showClearerErrors) {
        this.showClearerErrors = showClearerErrors;
    }

    public Boolean getFakePwLoginActive() {
        return fakePwLoginActive;
    }

    public void setFakePwLoginActive(Boolean fakePwLoginActive) {
        this.fakePwLoginActive = fakePwLoginActive;
    }

    public Integer getDelExtUserAftrIna() {
        return delExtUserAftrIna;
    }

    public void setDelExtUserAftrIna(Integer delExtUserAftrIna) {
        this.delExtUserAftrIna = delExtUserAftrIna;
    }

    public Boolean getAlwOnbrdWithtAuth() {
        return alwOnbrdWithtAuth;
    }

    public void setAlwOnbrdWithtAuth(Boolean alwOnbrdWithtAuth) {
        this.alwOnbrdWithtAuth = alwOnbrdWithtAuth;
    }

    /**
     * The session timing values pass through unchanged, including zero and negative numbers. Any
     * interpretation of such values happens outside this class.
     */
    public Integer getAuthSessionTimeout() {
        return authSessionTimeout;
    }

    public void setAuthSessionTimeout(Integer authSessionTimeout) {
        this.authSessionTimeout = authSessionTimeout;
    }

    public Boolean getOneMobDevicePerUsr() {
        return oneMobDevicePerUsr;
    }

    public void setOneMobDevicePerUsr(Boolean oneMobDevicePerUsr) {
        this.oneMobDevicePerUsr = oneMobDevicePerUsr;
    }

    public Boolean getBlockOnMobDevices() {
        return blockOnMobDevices;
    }

    public void setBlockOnMobDevices(Boolean blockOnMobDevices) {
        this.blockOnMobDevices = blockOnMobDevices;
    }

    public Boolean getInactiveByLogin() {
        return inactiveByLogin;
    }

    public void setInactiveByLogin(Boolean inactiveByLogin) {
        this.inactiveByLogin = inactiveByLogin;
    }

    public Boolean getCheckNullLastLogin() {
        return checkNullLastLogin;
    }

    public void setCheckNullLastLogin(Boolean checkNullLastLogin) {
        this.checkNullLastLogin = checkNullLastLogin;
    }

    public Boolean getInactiveByBBS() {
        return inactiveByBBS;
    }

    public void setInactiveByBBS(Boolean inactiveByBBS) {
        this.inactiveByBBS = inactiveByBBS;
    }

    public Boolean getInactiveByNoDevice() {
        return inactiveByNoDevice;
    }

    public void setInactiveByNoDevice(Boolean inactiveByNoDevice) {
        this.inactiveByNoDevice = inactiveByNoDevice;
    }

    public Boolean getSendCreatAdminMail() {
        return sendCreatAdminMail;
    }

    public void setSendCreatAdminMail(Boolean sendCreatAdminMail) {
        this.sendCreatAdminMail = sendCreatAdminMail;
    }

    public Boolean getSendCreatedMail() {
        return sendCreatedMail;
    }

    public void setSendCreatedMail(Boolean sendCreatedMail) {
        this.sendCreatedMail = sendCreatedMail;
    }

    /**
     * Stores only the id; nothing here loads or checks the record it may refer to.
     */
    public Long getRstrMailSendSettId() {
        return rstrMailSendSettId;
    }

    public void setRstrMailSendSettId(Long rstrMailSendSettId) {
        this.rstrMailSendSettId = rstrMailSendSettId;
    }

    public Long getRstrCodeTranChanId() {
        return rstrCodeTranChanId;
    }

    public void setRstrCodeTranChanId(Long rstrCodeTranChanId) {
        this.rstrCodeTranChanId = rstrCodeTranChanId;
    }

    public Integer getAuthSessionDispose() {
        return authSessionDispose;
    }

    public void setAuthSessionDispose(Integer authSessionDispose) {
        this.authSessionDispose = authSessionDispose;
    }

    public Integer getAuthSessThreaSleep() {
        return authSessThreaSleep;
    }

    public void setAuthSessThreaSleep(Integer authSessThreaSleep) {
        this.authSessThreaSleep = authSessThreaSleep;
    }

    public Integer getAuthSessCanclDelay() {
        return authSessCanclDelay;
    }

    public void setAuthSessCanclDelay(Integer authSessCanclDelay) {
        this.authSessCanclDelay = authSessCanclDelay;
    }

    /**
     * An Integer that may be null; no range is checked.
     */
    public Integer getSecSignIdFreezeSec() {
        return secSignIdFreezeSec;
    }

    public void setSecSignIdFreezeSec(Integer secSignIdFreezeSec) {
        this.secSignIdFreezeSec = secSignIdFreezeSec;
    }

    public Long getSecSignIdDelTypeId() {
        return secSignIdDelTypeId;
    }

    public void setSecSignIdDelTypeId(Long secSignIdDelTypeId) {
        this.secSignIdDelTypeId = secSignIdDelTypeId;
    }

    /**
     * Like the thirteen flag getters that follow, this returns null when the flag is unset rather
     * than false.
     */
    public Boolean getDelBlckSecSMobDevs() {
        return delBlckSecSMobDevs;
    }

    public void setDelBlckSecSMobDevs(Boolean delBlckSecSMobDevs) {
        this.delBlckSecSMobDevs = delBlckSecSMobDevs;
    }

    public Boolean getDelBlckSecSFidoCrd() {
        return delBlckSecSFidoCrd;
    }

    public void setDelBlckSecSFidoCrd(Boolean delBlckSecSFidoCrd) {
        this.delBlckSecSFidoCrd = delBlckSecSFidoCrd;
    }

    public Boolean getDelBlckSecSSmartCd() {
        return delBlckSecSSmartCd;
    }

    public void setDelBlckSecSSmartCd(Boolean delBlckSecSSmartCd) {
        this.delBlckSecSSmartCd = delBlckSecSSmartCd;
    }

    public Boolean getDelBlckSecSProfile() {
        return delBlckSecSProfile;
    }

    public void setDelBlckSecSProfile(Boolean delBlckSecSProfile) {
        this.delBlckSecSProfile = delBlckSecSProfile;
    }

    public Boolean getDelBlckSecSHistory() {
        return delBlckSecSHistory;
    }

    public void setDelBlckSecSHistory(Boolean delBlckSecSHistory) {
        this.delBlckSecSHistory = delBlckSecSHistory;
    }

    public Boolean getDelBlckSecSRemSigA() {
        return delBlckSecSRemSigA;
    }

    public void setDelBlckSecSRemSigA(Boolean delBlckSecSRemSigA) {
        this.delBlckSecSRemSigA = delBlckSecSRemSigA;
    }

    public Boolean getDelBlckSecSWrkflow() {
        return delBlckSecSWrkflow;
    }

    public void setDelBlckSecSWrkflow(Boolean delBlckSecSWrkflow) {
        this.delBlckSecSWrkflow = delBlckSecSWrkflow;
    }

    public Boolean getDelBlckSecSSoftkey() {
        return delBlckSecSSoftkey;
    }

    public void setDelBlckSecSSoftkey(Boolean delBlckSecSSoftkey) {
        this.delBlckSecSSoftkey = delBlckSecSSoftkey;
    }

    public Boolean getDelBlckSecSCerts() {
        return delBlckSecSCerts;
    }

    public void setDelBlckSecSCerts(Boolean delBlckSecSCerts) {
        this.delBlckSecSCerts = delBlckSecSCerts;
    }

    public Boolean getDelBlckSecSPlugReg() {
        return delBlckSecSPlugReg;
    }

    public void setDelBlckSecSPlugReg(Boolean delBlckSecSPlugReg) {
        this.delBlckSecSPlugReg = delBlckSecSPlugReg;
    }

    public Boolean getDelBlckSecSDisRest() {
        return delBlckSecSDisRest;
    }

    public void setDelBlckSecSDisRest(Boolean delBlckSecSDisRest) {
        this.delBlckSecSDisRest = delBlckSecSDisRest;
    }

    public Boolean getDelBlckSecSRemUsGr() {
        return delBlckSecSRemUsGr;
    }

    public void setDelBlckSecSRemUsGr(Boolean delBlckSecSRemUsGr) {
        this.delBlckSecSRemUsGr = delBlckSecSRemUsGr;
    }

    public Boolean getDelBlckSecSDelPass() {
        return delBlckSecSDelPass;
    }

    public void setDelBlckSecSDelPass(Boolean delBlckSecSDelPass) {
        this.delBlckSecSDelPass = delBlckSecSDelPass;
    }

    public Boolean getDelBlckSecSResTOTP() {
        return delBlckSecSResTOTP;
    }

    public void setDelBlckSecSResTOTP(Boolean delBlckSecSResTOTP) {
        this.delBlckSecSResTOTP = delBlckSecSResTOTP;
    }

    public Boolean getEnableUserContngnt() {
        return enableUserContngnt;
    }

    public void setEnableUserContngnt(Boolean enableUserContngnt) {
        this.enableUserContngnt = enableUserContngnt;
    }

    public Boolean getEnblPrflChngHstry() {
        return enblPrflChngHstry;
    }

    public void setEnblPrflChngHstry(Boolean enblPrflChngHstry) {
        this.enblPrflChngHstry = enblPrflChngHstry;
    }

    /**
     * The status values are Integers stored as given; this class checks no set of valid codes.
     */
    public Integer getInitSecSignStatus() {
        return initSecSignStatus;
    }

    public void setInitSecSignStatus(Integer initSecSignStatus) {
        this.initSecSignStatus = initSecSignStatus;
    }

    public Integer getInitUserStatus() {
        return initUserStatus;
    }

    public void setInitUserStatus(Integer initUserStatus) {
        this.initUserStatus = initUserStatus;
    }

    /**
     * Returned as stored; the string is not parsed or validated as a URL here.
     */
    public String getTosUrl() {
        return tosUrl;
    }

    public void setTosUrl(String tosUrl) {
        this.tosUrl = tosUrl;
    }
}
