package seltato;

/**
 * Bundles parameters that are needed to create a certificate request.
 */
public class CertRequestParams {

    /**
     * Signature data that shall be included in the certificate request
     */
    private byte[][] signatureData;

    /**
     * The signing configuration
     */
    private PinTanFlagsResponse signingConfig;
    
    /**
     * A flag that indicates whether the certificate request is signed or not.
     */
    boolean signatureEnabled;
    
    /**
     * The ID of the e-mail group which shall be used to configure the 
     * certificate request.
     */
    private Long emailGroupId;
    
    /**
     * Indicates whether the field 'emailGroupId' was set or not.
     */
    private boolean emailGroupIdSet;
    
    /**
     * The signature fields for the certificate request.
     */
    private AbstractCertificate[] signatureFields;
    
    /**
     * The page number for the signature field.
     */
    private Integer pageNumber;
    
    /**
     * Flag which indicates whether the user fields are visible.
     */
    private Boolean visible;
    
    /**
     * Flag which indicates whether the user fields are locked.
     */
    private boolean locked;
    
    /**
     * Flag which indicates whether the user fields are required and must be 
     * set.
     */
    private boolean required;
    
    /**
     * Flag which indicates whether the user fields are read only.
     */
    private boolean readOnly;

    /**
     * Sets the signature data that shall be included in the certificate request.
     * 
     * @param signatureData the signature data that shall be included in the 
     * certificate request
     */
    public void setSignatureData(byte[][] signatureData) { 
        // The array is stored as given, not copied, so later changes by the caller show through.
        this.signatureData = signatureData;
    }

    /**
     * Returns the signature data that shall be included in the certificate request.
     * 
     * @return the signature data that shall be included in the certificate request
     */
    public byte[][] getSignatureData() {
        // Returns the stored array itself, so callers can modify this object's data through it.
        return signatureData;
    }

    /**
     * Sets the signing configuration
     *
     * @param signingConfig the signing configuration
     */
    public void setSigningConfig(PinTanFlagsResponse signingConfig) {
        this.signingConfig = signingConfig;
    }
    
    /**
     * Returns the signing configuration
     *
     * @return the signing configuration
     */
    public PinTanFlagsResponse getSigningConfig() {
        return this.signingConfig;
    }

    /**
     * Sets the flag that indicates whether the certificate request is signed or
     * not.
     * 
     * @param signatureEnabled flag that indicates whether the certificate 
     * request is signed or not
     */
    public void setSignatureEnabled(boolean signatureEnabled) {
        this.signatureEnabled = signatureEnabled;
    }
    
    /**
     * Returns the flag that indicates whether the certificate request is signed
     * or not.
     * 
     * @return the flag that indicates whether the certificate request is signed
     * or not
     */
    public boolean isSignatureEnabled() {
        return signatureEnabled;
    }

    /**
     * Returns the ID of the e-mail group which shall be used to configure the
     * certificate request.
     * 
     * @return the ID of the e-mail group (or <code>null</code>)
     */
    public Long getEmailGroupId() {
        return this.emailGroupId;
    }

    /**
     * Sets the ID of the e-mail group which shall be used to configure the
     * certificate request and marks the field as set.
     * 
     * @param emailGroupId ID of the e-mail group which shall be used
     */
    public void setEmailGroupId(Long emailGroupId) {
        // Any call, even with null, marks the field as set. This lets hasEmailGroupId tell
        // "explicitly null" from "never set".
        this.emailGroupId = emailGroupId;
        emailGroupIdSet = true;
    }

    /**
     * Returns a flag which indicates whether field emailGroupID was set or not.
     * 
     * @return  a flag which indicates whether field emailGroupID was set or not
     */
    public boolean hasEmailGroupId() {
        // Stays true after the first setEmailGroupId call. No method resets it.
        return this.emailGroupIdSet;
    }
    
    /**
     * Sets the signature fields for the certificate request.
     * 
     * @param signatureFields signature fields for the certificate request
     */
    public void setSignatureFields(AbstractCertificate[] signatureFields) {
        // Stored as given, without a copy, like the signature data.
        this.signatureFields = signatureFields;
    }
    
    /**
     * Gets the signature fields for the certificate request.
     * 
     * @return the signature fields for the certificate request
     */
    public AbstractCertificate[] getSignatureFields() {
        return this.signatureFields;
    }
    
    /**
     * Gets the page number for the signature field.
     * 
     * @return the page number for the signature field
     */
    public Integer getPageNumber() {
        return pageNumber;
    }

    /**
     * Sets the page number for the signature field.
     * 
     * @param pageNumber the page number for the signature field
     */
    public void setPageNumber(Integer pageNumber) {
        // Null means no page number was given.
        this.pageNumber = pageNumber;
    }

    /**
     * Boxed Boolean, so null means not specified, which differs from false. The other user-field
     * flags are primitives and default to false.
     */
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
    
    /**
     * May return null. Unboxing the result in a boolean context then throws NullPointerException.
     */
    public Boolean isVisibleFlag() {
        return visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    
    public boolean isLocked() {
        return locked;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isRequired() {
        return required;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
