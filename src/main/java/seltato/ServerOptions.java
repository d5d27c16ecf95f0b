package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLParameters;

import org.jetbrains.annotations.Nullable;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;
import welroren.http.TCPHostPort;
import welroren.mail.SmtpHostPort;

/**
 * Typed accessors over the server's PropertyUtil. Each getter reads its key on every call and uses
 * the default given in that call when the key is missing. getOauthHttpsCaCerts is the only method
 * that keeps a result. Values are not checked here except in the methods that throw.
 */
public class ServerOptions
        extends GeneralOptions
        implements SignUnitTag {
    public static final Integer MAIL_MIN_INTERVAL_DEFAULT = 0;
    public static final Boolean STARTUP_SEND_ADMIN_MAIL_DEFAULT = Boolean.TRUE;
    public static final Boolean MAIL_ADMIN_SENDER_ERROR_DEFAULT = Boolean.FALSE;
    public static final Integer OCSP_ERROR_MIN_INTERVAL_DEFAULT = 0;
    public static final Boolean UNUSED_MAIL_FLAG_DEFAULT = Boolean.FALSE;
    public static final Integer SMTP_PORT_DEFAULT = 25;
    /**
     * Returned by getSmtpPort when no port is configured. It is a value no real port can take, so
     * callers can compare against it.
     */
    public static final Integer SMTP_PORT_UNSET = -1;
    public static final Integer SMTP_LISTEN_BACKLOG_DEFAULT = 50;
    public static final Integer SMTP_SENDTO_PORT_DEFAULT = 25;

    /** The standard SMTP port. */
    public static final int DEFAULT_SMTP_PORT = 25;
    public static final Boolean SMTP_SENDTO_TLS_DEFAULT = Boolean.FALSE;
    /**
     * 60 * 60 = 3600.
     */
    public static final Integer SMTP_SENDTO_TIMEOUT_DEFAULT = 60 * 60;
    public static final Boolean COPY_ALL_MAILS_TO_DEBUG_DEFAULT = Boolean.FALSE;
    public static final Boolean COPY_UNSIGNED_MAILS_TO_DEBUG_DEFAULT = Boolean.FALSE;
    public static final Boolean COPY_ERROR_MAILS_TO_DEBUG_DEFAULT = Boolean.FALSE;
    public static final Boolean UNUSED_SMTP_FLAG_DEFAULT = Boolean.FALSE;
    public static final Boolean SMTP_SEND_REPORT_WITH_SIGNED_DEFAULT = Boolean.FALSE;
    public static final Boolean SMTP_ARCHIVE_SIGNED_DEFAULT = Boolean.FALSE;
    public static final Boolean SMTP_KEEP_FILE_DAILY_SUBDIR_DEFAULT = Boolean.FALSE;
    public static final Boolean SMTP_SIGN_INCLUDE_SIG_PDF_DEFAULT = Boolean.FALSE;
    public static final Integer SMTP_MAX_RETRY_DEFAULT = 11;
    public static final Integer SMTP_RETRY_MAX_WAIT_DEFAULT = 180;
    public static final Integer SMTP_RETRY_WARN_MAIL_THRESHOLD_DEFAULT = 0;
    public static final Integer SMTP_RETRY_ADMIN_WARN_MAIL_THRESHOLD_DEFAULT = 0;
    public static final Boolean SMTP_LOG_PART_DETAILS_DEFAULT = Boolean.FALSE;
    /**
     * Returned by getSmtpSigcheckPort when no port is configured.
     */
    public static final Integer SIGCHECK_PORT_UNSET = -1;
    public static final Integer SIGCHECK_LISTEN_BACKLOG_DEFAULT = 50;
    public static final Integer SIGCHECK_SENDTO_PORT_DEFAULT = 25;
    public static final Boolean SIGCHECK_SENDTO_TLS_DEFAULT = Boolean.FALSE;
    public static final Boolean SIGCHECK_INVALID_REJECT_DEFAULT = Boolean.FALSE;
    public static final Boolean SIGCHECK_NOSIG_REJECT_DEFAULT = Boolean.FALSE;
    /** Default of the sigcheck gateway's TLS to the next mail server (CheckSettings.checkSignature). */
    public static final Boolean SIGCHECK_CHECK_SIGNATURE_DEFAULT = SIGCHECK_SENDTO_TLS_DEFAULT;
    /** Default of rejecting mails with an invalid signature (CheckSettings.markValid). */
    public static final Boolean SIGCHECK_MARK_VALID_DEFAULT = SIGCHECK_INVALID_REJECT_DEFAULT;
    /** Default of rejecting mails without signature (CheckSettings.markInvalid). */
    public static final Boolean SIGCHECK_MARK_INVALID_DEFAULT = SIGCHECK_NOSIG_REJECT_DEFAULT;
    /**
     * Returned by getSmtpInboxPort when no port is configured.
     */
    public static final Integer INBOX_PORT_UNSET = -1;
    public static final Integer INBOX_LISTEN_BACKLOG_DEFAULT = 50;

    /**
     * Indexed key builders; for example, index 3 gives "secappserver.smtp.sign.divert.to.3.in".
     * The matching getters read through these builders, so a rename here changes what they read.
     */
    public static String divertToInputPropertyName(int idx) {
        return "secappserver.smtp.sign.divert.to." + idx + ".in";
    }

    public static String divertToOutputPropertyName(int idx) {
        return "secappserver.smtp.sign.divert.to." + idx + ".out";
    }

    public static String subjectReplaceInputPropertyName(int idx) {
        return "secappserver.smtp.sign.subject.replace." + idx + ".input";
    }

    public static String subjectReplaceOutputPropertyName(int idx) {
        return "secappserver.smtp.sign.subject.replace." + idx + ".output";
    }

    public static String smtpClientAllowedPropertyName(int idx) {
        return "secappserver.smtp.client.allowed." + idx;
    }

    public static String inboxClientAllowedPropertyName(int idx) {
        return "secappserver.smtp.inbox.client.allowed." + idx;
    }

    public static String sigcheckClientAllowedPropertyName(int idx) {
        return "secappserver.smtp.sigcheck.client.allowed." + idx;
    }

    public ServerOptions(PropertyUtil props) {
        super(props);
    }

    /** The SecPKI API settings (welroren.secappserver.N ...) of these properties. */
    public welroren.secpki.api.SecPkiApiOptions getSecPkiApiOptions() {
        return new welroren.secpki.api.SecPkiApiOptions(this.getProperties());
    }

    protected ServerOptions() {
    }

    public String getLicence() {
        return this.getProperties().getProperty("welroren.licence");
    }

    public boolean isTlsRequestClientAuth() {
        return isTrue("secappserver.tlsRequestClientAuth", true);
    }

    public int getSocketTimeout() {
        return this.getProperties().getPropertyInt("secappserver.sockettimeout", 300000);
    }

    public boolean isDevRandom() {
        return isTrue("secappserver.devrandom", false);
    }

    public boolean isDevUrandom() {
        return isTrue("secappserver.devurandom", true);
    }

    /**
     * Liefert den Dateinamen der Datei in der das Masterpassword steht.
     */
    public String getMasterPasswordFilename() {
        return this.getProperties().getProperty("secappserver.masterpassword.filename");
    }

    public boolean isMasterPasswordReadFromConsole() {
        return isTrue("secappserver.masterpassword.readfromconsole", false);
    }

    /**
     * Liefert den Name der LunaSA Partition.
     */
    public String getLunaPartitionLabel() {
        return this.getProperties().getProperty("secsignerapi.safenet.luna.partitionlabel");
    }

    /**
     * Liefert das Password des CO der mit der HSM Partition verbunden werden soll.
     */
    public String getLunaCryptoOfficerPassword() {
        return this.getProperties().getProperty("secsignerapi.safenet.luna.cryptoofficerpasswd");
    }

    /**
     * Liefert den Alias des Masterkeys.
     */
    public String getLunaMasterKeyAlias() {
        return this.getProperties().getProperty("secsignerapi.safenet.luna.masterkeyalias");
    }

    public String getUtimacoDevice() {
        return this.getProperties().getProperty("secsignerapi.utimaco.hsm.device");
    }

    public String getUtimacoUsername() {
        return this.getProperties().getProperty("secsignerapi.utimaco.hsm.username");
    }

    public String getUtimacoUserPassword() {
        return this.getProperties().getProperty("secsignerapi.utimaco.hsm.userpasswd");
    }

    public String getUtimacoMasterKeyAlias() {
        return this.getProperties().getProperty("secsignerapi.utimaco.hsm.masterkeyalias");
    }

    /**
     * This name must stay equal to the key read by getTlsAuthAsClientCert, which uses this method
     * directly.
     */
    public static String getTlsAuthAsClientCertPropertyName() {
        return "secappserver.tlsauthasclient.cert";
    }

    public String getTlsAuthAsClientCert() {
        return this.getProperties().getProperty(getTlsAuthAsClientCertPropertyName());
    }

    public String getTlsAuthAsClientPrivKey() {
        return this.getProperties().getProperty("secappserver.tlsauthasclient.privkey");
    }

    public String getTlsAuthAsClientPrivKeyPassword() {
        // The plain password wins over the decrypted "encrprivkeypasswd" value. The decryption
        // runs on every call anyway, because it is evaluated as the default argument.
        return this.getProperties().getProperty("secappserver.tlsauthasclient.privkeypasswd",
                PasswordUtil.decryptPassword(this.getProperties().getProperty("secappserver.tlsauthasclient.encrprivkeypasswd")));
    }

    /**
     * Example: sniIdx 1, certIdx 0 gives "secappserver.tls.server.1.certfilename.0".
     * getTlsServerCertFileName reads through this builder, so the two stay in step.
     */
    public static String tlsServerCertPropertyName(int sniIdx, int certIdx) {
        return "secappserver.tls.server." + sniIdx + ".certfilename." + certIdx;
    }

    /**
     * Finds the certificate file for one SNI server entry and certificate slot. Only sniIdx 0
     * falls back to the flat keys; any other sniIdx returns null when its own key is missing.
     * Example: sniIdx 0, certIdx 2 tries "secappserver.tls.server.0.certfilename.2", then
     * "secappserver.tlsServerCertFileName.2". With certIdx 0 the fallback key has no suffix at
     * all.
     */
    public String getTlsServerCertFileName(int sniIdx, int certIdx) {
        /*
         * falls der Alias nicht gefunden wird und es sich um den Default-Server und
         * Zertifikatsindex = 0 handelt,
         * wird mit secappserver.tlsServerCertFileName weitergemacht;
         * bei Certifikatsindex > 0 wird mit secappserver.tlsServerCertFileName.n weitergemacht
         */
        String certFileName = this.getProperties().getProperty(tlsServerCertPropertyName(sniIdx, certIdx));
        if (null == certFileName && sniIdx == 0) {
            if (certIdx == 0) {
                certFileName = this.getProperties().getProperty("secappserver.tlsServerCertFileName");
            } else {
                certFileName = this.getProperties().getProperty("secappserver.tlsServerCertFileName" + "." + certIdx);
            }
        }
        return (certFileName);
    }

    public String getTlsServerKeyFileName(int sniIdx) {
        /*
         * falls der Alias nicht gefunden wird und es sich um den Default-Server handelt,
         * wird mit secappserver.tlsServerKeyFileName weitergemacht
         */
        String keyFileName = this.getProperties()
                .getProperty("secappserver.tls.server." + sniIdx + ".keyfilename");
        if (null == keyFileName && sniIdx == 0) {
            keyFileName = this.getProperties()
                    .getProperty("secappserver.tlsServerKeyFileName");
        }
        return (keyFileName);
    }

    /**
     * Resolves the private key password for one SNI server in up to four steps, and the first
     * non-null result wins. The steps are: the plain per-server value, the decrypted
     * "encrprivkeypasswd" value, the decrypted "privkeyencrpasswd" value, and, for sniIdx 0 only,
     * the flat keys. Java evaluates arguments before the call, so each decryptPassword call runs
     * even when the plain value it stands behind is set.
     */
    public String getTlsServerKeyPassword(int sniIdx) {
        /*
         * falls der Alias nicht gefunden wird und es sich um den Default-Server handelt,
         * wird mit secappserver.tlsServerKeyPassword weitergemacht
         */
        String keyPassword = this.getProperties()
                .getProperty("secappserver.tls.server." + sniIdx + ".privkeypasswd",
                        PasswordUtil.decryptPassword(this.getProperties().getProperty("secappserver.tls.server." + sniIdx + ".encrprivkeypasswd")));
        // Reached only when neither the plain key nor the first encrypted spelling gave a value.
        // The plain key is read again as first choice, so the only thing this step adds is the
        // alternative encrypted spelling.
        if (null == keyPassword) {
            keyPassword = this.getProperties()
                    .getProperty("secappserver.tls.server." + sniIdx + ".privkeypasswd",
                            PasswordUtil.decryptPassword(this.getProperties().getProperty("secappserver.tls.server." + sniIdx + ".privkeyencrpasswd")));
        }
        // The flat keys apply only to the default server. Any other sniIdx stays null when its own
        // keys are missing.
        if (null == keyPassword && sniIdx == 0) {
            keyPassword = this.getProperties()
                    .getProperty("secappserver.tlsServerKeyPassword",
                            PasswordUtil.decryptPassword(this.getProperties().getProperty("secappserver.EncrTlsServerKeyPassword")));
        }
        return (keyPassword);
    }

    public boolean isTlsAuthAsClient() {
        return isTrue("secappserver.tls.authAsClient", false);
    }

    public int getTlsSessionResumePeriod() {
        return this.getProperties().getPropertyInt("secappserver.tlsSessionResumePeriod", 300);
    }

    /**
     * The TLS versions the server accepts, from {@link #getTlsMinVersionMinor()} to
     * {@link #getTlsMaxVersionMinor()}, as protocols; none (the platform's defaults) when not set.
     */
    public SSLParameters getTlsParameters() {
        return new SSLParameters(null,
                TlsSocket.selectProtocols(TlsSocket.PROTOCOLS, null, getTlsMinVersionMinor(), getTlsMaxVersionMinor()));
    }

    @Override
    public boolean isUseJdkUrlConnection() {
        return isUseJdkUrlConnection(false);
    }

    public String getUnauthenticatedRequests() {
        return this.getProperties().getProperty("secappserver.unauthentificatedrequests", "");
    }

    public boolean isSchedulerEnabled() {
        return isTrue("secappserver.scheduler", true);
    }

    public int getSchedulerStartMinimumDiffMillis() {
        return this.getProperties().getPropertyInt("secappserver.scheduler.startminimumdiffmillis", 5000);
    }

    public boolean isUseAllPcscReaders() {
        return isTrue("secsignerapi.useallpcscreaders", false);
    }

    public String getRemoteSigAccountName() {
        return this.getProperties().getProperty("secsignerapi.remotesig.accountname");
    }

    public String getRemoteSigPassword() {
        return this.getProperties().getProperty("secsignerapi.remotesig.password");
    }

    public String getRemoteSigOrgShortName() {
        return StringUtils.normalize(this.getProperties().getProperty("secsignerapi.remotesig.orgshortname"));
    }

    public int getWebServerPort() {
        return this.getProperties().getPropertyInt("secwebserver.port", -1);
    }

    public String getWebServerAddress() {
        return this.getProperties().getProperty("secwebserver.address");
    }

    public int getWebServerMaxCon() {
        return this.getProperties().getPropertyInt("secwebserver.maxcon", 100);
    }

    public int getWebServerNumberConnLog() {
        return this.getProperties().getPropertyInt("secwebserver.numberconnlog", 500);
    }

    public int getWebServerTlsPort() {
        return this.getProperties().getPropertyInt("secwebserver.tls.port", -1);
    }

    public String getWebServerTlsAddress() {
        return this.getProperties().getProperty("secwebserver.tls.address");
    }

    /**
     * Host and port that mobile clients use for the given org. A null id means the default org.
     * Only the default org may use the explicit hostport property. Every other org, and the
     * default org when that property is unset, takes host and port from its configured base URL.
     */
    public TCPHostPort getMobileHostPort(Long forYourId) throws MalformedURLException {
        // if no org id is given the default org will be used
        Long defaultOrgId = OrgDao.peekDefaultOrgId();
        Long useOrgId = (forYourId == null) ? defaultOrgId : forYourId;

        // if default org and if mobile hostport is set, use that value
        if (useOrgId.equals(defaultOrgId) && this.getProperties().getProperty("secsignidserver.mobile.hostport") != null) {
            String mobileHostPort = this.getProperties().getProperty("secsignidserver.mobile.hostport");

            // check if mobileHostPort starts with https://
            if (mobileHostPort.toLowerCase().startsWith("https://")) {
                throw new MalformedURLException("Property secsignidserver.mobile.hostport starts with 'https://'. " +
                        "The value should only be 'host:port' without a protocol. " +
                        "Please remove the 'https://' part before the host and restart the server.");
            }

            // Startup is refused while the property still holds the placeholder compared below, so
            // clients are never sent to that host.
            if (mobileHostPort.equals("id.public-domain-here.com:443")) {
                throw new MalformedURLException("Property secsignidserver.mobile.hostport is set to the default value of 'id.public-domain-here.com'. " +
                        "Please change it to the correct value and restart the server.");
            }

            return new TCPHostPort(mobileHostPort, 443, false);
        }

        // return host port of base url
        String baseUrl = OrgConfigDao.getBaseUrl(useOrgId);
        // check if baseUrl not empty and tell the administrator if its empty
        if (StringUtils.isEmpty(baseUrl))
            throw new MalformedURLException("The base URL is not configured for the Acme ID Server. Check properties.");

        // CrlUrl is used here only to split the base URL into host and port.
        CrlUrl crlUrl = new CrlUrl(baseUrl);
        return new TCPHostPort(crlUrl.getHost(), crlUrl.getPort());
    }

    /**
     * The address of the ID server for the given one: an absolute address as it is, a relative one
     * resolved against the base URL of the ID server (secsignidserver.baseurl), and a missing one
     * as that base URL.
     */
    public java.net.URI resolveUrl(@Nullable String url) {
        String baseUrl = this.getProperties().getProperty("secsignidserver.baseurl");
        if (StringUtils.isBlank(url)) {
            return java.net.URI.create(StringUtils.emptyIfNull(baseUrl).trim());
        }
        java.net.URI uri = java.net.URI.create(url.trim());
        if (uri.isAbsolute() || StringUtils.isBlank(baseUrl)) {
            return uri;
        }
        return java.net.URI.create(baseUrl.trim()).resolve(uri);
    }

    /**
     * Takes over the given settings in place of the present ones; every getter reads the new values.
     */
    public void replaceProperties(PropertyUtil settings) {
        Objects.requireNonNull(settings, "Cannot take over the settings. They are null.");
        PropertyUtil present = this.getProperties();
        synchronized (present) {
            present.clear();
            present.putAll(settings);
        }
    }

    public String getMobileAppIdentifier() {
        return this.getProperties().getProperty("secsignidserver.mobile.appidentifier", "com.acme.acmeid");
    }

    /**
     * Returns the base URL of the ID server as configured in secsignidserver.baseurl
     */
    @Deprecated
    public String getSecSignIdBaseUrl() {
        return this.getProperties().getProperty("secsignidserver.baseurl");
    }

    public int getSecSignIdServerPort() {
        return this.getProperties().getPropertyInt("secsignidserver.port", -1);
    }

    public String getSecSignIdServerBindAddress() {
        return this.getProperties().getProperty("secsignidserver.bind.address");
    }

    public boolean isSecSignIdServerTlsRequestClientAuth() {
        return isTrue("secsignidserver.tlsRequestClientAuth", false);
    }

    /**
     * 60 * 60 * 8 = 28800, which is eight hours when counted in seconds.
     */
    public int getSecSignIdServerSessionTimeout() {
        return this.getProperties().getPropertyInt("secsignidserver.sessiontimeout", 60 * 60 * 8);
    }

    public boolean isSecSignIdUsernameBlacklist() {
        return isTrue("secsignidserver.username.blacklist", false);
    }

    public boolean isRestClientReadXForwardedFor() {
        return isTrue("secsignidserver.rest.client.readxforwardedfor", false);
    }

    public boolean isJavaSerializedClientReadXForwardedFor() {
        return isTrue("secsignidserver.javaserialized.client.readxforwardedfor", false);
    }

    public boolean isMobileCheckServiceAccess() {
        return isTrue("secsignidserver.mobile.checkserviceaccess", false);
    }

    public String getPriorityServerRoot() {
        return StringUtils.ensureSuffix(this.getProperties().getProperty("develop.secsignidserver.priorityserverroot"), "/");
    }

    public String getSourceFolder() {
        return StringUtils.ensureSuffix(this.getProperties().getProperty("develop.sourcefolder"), "/");
    }

    public String getCustomLayoutFile() {
        // The file-name key takes precedence, and the customlayoutdir key is returned only when it
        // is missing. Callers may therefore receive either a file path or a directory path.
        String custlayFile = this.getProperties().getProperty("secsignidserver.customlayout.filename");
        if (null == custlayFile)
            return this.getProperties().getProperty("secsignidserver.customlayoutdir");
        else
            return custlayFile;
    }

    public String getAccessPassDir() {
        return StringUtils.ensureSuffix(this.getProperties().getProperty("secsignidserver.accesspassdir"), "/");
    }

    public int getSecSignIdServerMaxCon() {
        return this.getProperties().getPropertyInt("secsignidserver.maxcon", 100);
    }

    public int getSmtpPort() {
        return this.getProperties().getPropertyInt("secappserver.smtp.port", SMTP_PORT_UNSET);
    }

    public String getSmtpBindAddress() {
        return this.getProperties().getProperty("secappserver.smtp.bind.address");
    }

    public int getSmtpListenBacklog() {
        return this.getProperties().getPropertyInt("secappserver.smtp.listenbacklog", SMTP_LISTEN_BACKLOG_DEFAULT);
    }

    public String getSmtpDomain() {
        return this.getProperties().getProperty("secappserver.smtp.domain");
    }

    public int getSmtpSendToPort() {
        return this.getProperties().getPropertyInt("secappserver.smtp.sendto.port", SMTP_SENDTO_PORT_DEFAULT);
    }

    public String getSmtpSendToAddress() {
        return this.getProperties().getProperty("secappserver.smtp.sendto.address");
    }

    public String getSmtpSendToUsername() {
        return this.getProperties().getProperty("secappserver.smtp.sendto.auth.username");
    }

    /**
     * The plain password wins. Otherwise the value under "encryptedpassword" is decrypted, or the
     * one under "encrpassword" when the first is absent. The decryption is an argument, so it runs
     * on every call even when the plain value is set.
     */
    public String getSmtpSendToPassword() {
        return this.getProperties().getProperty("secappserver.smtp.sendto.auth.password",
                PasswordUtil.decryptPassword(this.getProperties().getProperty("secappserver.smtp.sendto.auth.encryptedpassword",
                        this.getProperties().getProperty("secappserver.smtp.sendto.auth.encrpassword")))
        );
    }

    public boolean isSmtpSendToTls() {
        return isTrue("secappserver.smtp.sendto.tls", SMTP_SENDTO_TLS_DEFAULT);
    }

    @Nullable
    public Boolean getSmtpSendToStartTls() {
        // Three possible results. A missing or empty value gives null, so the caller can keep its
        // own default. Otherwise the result is true only for "on" in any case; every other text,
        // including "true", gives false.
        String startTls = this.getProperties().getProperty("secappserver.smtp.sendto.starttls");
        return (StringUtils.isEmpty(startTls)) ? null : "on".equalsIgnoreCase(startTls);
    }

    @Nullable
    public Boolean getSmtpSendToPlainTextOnly() {
        // Same three-way rule as getSmtpSendToStartTls.
        String plainTextOnly = this.getProperties().getProperty("secappserver.smtp.sendto.plaintextonly");
        return (StringUtils.isEmpty(plainTextOnly)) ? null : "on".equalsIgnoreCase(plainTextOnly);
    }

    public int getSmtpSendToTimeout() {
        return this.getProperties().getPropertyInt("secappserver.smtp.sendto.timeout", SMTP_SENDTO_TIMEOUT_DEFAULT);
    }

    public boolean isCopyAllMailsToDebugDir() {
        return isTrue("secappserver.smtp.copyallmailstodebugdir", COPY_ALL_MAILS_TO_DEBUG_DEFAULT);
    }

    public boolean isCopyUnsignedMailsToDebugDir() {
        return isTrue("secappserver.smtp.copyunsignedmailstodebugdir", COPY_UNSIGNED_MAILS_TO_DEBUG_DEFAULT);
    }

    public boolean isCopyErrorMailsToDebugDir() {
        return isTrue("secappserver.smtp.copyerrormailstodebugdir", COPY_ERROR_MAILS_TO_DEBUG_DEFAULT);
    }

    /**
     * Returns the email address which will be used as a sender for error messages
     */
    public String getSmtpErrorMsgSender() {
        return this.getProperties().getProperty("secappserver.smtp.errormsg.sender");
    }

    public boolean isSmtpSign() {
        return isTrue("secappserver.smtp.sign", true);
    }

    public boolean isSmtpSendReportWithSignedMails() {
        return isTrue("secappserver.smtp.sendreportwithsignedmails", SMTP_SEND_REPORT_WITH_SIGNED_DEFAULT);
    }

    public boolean isSmtpArchiveSignedMails() {
        return isTrue("secappserver.smtp.archivesignedmails", SMTP_ARCHIVE_SIGNED_DEFAULT);
    }

    public String getSmtpKeepFileRecordDirectory() {
        return this.getProperties().getProperty("secappserver.smtp.keepfilerecorddirectory");
    }

    public boolean isSmtpKeepFileRecordInDailySubdir() {
        return isTrue("secappserver.smtp.keepfilerecordindailysubdir", SMTP_KEEP_FILE_DAILY_SUBDIR_DEFAULT);
    }

    public String getSmtpFileNameHeaderName() {
        return this.getProperties().getProperty("secappserver.smtp.filenameheadername");
    }

    public boolean isSmtpLogPartDetails() {
        return isTrue("secappserver.smtp.logpartdetails", SMTP_LOG_PART_DETAILS_DEFAULT);
    }

    public String getSmtpSignCondition() {
        return this.getProperties().getProperty("secappserver.smtp.signcondition");
    }

    public boolean isSmtpSignIncludeSigInPdf() {
        return isTrue("secappserver.smtp.sign.includesigintopdf", SMTP_SIGN_INCLUDE_SIG_PDF_DEFAULT);
    }

    public String getSmtpClientAllowed(int idx) {
        return this.getProperties().getProperty(smtpClientAllowedPropertyName(idx));
    }

    public String getSmtpDivertToInput(int idx) {
        return this.getProperties().getProperty(divertToInputPropertyName(idx));
    }

    public String getSmtpDivertToOutput(int idx) {
        return this.getProperties().getProperty(divertToOutputPropertyName(idx));
    }

    public String getSmtpSubjectReplaceInput(int idx) {
        return this.getProperties().getProperty(subjectReplaceInputPropertyName(idx));
    }

    public String getSmtpSubjectReplaceOutput(int idx) {
        return this.getProperties().getProperty(subjectReplaceOutputPropertyName(idx));
    }

    /**
     * see {@link #SMTP_MAX_RETRY_DEFAULT}
     */
    public int getSmtpMaxRetry() {
        return this.getProperties().getPropertyInt("secappserver.smtp.maxretry", SMTP_MAX_RETRY_DEFAULT);
    }

    /**
     * see {@link #SMTP_RETRY_MAX_WAIT_DEFAULT}
     */
    public int getSmtpRetryMaxWaitTime() {
        return this.getProperties().getPropertyInt("secappserver.smtp.retry.maxwaittime", SMTP_RETRY_MAX_WAIT_DEFAULT);
    }

    /**
     * see {@link #SMTP_RETRY_WARN_MAIL_THRESHOLD_DEFAULT}
     */
    public int getSmtpRetryWarnMailThreshold() {
        return this.getProperties().getPropertyInt("secappserver.smtp.retry.warnmail.threshold", SMTP_RETRY_WARN_MAIL_THRESHOLD_DEFAULT);
    }

    /**
     * see {@link #SMTP_RETRY_ADMIN_WARN_MAIL_THRESHOLD_DEFAULT}
     */
    public int getSmtpRetryAdminWarnMailThreshold() {
        return this.getProperties().getPropertyInt("secappserver.smtp.retry.adminwarnmail.threshold", SMTP_RETRY_ADMIN_WARN_MAIL_THRESHOLD_DEFAULT);
    }

    public int getSmtpSigcheckPort() {
        return this.getProperties().getPropertyInt("secappserver.smtp.sigcheck.port", SIGCHECK_PORT_UNSET);
    }

    public String getSmtpSigcheckSuffix() {
        // The default holds two suffixes in one string, separated by a comma and a space.
        return this.getProperties().getProperty("secappserver.smtp.sigcheck.suffix", ".pkcs7, -signed.pdf");
    }

    public String getSmtpSigcheckBindAddress() {
        return this.getProperties().getProperty("secappserver.smtp.sigcheck.bind.address");
    }

    public int getSmtpSigcheckListenBacklog() {
        return this.getProperties().getPropertyInt("secappserver.smtp.sigcheck.listenbacklog", SIGCHECK_LISTEN_BACKLOG_DEFAULT);
    }

    public String getSmtpSigcheckDomain() {
        // Defaults to an empty string, not null.
        return this.getProperties().getProperty("secappserver.smtp.sigcheck.domain", "");
    }

    public int getSmtpSigcheckSendToPort() {
        return this.getProperties().getPropertyInt("secappserver.smtp.sigcheck.sendto.port", SIGCHECK_SENDTO_PORT_DEFAULT);
    }

    public String getSmtpSigcheckSendToAddress() {
        return this.getProperties().getProperty("secappserver.smtp.sigcheck.sendto.address");
    }

    public String getSmtpSigcheckSendToUsername() {
        return this.getProperties().getProperty("secappserver.smtp.sigcheck.sendto.auth.username");
    }

    /**
     * Same lookup order as getSmtpSendToPassword, using the sigcheck keys.
     */
    public String getSmtpSigcheckSendToPassword() {
        return this.getProperties().getProperty("secappserver.smtp.sigcheck.sendto.auth.password",
                PasswordUtil.decryptPassword(this.getProperties().getProperty("secappserver.smtp.sigcheck.sendto.auth.encryptedpassword",
                        this.getProperties().getProperty("secappserver.smtp.sigcheck.sendto.auth.encrpassword")))
        );
    }

    public boolean isSmtpSigcheckSendToTls() {
        return isTrue("secappserver.smtp.sigcheck.sendto.tls", SIGCHECK_SENDTO_TLS_DEFAULT);
    }

    @Nullable
    public Boolean getSmtpSigcheckSendToStartTls() {
        // Same three-way rule as getSmtpSendToStartTls, applied to the sigcheck relay.
        String startTls = this.getProperties().getProperty("secappserver.smtp.sigcheck.sendto.starttls");
        return (StringUtils.isEmpty(startTls)) ? null : "on".equalsIgnoreCase(startTls);
    }

    @Nullable
    public Boolean getSmtpSigcheckSendToPlainTextOnly() {
        // Same three-way rule as getSmtpSendToStartTls.
        String plainTextOnly = this.getProperties().getProperty("secappserver.smtp.sigcheck.sendto.plaintextonly");
        return (StringUtils.isEmpty(plainTextOnly)) ? null : "on".equalsIgnoreCase(plainTextOnly);
    }

    public String getSmtpSigcheckClientAllowed(int idx) {
        return this.getProperties().getProperty(sigcheckClientAllowedPropertyName(idx));
    }

    public String getSigcheckOrgShortName() {
        return StringUtils.normalize(this.getProperties().getProperty("secappserver.smtp.sigcheck.orgshortname"));
    }

    public String getSigcheckOkSubject() {
        return this.getProperties().getProperty("secappserver.smtp.sigcheck.ok.subject", "[Sig OK]");
    }

    public String getSigcheckOkRecipient() {
        return this.getProperties().getProperty("secappserver.smtp.sigcheck.ok.recipient");
    }

    public boolean isSigcheckInvalidReject() {
        return isTrue("secappserver.smtp.sigcheck.invalid.reject", SIGCHECK_INVALID_REJECT_DEFAULT);
    }

    public String getSigcheckInvalidSubject() {
        return this.getProperties().getProperty("secappserver.smtp.sigcheck.invalid.subject", "[Sig INVALID]");
    }

    public String getSigcheckInvalidRecipient() {
        return this.getProperties().getProperty("secappserver.smtp.sigcheck.invalid.recipient");
    }

    public boolean isSigcheckNoSigReject() {
        return isTrue("secappserver.smtp.sigcheck.nosig.reject", SIGCHECK_NOSIG_REJECT_DEFAULT);
    }

    public String getSigcheckNoSigSubject() {
        return this.getProperties().getProperty("secappserver.smtp.sigcheck.nosig.subject", "[NO Sig]");
    }

    public String getSigcheckNoSigRecipient() {
        return this.getProperties().getProperty("secappserver.smtp.sigcheck.nosig.recipient");
    }

    public int getSmtpInboxPort() {
        return this.getProperties().getPropertyInt("secappserver.smtp.inbox.port", INBOX_PORT_UNSET);
    }

    public String getSmtpInboxBindAddress() {
        return this.getProperties().getProperty("secappserver.smtp.inbox.bind.address");
    }

    public int getSmtpInboxListenBacklog() {
        return this.getProperties().getPropertyInt("secappserver.smtp.inbox.listenbacklog", INBOX_LISTEN_BACKLOG_DEFAULT);
    }

    public String getSmtpInboxDomain() {
        // Defaults to an empty string, not null.
        return this.getProperties().getProperty("secappserver.smtp.inbox.domain", "");
    }

    public String getSmtpInboxClientAllowed(int idx) {
        return this.getProperties().getProperty(inboxClientAllowedPropertyName(idx));
    }

    public String getTimestampClientAllowed(int idx) {
        return this.getProperties().getProperty("secappserver.timestamp.client.allowed." + idx);
    }

    public String getOcspResponderClientAllowed(int idx) {
        return this.getProperties().getProperty("secappserver.ocspresponder.client.allowed." + idx);
    }

    public String getOcspResponderOrg() {
        return this.getProperties().getProperty("secappserver.ocspresponder.org");
    }

    public boolean isOcspResponderGenFresh() {
        return isTrue("secappserver.ocspresponder.genfresh", true);
    }

    public String getOcspRegistryImportZipTrustedCertFileName() {
        return this.getProperties().getProperty("secappserver.ocspregistry.importzip.trustedcert.filename");
    }

    public boolean isFileSignatureEnabled() {
        return isTrue("secappserver.filesignature.enable", true);
    }

    /**
     * Default value: `false`.
     */
    public boolean isFileSignatureForceStart() {
        return isTrue("secappserver.filesignature.forcestart", false);
    }

    // the per-id property takes precedence over the general one
    private final String getFileSignatureProperty(
            final int id,
            final String key,
            final String defaultValue) {
        // Example: id 2 with key "pdf.signerlogo" reads
        // "secappserver.filesignature.2.pdf.signerlogo", then
        // "secappserver.filesignature.pdf.signerlogo", then the default. Only a missing per-id key
        // falls through; an empty per-id value is returned as it is.
        String value = this.getProperties().getProperty("secappserver.filesignature." + id + "." + key);
        if (null != value) {
            return value;
        }
        return this.getProperties().getProperty("secappserver.filesignature." + key, defaultValue);
    }

    public String getFileSignaturePkcs7Suffix(
            final int id) {
        return this.getFileSignatureProperty(id, "pkcs7.suffix", ".pkcs7");
    }

    public String getFileSignaturePdfLogo(
            final int id) {
        return this.getFileSignatureProperty(id, "pdf.signerlogo", null);
    }

    public boolean isArchiveFileEnabled() {
        return isTrue("secappserver.archive.file.enable", true);
    }


    /**
     * Default value: `false`.
     */
    public boolean isArchiveFileForceStart() {
        return isTrue("secappserver.archive.file.forcestart", false);
    }


    /**
     * Default value: `true`.
     */
    public boolean isHashArchiveBuildTreeAtVerify() {
        return isTrue("secappserver.hasharchive.buildtreeatverify", true);
    }

    public boolean isHashArchiveBuildHashOnSigHashesInOriginalOrder() {
        return isTrue("secappserver.hasharchive.buildhashonsighashesinoriginalorder", true);
    }

    public boolean isHashArchiveAssignIdToOldHashes() {
        return isTrue("secappserver.hasharchive.assignidtooldhashes", false);
    }

    public boolean isNewUserCertValidityCheck() {
        return isTrue("secappserver.newusercert.validitycheck", true);
    }

    /**
     * The default value is <null>.
     */
    public Integer getNewUserCertDefaultCheckType() {

        // Any negative value, whether configured or the -1 default, is reported as null, meaning
        // no default check type. Values of 0 and above are returned unchanged.
        int type = this.getProperties().getPropertyInt("welroren.newusercert.defaultchecktype", -1);

        return type < 0 ? null
                : type;
    }

    public boolean isLoginCertValidityCheck() {
        return isTrue("secappserver.logincert.validitycheck", false);
    }

    /**
     * The default value is 1 hour (= 3600 seconds).
     */
    public int getLoginCertValidityCacheTimeLimit() {
        return this.getProperties().getPropertyInt("secappserver.logincert.validitycheck.cachetimelimit", 3600);
    }

    public int getUnlockUserId() {
        return this.getProperties().getPropertyInt("secappserver.unlock.userid", -1);
    }

    /**
     * Must return the same key that getUnlockUserId spells out separately.
     */
    public static String getUnlockUserIdPropertyName() {

        return "secappserver.unlock.userid";
    }

    public String getUnlockSecSignId() {
        return this.getProperties().getProperty("secappserver.unlock.secsignid", null);
    }

    /**
     * Must return the same key that getUnlockSecSignId spells out separately.
     */
    public static String getUnlockSecSignIdPropertyName() {

        return "secappserver.unlock.secsignid";
    }

    public int getUnlockSecSignIdOrgId() {
        return this.getProperties().getPropertyInt("secappserver.unlock.secsignid.orgid", -1);
    }

    public int getSuperAdminUserId() {
        return this.getProperties().getPropertyInt("secappserver.superadmin.userid", -1);
    }

    /**
     * Must return the same key that getSuperAdminUserId spells out separately.
     */
    public static String getSuperAdminUserIdPropertyName() {

        return "secappserver.superadmin.userid";
    }

    public String getSuperAdminSecSignId() {
        return this.getProperties().getProperty("secappserver.superadmin.secsignid", null);
    }

    /**
     * Must return the same key that getSuperAdminSecSignId spells out separately.
     */
    public static String getSuperAdminSecSignIdPropertyName() {

        return "secappserver.superadmin.secsignid";
    }

    public int getSuperAdminSecSignIdOrgId() {
        return this.getProperties().getPropertyInt("secappserver.superadmin.secsignid.orgid", -1);
    }

    public String getSuperAdminPassword() {
        return this.getProperties().getProperty("secappserver.superadmin.password", null);
    }

    /**
     * Must return the same key that getSuperAdminPassword spells out separately.
     */
    public static String getSuperAdminPasswordPropertyName() {
        return "secappserver.superadmin.password";
    }

    /**
     * The default value is 0.
     */
    @Deprecated
    public int getInitialUserStatusTypeId() {
        return this.getProperties().getPropertyInt("secappserver.initialuserstatustypeid", 0);
    }

    public boolean isCrlDownloadEnabled() {
        return isTrue("secappserver.crl.download.enable", true);
    }

    public int getCrlNextUpdateGraceMinutes() {
        return this.getProperties().getPropertyInt("secappserver.crl.nextupdate.graceminutes", -1);
    }

    public boolean isCrlStore() {
        return isTrue("secappserver.crl.store", false);
    }

    public boolean isCrlRemovePrevious() {
        return isTrue("secappserver.crl.removeprevious", false);
    }


    /**
     * Default value: `true`.
     */
    public boolean isCrlBuildTreeAtImport() {
        return isTrue("secappserver.crl.buildtreeatimport", true);
    }


    /**
     * Default value: `true`.
     */
    public boolean isCaCertBuildTreeAtImport() {
        return isTrue("secappserver.cacert.buildtreeatimport", true);
    }

    public int getCertDefaultCheckType() {
        return this.getProperties()
                .getPropertyInt("welroren.cert.defaultchecktype", 2);
    }

    /**
     * The default value is 10 minutes (= 600 seconds).
     */
    public int getCertChainValidatorCacheTimeLimit() {
        return this.getProperties().getPropertyInt("welroren.cert.chainvalidator.cachetimelimit", 600);
    }

    public String getKeysOrgShortName() {
        return StringUtils.normalize(this.getProperties().getProperty("welroren.keys.orgshortname"));
    }

    public boolean isOversigEnabled() {
        return isTrue("oversig.enable", true);
    }

    public boolean isCertStackImportDownloadEnabled() {
        return isTrue("secappserver.certstackimport.download.enable", true);
    }

    public boolean isEidasTrustedListsDownloadEnabled() {
        return isTrue("secappserver.eidastrustedlists.download.enable", true);
    }


    /**
     * Default value: `true`.
     */
    public boolean isAlgoCatImportDownloadEnabled() {
        return isTrue("secappserver.algocatimport.download.enable", true);
    }

    public boolean isSoftsignUnitsDisableExpiredEnabled() {
        return isTrue("secappserver.softsignunits.disableExpired.enable", true);
    }

    /**
     * A negative number selects the key without a suffix. For example, -1 reads
     * "secappserver.certstackimport.org" and 3 reads "secappserver.certstackimport.org.3".
     */
    public String getCertStackImportOrg(int certStackNumber) {
        return this.getProperties()
                .getProperty("secappserver.certstackimport.org" + (certStackNumber < 0 ? "" : "." + certStackNumber));
    }

    public boolean isCertStackImportAddNewQualifiedTrustCenters() {
        return isTrue("secappserver.certstackimport.addnewqualifiedtrustcenters", true);
    }

    public boolean isCertStackImportAddNewTrustCenters() {
        return isTrue("secappserver.certstackimport.addnewtrustcenters", false);
    }

    public boolean isCertStackImportAddNewTestTrustCenters() {
        return isTrue("secappserver.certstackimport.addnewtesttrustcenters", false);
    }

    public boolean isCertStackImportStartCrlDownload() {
        return isTrue("secappserver.certstackimport.startcrldownload", false);
    }

    public boolean isCertStackImportLoadCrlRightAway() {
        return isTrue("secappserver.certstackimport.loadcrlrightwaway", false);
    }

    public String getCertStackImportDir() {
        return this.getProperties().getProperty("secappserver.certstackimport.dir");
    }

    public boolean isCertStackImportRemoveImported() {
        return isTrue("secappserver.certstackimport.removeimportedcertstack", true);
    }


    /**
     * Default value: `<null>`.
     */
    public String getInitAdminCertAuth() {
        return this.getProperties().getProperty("secappserver.init.admincert.auth");
    }


    /**
     * Default value: `<null>`.
     */
    public String getInitAdminCertSig() {
        return this.getProperties().getProperty("secappserver.init.admincert.sig");
    }


    /**
     * Default value: `<null>`.
     */
    public String getInitAdminCertEncr() {
        return this.getProperties().getProperty("secappserver.init.admincert.encr");
    }

    public String getInitOrg() {
        return this.getProperties().getProperty("secappserver.init.org");
    }

    public String getInitOrgShortName() {
        return StringUtils.normalize(this.getProperties().getProperty("secappserver.init.orgshortname"));
    }

    /**
     * Same numbering rule as getCertStackImportOrg: a negative scriptNumber reads
     * "secappserver.init.script" and 2 reads "secappserver.init.script.2". The result is
     * normalised.
     */
    public String getInitScript(int scriptNumber) {
        return StringUtils.normalize(this.getProperties()
                .getProperty("secappserver.init.script" + (scriptNumber < 0 ? "" : "." + scriptNumber)));
    }

    public String getMobileServiceName() {
        return this.getProperties().getProperty("secappserver.mobile.servicename", "Acme ID Server");
    }

    public String getMobileServiceLogoFileName() {
        return this.getProperties().getProperty("secappserver.mobile.servicelogo.filename");
    }

    public boolean isMobileAccountCreationSendAdminEmail() {
        return isTrue("secappserver.mobile.account.creation.sendadminemail", false);
    }

    /**
     * The default value is 1.
     */
    @Deprecated
    public int getMobileAccountCreationInitialUserStatusTypeId() {
        return this.getProperties().getPropertyInt("secappserver.mobile.account.creation.initialuserstatustypeid", 1);
    }

    /**
     * Returns the set of all blocked message IDs, or null if none is configured.
     */
    public Set<Long> getMobileBlockedMsgIds() {
        // get the message ids
        Set<Long> blockedMsgIds = new HashSet<>();
        // Indexes are read from 0 until the first missing one. An entry that is not a valid long
        // is logged and skipped but does not stop the scan. Example: .0=5, .1=x, .2=7 and .3
        // missing gives {5, 7}.
        for (int n = 0; ; n++) {
            String propertyName = "secappserver.mobile.blocked.msgid." + n;
            String msgId = this.getProperties().getProperty(propertyName);
            if (msgId != null) {
                try {
                    Long lmsgId = Long.valueOf(msgId);
                    blockedMsgIds.add(lmsgId);
                } catch (Exception e) {
                    Logger.logError("Can't convert blocked msg id to long in property " + propertyName + ": " + e);
                }
            }
            if (msgId == null) {
                break;
            }
        }

        // Callers get null rather than an empty set when nothing valid is configured, including
        // when every entry failed to parse.
        return blockedMsgIds.isEmpty() ? null : blockedMsgIds;
    }

    public int getMobilePasswordTokenValiditySeconds() {
        // 60 * 60 * 24 * 30 = 2,592,000 seconds, which is 30 days.
        return this.getProperties().getPropertyInt("secappserver.mobile.passwordtoken.validity.seconds", 60 * 60 * 24 * 30);
    }

    public boolean isSamlCopyToDebugDir() {
        return isTrue("saml.copytodebugdir", false);
    }

    public boolean isSamlEncodeGuidAsString() {
        return isTrue("saml.encodeguidasstring", true);
    }

    public String getOauthIdTokenKeysFolder() {
        return this.getProperties().getProperty("oauth.idtoken.keys.folder");
    }

    public String getOauthIdTokenPrivKeyPassword() {
        return this.getProperties().getProperty("oauth.idtoken.privkeypasswd",
                PasswordUtil.decryptPassword(this.getProperties().getProperty("oauth.idtoken.encrprivkeypasswd")));
    }

    public String getOauthTokenEndpointUrl() {
        return this.getProperties().getProperty("extuserdir.oauth.tokenendpoint.url");
    }

    public String getOauthTokenEndpointUsername() {
        return this.getProperties().getProperty("extuserdir.oauth.tokenendpoint.url.username");
    }

    public String getOauthTokenEndpointPassword() {
        return this.getProperties().getProperty("extuserdir.oauth.tokenendpoint.url.password",
                PasswordUtil.decryptPassword(this.getProperties().getProperty("extuserdir.oauth.tokenendpoint.url.encrpassword")));
    }

    public String getOauthUserInfoEndpointUrl() {
        return this.getProperties().getProperty("extuserdir.oauth.userinfoendpoint.url");
    }

    public int getOauthShortTermTokenValiditySeconds() {
        // 5 * 60 = 300 seconds.
        return this.getProperties().getPropertyInt("oauth.shorttermtoken.validity.seconds", 5 * 60);
    }

    public int getOauthLongTermAisTokenValiditySeconds() {
        // 7 * 24 * 60 * 60 = 604,800 seconds, which is one week. The PIS token below uses the same
        // default.
        return this.getProperties().getPropertyInt("oauth.longtermtoken.ais.validity.seconds", 7 * 24 * 60 * 60);
    }

    public int getOauthLongTermPisTokenValiditySeconds() {
        return this.getProperties().getPropertyInt("oauth.longtermtoken.pis.validity.seconds", 7 * 24 * 60 * 60);
    }

    public String getXs2aWmPortalApiHost() {
        return this.getProperties().getProperty("xs2a.pis.wmportal.api.host");
    }

    public String getXs2aWmPortalKeycloakUser() {
        return this.getProperties().getProperty("xs2a.pis.wmportal.api.keycloak.user");
    }

    public String getXs2aWmPortalKeycloakPassword() {
        return this.getProperties().getProperty("xs2a.pis.wmportal.api.keycloak.password");
    }

    public String getXs2aWmPortalKeycloakClientId() {
        return this.getProperties().getProperty("xs2a.pis.wmportal.api.keycloak.clientid");
    }

    public boolean isOauth2StepAuthSkipSecSignIdAuth() {
        return isTrue("oauth.2stepauth.skipsecsignidauth", false);
    }

    private TrustedCertChainValidator cachedOauthHttpsCaCerts;

    /**
     * Returns the CA certs for the HTTPS client to the OAuth backend.
     * Returns null if the property is not set.
     */
    public TrustedCertChainValidator getOauthHttpsCaCerts() {
        // Once a validator has been built, it is returned for the life of this object and later
        // property edits are not seen. A null result is not cached: with no usable certificate,
        // every call scans the properties and reads the files again.
        if (cachedOauthHttpsCaCerts != null) {
            return cachedOauthHttpsCaCerts;
        }

        List<byte[]> caCerts = new LinkedList<>();

        int i = 0;
        String fileName;
        // Keys are read from index 0 upward, and the scan stops at the first missing index. A gap
        // therefore ends the list: with .0 and .2 set and .1 missing, .2 is never read. The body
        // also runs once for the missing index, which is what ends the loop.
        do {
            String key = "oauth.https.ca.certs.file." + i;
            fileName = this.getProperties().getProperty(key);
            if (fileName != null) {
                try {
                    byte[] fileContent = FileUtil.readFile(fileName);
                    PemCertificate[] cert = null;
                    // Each file is first parsed as PEM, which may hold several certificates. If
                    // that throws or yields none, the whole file content is added as one DER
                    // certificate with no further check at this point.
                    try {
                        cert = CertificateHashUtil.parsePem(fileContent);
                    } catch (Exception e) {
                        // ignore as we also accept DER format
                        Logger.logVerbose("Can't parse " + fileName + " as PEM. Will try it as DER: " + e);
                    }
                    if (cert != null && cert.length > 0) {
                        for (PemCertificate c : cert) {
                            caCerts.add(c.getEncoded());
                        }
                        Logger.logInfo("Loaded " + cert.length + " certificates from " + fileName
                                + " as configured in " + key);
                    } else {
                        caCerts.add(fileContent);
                        Logger.logInfo("Loaded one certificate from " + fileName
                                + " as configured in " + key);
                    }
                } catch (Exception e) {
                    // A file that cannot be read is logged and skipped, and the following indexes
                    // are still scanned. The result can therefore hold fewer certificates than
                    // configured entries.
                    Logger.logError("Can't read certs in " + fileName + " configured in property " + key + ": " + e);
                }
            }
            i++;
        } while (fileName != null);

        if (!caCerts.isEmpty()) {
            // The validator is built only from a non-empty list. With no entries, or with every
            // file failing, the method returns null.
            cachedOauthHttpsCaCerts = new TrustedCertChainValidator(caCerts);
        } else {
            cachedOauthHttpsCaCerts = null;
        }

        return cachedOauthHttpsCaCerts;
    }

    public String getCasImportUrl() {
        return this.getProperties().getProperty("extuserdir.oauth.dataimport.cas.url");
    }

    public String getCasImportUser() {
        return this.getProperties().getProperty("extuserdir.oauth.dataimport.cas.user");
    }

    public String getCasImportPassword() {
        return this.getProperties().getProperty("extuserdir.oauth.dataimport.cas.password");
    }

    public String getCasImportClientId() {
        return this.getProperties().getProperty("extuserdir.oauth.dataimport.cas.clientid");
    }

    public String getPmpExportUrl() {
        return this.getProperties().getProperty("extuserdir.oauth.dataexport.pmp.url");
    }

    public String getPsd2CafAuthApiEndpoint() {
        return this.getProperties().getProperty("extuserdir.oauth.dataexport.psd2.caf.auth.apiendpoint");
    }

    public String getPsd2CafAuthUser() {
        return this.getProperties().getProperty("extuserdir.oauth.dataexport.psd2.caf.auth.user");
    }

    public String getPsd2CafAuthPassword() {
        return this.getProperties().getProperty("extuserdir.oauth.dataexport.psd2.caf.auth.password");
    }

    public String getPsd2CafUrl() {
        return this.getProperties().getProperty("extuserdir.oauth.dataexport.psd2.caf.url");
    }

    public boolean isPsd2CafRequestLogging() {
        return isTrue("extuserdir.oauth.dataexport.psd2.caf.request.logging", false);
    }

    public String getBbsExportUrl1() {
        return this.getProperties().getProperty("extuserdir.oauth.dataexport.bbs.url1");
    }

    public String getBbsExportUrl2() {
        return this.getProperties().getProperty("extuserdir.oauth.dataexport.bbs.url2");
    }

    public String getBbsExportUser() {
        return this.getProperties().getProperty("extuserdir.oauth.dataexport.bbs.user");
    }

    public String getBbsExportPassword() {
        return this.getProperties().getProperty("extuserdir.oauth.dataexport.bbs.password");
    }

    public String getBbsExportClientId() {
        return this.getProperties().getProperty("extuserdir.oauth.dataexport.bbs.clientid");
    }

    public int getBbsSecondExportMinutes() {
        return this.getProperties().getPropertyInt("extuserdir.oauth.dataexport.bbs.2ndexport.minutes", 0);
    }

    public int getOauthAuthorizeCodeLifeSeconds() {
        return this.getProperties().getPropertyInt("oauth.authorizecode.lifeseconds", 30);
    }

    public int getOauthAccessTokenLifeSeconds() {
        return this.getProperties().getPropertyInt("oauth.accesstoken.lifeseconds", 60);
    }

    public int getOauthRefreshTokenLifeSeconds() {
        // 60 * 60 = 3600 seconds, compared with 60 for the access token and 30 for the authorize
        // code.
        return this.getProperties().getPropertyInt("oauth.refreshtoken.lifeseconds", 60 * 60);
    }

    @Deprecated
    public String getMobileApsEnvironmentAddress() {
        return this.getProperties().getProperty("secappserver.mobile.aps.environment.address");
    }

    @Deprecated
    public String getMobileApsOsxEnvironmentAddress() {
        return this.getProperties().getProperty("secappserver.mobile.aps.osx.environment.address");
    }

    @Deprecated
    public String getMobileApsProviderCertFileName() {
        return this.getProperties().getProperty("secappserver.mobile.aps.provider.certfilename");
    }

    @Deprecated
    public String getMobileApsProviderPrivKeyPassword() {
        // Two spellings of the encrypted key are tried in turn, as in getTlsServerKeyPassword, but
        // there is no flat fallback key.
        String apsProviderPrivKeyPassword = this.getProperties().getProperty("secappserver.mobile.aps.provider.privkeypasswd",
                PasswordUtil.decryptPassword(this.getProperties().getProperty("secappserver.mobile.aps.provider.encrprivkeypasswd")));
        if (apsProviderPrivKeyPassword == null) {
            apsProviderPrivKeyPassword = this.getProperties().getProperty("secappserver.mobile.aps.provider.privkeypasswd",
                    PasswordUtil.decryptPassword(this.getProperties().getProperty("secappserver.mobile.aps.provider.privkeyencrpasswd")));
        }
        return apsProviderPrivKeyPassword;
    }

    @Deprecated
    public String getMobileApsOsxProviderCertFileName() {
        return this.getProperties().getProperty("secappserver.mobile.aps.osx.provider.certfilename");
    }

    @Deprecated
    public String getMobileApsOsxProviderPrivKeyPassword() {
        // Same two-step lookup as getMobileApsProviderPrivKeyPassword, using the osx keys.
        String apsProviderPrivKeyPassword = this.getProperties().getProperty("secappserver.mobile.aps.osx.provider.privkeypasswd",
                PasswordUtil.decryptPassword(this.getProperties().getProperty("secappserver.mobile.aps.osx.provider.encrprivkeypasswd")));
        if (apsProviderPrivKeyPassword == null) {
            apsProviderPrivKeyPassword = this.getProperties().getProperty("secappserver.mobile.aps.osx.provider.privkeypasswd",
                    PasswordUtil.decryptPassword(this.getProperties().getProperty("secappserver.mobile.aps.osx.provider.privkeyencrpasswd")));
        }
        return apsProviderPrivKeyPassword;
    }

    public int getEmailAddressConfirmTicketTimeout() {
        // 60 * 60 * 24 = 86,400 seconds, which is one day.
        return this.getProperties().getPropertyInt("secsignidserver.emailaddressconfirm.tickettimeout.seconds", 60 * 60 * 24);
    }

    public String getDebugDir() {
        return this.getProperties().getProperty("secappserver.debugdir");
    }

    public String getMailAdminTo() {
        return this.getProperties().getProperty("secappserver.mail.admin.to");
    }

    public String getMailAdminFrom() {
        return this.getProperties().getProperty("secappserver.mail.admin.from");
    }

    public String getMailAdminReplyTo() {
        return this.getProperties().getProperty("secappserver.mail.admin.replyto");
    }

    public SmtpHostPort getMailAdminProvider() {
        return this.getGeneralSmtpServer("secappserver.mail.admin.provider");
    }

    /**
     * The server's own mail settings as this file gives them: the SMTP server under
     * secappserver.mail.admin.provider, the sender (.from), the administrator (.to), the reply-to
     * address and whether error mails go to the administrator.
     */
    public GeneralSettings getGeneralSettings() {
        String prefix = "secappserver.mail.admin.provider";
        GeneralSettings settings = new GeneralSettings();
        settings.setHost(this.getProperties().getProperty(prefix + ".host"));
        settings.setPort(this.getProperties().getPropertyInt(prefix + ".port", SMTP_SENDTO_PORT_DEFAULT));
        String user = this.getProperties().getProperty(prefix + ".auth.username");
        settings.setAuthUser(user);
        settings.setAuthPassword(this.getProperties().getProperty(prefix + ".auth.password",
                PasswordUtil.decryptPassword(this.getProperties().getProperty(prefix + ".auth.encrpassword"))));
        settings.setUseAuthentication(user != null && !user.isEmpty());
        settings.setUseTls(isTrue(prefix + ".tls", false));
        String startTls = this.getProperties().getProperty(prefix + ".starttls");
        settings.setStartTls(startTls == null || startTls.isEmpty() ? null : "on".equalsIgnoreCase(startTls));
        String plainTextOnly = this.getProperties().getProperty(prefix + ".plaintextonly");
        settings.setPlainTextOnly(plainTextOnly == null || plainTextOnly.isEmpty() ? null : "on".equalsIgnoreCase(plainTextOnly));
        settings.setFromAddress(getMailAdminFrom());
        settings.setToAddress(getMailAdminTo());
        settings.setReplyToAddress(getMailAdminReplyTo());
        settings.setErrorMailEnabled(isMailAdminSenderErrorEmail());
        settings.setLanguage(getDefaultLocale().getLanguage());
        return settings;
    }

    /**
     * The SMTP server under the given key prefix: prefix.host, .port (25), .tls, .starttls,
     * .plaintextonly and .auth.username / .auth.password (or .auth.encrpassword). Null without a
     * host.
     */
    @Nullable
    public SmtpHostPort getGeneralSmtpServer(String prefix) {
        String host = this.getProperties().getProperty(prefix + ".host");
        if (host == null || host.isEmpty()) {
            return null;
        }
        String startTls = this.getProperties().getProperty(prefix + ".starttls");
        String plainTextOnly = this.getProperties().getProperty(prefix + ".plaintextonly");
        return new SmtpHostPort(host, this.getProperties().getPropertyInt(prefix + ".port", SMTP_SENDTO_PORT_DEFAULT),
                this.getProperties().getProperty(prefix + ".auth.username"),
                this.getProperties().getProperty(prefix + ".auth.password",
                        PasswordUtil.decryptPassword(this.getProperties().getProperty(prefix + ".auth.encrpassword"))),
                null, isTrue(prefix + ".tls", false),
                startTls == null || startTls.isEmpty() ? null : "on".equalsIgnoreCase(startTls),
                plainTextOnly == null || plainTextOnly.isEmpty() ? null : "on".equalsIgnoreCase(plainTextOnly));
    }

    /**
     * Returns the minimum time that the server has to wait between 2 admin mails are sent.
     * See {@link #MAIL_MIN_INTERVAL_DEFAULT}.
     */
    public int getMailAdminMinInterval() {
        return this.getProperties().getPropertyInt("secappserver.mail.admin.minimuminterval", MAIL_MIN_INTERVAL_DEFAULT);
    }

    /**
     * Returns if an email should be sent to the admin after startup.
     */
    public boolean isStartupSendAdminEmail() {
        return isTrue("secappserver.startup.sendadminemail", STARTUP_SEND_ADMIN_MAIL_DEFAULT);
    }

    /**
     * Returns if an email should be sent to the admin in case of an error sending mails.
     */
    public boolean isMailAdminSenderErrorEmail() {
        return isTrue("secappserver.mail.admin.senderroremail", MAIL_ADMIN_SENDER_ERROR_DEFAULT);
    }


    /**
     * Default value: 5 minutes (= 300 seconds).
     */
    public int getPinAuthCacheTimeLimit() {
        return this.getProperties().getPropertyInt("secappserver.pinauth.cachetimelimit", 300);
    }


    /**
     * The default value is 1 minute (= 60 seconds).
     */
    public int getDataProcessPermissionCacheTimeLimit() {
        return this.getProperties().getPropertyInt("secappserver.dataprocess.permission.cachetimelimit", 60);
    }

    /**
     * Passed as dbName to the getters below, this name reads keys such as "secpkidb.Schema", the
     * same key getSecPkiDbSchema reads.
     */
    public static String getDefaultDbName() {
        return "secpkidb";
    }

    /**
     * @return never null - connection ids of LTA
     */
    public String[] getLtaConnectionIds() {
        // Both commas and spaces separate IDs, and empty tokens are skipped, so "a, b,,c" gives a,
        // b and c. A blank property gives an empty array.
        List<String> list = new LinkedList<>();
        String txt = this.getProperties().getProperty("lta.connectionid.list", "").trim();
        if (!txt.isEmpty()) {
            StringTokenizer tk = new StringTokenizer(txt, ", ");
            while (tk.hasMoreTokens()) {
                list.add(tk.nextToken());
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * The name is returned only when drvdb.Schema is configured; otherwise the result is null.
     */
    public String getDrvDbName() {
        return (null != getDrvDbSchema())
                ? "drvdb"
                : (null);
    }

    public boolean isOcspConnectionsActive() {
        return isTrue("dave.ocsp.connections.active", false);
    }

    /**
     * Whether the two OCSP databases "daveocspadb" and "daveocspbdb" are used.
     */
    public boolean usesDaveOcspDatabases() {
        return isOcspConnectionsActive();
    }

    /**
     * @return never null - the connection ids whose settings are in a file "id-jdbc.properties"
     * next to the settings file; the same separators as getLtaConnectionIds
     */
    public String[] getJdbcConnectionIds() {
        List<String> list = new LinkedList<>();
        StringTokenizer tk = new StringTokenizer(this.getProperties().getProperty("jdbc.connectionid.list", ""), ", ");
        while (tk.hasMoreTokens()) {
            list.add(tk.nextToken());
        }
        return list.toArray(new String[0]);
    }

    public String getOcspReplicationPublication() {
        return this.getProperties().getProperty("dave.ocsp.replication.publication");
    }

    public String getOcspReplicationSubscriberA() {
        return this.getProperties().getProperty("dave.ocsp.replication.subscriber.a");
    }

    public String getOcspReplicationSubscriberB() {
        return this.getProperties().getProperty("dave.ocsp.replication.subscriber.b");
    }

    public boolean isOcspFillKeyUsageColumns() {
        return isTrue("dave.ocsp.fillkeyusagecolumns", false);
    }

    /**
     * Must return the same key that isOcspFillKeyUsageColumns spells out separately.
     */
    public static String getOcspFillKeyUsageColumnsPropertyName() {
        return "dave.ocsp.fillkeyusagecolumns";
    }

    /**
     * The per-database getters from here on build keys as dbName + "." + setting, for example
     * "drvdb.DBType".
     */
    public String getDbType(String dbName) {
        return this.getProperties().getProperty(dbName + ".DBType");
    }

    public String getAutoIdType(String dbName) {
        return this.getProperties().getProperty(dbName + ".autoIdType", "SEQUENCE");
    }

    /**
     * Throws NullPointerException when secpkidb.Schema is missing, because there is no default
     * schema.
     */
    public String getSecPkiDbSchema() {
        String schemaName = this.getProperties().getProperty("secpkidb.Schema");

        Objects.requireNonNull(schemaName, "Property db.schema.secpki defining the data base schema holding the SecPKI tables is missing.");

        return schemaName;
    }

    public String getDrvDbSchema() {
        return this.getProperties().getProperty("drvdb.Schema");
    }

    public String getUserName(String dbName) {
        return this.getProperties().getProperty(dbName + ".UserName", "secpki");
    }

    public String getAdminUser(String dbName) {
        return this.getProperties().getProperty(dbName + ".adminUser", "");
    }

    public String getAdminPassword(String dbName) {
        return this.getProperties().getProperty(dbName + ".adminPassword", "");
    }

    public String getUrlProtocol(String dbName) {
        return this.getProperties().getProperty(dbName + ".URLProtocol");
    }

    public String getSslMode(String dbName) {
        return this.getProperties().getProperty(dbName + ".ssl.sslMode");
    }

    public String getSslKeyStore(String dbName) {
        return this.getProperties().getProperty(dbName + ".ssl.keyStore");
    }

    public String getSslKeyStoreType(String dbName) {
        return this.getProperties().getProperty(dbName + ".ssl.keyStoreType");
    }

    /**
     * The first pair tried is keyStorePassword with the decrypted encrkeyStorePassword. Only when
     * both give null is the "KeyStorePassword" spelling tried, with keyStoreEncrPassword as the
     * encrypted fallback.
     */
    public String getSslKeyStorePassword(String dbName) {
        String keyStoreTypePassword = this.getProperties().getProperty(dbName + ".ssl.keyStorePassword",
                PasswordUtil.decryptPassword(this.getProperties().getProperty(dbName + ".ssl.encrkeyStorePassword")));
        if (keyStoreTypePassword == null) {
            keyStoreTypePassword = this.getProperties().getProperty(dbName + ".ssl.KeyStorePassword",
                    PasswordUtil.decryptPassword(this.getProperties().getProperty(dbName + ".ssl.keyStoreEncrPassword")));
        }
        return keyStoreTypePassword;
    }

    public String getSslTrustStore(String dbName) {
        return this.getProperties().getProperty(dbName + ".ssl.trustStore");
    }

    public String getSslTrustStoreType(String dbName) {
        return this.getProperties().getProperty(dbName + ".ssl.trustStoreType");
    }

    /**
     * Same two-step lookup for the trust store. Here the second step differs from the first only
     * in the spelling of the encrypted key.
     */
    public String getSslTrustStorePassword(String dbName) {
        String trustStorePassword = this.getProperties().getProperty(dbName + ".ssl.trustStorePassword",
                PasswordUtil.decryptPassword(this.getProperties().getProperty(dbName + ".ssl.encrtrustStorePassword")));
        if (trustStorePassword == null) {
            trustStorePassword = this.getProperties().getProperty(dbName + ".ssl.trustStorePassword",
                    PasswordUtil.decryptPassword(this.getProperties().getProperty(dbName + ".ssl.trustStoreEncrPassword")));
        }
        return trustStorePassword;
    }

    public String getSslEncryptionLevel(String dbName) {
        return this.getProperties().getProperty(dbName + ".ssl.encryptionLevel");
    }

    public String getSslEncryptionTypes(String dbName) {
        return this.getProperties().getProperty(dbName + ".ssl.encryptionTypes");
    }

    public String getSslChecksumLevel(String dbName) {
        return this.getProperties().getProperty(dbName + ".ssl.checksumLevel");
    }

    public String getSslChecksumTypes(String dbName) {
        return this.getProperties().getProperty(dbName + ".ssl.checksumTypes");
    }

    public String getSslAuthenticationServices(String dbName) {
        return this.getProperties().getProperty(dbName + ".ssl.authenticationServices");
    }

    public int getDriverType(String dbName) {
        // Liest die DriverType-Angabe aus der .properties-Datei aus.
        // Wenn nichts angegeben ist, wird -1 geliefert.
        return this.getProperties().getPropertyInt(dbName + ".DriverType", -1);
    }

    public boolean isNoLock(String dbName) {
        return isTrue(dbName + ".nolock", false);
    }

    public String getSchema(String dbName) {
        // Liefert das Schema fuer eine Jdbc-Verbindung.
        return this.getProperties().getProperty(dbName + ".Schema");

    }

    public String getInitScriptDir(String dbName) {
        return this.getProperties().getProperty(dbName + ".initscriptdir");
    }

    public String getUpdateDir(String dbName) {
        return this.getProperties().getProperty(dbName + ".updatedir");
    }

    public String getConnectionPoolVersion(String dbName) {
        // Liest die ConnectionPoolVersion Angabe aus der .properties-Datei aus.
        return this.getProperties().getProperty(dbName + ".ConnectionPoolVersion", "1.0");
    }

    public int getMaxConn(String dbName) {
        // Liest die MaxConn Angabe aus der .properties-Datei aus.
        return this.getProperties().getPropertyInt(dbName + ".MaxConn", 255);
    }

    public int getIdleTimeout(String dbName) {
        // Liest die IdleTimeout Angabe aus der .properties-Datei aus.
        return this.getProperties().getPropertyInt(dbName + ".IdleTimeout", 300);
    }

    public int getLoginTimeout(String dbName) {
        // Liest die LoginTimeout Angabe aus der .properties-Datei aus.
        return this.getProperties().getPropertyInt(dbName + ".LoginTimeout", 20);
    }

    public int getCheckoutTimeout(String dbName) {
        // Liest die CheckoutTimeout Angabe aus der .properties-Datei aus.
        return this.getProperties().getPropertyInt(dbName + ".CheckoutTimeout", 120);
    }

    public int getDbConnectionTimeLimit(String dbName) {
        // Ruft die Datenbankverbindungszeitgrenze ab
        return this.getProperties().getPropertyInt(dbName + ".DBConnectionTimeLimit", 0);
    }

    public int getMaxCheckout(String dbName) {
        // Liest die MaxCheckout Angabe aus der .properties-Datei aus.
        return this.getProperties().getPropertyInt(dbName + ".MaxCheckout", 0);
    }

    /**
     * An explicit CacheStatements setting always wins. Without it, statement caching is off for
     * the one database type compared below and on for every other type. This path needs
     * dbName.DBType to be set.
     */
    public boolean isCacheStatements(String dbName) {
        // Liest die CacheStatements Angabe aus der .properties-Datei aus; ohne Angabe nur fuer Oracle aus.
        if (this.getProperties().getProperty(dbName + ".CacheStatements") != null) {
            return isTrue(dbName + ".CacheStatements", true);
        }

        if (this.getDbType(dbName).equalsIgnoreCase("Oracle")) {
            return false;
        } else {
            return true;
        }
    }

    public int getMaxStatementCache(String dbName) {
        // Liest die MaxStatementCache Angabe aus der .properties-Datei aus.
        return this.getProperties().getPropertyInt(dbName + ".MaxStatementCache", 0);
    }

    public int getPreFetchSize(String dbName) {
        // Liest die PreFetchSize Angabe aus der .properties-Datei aus.
        return this.getProperties().getPropertyInt(dbName + ".PreFetchSize", 0);
    }

    public int getMaxAttempts(String dbName) {
        // Liest die MaxAttempts Angabe aus der .properties-Datei aus.
        return this.getProperties().getPropertyInt(dbName + ".MaxAttempts", 1);
    }

    public int getAttemptPause(String dbName) {
        // Liest die AttemptPause Angabe aus der .properties-Datei aus.
        return this.getProperties().getPropertyInt(dbName + ".AttemptPause", 20000);
    }

    /**
     * Returns "" rather than null when unset, with surrounding whitespace removed.
     */
    public String getInitSessionStatement(String dbName) {
        // Liest ein initiales SQL-Statement aus der .properties-Datei aus.
        return this.getProperties().getProperty(dbName + ".initSessionStatement", "").trim();
    }

    /**
     * Same as getInitSessionStatement: empty when unset, and trimmed.
     */
    public String getMysqlSessionSqlMode(String dbName) {
        // Liest das MysqlSessionSqlMode Statement aus der .properties-Datei aus.
        return this.getProperties().getProperty(dbName + ".mysql.SessionSqlMode", "").trim();
    }

    /**
     * The caller's level is the fallback, so the property can only override it.
     */
    public int getJdbcDebugLevel(int debugLevel) {
        // Liest das JdbcDebugLevel aus der .properties-Datei aus.
        return this.getProperties().getPropertyInt("log.jdbc.debuglevel", debugLevel);
    }

    public boolean isDbConJdbcTracing() {
        return isTrue("dbconjdbc.Tracing", false);
    }

    public boolean isDbConJdbcTracingStatementExecute() {
        return isTrue("dbconjdbc.TracingStatementExecute", false);
    }

    public boolean isDbConJdbcDriverManagerLogStream() {
        return isTrue("dbconjdbc.driverManagerLogstream", false);
    }

    /**
     * An empty prefix reads the bare "URLProtocol" key, while "secpkidb" reads
     * "secpkidb.URLProtocol".
     */
    public String getUrlProtocolForPrefix(String prefix) {
        if (!prefix.isEmpty()) {
            prefix += ".";
        }
        return this.getProperties().getProperty(prefix + "URLProtocol");
    }

    /**
     * The encrypted user name takes precedence over the plain one. Both lookups go through
     * readCredential, so a configured PwdFile applies to each.
     */
    public String getDbUserName(final String dbName)
            throws IOException {
        String retVal = this.readCredential(dbName, "EncrDBUserName", true);

        if (retVal == null) {
            retVal = this.readCredential(dbName, "UserName", false);
        }

        return retVal;
    }

    /**
     * Lookup order, where the first non-null value wins: decrypted EncrDBPassword, plain Password,
     * then decrypted EncrPassword. Every step reads from the PwdFile instead of the server
     * properties when one is configured.
     */
    public String getDbPassword(final String dbName)
            throws IOException {
        String retVal = this.readCredential(dbName, "EncrDBPassword", true);

        if (retVal == null) {
            retVal = this.readCredential(dbName, "Password", false);
        }

        if (retVal == null) {
            retVal = PasswordUtil.decryptPassword(
                    this.readCredential(dbName, "EncrPassword", false)
            );
        }

        return retVal;
    }

    // reads from the file named in <dbName>.PwdFile if set, else from the server properties
    private final String readCredential(String dbName, String password, final boolean encrypted)
            throws IOException {
        // An empty dbName reads keys without a prefix. Otherwise the key is dbName + "." + the
        // suffix, so "secpkidb" with "Password" reads "secpkidb.Password". The same prefixed key
        // is used whether the value comes from the password file or from the server properties.
        if (!dbName.isEmpty()) {
            dbName += ".";
        }

        PropertyUtil dbProp = this.getProperties();
        final String filename = dbProp.getProperty(dbName + "PwdFile", null);

        // When a password file is named, its contents replace the server properties for this
        // lookup entirely. A key missing from that file is not looked up in the main properties.
        if (filename != null && !filename.isEmpty()) {
            dbProp = new PropertyUtil(filename);
        }

        if (dbProp != null) {
            final String retVal = dbProp.getProperty(dbName + password);

            // Only lookups flagged as encrypted are passed through decryptPassword. Plain lookups
            // return the stored text unchanged.
            if (encrypted) {
                return PasswordUtil.decryptPassword(retVal);
            } else {
                return retVal;
            }
        }

        throw new IOException("Passwortdatei \"" + filename + "\" wurde nicht gefunden!");
    }

    /**
     * Returns the minimum time that the server has to wait between 2 OCSP error admin mails are sent.
     */
    public int getOcspErrorMinInterval() {
        return this.getProperties().getPropertyInt("secappserver.mail.admin.ocsperrorminimuminterval", OCSP_ERROR_MIN_INTERVAL_DEFAULT);
    }

    /**
     * Whether or not evidence records shall be imported when a signature is imported
     */
    public boolean isSignatureCheckImportEvidenceRecords() {
        return isTrue("secappserver.signaturecheck.importevidencerecords", false);
    }

    /**
     * Default `false`.
     */
    public boolean isTransferredFilesDeleteAll() {
        return this.isTrue("secsignidportal.transferredfiles.deleteall", false);
    }


    /**
     * Default value is database (1).
     */
    public int getStorageLocation()
            throws StatusException {
        // Maps the storage name, ignoring case, to 1 (db), 2 (filesystem) or 3 (s3). An unset
        // property means 1. Any other text, including an empty string, throws StatusException
        // instead of falling back to a default.
        String location = this.getProperties().getProperty("secsignidportal.storage.location");
        if (location == null) {
            return 1;
        } else if ("db".equalsIgnoreCase(location)) {
            return 1;
        } else if ("filesystem".equalsIgnoreCase(location)) {
            return 2;
        } else if ("s3".equalsIgnoreCase(location)) {
            return 3;
        } else {
            throw new StatusException(
                    "The property 'secsignidportal.storage.location' in the " +
                            "properties file has the illegal value '"+ location + "'.");
        }
    }

    public String getTransferredFilesContentDir() {
        return this.getProperties().getProperty("secsignidportal.transferredfiles.contentdir");
    }

    /**
     * Default `false`.
     */
    public boolean isTransferredFilesEncryption() {
        return this.isTrue("secsignidportal.transferredfiles.encryption", false);
    }

    public String getAmazonS3AccessKey() {
        return this.getProperties().getProperty(
                "secsignidportal.storage.amazons3.access.key",
                PasswordUtil.decryptPassword(
                        this.getProperties().getProperty(
                                "secsignidportal.storage.amazons3.access.key.encrypted"
                        )
                )
        );
    }

    public String getAmazonS3SecretKey() {
        return this.getProperties().getProperty(
                "secsignidportal.storage.amazons3.secret.key",
                PasswordUtil.decryptPassword(
                        this.getProperties().getProperty(
                                "secsignidportal.storage.amazons3.secret.key.encrypted"
                        )
                )
        );
    }

    public String getAmazonS3BucketName() {
        return this.getProperties().getProperty(
                "secsignidportal.storage.amazons3.bucket.name"
        );
    }

    public String getAmazonS3BucketRegion() {
        return this.getProperties().getProperty(
                "secsignidportal.storage.amazons3.bucket.region"
        );
    }

    /**
     * Default 720 minutes (= 12 hours).
     */
    public int getUnfinishedS3UploadsMaxAgeMinutes() {
        return this.getProperties().getPropertyInt(
                "secsignidportal.unfinisheds3uploads.maxage.minutes",
                720
        );
    }

    /**
     * Default 720 minutes (= 12 hours).
     */
    public int getUnreferencedS3DocsMaxAgeMinutes() {
        return this.getProperties().getPropertyInt(
                "secsignidportal.unreferenceds3docs.maxage.minutes",
                720
        );
    }

    /**
     * Anzahl an benötigten Sicherheitsschlüsseln.
     */
    public int getRequiredShares(){
        return
                this.getProperties().getPropertyInt("secsignidportal.required.shares",3);
    }
    public String getApprovedStarterEmail(int index) {
        return this.getProperties().
                getProperty("secsignidportal.approvedstarter." + index + ".emailAddress");
    }

    public byte[] getApprovedStarterMod(int index) {
        String mod = this.getProperties().
                getProperty("secsignidportal.approvedstarter." + index + ".mod");
        byte[] bMod = HexUtil.decode(mod);
        Logger.logInfo(this.getProperties().
                getProperty("secsignidportal.approvedstarter." + index + ".mod"));
        return bMod;
    }

    public byte[] getApprovedStarterPubExp(int index) {
        String pubExp = this.getProperties().
                getProperty("secsignidportal.approvedstarter." + index + ".pubexp");
        byte[] bPubExp = HexUtil.decode(pubExp);
        Logger.logInfo(this.getProperties().
                getProperty("secsignidportal.approvedstarter." + index + ".pubexp"));
        return bPubExp;
    }


    /**
     * Entries are read from index 0 until the first index without an email address, so a gap ends
     * the list. The result is always an array, empty when nothing is configured.
     */
    public PortalStarterKey[] getApprovedStarters() {
        int index = 0;
        List<PortalStarterKey> approvedStarters = new ArrayList<>();


        while (true) {
            final String email = this.getApprovedStarterEmail(index);
            if (null == email) {
                break;
            }
            Logger.logVerbose("ApprovedStarter(" + index + "): " + email);

            final byte[] mod = this.getApprovedStarterMod(index);
            final byte[] pubExp = this.getApprovedStarterPubExp(index);

            // The constructor takes the public exponent before the modulus, the reverse of the
            // order in which they are read above.
            approvedStarters.add(new PortalStarterKey(
                    email,
                    pubExp,
                    mod
            ));
            index++;
        }

        if (!approvedStarters.isEmpty()) {
            Logger.logVerbose("ApprovedStarters found: " + approvedStarters.size());
            // Both exits return a non-null array; this branch only adds the log line.
            return approvedStarters.toArray(new PortalStarterKey[0]);

        }

        return new PortalStarterKey[0];
    }

    public boolean isUserActivationMailSend() {
        return this.isTrue("secappserver.useractivation.mail.send", true);
    }

    public String getUserActivationMailSubject() {
        return
                this.getProperties().getProperty("secappserver.useractivation.mail.subject", "Account aktiviert");
    }

    public String getUserActivationMailMessage() {
        return
                this.getProperties().getProperty("secappserver.useractivation.mail.message", "Ihr SecPKI-Account wurde aktiviert.");
    }

    public boolean isUserStatusMailSend() {
        return this.isTrue("secappserver.userstatus.mail.send", true);
    }

    public String getUserStatusMailSubject() {
        return
                this.getProperties().getProperty("secappserver.userstatus.mail.subject", "User Status Information");
    }

    public String getUserStatusMailMessage() {
        return
                this.getProperties().getProperty("secappserver.userstatus.mail.message", "Status of UserId ");
    }

    /**
     * Der Default für das Feature ist `false`.
     */
    public boolean isSuspendTransactionAbort(String dbName) {
        return this.isTrue(dbName + ".suspendTransactionAbort", false);
    }


    /**
     * Default value: `false`.
     */
    public boolean isAutoTableCreate(String dbName) {
        return isTrue(dbName + ".autotablecreate", false);
    }

    public boolean isUserRoleDebug() {
        return isTrue("welroren.serversignature.userrole.debug", false);
    }

    public boolean isSoapCopyToDebugDir() {
        return isTrue("secappserver.soap.copysoaptodebugdir", false);
    }

    public boolean isSoapReturnErrorAsFault() {
        return isTrue("secappserver.soap.returnerrorasfault", true);
    }


    /**
     * The default value is `true`.
     */
    public boolean isHashArchiveAllowBatchInsert() {
        return isTrue("secappserver.hasharchive.allowbatchinsert", true);
    }

    /**
     * Maps a business-logic entry point name, compared ignoring case, to its enable switch. A null
     * name, or any name not listed here, counts as enabled.
     */
    public boolean isBusinessLogicEnabled(final String blClass) {
        if (null == blClass) {
            return true;
        }

        if (blClass.equalsIgnoreCase("welroren.secpki.bl.FileSignatureBL.signFilesInDirectory")) {
            return this.isFileSignatureEnabled();
        }
        else if (blClass.equalsIgnoreCase("welroren.secpki.bl.FileArchivingBL.archiveFiles")) {
            return this.isArchiveFileEnabled();
        }
        else if (blClass.equalsIgnoreCase("welroren.secpki.hasharchive.ArchiveOverSignerBL.overSign")) {
            return this.isOversigEnabled();
        }
        else if (blClass.equalsIgnoreCase("welroren.secpki.bl.TrustedCABL.importAlgoCatFromURL")) {
            return this.isAlgoCatImportDownloadEnabled();
        }
        else if (blClass.equalsIgnoreCase("welroren.secpki.bl.TrustedCABL.importCertStackFromURL")) {
            return this.isCertStackImportDownloadEnabled();
        }
        else if (blClass.equalsIgnoreCase("welroren.secpki.bl.RevokedCertBL.requestCertificateRevocationList")) {
            return this.isCrlDownloadEnabled();
        }

        return true;
    }

    public String getMobileSignatureApiCertFileName() {
        return
                this.getProperties().getProperty("secappserver.mobile.signature.api.certfilename", null);
    }

    public String getMobileSignatureApiKeyFileName() {
        return
                this.getProperties().getProperty("secappserver.mobile.signature.api.keyfilename", null);
    }

    public String getMobileSignatureApiPrivKeyPassword() {
        return
                this.getProperties().getProperty("secappserver.mobile.signature.api.privkeypasswd",
                        PasswordUtil.decryptPassword(this.getProperties().getProperty("secappserver.mobile.signature.api.encrprivkeypasswd")));
    }

    public int getMobileSignatureApiValidityPeriod() {
        return
                this.getProperties().getPropertyInt("secappserver.mobile.signature.api.validity.period", 6);
    }

    public boolean isMobileSignatureApiUseCaFromDb() {
        return this.isTrue("secappserver.mobile.signature.api.use.ca.from.db", false);
    }

    public String getMobileSignatureApiCaCertFileName(int idx) {
        return
                this.getProperties().getProperty("secappserver.mobile.signature.api.cacertfilename." + idx, null);
    }

    public boolean isMobileSignatureApiUsePortalProfile() {
        return this.isTrue("secappserver.mobile.signature.api.use.portal.profile", false);
    }

    public boolean isMobileSignatureApiUpdatePortalProfile() {
        return this.isTrue("secappserver.mobile.signature.api.update.portal.profile", false);
    }

    public String getAcmeTermsOfServiceUrl() {
        return this.getProperties().getProperty("acme.termsofservice.accepted.url");
    }

    public String getAcmeFolder() {
        return this.getProperties().getProperty("acme.folder");
    }

    public String getAcmePrivKeyPassword() {
        return
                this.getProperties().getProperty("acme.privkeypasswd",
                        PasswordUtil.decryptPassword(this.getProperties().getProperty("acme.encrprivkeypasswd")));
    }

    /**
     * Returns null when the property is unset. Commas and any whitespace both separate names, and
     * a run of them counts as one, so " a, b c " gives a, b and c. The trim stops leading spaces
     * from giving an empty first name. A value starting with a comma still gives an empty first
     * element, and a blank value gives one empty string.
     */
    public String[] getAcmeHostnamesToCertify() {
        String hostnames = this.getProperties().getProperty("acme.hostnames.tocertify");
        if (null == hostnames) {
            return null;
        }
        return hostnames.trim().split("[,\\s]+");
    }

    public int getAcmeRenewBeforeExpiryDays() {
        return this.getProperties().getPropertyInt("acme.renew.beforeexpiry.days", 30);
    }

    public boolean isAcmeLetsEncryptStaging() {
        return this.isTrue("acme.letsencrypt.staging", false);
    }

    /**
     * TOTP window steps to accept.
     */
    public int getTotpWindowSteps() {
        return this.getProperties().getPropertyInt("secsignidserver.totp.window.steps", 10);
    }

    @Deprecated
    public String getWebSmsAccessToken() {
        return this.getProperties().getProperty("secsignidserver.websms.accesstoken");
    }

    @Deprecated
    public String getNexmoApiKey() {
        return this.getProperties().getProperty("secsignidserver.nexmo.apikey");
    }

    @Deprecated
    public String getNexmoReqSigSecret() {
        return this.getProperties().getProperty("secsignidserver.nexmo.reqsigsecret");
    }

    @Deprecated
    public String getSmsSender() {
        return this.getProperties().getProperty("secsignidserver.sms.sender");
    }

    /**
     * Username for the HTTP access to the metrics
     */
    public String getMetricsHttpUsername() {
        return this.getProperties().getProperty("metrics.http.username");
    }

    /**
     * Password for the HTTP access to the metrics
     */
    public String getMetricsHttpPassword() {
        return this.getProperties().getProperty("metrics.http.password");
    }

    public boolean isRestApiRequireAccessToken() {
        return this.isTrue("secappserver.mobile.restapi.requireaccesstoken", false);
    }

    /**
     * Whether secappserver should create all test database entries.
     */
    public boolean isTestDatabaseCreation() {
        return this.isTrue("testdatabasecreation", false);
    }

    /**
     * Whether requests are dumped to the log.
     */
    public boolean isDumpRequests() {
        return this.isTrue("secsignidserver.logging.dumprequests", false);
    }


    /**
     * Ab wieviel noch verfügbarer Ansicht soll bereits eine Warnung ausgegeben werden.
     * default ist -1
     */
    public int getLicenceMaxUserCountWarningThreshold() {
        return this.getProperties().getPropertyInt("secappserver.licence.maxusercount.warningthreshold", -1);
    }

    /**
     * Returns the list of trusted certificates for the HTTPS client. The property is a unbounded list of filenames
     * starting with 0.
     * <p>
     * Returns an empty list if no certificate is configured.
     */
    public List<byte[]> getHttpsTrustedCerts() {
        // Scans "secappserver.https.trusted.cert.N" with the same rules as getOauthHttpsCaCerts:
        // stop at the first missing index, PEM first then DER, and unreadable files logged and
        // skipped. This method caches nothing and never returns null.
        List<byte[]> caCerts = new LinkedList<>();

        int i = 0;
        String fileName;
        do {
            String key = "secappserver.https.trusted.cert." + i;
            fileName = this.getProperties().getProperty(key);
            if (fileName != null) {
                try {
                    byte[] fileContent = FileUtil.readFile(fileName);
                    PemCertificate[] cert = null;
                    try {
                        cert = CertificateHashUtil.parsePem(fileContent);
                    } catch (Exception e) {
                        // ignore as we also accept DER format
                        Logger.logVerbose("Can't parse " + fileName + " as PEM. Will try it as DER: " + e);
                    }
                    if (cert != null && cert.length > 0) {
                        for (PemCertificate c : cert) {
                            caCerts.add(c.getEncoded());
                        }
                        Logger.logInfo("Loaded " + cert.length + " certificates from " + fileName
                                + " as configured in " + key);
                    } else {
                        caCerts.add(fileContent);
                        Logger.logInfo("Loaded one certificate from " + fileName
                                + " as configured in " + key);
                    }
                } catch (Exception e) {
                    Logger.logError("Can't read certs in " + fileName + " configured in property " + key + ": " + e);
                }
            }
            i++;
        } while (fileName != null);

        if (!caCerts.isEmpty()) {
            return caCerts;
        } else {
            // With nothing loaded, the shared immutable empty list is returned, so callers cannot
            // add to it. A non-empty result is the freshly built mutable list.
            return Collections.emptyList();
        }
    }

    /**
     * Whether mobile phone numbers are hidden in the log by replacing them with '***'.
     * <p>
     * The default is false.
     */
    public boolean isHideMobilePhoneNumber() {
        return isTrue("log.hidemobilephonenumber", false);
    }

    /**
     * Returns '***' instead of the phone number if phone numbers are hidden.
     */
    public String maskMobilePhoneNumber(String number) {
        // Any input, including null, becomes "***" while hiding is on. Otherwise the argument is
        // returned unchanged.
        if (isHideMobilePhoneNumber()) {
            return "***";
        } else {
            return number;
        }
    }

    /**
     * Optional location of LibreOffice installation directory.
     */
    public String getLibreOfficeLocation() {
        return this.getProperties().getProperty("secappserver.libreoffice.location");
    }

    /**
     * Optional setting for the CSV separator on CSV export.
     */
    public String getLibreOfficeCsvSeparator() {
        return this.getProperties().getProperty("secappserver.libreoffice.csvseperator");
    }

    /**
     * List of file types to convert with LibreOffice (separated by comma).
     */
    public String[] getLibreOfficeFileTypesToConvert() {
        // Splits on commas only, without trimming, so "pdf, docx" gives "pdf" and " docx".
        // String.split drops trailing empty pieces, so "pdf," gives just "pdf".
        final String ftypestoconvert = this.getProperties().getProperty("secappserver.libreoffice.filetypestoconvert");
        if (ftypestoconvert != null) {
            return ftypestoconvert.split(",");
        } else {
            return new String[0];
        }
    }

    /**
     * The address (host:port) of the eID client on the user's machine, which the browser and the
     * tcToken URL reach.
     */
    public String getEidClientAddress() {
        return this.getProperties().getProperty("secappserver.eid.clientaddress", "127.0.0.1:24727");
    }

    /**
     * Whether an identification process with the EID is required in the mobile app.
     */
    public boolean isMobileRequireEidIdentInSecSignApp() {
        return isTrue("secappserver.mobile.requireeididentinsecsignapp", false);
    }

    /**
     * Fixed values follow: no property is read, so configuration cannot change them.
     */
    public boolean isExperimentalFeatureEnabled() {

        return false;
    }

    public long getFixedDelayMillis() {

        return 5000L;
    }

    public boolean isCompatibilityModeEnabled() {

        return false;
    }

    public boolean isTestModeEnabled() {

        return false;
    }

    /**
     * Listeners started by the server's main class. A port of -1 (the default) leaves the
     * listener off; a missing bind address binds to all addresses.
     */
    public String getServerName() {
        return this.getProperties().getProperty("secappserver.servername", "SecPKI server");
    }

    /**
     * The id of this server among the servers sharing one database, for example in schedule locks.
     */
    public int getServerId() {
        return this.getProperties().getPropertyInt("secappserver.serverid", 1);
    }

    public int getSecPkiPort() {
        return this.getProperties().getPropertyInt("secappserver.port", -1);
    }

    public String getSecPkiBindAddress() {
        return this.getProperties().getProperty("secappserver.bind.address");
    }

    public int getSecPkiListenBacklog() {
        return this.getProperties().getPropertyInt("secappserver.listenbacklog", 50);
    }

    /** The port of the SecPKI protocol over TLS, the transport of the SecPKI client; -1 for none. */
    public int getSecPkiTlsPort() {
        return this.getProperties().getPropertyInt("secappserver.tls.port", -1);
    }

    public int getOcspResponderPort() {
        return this.getProperties().getPropertyInt("secappserver.ocspresponder.port", -1);
    }

    public String getOcspResponderBindAddress() {
        return this.getProperties().getProperty("secappserver.ocspresponder.bind.address");
    }

    public int getOcspResponderListenBacklog() {
        return this.getProperties().getPropertyInt("secappserver.ocspresponder.listenbacklog", 50);
    }

    public int getTimestampPort() {
        return this.getProperties().getPropertyInt("secappserver.timestamp.port", -1);
    }

    public String getTimestampBindAddress() {
        return this.getProperties().getProperty("secappserver.timestamp.bind.address");
    }

    public int getTimestampListenBacklog() {
        return this.getProperties().getPropertyInt("secappserver.timestamp.listenbacklog", 50);
    }

    public int getSoapPort() {
        return this.getProperties().getPropertyInt("secappserver.soap.port", -1);
    }

    public String getSoapBindAddress() {
        return this.getProperties().getProperty("secappserver.soap.bind.address");
    }

    /** The port of the card administration's REST listener; -1 for none. */
    public int getRestPort() {
        return this.getProperties().getPropertyInt("secappserver.rest.port", -1);
    }

    public String getRestBindAddress() {
        return this.getProperties().getProperty("secappserver.rest.bind.address");
    }

    public boolean isRestCopyToDebugDir() {
        return isTrue("secappserver.rest.copyresttodebugdir", false);
    }

    /**
     * Networks such as "10.0.0.0/8" whose clients the SecSign ID server accepts, read from index 0
     * until the first gap; none means every client.
     */
    public String getSecSignIdServerAllowedNetwork(int idx) {
        return this.getProperties().getProperty("secsignidserver.allowed.network." + idx);
    }

    public boolean isSecSignIdServerTls() {
        return isTrue("secsignidserver.tls", false);
    }

    /**
     * Milliseconds to wait for outgoing HTTP connections.
     */
    public int getHttpConnectTimeout() {
        return this.getProperties().getPropertyInt("secappserver.http.connecttimeout", 10000);
    }

    /**
     * Milliseconds to wait for the answers of outgoing HTTP requests.
     */
    public int getHttpReadTimeout() {
        return this.getProperties().getPropertyInt("secappserver.http.readtimeout", 60000);
    }

    public boolean isSetupWizardEnabled() {
        return isTrue("secwebserver.setupwizard", false);
    }

    public boolean isTestAccountCleanupEnabled() {
        return isTrue("secsignidserver.testaccount.cleanup", false);
    }

    public boolean isAccessTokenCleanupEnabled() {
        return isTrue("secsignidserver.accesstoken.cleanup", true);
    }

    public boolean isFidoMetadataUpdateEnabled() {
        return isTrue("secsignidserver.fido.metadataupdate", false);
    }

    /**
     * Whether the remote signature (signature by a remote signature provider) is offered (secsignidserver.remotesignature.enabled, default false).
     */
    public boolean isRemoteSignatureEnabled() {
        return isTrue("secsignidserver.remotesignature.enabled", false);
    }

    /**
     * Whether users may log in with a password (secsignidserver.login.password.enabled, default true).
     */
    public boolean isPasswordEnabled() {
        return isTrue("secsignidserver.login.password.enabled", true);
    }

    /**
     * Whether the server sends e-mails (secappserver.mail.enabled, default true).
     */
    public boolean isMailEnabled() {
        return isTrue("secappserver.mail.enabled", true);
    }

    /**
     * Whether REST requests need an access token (secsignidserver.accesstoken.required, default false).
     */
    public boolean isAccessTokenRequired() {
        return isTrue("secsignidserver.accesstoken.required", false);
    }

    /**
     * Whether the signature portal is switched on (secsignidserver.signatureportal.enabled, default false).
     */
    public boolean isSignaturePortalEnabled() {
        return isTrue("secsignidserver.signatureportal.enabled", false);
    }

    /**
     * Whether the signature portal runs as an add-on of the ID server (secsignidserver.signatureportal.addon, default false).
     */
    public boolean isSignaturePortalAddon() {
        return isTrue("secsignidserver.signatureportal.addon", false);
    }

    /**
     * Whether portal signers may sign with the SecSigner desktop application (secsignidserver.signatureportal.secsigner.allowed, default true).
     */
    public boolean isSecSignerAllowed() {
        return isTrue("secsignidserver.signatureportal.secsigner.allowed", true);
    }

    /**
     * Whether the authentication with the SecSign ID app is switched off (secsignidserver.secsignidauth.off, default false).
     */
    public boolean isSecSignIdAuthSwitchedOff() {
        return isTrue("secsignidserver.secsignidauth.off", false);
    }

    /**
     * Whether new users get an activation e-mail (secsignidserver.activationmail.enabled, default false).
     */
    public boolean isActivationMailEnabled() {
        return isTrue("secsignidserver.activationmail.enabled", false);
    }

    /**
     * Whether the requests to the CAF token service are logged in detail (secsignidserver.caf.verboselogging, default false).
     */
    public boolean isCafVerboseLogging() {
        return isTrue("secsignidserver.caf.verboselogging", false);
    }

    /**
     * Whether changes of the user status are mailed to the audit administrator (secappserver.userstatusmail.enabled, default false).
     */
    public boolean isUserStatusMailEnabled() {
        return isTrue("secappserver.userstatusmail.enabled", false);
    }

    /**
     * Whether the client address is taken from the X-Forwarded-For header (secappserver.usexforwardedfor, default false).
     */
    public boolean isUseXForwardedFor() {
        return isTrue("secappserver.usexforwardedfor", false);
    }

    /**
     * Whether TOTP is offered as a second factor (secsignidserver.totp.enabled, default false).
     */
    public boolean isTotpEnabled() {
        return isTrue("secsignidserver.totp.enabled", false);
    }

    /**
     * Whether downloaded CRLs are stored as a whole in the database (secappserver.crl.storeblob, default false).
     */
    public boolean isStoreCrlBlob() {
        return isTrue("secappserver.crl.storeblob", false);
    }

    /**
     * Whether the texts come from the bundles shipped with the program rather than the database (secsignidserver.localization.staticbundle, default false).
     */
    public boolean isStaticLocalBundleActive() {
        return isTrue("secsignidserver.localization.staticbundle", false);
    }

    /**
     * Whether the remote signature provider sign-me is offered (secsignidserver.signme.enabled, default false).
     */
    public boolean isSignMeEnabled() {
        return isTrue("secsignidserver.signme.enabled", false);
    }

    /**
     * Whether the SecSigner desktop application is offered (secsignidserver.secsigner.enabled, default false).
     */
    public boolean isSecSignerEnabled() {
        return isTrue("secsignidserver.secsigner.enabled", false);
    }

    /**
     * Whether remote signature providers can be configured (secsignidserver.remotesigprov.enabled, default false).
     */
    public boolean isRemoteSigProvEnabled() {
        return isTrue("secsignidserver.remotesigprov.enabled", false);
    }

    /**
     * Whether one-time codes by e-mail are offered as a second factor (secsignidserver.mailotp.enabled, default false).
     */
    public boolean isMailOtpEnabled() {
        return isTrue("secsignidserver.mailotp.enabled", false);
    }

    /**
     * Whether users are looked up in LDAP directories (secsignidserver.ldap.inuse, default false).
     */
    public boolean isLdapInUse() {
        return isTrue("secsignidserver.ldap.inuse", false);
    }

    /**
     * Whether forms are offered in the signature portal (secsignidserver.forms.enabled, default false).
     */
    public boolean isFormsEnabled() {
        return isTrue("secsignidserver.forms.enabled", false);
    }

    /**
     * Whether the extended forms are offered in the signature portal (secsignidserver.formplus.enabled, default false).
     */
    public boolean isFormPlusEnabled() {
        return isTrue("secsignidserver.formplus.enabled", false);
    }

    /**
     * Whether form fields of uploaded documents are detected (secsignidserver.formfielddetection.enabled, default false).
     */
    public boolean isFormFieldDetectionEnabled() {
        return isTrue("secsignidserver.formfielddetection.enabled", false);
    }

    /**
     * Whether the form editor is offered in the signature portal (secsignidserver.formeditor.enabled, default false).
     */
    public boolean isFormEditorEnabled() {
        return isTrue("secsignidserver.formeditor.enabled", false);
    }

    /**
     * Whether users may be put in groups of other organisations (secsignidserver.foreignorggroup.allowed, default false).
     */
    public boolean isForeignOrgGroupAllowed() {
        return isTrue("secsignidserver.foreignorggroup.allowed", false);
    }

    /**
     * Whether FIDO authenticators are offered as a second factor (secsignidserver.fido.enabled, default false).
     */
    public boolean isFidoEnabled() {
        return isTrue("secsignidserver.fido.enabled", false);
    }

    /**
     * Whether users are warned of certificates about to expire (secappserver.expirationwarning.enabled, default false).
     */
    public boolean isExpirationWarningJobEnabled() {
        return isTrue("secappserver.expirationwarning.enabled", false);
    }

    /**
     * Whether stored documents are encrypted (secsignidserver.documentstorage.encryption, default false).
     */
    public boolean isDocumentEncryptionEnabled() {
        return isTrue("secsignidserver.documentstorage.encryption", false);
    }

    /**
     * Whether custom layouts may be read from a directory (secsignidserver.layout.directory.allowed, default false).
     */
    public boolean isDirectoryLayoutAllowed() {
        return isTrue("secsignidserver.layout.directory.allowed", false);
    }

    /**
     * Whether the previous CRL of an issuer is deleted when a new one is stored (secappserver.crl.deleteprevious, default false).
     */
    public boolean isDeletePreviousCrl() {
        return isTrue("secappserver.crl.deleteprevious", false);
    }

    /**
     * Whether requests and responses are written to the debug folder (secappserver.debugdump, default false).
     */
    public boolean isDebugDumpEnabled() {
        return isTrue("secappserver.debugdump", false);
    }

    /**
     * Whether signature contingents are sold and counted (secsignidserver.contingent.enabled, default false).
     */
    public boolean isContingentServiceEnabled() {
        return isTrue("secsignidserver.contingent.enabled", false);
    }

    /**
     * Whether expired contingent packages are deactivated by the scheduler (secsignidserver.contingent.cleanupjob.enabled, default false).
     */
    public boolean isContingentCleanupJobEnabled() {
        return isTrue("secsignidserver.contingent.cleanupjob.enabled", false);
    }

    /**
     * Whether the server issues certificates (secappserver.certificateservice.enabled, default false).
     */
    public boolean isCertificateServiceEnabled() {
        return isTrue("secappserver.certificateservice.enabled", false);
    }

    /**
     * Whether issued smart card certificates are added to the certificate history (secappserver.certhistory.add, default false).
     */
    public boolean isCertHistoryAddEnabled() {
        return isTrue("secappserver.certhistory.add", false);
    }

    /** Same as {@link #isCertHistoryAddEnabled()}. */
    public boolean isAutoInsertEnabled() {
        return isCertHistoryAddEnabled();
    }

    /**
     * Whether signature positions are found automatically (secsignidserver.autosigpos.enabled, default false).
     */
    public boolean isAutoSigPosEnabled() {
        return isTrue("secsignidserver.autosigpos.enabled", false);
    }

    /**
     * Whether the hashes of revoked certificates are archived (secappserver.crl.archivehashes, default false).
     */
    public boolean isArchiveHashes() {
        return isTrue("secappserver.crl.archivehashes", false);
    }

    /**
     * Whether finished portfolios are archived (secsignidserver.archive.enabled, default false).
     */
    public boolean isArchiveEnabled() {
        return isTrue("secsignidserver.archive.enabled", false);
    }

    /**
     * Whether the web server looks in the priority folder before the built-in files (secwebserver.priorityserverroot, default false).
     */
    public boolean isPriorityServerRootEnabled() {
        return isTrue("secwebserver.priorityserverroot", false);
    }

    /**
     * Whether the staging service of the ACME server is used (secappserver.acme.staging, default false).
     */
    public boolean isAcmeStaging() {
        return isTrue("secappserver.acme.staging", false);
    }

    /**
     * Whether the web resources are read from the source folder instead of the class path (secwebserver.loadresourcesfromsource, default false).
     */
    public boolean loadResourcesFromSourceFolder() {
        return isTrue("secwebserver.loadresourcesfromsource", false);
    }

    /**
     * Returns the base URL of the ID server (secsignidserver.baseurl).
     */
    public String getBaseUrl() {
        return this.getProperties().getProperty("secsignidserver.baseurl");
    }

    /**
     * Returns the id of the app the ID server serves (secsignidserver.appid), the scheme of the
     * links the app opens; the mobile URL scheme when not set.
     */
    public String getAppId() {
        return this.getProperties().getProperty("secsignidserver.appid", getMobileUrlScheme());
    }

    /**
     * Returns the terms of service of the ACME server that were accepted (secappserver.acme.acceptedtermsofserviceurl).
     */
    public String getAcmeAcceptedTermsOfServiceUrl() {
        return this.getProperties().getProperty("secappserver.acme.acceptedtermsofserviceurl");
    }

    /**
     * Returns the folder of the ACME account and certificate files (secappserver.acme.datadir).
     */
    public String getAcmeDataDir() {
        return this.getProperties().getProperty("secappserver.acme.datadir");
    }

    /**
     * Returns the password of the ACME key store (secappserver.acme.keypassword).
     */
    public String getAcmeKeyPassword() {
        return this.getProperties().getProperty("secappserver.acme.keypassword");
    }

    /**
     * Returns the subject of the activation e-mail (secsignidserver.activationmail.subject).
     */
    public String getActivationMailSubject() {
        return this.getProperties().getProperty("secsignidserver.activationmail.subject");
    }

    /**
     * Returns the text of the activation e-mail (secsignidserver.activationmail.text).
     */
    public String getActivationMailText() {
        return this.getProperties().getProperty("secsignidserver.activationmail.text");
    }

    /**
     * Returns the name of the audit administrator in the user status mails (secappserver.mail.audit.adminname).
     */
    public String getAuditAdminName() {
        return this.getProperties().getProperty("secappserver.mail.audit.adminname");
    }

    /**
     * Returns the database of the BBS system (secsignidserver.bbs.database).
     */
    public String getBbsDatabase() {
        return this.getProperties().getProperty("secsignidserver.bbs.database");
    }

    /**
     * Returns the host of the BBS system (secsignidserver.bbs.host).
     */
    public String getBbsHost() {
        return this.getProperties().getProperty("secsignidserver.bbs.host");
    }

    /**
     * Returns the name of the BBS system shown to users (secsignidserver.bbs.systemname).
     */
    public String getBbsSystemName() {
        return this.getProperties().getProperty("secsignidserver.bbs.systemname");
    }

    /**
     * Returns the token endpoint of the CAF service (secsignidserver.caf.authendpoint).
     */
    public String getCafAuthApiEndpoint() {
        return this.getProperties().getProperty("secsignidserver.caf.authendpoint");
    }

    /**
     * Returns the password at the CAF service (secsignidserver.caf.auth.password).
     */
    public String getCafAuthPassword() {
        return this.getProperties().getProperty("secsignidserver.caf.auth.password");
    }

    /**
     * Returns the user name at the CAF service (secsignidserver.caf.auth.username).
     */
    public String getCafAuthUsername() {
        return this.getProperties().getProperty("secsignidserver.caf.auth.username");
    }

    /**
     * Returns the usage endpoint of the CAF service (secsignidserver.caf.url).
     */
    public String getCafUrl() {
        return this.getProperties().getProperty("secsignidserver.caf.url");
    }

    /**
     * Returns the separator of CSV exports (secappserver.csv.separator).
     */
    public String getCsvSeparator() {
        return this.getProperties().getProperty("secappserver.csv.separator", ";");
    }

    /**
     * Returns the check configuration new trusted CAs get (secappserver.cacheckconfig.default).
     */
    public String getDefaultCaCheckConfig() {
        return this.getProperties().getProperty("secappserver.cacheckconfig.default");
    }

    /**
     * Returns the name of the default theme (secsignidserver.theme.defaultname).
     */
    public String getDefaultName() {
        return this.getProperties().getProperty("secsignidserver.theme.defaultname");
    }

    /**
     * Returns the folder of stored documents (secsignidserver.documentstorage.directory).
     */
    public String getDocumentContentDirectory() {
        return this.getProperties().getProperty("secsignidserver.documentstorage.directory");
    }

    /**
     * Returns where documents are stored (secsignidserver.documentstorage.type: database, file or s3,
     * or the number): 1 database, 2 encrypted files, 3 Amazon S3, 4 plain files.
     */
    public int getDocumentStorageType() {
        String type = this.getProperties().getProperty("secsignidserver.documentstorage.type", "database").trim();
        switch (type.toLowerCase()) {
            case "database": return 1;
            case "file": return isDocumentEncryptionEnabled() ? 2 : 4;
            case "s3": return 3;
            default:
                try {
                    return Integer.parseInt(type);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Unknown document storage type '" + type + "' in secsignidserver.documentstorage.type.", e);
                }
        }
    }

    /**
     * Whether document content may be stored outside the database: when a content directory is set
     * (secsignidserver.documentstorage.directory).
     */
    public boolean isExternalDocumentStorageEnabled() {
        return getDocumentContentDirectory() != null;
    }

    /**
     * Returns the name of the external CAS system shown to users (secsignidserver.extcas.systemname).
     */
    public String getExtCasSystemName() {
        return this.getProperties().getProperty("secsignidserver.extcas.systemname");
    }

    /**
     * Returns the HSM the server uses, or null (secappserver.hsm).
     */
    public String getHsm() {
        return this.getProperties().getProperty("secappserver.hsm");
    }

    /**
     * Returns the device address of the HSM (secappserver.hsm.device).
     */
    public String getHsmDevice() {
        return this.getProperties().getProperty("secappserver.hsm.device");
    }

    /**
     * Returns the user at the HSM (secappserver.hsm.user).
     */
    public String getHsmUser() {
        return this.getProperties().getProperty("secappserver.hsm.user");
    }

    /**
     * Returns the password at the HSM (secappserver.hsm.password).
     */
    public String getHsmPassword() {
        return this.getProperties().getProperty("secappserver.hsm.password");
    }

    /**
     * Returns the address of the iOS push service (secsignidserver.push.ios.address).
     */
    public String getIosPushAddress() {
        return this.getProperties().getProperty("secsignidserver.push.ios.address");
    }

    /**
     * Returns the PKCS#12 file of the iOS push certificate (secsignidserver.push.ios.certfile).
     */
    public String getIosPushCertFile() {
        return this.getProperties().getProperty("secsignidserver.push.ios.certfile");
    }

    /**
     * Returns the password of the iOS push certificate (secsignidserver.push.ios.certpassword).
     */
    public String getIosPushCertPassword() {
        return this.getProperties().getProperty("secsignidserver.push.ios.certpassword");
    }

    /**
     * Returns the address of the macOS push service (secsignidserver.push.mac.address).
     */
    public String getMacPushAddress() {
        return this.getProperties().getProperty("secsignidserver.push.mac.address");
    }

    /**
     * Returns the PKCS#12 file of the macOS push certificate (secsignidserver.push.mac.certfile).
     */
    public String getMacPushCertFile() {
        return this.getProperties().getProperty("secsignidserver.push.mac.certfile");
    }

    /**
     * Returns the password of the macOS push certificate (secsignidserver.push.mac.certpassword).
     */
    public String getMacPushCertPassword() {
        return this.getProperties().getProperty("secsignidserver.push.mac.certpassword");
    }

    /**
     * Returns the directory URL of the ACME server (secappserver.acme.url).
     */
    public String getLetsEncryptUrl() {
        return this.getProperties().getProperty("secappserver.acme.url");
    }

    /**
     * Returns the URL scheme the SecSign ID app opens (secsignidserver.mobile.urlscheme).
     */
    public String getMobileUrlScheme() {
        return this.getProperties().getProperty("secsignidserver.mobile.urlscheme", "secsignid");
    }

    /**
     * Returns the address of the payment provider's API (secsignidserver.stripe.url).
     */
    public String getStripeApiUrl() {
        return this.getProperties().getProperty("secsignidserver.stripe.url", "https://api.stripe.com");
    }

    /**
     * Returns the address of the Microsoft Graph API (secsignidserver.graph.url).
     */
    public String getGraphApiUrl() {
        return this.getProperties().getProperty("secsignidserver.graph.url", "https://graph.microsoft.com");
    }

    /**
     * Returns the time stamp server of the over signatures (secappserver.oversig.timestampserver.url).
     */
    public String getOversigTimeStampServerUrl() {
        return this.getProperties().getProperty("secappserver.oversig.timestampserver.url");
    }

    /**
     * Returns the folder of the themes (secsignidserver.theme.dir).
     */
    public String getThemeDir() {
        return this.getProperties().getProperty("secsignidserver.theme.dir");
    }

    /**
     * Returns the scheme of the ID server's URLs (secsignidserver.urlscheme).
     */
    public String getUrlScheme() {
        return this.getProperties().getProperty("secsignidserver.urlscheme", "https");
    }

    /**
     * Returns the subject prefix of the user status mails (secappserver.userstatusmail.prefix).
     */
    public String getUserStatusMailPrefix() {
        return this.getProperties().getProperty("secappserver.userstatusmail.prefix", "");
    }

    /**
     * Returns the max-age of the HSTS header; negative for none (secwebserver.hsts.maxage, default -1).
     */
    public int getHstsMaxAgeSeconds() {
        return this.getProperties().getPropertyInt("secwebserver.hsts.maxage", -1);
    }

    /**
     * Returns seconds a time stamp may lie in the future (secappserver.oversig.timestampserver.futuretolerance, default 60).
     */
    public int getOversigTSPServerFutureTimetolerance() {
        return this.getProperties().getPropertyInt("secappserver.oversig.timestampserver.futuretolerance", 60);
    }

    /**
     * Returns the port of the TLS web server (secwebserver.tls.port, default 443).
     */
    public int getHttpsPort() {
        return this.getProperties().getPropertyInt("secwebserver.tls.port", 443);
    }

    /**
     * Returns the port the setup wizard's connection test server listens on: the HTTPS port.
     */
    public int getConnectionTestPort() {
        return getHttpsPort();
    }

    /**
     * Returns days before expiry that the ACME certificate is renewed (secappserver.acme.renewaldays, default 30).
     */
    public int getAcmeRenewalDays() {
        return this.getProperties().getPropertyInt("secappserver.acme.renewaldays", 30);
    }

    /**
     * Returns minutes a CRL is still used after its next update (secappserver.crl.graceperiod.minutes, default 0).
     */
    public int getGracePeriodMinutes() {
        return this.getProperties().getPropertyInt("secappserver.crl.graceperiod.minutes", 0);
    }

    /**
     * Returns the port of the plain web server (secwebserver.port, default -1).
     */
    public int getInternalPort() {
        return this.getProperties().getPropertyInt("secwebserver.port", -1);
    }

    /**
     * Returns seconds an authentication stays cached (secsignidserver.authcache.timeout, default 300).
     */
    public int getAuthenticationCacheTimeout() {
        return this.getProperties().getPropertyInt("secsignidserver.authcache.timeout", 300);
    }

    /**
     * Returns seconds a connection test session lives (secsignidserver.connectionsession.timeout, default 300).
     */
    public int getConnectionSessionTimeout() {
        return this.getProperties().getPropertyInt("secsignidserver.connectionsession.timeout", 300);
    }

    /**
     * Returns seconds the process rights stay cached (secappserver.processcache.timeout, default 60).
     */
    public int getProcessCacheTimeoutSeconds() {
        return this.getProperties().getPropertyInt("secappserver.processcache.timeout", 60);
    }

    /**
     * Returns minutes an unfinished upload is kept (secsignidserver.s3.upload.maxage, default 60).
     */
    public int getUploadMaxAgeMinutes() {
        return this.getProperties().getPropertyInt("secsignidserver.s3.upload.maxage", 60);
    }

    /**
     * Returns minutes an unreferenced stored object is kept (secsignidserver.s3.unreferenced.maxage, default 1440).
     */
    public int getUnreferencedObjectMaxAgeMinutes() {
        return this.getProperties().getPropertyInt("secsignidserver.s3.unreferenced.maxage", 1440);
    }

    /**
     * Returns seconds a logged in session lives without requests (secsignidserver.session.timeout, default 1800).
     */
    public int getSessionTimeout() {
        return this.getProperties().getPropertyInt("secsignidserver.session.timeout", 1800);
    }

    /**
     * Returns the e-mail confirmation validity in seconds; see
     * {@link #getEmailAddressConfirmTicketTimeout()}.
     */
    public int getEmailConfirmationTimeoutSeconds() {
        return getEmailAddressConfirmTicketTimeout();
    }

    /**
     * Returns the seconds an onboarding session lives (secsignidserver.onboarding.timeout, default 600).
     */
    public Long getOnBoardingTimeout() {
        return Long.valueOf(this.getProperties().getPropertyInt("secsignidserver.onboarding.timeout", 600));
    }

    /**
     * Returns the status new users start with (secsignidserver.init.userstatus, default 0).
     */
    public Integer getInitUserStatus() {
        return this.getProperties().getPropertyInt("secsignidserver.init.userstatus", 0);
    }

    /**
     * Returns the status new SecSign IDs start with (secsignidserver.init.secsignidstatus, default 0).
     */
    public Integer getInitSecSignStatus() {
        return this.getProperties().getPropertyInt("secsignidserver.init.secsignidstatus", 0);
    }

    /**
     * Returns the milliseconds between two runs of the scheduler (secappserver.scheduler.period,
     * default one minute).
     */
    public long getSchedulePeriod() {
        return this.getProperties().getPropertyInt("secappserver.scheduler.period", 60000);
    }

    /**
     * Returns the milliseconds between two updates of the licence counters
     * (secappserver.licencecounter.updateinterval, default one hour).
     */
    public long getLicenceCounterUpdateInterval() {
        return this.getProperties().getPropertyInt("secappserver.licencecounter.updateinterval", 3600000);
    }

    /**
     * Returns the DNS names the ACME certificate is requested for (secappserver.acme.dnsnames,
     * separated by commas); empty when none are set.
     */
    public String[] getAcmeDnsNames() {
        String names = this.getProperties().getProperty("secappserver.acme.dnsnames");
        if (names == null || names.trim().isEmpty()) {
            return new String[0];
        }
        List<String> list = new ArrayList<>();
        for (String name : names.split(",")) {
            if (!name.trim().isEmpty()) {
                list.add(name.trim());
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * The server's mail settings; see {@link #getGeneralSettings()}.
     */
    public GeneralSettings getMailConfig() {
        return getGeneralSettings();
    }

    /**
     * Returns the language of the server's own texts (secappserver.defaultlanguage, an ISO code);
     * without one the JVM's locale.
     */
    public java.util.Locale getDefaultLocale() {
        String language = this.getProperties().getProperty("secappserver.defaultlanguage");
        return language == null || language.isEmpty() ? java.util.Locale.getDefault() : new java.util.Locale(language);
    }

    private static String proxyPrefix(int index) {
        return index < 0 ? "secappserver.proxy" : "secappserver.proxy." + index;
    }

    /**
     * Returns the host of a proxy server; index -1 for the default proxy.
     */
    public String getProxyServerName(int index) {
        String host = this.getProperties().getProperty(proxyPrefix(index) + ".host");
        return host == null || host.isEmpty() ? null : host;
    }

    /**
     * Returns the port of a proxy server (default 8080); index -1 for the default proxy.
     */
    public int getProxyServerPort(int index) {
        return this.getProperties().getPropertyInt(proxyPrefix(index) + ".port", 8080);
    }

    /**
     * Returns the user name for a proxy server, or null; index -1 for the default proxy.
     */
    public String getProxyServerUser(int index) {
        String user = this.getProperties().getProperty(proxyPrefix(index) + ".user");
        return user == null || user.isEmpty() ? null : user;
    }

    /**
     * Returns the password for a proxy server (empty if none is set); index -1 for the default proxy.
     */
    public String getProxyServerPassword(int index) {
        return this.getProperties().getProperty(proxyPrefix(index) + ".password", "");
    }

    /**
     * Returns the hosts reached without a proxy server, separated by commas or semicolons, or null;
     * index -1 for the default proxy.
     */
    public String getProxyBypassHosts(int index) {
        return this.getProperties().getProperty(proxyPrefix(index) + ".bypass");
    }

    /**
     * Returns the card access number stored for the smart card of the serial number
     * (secappserver.card.SERIAL.can), or null.
     */
    public String getStoredCardAccessNumber(String cardSerialNumber) {
        return this.getProperties().getProperty("secappserver.card." + cardSerialNumber + ".can");
    }

    /**
     * Returns the name of the setting that holds key i of the trust list chainId.
     */
    public static String tlkPropertyName(int chainId, int i) {
        return "secappserver.trustedlist." + chainId + ".key." + i;
    }

    /**
     * A phone number in one form: blanks, dashes, dots, slashes and brackets left out, a leading 00
     * written as +.
     */
    public String formatPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        String digits = phoneNumber.replaceAll("[\\s\\-./()]", "");
        return digits.startsWith("00") ? "+" + digits.substring(2) : digits;
    }

    /**
     * Returns the public URL of the ID server; the base URL (secsignidserver.baseurl), which all
     * organisations share.
     */
    public java.net.URL getServerUrl(Long orgId) throws MalformedURLException {
        return new java.net.URL(getSecSignIdBaseUrl());
    }

    public java.net.URL getIdServerUrl(Long orgId) throws MalformedURLException {
        return getServerUrl(orgId);
    }

    /**
     * Returns the public host and port of the ID server (see {@link #getMobileHostPort(Long)}).
     */
    public TCPHostPort getPublicHostPort(Long orgId) throws MalformedURLException {
        return getMobileHostPort(orgId);
    }

    public TCPHostPort getHostPort(Long orgId) throws MalformedURLException {
        return getPublicHostPort(orgId);
    }

    /**
     * Returns how often sending a mail of the server is tried again after a failure
     * (secappserver.mail.retrycount, default 1).
     */
    public int getMailRetryCount() {
        return this.getProperties().getPropertyInt("secappserver.mail.retrycount", 1);
    }

    /**
     * Returns whether the server is in maintenance mode (secappserver.maintenance, default off):
     * then only the addresses of {@link #getMaintenanceAllowedAddresses()} are served.
     */
    public boolean isMaintenanceMode() {
        return isTrue("secappserver.maintenance", false);
    }

    /**
     * Returns the addresses served during maintenance (secappserver.maintenance.allowedaddresses,
     * separated by commas); the local host always is.
     */
    public Set<String> getMaintenanceAllowedAddresses() {
        return addressSet("secappserver.maintenance.allowedaddresses");
    }

    /**
     * Returns the addresses that may send serialized Java objects (SecPKI protocol)
     * (secappserver.javaserialized.allowedclients, separated by commas); the local host always may.
     */
    public Set<String> getSerializedObjectClients() {
        return addressSet("secappserver.javaserialized.allowedclients");
    }

    private Set<String> addressSet(String key) {
        Set<String> set = new HashSet<>();
        String value = this.getProperties().getProperty(key);
        if (value != null) {
            for (String address : value.split(",")) {
                if (!address.trim().isEmpty()) {
                    set.add(address.trim());
                }
            }
        }
        return set;
    }

    /**
     * Same as {@link #isLdapInUse()}.
     */
    public boolean isLdapEnabled() {
        return isLdapInUse();
    }
}
