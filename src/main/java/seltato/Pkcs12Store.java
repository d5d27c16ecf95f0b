package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.util.Enumeration;

/**
 * A PKCS#12 key store (RFC 7292) as read from its bytes: the certificate chains of its keys, told
 * apart into the chain of the signature key (non-repudiation) and that of the authentication key.
 * It also holds the PKCS#12 key derivation of password based encryption.
 */
public class Pkcs12Store {

    private X509CertImpl[] sigCerts;
    private X509CertImpl[] authCerts;

    /**
     * Reads the key store.
     *
     * @throws CryptoException when the data is no PKCS#12 key store or the password is wrong
     */
    public Pkcs12Store(InputStream in, String password) throws CryptoException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password != null ? password.toCharArray() : new char[0]);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (!store.isKeyEntry(alias)) {
                    continue;
                }
                Certificate[] chain = store.getCertificateChain(alias);
                if (chain == null || chain.length == 0) {
                    continue;
                }
                X509CertImpl[] certs = new X509CertImpl[chain.length];
                for (int i = 0; i < chain.length; i++) {
                    certs[i] = new X509CertImpl(chain[i].getEncoded());
                }
                boolean[] usage = ((java.security.cert.X509Certificate) chain[0]).getKeyUsage();
                boolean nonRepudiation = usage != null && usage.length > 1 && usage[1];
                if (nonRepudiation && sigCerts == null) {
                    sigCerts = certs;
                } else if (authCerts == null) {
                    authCerts = certs;
                }
            }
        } catch (GeneralSecurityException | IOException | ParseException e) {
            throw new CryptoException("Cannot read the PKCS#12 key store: " + e.getMessage(), e);
        }
    }

    /**
     * The chain of the signature key (its certificate first), or null when the store holds none.
     */
    public X509CertImpl[] getSigCerts() {
        return sigCerts;
    }

    /**
     * The chain of the other key (authentication), or null when the store holds none.
     */
    public X509CertImpl[] getAuthCerts() {
        return authCerts;
    }

    /**
     * The PKCS#12 key derivation (RFC 7292, appendix B.2).
     *
     * @param password   the password as BMPString bytes (with the two zero bytes at the end)
     * @param id         1 for a key, 2 for an IV, 3 for a MAC key
     * @param salt       the salt
     * @param iterations the iteration count
     * @param digest     the hash function (its block size is taken as 64 bytes, as for SHA-1 and
     *                   SHA-256)
     * @param length     the bytes to derive
     */
    public static byte[] deriveKey(byte[] password, byte id, byte[] salt, int iterations, Digest digest, int length) {
        final int v = 64;
        final int u = digest.getDigestLength();
        byte[] d = new byte[v];
        java.util.Arrays.fill(d, id);
        byte[] s = repeat(salt, v * ((salt.length + v - 1) / v));
        byte[] p = repeat(password, v * ((password.length + v - 1) / v));
        byte[] i = new byte[s.length + p.length];
        System.arraycopy(s, 0, i, 0, s.length);
        System.arraycopy(p, 0, i, s.length, p.length);
        byte[] result = new byte[length];
        int done = 0;
        while (done < length) {
            digest.reset();
            digest.update(d);
            digest.update(i);
            byte[] a = digest.digest();
            for (int r = 1; r < iterations; r++) {
                a = digest.digest(a);
            }
            int n = Math.min(u, length - done);
            System.arraycopy(a, 0, result, done, n);
            done += n;
            if (done < length) {
                BigInteger b = new BigInteger(1, repeat(a, v)).add(BigInteger.ONE);
                for (int j = 0; j < i.length; j += v) {
                    BigInteger block = new BigInteger(1, java.util.Arrays.copyOfRange(i, j, j + v)).add(b);
                    byte[] sum = block.toByteArray();
                    // keep the lowest v bytes (mod 2^(8v)), left padded
                    byte[] fixed = new byte[v];
                    int copy = Math.min(v, sum.length);
                    System.arraycopy(sum, sum.length - copy, fixed, v - copy, copy);
                    System.arraycopy(fixed, 0, i, j, v);
                }
            }
        }
        return result;
    }

    private static byte[] repeat(byte[] data, int length) {
        byte[] out = new byte[length];
        if (data.length == 0) {
            return out;
        }
        for (int k = 0; k < length; k++) {
            out[k] = data[k % data.length];
        }
        return out;
    }
}
