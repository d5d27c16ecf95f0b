package welroren.secpki.bo;

import org.jetbrains.annotations.Nullable;

import seltato.Entity;
import seltato.LookupException;

/**
 * 
 * <h2>Database table/BO SMTPCHECKCONFIG:</h2>
 *
 * Contains the config of the SMTP check for an org.<br /> 
 *
 * <b>Fields:</b>
 * 
 * <ul>
 *   <li><b>orgId</b></li>
 *   <li><b>port</b></li>
 *   <li><b>suffix</b></li>
 *   <li><b>bindAddress</b></li>
 *   <li><b>listenBacklog</b></li>
 *   <li><b>smtpDomain</b></li>
 *   <li><b>sendToPort</b></li>
 *   <li><b>sendToAddress</b></li>
 *   <li><b>sendToAuthUsername</b></li>
 *   <li><b>sendToAuthPassword</b></li>
 *   <li><b>sendToTls</b></li>
 *   <li><b>okSubject</b></li>
 *   <li><b>okRecipient</b></li>
 *   <li><b>invalidReject</b></li>
 *   <li><b>invalidSubject</b></li>
 *   <li><b>invalidRecipient</b></li>
 *   <li><b>nosigReject</b></li>
 *   <li><b>nosigSubject</b></li>
 *   <li><b>nosigRecipient</b></li>
 *   <li><b>checkSignedMail</b></li>
 *   <li><b>harvestPubKey</b></li>
 * </ul>
 * 
 */
public class SmtpCheckConfig extends Entity {
    /**
     * Public defaults for callers. check() never applies them, so a required Boolean left null
     * still fails.
     */
    public static final Boolean DEFAULT_ENABLED = true;
    public static final Boolean DEFAULT_ACTIVE = true;

    /**
     * Streams written with a different serialVersionUID fail to deserialize, so keep this value in
     * step with the serialized form.
     */
    private static final long serialVersionUID = 20250429001L;

    /**
     * defAttributes() returns these keys as written. Their spelling differs from some field names,
     * for example "bindaddress" for bindAddress, and renaming a field leaves its key unchanged.
     */
    private static final String[] attributeNames = {
        "orgId", 
        "port", 
        "suffix", 
        "bindaddress", 
        "listenbacklog", 
        "smtpDomain", 
        "sendtoPort", 
        "sendtoAddress", 
        "sendtoAuthUsername", 
        "sendtoAuthPassword", 
        "sendToOidcIdProvId", 
        "sendtoTls", 
        "sendtoStartTls",
        "sendtoPlaintext",
        "okSubject", 
        "okRecipient", 
        "invalidReject", 
        "invalidRecipient",
        "nosigReject", 
        "nosigSubject", 
        "nosigRecipient",
        "invalidSubject",
        "checkSignedMail",
        "harvestPubKey", 
        "dateCreated", 
        "dateChanged",
        "createdBy", 
        "modifiedBy"
    };

    private Long orgId;
    private Integer port;
    private String suffix;
    private String bindAddress;
    private Integer listenBacklog;
    private String smtpDomain;
    private Integer sendtoPort;
    private String sendtoAddress;
    private String sendtoAuthUsername;
    private String sendtoAuthPassword;
    @Nullable private Long sendToOidcIdProvId;
    private Boolean sendtoTls;
    @Nullable private Boolean sendtoStartTls;
    @Nullable private Boolean sendtoPlaintext;
    private String okSubject;
    private String okRecipient;
    private Boolean invalidReject;
    private String invalidSubject;
    private String invalidRecipient;
    private Boolean nosigReject;
    private String nosigSubject;
    private String nosigRecipient;
    private Boolean checkSignedMail;
    private Boolean harvestPubKey;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Required: orgId, port, sendtoTls, invalidReject, nosigReject, checkSignedMail and
     * harvestPubKey. Strings are capped at 255. listenBacklog, sendtoPort, sendtoStartTls and
     * sendtoPlaintext are not checked.
     */
    @Override
    public void check() throws LookupException {
        super.check();
        checkRequired("orgId", getOrgId());
        // port must be non-null, but its range is not checked, so any Integer passes. sendtoPort
        // is not required at all.
        checkRequired("port", getPort());
        checkMaxLength("suffix", getSuffix(), 255);
        checkMaxLength("bindAddress", getBindAddress(), 255);
        checkMaxLength("smtpDomain", getSmtpDomain(), 255);
        checkMaxLength("sendtoAddress", getSendtoAddress(), 255);
        checkMaxLength("sendtoAuthUsername", getSendtoAuthUsername(), 255);
        checkMaxLength("sendtoAuthPassword", getSendtoAuthPassword(), 255);
        // A null sendtoTls fails here even when sendtoStartTls or sendtoPlaintext is set.
        checkRequired("sendtoTls", getSendtoTls());
        checkMaxLength("okSubject", getOkSubject(), 255);
        checkMaxLength("okRecipient", getOkRecipient(), 255);
        // The reject flags are required. Their subject and recipient strings are only
        // length-limited.
        checkRequired("invalidReject", getInvalidReject());
        checkMaxLength("invalidSubject", getInvalidSubject(), 255);
        checkMaxLength("invalidRecipient", getInvalidRecipient(), 255);
        checkRequired("nosigReject", getNosigReject());
        checkMaxLength("nosigSubject", getNosigSubject(), 255);
        checkMaxLength("nosigRecipient", getNosigRecipient(), 255);
        // Both flags must be set explicitly. DEFAULT_ENABLED is not substituted for null.
        checkRequired("checkSignedMail", getCheckSignedMail());
        checkRequired("harvestPubKey", getHarvestPubKey());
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
     * @param port the port to set
     */
    public void setPort(Integer port) {
        // No range check is made, so 0, negative or over 65535 values are stored and pass check().
        this.port = port;
    }

    /**
     * @return the suffix
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * @param suffix the suffix to set
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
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
     * @return the listenBacklog
     */
    public Integer getListenBacklog() {
        return listenBacklog;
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
     * @return the sendtoPort
     */
    public Integer getSendtoPort() {
        return sendtoPort;
    }

    /**
     * @param sendtoPort the sendtoPort to set
     */
    public void setSendtoPort(Integer sendtoPort) {
        this.sendtoPort = sendtoPort;
    }

    /**
     * @return the sendtoAddress
     */
    public String getSendtoAddress() {
        return sendtoAddress;
    }

    /**
     * @param sendtoAddress the sendtoAddress to set
     */
    public void setSendtoAddress(String sendtoAddress) {
        this.sendtoAddress = sendtoAddress;
    }

    /**
     * @return the sendtoAuthUsername
     */
    public String getSendtoAuthUsername() {
        return sendtoAuthUsername;
    }

    /**
     * @param sendtoAuthUsername the sendtoAuthUsername to set
     */
    public void setSendtoAuthUsername(String sendtoAuthUsername) {
        this.sendtoAuthUsername = sendtoAuthUsername;
    }

    /**
     * @return the sendtoAuthPassword
     */
    public String getSendtoAuthPassword() {
        return sendtoAuthPassword;
    }

    /**
     * @param sendtoAuthPassword the sendtoAuthPassword to set
     */
    public void setSendtoAuthPassword(String sendtoAuthPassword) {
        this.sendtoAuthPassword = sendtoAuthPassword;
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
     * @return the sendtoTls
     */
    public Boolean getSendtoTls() {
        return sendtoTls;
    }

    /**
     * @param sendtoTls the sendtoTls to set
     */
    public void setSendtoTls(Boolean sendtoTls) {
        this.sendtoTls = sendtoTls;
    }
    
    /**
     * @param sendtoStartTls set the aimed TLS negotiation
     */
    public void setSendtoStartTls(@Nullable Boolean sendtoStartTls) {
        // null is accepted here and by check().
        this.sendtoStartTls = sendtoStartTls;
    }

    public Boolean getSendtoStartTls() {
        return sendtoStartTls;
    }

    /**
     * @param sendtoPlaintext set the allow of a plaintext fallback
     */
    public void setSendtoPlaintext(@Nullable Boolean sendtoPlaintext) {
        // null is accepted here and by check().
        this.sendtoPlaintext = sendtoPlaintext;
    }

    public Boolean getSendtoPlaintext() {
        return sendtoPlaintext;
    }

    /**
     * @return the okSubject
     */
    public String getOkSubject() {
        return okSubject;
    }

    /**
     * @param okSubject the okSubject to set
     */
    public void setOkSubject(String okSubject) {
        this.okSubject = okSubject;
    }

    /**
     * @return the okRecipient
     */
    public String getOkRecipient() {
        return okRecipient;
    }

    /**
     * @param okRecipient the okRecipient to set
     */
    public void setOkRecipient(String okRecipient) {
        this.okRecipient = okRecipient;
    }

    /**
     * @return the invalidReject
     */
    public Boolean getInvalidReject() {
        return invalidReject;
    }

    /**
     * @param invalidReject the invalidReject to set
     */
    public void setInvalidReject(Boolean invalidReject) {
        this.invalidReject = invalidReject;
    }

    /**
     * @return the invalidSubject
     */
    public String getInvalidSubject() {
        return invalidSubject;
    }

    /**
     * @param invalidSubject the invalidSubject to set
     */
    public void setInvalidSubject(String invalidSubject) {
        this.invalidSubject = invalidSubject;
    }
    
    /**
     * @return the invalidRecipient
     */
    public String getInvalidRecipient() {
        return invalidRecipient;
    }

    /**
     * @param invalidRecipient the invalidRecipient to set
     */
    public void setInvalidRecipient(String invalidRecipient) {
        this.invalidRecipient = invalidRecipient;
    }

    /**
     * @return the nosigReject
     */
    public Boolean getNosigReject() {
        return nosigReject;
    }

    /**
     * @param nosigReject the nosigReject to set
     */
    public void setNosigReject(Boolean nosigReject) {
        this.nosigReject = nosigReject;
    }

    /**
     * @return the nosigSubject
     */
    public String getNosigSubject() {
        return nosigSubject;
    }

    /**
     * @param nosigSubject the nosigSubject to set
     */
    public void setNosigSubject(String nosigSubject) {
        this.nosigSubject = nosigSubject;
    }
    
    /**
     * @return the nosigRecipient
     */
    public String getNosigRecipient() {
        return nosigRecipient;
    }

    /**
     * @param nosigRecipient the nosigRecipient to set
     */
    public void setNosigRecipient(String nosigRecipient) {
        this.nosigRecipient = nosigRecipient;
    }

    /**
     * @return the checkSignedMail
     */
    public Boolean getCheckSignedMail() {
        return checkSignedMail;
    }

    /**
     * @param checkSignedMail the checkSignedMail to set
     */
    public void setCheckSignedMail(Boolean checkSignedMail) {
        this.checkSignedMail = checkSignedMail;
    }

    /**
     * @return the harvestPubKey
     */
    public Boolean getHarvestPubKey() {
        return harvestPubKey;
    }

    /**
     * @param harvestPubKey the harvestPubKey to set
     */
    public void setHarvestPubKey(Boolean harvestPubKey) {
        this.harvestPubKey = harvestPubKey;
    }

}
