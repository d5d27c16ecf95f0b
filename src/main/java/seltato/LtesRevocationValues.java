/*
 * Parses the revocation values attribute and keeps only its OCSP responses. The constructor passes
 * the attribute identifier and value sequence to the parent, checks for exactly one value, then
 * walks the tagged choices inside it: tag 0 and tag 2 are logged and skipped, tag 1 holds a
 * sequence whose elements each become an OcspResponse, and any other tag aborts parsing.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The LTES RevocationValues attribute of SignedData. Only the contained OCSP responses are kept;
 * CRLs and other revocation info are ignored.
 */
public class LtesRevocationValues extends Attribute {

    /**
     * Filled only by the constructor, in the order the responses appear; empty when no tag 1 entry
     * exists.
     */
    private List<OcspResponse> ocspResponses;

    /**
     * Construct the attribute from an ASN.1 sequence.
     * 
     * @param attributeSequence --
     *            the set of attribute values as an ASN.1 sequence.
     * @throws java.text.ParseException if there is a problem
     */
    public LtesRevocationValues(Asn1Sequence attributeSequence) throws java.text.ParseException {
        super(Asn1ObjectId.of(Asn1ObjectId.REVOCATION_VALUES), attributeSequence);
        this.ocspResponses = new ArrayList<OcspResponse>();
        // Anything other than one value, including zero, is logged and rejected.
        if (attributeSequence.size() != 1) {
            Logger.logError("revocationValuesSet = " + attributeSequence);
            throw new java.text.ParseException(
                    "LTES RevocationValues attribute shall have only one value.", 0);
        }
        Asn1Sequence revocationValuesSet = (Asn1Sequence) attributeSequence.getElement(0);
        for (int i = 0; i < revocationValuesSet.size(); i++) {
            Asn1TaggedObject individualValue = (Asn1TaggedObject) revocationValuesSet
                    .getElement(i);
            switch (individualValue.getTagNumber()) {
                case 0:
                    Logger.logVerbose("Ignoring CRL in SignedData LTES RevocationValues.");
                    break;
                case 1:
                    // One tag 1 entry may hold several responses; each is added separately.
                    Asn1Sequence individualValueSeq = (Asn1Sequence) individualValue.getObject();
                    for(int j=0; j<individualValueSeq.size(); j++) {
                        OcspResponse ocspResponse = new OcspResponse((Asn1Sequence) 
                                individualValueSeq.getElement(j), true);
                        this.ocspResponses.add(ocspResponse);
                        Logger.logVerbose("Found an OCSP response in SignedData LTES RevocationValues.");
                    }
                    break;
                case 2:
                    Logger.logVerbose("Ignoring otherRevInfo in SignedData LTES RevocationValues.");
                    break;
                // An unknown tag stops parsing, so no partly built object is returned.
                default:
                    throw new java.text.ParseException("Illegal tag " + individualValue.getTagNumber() +
                            " found in SignedData LTES RevocationValues.", 0);
            }
        }
    }
    
    
    public List<OcspResponse> getOcspResponses() {
        return ocspResponses;
    }

    /**
     * Wraps the list in braces, indenting the heading and each response four more spaces than the
     * given indent.
     */
    @Override
    public String toIndentedString(String indent, boolean omitIndent)
            throws java.text.ParseException {
        StringBuilder sb = new StringBuilder();
        String indent2 = indent + "    ";
        if(omitIndent) {
            sb.append(indent);
        }
        sb.append("{\n");
        sb.append(indent2 + "LTES OCSP responses\n");
        for(OcspResponse ocspResponse : this.ocspResponses) {
            sb.append(ocspResponse.toIndentedString(indent2, true));
            sb.append("\n");
        }
        sb.append(indent + "}");
        return sb.toString();
    }
}
