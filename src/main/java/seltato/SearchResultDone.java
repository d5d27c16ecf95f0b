/*
 * Reads a received search-done response through LdapResult's three result fields only. Encoding
 * always throws, so this type is never sent.
 */
package seltato;

public class SearchResultDone extends LdapResult
{

    public SearchResultDone(int messageId, Asn1Sequence sequence) throws LdapException {
        super(messageId,sequence);
    }

    @Override
    protected Asn1TaggedObject encodeProtocolOp() throws LdapException {
        throw new LdapException("LDAP server side not implemented (LDAPServerSearchResultDone)");
    }

}
