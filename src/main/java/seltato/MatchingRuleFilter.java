/*
 * Represents an LDAP extensible match filter with an optional matching rule, an optional
 * attribute, a match value and a dnAttributes flag. Built from strings, it encodes only the fields
 * that are set. Parsed from a tagged object, it keeps the received sequence and re-encodes exactly
 * that, while also decoding the fields for toString. Both forms are wrapped under context tag 9.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class MatchingRuleFilter extends LdapFilter
{
    /**
     * Non-null only for parsed filters; encodeFilter then uses it in place of the individual
     * fields.
     */
    private Asn1Sequence encodedSequence;
    private String matchingRule;
    private String attributeName;
    private String matchValue;
    /**
     * Stays false in the string constructor, so such filters never emit the flag element.
     */
    private boolean dnAttributes;

    /** An extensible match, e.g. rule 1.2.840.113556.1.4.803 (bitwise AND) on an attribute. */
    public MatchingRuleFilter(String matchingRule, String attributeName, String matchValue) {
        this.matchingRule = matchingRule;
        this.attributeName = attributeName;
        this.matchValue = matchValue;
    }

    public MatchingRuleFilter(Asn1TaggedObject taggedObject) throws LdapException {
        try {
            // 16 is the ASN.1 SEQUENCE tag; each element is a tagged field whose tag number
            // selects the field.
            encodedSequence = (Asn1Sequence) taggedObject.getObject(16);
            for( int i=0; i<encodedSequence.size(); i++) {
                Asn1TaggedObject to = (Asn1TaggedObject) encodedSequence.getElement(i);
                switch(to.getTagNo()) {
                    case -127:
                        matchingRule = new String( ((AsnOctetString) to.getObject(4)).getOctets(), StandardCharsets.UTF_8);
                        break;
                    case -126:
                        attributeName = new String( ((AsnOctetString) to.getObject(4)).getOctets(), StandardCharsets.UTF_8);
                        break;
                    case -125:
                        matchValue = new String( ((AsnOctetString) to.getObject(4)).getOctets(),StandardCharsets.UTF_8);
                        break;
                    case -124:
                        // 1 is the ASN.1 BOOLEAN tag.
                        dnAttributes = ((AsnBoolean) to.getObject(1)).getValue();
                        break;
                    // Elements with any other tag number are skipped silently.
                    default:
                }
            }
        } catch (ParseException | IOException e) {
            throw new LdapException("The sub filters in an LDAP extensible-match-filter cannot be parsed: " + e.getMessage(), e);
        }
    }

    @Override
    protected Asn1TaggedObject encodeFilter() {
        Asn1Sequence seq;
        if (encodedSequence == null) {
            seq = new Asn1Sequence(true);
            if (matchingRule != null) {
                seq.addElement(new Asn1TaggedObject(new AsnOctetString(matchingRule.getBytes(StandardCharsets.UTF_8)), -127, true));
            }
            if (attributeName != null) {
                seq.addElement(new Asn1TaggedObject(new AsnOctetString(attributeName.getBytes(StandardCharsets.UTF_8)), -126, true));
            }
            seq.addElement(new Asn1TaggedObject(new AsnOctetString(matchValue.getBytes(StandardCharsets.UTF_8)), -125, true));
            // The flag element is written only when true.
            if (dnAttributes) {
                seq.addElement(new Asn1TaggedObject(AsnBoolean.valueOf(dnAttributes), -124, true));
            }
        } else {
            seq = encodedSequence;
        }
        return new Asn1TaggedObject(seq, 9, false, true, true);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("(");
        if (attributeName != null) {
            b.append(attributeName);
        }
        if (dnAttributes) {
            b.append(":dn");
        }
        if (matchingRule != null) {
            b.append(":").append(matchingRule);
        }
        b.append(":=").append(matchValue).append(")");
        return b.toString();
    }
    
}
