/*
 * Gives SHA-256 CBC suites an HMAC over SHA-256 with a 32-byte MAC; subclasses add key size, name
 * and ID.
 */
package seltato;

public abstract class Sha256CbcTlsCipher extends AbstractCbcTlsCipher {

    protected Sha256CbcTlsCipher() {
        engine = new Hmac(new Sha256Digest());
    }

    @Override
    public int getMacSize() {
        return 32;
    }

    @Override
    public Digest createMac() {
        return new Sha256Digest();
    }
}
