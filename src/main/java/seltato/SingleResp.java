package seltato;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One SingleResponse of an OCSP response (RFC 6960): the status of one certificate, named by its
 * CertID, with the times of the status and the single extensions.
 *
 * <pre>
 * SingleResponse ::= SEQUENCE {
 *    certID           CertID,
 *    certStatus       CertStatus,          -- [0] good, [1] revoked, [2] unknown
 *    thisUpdate       GeneralizedTime,
 *    nextUpdate   [0] EXPLICIT GeneralizedTime OPTIONAL,
 *    singleExtensions [1] EXPLICIT Extensions OPTIONAL }
 * </pre>
 */
public class SingleResp {

    /** Certificate status: good. */
    public static final int STATUS_GOOD = 0;
    /** Certificate status: revoked. */
    public static final int STATUS_REVOKED = 1;
    /** Certificate status: unknown. */
    public static final int STATUS_UNKNOWN = 2;

    /** The CRLReason names of RFC 5280 by code; code 7 is not used. */
    private static final String[] REASON_NAMES = {
        "unspecified", "keyCompromise", "cACompromise", "affiliationChanged", "superseded",
        "cessationOfOperation", "certificateHold", null, "removeFromCRL", "privilegeWithdrawn",
        "aACompromise"
    };

    private CertId certId;
    /**
     * Defaults to 0, which reads as STATUS_GOOD until it is set.
     */
    private int certStatus;
    private Date revocationTime;
    private Integer revocationReason;
    private Date thisUpdate;
    private Date nextUpdate;
    private byte[] issuerNameHash;
    private AlgorithmIdentifier hashAlgorithm;
    private byte[] certHash;
    private AlgorithmIdentifier certHashAlgorithm;
    private AbstractCertificate requestedCertificate;
    /**
     * 0 means no certificate type was requested.
     */
    private int requestedCertificateNumber;
    private Date archiveCutoff;
    /** The public key of the issuer, the key the issuer key hash of the CertID is computed from. */
    private byte[] issuerPublicKey;
    /**
     * Insertion order is kept, so dumps list extensions in the order they were added. A repeated
     * id replaces the value but keeps its first position.
     */
    private final Map<Asn1ObjectId, CertificateExtension> extensions = new LinkedHashMap<>();

    public CertId getCertId() {
        return certId;
    }

    public void setCertId(CertId certId) {
        this.certId = certId;
    }

    /**
     * @return The certificate status: {@link #STATUS_GOOD}, {@link #STATUS_REVOKED} or
     *         {@link #STATUS_UNKNOWN}.
     */
    public int getCertStatus() {
        return certStatus;
    }

    public void setCertStatus(int certStatus) {
        this.certStatus = certStatus;
    }

    /**
     * @return The certificate status, as {@link #getCertStatus()}.
     */
    public int getStatusCode() {
        return certStatus;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public void setRevocationTime(Date revocationTime) {
        this.revocationTime = revocationTime;
    }

    /**
     * @return The CRLReason code of a revoked certificate, null if none is given.
     */
    public Integer getRevocationReason() {
        return revocationReason;
    }

    public void setRevocationReason(Integer revocationReason) {
        this.revocationReason = revocationReason;
    }

    public Date getThisUpdate() {
        return thisUpdate;
    }

    public void setThisUpdate(Date thisUpdate) {
        this.thisUpdate = thisUpdate;
    }

    /**
     * A null time clears the date instead of failing.
     */
    public void setThisUpdate(Asn1Time thisUpdate) {
        this.thisUpdate = thisUpdate == null ? null : thisUpdate.getDate();
    }

    /**
     * @return The time of the next status update, null if none is given.
     */
    public Date getNextUpdate() {
        return nextUpdate;
    }

    public void setNextUpdate(Date nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public void setNextUpdate(Asn1Time nextUpdate) {
        this.nextUpdate = nextUpdate == null ? null : nextUpdate.getDate();
    }

    public byte[] getIssuerPublicKey() {
        return issuerPublicKey;
    }

    public void setIssuerPublicKey(byte[] issuerPublicKey) {
        this.issuerPublicKey = issuerPublicKey;
    }

    public byte[] getIssuerNameHash() {
        return issuerNameHash;
    }

    public void setIssuerNameHash(byte[] issuerNameHash) {
        this.issuerNameHash = issuerNameHash;
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * @return The hash of the certificate of the CertHash extension (Common PKI), null if none.
     */
    public byte[] getCertHash() {
        return certHash;
    }

    public AlgorithmIdentifier getCertHashAlgorithm() {
        return certHashAlgorithm;
    }

    public void setCertHash(AlgorithmIdentifier algorithm, byte[] certHash) {
        this.certHashAlgorithm = algorithm;
        this.certHash = certHash;
    }

    /**
     * @return The certificate of the requested-certificate extension, null if none.
     */
    public AbstractCertificate getRequestedCertificate() {
        return requestedCertificate;
    }

    public void setRequestedCertificate(AbstractCertificate requestedCertificate) {
        this.requestedCertificate = requestedCertificate;
    }

    /**
     * @return The type of certificate requested without the certificate itself (1 public key
     *         certificate, 2 attribute certificate), 0 if none.
     */
    public int getRequestedCertificateNumber() {
        return requestedCertificateNumber;
    }

    public void setRequestedCertificateNumber(int requestedCertificateNumber) {
        this.requestedCertificateNumber = requestedCertificateNumber;
    }

    /**
     * @return The date of the archive cutoff extension, null if none.
     */
    public Date getArchiveCutoff() {
        return archiveCutoff;
    }

    public void setArchiveCutoff(Date archiveCutoff) {
        this.archiveCutoff = archiveCutoff;
    }

    /**
     * Adds a parsed single extension. The certificate hash, the requested certificate and the
     * archive cutoff are taken over into their fields.
     *
     * @param id
     *            The extension id.
     * @param extension
     *            The extension.
     */
    public void addExtension(Asn1ObjectId id, CertificateExtension extension) {
        // The extension goes into the map first and is then mirrored into its field. A later
        // extension of the same type overwrites the field, as does a setter call. Only these three
        // types are mirrored, and the requested certificate number is never set here.
        extensions.put(id, extension);
        if (extension instanceof CertificateHashInfo) {
            CertificateHashInfo hashInfo = (CertificateHashInfo) extension;
            setCertHash(hashInfo.getHashAlgorithm(), hashInfo.getCertificateHash());
        } else if (extension instanceof ArchiveCutoff) {
            archiveCutoff = ((ArchiveCutoff) extension).getArchiveCutoff();
        } else if (extension instanceof IsisReqCert) {
            requestedCertificate = ((IsisReqCert) extension).getPublicKeyCertificate();
        }
    }

    public Map<Asn1ObjectId, CertificateExtension> getExtensions() {
        // This is the live map. Changes made through it bypass addExtension, so the mirrored
        // fields are not updated.
        return extensions;
    }

    /**
     * Describes the certificate status for a dump of the response.
     *
     * @param indent
     *            The indentation of the lines.
     * @param withIndent
     *            True to indent the first line too.
     * @return The text.
     */
    public String certStatusToString(String indent, boolean withIndent) {
        StringBuilder sb = new StringBuilder();
        if (withIndent) {
            sb.append(indent);
        }
        sb.append(certStatusToString(certStatus));
        // Time and reason are printed only for a revoked status. A missing revocation time prints
        // as "null".
        if (certStatus == STATUS_REVOKED) {
            sb.append('\n').append(indent).append("revocationTime = ").append(revocationTime);
            if (revocationReason != null) {
                sb.append('\n').append(indent).append("revocationReason = ")
                        .append(revocationReasonToString(revocationReason.intValue()));
            }
        }
        return sb.toString();
    }

    /**
     * Describes the single extensions for a dump of the response.
     *
     * @param indent
     *            The indentation of the lines.
     * @param withIndent
     *            True to indent the first line too.
     * @return The text, one extension a line.
     */
    public String extensionsToString(String indent, boolean withIndent) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<Asn1ObjectId, CertificateExtension> entry : extensions.entrySet()) {
            // A newline goes before every entry but the first. The first entry is indented only
            // when withIndent is true; with indent "  " and withIndent false: "a = x\n  b = y".
            if (!first) {
                sb.append('\n');
            }
            if (!first || withIndent) {
                sb.append(indent);
            }
            first = false;
            sb.append(entry.getKey()).append(" = ");
            // A failing extension dump is shown as "<message>" so that one bad extension does not
            // abort the whole text.
            try {
                sb.append(entry.getValue().toIndentedString(indent, false));
            } catch (Exception e) {
                sb.append("<").append(e.getMessage()).append(">");
            }
        }
        return sb.toString();
    }

    /**
     * @param status
     *            The certificate status.
     * @return "good", "revoked", "unknown" or the number of another value.
     */
    public static String certStatusToString(int status) {
        switch (status) {
            case STATUS_GOOD:
                return "good";
            case STATUS_REVOKED:
                return "revoked";
            case STATUS_UNKNOWN:
                return "unknown";
            default:
                // Values outside 0..2 are still shown, e.g. "status 5".
                return "status " + status;
        }
    }

    /**
     * @param reason
     *            The CRLReason code.
     * @return The name of the reason as in RFC 5280, e.g. "keyCompromise" for 1.
     */
    public static String getReasonName(int reason) {
        // For example, 1 gives "keyCompromise". 7 gives "reason 7" because its slot is null, and
        // -1 or 11 give "reason -1" and "reason 11".
        if (reason >= 0 && reason < REASON_NAMES.length && REASON_NAMES[reason] != null) {
            return REASON_NAMES[reason];
        }
        return "reason " + reason;
    }

    /** Same as {@link #getReasonName(int)}. */
    public static String reasonToString(int reason) {
        return getReasonName(reason);
    }

    /** Same as {@link #getReasonName(int)}. */
    public static String revocationReasonToString(int reason) {
        return getReasonName(reason);
    }
}
