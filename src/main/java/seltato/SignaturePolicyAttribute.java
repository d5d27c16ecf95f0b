/*
 * Reads a signature policy identifier attribute from its parsed value set and renders it as
 * indented text. The constructor accepts exactly one value. An AsnNull value leaves every field
 * unset. A sequence value fills the policy OID, the hash algorithm and hash value, and the
 * qualifiers when a third element exists. toIndentedString prints only the fields that parsing
 * set, so an implied policy yields just the attribute type.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Signature policy identifier attribute.
 */
public class SignaturePolicyAttribute extends Attribute {

    /**
     * All four fields stay null when the value is an AsnNull, and qualifiers also stays null for a
     * two-element sequence; toIndentedString skips each null one.
     */
    private Asn1ObjectId    policyId;
    private AlgorithmIdentifier hashAlgorithm = null;
    private byte[]              hashValue     = null;
    private Asn1Sequence        qualifiers;

    /**
     * Parses a signature policy identifier attribute.
     * 
     * @param attrValues the attribute values.
     * @throws ParseException on a parsing error.
     */
    public SignaturePolicyAttribute(Asn1Sequence attrValues) throws ParseException {
        super(Asn1ObjectId.of(Asn1ObjectId.ID_AA_SIG_POLICY_ID), attrValues);
        // Zero values and two or more values both throw; the whole set is logged first so the
        // rejected content can be seen.
        if (1 != attrValues.size())    {
            Logger.logError("signaturePolicyIdentifierSet = " + attrValues);
            throw new ParseException ("SignaturePolicyIdentifier attribute shall have only one value.", 0);
        }
        AsnObject v = attrValues.getElement(0);
        // An AsnNull value is accepted with only a warning and leaves every field null.
        if (v instanceof AsnNull)   {
            Logger.logWarning("Found a signaturePolicyImplied choice. It shall not be used according to ETSI EN 319 122-1 V1.1.0.");
        } else {
            Asn1Sequence    seq = (Asn1Sequence) v;
            policyId = (Asn1ObjectId) seq.getElement(0);
            // The casts here assume the hash element is a sequence of an algorithm identifier
            // followed by an octet string.
            Asn1Sequence    sigPolicyHash = (Asn1Sequence) seq.getElement(1);
            hashAlgorithm = new AlgorithmIdentifier((Asn1Sequence) sigPolicyHash.getElement(0));
            try {
                hashValue= ((AsnOctetString) sigPolicyHash.getElement(1)).getOctets();
            } catch (IOException e) {
                throw new ParseException("IOException in sigPolicyHash: " + e.getMessage(), 0);
            }
            // Qualifiers are optional: a sequence of size 2 leaves them null, and size 3 or more
            // takes element 2.
            if (2 < seq.size())	{
                qualifiers = (Asn1Sequence) seq.getElement(2);
            }
        }
    }

    @Override
    public String toIndentedString(String indent, boolean first) throws ParseException {
        String nextInd = indent + "    ";
        StringBuilder sb = new StringBuilder();
        // The first flag controls only whether the opening brace is indented; the closing brace
        // always gets the indent.
        if (first)  {
            sb.append(indent);
        }
        sb.append("{\n");
        sb.append(getAttrType().toIndentedString(nextInd, true) + '\n');
        if (null != policyId) {
            sb.append(nextInd + "Signature policy ID = " + policyId + '\n');
        }
        if (null != hashAlgorithm)  {
            sb.append(nextInd + "hashAlgorithm = " + hashAlgorithm.toIndentedString(nextInd, false) + '\n');
        }
        if (null != hashValue)    {
            sb.append(nextInd + "hashValue = " + HexUtil.toHex(hashValue) + '\n');
        }
        if (null != qualifiers) {
            sb.append(nextInd + "sigPolicyQualifiers = " + qualifiers.toIndentedString(nextInd, false) + '\n');
        }
        sb.append(indent + "}");
        return sb.toString();
    }
    

}
