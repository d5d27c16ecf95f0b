package seltato;

/**
 * The names of a soft key to be created for a certificate: its id, the password of its key store
 * and its alias in the key store.
 */
public class CertKeyData {

    private final String keyId;
    private final String keyPassword;
    private final String keyAlias;

    public CertKeyData(String keyId, String keyPassword, String keyAlias) {
        // The values are stored without checks, so a null goes straight through to its getter.
        this.keyId = keyId;
        this.keyPassword = keyPassword;
        this.keyAlias = keyAlias;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public String getKeyAlias() {
        return keyAlias;
    }
}
