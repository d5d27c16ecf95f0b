package seltato;

import welroren.secpki.bo.ReqSign;

/**
 * A request to sign documents (reqSign) with the options the server understands: who signs (a
 * sign unit, a user, a SecSign ID or an uploaded soft key), how the signature is made and what the
 * server does with the documents and signatures afterwards.
 */
public class SignRequest extends ReqSign {

    /**
     * Keep this value while the fields stay compatible, or serialized requests of the present form
     * no longer deserialize.
     */
    private static final long serialVersionUID = 20250801002L;

    private boolean deferred;
    private Long signUnitId;
    private Integer userId;
    private Long signingUserId;
    private Integer secSignId;
    private Integer secSignIdId;
    private byte[] softKey;
    private String softKeyPassword;
    /**
     * A Boolean, so null can mean not set, unlike the primitive options that default to false.
     */
    private Boolean autoSign;
    private boolean autoConfirm;
    private boolean requestTimestamp;
    private int signatureFormat;
    private boolean archive;
    private boolean storeDocument;
    private boolean notify;
    private boolean returnSignature;
    private boolean targetStore;
    /**
     * 0 unless set.
     */
    private int waitSeconds;
    private Integer expirationTime;
    private Integer timeout;

    /**
     * @return a copy of this request with the same options and the same document array; callers
     *         that change the documents set a copy of the array
     */
    public SignRequest copy() {
        SignRequest copy = new SignRequest();
        // Account, PIN, organisation and documents live in the base class and are copied through
        // its setters.
        copy.setApplicationPINAuthentication(getAccount(), getPIN(), getOrgShortName());
        copy.setOrgId(getOrgId());
        // The document array is shared, not copied; a caller that changes documents must set a new
        // array on the copy.
        copy.setDocumentSigs(getDocumentSigs());
        // Every field must be copied here; one added later but missing here is lost in every copy.
        copy.deferred = deferred;
        copy.signUnitId = signUnitId;
        copy.userId = userId;
        copy.signingUserId = signingUserId;
        copy.secSignId = secSignId;
        copy.secSignIdId = secSignIdId;
        // The key bytes are shared, so changing them changes both requests.
        copy.softKey = softKey;
        copy.softKeyPassword = softKeyPassword;
        copy.autoSign = autoSign;
        copy.autoConfirm = autoConfirm;
        copy.requestTimestamp = requestTimestamp;
        copy.signatureFormat = signatureFormat;
        copy.archive = archive;
        copy.storeDocument = storeDocument;
        copy.notify = notify;
        copy.returnSignature = returnSignature;
        copy.targetStore = targetStore;
        copy.waitSeconds = waitSeconds;
        copy.expirationTime = expirationTime;
        copy.timeout = timeout;
        return copy;
    }

    /** @return whether the signature is made later, not while the request is handled */
    public boolean isDeferred() {
        return deferred;
    }

    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    /** @return the sign unit that signs, null to sign with the unit of the user */
    public Long getSignUnitId() {
        return signUnitId;
    }

    public void setSignUnitId(Long signUnitId) {
        this.signUnitId = signUnitId;
    }

    /** @return the user whose sign unit signs */
    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /** @return the user who asked for the signature */
    public Long getSigningUserId() {
        return signingUserId;
    }

    public void setSigningUserId(Long signingUserId) {
        this.signingUserId = signingUserId;
    }

    /** @return the SecSign ID that asks for the signature */
    public Integer getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(Integer secSignId) {
        this.secSignId = secSignId;
    }

    /** @return the SecSign ID whose key signs */
    public Integer getSecSignIdId() {
        return secSignIdId;
    }

    public void setSecSignIdId(Integer secSignIdId) {
        this.secSignIdId = secSignIdId;
    }

    /** @return an uploaded PKCS#12 soft key that signs, null if none */
    public byte[] getSoftKey() {
        // Returns the stored array itself, not a copy.
        return softKey;
    }

    public void setSoftKey(byte[] softKey) {
        this.softKey = softKey;
    }

    public String getSoftKeyPassword() {
        return softKeyPassword;
    }

    public void setSoftKeyPassword(String softKeyPassword) {
        this.softKeyPassword = softKeyPassword;
    }

    /** @return whether the server signs without asking the user */
    public Boolean getAutoSign() {
        return autoSign;
    }

    public void setAutoSign(Boolean autoSign) {
        this.autoSign = autoSign;
    }

    /** @return whether the signature needs no confirmation by the user */
    public boolean isAutoConfirm() {
        return autoConfirm;
    }

    public void setAutoConfirm(boolean autoConfirm) {
        this.autoConfirm = autoConfirm;
    }

    /** @return whether a timestamp is added after the signature */
    public boolean isRequestTimestamp() {
        return requestTimestamp;
    }

    public void setRequestTimestamp(boolean requestTimestamp) {
        this.requestTimestamp = requestTimestamp;
    }

    /** @return the code of the signature format */
    public int getSignatureFormat() {
        return signatureFormat;
    }

    public void setSignatureFormat(int signatureFormat) {
        this.signatureFormat = signatureFormat;
    }

    /** @return whether the signed documents are archived */
    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    /** @return whether the documents are stored on the server */
    public boolean isStoreDocument() {
        return storeDocument;
    }

    public void setStoreDocument(boolean storeDocument) {
        this.storeDocument = storeDocument;
    }

    /** @return whether the user is notified of the signature */
    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    /** @return whether the signatures are returned in the response */
    public boolean isReturnSignature() {
        return returnSignature;
    }

    public void setReturnSignature(boolean returnSignature) {
        this.returnSignature = returnSignature;
    }

    /** Same as {@link #setReturnSignature(boolean)}. */
    public void setReturnSignatures(boolean returnSignatures) {
        // Both names write the same flag.
        setReturnSignature(returnSignatures);
    }

    /** @return whether the signatures are stored in the target store */
    public boolean isTargetStore() {
        return targetStore;
    }

    public void setTargetStore(boolean targetStore) {
        this.targetStore = targetStore;
    }

    /** @return how many seconds the server waits for the signature before it answers */
    public int getWaitSeconds() {
        return waitSeconds;
    }

    public void setWaitSeconds(int waitSeconds) {
        this.waitSeconds = waitSeconds;
    }

    /** @return after how many seconds an unsigned request expires, null for the default */
    public Integer getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(Integer expirationTime) {
        this.expirationTime = expirationTime;
    }

    /** @return the timeout of the signature in seconds, null for the default */
    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
}
