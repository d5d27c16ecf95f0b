/*
 * Gives SHA-1 CBC suites an HMAC over SHA-1 with a 20-byte MAC; subclasses add key size, name and
 * ID.
 */
package seltato;

public abstract class Sha1CbcTlsCipher extends AbstractCbcTlsCipher {

    protected Sha1CbcTlsCipher() {
        engine = new Hmac(new Sha1Digest());
    }

    @Override
    public int getMacSize() {
        return 20;
    }

    @Override
    public Digest createMac() {
        return new Sha1Digest();
    }
}
