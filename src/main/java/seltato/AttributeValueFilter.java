/*
 * Holds an attribute name and one value as raw bytes for LDAP filters that compare a single
 * attribute with a single value. It turns them into either an ASN.1 tagged sequence or a textual
 * filter. Values given as strings are UTF-8 encoded, except objectGUID and objectSid values, which
 * GuidConverter and SidConverter parse into binary form. Values read from a received tagged object
 * keep the two octet strings exactly as received. Subclasses supply only the context tag and their
 * text form.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public abstract class AttributeValueFilter extends LdapFilter
{
    private byte[] attributeBytes;
    private byte[] valueBytes;
    /**
     * Set only by setAttributeName, so a filter built from a tagged object keeps both flags false.
     */
    private boolean isSid;
    private boolean isGuid;

    protected AttributeValueFilter( String name, String value ) throws ParseException {
        // Must run before encodeValue, because it sets the isSid and isGuid flags that choose how
        // the value is encoded.
        setAttributeName(name);
        encodeValue(value);
    }

    protected AttributeValueFilter( Asn1TaggedObject taggedObject ) throws LdapException {
        try {
            // 16 is the ASN.1 SEQUENCE tag; element 0 is the attribute description and element 1
            // the assertion value.
            Asn1Sequence seq = (Asn1Sequence) taggedObject.getObject(16);
            attributeBytes = ((AsnOctetString) seq.getElement(0)).getOctets();
            valueBytes = ((AsnOctetString) seq.getElement(1)).getOctets();
        } catch (Exception e ) {
            throw new LdapException("Attribute description and value in an LDAP filter cannot be parsed: " + e.getMessage(), e);
        }
    }

    /**
     * The name match is case-insensitive. Renaming does not re-encode an already stored value.
     */
    public void setAttributeName(String name) {
        this.attributeBytes = name.getBytes(StandardCharsets.UTF_8);
        isSid = name.equalsIgnoreCase("objectSid");
        isGuid = name.equalsIgnoreCase("objectGUID");
    }

    public String getAttributeName() {
        return new String(attributeBytes, StandardCharsets.UTF_8);
    }

    /**
     * The GUID check comes first; any other attribute gets plain UTF-8 bytes.
     */
    private final void encodeValue(String value) throws ParseException {
        valueBytes = (isGuid) ? GuidConverter.parseGuid(value) :
                (isSid) ? SidConverter.parseSid(value) :
                value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Checks the name again rather than the flags, so binary escaping also applies to parsed
     * filters. Each byte is masked with 0xFF so a negative byte such as -1 prints as \FF. Text
     * values are escaped backslash first, so later escapes are not escaped again; "a*b" becomes
     * "a\2Ab".
     */
    public String getEscapedValue() {
        String name = getAttributeName();
        if (name.equalsIgnoreCase("objectSid") || name.equalsIgnoreCase("objectGUID")) {
            StringBuilder sb = new StringBuilder();
            for (byte b : valueBytes) {
                sb.append(String.format("\\%02X", b & 0xFF));
            }
            return sb.toString();
        }
        return new String(valueBytes, StandardCharsets.UTF_8)
            .replace("\\", "\\5C")
            .replace("*",  "\\2A")
            .replace("(",  "\\28")
            .replace(")",  "\\29")
            .replace("\0", "\\00");
    }

    /**
     * Context tag number that encodeFilter puts on the sequence.
     */
    protected abstract int getTag();

    @Override
    protected Asn1TaggedObject encodeFilter() {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.addElement(new AsnOctetString(attributeBytes));
        seq.addElement(new AsnOctetString(valueBytes));
        return new Asn1TaggedObject(seq,getTag(),false,true,true);
    }

}
