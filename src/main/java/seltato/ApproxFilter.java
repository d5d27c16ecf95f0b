package seltato;

/** <pre>
 * ApproxFilter ::= AttributeValueAssertion, [8] implicit
 * </pre>
 */
public class ApproxFilter extends AttributeValueFilter {

    /**
     * @param ac {@inheritDoc}
     */
    protected ApproxFilter(Asn1TaggedObject ac) throws LdapException {
        super(ac);
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    protected int getTag() {
        // Tag 8 is approxMatch in the LDAPFilter CHOICE.
        return 8;
    }

    @Override
    public String toString() {
        // Uses the LDAP string form "~=" with the escaped value.
        return "(" + getAttributeName() + "~=" + getEscapedValue() + ")";
    }
}
