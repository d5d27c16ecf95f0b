/*
 * Less-or-equal filter, built only from a received tagged object, encoded under context tag 6 and
 * written as (name<=value).
 */
package seltato;

public class LessOrEqualFilter extends AttributeValueFilter
{

    protected LessOrEqualFilter(Asn1TaggedObject taggedObject) throws LdapException {
        super(taggedObject);
    }
    
    @Override
    protected int getTag() {
        return 6;
    }

    @Override
    public String toString() {
        return "(" + getAttributeName() + "<=" + getEscapedValue() + ")";
    }
    
}
