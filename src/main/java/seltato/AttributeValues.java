/*
 * Builds the ASN.1 form of one attribute: a sequence holding the name as a UTF-8 octet string,
 * followed by a set of octet strings with the raw values in array order.
 */
package seltato;

import java.nio.charset.StandardCharsets;

public class AttributeValues {

    /* (non Javadoc)
    type AttributeType,
    vals SET OF AttributeValue }
     */
    private String value;

    private byte[][] values;

    /**
     * Both value and values must be set before calling, since neither is checked for null.
     */
    public Asn1Sequence toSequence() {
        Asn1Sequence vals = new Asn1Sequence(true);
        AsnOctetString name = new AsnOctetString(value.getBytes(StandardCharsets.UTF_8));
        vals.addElement(name);
        Asn1Sequence valsSet = new Asn1Sequence(false); // SET
        for (byte[] b : values) {
            valsSet.addElement(new AsnOctetString(b));
        }
        vals.addElement(valsSet);
        return vals;
    }

}
