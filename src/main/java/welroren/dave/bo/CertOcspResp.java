/*
 * Holds one certificate-and-OCSP row as a flat bean on top of Entity: raw byte arrays for the
 * certificate, the OCSP response and two timestamps, plus dates, numeric status codes, algorithm
 * ids and Boolean key usage flags. defAttributes hands Entity a fixed array of attribute names,
 * and validate insists on the serial number and the issuer id. Many getter and setter pairs are
 * aliases that read and write one shared field, so a value stored under one name is seen under
 * every other name for that field, and the last write wins. clearOcspColumns nulls a chosen set of
 * attributes in memory and then passes the same names on through setUpdateNullAttributes.
 */
package welroren.dave.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

/**
 * A certificate together with its latest OCSP response (and the timestamps over both): the
 * certificate data, its key usages and algorithms, and the status, dates and algorithms of the OCSP
 * response. A row is identified by the certificate serial number and the issuer (its
 * {@link OcspCertIDIssuer}). The sort fields only order a search; they are not stored.
 */
public class CertOcspResp extends Entity {

    /**
     * Fixed serial version, so serialized instances stay readable across builds only while this
     * value is kept; changing it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 20250101001L;

    /**
     * Issuer part of the row's identity, required by validate; getIssuerId and setIssuerId read
     * and write this same field.
     */
    private Long ocspCertIdIssuerId;
    /**
     * Shared by getOcspResp/setOcspResp and getOcspResponse/setOcspResponse; the array is stored
     * and handed out by reference, so changing the returned array changes this object's value as
     * well.
     */
    private byte[] ocspResp;
    private byte[] certTimestamp;
    /**
     * Shared with getCertValidNotAfter/setCertValidNotAfter, so the attribute names validNotAfter
     * and certValidNotAfter both reach this one field.
     */
    private Date validNotAfter;
    /**
     * Also read and written by isAttribCert/setAttribCert.
     */
    private Boolean attributeCert;
    /**
     * Backs four getters (getCertDer, getCertificate, getCertBytes, getCertificateBytes) and two
     * setters (setCertDer, setCertificate); like the other byte arrays it is kept by reference.
     */
    private byte[] certDer;
    private byte[] ocspTimestamp;
    /**
     * Serial number part of the row's identity, kept as text and required by validate;
     * getSerialNumber and setSerialNumber are aliases for it.
     */
    private String certSerialNumber;
    private String baseCertSerialNum;
    private Boolean exportable;
    private Long ocspSigAlgId;
    private Long ocspHashAlgId;
    private Long ocspCrtSigAlgId;
    private Long ocspCrtHashAlgId;
    private Long certTspSigAlgId;
    private Long certTspHashAlgId;
    private Long certTspMsgImpAlgId;
    private Long ocspTspSigAlgId;
    private Long ocspTspHashAlgId;
    private Long ocspTspMsgImpAlgId;
    private Date ocspProducedAt;
    private String certPubKeyHex;
    private Long certPubKeyAlgId;
    private Long certSigAlgId;
    private Long certHashAlgId;
    private Long trustedCaId;
    private Boolean kuDigSig;
    private Boolean kuNonRep;
    private Boolean kuKeyEnc;
    private Boolean kuDataEnc;
    private Boolean kuKeyAgr;
    private Boolean kuKeyCertSign;
    private Boolean kuCrlSign;
    private Boolean kuEncipherOnly;
    private Boolean kuDecipherOnly;
    /**
     * kuTspSign, kuOcspSign and kuTslSign have no keyUsage or extKeyUsage counterpart, so their
     * accessors read and write these fields directly.
     */
    private Boolean kuTspSign;
    private Boolean kuOcspSign;
    private Boolean kuTslSign;
    private Boolean kuTlsClientAuth;
    private Boolean kuEmailSig;
    private Boolean rootCert;
    private Long baseOcspCrtIdIssId;
    private Long ocspCertStatus;
    private Long ocspRevocationReasonId;
    /**
     * None of the six sort dates appears in attributeNames, unlike the other date fields, so
     * defAttributes never reports them.
     */
    private Date sortCertNotAfter;
    private Date sortCertNotBefore;
    private Date sortOcspThisUpdate;
    private Date sortOcspNextUpdate;
    private Date sortOcspProducedAt;
    private Date sortOcspRevocationTime;
    /**
     * ocspStatus, ocspCertStatus and certStatus are three separate fields; nothing in this class
     * copies a value from one to another, so each must be set on its own.
     */
    private Long ocspStatus;
    private Date ocspThisUpdate;
    private Date ocspNextUpdate;
    private Date ocspRevocationTime;
    /**
     * Separate from ocspRevocationReasonId and crlReason; setting one leaves the others unchanged.
     */
    private Long ocspRevocationReason;
    private Long certStatus;
    private Date revocationDate;
    private Date thisUpdate;
    private Date producedAt;
    private Date nextUpdate;
    private Long crlReason;
    /**
     * Backs both getKeyUsageDigitalSignature and isKuDigSig; each keyUsage field from here to
     * keyUsageDecipherOnly likewise has a ku-named accessor pair that writes into it.
     */
    private Boolean keyUsageDigitalSignature;
    private Boolean keyUsageNonRepudiation;
    private Boolean keyUsageKeyEncipherment;
    private Boolean keyUsageDataEncipherment;
    private Boolean keyUsageKeyAgreement;
    private Boolean keyUsageKeyCertSign;
    private Boolean keyUsageCrlSign;
    private Boolean keyUsageEncipherOnly;
    private Boolean keyUsageDecipherOnly;
    /**
     * Also read and written by isKuTlsClientAuth/setKuTlsClientAuth.
     */
    private Boolean extKeyUsageClientAuth;
    private Boolean extKeyUsageCodeSigning;
    private Boolean extKeyUsageServerAuth;
    /**
     * Also read and written by isKuEmailSig/setKuEmailSig; the code signing, server auth and IPsec
     * tunnel flags have no such second name.
     */
    private Boolean extKeyUsageEmailProtection;
    private Boolean extKeyUsageIpSecTunnel;
    /**
     * Shared with isRootCert/setRootCert, so a flag set through either pair reads back the same
     * through both.
     */
    private Boolean selfIssued;
    /**
     * Shared with getCertValidNotBefore/setCertValidNotBefore.
     */
    private Date validNotBefore;
    private Date ocspRevocationDate;
    private String publicKeyHex;
    private Long pubKeyAlgId;
    private Long sigAlgId;
    private Long hashAlgId;

    /**
     * The same array instance is returned on every defAttributes call and for every object, so
     * callers must not write into it. It lists certValidNotAfter and certValidNotBefore, which
     * have no fields of their own and resolve through the alias accessors onto validNotAfter and
     * validNotBefore, so two listed names reach each of those two fields; ocspResp sits at the end
     * of the list.
     */
    private static final String[] attributeNames = {"ocspCertIdIssuerId", "certTimestamp", "validNotAfter", "attributeCert", "certDer", "ocspTimestamp", "certSerialNumber", "baseCertSerialNum", "exportable", "ocspSigAlgId", "ocspHashAlgId", "ocspCrtSigAlgId", "ocspCrtHashAlgId", "certTspSigAlgId", "certTspHashAlgId", "certTspMsgImpAlgId", "ocspTspSigAlgId", "ocspTspHashAlgId", "ocspTspMsgImpAlgId", "ocspProducedAt", "certPubKeyHex", "certPubKeyAlgId", "certSigAlgId", "certHashAlgId", "trustedCaId", "kuDigSig", "kuNonRep", "kuKeyEnc", "kuDataEnc", "kuKeyAgr", "kuKeyCertSign", "kuCrlSign", "kuEncipherOnly", "kuDecipherOnly", "kuTspSign", "kuOcspSign", "kuTslSign", "kuTlsClientAuth", "kuEmailSig", "rootCert", "baseOcspCrtIdIssId", "ocspCertStatus", "ocspRevocationReasonId", "ocspStatus", "ocspThisUpdate", "ocspNextUpdate", "ocspRevocationTime", "ocspRevocationReason", "certStatus", "revocationDate", "thisUpdate", "producedAt", "nextUpdate", "crlReason", "keyUsageDigitalSignature", "keyUsageNonRepudiation", "keyUsageKeyEncipherment", "keyUsageDataEncipherment", "keyUsageKeyAgreement", "keyUsageKeyCertSign", "keyUsageCrlSign", "keyUsageEncipherOnly", "keyUsageDecipherOnly", "extKeyUsageClientAuth", "extKeyUsageCodeSigning", "extKeyUsageServerAuth", "extKeyUsageEmailProtection", "extKeyUsageIpSecTunnel", "selfIssued", "validNotBefore", "ocspRevocationDate", "publicKeyHex", "pubKeyAlgId", "sigAlgId", "hashAlgId", "ocspResp", "certValidNotAfter", "certValidNotBefore"};

    @Override
    public String[] defAttributes() {
        // No copy is made; see the note on attributeNames.
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("certSerialNumber", certSerialNumber);
        checkRequired("ocspCertIdIssuerId", ocspCertIdIssuerId);
    }

    public Long getOcspCertIdIssuerId() {
        return ocspCertIdIssuerId;
    }

    public void setOcspCertIdIssuerId(Long ocspCertIdIssuerId) {
        this.ocspCertIdIssuerId = ocspCertIdIssuerId;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getCertTimestamp() {
        return certTimestamp;
    }

    public void setCertTimestamp(byte[] certTimestamp) {
        this.certTimestamp = certTimestamp;
    }

    public Date getValidNotAfter() {
        return validNotAfter;
    }

    public void setValidNotAfter(Date validNotAfter) {
        this.validNotAfter = validNotAfter;
    }

    /**
     * Returns the boxed value, which is null when never set; unboxing it straight into a boolean
     * would throw NullPointerException.
     */
    public Boolean isAttributeCert() {
        return attributeCert;
    }

    public void setAttributeCert(Boolean attributeCert) {
        this.attributeCert = attributeCert;
    }

    public byte[] getCertDer() {
        return certDer;
    }

    public void setCertDer(byte[] certDer) {
        this.certDer = certDer;
    }

    public byte[] getOcspTimestamp() {
        return ocspTimestamp;
    }

    public void setOcspTimestamp(byte[] ocspTimestamp) {
        this.ocspTimestamp = ocspTimestamp;
    }

    /**
     * Reads the same field as getSerialNumber.
     */
    public String getCertSerialNumber() {
        return certSerialNumber;
    }

    public void setCertSerialNumber(String certSerialNumber) {
        this.certSerialNumber = certSerialNumber;
    }

    public String getBaseCertSerialNum() {
        return baseCertSerialNum;
    }

    public void setBaseCertSerialNum(String baseCertSerialNum) {
        this.baseCertSerialNum = baseCertSerialNum;
    }

    public Boolean isExportable() {
        return exportable;
    }

    public void setExportable(Boolean exportable) {
        this.exportable = exportable;
    }

    /**
     * Each algorithm id below is a Long that stays null until set; this class does no lookup or
     * check on the values.
     */
    public Long getOcspSigAlgId() {
        return ocspSigAlgId;
    }

    public void setOcspSigAlgId(Long ocspSigAlgId) {
        this.ocspSigAlgId = ocspSigAlgId;
    }

    public Long getOcspHashAlgId() {
        return ocspHashAlgId;
    }

    public void setOcspHashAlgId(Long ocspHashAlgId) {
        this.ocspHashAlgId = ocspHashAlgId;
    }

    public Long getOcspCrtSigAlgId() {
        return ocspCrtSigAlgId;
    }

    public void setOcspCrtSigAlgId(Long ocspCrtSigAlgId) {
        this.ocspCrtSigAlgId = ocspCrtSigAlgId;
    }

    public Long getOcspCrtHashAlgId() {
        return ocspCrtHashAlgId;
    }

    public void setOcspCrtHashAlgId(Long ocspCrtHashAlgId) {
        this.ocspCrtHashAlgId = ocspCrtHashAlgId;
    }

    public Long getCertTspSigAlgId() {
        return certTspSigAlgId;
    }

    public void setCertTspSigAlgId(Long certTspSigAlgId) {
        this.certTspSigAlgId = certTspSigAlgId;
    }

    public Long getCertTspHashAlgId() {
        return certTspHashAlgId;
    }

    public void setCertTspHashAlgId(Long certTspHashAlgId) {
        this.certTspHashAlgId = certTspHashAlgId;
    }

    public Long getCertTspMsgImpAlgId() {
        return certTspMsgImpAlgId;
    }

    public void setCertTspMsgImpAlgId(Long certTspMsgImpAlgId) {
        this.certTspMsgImpAlgId = certTspMsgImpAlgId;
    }

    public Long getOcspTspSigAlgId() {
        return ocspTspSigAlgId;
    }

    public void setOcspTspSigAlgId(Long ocspTspSigAlgId) {
        this.ocspTspSigAlgId = ocspTspSigAlgId;
    }

    public Long getOcspTspHashAlgId() {
        return ocspTspHashAlgId;
    }

    public void setOcspTspHashAlgId(Long ocspTspHashAlgId) {
        this.ocspTspHashAlgId = ocspTspHashAlgId;
    }

    public Long getOcspTspMsgImpAlgId() {
        return ocspTspMsgImpAlgId;
    }

    public void setOcspTspMsgImpAlgId(Long ocspTspMsgImpAlgId) {
        this.ocspTspMsgImpAlgId = ocspTspMsgImpAlgId;
    }

    public Date getOcspProducedAt() {
        return ocspProducedAt;
    }

    public void setOcspProducedAt(Date ocspProducedAt) {
        this.ocspProducedAt = ocspProducedAt;
    }

    public String getCertPubKeyHex() {
        return certPubKeyHex;
    }

    public void setCertPubKeyHex(String certPubKeyHex) {
        this.certPubKeyHex = certPubKeyHex;
    }

    public Long getCertPubKeyAlgId() {
        return certPubKeyAlgId;
    }

    public void setCertPubKeyAlgId(Long certPubKeyAlgId) {
        this.certPubKeyAlgId = certPubKeyAlgId;
    }

    public Long getCertSigAlgId() {
        return certSigAlgId;
    }

    public void setCertSigAlgId(Long certSigAlgId) {
        this.certSigAlgId = certSigAlgId;
    }

    public Long getCertHashAlgId() {
        return certHashAlgId;
    }

    public void setCertHashAlgId(Long certHashAlgId) {
        this.certHashAlgId = certHashAlgId;
    }

    public Long getTrustedCaId() {
        return trustedCaId;
    }

    public void setTrustedCaId(Long trustedCaId) {
        this.trustedCaId = trustedCaId;
    }

    // The key usage flags read and written under these names are those the import sets from the
    // certificate (keyUsage..., extKeyUsage..., selfIssued).
    public Boolean isKuDigSig() {
        return keyUsageDigitalSignature;
    }

    /**
     * Overwrites what setKeyUsageDigitalSignature stored, and the reverse; for example
     * setKuDigSig(TRUE) followed by setKeyUsageDigitalSignature(FALSE) leaves isKuDigSig()
     * returning FALSE.
     */
    public void setKuDigSig(Boolean kuDigSig) {
        this.keyUsageDigitalSignature = kuDigSig;
    }

    public Boolean isKuNonRep() {
        return keyUsageNonRepudiation;
    }

    public void setKuNonRep(Boolean kuNonRep) {
        this.keyUsageNonRepudiation = kuNonRep;
    }

    public Boolean isKuKeyEnc() {
        return keyUsageKeyEncipherment;
    }

    public void setKuKeyEnc(Boolean kuKeyEnc) {
        this.keyUsageKeyEncipherment = kuKeyEnc;
    }

    public Boolean isKuDataEnc() {
        return keyUsageDataEncipherment;
    }

    public void setKuDataEnc(Boolean kuDataEnc) {
        this.keyUsageDataEncipherment = kuDataEnc;
    }

    public Boolean isKuKeyAgr() {
        return keyUsageKeyAgreement;
    }

    public void setKuKeyAgr(Boolean kuKeyAgr) {
        this.keyUsageKeyAgreement = kuKeyAgr;
    }

    public Boolean isKuKeyCertSign() {
        return keyUsageKeyCertSign;
    }

    public void setKuKeyCertSign(Boolean kuKeyCertSign) {
        this.keyUsageKeyCertSign = kuKeyCertSign;
    }

    public Boolean isKuCrlSign() {
        return keyUsageCrlSign;
    }

    public void setKuCrlSign(Boolean kuCrlSign) {
        this.keyUsageCrlSign = kuCrlSign;
    }

    public Boolean isKuEncipherOnly() {
        return keyUsageEncipherOnly;
    }

    public void setKuEncipherOnly(Boolean kuEncipherOnly) {
        this.keyUsageEncipherOnly = kuEncipherOnly;
    }

    public Boolean isKuDecipherOnly() {
        return keyUsageDecipherOnly;
    }

    public void setKuDecipherOnly(Boolean kuDecipherOnly) {
        this.keyUsageDecipherOnly = kuDecipherOnly;
    }

    /**
     * Unlike the ku accessors above, this one reads its own kuTspSign field.
     */
    public Boolean isKuTspSign() {
        return kuTspSign;
    }

    public void setKuTspSign(Boolean kuTspSign) {
        this.kuTspSign = kuTspSign;
    }

    public Boolean isKuOcspSign() {
        return kuOcspSign;
    }

    public void setKuOcspSign(Boolean kuOcspSign) {
        this.kuOcspSign = kuOcspSign;
    }

    public Boolean isKuTslSign() {
        return kuTslSign;
    }

    public void setKuTslSign(Boolean kuTslSign) {
        this.kuTslSign = kuTslSign;
    }

    /**
     * Reads extKeyUsageClientAuth, the value getExtKeyUsageClientAuth also returns.
     */
    public Boolean isKuTlsClientAuth() {
        return extKeyUsageClientAuth;
    }

    public void setKuTlsClientAuth(Boolean kuTlsClientAuth) {
        this.extKeyUsageClientAuth = kuTlsClientAuth;
    }

    /**
     * Reads extKeyUsageEmailProtection, so setExtKeyUsageEmailProtection(TRUE) makes this return
     * TRUE.
     */
    public Boolean isKuEmailSig() {
        return extKeyUsageEmailProtection;
    }

    public void setKuEmailSig(Boolean kuEmailSig) {
        this.extKeyUsageEmailProtection = kuEmailSig;
    }

    /**
     * Reads selfIssued; after setSelfIssued(TRUE) this returns TRUE without setRootCert ever being
     * called.
     */
    public Boolean isRootCert() {
        return selfIssued;
    }

    /**
     * Writes selfIssued, replacing any value set through setSelfIssued.
     */
    public void setRootCert(Boolean rootCert) {
        this.selfIssued = rootCert;
    }

    public Long getBaseOcspCrtIdIssId() {
        return baseOcspCrtIdIssId;
    }

    public void setBaseOcspCrtIdIssId(Long baseOcspCrtIdIssId) {
        this.baseOcspCrtIdIssId = baseOcspCrtIdIssId;
    }

    public Long getOcspCertStatus() {
        return ocspCertStatus;
    }

    public void setOcspCertStatus(Long ocspCertStatus) {
        this.ocspCertStatus = ocspCertStatus;
    }

    public Long getOcspRevocationReasonId() {
        return ocspRevocationReasonId;
    }

    public void setOcspRevocationReasonId(Long ocspRevocationReasonId) {
        this.ocspRevocationReasonId = ocspRevocationReasonId;
    }

    /**
     * The sort dates only have plain accessors; no other field or alias shares them.
     */
    public Date getSortCertNotAfter() {
        return sortCertNotAfter;
    }

    public void setSortCertNotAfter(Date sortCertNotAfter) {
        this.sortCertNotAfter = sortCertNotAfter;
    }

    public Date getSortCertNotBefore() {
        return sortCertNotBefore;
    }

    public void setSortCertNotBefore(Date sortCertNotBefore) {
        this.sortCertNotBefore = sortCertNotBefore;
    }

    public Date getSortOcspThisUpdate() {
        return sortOcspThisUpdate;
    }

    public void setSortOcspThisUpdate(Date sortOcspThisUpdate) {
        this.sortOcspThisUpdate = sortOcspThisUpdate;
    }

    public Date getSortOcspNextUpdate() {
        return sortOcspNextUpdate;
    }

    public void setSortOcspNextUpdate(Date sortOcspNextUpdate) {
        this.sortOcspNextUpdate = sortOcspNextUpdate;
    }

    public Date getSortOcspProducedAt() {
        return sortOcspProducedAt;
    }

    public void setSortOcspProducedAt(Date sortOcspProducedAt) {
        this.sortOcspProducedAt = sortOcspProducedAt;
    }

    public Date getSortOcspRevocationTime() {
        return sortOcspRevocationTime;
    }

    public void setSortOcspRevocationTime(Date sortOcspRevocationTime) {
        this.sortOcspRevocationTime = sortOcspRevocationTime;
    }

    /**
     * Independent of getOcspCertStatus; see the note on the ocspStatus field.
     */
    public Long getOcspStatus() {
        return ocspStatus;
    }

    public void setOcspStatus(Long ocspStatus) {
        this.ocspStatus = ocspStatus;
    }

    public Date getOcspThisUpdate() {
        return ocspThisUpdate;
    }

    public void setOcspThisUpdate(Date ocspThisUpdate) {
        this.ocspThisUpdate = ocspThisUpdate;
    }

    public Date getOcspNextUpdate() {
        return ocspNextUpdate;
    }

    public void setOcspNextUpdate(Date ocspNextUpdate) {
        this.ocspNextUpdate = ocspNextUpdate;
    }

    public Date getOcspRevocationTime() {
        return ocspRevocationTime;
    }

    public void setOcspRevocationTime(Date ocspRevocationTime) {
        this.ocspRevocationTime = ocspRevocationTime;
    }

    /**
     * Independent of getOcspRevocationReasonId and getCrlReason.
     */
    public Long getOcspRevocationReason() {
        return ocspRevocationReason;
    }

    public void setOcspRevocationReason(Long ocspRevocationReason) {
        this.ocspRevocationReason = ocspRevocationReason;
    }

    public Long getCertStatus() {
        return certStatus;
    }

    public void setCertStatus(Long certStatus) {
        this.certStatus = certStatus;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    public Date getThisUpdate() {
        return thisUpdate;
    }

    public void setThisUpdate(Date thisUpdate) {
        this.thisUpdate = thisUpdate;
    }

    public Date getProducedAt() {
        return producedAt;
    }

    public void setProducedAt(Date producedAt) {
        this.producedAt = producedAt;
    }

    public Date getNextUpdate() {
        return nextUpdate;
    }

    public void setNextUpdate(Date nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public Long getCrlReason() {
        return crlReason;
    }

    public void setCrlReason(Long crlReason) {
        this.crlReason = crlReason;
    }

    /**
     * Uses the get prefix while isKuDigSig reads the same field with the is prefix; both return
     * the one stored Boolean.
     */
    public Boolean getKeyUsageDigitalSignature() {
        return keyUsageDigitalSignature;
    }

    public void setKeyUsageDigitalSignature(Boolean keyUsageDigitalSignature) {
        this.keyUsageDigitalSignature = keyUsageDigitalSignature;
    }

    public Boolean getKeyUsageNonRepudiation() {
        return keyUsageNonRepudiation;
    }

    public void setKeyUsageNonRepudiation(Boolean keyUsageNonRepudiation) {
        this.keyUsageNonRepudiation = keyUsageNonRepudiation;
    }

    public Boolean getKeyUsageKeyEncipherment() {
        return keyUsageKeyEncipherment;
    }

    public void setKeyUsageKeyEncipherment(Boolean keyUsageKeyEncipherment) {
        this.keyUsageKeyEncipherment = keyUsageKeyEncipherment;
    }

    public Boolean getKeyUsageDataEncipherment() {
        return keyUsageDataEncipherment;
    }

    public void setKeyUsageDataEncipherment(Boolean keyUsageDataEncipherment) {
        this.keyUsageDataEncipherment = keyUsageDataEncipherment;
    }

    public Boolean getKeyUsageKeyAgreement() {
        return keyUsageKeyAgreement;
    }

    public void setKeyUsageKeyAgreement(Boolean keyUsageKeyAgreement) {
        this.keyUsageKeyAgreement = keyUsageKeyAgreement;
    }

    public Boolean getKeyUsageKeyCertSign() {
        return keyUsageKeyCertSign;
    }

    public void setKeyUsageKeyCertSign(Boolean keyUsageKeyCertSign) {
        this.keyUsageKeyCertSign = keyUsageKeyCertSign;
    }

    public Boolean getKeyUsageCrlSign() {
        return keyUsageCrlSign;
    }

    public void setKeyUsageCrlSign(Boolean keyUsageCrlSign) {
        this.keyUsageCrlSign = keyUsageCrlSign;
    }

    public Boolean getKeyUsageEncipherOnly() {
        return keyUsageEncipherOnly;
    }

    public void setKeyUsageEncipherOnly(Boolean keyUsageEncipherOnly) {
        this.keyUsageEncipherOnly = keyUsageEncipherOnly;
    }

    public Boolean getKeyUsageDecipherOnly() {
        return keyUsageDecipherOnly;
    }

    public void setKeyUsageDecipherOnly(Boolean keyUsageDecipherOnly) {
        this.keyUsageDecipherOnly = keyUsageDecipherOnly;
    }

    public Boolean getExtKeyUsageClientAuth() {
        return extKeyUsageClientAuth;
    }

    public void setExtKeyUsageClientAuth(Boolean extKeyUsageClientAuth) {
        this.extKeyUsageClientAuth = extKeyUsageClientAuth;
    }

    public Boolean getExtKeyUsageCodeSigning() {
        return extKeyUsageCodeSigning;
    }

    public void setExtKeyUsageCodeSigning(Boolean extKeyUsageCodeSigning) {
        this.extKeyUsageCodeSigning = extKeyUsageCodeSigning;
    }

    public Boolean getExtKeyUsageServerAuth() {
        return extKeyUsageServerAuth;
    }

    public void setExtKeyUsageServerAuth(Boolean extKeyUsageServerAuth) {
        this.extKeyUsageServerAuth = extKeyUsageServerAuth;
    }

    /**
     * Same field as isKuEmailSig.
     */
    public Boolean getExtKeyUsageEmailProtection() {
        return extKeyUsageEmailProtection;
    }

    public void setExtKeyUsageEmailProtection(Boolean extKeyUsageEmailProtection) {
        this.extKeyUsageEmailProtection = extKeyUsageEmailProtection;
    }

    public Boolean getExtKeyUsageIpSecTunnel() {
        return extKeyUsageIpSecTunnel;
    }

    public void setExtKeyUsageIpSecTunnel(Boolean extKeyUsageIpSecTunnel) {
        this.extKeyUsageIpSecTunnel = extKeyUsageIpSecTunnel;
    }

    /**
     * Same field as isRootCert.
     */
    public Boolean getSelfIssued() {
        return selfIssued;
    }

    public void setSelfIssued(Boolean selfIssued) {
        this.selfIssued = selfIssued;
    }

    public Date getValidNotBefore() {
        return validNotBefore;
    }

    public void setValidNotBefore(Date validNotBefore) {
        this.validNotBefore = validNotBefore;
    }

    /** The column certValidNotBefore, which the certificate search filters; the same as {@link #getValidNotBefore()}. */
    public Date getCertValidNotBefore() {
        return validNotBefore;
    }

    /**
     * Overwrites validNotBefore, so a later setValidNotBefore replaces this value and the reverse.
     */
    public void setCertValidNotBefore(Date certValidNotBefore) {
        this.validNotBefore = certValidNotBefore;
    }

    /** The column certValidNotAfter; the same as {@link #getValidNotAfter()}. */
    public Date getCertValidNotAfter() {
        return validNotAfter;
    }

    public void setCertValidNotAfter(Date certValidNotAfter) {
        // Overwrites validNotAfter; the last of this and setValidNotAfter wins.
        this.validNotAfter = certValidNotAfter;
    }

    public Date getOcspRevocationDate() {
        return ocspRevocationDate;
    }

    public void setOcspRevocationDate(Date ocspRevocationDate) {
        this.ocspRevocationDate = ocspRevocationDate;
    }

    public String getPublicKeyHex() {
        return publicKeyHex;
    }

    public void setPublicKeyHex(String publicKeyHex) {
        this.publicKeyHex = publicKeyHex;
    }

    public Long getPubKeyAlgId() {
        return pubKeyAlgId;
    }

    public void setPubKeyAlgId(Long pubKeyAlgId) {
        this.pubKeyAlgId = pubKeyAlgId;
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

    /**
     * Sets the named attributes to null, also in the database when the row is updated.
     */
    public void clearOcspColumns(String... attributeNames) {
        // Clears the names one at a time through clearAttribute, in the order given; with no
        // arguments the loop does nothing.
        for (String attributeName : attributeNames) {
            clearAttribute(attributeName);
        }
        // Runs after the in-memory clearing and gets the very same varargs array, so it receives
        // exactly the names that were cleared, duplicates included, or an empty array when none
        // were passed.
        setUpdateNullAttributes(attributeNames);
    }

    /** The same as {@link #getCertSerialNumber()}. */
    public String getSerialNumber() {
        // Returns certSerialNumber, the field validate checks.
        return certSerialNumber;
    }

    /** The same as {@link #setCertSerialNumber(String)}. */
    public void setSerialNumber(String serialNumber) {
        // Writes certSerialNumber; the last of this and setCertSerialNumber wins.
        this.certSerialNumber = serialNumber;
    }

    /** The same as {@link #getOcspCertIdIssuerId()}. */
    public Long getIssuerId() {
        // Returns ocspCertIdIssuerId, the field validate checks.
        return ocspCertIdIssuerId;
    }

    /** The same as {@link #setOcspCertIdIssuerId(Long)}. */
    public void setIssuerId(Long issuerId) {
        // Writes ocspCertIdIssuerId, replacing what setOcspCertIdIssuerId stored.
        this.ocspCertIdIssuerId = issuerId;
    }

    /**
     * The DER encoded OCSP response.
     */
    public byte[] getOcspResp() {
        // Returns the stored array itself, not a copy.
        return ocspResp;
    }

    public void setOcspResp(byte[] ocspResp) {
        this.ocspResp = ocspResp;
    }

    /** The same as {@link #getOcspResp()}. */
    public byte[] getOcspResponse() {
        // Returns the very array getOcspResp returns.
        return ocspResp;
    }

    /** The same as {@link #setOcspResp(byte[])}. */
    public void setOcspResponse(byte[] ocspResponse) {
        // Replaces the array that getOcspResp returns.
        this.ocspResp = ocspResponse;
    }

    /** The DER encoded certificate; the same as {@link #getCertDer()}. */
    public byte[] getCertificate() {
        // Returns the very array getCertDer returns.
        return certDer;
    }

    /** The same as {@link #setCertDer(byte[])}. */
    public void setCertificate(byte[] certificate) {
        // Replaces the array that getCertDer, getCertBytes and getCertificateBytes all return.
        this.certDer = certificate;
    }

    /** The same as {@link #getCertDer()}. */
    public byte[] getCertBytes() {
        // Returns the same array instance as getCertificate and getCertificateBytes.
        return certDer;
    }

    /** The same as {@link #getCertDer()}. */
    public byte[] getCertificateBytes() {
        // Read-only alias; changes go through setCertDer or setCertificate.
        return certDer;
    }

    /** The same as {@link #isAttributeCert()}. */
    public Boolean isAttribCert() {
        // Returns the boxed value, which may be null just as with isAttributeCert.
        return attributeCert;
    }

    /** The same as {@link #setAttributeCert(Boolean)}. */
    public void setAttribCert(Boolean attribCert) {
        // Replaces the value isAttributeCert returns.
        this.attributeCert = attribCert;
    }
}
