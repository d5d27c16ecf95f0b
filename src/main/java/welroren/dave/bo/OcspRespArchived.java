/*
 * Carries one archived OCSP response as a flat record: the certificate key (issuerId plus
 * serialNumber), the encoded response bytes and the values read from it, each in its own nullable
 * field. It does no parsing; whoever archives fills the fields through the setters, validate then
 * checks the three fields the record needs, and defAttributes tells the entity base class which
 * attributes to map.
 */
package welroren.dave.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

/**
 * An earlier OCSP response of a certificate (given by serial number and issuer), kept when a newer
 * one replaces it in {@link CertOcspResp}: the response, the status and dates it states and its
 * algorithms.
 */
public class OcspRespArchived extends Entity {

    private static final long serialVersionUID = 20250101001L;

    /**
     * issuerId and serialNumber together name the certificate; serialNumber is kept as text, so
     * its format is whatever the caller sets.
     */
    private Long issuerId;
    private String serialNumber;
    /**
     * The setter stores the caller's array itself, not a copy, so changing that array later
     * changes this record.
     */
    private byte[] ocspResponse;
    /**
     * Status and revocation reason are nullable Long codes; this class gives them no meaning and
     * checks no range.
     */
    private Long certStatus;
    private Date thisUpdate;
    private Date nextUpdate;
    private Date producedAt;
    private Date revocationTime;
    private Long revocationReason;
    /**
     * Four separate algorithm ids, sigAlgId and hashAlgId beside crtSigAlgId and crtHashAlgId;
     * validate checks none of them.
     */
    private Long sigAlgId;
    private Long hashAlgId;
    private Long crtSigAlgId;
    private Long crtHashAlgId;

    /**
     * The entries follow the field order and every field has one, so a new field needs an entry
     * here as well.
     */
    private static final String[] attributeNames = {"issuerId", "serialNumber", "ocspResponse", "certStatus", "thisUpdate", "nextUpdate", "producedAt", "revocationTime", "revocationReason", "sigAlgId", "hashAlgId", "crtSigAlgId", "crtHashAlgId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Only issuerId, serialNumber and ocspResponse are passed to checkRequired; the dates, status
     * codes and algorithm ids may all be null.
     */
    @Override
    public void validate() throws LookupException {
        checkRequired("issuerId", issuerId);
        checkRequired("serialNumber", serialNumber);
        checkRequired("ocspResponse", ocspResponse);
    }

    public byte[] getOcspResponse() {
        return ocspResponse;
    }

    public void setOcspResponse(byte[] ocspResponse) {
        this.ocspResponse = ocspResponse;
    }

    public Long getCertStatus() {
        return certStatus;
    }

    public void setCertStatus(Long certStatus) {
        this.certStatus = certStatus;
    }

    public Date getThisUpdate() {
        return thisUpdate;
    }

    public void setThisUpdate(Date thisUpdate) {
        this.thisUpdate = thisUpdate;
    }

    public Date getNextUpdate() {
        return nextUpdate;
    }

    public void setNextUpdate(Date nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public Date getProducedAt() {
        return producedAt;
    }

    public void setProducedAt(Date producedAt) {
        this.producedAt = producedAt;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public void setRevocationTime(Date revocationTime) {
        this.revocationTime = revocationTime;
    }

    public Long getRevocationReason() {
        return revocationReason;
    }

    public void setRevocationReason(Long revocationReason) {
        this.revocationReason = revocationReason;
    }

    public Long getSigAlgId() {
        return sigAlgId;
    }

    public void setSigAlgId(Long sigAlgId) {
        this.sigAlgId = sigAlgId;
    }

    public Long getHashAlgId() {
        return hashAlgId;
    }

    public void setHashAlgId(Long hashAlgId) {
        this.hashAlgId = hashAlgId;
    }

    public Long getCrtSigAlgId() {
        return crtSigAlgId;
    }

    public void setCrtSigAlgId(Long crtSigAlgId) {
        this.crtSigAlgId = crtSigAlgId;
    }

    public Long getCrtHashAlgId() {
        return crtHashAlgId;
    }

    public void setCrtHashAlgId(Long crtHashAlgId) {
        this.crtHashAlgId = crtHashAlgId;
    }

    public Long getIssuerId() {
        return issuerId;
    }

    public void setIssuerId(Long issuerId) {
        this.issuerId = issuerId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
