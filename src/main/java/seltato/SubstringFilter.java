/*
 * Holds a substring filter as an attribute name, a text pattern with "*" marking open ends, and
 * the encoded sequence that encodeFilter wraps under context tag 4. Built from strings, it
 * supports only a prefix match. Parsed from a tagged object, it keeps the received sequence and
 * rebuilds the pattern from its components.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class SubstringFilter extends LdapFilter
{
    private Asn1Sequence encodedSequence;
    private String attributeName;
    private String pattern;

    public SubstringFilter( String attributeName, String value ) {
        this.attributeName = attributeName;
        // ("cn", "jo") gives pattern "jo*" and a single component tagged 0.
        this.pattern = value + "*";
        encodedSequence = new Asn1Sequence(true);
        encodedSequence.addElement(new AsnOctetString(attributeName.getBytes(StandardCharsets.UTF_8)));
        Asn1Sequence valSeq = new Asn1Sequence(true);
        valSeq.addElement(new Asn1TaggedObject(new AsnOctetString(value.getBytes(StandardCharsets.UTF_8)),0,true));
        encodedSequence.addElement(valSeq);
    }
    
    public SubstringFilter(Asn1TaggedObject taggedObject) throws LdapException {
        try {
            // 16 is the ASN.1 SEQUENCE tag.
            encodedSequence = (Asn1Sequence) taggedObject.getObject(16);
        } catch (ParseException e) {
            throw new LdapException("The sub filters in an LDAP substring-filter cannot be parsed: " + e.getMessage(), e);
        }
        try {
            attributeName = new String(encodedSequence.getElement(0).getContent(), StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            Asn1Sequence seq = (Asn1Sequence) encodedSequence.getElement(1);
            // Tag 0 is an initial, 1 an any and 2 a final component; a lone initial "a" gives "a*"
            // and a lone final "c" gives "*c". Other tags add nothing.
            for( int i=0; i<seq.size(); i++) {
                int tag = ((Asn1TaggedObject) seq.getElement(i)).getTagNo();
                String s = new String(seq.getElement(i).getContent(),StandardCharsets.UTF_8);
                switch(tag) {
                    case 0: sb.append(s).append("*");    break;
                    case 1: sb.append("*").append(s).append("*"); break;
                    case 2: sb.append("*").append(s); break;
                }
            }
            pattern = sb.toString();
        } catch (Exception e) {
            throw new LdapException("Cannot parse tagged object for LDAP substring filter", e);
        }
    }

    @Override
    protected Asn1TaggedObject encodeFilter() {
        return new Asn1TaggedObject(encodedSequence,4,false,true,true);
    }

    @Override
    public String toString() {
        // "*" is not escaped because the pattern's wildcards are stored as "*"; "a(b*" prints as
        // a\28b*.
        String value = pattern.replace("\\","\\5C").replace("(","\\28").replace(")","\\29").replace("\0","\\00");
        return "(" + attributeName + "=" + value + ")";
    }
    
}
