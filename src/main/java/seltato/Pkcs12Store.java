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
    /** The private key of the first key entry read, or of the key given to be stored. */
    private java.security.PrivateKey privateKey;

    /** The alias of the key entry read from a key store, or null. */
    private String keyAlias;
    private X509CertImpl[] caCerts;
    private String friendlyName;

    /**
     * A key store to be written: the key with its chain (certificate first) and further CA
     * certificates.
     */
    public Pkcs12Store(X509CertImpl[] chain, X509CertImpl[] caCerts, byte[] ocspResponse, RsaPrivateCrtKey key, X509CertImpl[] affiliated,
            String friendlyName) throws CryptoException {
        // The CRT parts go along so that getKeyEntry can give the key back later.
        this(chain, caCerts, toJca(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(),
                key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient()), friendlyName);
    }

    public Pkcs12Store(X509CertImpl[] chain, X509CertImpl[] caCerts, byte[] ocspResponse, RsaPrivateKey key, X509CertImpl[] affiliated,
            String friendlyName) throws CryptoException {
        this(chain, caCerts, toJca(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrime1(), key.getPrime2(),
                key.getExponent1(), key.getExponent2(), key.getCoefficient()), friendlyName);
    }

    private Pkcs12Store(X509CertImpl[] chain, X509CertImpl[] caCerts, java.security.PrivateKey key, String friendlyName) {
        this.sigCerts = chain;
        this.caCerts = caCerts;
        this.privateKey = key;
        this.friendlyName = friendlyName;
    }

    /**
     * Without all CRT parts only the modulus and the private exponent are used, and the public
     * exponent is dropped.
     */
    private static java.security.PrivateKey toJca(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q, BigInteger dp,
            BigInteger dq, BigInteger qinv) throws CryptoException {
        try {
            java.security.KeyFactory kf = java.security.KeyFactory.getInstance("RSA");
            if (p == null || q == null || dp == null || dq == null || qinv == null) {
                return kf.generatePrivate(new java.security.spec.RSAPrivateKeySpec(n, d));
            }
            return kf.generatePrivate(new java.security.spec.RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, qinv));
        } catch (GeneralSecurityException ex) {
            throw new CryptoException("Cannot use the RSA key: " + ex.getMessage(), ex);
        }
    }

    /**
     * Writes the key store, protected with the password.
     */
    public byte[] encode(String password) throws CryptoException {
        // The stored chain must start with the key's certificate, so at least one signature
        // certificate is needed.
        if (privateKey == null || sigCerts == null || sigCerts.length == 0) {
            throw new CryptoException("The PKCS#12 key store needs a key and its certificate.");
        }
        try {
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
            int extra = caCerts == null ? 0 : caCerts.length;
            // The key's chain followed by the CA certificates, e.g. 2 chain and 1 CA certificate
            // give 3 entries.
            Certificate[] chain = new Certificate[sigCerts.length + extra];
            for (int k = 0; k < sigCerts.length; k++) {
                // Re-read through the JCA factory, as KeyStore takes
                // java.security.cert.Certificate objects.
                chain[k] = cf.generateCertificate(new java.io.ByteArrayInputStream(sigCerts[k].getEncoded()));
            }
            for (int k = 0; k < extra; k++) {
                chain[sigCerts.length + k] = cf.generateCertificate(new java.io.ByteArrayInputStream(caCerts[k].getEncoded()));
            }
            // A null password becomes an empty one; the same chars protect both the key entry and
            // the store.
            char[] pw = password != null ? password.toCharArray() : new char[0];
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading from null makes an empty store; a KeyStore must be loaded before entries can
            // be set.
            store.load(null, pw);
            // The alias is "key" when there is no friendly name.
            store.setKeyEntry(friendlyName != null ? friendlyName : "key", privateKey, pw, chain);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            store.store(out, pw);
            return out.toByteArray();
        } catch (GeneralSecurityException | IOException e) {
            throw new CryptoException("Cannot write the PKCS#12 key store: " + e.getMessage(), e);
        }
    }

    /**
     * The RSA private key of the key store, or null when it holds no RSA key.
     */
    public JcaKeyEntry getKeyEntry() {
        // A key built from modulus and private exponent alone has no CRT parts and gives null
        // here.
        if (!(privateKey instanceof java.security.interfaces.RSAPrivateCrtKey)) {
            return null;
        }
        java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) privateKey;
        JcaKeyEntry entry = new JcaKeyEntry(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(),
                k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
        // The alias is null for a store built for writing.
        entry.setLabel(keyAlias);
        return entry;
    }

    /**
     * The password as PKCS#12 BMPString bytes: UTF-16 big endian with two zero bytes at the end.
     */
    public static byte[] passwordToBytes(String password) {
        // The password must not be null. E.g. "ab" gives 00 61 00 62 00 00.
        byte[] chars = password.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        // The two extra bytes stay zero, as a new array starts out zeroed.
        byte[] out = new byte[chars.length + 2];
        System.arraycopy(chars, 0, out, 0, chars.length);
        return out;
    }

    /**
     * Reads the key store.
     *
     * @throws CryptoException when the data is no PKCS#12 key store or the password is wrong
     */
    public Pkcs12Store(InputStream in, String password) throws CryptoException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // A null password is read as an empty one. A wrong password usually shows as an
            // IOException here.
            store.load(in, password != null ? password.toCharArray() : new char[0]);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (!store.isKeyEntry(alias)) {
                    continue;
                }
                // Key entries without certificates are skipped entirely, also as a source of the
                // private key.
                Certificate[] chain = store.getCertificateChain(alias);
                if (chain == null || chain.length == 0) {
                    continue;
                }
                // Only the first key entry with a chain sets privateKey and keyAlias; later
                // entries only add chains.
                if (privateKey == null) {
                    // The store's password is also taken to open the key.
                    privateKey = (java.security.PrivateKey) store.getKey(alias, password != null ? password.toCharArray() : new char[0]);
                    keyAlias = alias;
                }
                X509CertImpl[] certs = new X509CertImpl[chain.length];
                for (int i = 0; i < chain.length; i++) {
                    certs[i] = new X509CertImpl(chain[i].getEncoded());
                }
                // getKeyUsage is null without the key usage extension; bit 1 is nonRepudiation.
                boolean[] usage = ((java.security.cert.X509Certificate) chain[0]).getKeyUsage();
                boolean nonRepudiation = usage != null && usage.length > 1 && usage[1];
                // The first non-repudiation chain becomes the signature chain. Any other chain
                // becomes the authentication chain only while none is set, so a second signature
                // chain can land there and further chains are dropped.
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
        // v is the block size of the hash in bytes, fixed at 64; u is the output size, e.g. 20 for
        // SHA-1.
        final int v = 64;
        final int u = digest.getDigestLength();
        // D is v bytes of the id, e.g. 64 bytes of 1 for a key.
        byte[] d = new byte[v];
        java.util.Arrays.fill(d, id);
        // Salt and password are repeated up to the next multiple of v, e.g. a 20-byte salt gives
        // 64 bytes and an empty one gives 0.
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
            // An iteration count below 1 still hashes once.
            for (int r = 1; r < iterations; r++) {
                a = digest.digest(a);
            }
            // Each round gives at most u bytes, e.g. 24 bytes with SHA-1 take two rounds, the
            // second giving 4.
            int n = Math.min(u, length - done);
            System.arraycopy(a, 0, result, done, n);
            done += n;
            if (done < length) {
                BigInteger b = new BigInteger(1, repeat(a, v)).add(BigInteger.ONE);
                for (int j = 0; j < i.length; j += v) {
                    BigInteger block = new BigInteger(1, java.util.Arrays.copyOfRange(i, j, j + v)).add(b);
                    // toByteArray may give v + 1 bytes after a carry or a sign byte, or fewer than
                    // v bytes.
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
        // An empty input gives all zeros instead of failing on k % 0.
        if (data.length == 0) {
            return out;
        }
        for (int k = 0; k < length; k++) {
            out[k] = data[k % data.length];
        }
        return out;
    }
}
