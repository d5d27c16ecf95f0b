package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Creates a user id of a certificate user: his signature, authentication and encryption
 * certificates (DER), his attributes (UserStatus, Vorname, Nachname) and whether a PIN account is
 * generated for him. The organisation is named by id or short name.
 */
public class UserCertificateRequest2 extends SecPKIRequest {

    private static final long serialVersionUID = 1L;

    /**
     * The certificate arrays are stored as given, not copied, so later changes to the caller's
     * array are seen here.
     */
    private byte[] signatureCertificate;
    private byte[] authenticationCertificate;
    private byte[] encryptionCertificate;
    private NamedPair[] attributes;
    /**
     * Defaults to false: no PIN account unless it is set.
     */
    private boolean generatePin;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.insertUser";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String errorMessage) {
        // Errors are answered as a UserPinResponse, the response type of the insertUser operation.
        return new UserPinResponse(status, errorMessage);
    }

    public byte[] getSignatureCertificate() {
        return signatureCertificate;
    }

    public void setSignatureCertificate(byte[] signatureCertificate) {
        this.signatureCertificate = signatureCertificate;
    }

    /** Same as {@link #setSignatureCertificate(byte[])}. */
    public void setSigFile(byte[] signatureCertificate) {
        // Sets the field directly, with the same effect as setSignatureCertificate.
        this.signatureCertificate = signatureCertificate;
    }

    /** Same as {@link #setSignatureCertificate(byte[])}. */
    public void setSignatureCaCertificate(byte[] signatureCertificate) {
        // Delegates, so the attribute is the same as setSignatureCertificate.
        setSignatureCertificate(signatureCertificate);
    }

    public byte[] getAuthenticationCertificate() {
        return authenticationCertificate;
    }

    public void setAuthenticationCertificate(byte[] authenticationCertificate) {
        this.authenticationCertificate = authenticationCertificate;
    }

    /** Same as {@link #setAuthenticationCertificate(byte[])}. */
    public void setAuthFile(byte[] authenticationCertificate) {
        this.authenticationCertificate = authenticationCertificate;
    }

    public byte[] getEncryptionCertificate() {
        return encryptionCertificate;
    }

    public void setEncryptionCertificate(byte[] encryptionCertificate) {
        this.encryptionCertificate = encryptionCertificate;
    }

    /** Same as {@link #setEncryptionCertificate(byte[])}. */
    public void setEncryptFile(byte[] encryptionCertificate) {
        this.encryptionCertificate = encryptionCertificate;
    }

    public NamedPair[] getAttributes() {
        return attributes;
    }

    public void setAttributes(NamedPair[] attributes) {
        this.attributes = attributes;
    }

    /** The value of the named attribute, or null. */
    public String getAttribute(String name) {
        // Null entries are skipped and the first match wins. Names compare ignoring case, so
        // "vorname" finds "Vorname".
        if (attributes != null) {
            for (NamedPair attribute : attributes) {
                // The name must not be null when there are attributes.
                if (attribute != null && name.equalsIgnoreCase(attribute.getFirst())) {
                    return attribute.getSecond();
                }
            }
        }
        return null;
    }

    public boolean isGeneratePin() {
        return generatePin;
    }

    public void setGeneratePin(boolean generatePin) {
        this.generatePin = generatePin;
    }
}
