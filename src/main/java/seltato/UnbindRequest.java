/*
 * Unbind request with no body. The parsing constructor ignores the sequence, and encoding writes
 * an ASN.1 NULL under LDAP's unbind tag 2.
 */
package seltato;

public class UnbindRequest extends LdapMessage
{
    public UnbindRequest(int messageId, Asn1Sequence sequence) {
        super(messageId);
    }

    public UnbindRequest( int messageId ) {
        super(messageId);
    }

    @Override
    protected Asn1TaggedObject encodeProtocolOp() {
        return new Asn1TaggedObject(AsnNull.NULL,2,true,false,true);
    }
    
}
