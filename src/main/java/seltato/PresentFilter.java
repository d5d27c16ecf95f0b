/*
 * Tests whether an attribute is present and stores only its name. The name is given directly or
 * read from the octet string inside a received tagged object. It is encoded as an octet string
 * under context tag 7 and written as (name=*).
 */
package seltato;

import java.nio.charset.StandardCharsets;

public class PresentFilter extends LdapFilter
{
    private String attributeName;

    public PresentFilter( String attributeName ) {
        this.attributeName = attributeName;
    }

    public PresentFilter( Asn1TaggedObject taggedObject ) throws LdapException {
        try {
            // 4 is the ASN.1 OCTET STRING tag. Any failure is wrapped with its cause's message.
            AsnOctetString osAttrName = ((AsnOctetString) taggedObject.getObject(4));
            this.attributeName = new String(osAttrName.getOctets(),StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new LdapException("The attribute description in an LDAP present-filter cannot be parsed: " + e.getMessage(), e);
        }
    }
    
    public String getAttributeName() {
        return attributeName;
    }

    @Override
    protected Asn1TaggedObject encodeFilter() {
        // attributeName must be non-null here.
        AsnOctetString osAttrName = new AsnOctetString(attributeName.getBytes(StandardCharsets.UTF_8));
        return new Asn1TaggedObject(osAttrName,7,false,true,true);
    }

    @Override
    public String toString() {
        return "(" + getAttributeName() + "=*)";
    }
    
}
