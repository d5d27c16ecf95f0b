/*
 * Base for the LDAP search filter variants listed in the grammar above. parseFilter turns a tagged
 * ASN.1 object into the subclass chosen by its tag, and combineFilters merges several filters
 * under one AND. Each encoding method delegates to the subclass's encodeFilter, which rebuilds the
 * tagged object on every call.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.List;

/**
 * <pre>
 * LDAPFilter ::= CHOICE {
 *      and             [0] SET OF Filter,
 *      or              [1] SET OF Filter,
 *      not             [2] Filter,
 *      equalityMatch   [3] AttributeValueAssertion,
 *      substrings      [4] SubstringFilter,
 *      greaterOrEqual  [5] AttributeValueAssertion,
 *      lessOrEqual     [6] AttributeValueAssertion,
 *      present         [7] AttributeType,
 *      approxMatch     [8] AttributeValueAssertion,
 *      extensibleMatch [9] MatchingRuleAssertion }
 * </pre>
 */
public abstract class LdapFilter extends AsnObject implements AsnEncodable {

    /**
     * A single filter is returned unchanged; otherwise all filters are wrapped in a new AndFilter
     * in list order, so [f] yields f and [f, g] yields (& f g). An empty list takes the else
     * branch and yields an AndFilter with no sub-filters.
     */
    public static LdapFilter combineFilters(List<LdapFilter> filters) {
        if (filters.size() == 1) {
            return filters.get(0);
        } else {
            // mehr als ein Filter -> mit "and" verknüpfen
            AndFilter result = new AndFilter();
            for (LdapFilter filter : filters) {
                result.addFilter(filter);
            }
            return result;
        }
    }

    /**
     * The tag is the CHOICE index from the grammar, so tag 8 yields an ApproxFilter. Tags outside
     * 0 to 9 fall through the switch and raise an LdapException that names the type.
     */
    public static LdapFilter parseFilter(Asn1TaggedObject ac) throws LdapException {
        int type = ac.getTag();
        switch (type) {
            case 0: return new AndFilter(ac);
            case 1: return new OrFilter(ac);
            case 2: return new NotFilter(ac);
            case 3: return new EqualityFilter(ac);
            case 4: return new SubstringFilter(ac);
            case 5: return new GreaterOrEqualFilter(ac);
            case 6: return new LessOrEqualFilter(ac);
            case 7: return new PresentFilter(ac);
            case 8: return new ApproxFilter(ac);
            case 9: return new MatchingRuleFilter(ac);
        }
        throw new LdapException("Unknown LDAP filter: type " + type);
    }

    protected abstract Asn1TaggedObject encodeFilter();

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        // encodeFilter runs anew for each of these methods, so the output always reflects the
        // filter's current content.
        encodeFilter().encodeTo(out);
    }

    @Override
    public long getEncodedLength() {
        return encodeFilter().getEncodedLength();
    }

    @Override
    public byte[] getContent() throws IOException {
        return encodeFilter().getContent();
    }

    @Override
    public long getContentLength() {
        return encodeFilter().getContentLength();
    }

    @Override
    public String toIndentedString(String indent, boolean detailed) throws ParseException {
        return encodeFilter().toIndentedString(indent, detailed);
    }

}
