package seltato;

/**
 * An LDAP message cannot be read, parsed or encoded, or the LDAP server refused an operation.
 */
public class LdapException extends Exception {

    /**
     * Exception is Serializable, and the fixed version keeps serialized forms compatible.
     */
    private static final long serialVersionUID = 1L;

    public LdapException(String message) {
        super(message);
    }

    public LdapException(String message, Throwable cause) {
        super(message, cause);
    }
}
