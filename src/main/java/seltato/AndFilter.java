/*
 * Represents an LDAP AND filter that holds a list of sub-filters. The list is filled either by
 * addFilter or by parsing a tagged ASN.1 object, where each element goes through
 * LdapFilter.parseFilter. encodeFilter wraps the sub-filters in a sequence under tag 0, and
 * toString renders them in prefix form.
 */
package seltato;

import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedList;

/**
 * and             [0] SET OF Filter,
 */
public class AndFilter extends LdapFilter {

    private Collection<LdapFilter> filters;

    public AndFilter() {
        filters = new LinkedList<LdapFilter>();
    }

    public AndFilter(Asn1TaggedObject ac) throws LdapException {
        filters = new LinkedList<LdapFilter>();
        Asn1Sequence filtersAsn1 = null;
        try {
            // Reads the wrapped sub-filter collection; a parse failure becomes an LdapException
            // that keeps the cause.
            filtersAsn1 = (Asn1Sequence) ac.getObject(17);
        } catch (ParseException e) {
            throw new LdapException("The sub filters in an LDAP AND-filter cannot be parsed: " + e.getMessage(), e);
        }
        for (int i = 0; i < filtersAsn1.size(); i++) {
            // Each element is cast to a tagged object and parseFilter picks its class from the
            // tag, so nested AND, OR or NOT filters are parsed recursively.
            LdapFilter f = parseFilter((Asn1TaggedObject) filtersAsn1.getElement(i));
            filters.add(f);
        }
    }

    public void addFilter(LdapFilter filter) {
        filters.add(filter);
    }

    @Override
    protected Asn1TaggedObject encodeFilter() {
        Asn1Sequence filtersAsn1 = new Asn1Sequence(true);
        for (LdapFilter f : filters) {
            filtersAsn1.addElement(f);
        }
        // Tag 0 is the 'and' choice of the filter grammar; the sub-filters keep their insertion
        // order.
        return new Asn1TaggedObject(filtersAsn1, 0, false, true, true);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Sub-filters are appended back to back, e.g. '(& (cn~=x)(sn~=y))' for two approximate
        // filters.
        result.append("(& ");
        if (filters != null) {
            for (LdapFilter f : filters) {
                result.append(f.toString());
            }
        }
        result.append(")");
        return result.toString();
    }

}
