/*
 * Holds one user certificate as raw bytes with its type, profile, CA, source and soft sign unit
 * ids, its serial number, subject and issuer common names, validity and revocation dates and an
 * issuer hash. The id and the certificate hash are one value: the hash accessors delegate to getId
 * and setId, and getIdColumnName reports the id under the name hashCertificate. setUserId keeps a
 * UserId object and its id in step, while validate requires only the certificate bytes and the
 * type id.
 */
package welroren.user.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

/**
 * A certificate of a user. Its id is the hash of the certificate (see
 * {@link #getHashCertificate()}); the users it belongs to are linked by {@link UserCrtBelongsTo}. The
 * user id and the user are carried along, not stored with the row.
 */
public class UserCertificate extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private byte[] certificate;
    private Long certificateTypeId;
    /**
     * Not among the attribute names; set either directly or through setUserId, and setUserIdId
     * alone leaves userId untouched, so the two can disagree.
     */
    private Long userIdId;
    private UserId userId;
    private Long certProfileId;
    private String serialNumber;
    private Date revocationDate;
    private Long trustedCAId;
    private Date validNotAfter;
    private Long userCertSourceId;
    private String uniqueIdentifier;
    private Long softSignUnitId;
    private String subjectCommonName;
    private Date validNotBefore;
    private Integer hashIssuer;
    private String issuerCommonName;
    private Long ocspCertIDIssuerId;

    /**
     * Fifteen names with the certificate bytes first; userIdId and userId are not listed, and
     * hashCertificate is the id column instead of an entry here.
     */
    private static final String[] attributeNames = {"certificate", "certificateTypeId", "certProfileId", "serialNumber", "revocationDate", "trustedCAId", "validNotAfter", "userCertSourceId", "uniqueIdentifier", "softSignUnitId", "subjectCommonName", "validNotBefore", "hashIssuer", "issuerCommonName", "ocspCertIDIssuerId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Only the bytes and the type id are checked; dates, serial number and issuer data may all be
     * null.
     */
    @Override
    public void validate() throws LookupException {
        checkRequired("certificate", certificate);
        checkRequired("certificateTypeId", certificateTypeId);
    }

    public byte[] getCertificate() {
        return certificate;
    }

    /**
     * Keeps the caller's array reference without copying it.
     */
    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public Long getCertificateTypeId() {
        return certificateTypeId;
    }

    public void setCertificateTypeId(Long certificateTypeId) {
        this.certificateTypeId = certificateTypeId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public UserId getUserId() {
        return userId;
    }

    /**
     * Also sets the user id id; null clears it.
     */
    public void setUserId(UserId userId) {
        this.userId = userId;
        // Takes the id from the given object, e.g. a UserId whose getId() is 42 leaves userIdId at
        // 42; null clears both fields, and a UserId with a null id also leaves userIdId null.
        this.userIdId = userId != null ? userId.getId() : null;
    }

    public Long getCertProfileId() {
        return certProfileId;
    }

    public void setCertProfileId(Long certProfileId) {
        this.certProfileId = certProfileId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    public Long getTrustedCAId() {
        return trustedCAId;
    }

    public void setTrustedCAId(Long trustedCAId) {
        this.trustedCAId = trustedCAId;
    }

    public Date getValidNotAfter() {
        return validNotAfter;
    }

    public void setValidNotAfter(Date validNotAfter) {
        this.validNotAfter = validNotAfter;
    }

    public Long getUserCertSourceId() {
        return userCertSourceId;
    }

    public void setUserCertSourceId(Long userCertSourceId) {
        this.userCertSourceId = userCertSourceId;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public Long getSoftSignUnitId() {
        return softSignUnitId;
    }

    public void setSoftSignUnitId(Long softSignUnitId) {
        this.softSignUnitId = softSignUnitId;
    }

    public String getSubjectCommonName() {
        return subjectCommonName;
    }

    public void setSubjectCommonName(String subjectCommonName) {
        this.subjectCommonName = subjectCommonName;
    }

    public Date getValidNotBefore() {
        return validNotBefore;
    }

    public void setValidNotBefore(Date validNotBefore) {
        this.validNotBefore = validNotBefore;
    }

    public Integer getHashIssuer() {
        return hashIssuer;
    }

    /**
     * An Integer, unlike the Long certificate hash held in the id.
     */
    public void setHashIssuer(Integer hashIssuer) {
        this.hashIssuer = hashIssuer;
    }

    public String getIssuerCommonName() {
        return issuerCommonName;
    }

    public void setIssuerCommonName(String issuerCommonName) {
        this.issuerCommonName = issuerCommonName;
    }

    public Long getOcspCertIDIssuerId() {
        return ocspCertIDIssuerId;
    }

    public void setOcspCertIDIssuerId(Long ocspCertIDIssuerId) {
        this.ocspCertIDIssuerId = ocspCertIDIssuerId;
    }

    /**
     * The hash of the certificate, which is the id of this row; the same as {@link #getId()}.
     */
    public Long getHashCertificate() {
        // No separate field: the value is whatever the id holds, so setId and setHashCertificate
        // change the same thing.
        return getId();
    }

    public void setHashCertificate(Long hashCertificate) {
        // Writes through setId, so a later getId() returns this hash.
        setId(hashCertificate);
    }

    /** The id column is the hash of the certificate, the name under which the queries select it. */
    @Override
    public String getIdColumnName() {
        // Reported as the id column name in place of the one Entity would give.
        return "hashCertificate";
    }
}
