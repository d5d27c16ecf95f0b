/*
 * Reads a received modify response through LdapResult's three result fields only. Encoding always
 * throws, so this type is never sent.
 */
package seltato;

public class ModifyResponse extends LdapResult
{

    public ModifyResponse(int messageId, Asn1Sequence sequence) throws LdapException {
        super(messageId,sequence);
    }

    @Override
    protected Asn1TaggedObject encodeProtocolOp() throws LdapException {
        throw new LdapException("LDAP server side not implemented (LDAPServerModifyResponse)");
    }

}
