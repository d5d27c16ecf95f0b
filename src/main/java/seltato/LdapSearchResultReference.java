package seltato;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Wrapper class for an LDAPMessage containing a LDAPSearchResultReference result
 * object.
 * 
 * The LDAPSearchResultReference message contains URLs of other LDAP servers which
 * may help answer the query.
 */
public class LdapSearchResultReference extends LdapMessage {

	/**
	 * The URLs of the other LDAP servers. 
	 */
	private String[] referenceUrls;

	/**
	 * Reads a LDAPSearchResultReference from a LDAP message structure.
	 * 
	 * @param messageId the message id
	 * @param content the ASN.1 sequence
	 */
	public LdapSearchResultReference(int messageId, Asn1Sequence content) throws LdapException {

		super(messageId);

		// One URL per sequence element, decoded from the element's content bytes as UTF-8.
		ArrayList entries = new ArrayList();

		for (int i = 0; i < content.size(); i++) {
			// Any failure is wrapped in an LdapException carrying the cause. An empty sequence
			// gives an empty array.
			try {
				String entry = new String(content.getElement(i).getContent(), StandardCharsets.UTF_8);
				entries.add(entry);
			} catch (Exception e) {
				throw new LdapException("Could not parse LDAP SearchResultReference: " + e.getMessage(), e);
			}
		}

		referenceUrls = (String[]) entries.toArray(new String[0]);
	}

	/**
	 * Encodes the protocol operation object for the server side.
	 * 
	 * Not implemented.
	 */
	@Override
	protected Asn1TaggedObject encodeProtocolOp() throws LdapException {

		// Only the client side is supported, so encoding always fails.
		throw new LdapException("LDAP server side not implemented (LDAPServerSearchResultReference)");
	}
	
	/**
	 * Returns the referrals from the sever.
	 * 
	 * @return the referrals from the sever
	 */
	public String[] getReferenceUrls() {
		return referenceUrls;
	}
}
