package seltato;

import java.text.ParseException;

/**
 * The revocation information a PDF signer archived in the signed attributes (adbe-revocationInfoArchival,
 * 1.2.840.113583.1.1.8): CRLs and OCSP responses valid at the time of signing.
 *
 * <pre>
 * RevocationInfoArchival ::= SEQUENCE { crl [0] EXPLICIT SEQUENCE of CRLs OPTIONAL,
 *   ocsp [1] EXPLICIT SEQUENCE of OCSPResponse OPTIONAL, otherRevInfo [2] EXPLICIT SEQUENCE of OtherRevInfo OPTIONAL }
 * </pre>
 */
public class RevocationInfoArchivalAttribute extends Attribute {

    /**
     * @throws ParseException when the attribute does not hold exactly one RevocationInfoArchival
     */
    public RevocationInfoArchivalAttribute(Asn1Sequence attrValues) throws ParseException {
        super(Asn1ObjectId.fromIdentifier(Asn1ObjectId.ATTR_REVOCATION), attrValues);
        // The attribute must carry a single value, and that value must be the
        // RevocationInfoArchival SEQUENCE.
        if (attrValues.size() != 1 || !(attrValues.getElement(0) instanceof Asn1Sequence)) {
            throw new ParseException("The revocationInfoArchival attribute shall have exactly one value.", 0);
        }
        for (AsnObject element : (Asn1Sequence) attrValues.getElement(0)) {
            // Only the tags [0] crl, [1] ocsp and [2] otherRevInfo are allowed, and their contents
            // are not parsed here; an empty sequence passes.
            if (!(element instanceof Asn1TaggedObject) || ((Asn1TaggedObject) element).getTagNumber() > 2) {
                throw new ParseException("Unexpected element in the revocationInfoArchival attribute.", 0);
            }
        }
    }
}
