package seltato;

/**
 * Where the participant search looks for signers: the users of the tenant, the users of the
 * caller's contingent, or the contact directories (address books).
 */
public enum AddressScope {
	TENANT,
	CONTINGENT,
	ADDRESSBOOK
}
