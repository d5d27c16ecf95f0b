/*
 * Stand-in for the Java API of a Utimaco CryptoServer HSM (the vendor's CryptoServerCXI class),
 * which no package registry serves. An HSM is a device: this stand-in talks to none. It holds only
 * the members UtimacoHsm calls; the log-on is accepted, random bytes come from the platform's
 * secure random source, it stores no keys (findKey finds none) and therefore encrypts nothing.
 */
package CryptoServerCXI;

import java.security.SecureRandom;

import CryptoServerAPI.CryptoServerException;

public class CryptoServerCXI {

    /** A key stored in the HSM. */
    public static class Key {
    }

    /** The attributes a key is looked up by. */
    public static class KeyAttributes {
        private String name;

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final String device;
    private final SecureRandom random = new SecureRandom();
    private int timeout;

    /**
     * @param device the address of the HSM
     * @param connectTimeout the time in milliseconds to connect
     */
    public CryptoServerCXI(String device, int connectTimeout) {
        this.device = device;
        this.timeout = connectTimeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getDevice() {
        return device;
    }

    /**
     * Any key file and password is accepted here and only a missing user or password fails, unlike
     * the vendor's class, which authenticates at the HSM.
     */
    public void logon(String user, String keyFile, byte[] password) throws CryptoServerException {
        if (null == user || null == password) {
            throw new CryptoServerException("No user or password to log on to the HSM " + device + ".");
        }
    }

    public void keepSessionAlive() {
    }

    /**
     * @return the key of the attributes, or null: this stand-in stores no keys
     */
    public Key findKey(KeyAttributes attributes) {
        return null;
    }

    public byte[] crypt(Key key, int mode, byte[] mechanismParameters, byte[] data, byte[] iv) throws CryptoServerException {
        throw new CryptoServerException("The HSM " + device + " holds no key to encrypt or decrypt with.");
    }

    /**
     * @return count random bytes
     */
    public byte[] generateRandom(int count, int quality) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
