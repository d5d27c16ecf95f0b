package seltato;

/**
 * The kinds of user directory an organisation can use: its own SecSign ID server, an LDAP
 * directory or an Azure AD reached over OIDC.
 */
public enum UserDirectoryType {
	/**
	 * Renaming a constant changes its name() and valueOf() result. Reordering changes ordinal().
	 */
	SECSIGNIDSERVER,
	LDAP,
	AZUREAD
}
