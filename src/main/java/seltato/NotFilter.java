/*
 * Negates a single filter, given directly or parsed from the base object of a received tagged
 * object. It encodes that filter under context tag 2 and writes it as "(! " followed by the inner
 * filter's text.
 */
package seltato;

import java.text.ParseException;

public class NotFilter extends LdapFilter {
    private LdapFilter negatedFilter;

    public NotFilter(LdapFilter negatedFilter) {
        this.negatedFilter = negatedFilter;
    }

    public NotFilter(Asn1TaggedObject taggedObject) throws LdapException {
        Asn1TaggedObject to;
        try {
            // The base object must itself be a tagged filter. parseFilter handles it recursively,
            // and its LdapException propagates unchanged.
            to = (Asn1TaggedObject) taggedObject.getBaseObject();
        } catch (ParseException e) {
            throw new LdapException("The sub filters in an LDAP NOT-filter cannot be parsed: " + e.getMessage(), e);
        }
        negatedFilter = LdapFilter.parseFilter(to);
    }

    @Override
    protected Asn1TaggedObject encodeFilter() {
        return new Asn1TaggedObject(negatedFilter, 2, false, true, false);
    }

    @Override
    public String toString() {
        return "(! " + negatedFilter.toString() + ")";
    }

}
