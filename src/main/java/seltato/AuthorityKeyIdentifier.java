package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * An AuthorityKeyIdentifier is an X509v3 Extension which provides a means to
 * identify the key with which the certificate was signed. In practice the
 * identification is through either the authority certificate serial number and
 * issuer, or through the identifier of the public key that is used to verify
 * the certificate. Either of these options may appear without the other, but if
 * the authorityCertIssuer component is included the
 * authorityCertSerialNumber component must also be included.
 * 
 * <pre>
 *        AuthorityKeyIdentifier ::= SEQUENCE {
 *                keyIdentifier            [0] KeyIdentifier OPTIONAL,
 *                authorityCertIssuer      [1] GeneralNames OPTIONAL,
 *                authorityCertSerialNumber    [2] CertificateSerialNumber OPTIONAL  }
 *
 *            KeyIdentifier ::= OCTET STRING
 * </pre>
 */
public class AuthorityKeyIdentifier extends CertificateExtension {
    private Asn1Sequence encoding;
    private byte[] keyIdentifier;
    private DistinguishedName authorityCertIssuer;
    private BigInteger authorityCertSerialNumber;

    /**
     * Creates a new AuthorityKeyIdentifier object.
     */
    public AuthorityKeyIdentifier(byte[] keyIdentifier, DistinguishedName authorityCertIssuer,
            BigInteger authorityCertSerialNumber) throws java.text.ParseException {
        // The two checks differ exactly when one of issuer and serial number is given without the
        // other. For example, an issuer with a null serial number throws, with error offset 0.
        // Giving both, or neither, is accepted, and keyIdentifier may be null either way.
        if ((null == authorityCertIssuer) != (null == authorityCertSerialNumber)) {
            throw new java.text.ParseException(
                    "AuthorityKeyIdentifier must contain either both of authorityCertIssuer and "
                            + "authorityCertSerialNumber or none of them.",
                    0);
        }
        this.keyIdentifier = keyIdentifier;
        this.authorityCertIssuer = authorityCertIssuer;
        this.authorityCertSerialNumber = authorityCertSerialNumber;

        // Elements are added in tag order 0, 1, 2, matching the SEQUENCE definition above. A field
        // that is null is left out of the encoding entirely.
        this.encoding = new Asn1Sequence(true);

        if (null != keyIdentifier) {
            // [0] keyIdentifier as an OCTET STRING
            this.encoding.addElement(new Asn1TaggedObject(new AsnOctetString(keyIdentifier), 0, true));
        }
        if (null != authorityCertIssuer) {
            // The issuer is wrapped as a directoryName [4] inside the GeneralNames SEQUENCE of [1].
            Asn1Sequence generalNames = new Asn1Sequence(true);
            generalNames.addElement(new Asn1TaggedObject(authorityCertIssuer, 4, false));
            this.encoding.addElement(new Asn1TaggedObject(generalNames, 1, true));
        }
        if (null != authorityCertSerialNumber) {
            this.encoding.addElement(new Asn1TaggedObject(new AsnInteger(authorityCertSerialNumber), 2, true));
        }
        // Extensions built here are always non-critical.
        this.extensionId = Asn1ObjectId.of(Asn1ObjectId.AUTHORITY_KEY_IDENTIFIER);
        this.critical = false;
        this.extensionValue = this.encoding;
    }

    /**
     * Initializes an AuthorityKeyIdentifier by parsing an
     * AuthorityKeyIdentifier.
     */
    public AuthorityKeyIdentifier(Asn1ObjectId extensionId, boolean critical, AsnObject extensionValue)
            throws java.text.ParseException {
        // Parsing does not enforce the issuer and serial number pairing, so either one may end up
        // set without the other.
        this.extensionId = extensionId;
        this.critical = critical;
        this.extensionValue = extensionValue;
        this.encoding = (Asn1Sequence) extensionValue;

        Asn1TaggedObject taggedObject;

        int size = this.encoding.size();
        for (int i = 0; i < size; i++) {
            // A component that is not tagged fails the cast with ClassCastException rather than
            // ParseException.
            taggedObject = (Asn1TaggedObject) this.encoding.getElement(i);
            int tagNo = taggedObject.getTagNo();
            switch (tagNo) {
            case 0:
                try {
                    // inner tag 4 is the OCTET STRING
                    keyIdentifier = taggedObject.getObject(4).getContent();
                } catch (IOException e) {
                    Logger.logException(e);
                    throw new java.text.ParseException(
                            "Could not parse the keyIdentifier in AuthorityKeyIdentifier: " + e.getMessage(), 0);
                }
                break;
            case 1:
                // 16 is the universal SEQUENCE tag. An absent or empty GeneralNames is only
                // logged, and the issuer stays null.
                Asn1Sequence authorityCertIssuerSeq = (Asn1Sequence) taggedObject.getObject(16);
                if (null == authorityCertIssuerSeq || authorityCertIssuerSeq.size() <= 0) {
                    Logger.logVerbose("AuthorityCertIssuer has no components");
                    break;
                }
                // Only the first GeneralName is examined. If it is not a directoryName [4], the
                // issuer stays null.
                Asn1TaggedObject innerTag = (Asn1TaggedObject) authorityCertIssuerSeq.getElement(0);
                if (innerTag.getTagNo() == 4) {
                    try { // fall back to the base object if the name is not wrapped as expected
                        authorityCertIssuer = new DistinguishedName((Asn1Sequence) innerTag.getObject(16));
                    } catch (ClassCastException e) {
                        authorityCertIssuer = new DistinguishedName((Asn1Sequence) innerTag.getBaseObject());
                    }
                }
                break;
            case 2:
                // 2 is the universal INTEGER tag.
                authorityCertSerialNumber = ((AsnInteger) taggedObject.getObject(2)).getBigInteger();
                break;
            default:
                // Unknown tags are logged and skipped rather than rejected.
                Logger.logWarning("auth key ID tag " + tagNo + " not known");
            }
        }
    }

    /**
     * Returns the keyIdentifier of whom this certificate is issued, or
     * <code>null</code> if it doesn't have one.
     * 
     * @return byte[] The keyIdentifier, or <code>null</code> if it doesn't have
     *         one.
     */
    public byte[] getKeyIdentifier() {
        // This returns the stored array itself, not a copy.
        return keyIdentifier;
    }

    /**
     * Returns the authorityCertIssuer of whom this certificate is issued, or
     * <code>null</code> if it doesn't have one.
     * 
     * @return DistinguishedName The authorityCertIssuer, or <code>null</code> if
     *         it doesn't have one.
     */
    public DistinguishedName getAuthorityCertIssuer() {
        return authorityCertIssuer;
    }

    /**
     * Returns the authorityCertSerialNumber of whom this certificate is issued, or
     * <code>null</code> if it doesn't have one.
     * 
     * @return BigInteger The authorityCertSerialNumber, or <code>null</code> if it
     *         doesn't have one.
     */
    public BigInteger getAuthorityCertSerialNumber() {
        return authorityCertSerialNumber;
    }

    /**
     * Returns the formatted certificateExtension information.
     * 
     * @return String.
     */
    @Override
    public String toIndentedString(String indent, boolean showIndentation) throws java.text.ParseException {

        // Indentation to use in output
        String indentString = indent + "    ";

        StringBuilder str = new StringBuilder();

        if (showIndentation) {
            str.append(indent);
        }

        str.append("{\n");

        if (keyIdentifier != null) {
            // The key identifier is printed as hex.
            str.append(indentString + "keyIdentifier = " + HexUtil.toHexString(keyIdentifier) + '\n');
        }

        if (authorityCertIssuer != null) {
            str.append(indentString + "authorityCertIssuer =\n");
            str.append(authorityCertIssuer.toIndentedString(indentString, true) + '\n');
        }

        if (authorityCertSerialNumber != null) {
            str.append(
                    indentString + "authorityCertSerialNumber = " + authorityCertSerialNumber.toString() + '\n');
        }

        // Ends with an indent plus '}'
        str.append(indent + "}");

        return str.toString();
    }
}
