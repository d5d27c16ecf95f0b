package seltato;

import java.math.BigInteger;

public class ModifyChange
{
    /**
     * operation is sent as ENUMERATED; attribute must be non-null when encode runs.
     */
    private int operation;
    private AttributeValues attribute;

    /**
     * Encodes this change as an ASN.1 sequence of operation and attribute.
    */
    public Asn1Sequence encode() {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.addElement(new AsnEnumerated(BigInteger.valueOf(operation)));
        seq.addElement(attribute.toSequence());
        return seq;
    }
}
