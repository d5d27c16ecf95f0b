package welroren.secpki.bo;

import org.jetbrains.annotations.Nullable;

import seltato.Entity;
import seltato.LookupException;

/**
 * 
 * <h2>Database table/BO SMTPSIGNCONFIG:</h2>
 *
 * Contains the config of the SMTP signature/timestamp for an org.<br /> 
 *
 * <b>Fields:</b>
 * 
 * <ul>
 *   <li><b>orgId</b></li>
 *   <li><b>port</b></li>
 *   <li><b>bindAddress</b></li>
 *   <li><b>listenBacklog</b></li>
 *   <li><b>smtpDomain</b></li>
 *   <li><b>sendToPort</b></li>
 *   <li><b>sendToAddress</b></li>
 *   <li><b>sendToAuthUsername</b></li>
 *   <li><b>sendToAuthPassword</b></li>
 *   <li><b>sendToOidcIdProvId</b></li>
 *   <li><b>sendToTls</b></li>
 *   <li><b>sendToStartTls</b></li>
 *   <li><b>sendToPlaintext</b></li>
 *   <li><b>copyAllToDebugDir</b></li>
 *   <li><b>copyUsigToDebugDir</b></li>
 *   <li><b>copyErrToDebugDir</b></li>
 *   <li><b>errormsgSender</b></li>
 *   <li><b>sign</b></li>
 *   <li><b>sendReport</b></li>
 *   <li><b>archiveSignedMails</b></li>
 *   <li><b>keepFileRecordDir</b></li>
 *   <li><b>fileRecordDailyDir</b></li>
 *   <li><b>filenameHeaderName</b></li>
 *   <li><b>maxRetry</b></li>
 *   <li><b>retryMaxWaittime</b></li>
 *   <li><b>warnmailThreshold</b></li>
 *   <li><b>adminmailThreshold</b></li>
 *   <li><b>useOversigTsServer</b></li>
 *   <li><b>logpartdetails</b></li>
 * </ul>
 * 
 */
public class SmtpSignConfig extends Entity {
    /**
     * Public default for callers. check() never applies it, so a required Boolean left null still
     * fails.
     */
    public static final Boolean DEFAULT_DISABLED = false;

    /**
     * Streams written with a different serialVersionUID fail to deserialize, so keep this value in
     * step with the serialized form.
     */
    private static final long serialVersionUID = 20250429001L;

    /**
     * defAttributes() returns this array as written. Spelling such as "archivesignedmails" or
     * "logpartdetails" differs from the field names, and renaming a field leaves its key
     * unchanged.
     */
    private static final String[] attributeNames = {
        "orgId", 
        "port", 
        "bindAddress", 
        "listenbacklog", 
        "smtpDomain", 
        "sendToPort", 
        "sendToAddress", 
        "sendToAuthUsername", 
        "sendToAuthPassword", 
        "sendToOidcIdProvId", 
        "sendToTls", 
        "sendToStartTls",
        "sendToPlaintext",
        "copyAllToDebugDir", 
        "copyUsigToDebugDir", 
        "copyErrToDebugDir", 
        "errormsgSender", 
        "sign", 
        "sendReport",
        "archivesignedmails",
        "keepFileRecordDir",
        "fileRecordDailyDir",
        "filenameheadername", 
        "maxRetry", 
        "retryMaxWaittime",
        "warnmailThreshold",
        "adminmailThreshold",
        "dateCreated", 
        "dateChanged",
        "createdBy", 
        "modifiedBy",
        "useOversigTsServer",
        "logpartdetails"
    };

    private Long orgId;
    /**
     * check() does not require port here, unlike SmtpCheckConfig and SmtpInboxConfig.
     */
    private Integer port;
    private String bindAddress;
    private Integer listenBacklog;
    private String smtpDomain;
    private Integer sendToPort;
    private String sendToAddress;
    private String sendToAuthUsername;
    private String sendToAuthPassword;
    @Nullable private Long sendToOidcIdProvId;
    private Boolean sendToTls;
    @Nullable private Boolean sendToStartTls;
    @Nullable private Boolean sendToPlaintext;
    private Boolean copyAllToDebugDir;
    private Boolean copyUsigToDebugDir;
    private Boolean copyErrToDebugDir;
    private String errormsgSender;
    private Boolean sign;
    private Boolean sendReport;
    private Boolean archiveSignedMails;
    private String keepFileRecordDir;
    private Boolean fileRecordDailyDir;
    private String filenameHeaderName;
    private Integer maxRetry;
    private Integer retryMaxWaitTime;
    private Integer warnmailThreshold;
    private Integer adminmailThreshold;
    private Boolean useOversigTsServer; 
    private Boolean logPartDetails; 

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Required: orgId, the debug-copy, sign, report, archive and daily-dir flags, the four retry
     * and threshold numbers, useOversigTsServer and logPartDetails. Seven strings are capped at
     * 255. port, listenBacklog, sendToPort, the TLS flags and keepFileRecordDir are not checked.
     */
    @Override
    public void check() throws LookupException {
        // super.check() runs first, so its failures are reported before the field rules below.
        super.check();
        checkRequired("orgId", getOrgId());
        checkMaxLength("bindaddress", getBindAddress(), 255);
        checkMaxLength("smtpDomain", getSmtpDomain(), 255);
        checkMaxLength("sendToAddress", getSendToAddress(), 255);
        checkMaxLength("sendToAuthUsername", getSendToAuthUsername(), 255);
        // The password gets the same 255 limit as the other strings and no other rule.
        checkMaxLength("sendToAuthPassword", getSendToAuthPassword(), 255);
        checkMaxLength("errormsgsender", getErrormsgSender(), 255);
        checkMaxLength("filenameheadername", getFilenameHeaderName(), 255);
        checkRequired("copyAllToDebugDir", getCopyAllToDebugDir());
        checkRequired("copyUsigToDebugDir", getCopyUsigToDebugDir());
        checkRequired("copyErrToDebugDir", getCopyErrToDebugDir());
        checkRequired("sign", getSign());
        checkRequired("sendReport", getSendReport());
        checkRequired("archiveSignedMails", getArchiveSignedMails());
        checkRequired("fileRecordDailyDir", getFileRecordDailyDir());
        // These four must be non-null, but no range is checked, so 0 or negative values pass.
        checkRequired("maxRetry", getMaxRetry());
        checkRequired("retryMaxWaitTime", getRetryMaxWaitTime());
        checkRequired("warnmailThreshold", getWarnmailThreshold());
        checkRequired("adminmailThreshold", getAdminmailThreshold());
        // These two must be set explicitly. An entity built without them fails check().
        checkRequired("useOversigTsServer", getUseOversigTsServer());
        checkRequired("logPartDetails", getLogPartDetails());
    }

    /**
     * @return the orgId
     */
    public Long getOrgId() {
        return orgId;
    }

    /**
     * @param orgId the orgId to set
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * @return the port
     */
    public Integer getPort() {
        return port;
    }

    /**
     * @return the listenBacklog
     */
    public Integer getListenBacklog() {
        return listenBacklog;
    }

    /**
     * @return the sendToTls
     */
    public Boolean getSendToTls() {
        return sendToTls;
    }

    /**
     * @param port the port to set
     */
    public void setPort(Integer port) {
        // No range check is made, and a null port passes check() in this class.
        this.port = port;
    }

    /**
     * @return the bindaddress
     */
    public String getBindAddress() {
        return bindAddress;
    }

    /**
     * @param bindaddress the bindaddress to set
     */
    public void setBindAddress(String bindaddress) {
        this.bindAddress = bindaddress;
    }

    /**
     * @param listenbacklog the listenbacklog to set
     */
    public void setListenBacklog(Integer listenbacklog) {
        // listenBacklog is not validated by check(), so null or any Integer is kept as given.
        this.listenBacklog = listenbacklog;
    }

    /**
     * @return the smtpDomain
     */
    public String getSmtpDomain() {
        return smtpDomain;
    }

    /**
     * @param smtpDomain the smtpDomain to set
     */
    public void setSmtpDomain(String smtpDomain) {
        this.smtpDomain = smtpDomain;
    }

    /**
     * @return the sendToPort
     */
    public Integer getSendToPort() {
        return sendToPort;
    }

    /**
     * @param sendToPort the sendToPort to set
     */
    public void setSendToPort(Integer sendToPort) {
        this.sendToPort = sendToPort;
    }

    /**
     * @return the sendToAddress
     */
    public String getSendToAddress() {
        return sendToAddress;
    }

    /**
     * @param sendToAddress the sendToAddress to set
     */
    public void setSendToAddress(String sendToAddress) {
        this.sendToAddress = sendToAddress;
    }

    /**
     * @return the sendToAuthUsername
     */
    public String getSendToAuthUsername() {
        return sendToAuthUsername;
    }

    /**
     * @param sendToAuthUsername the sendToAuthUsername to set
     */
    public void setSendToAuthUsername(String sendToAuthUsername) {
        this.sendToAuthUsername = sendToAuthUsername;
    }

    /**
     * @return the sendToAuthPassword
     */
    public String getSendToAuthPassword() {
        return sendToAuthPassword;
    }

    /**
     * @param sendToAuthPassword the sendToAuthPassword to set
     */
    public void setSendToAuthPassword(String sendToAuthPassword) {
        this.sendToAuthPassword = sendToAuthPassword;
    }

    /**
     * @return the sendToOidcIdProvId
     */
    public Long getSendToOidcIdProvId() {
        return sendToOidcIdProvId;
    }

    /**
     * @param sendToOidcIdProvId the sendToOidcIdProvId to set
     */
    public void setSendToOidcIdProvId(@Nullable Long sendToOidcIdProvId) {
        this.sendToOidcIdProvId = sendToOidcIdProvId;
    }

    /**
     * @param sendToTls the sendToTls to set
     */
    public void setSendToTls(Boolean sendToTls) {
        // null is accepted, because check() does not require sendToTls.
        this.sendToTls = sendToTls;
    }

    /**
     * @param sendToStartTls set the aimed TLS negotiation
     */
    public void setSendToStartTls(@Nullable Boolean sendToStartTls) {
        this.sendToStartTls = sendToStartTls;
    }

    public Boolean getSendToStartTls() {
        return sendToStartTls;
    }

    /**
     * @param sendToPlaintext set the allow of a plaintext fallback
     */
    public void setSendToPlaintext(@Nullable Boolean sendToPlaintext) {
        this.sendToPlaintext = sendToPlaintext;
    }

    public Boolean getSendToPlaintext() {
        return sendToPlaintext;
    }

    /**
     * @return the copyAllToDebugDir
     */
    public Boolean getCopyAllToDebugDir() {
        return copyAllToDebugDir;
    }

    /**
     * @param copyAllToDebugDir the copyAllToDebugDir to set
     */
    public void setCopyAllToDebugDir(Boolean copyAllToDebugDir) {
        this.copyAllToDebugDir = copyAllToDebugDir;
    }

    /**
     * @return the copyUsigToDebugDir
     */
    public Boolean getCopyUsigToDebugDir() {
        return copyUsigToDebugDir;
    }

    /**
     * @param copyUsigToDebugDir the copyUsigToDebugDir to set
     */
    public void setCopyUsigToDebugDir(Boolean copyUsigToDebugDir) {
        this.copyUsigToDebugDir = copyUsigToDebugDir;
    }

    /**
     * @return the copyErrToDebugDir
     */
    public Boolean getCopyErrToDebugDir() {
        return copyErrToDebugDir;
    }

    /**
     * @param copyErrToDebugDir the copyErrToDebugDir to set
     */
    public void setCopyErrToDebugDir(Boolean copyErrToDebugDir) {
        this.copyErrToDebugDir = copyErrToDebugDir;
    }

    /**
     * @return the errormsgSender
     */
    public String getErrormsgSender() {
        return errormsgSender;
    }

    /**
     * @param errormsgSender the errormsgSender to set
     */
    public void setErrormsgSender(String errormsgSender) {
        this.errormsgSender = errormsgSender;
    }

    /**
     * @return the sign
     */
    public Boolean getSign() {
        return sign;
    }

    /**
     * @param sign the sign to set
     */
    public void setSign(Boolean sign) {
        this.sign = sign;
    }

    /**
     * @return the sendReport
     */
    public Boolean getSendReport() {
        return sendReport;
    }

    /**
     * @param sendReport the sendReport to set
     */
    public void setSendReport(Boolean sendReport) {
        this.sendReport = sendReport;
    }

    /**
     * @return the archiveSignedMails
     */
    public Boolean getArchiveSignedMails() {
        return archiveSignedMails;
    }

    /**
     * @param archiveSignedMails the archiveSignedMails to set
     */
    public void setArchiveSignedMails(Boolean archiveSignedMails) {
        this.archiveSignedMails = archiveSignedMails;
    }

    /**
     * @param keepFileRecordDir the keepFileRecordDir to set
     */
    public void setKeepFileRecordDir(String keepFileRecordDir) {
        // keepFileRecordDir has no length limit in check(), unlike the other strings.
        this.keepFileRecordDir = keepFileRecordDir;
    }

    public String getKeepFileRecordDir() {
        return keepFileRecordDir;
    }

    /**
     * @return the fileRecordDailyDir
     */
    public Boolean getFileRecordDailyDir() {
        return fileRecordDailyDir;
    }

    /**
     * @param fileRecordDailyDir the fileRecordDailyDir to set
     */
    public void setFileRecordDailyDir(Boolean fileRecordDailyDir) {
        // Required by check(). A null value fails even when keepFileRecordDir is empty.
        this.fileRecordDailyDir = fileRecordDailyDir;
    }

    /**
     * @return the filenameHeaderName
     */
    public String getFilenameHeaderName() {
        return filenameHeaderName;
    }

    /**
     * @param filenameHeaderName the filenameHeaderName to set
     */
    public void setFilenameHeaderName(String filenameHeaderName) {
        this.filenameHeaderName = filenameHeaderName;
    }

    /**
     * @return the maxRetry
     */
    public Integer getMaxRetry() {
        return maxRetry;
    }

    /**
     * @param maxRetry the maxRetry to set
     */
    public void setMaxRetry(Integer maxRetry) {
        this.maxRetry = maxRetry;
    }

    /**
     * @return the retryMaxWaitTime
     */
    public Integer getRetryMaxWaitTime() {
        return retryMaxWaitTime;
    }

    /**
     * @param retryMaxWaitTime the retryMaxWaitTime to set
     */
    public void setRetryMaxWaitTime(Integer retryMaxWaitTime) {
        this.retryMaxWaitTime = retryMaxWaitTime;
    }

    /**
     * @return the warnmailThreshold
     */
    public Integer getWarnmailThreshold() {
        return warnmailThreshold;
    }

    /**
     * @param warnmailThreshold the warnmailThreshold to set
     */
    public void setWarnmailThreshold(Integer warnmailThreshold) {
        this.warnmailThreshold = warnmailThreshold;
    }

    /**
     * @return the adminmailThreshold
     */
    public Integer getAdminmailThreshold() {
        return adminmailThreshold;
    }

    /**
     * @param adminmailThreshold the adminmailThreshold to set
     */
    public void setAdminmailThreshold(Integer adminmailThreshold) {
        this.adminmailThreshold = adminmailThreshold;
    }

    /**
     * @return the useOversigTsServer
     */
    public Boolean getUseOversigTsServer() {
        return useOversigTsServer;
    }

    /**
     * @param useOversigTsServer the useOversigTsServer to set
     */
    public void setUseOversigTsServer(Boolean useOversigTsServer) {
        this.useOversigTsServer = useOversigTsServer;
    }

    /**
     * @return the logPartDetails
     */
    public Boolean getLogPartDetails() {
        return logPartDetails;
    }

    /**
     * @param logPartDetails the logPartDetails to set
     */
    public void setLogPartDetails(Boolean logPartDetails) {
        this.logPartDetails = logPartDetails;
    }
}
