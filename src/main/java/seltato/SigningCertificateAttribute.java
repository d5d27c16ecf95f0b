package seltato;

import java.text.ParseException;

/**
 * The signingCertificate attribute (RFC 2634): the hashes of the signer's certificate, binding it
 * to the signature.
 *
 * <pre>
 * SigningCertificate ::= SEQUENCE { certs SEQUENCE OF ESSCertID, policies SEQUENCE OF PolicyInformation OPTIONAL }
 * ESSCertID ::= SEQUENCE { certHash OCTET STRING, issuerSerial IssuerSerial OPTIONAL }
 * </pre>
 */
public class SigningCertificateAttribute extends Attribute {

    /**
     * Creates the attribute for the signer's certificates: one ESSCertID (the SHA-1 hash of the
     * certificate) for each.
     */
    public SigningCertificateAttribute(AbstractCertificate[] certs) {
        super(Asn1ObjectId.fromIdentifier(Asn1ObjectId.ATTR_SIGNING_CERT));
        // With an empty array the certs sequence stays empty, a value the parsing constructor
        // below rejects.
        Asn1Sequence essCertIds = new Asn1Sequence(true);
        // Each ESSCertID holds only certHash; issuerSerial and the policies are left out. The
        // order of certs is kept.
        for (AbstractCertificate cert : certs) {
            Asn1Sequence essCertId = new Asn1Sequence(true);
            essCertId.addElement(new AsnOctetString(new Sha1Digest().digest(cert.getEncoded())));
            essCertIds.addElement(essCertId);
        }
        Asn1Sequence signingCertificate = new Asn1Sequence(true);
        signingCertificate.addElement(essCertIds);
        getAttrValues().addElement(signingCertificate);
    }

    /**
     * @throws ParseException when the attribute does not hold exactly one SigningCertificate with
     *                        at least one ESSCertID
     */
    public SigningCertificateAttribute(Asn1Sequence attrValues) throws ParseException {
        super(Asn1ObjectId.fromIdentifier(Asn1ObjectId.ATTR_SIGNING_CERT), attrValues);
        // Checks only the structure: one SigningCertificate whose certs sequence has at least one
        // element. The hashes are not read here.
        if (attrValues.size() != 1 || !(attrValues.getElement(0) instanceof Asn1Sequence)) {
            throw new ParseException("The signingCertificate attribute shall have exactly one value.", 0);
        }
        Asn1Sequence value = (Asn1Sequence) attrValues.getElement(0);
        if (value.size() < 1 || !(value.getElement(0) instanceof Asn1Sequence) || ((Asn1Sequence) value.getElement(0)).size() < 1) {
            throw new ParseException("The signingCertificate attribute holds no certificate id.", 0);
        }
    }
}
