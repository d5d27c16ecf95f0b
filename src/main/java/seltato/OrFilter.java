/*
 * Combines sub-filters with OR, either appended with addFilter or parsed from a received SET
 * through LdapFilter.parseFilter. Encoding puts each sub-filter, in insertion order, into a
 * sequence under context tag 1. toString concatenates the sub-filter texts, for example "(|
 * (a=1)(b=2))".
 */
package seltato;

import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedList;

public class OrFilter extends LdapFilter
{
    /**
     * Keeps insertion order and duplicates. An empty OR encodes an empty sequence and prints as
     * "(| )".
     */
    private Collection< LdapFilter > filters = new LinkedList<>();

    public OrFilter() {
    }

    public OrFilter(Asn1TaggedObject taggedObject) throws LdapException {
        try {
            // 17 is the ASN.1 SET tag; each element must be a tagged filter.
            Asn1Sequence sequence = (Asn1Sequence) taggedObject.getObject(17);
            for( int i=0; i<sequence.size(); i++) {
                LdapFilter ldapFilter = LdapFilter.parseFilter( (Asn1TaggedObject) sequence.getElement(i));
                filters.add(ldapFilter);
            }
        } catch (ParseException e) {
            throw new LdapException("The sub filters in an LDAP OR-filter cannot be parsed: " + e.getMessage(), e);
        }
    }

    public void addFilter( LdapFilter filter ) {
        filters.add(filter);
    }

    @Override
    protected Asn1TaggedObject encodeFilter() {
        Asn1Sequence seq = new Asn1Sequence(true);
        for (LdapFilter filter : filters) {
            seq.addElement(filter);
        }
        return new Asn1TaggedObject(seq, 1, false, true, true);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("(| ");
        if (filters != null) {
            for (LdapFilter filter : filters) {
                b.append(filter.toString());
            }
        }
        b.append(")");
        return b.toString();
    }
    
}
