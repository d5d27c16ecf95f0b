package welroren.common;

import java.io.File;
import java.io.IOException;

/**
 * Typed reads of the settings shared by the server and the client programs: logging, language,
 * TLS versions, proxy, card readers and soft certificates. Each getter reads its key on every call
 * and gives the stated default when the key is missing.
 */
public class GeneralOptions {

    private PropertyUtil properties;

    /**
     * Options over empty properties, to be filled by the subclass.
     */
    protected GeneralOptions() {
        this(new PropertyUtil());
    }

    public GeneralOptions(PropertyUtil properties) {
        // A null argument gives empty properties, so getProperties never returns null and every
        // key falls back to its default.
        this.properties = properties != null ? properties : new PropertyUtil();
    }

    protected PropertyUtil getProperties() {
        return properties;
    }

    /**
     * "true", "on", "yes" and "1" are true, ignoring case; any other set value is false.
     */
    protected boolean isTrue(String key, boolean defaultValue) {
        // getProperty trims the value, so a value of only blanks is empty here and gives the
        // default.
        String value = getProperties().getProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        // Words are compared ignoring case: "TRUE", "On", "YES" and "1" are true; "y", "01" or
        // "enabled" are false, not the default.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on")
                || value.equalsIgnoreCase("yes") || value.equals("1");
    }

    protected boolean isTrue(String key, Boolean defaultValue) {
        // A null default counts as false.
        return isTrue(key, defaultValue != null && defaultValue);
    }

    // ================= logging =====================================================================

    public int getLogMaxLogType(int defaultValue) {
        // Every int getter passes on a NumberFormatException when the value is set but is not a
        // decimal integer, for example "30d".
        return getProperties().getPropertyInt("welroren.log.maxlogtype", defaultValue);
    }

    public boolean isLogStdoutActive() {
        // Standard output logging stays on unless the key holds a value other than the four true
        // words.
        return isTrue("welroren.log.stdout", true);
    }

    public boolean isLogFileActive() {
        return isTrue("welroren.log.file", false);
    }

    public String getLogFilename() {
        return getProperties().getProperty("welroren.log.filename");
    }

    public String getLogDir() {
        return getProperties().getProperty("welroren.log.dir");
    }

    /**
     * Whether the log file name changes with each new file.
     */
    public boolean isLogFilenameAlter() {
        return isTrue("welroren.log.filename.alter", false);
    }

    /**
     * Whether the date is part of the log file name.
     */
    public boolean isLogFilenameDate() {
        return isTrue("welroren.log.filename.date", true);
    }

    public boolean isLogGzip() {
        return isTrue("welroren.log.gzip", false);
    }

    public String getLogstashUrl() {
        return getProperties().getProperty("welroren.log.logstash.url");
    }

    // ================= language, directories, resources =============================================

    public String getLanguage() {
        // A value of only blanks gives an empty string here, not "de", because getProperty with a
        // default replaces only missing keys; the same holds for the region.
        return getProperties().getProperty("welroren.language", "de");
    }

    public String getRegion() {
        return getProperties().getProperty("welroren.region", "DE");
    }

    public String getConfigDir() {
        return getProperties().getProperty("welroren.configdir");
    }

    /**
     * The folder under the user's home directory used when no config directory is set.
     */
    public String getConfigSubDirName() {
        return getProperties().getProperty("welroren.configsubdir", ".welroren");
    }

    public String getJvmVersion() {
        // Read from the JVM's system properties, not from these settings.
        return System.getProperty("java.version");
    }

    public String getResourceJarName() throws IOException {
        return getResourceJarName(false);
    }

    /**
     * @param mustExist whether a configured JAR file that does not exist is an error
     * @throws IOException when mustExist is set and the configured file does not exist
     */
    public String getResourceJarName(boolean mustExist) throws IOException {
        String name = getProperties().getProperty("welroren.resourcejar");
        // A missing key is never an error, even with mustExist; a directory of that name fails the
        // isFile check.
        if (mustExist && name != null && !new File(name).isFile()) {
            throw new IOException("Resource JAR \"" + name + "\" not found.");
        }
        return name;
    }

    // ================= TLS and HTTP ================================================================

    /**
     * The minor TLS version, 1 for TLS 1.0 to 4 for TLS 1.3.
     */
    public int getTlsMinVersionMinor() {
        // The defaults, 3 here and 4 for the maximum, stand for TLS 1.2 and TLS 1.3.
        return getProperties().getPropertyInt("welroren.tls.minversion.minor", 3);
    }

    public int getTlsMaxVersionMinor() {
        return getProperties().getPropertyInt("welroren.tls.maxversion.minor", 4);
    }

    public boolean isUseJdkUrlConnection() {
        return isUseJdkUrlConnection(false);
    }

    public boolean isUseJdkUrlConnection(boolean defaultValue) {
        return isTrue("welroren.http.usejdkurlconnection", defaultValue);
    }

    public String getProxyAutoConfUrl() {
        return getProperties().getProperty("welroren.proxy.autoconfurl");
    }

    public String getProxyHttpsList() {
        return getProperties().getProperty("welroren.proxy.https.list");
    }

    public String getProxyHttpsBypass() {
        return getProperties().getProperty("welroren.proxy.https.bypass");
    }

    public boolean isNeverAskUserForProxyPassword() {
        return isTrue("welroren.proxy.neveraskpassword", false);
    }

    public boolean isProxyMaintainSystemProperties() {
        return isTrue("welroren.proxy.maintainsystemproperties", false);
    }

    // ================= certificates and signing ====================================================

    public boolean isPkcs7SmimeCap() {
        return isTrue("welroren.pkcs7.smimecap", true);
    }

    public boolean isCheckNonSignatureCertificatesForSigning() {
        return isTrue("welroren.sign.checknonsignaturecerts", false);
    }

    public int getCertExpireWarnDays() {
        return getProperties().getPropertyInt("welroren.cert.expirewarndays", 30);
    }

    /**
     * Seconds an OCSP answer is kept.
     */
    public int getOcspCacheTimeLimit() {
        // 300 seconds is five minutes.
        return getProperties().getPropertyInt("welroren.ocsp.cachetimelimit", 300);
    }

    public boolean isCertAllowPseudonym() {
        return isTrue("welroren.cert.allowpseudonym", true);
    }

    public boolean isQualifiedCertRequired() {
        return isTrue("welroren.cert.qualifiedrequired", false);
    }

    public boolean isCertAllowECC() {
        return isTrue("welroren.cert.allowecc", true);
    }

    public boolean isSecSignerApiValidateCertChain() {
        return isTrue("secsignerapi.validatecertchain", true);
    }

    public boolean isSecSignerApiCheckRevocation() {
        return isTrue("secsignerapi.checkrevocation", true);
    }

    public boolean isSecSignerApiEnableDecrypt() {
        return isTrue("secsignerapi.enabledecrypt", false);
    }

    /**
     * Minutes a signature clearance stays valid; 0 means no clearance.
     */
    public int getSecSignerApiClearanceMinutes() {
        return getProperties().getPropertyInt("secsignerapi.clearance.minutes", 0);
    }

    public int getSecSignerApiClearanceSigCount() {
        return getProperties().getPropertyInt("secsignerapi.clearance.sigcount", 0);
    }

    public static String getOversigTimestampServerCertFilePropName(int index) {
        // Index 0 or below gives the key without a suffix,
        // "welroren.oversig.timestampserver.certfile"; index 2 gives
        // "welroren.oversig.timestampserver.certfile.2".
        return "welroren.oversig.timestampserver.certfile" + (index > 0 ? "." + index : "");
    }

    public static String getOversigTimestampServerCertFilePropName() {
        return getOversigTimestampServerCertFilePropName(0);
    }

    public String getOversigTimeStampServerCertFilename(int index) {
        return getProperties().getProperty(getOversigTimestampServerCertFilePropName(index));
    }

    public String getOversigTimeStampServerCertFilename() {
        return getOversigTimeStampServerCertFilename(0);
    }

    // ================= card readers and soft certificates ===========================================

    public static String getCardReaderPropName(int id) {
        // Id 1 gives "secsignerapi.cardreader.1"; no range is checked, so 0 and negative ids give
        // keys too.
        return "secsignerapi.cardreader." + id;
    }

    public String getCardReader(int id) {
        return getProperties().getProperty(getCardReaderPropName(id));
    }

    /**
     * The warning shown before a PIN is entered after a wrong one, or the given default.
     */
    public String getFalsePinWarning(String defaultWarning) {
        // A blank value gives an empty warning, not the default.
        return getProperties().getProperty("secsignerapi.falsepinwarning", defaultWarning);
    }

    public boolean isUsePinpad() {
        return isTrue("secsignerapi.usepinpad", true);
    }

    public boolean isSupportReaderPcscWithoutSecurePin() {
        return isTrue("secsignerapi.reader.pcscwithoutsecurepin", true);
    }

    public boolean isSupportReaderPkcs11() {
        return isTrue("secsignerapi.reader.pkcs11", false);
    }

    public boolean isPkcs11TryAllLibraries() {
        return isTrue("secsignerapi.reader.pkcs11.tryall", false);
    }

    public boolean isTcosCardSignWithNetkeyInsteadOfSigg() {
        return isTrue("secsignerapi.tcos.signwithnetkey", false);
    }

    public boolean isTcosCardSignWithNetkeyChoice() {
        return isTrue("secsignerapi.tcos.signwithnetkey.choice", false);
    }

    /**
     * The PIN stored for the signature card of the given name, or null.
     */
    public String getStoredSigPin(String cardName) {
        // The name is appended as given; a null name reads the key "secsignerapi.sigpin.null".
        return getProperties().getProperty("secsignerapi.sigpin." + cardName);
    }

    public String getSoftCertKeyFilename(int id) {
        // Soft certificate id 1 uses the keys "secsignerapi.softcert.1.keyfile", ".keypassword"
        // and ".certfile".
        return getProperties().getProperty("secsignerapi.softcert." + id + ".keyfile");
    }

    public String getSoftCertKeyPassword(int id) {
        return getProperties().getProperty("secsignerapi.softcert." + id + ".keypassword");
    }

    public String getSoftCertCertFilename(int id) {
        return getProperties().getProperty("secsignerapi.softcert." + id + ".certfile");
    }

    // ================= PIN dialog ==================================================================

    public java.awt.Color getPinDialogDlgBgColor() {
        // Each colour is "#rrggbb" or "r,g,b"; a malformed value throws NumberFormatException
        // instead of giving the default.
        return getProperties().getPropertyColor("welroren.pindialog.background.color", new java.awt.Color(255, 255, 255));
    }

    public java.awt.Color getPinDialogTextBgColor() {
        return getProperties().getPropertyColor("welroren.pindialog.text.background.color", new java.awt.Color(255, 255, 255));
    }

    public java.awt.Color getPinDialogTextColor() {
        return getProperties().getPropertyColor("welroren.pindialog.text.color", java.awt.Color.BLACK);
    }

    public java.awt.Color getPinDialogButtonColor() {
        // The default 0,51,153 is #003399; the line colour has the same default.
        return getProperties().getPropertyColor("welroren.pindialog.button.color", new java.awt.Color(0, 51, 153));
    }

    public java.awt.Color getPinDialogButtonText() {
        return getProperties().getPropertyColor("welroren.pindialog.button.textcolor", java.awt.Color.WHITE);
    }

    public java.awt.Color getPinDialogLPinInstructionColor() {
        return getProperties().getPropertyColor("welroren.pindialog.instruction.color", java.awt.Color.BLACK);
    }

    public java.awt.Color getPinDialogLineColor() {
        return getProperties().getPropertyColor("welroren.pindialog.line.color", new java.awt.Color(0, 51, 153));
    }

    /**
     * Returns whether the form fields of uploaded documents are read and filled in the signature
     * portal (secsignidserver.docformfields.enabled, default off).
     */
    public boolean isDocFormFieldsEnabled() {
        return isTrue("secsignidserver.docformfields.enabled", false);
    }
}
