/*
 * Equality filter that is encoded under context tag 3 and written as (name=value) with the escaped
 * value.
 */
package seltato;

import java.text.ParseException;

public class EqualityFilter extends AttributeValueFilter
{
    public EqualityFilter( String name, String value ) throws ParseException {
        super(name, value);
    }

    protected EqualityFilter(Asn1TaggedObject taggedObject) throws LdapException {
        super(taggedObject);
    }
    
    @Override
    protected int getTag() {
        return 3;
    }

    @Override
    public String toString() {
        return "(" + getAttributeName() + "=" + getEscapedValue() + ")";
    }
    
}
