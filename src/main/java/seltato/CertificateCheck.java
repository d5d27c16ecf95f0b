/*
 * Turns the state of configured certificates into notifications for a user. collectCertificates
 * builds, for one organization, a map of entries keyed by property name, where each entry is a
 * string map written either by addCertificateNotification or by a catch block. check gets that
 * map, once per organization when a CertificateCache is supplied, and toNotifications converts
 * each entry through mapNotification into a typed notification. The flag keys expired, error and
 * warn written during collection decide which notification class mapping chooses, so both halves
 * must agree on key names and on the shared timestamp pattern.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import welroren.mobile.bo.PushNotiSettings;

public class CertificateCheck implements Check {
    private final AppContext config;
    private final Connection connection;
    /**
     * Empty unless the three-argument constructor is used; when it is present, check reuses the
     * cached map for the organization instead of reading the certificates again.
     */
    private Optional<CertificateCache> cache = Optional.<CertificateCache>empty();

    public CertificateCheck(final AppContext config, final Connection connection) {
        this.config = config;
        this.connection = connection;
    }

    public CertificateCheck(final AppContext config, final Connection connection, final CertificateCache cache) {
        this.config = config;
        this.connection = connection;
        this.cache = Optional.of(cache);
    }

    @Override
    public List<Notification2> check(final Long orgId, final Long userId) {
        Logger.logVerbose("Certificate Check started for Org " + orgId + " and User " + userId);

        // With a cache, computeIfAbsent runs collectCertificates only for an org id it has not
        // seen, so later users of the same organization get the same entries. Without one, every
        // call reloads all certificates. Notifications are still built fresh here, so each one
        // carries the current user id.
        final Map<String, Object> map = this.cache.map(c -> c.getOrLoad(orgId, this::collectCertificates))
                .orElseGet(() -> collectCertificates(orgId));
        return toNotifications(map, orgId, userId);
    }

    @Override
    public List<NotificationType> getTypes() {
        // Lists the notification types that mapNotification can construct, including the push
        // variants.
        return Arrays.asList(NotificationType.CERTIFICATE_EXPIRED, NotificationType.CERTIFICATE_EXPIRING, NotificationType.CERTIFICATE_VALIDATION_ERROR, NotificationType.CERTIFICATE_PUSH_NOTIFICATION_EXPIRED, NotificationType.CERTIFICATE_PUSH_NOTIFICATION_EXPIRING, NotificationType.CERTIFICATE_PUSH_NOTIFICATION_VALIDATION_ERROR);
    }

    private final List<Notification2> toNotifications(Map<String, Object> map, final Long orgId, final Long userId) {
        // Each map value is mapped on its own, and values that map to an empty Optional are
        // dropped, so an entry that is logged and skipped does not stop the others.
        return map
                .values().stream()
                .map(obj -> mapNotification(obj, orgId, userId))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private final Optional<Notification2> mapNotification(final Object obj, final Long orgId, final Long userId) {
        // Entries written by this class are string maps; any other value is logged and skipped.
        if (!(obj instanceof Map)) {
            Logger.logError("Invalid object type: " + obj);
            return Optional.empty();
        }

        final Map<String, Object> definition = (Map<String, Object>) obj;

        // The stored text comes from the SimpleDateFormat pattern in addCertificateNotification,
        // and parseInstant uses the same pattern, so an offset written as +0100 parses back to the
        // same instant.
        Optional<Instant> validNotAfter = Optional.ofNullable(definition.get("validNotAfter"))
                .map(Object::toString)
                .map(this::parseInstant);
        final Optional<String> property = Optional.ofNullable(definition.get("property")).map(Object::toString);
        final Optional<String> cert = Optional.ofNullable(definition.get("cert")).map(Object::toString);
        final Optional<String> pushNotification = Optional.ofNullable(definition.get("pushnotification")).map(Object::toString);

        // Any entry with a push type key, such as the iOS and Mac entries written by
        // collectCertificates, is logged and dropped here before the flag keys are examined.
        if (definition.containsKey("pushnotification")) {
            Logger.logInfo("Skip pushnotifications.");
            return Optional.empty();
        }

        // The flag keys are tested in the order expired, error, warn, and
        // addCertificateNotification writes only one of them per entry. A missing required field
        // makes Optional.get throw NoSuchElementException, which the catch below logs before
        // returning empty. For example, the ApplePushCerts entry holds only error, so
        // property.get() throws for it.
        try {
            if (definition.containsKey("expired")) {
                return pushNotification.isPresent()
                        ? Optional.of(new CertificatePushExpiredNotification(userId, orgId, validNotAfter.orElse(null), pushNotification.get()))
                        : Optional.of(new CertificateExpiredNotification(userId, orgId, validNotAfter.get(), property.get(), cert.get()));
            } else if (definition.containsKey("error")) {
                // The error flag covers both a certificate that is not valid yet and a load
                // failure recorded by collectCertificates; the validation-error notifications are
                // built without validNotAfter, so either kind maps here.
                return pushNotification.isPresent()
                        ? Optional.of(new CertificatePushValidationErrorNotification(userId, orgId, pushNotification.get()))
                        : Optional.of(new CertificateValidationErrorNotification(userId, orgId, property.get(), cert.get()));
            } else if (definition.containsKey("warn")) {
                return pushNotification.isPresent()
                        ? Optional.of(new CertificatePushExpiringNotification(userId, orgId, validNotAfter.get(), pushNotification.get()))
                        : Optional.of(new CertificateExpiringNotification(userId, orgId, validNotAfter.get(), property.get(), cert.get()));
            }
            // Reached when an entry has none of the three flag keys.
            Logger.logError("Notification could not be mapped: " + definition);
        } catch (Exception e) {
            Logger.logError("Failed to map notification: " + definition + ", " + e);
        }

        return Optional.empty();
    }

    private final Instant parseInstant(String s) {
        // Pattern letter Z reads a numeric offset such as +0100, which matches what
        // SimpleDateFormat writes for Z; text in any other shape throws DateTimeParseException.
        return OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")).toInstant();
    }


    @SuppressWarnings("Duplicates")
    private final Map<String, Object> collectCertificates(final Long orgId) {
        // Keys are property names or the labels iOS, Mac and ApplePushCerts, so each source gets
        // its own entry, and a later write under the same key replaces the earlier one.
        final Map<String, Object> orgConfig = new HashMap<>();
        final ServerOptions config = this.config.getServerOptions();
        // One instant is taken for the whole run, so every certificate is judged against the same
        // time.
        final Date now = new Date();

        // TLS chains are numbered consecutively; the first index without a key file ends the list
        for (int i = 0; ; i++) {
            if (null == config.getTlsServerKeyFileName(i)) {
                Logger.logInfo("Static TLS server certificate chain configuration finished with " + i + " chains.");
                break;
            }

            // Used both as the entry key and as the property field, so a failing chain is reported
            // under the same key that a readable one would use.
            String chainProperty = "secappserver.tls.server." + i + ".keyfilename";

            try {
                // ChainNames supplies the certificate file names of chain i to SoftkeyImport. Any
                // exception while loading becomes an error entry for that chain, and the loop goes
                // on to the next index.
                X509CertImpl cert = new SoftkeyImport(new ChainNames(config, i), config.getTlsServerKeyFileName(i), null, config.getTlsServerKeyPassword(i)).getCertificate();
                CertificateCheck.addCertificateNotification(cert, now, config.getTlsServerKeyFileName(i), chainProperty, orgConfig, null);
            } catch (Exception e) {
                final Map<String, String> map = new HashMap<>();
                map.put("error", e.getMessage());
                map.put("property", chainProperty);
                map.put("cert", config.getTlsServerKeyFileName(i));
                orgConfig.put(chainProperty, map);
            }

        }

        try {
            // Settings are read per organization over the connection. Any failure in this block,
            // including loading either Apple certificate, adds one ApplePushCerts entry that holds
            // only the error message; an iOS entry that was already added stays in the map.
            final PushNotiSettings settings = new PushNotiSettingsBl(this.config, null).findByOrgId(orgId, this.connection);
            // Both the certificate bytes and the password must be set. With a password,
            // loadCertificate reads the bytes as a PKCS#12 container, and the pushType argument
            // makes the entry carry pushnotification instead of property and cert.
            if (settings.getIOSCert() != null && settings.getIOSPassword() != null) {
                addCertificateNotification(loadCertificate(settings.getIOSCert(), settings.getIOSPassword()), now, null, "iOS", orgConfig, "iOS");
            }
            if (settings.getMacCert() != null && settings.getMacPassword() != null) {
                addCertificateNotification(loadCertificate(settings.getMacCert(), settings.getMacPassword()), now, null, "Mac", orgConfig, "Mac");
            }
        } catch (Exception e) {
            final Map<String, String> map1 = new HashMap<>();
            map1.put("error", e.getMessage());
            orgConfig.put("ApplePushCerts", map1);
        }

        // Starts as the certificate-file property and is switched to the key-file property only
        // when that branch runs, so the catch below reports the failure under the property
        // actually used.
        String mobileSignApiCertProp = "secappserver.mobile.signature.api.certfilename";
        final String mobileSignApiCertFileName = config.getMobileSignatureApiCertFileName();
        try {
            // A certificate file name takes precedence, and the key file is used only when no
            // certificate file is configured; with neither set, no entry is written.
            if (mobileSignApiCertFileName == null) {
                if (config.getMobileSignatureApiKeyFileName() != null) {
                    mobileSignApiCertProp = "secappserver.mobile.signature.api.keyfilename";
                    addCertificateNotification(new SoftkeyImport(new CertFileNames(config), config.getMobileSignatureApiKeyFileName(), null, config.getMobileSignatureApiPrivKeyPassword()).getCertificate(), now, config.getMobileSignatureApiKeyFileName(), mobileSignApiCertProp, orgConfig, null);
                }
            } else {
                // A null password makes loadCertificate parse the bytes as a single X.509
                // certificate rather than as a PKCS#12 container.
                addCertificateNotification(loadCertificate(FileUtil.readBytes(mobileSignApiCertFileName), null), now, mobileSignApiCertFileName, mobileSignApiCertProp, orgConfig, null);
            }
        } catch (Exception e) {
            final Map<String, String> map2 = new HashMap<>();
            map2.put("error", e.getMessage());
            map2.put("property", mobileSignApiCertProp);
            // cert is the key file name when the key file branch was taken.
            map2.put("cert", mobileSignApiCertFileName != null ? mobileSignApiCertFileName : config.getMobileSignatureApiKeyFileName());
            orgConfig.put(mobileSignApiCertProp, map2);
        }

        Logger.logVerbose("Certificate Check executed for Org " + orgId);
        return orgConfig;
    }

    /**
     * Classifies cert against now. When the certificate is not yet valid, expired, or expiring
     * within one month, it stores a string map under key in result; a valid certificate with more
     * than a month left adds nothing. Each stored entry holds both validity dates in the
     * yyyy-MM-dd'T'HH:mm:ssZ pattern, plus either pushnotification or property and cert.
     */
    @SuppressWarnings("Duplicates")
    public static void addCertificateNotification(final X509CertImpl cert, final Date now, final String cfn, final String key, Map<String, Object> result, String pushType) {
        // A null certificate, which loadCertificate returns for null data, records nothing.
        if (cert == null) {
            return;
        }

        if (result == null) {
            result = new HashMap<>();
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date validNotBefore = cert.getNotBefore();
        Date validNotAfter = cert.getNotAfter();

        // The checks run in this order, so a certificate that is not valid yet is reported as such
        // and its expiry is not examined.
        if (now.before(validNotBefore)) {
            final Map<String, String> map = new HashMap<>();
            map.put("validNotBefore", simpleDateFormat.format(validNotBefore));
            map.put("validNotAfter", simpleDateFormat.format(validNotAfter));
            map.put("error", "not valid yet");
            if (pushType != null) {
                map.put("pushnotification", pushType);
            } else {
                map.put("property", key);
                map.put("cert", cfn);
            }
            result.put(key, map);
        } else if (now.after(validNotAfter)) {
            final Map<String, String> map = new HashMap<>();
            map.put("validNotBefore", simpleDateFormat.format(validNotBefore));
            map.put("validNotAfter", simpleDateFormat.format(validNotAfter));
            map.put("expired", "expired");
            if (pushType != null) {
                map.put("pushnotification", pushType);
            } else {
                map.put("property", key);
                map.put("cert", cfn);
            }
            result.put(key, map);
        } else {
            // Adds one calendar month in the default time zone. For example, a certificate ending
            // in 20 days ends before now plus one month and gets warn, while one ending in 40 days
            // gets no entry.
            final GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(now);
            calendar.add(GregorianCalendar.MONTH, 1);
            if (calendar.getTime().after(validNotAfter)) {
                final Map<String, String> map = new HashMap<>();
                map.put("validNotBefore", simpleDateFormat.format(validNotBefore));
                map.put("validNotAfter", simpleDateFormat.format(validNotAfter));
                map.put("warn", "warn");
                if (pushType != null) {
                    map.put("pushnotification", pushType);
                } else {
                    map.put("property", key);
                    map.put("cert", cfn);
                }
                result.put(key, map);
            }
        }
    }

    /**
     * Returns null for null data. Otherwise it reads the bytes either as one X.509 certificate,
     * when no password is given, or as a PKCS#12 container opened with the password, taking the
     * first signature certificate and falling back to the first authentication certificate.
     */
    private static X509CertImpl loadCertificate(final byte[] certData, final String password) throws ErrorCodeException, StatusException, IOException, ParseException, CryptoException {
        X509CertImpl impl = null;

        if (certData == null) {
            return null;
        }

        if (password == null) {
            impl = new X509CertImpl(certData);
        } else {
            Pkcs12Store store = new Pkcs12Store(new ByteArrayInputStream(certData), password);

            X509CertImpl[] certChain = store.getSigCerts();
            // A null signature list triggers the authentication fallback, while an empty list
            // throws; the fallback also throws when there is no authentication certificate.
            if (certChain == null) {
                certChain = store.getAuthCerts();
                if (certChain == null || certChain.length < 1) {
                    throw new ErrorCodeException("Did not find a certificate (auth) in pkcs12 container");
                }
                certChain = new X509CertImpl[]{certChain[0]};
            } else if (certChain.length < 1) {
                throw new ErrorCodeException("Did not find a certificate in pkcs12 container");
            }
            impl = certChain[0];
        }
        return impl;
    }

    /**
     * Certificate source for the mobile signature API key: only index 0 has a property name and
     * file name, and every other index gets null.
     */
    private static class CertFileNames implements SoftKeyToken.CertificateSource {

        private ServerOptions config;

        private CertFileNames(ServerOptions config) {
            this.config = config;
        }

        @Override
        public String getPropertyName(final int i) {
            return i == 0 ? "secappserver.mobile.signature.api.certfilename" : null;
        }

        @Override
        public String getCertificateFileName(final int i) {
            return i == 0 ? this.config.getMobileSignatureApiCertFileName() : null;
        }
    }

    /**
     * Certificate source for TLS chain chainId, where index i selects the i-th certificate of that
     * chain and the names come from ServerOptions.
     */
    private static class ChainNames implements SoftKeyToken.CertificateSource {

        private ServerOptions config;
        private int chainId;

        private ChainNames(ServerOptions config, final int chainId) {
            this.config = config;
            this.chainId = chainId;
        }

        @Override
        public String getPropertyName(final int i) {
            return ServerOptions.tlkPropertyName(this.chainId, i);
        }

        @Override
        public String getCertificateFileName(final int i) {
            return this.config.getTlsServerCertFileName(this.chainId, i);
        }
    }
}
