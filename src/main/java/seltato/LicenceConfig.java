package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The licensed options and yearly limits of the installation.
 * <p>
 * The values come from the content of a signed licence file, which {@link LicenceFile} verifies
 * (signature intact and made by a licence signature authority). The content is a properties XML
 * document ({@link Properties#loadFromXML}) with these entries:
 * <ul>
 * <li>an option, e.g. <code>signaturePortal</code>, is licensed when its value is <code>true</code>;</li>
 * <li>a limit, e.g. <code>maxSignatureVerifications</code>, is a number per counting year, where 0
 * or no entry means that the licence sets no number (see {@link LicenceCounters});</li>
 * <li><code>expiryDate</code> (yyyy-MM-dd) ends the licence;</li>
 * <li><code>process.&lt;name&gt;</code> licenses a process (e.g. a schedule's "Class.method"); its
 * value lists the flags <code>active</code> and <code>notifyCA</code>, comma separated.</li>
 * </ul>
 * Without a licence, or with one that fails the verification or has expired, no option and no
 * process is licensed.
 */
public class LicenceConfig {

    private static final String EXPIRY_DATE = "expiryDate";
    private static final String PROCESS_PREFIX = "process.";

    @NotNull
    private final Properties values;
    @Nullable
    private final Date licenceDate;
    private final boolean licenceSet;

    /**
     * @param values the entries of the verified licence
     * @param licenceDate the signing date of the licence, or null without a licence
     */
    LicenceConfig(@NotNull Properties values, @Nullable Date licenceDate) {
        // The given Properties is kept, not copied, so later changes to it change this
        // configuration.
        this.values = values;
        this.licenceDate = licenceDate;
        // A licence counts as set exactly when a date is given. fromSignedLicence always passes
        // one, so every verified licence is set.
        this.licenceSet = licenceDate != null;
    }

    /**
     * The configuration of an installation without a licence: nothing is licensed.
     */
    @NotNull
    public static LicenceConfig unlicensed() {
        // With no date, licenceSet is false, and every option, limit and process check gives the
        // unlicensed answer.
        return new LicenceConfig(new Properties(), null);
    }

    /**
     * Reads and verifies the signed licence.
     *
     * @param signedLicence the PKCS#7 licence data embedding the licence XML
     * @throws ParseException if the signature is invalid, not made by a licence signature authority
     *         or the content is no licence
     * @throws IOException if the data cannot be read
     */
    @NotNull
    public static LicenceConfig fromSignedLicence(@NotNull byte[] signedLicence) throws ParseException, IOException {
        LicenceFile file;
        try {
            // The checked ParseException and IOException of LicenceFile pass on unchanged. Only
            // runtime failures are turned into a ParseException.
            file = new LicenceFile(signedLicence);
        } catch (RuntimeException e) {
            // Damaged data can fail deep in the signature parser; it is no licence either.
            throw new ParseException("The licence data cannot be parsed: " + e, 0);
        }
        Properties values = new Properties();
        try {
            // Any IOException of the XML reading, a malformed properties document included,
            // becomes a ParseException, so load treats it like a bad signature.
            values.loadFromXML(new ByteArrayInputStream(file.getLicenceXml()));
        } catch (IOException e) {
            throw new ParseException("The licence content cannot be read: " + e.getMessage(), 0);
        }
        Date signed = file.getLicenceDate();
        // A verified licence without a signing date gets the epoch as its date, which still marks
        // the licence as set.
        return new LicenceConfig(values, signed == null ? new Date(0L) : signed);
    }

    /**
     * Loads the licence from the given file. Without a file name, or when the licence cannot be
     * read or fails the verification, the error is logged and the unlicensed configuration is
     * returned.
     *
     * @param licenceFileName the licence file, may be null
     */
    @NotNull
    public static LicenceConfig load(@Nullable String licenceFileName) {
        // A blank name counts as none, and the name is trimmed before it is used as a path.
        if (licenceFileName == null || licenceFileName.trim().isEmpty()) {
            Logger.logWarning("No licence file is configured. No licensed option is available.");
            return unlicensed();
        }
        Path path = Paths.get(licenceFileName.trim());
        try {
            // A missing or unreadable file fails here with IOException and ends as unlicensed
            // below.
            LicenceConfig config = fromSignedLicence(Files.readAllBytes(path));
            // Expiry is checked only on loading. The returned configuration does not check it
            // again, so its options stay on until the licence is loaded anew.
            if (config.isExpired()) {
                Logger.logError("The licence " + path + " expired on " + config.getExpiryDate() + ". No licensed option is available.");
                return unlicensed();
            }
            Logger.logInfo("Loaded licence " + path + " of " + config.getLicenceDate());
            return config;
        } catch (ParseException | IOException e) {
            // Any failure yields the unlicensed configuration instead of an exception, so the
            // server runs on without licensed options.
            Logger.logError("The licence " + path + " is not valid: " + e.getMessage() + ". No licensed option is available.");
            return unlicensed();
        }
    }

    /**
     * Whether the licence has an expiry date that has passed.
     */
    public boolean isExpired() {
        Date expiry = getExpiryDate();
        // The expiry date is parsed as 0:00 of that day in the VM's time zone, so the licence
        // counts as expired from the start of that day. An unreadable date becomes the epoch and
        // is therefore always expired.
        return expiry != null && expiry.before(new Date());
    }

    /**
     * Whether a verified licence is present.
     */
    public boolean isLicenceSet() {
        // This is also true for an expired licence read through fromSignedLicence. Only load swaps
        // it for the unlicensed configuration.
        return licenceSet;
    }

    /**
     * The signing date of the licence, or null without a licence.
     */
    @Nullable
    public Date getLicenceDate() {
        return licenceDate;
    }

    /**
     * The end of the licence, or null if it has none.
     */
    @Nullable
    public Date getExpiryDate() {
        String value = values.getProperty(EXPIRY_DATE);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // A new format is made per call, as SimpleDateFormat is not thread safe. It is lenient
            // and reads only a leading date, so an out-of-range day rolls over and trailing text
            // is ignored.
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.trim());
        } catch (ParseException e) {
            // An unreadable date ends the licence at once rather than never.
            Logger.logError("The licence expiry date '" + value + "' cannot be read.");
            return new Date(0L);
        }
    }

    /**
     * Whether the named option is licensed.
     */
    public boolean isOptionEnabled(@NotNull String option) {
        // Without a licence nothing is on. The value is trimmed, and only "true", in any case,
        // enables; a missing entry gives false.
        return licenceSet && Boolean.parseBoolean(values.getProperty(option, "false").trim());
    }

    /**
     * Whether the DocuSign signature appliance (DSA) may sign for the server.
     */
    public boolean isOptionEnabled() {
        return isOptionEnabled("docuSignDsa");
    }

    /**
     * The yearly limit of the given name; 0 where the licence sets none.
     */
    public long getLimit(@NotNull String name) {
        String value = values.getProperty(name);
        // No licence, no entry or a blank entry all give 0, the same as an entry of 0.
        if (!licenceSet || value == null || value.trim().isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // A non-number is logged on every call and treated as no limit.
            Logger.logError("The licence limit " + name + "='" + value + "' is no number.");
            return 0L;
        }
    }

    /**
     * Whether the process is licensed.
     *
     * @param processName the process, e.g. "Class.method" of a schedule
     * @param notifyCARequired whether the licence must allow the process to notify the CA
     * @param activeRequired whether the licence must mark the process active
     */
    public boolean isProcessAvailable(@NotNull String processName, boolean notifyCARequired, boolean activeRequired) {
        if (!licenceSet) {
            return false;
        }
        // The entry key is the prefix plus the exact name, e.g. "process.Class.method", so the
        // name is matched case-sensitively.
        String value = values.getProperty(PROCESS_PREFIX + processName);
        // Without an entry the process is unlicensed, even when neither flag is required.
        if (value == null) {
            return false;
        }
        // Spaces are removed before splitting: "active, notifyCA" gives {"active", "notifyCA"}.
        // Flags are compared case-sensitively, and an empty value gives only the empty string.
        Set<String> flags = new HashSet<>(Arrays.asList(value.replace(" ", "").split(",")));
        // A flag counts only when it is required. With both false, the entry alone licenses the
        // process.
        return (!notifyCARequired || flags.contains("notifyCA")) && (!activeRequired || flags.contains("active"));
    }

    /**
     * Same as {@link #isProcessAvailable(String, boolean, boolean)}.
     */
    public boolean isLicensed(@NotNull String processName, boolean notifyCARequired, boolean activeRequired) {
        return isProcessAvailable(processName, notifyCARequired, activeRequired);
    }

    /**
     * The licence itself, for callers that ask for its information.
     */
    @NotNull
    public LicenceConfig getLicenceInfo() {
        return this;
    }

    /**
     * Start of the current counting year: the first of January, 0:00.
     */
    @NotNull
    public static Date getCurrentYearStartDate() {
        Calendar calendar = new GregorianCalendar();
        // The year is read before clear, which resets every field, so the time of day ends as
        // 0:00.000 in the VM's default time zone.
        int year = calendar.get(Calendar.YEAR);
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * Start of the counting window of one year.
     */
    @NotNull
    public static Date getReferenceDate() {
        // Same as getCurrentYearStartDate: the window is the calendar year, not the last twelve
        // months.
        return getCurrentYearStartDate();
    }

    /**
     * Accounts last used on or after this date count in the current counting year.
     */
    @NotNull
    public static Date getCountedIdsLowerDateLimit() {
        // The same calendar-year start as the other counting dates.
        return getCurrentYearStartDate();
    }

    public boolean isSignaturePortalEnabled() {
        return isOptionEnabled("signaturePortal");
    }

    /**
     * Same as {@link #isSignaturePortalEnabled()}.
     */
    public boolean isSignaturePortalLicensed() {
        return isSignaturePortalEnabled();
    }

    /**
     * Same as {@link #isSignaturePortalEnabled()}.
     */
    public boolean hasSignaturePortalLicense() {
        return isSignaturePortalEnabled();
    }

    public boolean isPortalEnabled() {
        return isOptionEnabled("portal");
    }

    public boolean isRemoteSignatureEnabled() {
        return isOptionEnabled("remoteSignature");
    }

    /**
     * Same as {@link #isRemoteSignatureEnabled()}.
     */
    public boolean isRemoteSignatureLicensed() {
        return isRemoteSignatureEnabled();
    }

    /**
     * Same as {@link #isRemoteSignatureEnabled()}.
     */
    public boolean hasRemoteSignatureOption() {
        return isRemoteSignatureEnabled();
    }

    /**
     * Same as {@link #isRemoteSignatureEnabled()}.
     */
    public boolean hasRemoteLicence() {
        return isRemoteSignatureEnabled();
    }

    /**
     * Same as {@link #isRemoteSignatureEnabled()}.
     */
    public boolean allowsRemoteSignatures() {
        return isRemoteSignatureEnabled();
    }

    public boolean isSimpleRemoteSignatureEnabled() {
        return isOptionEnabled("simpleRemoteSignature");
    }

    public boolean isAdvancedRemoteSignatureEnabled() {
        return isOptionEnabled("advancedRemoteSignature");
    }

    public boolean isQualifiedRemoteSignatureEnabled() {
        return isOptionEnabled("qualifiedRemoteSignature");
    }

    public boolean isQualifiedRemoteSealEnabled() {
        return isOptionEnabled("qualifiedRemoteSeal");
    }

    public boolean hasQualifiedLicence() {
        return isOptionEnabled("qualifiedSignature");
    }

    /** Whether the workflow action "fill form" (action type 20) is licensed. */
    public boolean isAction20Enabled() {
        return isOptionEnabled("fillForm");
    }

    /** Whether the workflow action "upload document" (action type 22) is licensed. */
    public boolean isAction22Enabled() {
        return isOptionEnabled("uploadDocument");
    }

    /** Whether the workflow action "check document" (action type 23) is licensed. */
    public boolean isAction23Enabled() {
        return isOptionEnabled("checkDocument");
    }

    // Licence checks WorkflowConfDao2.buildFeatureMask uses for the action types of its feature mask:
    // f() the remote signature types (8, 9, 17, 18), at() type 20, aw() type 22, ax() type 23.
    public boolean f() { return isRemoteSignatureEnabled(); }
    public boolean at() { return isAction20Enabled(); }
    public boolean aw() { return isAction22Enabled(); }
    public boolean ax() { return isAction23Enabled(); }

    public boolean isSealEnabled() {
        return isOptionEnabled("seal");
    }

    /**
     * Same as {@link #isSealEnabled()}.
     */
    public boolean isSealingEnabled() {
        return isSealEnabled();
    }

    /**
     * Same as {@link #isSealEnabled()}.
     */
    public boolean hasSealLicence() {
        return isSealEnabled();
    }

    public boolean isSealProtocolEnabled() {
        return isOptionEnabled("sealProtocol");
    }

    public boolean isLocalSignatureEnabled() {
        return isOptionEnabled("localSignature");
    }

    public boolean isSimpleSignatureEnabled() {
        return isOptionEnabled("simpleSignature");
    }

    public boolean isSigningEnabled() {
        return isOptionEnabled("signing");
    }

    public boolean isVerificationEnabled() {
        return isOptionEnabled("verification");
    }

    public boolean isAuthenticationEnabled() {
        return isOptionEnabled("authentication");
    }

    public boolean isTimestampEnabled() {
        return isOptionEnabled("timestamp");
    }

    /**
     * Same as {@link #isTimestampEnabled()}.
     */
    public boolean isTimestampingEnabled() {
        return isTimestampEnabled();
    }

    public boolean isArchiveEnabled() {
        return isOptionEnabled("archive");
    }

    /**
     * Same as {@link #isArchiveEnabled()}.
     */
    public boolean isArchivingEnabled() {
        return isArchiveEnabled();
    }

    /**
     * Same as {@link #isArchiveEnabled()}.
     */
    public boolean isArchiveLicensed() {
        return isArchiveEnabled();
    }

    public boolean isFormsEnabled() {
        return isOptionEnabled("forms");
    }

    public boolean isFormEditorEnabled() {
        return isOptionEnabled("formEditor");
    }

    /** Same as {@link #isFormsEnabled()}. */
    public boolean hasFormLicence() {
        return isFormsEnabled();
    }

    /** The form-plus option: new fields may be added to forms ({@link #isFormEditorEnabled()}). */
    public boolean hasFormPlusLicence() {
        return isFormEditorEnabled();
    }

    public boolean isEidEnabled() {
        return isOptionEnabled("eid");
    }

    /**
     * Same as {@link #isEidEnabled()}.
     */
    public boolean isEidLicensed() {
        return isEidEnabled();
    }

    /**
     * Whether the eID access types (6 and 7) of workflow steps may be offered: same as {@link #isEidEnabled()}.
     */
    public boolean isLinkAccessEnabled() {
        return isEidEnabled();
    }

    public boolean isCertificateServiceEnabled() {
        return isOptionEnabled("certificateService");
    }

    public boolean isUseCertServiceManagerEnabled() {
        return isOptionEnabled("certServiceManager");
    }

    /**
     * Same as {@link #isUseCertServiceManagerEnabled()}.
     */
    public boolean isUseCertServiceManagerLicensed() {
        return isUseCertServiceManagerEnabled();
    }

    public boolean isCertGenEnabled() {
        return isOptionEnabled("certGen");
    }

    /**
     * Same as {@link #isCertGenEnabled()}.
     */
    public boolean isCertGenLicensed() {
        return isCertGenEnabled();
    }

    public boolean isCertExpirationWarningLicensed() {
        return isOptionEnabled("certExpirationWarning");
    }

    public boolean allowsSoftKey() {
        return isOptionEnabled("softKey");
    }

    public boolean allowsDTrustCsm() {
        return isOptionEnabled("dTrustCsm");
    }

    public boolean isSecSignerWebRunEnabled() {
        return isOptionEnabled("secSignerWebRun");
    }

    public boolean isExternalActionEnabled() {
        return isOptionEnabled("externalAction");
    }

    public boolean isPaymentEnabled() {
        return isOptionEnabled("payment");
    }

    public boolean isPaymentUserContingentsEnabled() {
        return isOptionEnabled("paymentUserContingents");
    }

    public boolean isPaymentInvoiceEnabled() {
        return isOptionEnabled("paymentInvoice");
    }

    /**
     * Same as {@link #isPaymentInvoiceEnabled()}.
     */
    public boolean isInvoiceEnabled() {
        return isPaymentInvoiceEnabled();
    }

    public boolean isStripeEnabled() {
        return isOptionEnabled("stripe");
    }

    /**
     * Same as {@link #isStripeEnabled()}.
     */
    public boolean isStripeLicensed() {
        return isStripeEnabled();
    }

    public boolean isUserContingentEnabled() {
        return isOptionEnabled("userContingent");
    }

    public boolean isSmsEnabled() {
        return isOptionEnabled("sms");
    }

    public boolean isMailOtpEnabled() {
        return isOptionEnabled("mailOtp");
    }

    public boolean isFidoEnabled() {
        return isOptionEnabled("fido");
    }

    public boolean isTotpEnabled() {
        return isOptionEnabled("totp");
    }

    public boolean isMobileAuthEnabled() {
        return isOptionEnabled("mobileAuth");
    }

    public boolean isOidcEnabled() {
        return isOptionEnabled("oidc");
    }

    public boolean isOidcIdpEnabled() {
        return isOptionEnabled("oidcIdp");
    }

    public boolean isOidcBrokerEnabled() {
        return isOptionEnabled("oidcBroker");
    }

    public boolean isSamlEnabled() {
        return isOptionEnabled("saml");
    }

    public boolean isSamlIdpEnabled() {
        return isOptionEnabled("samlIdp");
    }

    /**
     * Same as {@link #isSamlIdpEnabled()}.
     */
    public boolean isSamlIdpAllowed() {
        return isSamlIdpEnabled();
    }

    public boolean isSamlSpEnabled() {
        return isOptionEnabled("samlSp");
    }

    public boolean isSamlBrokerEnabled() {
        return isOptionEnabled("samlBroker");
    }

    public boolean isPortfolioDeletionEnabled() {
        return isOptionEnabled("portfolioDeletion");
    }

    public boolean isRemSigHstryDeletionEnabled() {
        return isOptionEnabled("remSigHstryDeletion");
    }

    public boolean isExternalUserDeletionLicensed() {
        return isOptionEnabled("externalUserDeletion");
    }

    public boolean isUploadDocumentsEnabled() {
        return isOptionEnabled("uploadDocuments");
    }

    public boolean isQrCodeSignatureEnabled() {
        return isOptionEnabled("qrCodeSignature");
    }

    public boolean isPublicSignatureValidatorEnabled() {
        return isOptionEnabled("publicSignatureValidator");
    }

    /** Same as {@link #isPublicSignatureValidatorEnabled()}. */
    public boolean isSignatureValidatorPublicAllowed() {
        return isPublicSignatureValidatorEnabled();
    }

    public boolean isPluginPinAccountEnabled() {
        return isOptionEnabled("pluginPinAccount");
    }

    public boolean isMultipleOrgsEnabled() {
        return isOptionEnabled("multipleOrgs");
    }

    public boolean isSmtpSignEnabled() {
        return isOptionEnabled("smtpSign");
    }

    public boolean isSmtpSigcheckEnabled() {
        return isOptionEnabled("smtpSigcheck");
    }

    public boolean isSmtpInboxEnabled() {
        return isOptionEnabled("smtpInbox");
    }

    public boolean isBulkSignatureEnabled() {
        return isOptionEnabled("bulkSignature");
    }

    /**
     * Same as {@link #isBulkSignatureEnabled()}.
     */
    public boolean hasBulkSignOption() {
        return isBulkSignatureEnabled();
    }

    public boolean hasWorkflowOption() {
        return isOptionEnabled("workflow");
    }

    public boolean isAutoSigPosEnabled() {
        return isOptionEnabled("autoSigPos");
    }

    public boolean isSignMeLicensed() {
        return isOptionEnabled("signMe");
    }

    public boolean isSpextValEnabled() {
        return isOptionEnabled("spextVal");
    }

    public boolean isFixedSignatureImageReminder() {
        return isOptionEnabled("fixedSignatureImageReminder");
    }

    public boolean hasExtendedFeatures() {
        return isOptionEnabled("extendedFeatures");
    }

    public long getMaxSignatureVerifications() {
        return getLimit("maxSignatureVerifications");
    }

    public long getMaxSignedPagesVerifications() {
        return getLimit("maxSignedPagesVerifications");
    }

    public long getMaxSimpleSignatureCreations() {
        return getLimit("maxSimpleSignatureCreations");
    }

    public long getMaxAdvancedSignatureCreations() {
        return getLimit("maxAdvancedSignatureCreations");
    }

    public long getMaxLocalSignatureCreations() {
        return getLimit("maxLocalSignatureCreations");
    }

    public long getMaxLocalAndRemoteSignatures() {
        return getLimit("maxLocalAndRemoteSignatures");
    }

    public long getMaxQualifiedSignatures() {
        return getLimit("maxQualifiedSignatures");
    }

    public long getMaxRemoteSignatures() {
        return getLimit("maxRemoteSignatures");
    }

    public long getMaxSimpleRemoteSignatures() {
        return getLimit("maxSimpleRemoteSignatures");
    }

    public long getMaxAdvancedRemoteSignatures() {
        return getLimit("maxAdvancedRemoteSignatures");
    }

    public long getMaxQualifiedRemoteSignatures() {
        return getLimit("maxQualifiedRemoteSignatures");
    }

    public long getMaxQualifiedRemoteSealSignatures() {
        return getLimit("maxQualifiedRemoteSealSignatures");
    }

    public long getMaxAdvancedSealSignatures() {
        return getLimit("maxAdvancedSealSignatures");
    }

    public long getMaxQualifiedSealIdSignatures() {
        return getLimit("maxQualifiedSealIdSignatures");
    }

    public long getMaxQualifiedSealSignatures() {
        return getLimit("maxQualifiedSealSignatures");
    }

    public long getMaxRemoteIdentifications() {
        return getLimit("maxRemoteIdentifications");
    }

    public long getMaxEIdIdentifications() {
        return getLimit("maxEIdIdentifications");
    }

    public long getMaxEmailSignatureVerifications() {
        return getLimit("maxEmailSignatureVerifications");
    }

    public long getMaxSecSignIdLogIns() {
        return getLimit("maxSecSignIdLogIns");
    }

    public long getMaxPasswordLogIns() {
        return getLimit("maxPasswordLogIns");
    }

    public long getMaxFidoLogIns() {
        return getLimit("maxFidoLogIns");
    }

    public long getMaxTotpLogIns() {
        return getLimit("maxTotpLogIns");
    }

    public long getMaxMailOtpLogIns() {
        return getLimit("maxMailOtpLogIns");
    }

    public long getMaxSms() {
        return getLimit("maxSms");
    }

    public long getMaxExternalUsers() {
        return getLimit("maxExternalUsers");
    }

    /**
     * Same as {@link #getMaxEIdIdentifications()}.
     */
    public long getEidIdentificationsLimit() {
        return getMaxEIdIdentifications();
    }

    public long getUserIdLimit() {
        return getLimit("maxUserIds");
    }

    /**
     * Same as {@link #getMaxExternalUsers()}.
     */
    public long getExternalUserLimit() {
        return getMaxExternalUsers();
    }

    /**
     * The entries of the licence, one "name=value" line each, sorted by name.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // Properties iterates in hash order, so the TreeSet sorts the names to keep the text
        // stable. Values, limits and process flags included, are printed as stored.
        for (String name : new java.util.TreeSet<>(values.stringPropertyNames())) {
            text.append(name).append('=').append(values.getProperty(name)).append('\n');
        }
        return text.toString();
    }

    /**
     * Same as {@link #getUserIdLimit()}.
     */
    public long getAllowedUsers() {
        return getUserIdLimit();
    }

    /**
     * Same as {@link #getExternalUserLimit()}.
     */
    public long getAllowedExternalUsers() {
        return getExternalUserLimit();
    }

    public long getOrgLimit() {
        return getLimit("maxOrgs");
    }

    public long getSignedDocHashLimit() {
        return getLimit("maxSignedDocHashes");
    }

    /**
     * Same as {@link #getMaxSignatureVerifications()}.
     */
    public long getVerifiedSigsLimit() {
        return getMaxSignatureVerifications();
    }

    /**
     * Same as {@link #getMaxSignedPagesVerifications()}.
     */
    public long getVerifiedSigPagesLimit() {
        return getMaxSignedPagesVerifications();
    }

    /**
     * Same as {@link #getMaxLocalSignatureCreations()}.
     */
    public long getCreatedLocalSigsLimit() {
        return getMaxLocalSignatureCreations();
    }

    /**
     * Same as {@link #getMaxSimpleSignatureCreations()}.
     */
    public long getCreatedSimpleSigsLimit() {
        return getMaxSimpleSignatureCreations();
    }

    /**
     * Same as {@link #getMaxAdvancedSignatureCreations()}.
     */
    public long getCreatedAdvancedSigsLimit() {
        return getMaxAdvancedSignatureCreations();
    }

    /**
     * Same as {@link #getMaxRemoteIdentifications()}.
     */
    public long getRemoteIdentificationsLimit() {
        return getMaxRemoteIdentifications();
    }

    /**
     * Same as {@link #getMaxAdvancedSealSignatures()}.
     */
    public long getCreatedAdvancedSealsLimit() {
        return getMaxAdvancedSealSignatures();
    }

    /**
     * Same as {@link #getMaxQualifiedSealIdSignatures()}.
     */
    public long getCreatedQualifiedSealIdsLimit() {
        return getMaxQualifiedSealIdSignatures();
    }

    /**
     * Same as {@link #getMaxQualifiedSignatures()}.
     */
    public long getCreatedQualifiedSigsLimit() {
        return getMaxQualifiedSignatures();
    }

    /**
     * Same as {@link #getMaxQualifiedSealSignatures()}.
     */
    public long getCreatedQualifiedSealsLimit() {
        return getMaxQualifiedSealSignatures();
    }

    /**
     * Same as {@link #getMaxSimpleRemoteSignatures()}.
     */
    public long getCreatedSimpleRmtSigsLimit() {
        return getMaxSimpleRemoteSignatures();
    }

    /**
     * Same as {@link #getMaxAdvancedRemoteSignatures()}.
     */
    public long getCreatedAdvancedRmtSigsLimit() {
        return getMaxAdvancedRemoteSignatures();
    }

    /**
     * Same as {@link #getMaxQualifiedRemoteSignatures()}.
     */
    public long getCreatedQualifiedRmtSigsLimit() {
        return getMaxQualifiedRemoteSignatures();
    }

    /**
     * Same as {@link #getMaxQualifiedRemoteSealSignatures()}.
     */
    public long getCreatedQualifiedRmtSealsLimit() {
        return getMaxQualifiedRemoteSealSignatures();
    }

    /**
     * Same as {@link #getMaxRemoteSignatures()}.
     */
    public long getCreatedRemoteSigsLimit() {
        return getMaxRemoteSignatures();
    }

    public long getCreatedEmailSigsLimit() {
        return getLimit("maxEmailSignatureCreations");
    }

    /**
     * Same as {@link #getMaxEmailSignatureVerifications()}.
     */
    public long getVerifiedEmailSigsLimit() {
        return getMaxEmailSignatureVerifications();
    }

    public long getSecRouterCertLoginsLimit() {
        return getLimit("maxSecRouterCertLogIns");
    }

    /**
     * Same as {@link #getMaxSecSignIdLogIns()}.
     */
    public long getSecSignIdLoginsLimit() {
        return getMaxSecSignIdLogIns();
    }

    /**
     * Same as {@link #getMaxPasswordLogIns()}.
     */
    public long getPasswordLoginsLimit() {
        return getMaxPasswordLogIns();
    }

    /**
     * Same as {@link #getMaxFidoLogIns()}.
     */
    public long getFidoLoginsLimit() {
        return getMaxFidoLogIns();
    }

    /**
     * Same as {@link #getMaxTotpLogIns()}.
     */
    public long getTotpLoginsLimit() {
        return getMaxTotpLogIns();
    }

    /**
     * Same as {@link #getMaxMailOtpLogIns()}.
     */
    public long getMailOtpLoginsLimit() {
        return getMaxMailOtpLogIns();
    }

    /**
     * Same as {@link #getMaxSms()}.
     */
    public long getSmsLimit() {
        return getMaxSms();
    }

    /**
     * Same as {@link #getMaxLocalAndRemoteSignatures()}.
     */
    public long getCreatedSigsLimit() {
        return getMaxLocalAndRemoteSignatures();
    }

}
