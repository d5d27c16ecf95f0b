/*
 * Wraps one metadata statement JSON object and turns its fields into display strings, with each
 * getter reading through the inherited helpers so that a missing field gives an empty string
 * instead of an error. Top-level getters read the statement itself, a second group reads the
 * nested authenticatorGetInfo object, and a third reads that object's options map, falling back to
 * fixed defaults when a flag is absent. getInfo and getOptions re-read the nested objects on every
 * call and return null when they are missing, which the helpers treat like an absent field. The
 * statement is never modified here.
 */
package seltato;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthenticatorInfo extends MetadataFieldReader {
    /**
     * The statement given at construction, read again on every getter call.
     */
    private JsonObject statement;

    public AuthenticatorInfo(JsonObject statement) {
        this.statement = statement;
    }

    /**
     * Returns null when authenticatorGetInfo is absent or cannot be read as an object, since any
     * exception is swallowed; callers pass the result straight into helpers that accept null.
     */
    private JsonObject getInfo() {
        try {
            return this.statement.getObject("authenticatorGetInfo");
        } catch (Exception e) {
            return null;
        }
    }

    private JsonObject getOptions() {
        try {
            // A missing authenticatorGetInfo makes the chained call fail, and the catch turns that
            // into null, so every options flag then falls back to its default.
            return this.statement.getObject("authenticatorGetInfo").getObject("options");
        } catch (Exception e) {
            return null;
        }
    }

    public String getAaid() {
        return getStringField("aaid", statement);
    }

    public String getAaguid() {
        return getStringField("aaguid", statement);
    }

    public String getAttestationCertificateKeyIdentifiers() {
        return getJoinedList("attestationCertificateKeyIdentifiers", statement);
    }

    public String getAuthenticatorGetInfo() {
        // Unlike the other getters, this returns the whole nested object as raw JSON text rather
        // than one field.
        return getRawValue("authenticatorGetInfo", statement);
    }

    public String getDescription() {
        return getStringField("description", statement);
    }

    public String getTcDisplay() {
        try {
            // An absent or empty tcDisplay array yields "not available", while a read failure
            // yields an empty string, so callers can tell the two apart; for example ["any"] with
            // content type "text/plain" gives "Type: any, ContentType: text/plain".
            if (statement.has("tcDisplay") && statement.getArray("tcDisplay").size() > 0) {
                return "Type: " + getJoinedList("tcDisplay", statement) + ", "
                        + "ContentType: " + getStringField("tcDisplayContentType", statement);
            }
            return "not available";
        } catch (AuthException2 e) {
            return "";
        }
    }

    public String isKeyRestricted() {
        String isKeyRestricted = getStringField("isKeyRestricted", statement);
        if (isKeyRestricted.isEmpty()) {
            return "true"; // default is true
        } else {
            return isKeyRestricted;
        }
    }

    public String isFreshUserVerificationRequired() {
        String isFreshUserVerificationRequired = getStringField("isFreshUserVerificationRequired", statement);
        if (isFreshUserVerificationRequired.isEmpty()) {
            return "true"; // default is true
        } else {
            return isFreshUserVerificationRequired;
        }
    }

    public String getProtocolFamily() {
        return getStringField("protocolFamily", statement);
    }

    public String getAuthenticatorVersion() {
        return getStringField("authenticatorVersion", statement);
    }

    public String getAuthenticationAlgorithms() {
        return getJoinedList("authenticationAlgorithms", statement);
    }

    public String getPublicKeyAlgAndEncodings() {
        return getJoinedList("publicKeyAlgAndEncodings", statement);
    }

    public String getAttestationTypes() {
        return getJoinedList("attestationTypes", statement);
    }

    public String getKeyProtection() {
        return getJoinedList("keyProtection", statement);
    }

    public String getMatcherProtection() {
        return getJoinedList("matcherProtection", statement);
    }

    public String getCryptoStrength() {
        return getStringField("cryptoStrength", statement);
    }

    public String getAttachmentHint() {
        return getJoinedList("attachmentHint", statement);
    }

    public String getIcon() {
        return getStringField("icon", statement);
    }

    public String getUserVerificationDetails() {
        if (!statement.has("userVerificationDetails")) {
            return "";
        }
        try {
            StringBuilder out = new StringBuilder();
            // userVerificationDetails is an array of arrays, and each inner array becomes one
            // numbered line of its userVerificationMethod values joined by commas; for example
            // inner arrays with methods a, b and then c give "1. a, b\n2. c\n".
            JsonArray details = statement.getArray("userVerificationDetails");
            for (int i = 0; i < details.size(); i++) {
                out.append(i + 1).append(". ");
                JsonArray currentDetail = details.getArray(i);
                for (int j = 0; j < currentDetail.size(); j++) {
                    out.append(currentDetail.getObject(j).getString("userVerificationMethod"));
                    if (j < currentDetail.size() - 1) {
                        out.append(", ");
                    }
                }
                out.append("\n");
            }
            return out.toString();
        } catch (AuthException2 e) {
            return "";
        }
    }

    //STARTFROMGETINFO
    public String getTransports() {
        // getInfo may return null, and then this getter and the other getInfo-based getters return
        // an empty string.
        return getJoinedList("transports", getInfo());
    }

    public String getExtensions() {
        return getJoinedList("extensions", getInfo());
    }

    public String getFirmwareVersion() {
        return getStringField("firmwareVersion", getInfo());
    }

    public String getVersions() {
        return getJoinedList("versions", getInfo());
    }

    public String getMinPinLength() {
        return getStringField("minPINLength", getInfo());
    }

    public String getPinUvAuthProtocols() {
        return getJoinedList("pinUvAuthProtocols", getInfo());
    }

    public String getCertificationsText() {
        if (getInfo() == null || !getInfo().has("certifications")) {
            return "";
        }
        try
        {
            JsonObject certifications = getInfo().getObject("certifications");
            StringBuilder sb = new StringBuilder();
            // Each entry becomes "<key> level <value>", and the entries are joined by commas in
            // the iteration order of the map returned by toMap.
            Map map = certifications.toMap();
            boolean isFirst = true;
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                if (!isFirst) {
                    sb.append(", ");
                }
                sb.append((String) entry.getKey())
                    .append(" level ");
                // Only the FIDO key is formatted as a level, and its value must be a Long; other
                // keys print their value as is, so {FIDO: 3} gives "FIDO level 2".
                if (((String) entry.getKey()).equalsIgnoreCase("FIDO")) {
                    Long fidoLevel = (Long) entry.getValue();
                    sb.append(formatFidoLevel(fidoLevel.intValue()));
                } else {
                    sb.append(entry.getValue());
                }
                isFirst = false;
            }
            return sb.toString();
        } catch(AuthException2 e) {
            Logger.logException(e);
            return "";
        }
    }

    /**
     * Maps a numeric FIDO level to its text: odd numbers give a plain level and even numbers give
     * the plus variant of the level below, so 1, 2, 3, 4, 5, 6 become 1, 1+, 2, 2+, 3, 3+. For
     * example 4 is even, and (4-1)/2+1 = 2 with plus gives "2+".
     */
    private static String formatFidoLevel(int level) {
        int prefixLevel;
        boolean plus;
        if (level % 2 == 0) {
            prefixLevel = (level - 1) / 2 + 1;
            plus = true;
        } else {
            prefixLevel = level / 2 + 1;
            plus = false;
        }
        return prefixLevel + (plus ? "+" : "");
    }

    public String getRemainingDiscoverableCredentials() {
        String remainingDiscoverableCredentials = getStringField("remainingDiscoverableCredentials", getInfo());
        // An absent count, or a missing authenticatorGetInfo, is reported as "unknown" rather than
        // as an empty string.
        if (remainingDiscoverableCredentials.isEmpty()) {
            return "unknown";
        } else {
            return remainingDiscoverableCredentials;
        }
    }

    // STARTFROMOPTIONS
    public String isResidentKeySupported() {
        // These defaulted option flags return the stored text when it is present, so values other
        // than true or false pass through unchanged; only the missing case is replaced by the
        // default.
        String isResidentKey = getStringField("rk", getOptions());
        if (isResidentKey.isEmpty()) {
            return "false"; // default is false
        } else {
            return isResidentKey;
        }
    }

    public String isPlatform() {
        String isPlatform = getStringField("plat", getOptions());
        if (isPlatform.isEmpty()) {
            return "false"; // default is false
        } else {
            return isPlatform;
        }
    }

    public String isClientPinSet() {
        // Unlike the defaulted flags, this one is normalized through StringUtils.isTrue, so the
        // result is always exactly "true" or "false".
        return StringUtils.isTrue(getStringField("clientPin", getOptions())) ? "true" : "false";
    }

    public String isUserPresenceSupported() {
        String isUserPresenceSupported = getStringField("up", getOptions());
        if (isUserPresenceSupported.isEmpty()) {
            return "true"; // default is true
        } else {
            return isUserPresenceSupported;
        }
    }

    public String isUserVerificationSupported() {
        return StringUtils.isTrue(getStringField("uv", getOptions())) ? "true" : "false";
    }

    public String getLargeBlobs() {
        String largeBlobs = getStringField("largeBlobs", getOptions());
        if (largeBlobs.isEmpty()) {
            largeBlobs = "false"; // default is false
        }
        // The size suffix is added only when the flag is exactly "true" and
        // maxSerializedLargeBlobArray is present in authenticatorGetInfo; for example true with
        // 1024 gives "true (max size in byte: 1024)".
        if (!largeBlobs.equals("true") || getStringField("maxSerializedLargeBlobArray", getInfo()).isEmpty()) {
            return largeBlobs;
        } else {
            return "true (max size in byte: " + getStringField("maxSerializedLargeBlobArray", getInfo()) + ")";
        }
    }

    public String isEnterpriseAttestationSupported() {
        return StringUtils.isTrue(getStringField("ep", getOptions())) ? "true" : "false";
    }

    public String isBioEnrollmentSupported() {
        return StringUtils.isTrue(getStringField("bioEnroll", getOptions())) ? "true" : "false";
    }

    public String isAuthenticatorConfigSupported() {
        String isAuthenticatorConfigSupported = getStringField("authnrCfg", getOptions());
        if (isAuthenticatorConfigSupported.isEmpty()) {
            return "false"; // default is false
        } else {
            return isAuthenticatorConfigSupported;
        }
    }

    public String isCredentialManagementSupported() {
        String isCredentialManagement = getStringField("credMgmt", getOptions());
        if (isCredentialManagement.isEmpty()) {
            isCredentialManagement = "false"; // default is false
        }
        // the preview flag also counts as support
        if (isCredentialManagement.equals("false")) {
            // The preview key is consulted only when credMgmt is absent or "false", and only its
            // exact text "true" upgrades the result; any other credMgmt value is returned
            // unchanged.
            String isCredentialManagementPreview = getStringField("credentialMgmtPreview", getOptions());
            if (isCredentialManagementPreview.equals("true")) {
                return "true";
            }
        }
        return isCredentialManagement;
    }

    public String isSetMinPinLengthSupported() {
        String isSetMinPinLength = getStringField("setMinPINLength", getOptions());
        if (isSetMinPinLength.isEmpty()) {
            return "false"; // default is false
        } else {
            return isSetMinPinLength;
        }
    }

    public String isAlwaysUvSupported() {
        return StringUtils.isTrue(getStringField("alwaysUv", getOptions())) ? "true" : "false";
    }
    //END

    public List<String> getAttestationRootCertificates() {
        // Returns null, not an empty list, when the field is absent or cannot be read, so callers
        // must check for null.
        if (!this.statement.has("attestationRootCertificates")) {
            return null;
        }
        try {
            JsonArray certInfos = this.statement.getArray("attestationRootCertificates");
            return certInfos.toStringList();
        } catch (AuthException2 e) {
            Logger.logException(e);
            return null;
        }
    }
}
