/*
 * Greater-or-equal filter, built only from a received tagged object, encoded under context tag 5
 * and written as (name>=value).
 */
package seltato;

public class GreaterOrEqualFilter extends AttributeValueFilter
{
    
    protected GreaterOrEqualFilter(Asn1TaggedObject taggedObject) throws LdapException {
        super(taggedObject);
    }
    
    @Override
    protected int getTag() {
        return 5;
    }

    @Override
    public String toString() {
        return "(" + getAttributeName() + ">=" + getEscapedValue() + ")";
    }
    
}
