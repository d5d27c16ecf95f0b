/*
 * Signature-check settings exchanged with the REST interface and converted to and from a stored
 * SmtpCheckConfig. fromConfig copies every config value it reads into a field with a different
 * name, and toConfig writes only part of them back. Fields that fromConfig does not set keep their
 * initial defaults: lastRun, validOnly, trustedOnly, whitelist and allowedSmtpClients. String
 * getters pass their value through StringUtils.normalize, while toConfig reads the raw fields, so
 * the two can hand out different text for the same setting.
 */
package seltato;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpCheckConfig;

public class CheckSettings extends TransferObject {

    private static final long serialVersionUID = 20250428001L;

    private Long id;

    /**
     * Starts from the ServerOptions unset value for the port, so an object never filled from a
     * config reports that value until setMode is called.
     */
    private Integer mode = ServerOptions.SIGCHECK_PORT_UNSET;

    /**
     * A single comma-separated string. toConfig stores it unchanged as the config suffix, and it
     * is not split here.
     */
    private String fileFilter = ".pkcs7, -signed.pdf";

    private String folder;

    private Integer maxFiles = ServerOptions.SIGCHECK_LISTEN_BACKLOG_DEFAULT;

    /**
     * Starts as an empty string, whereas folder, sender, recipient and subject start as null.
     */
    private String excludes = "";

    private Integer limit = ServerOptions.SIGCHECK_SENDTO_PORT_DEFAULT;

    private String sender;

    private String recipient;

    private String subject;

    private Long lastRun;

    /**
     * The Boolean fields start from ServerOptions or SmtpCheckConfig constants, but their setters
     * and fromConfig accept null. A caller that unboxes a getter result must therefore handle
     * null.
     */
    private Boolean checkSignature = ServerOptions.SIGCHECK_CHECK_SIGNATURE_DEFAULT;

    @Nullable
    private Boolean validOnly;

    @Nullable
    private Boolean trustedOnly;

    private String okLabel = "[Sig OK]";

    private String okDescription;

    private Boolean markValid = ServerOptions.SIGCHECK_MARK_VALID_DEFAULT;

    private String invalidLabel = "[Sig INVALID]";

    private String invalidDescription;

    private Boolean markInvalid = ServerOptions.SIGCHECK_MARK_INVALID_DEFAULT;

    private String noSigLabel = "[NO Sig]";

    private String noSigDescription;

    private Boolean deleteAfter = SmtpCheckConfig.DEFAULT_ENABLED;

    private Boolean archive = SmtpCheckConfig.DEFAULT_ACTIVE;

    /**
     * Collections.emptyList is immutable. Adding to the list returned by getWhitelist on a fresh
     * object throws UnsupportedOperationException, so callers supply a new list through
     * setWhitelist instead.
     */
    private List<String> whitelist = Collections.emptyList();

    private List<String> allowedSmtpClients = Collections.emptyList();

    /**
     * The settings of a stored configuration; the reverse of {@link #toConfig()}. The send-to
     * address, user and password of the next mail server become sender, recipient and subject,
     * the recipients of the three results become their descriptions, the bind address the folder.
     */
    public static CheckSettings fromConfig(final SmtpCheckConfig config) {
        // The new object starts with the field defaults above, and each assignment below
        // overwrites one of them. A null value from the config therefore replaces a non-null
        // default.
        final CheckSettings settings = new CheckSettings();
        settings.id = config.getOrgId();
        settings.mode = config.getPort();
        settings.fileFilter = config.getSuffix();
        settings.folder = config.getBindAddress();
        settings.maxFiles = config.getListenBacklog();
        settings.excludes = config.getSmtpDomain();
        settings.limit = config.getSendtoPort();
        settings.sender = config.getSendtoAddress();
        settings.recipient = config.getSendtoAuthUsername();
        settings.subject = config.getSendtoAuthPassword();
        settings.checkSignature = config.getSendtoTls();
        settings.okLabel = config.getOkSubject();
        settings.okDescription = config.getOkRecipient();
        settings.markValid = config.getInvalidReject();
        settings.invalidLabel = config.getInvalidSubject();
        settings.invalidDescription = config.getInvalidRecipient();
        settings.markInvalid = config.getNosigReject();
        settings.noSigLabel = config.getNosigSubject();
        settings.noSigDescription = config.getNosigRecipient();
        settings.deleteAfter = config.getCheckSignedMail();
        settings.archive = config.getHarvestPubKey();
        return settings;
    }

    /**
     * The config built here never receives the org id, folder, sender, recipient, subject, the
     * three descriptions or the client lists. For example, an object read with fromConfig and
     * written back loses its bind address and send-to address unless the caller copies them over
     * separately.
     */
    public SmtpCheckConfig toConfig() {
        final SmtpCheckConfig config = new SmtpCheckConfig();
        config.setPort(this.mode);
        config.setSuffix(this.fileFilter);
        config.setListenBacklog(this.maxFiles);
        config.setSmtpDomain(this.excludes);
        config.setSendtoPort(this.limit);
        config.setSendtoTls(this.checkSignature);
        config.setOkSubject(this.okLabel);
        config.setInvalidReject(this.markValid);
        config.setInvalidSubject(this.invalidLabel);
        config.setNosigReject(this.markInvalid);
        config.setNosigSubject(this.noSigLabel);
        config.setCheckSignedMail(this.deleteAfter);
        config.setHarvestPubKey(this.archive);
        return config;
    }

    public Long getId() {
        return this.id;
    }

    public Integer getMode() {
        return this.mode;
    }

    public String getFileFilter() {
        // The stored field stays untouched; only the returned value is normalized.
        return StringUtils.normalize(this.fileFilter);
    }

    public String getFolder() {
        return StringUtils.normalize(this.folder);
    }

    public Integer getMaxFiles() {
        return this.maxFiles;
    }

    public String getExcludes() {
        return StringUtils.normalize(this.excludes);
    }

    public Integer getLimit() {
        return this.limit;
    }

    public String getSender() {
        return StringUtils.normalize(this.sender);
    }

    public String getRecipient() {
        return StringUtils.normalize(this.recipient);
    }

    public String getSubject() {
        return StringUtils.normalize(this.subject);
    }

    public Long getLastRun() {
        return this.lastRun;
    }

    /**
     * Returns the wrapper as stored, which may be null after setCheckSignature(null) or after
     * fromConfig with a null TLS flag.
     */
    public Boolean isCheckSignature() {
        return this.checkSignature;
    }

    @Nullable
    public Boolean getValidOnly() {
        return this.validOnly;
    }

    @Nullable
    public Boolean getTrustedOnly() {
        return this.trustedOnly;
    }

    public String getOkLabel() {
        return StringUtils.normalize(this.okLabel);
    }

    public String getOkDescription() {
        return StringUtils.normalize(this.okDescription);
    }

    public Boolean isMarkValid() {
        return this.markValid;
    }

    public String getInvalidLabel() {
        return StringUtils.normalize(this.invalidLabel);
    }

    public String getInvalidDescription() {
        return StringUtils.normalize(this.invalidDescription);
    }

    public Boolean isMarkInvalid() {
        return this.markInvalid;
    }

    public String getNoSigLabel() {
        return StringUtils.normalize(this.noSigLabel);
    }

    public String getNoSigDescription() {
        return StringUtils.normalize(this.noSigDescription);
    }

    public Boolean isDeleteAfter() {
        return this.deleteAfter;
    }

    public Boolean isArchive() {
        return this.archive;
    }

    /**
     * The values that toConfig passes on, as the REST interface posts them (see TransferObject#fromMap).
     */
    public void setMode(final Integer mode) {
        this.mode = mode;
    }

    public void setFileFilter(final String fileFilter) {
        this.fileFilter = fileFilter;
    }

    public void setMaxFiles(final Integer maxFiles) {
        this.maxFiles = maxFiles;
    }

    public void setExcludes(final String excludes) {
        this.excludes = excludes;
    }

    public void setLimit(final Integer limit) {
        this.limit = limit;
    }

    public void setCheckSignature(final Boolean checkSignature) {
        this.checkSignature = checkSignature;
    }

    public void setOkLabel(final String okLabel) {
        this.okLabel = okLabel;
    }

    public void setMarkValid(final Boolean markValid) {
        this.markValid = markValid;
    }

    public void setInvalidLabel(final String invalidLabel) {
        this.invalidLabel = invalidLabel;
    }

    public void setMarkInvalid(final Boolean markInvalid) {
        this.markInvalid = markInvalid;
    }

    public void setNoSigLabel(final String noSigLabel) {
        this.noSigLabel = noSigLabel;
    }

    public void setDeleteAfter(final Boolean deleteAfter) {
        this.deleteAfter = deleteAfter;
    }

    public void setArchive(final Boolean archive) {
        this.archive = archive;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getWhitelist() {
        return this.whitelist;
    }

    public void setWhitelist(final List<String> senders) {
        this.whitelist = senders;
    }

    /**
     * The addresses or host names of the SMTP clients allowed to deliver to the gateway.
     */
    public List<String> getAllowedSmtpClients() {
        return this.allowedSmtpClients;
    }

    public void setAllowedSmtpClients(final List<String> clients) {
        this.allowedSmtpClients = clients;
    }
}
