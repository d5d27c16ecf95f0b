package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.text.ParseException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password protection of private key files: a private key is stored as a PKCS#8
 * EncryptedPrivateKeyInfo (PBES2, PBKDF2 with HMAC-SHA256 and AES-256-CBC), DER encoded or PEM.
 * Unencrypted PKCS#8 and PKCS#1 RSA keys are read as well.
 */
public final class KeyEncryptor {

    /**
     * The JCE name of PBES2 with PBKDF2-HMAC-SHA256 and AES-256-CBC; the same name serves the key
     * factory and the cipher.
     */
    private static final String PBE_ALGORITHM = "PBEWithHmacSHA256AndAES_256";

    private KeyEncryptor() {
    }

    /**
     * Encrypts the RSA key with the password.
     *
     * @param salt       the salt of the key derivation (8 bytes or more)
     * @param iterations the iteration count of the key derivation
     * @return the DER encoded EncryptedPrivateKeyInfo
     */
    public static byte[] encrypt(RsaPrivateCrtKey key, String password, byte[] salt, int iterations) throws CryptoException {
        try {
            byte[] pkcs8 = toPkcs8(key);
            // The PBE key holds only the password; salt, iteration count and IV reach the cipher
            // through the parameter spec.
            SecretKey pbeKey = SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(new PBEKeySpec(password.toCharArray()));
            // A new 16-byte IV, the AES block size, for each encryption.
            byte[] iv = RandomBytes.generate(16);
            Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, pbeKey, new PBEParameterSpec(salt, iterations, new IvParameterSpec(iv)));
            byte[] encrypted = cipher.doFinal(pkcs8);
            // the parameters under the name of their identifier (PBES2), which the encoding needs
            AlgorithmParameters params = AlgorithmParameters.getInstance("PBES2");
            params.init(cipher.getParameters().getEncoded());
            return new EncryptedPrivateKeyInfo(params, encrypted).getEncoded();
        } catch (GeneralSecurityException | IOException e) {
            throw new CryptoException("Cannot encrypt the private key: " + e.getMessage(), e);
        }
    }

    /**
     * Reads a key file and decrypts it with the password (when it is encrypted).
     *
     * @return the PKCS#8 PrivateKeyInfo (or the PKCS#1 RSAPrivateKey) of the key
     */
    public static Asn1Sequence decrypt(InputStream in, String password) throws IOException, CryptoException {
        // PEM armour is removed first, so both forms go through the same checks.
        byte[] der = readDer(in);
        try {
            EncryptedPrivateKeyInfo info;
            try {
                // Data that does not parse as an EncryptedPrivateKeyInfo is taken as an
                // unencrypted PKCS#8 or PKCS#1 key, and the password is then not used.
                info = new EncryptedPrivateKeyInfo(der);
            } catch (IOException notEncrypted) {
                return toSequence(der);
            }
            // PBES2 names its key derivation and cipher in its parameters (PBEWithHmacSHA256AndAES_256)
            String algorithm = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString() : info.getAlgName();
            SecretKey pbeKey = SecretKeyFactory.getInstance(algorithm)
                    .generateSecret(new PBEKeySpec(password == null ? new char[0] : password.toCharArray()));
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, pbeKey, info.getAlgParameters());
            // getKeySpec decrypts and checks the PKCS#8 structure; a wrong password shows up here
            // as a GeneralSecurityException.
            return toSequence(info.getKeySpec(cipher).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Cannot decrypt the private key (wrong password?): " + e.getMessage(), e);
        }
    }

    /**
     * Reads a (possibly encrypted) key file.
     */
    public static Asn1Sequence readKey(InputStream in, String password) throws IOException, ParseException, CryptoException {
        return decrypt(in, password);
    }

    /**
     * Makes the key object of a PKCS#8 PrivateKeyInfo or a PKCS#1 RSAPrivateKey.
     *
     * @return an {@link RsaPrivateCrtKey}
     */
    public static KeyEntry decode(Asn1Sequence keyInfo) throws ParseException, CryptoException {
        byte[] der = keyInfo.getEncoded();
        try {
            // PKCS#8 is tried first; a PKCS#1 RSAPrivateKey is not accepted by this spec and goes
            // to the fallback.
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            if (key instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
                // Only e, d, p and q are handed over; the remaining values are left to
                // RsaPrivateCrtKey.
                return new RsaPrivateCrtKey(k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ());
            }
            throw new CryptoException("The private key has no CRT parameters.");
        } catch (GeneralSecurityException pkcs8Failed) {
            try {
                RsaPrivateKey pkcs1 = new RsaPrivateKey(new java.io.ByteArrayInputStream(der));
                return new RsaPrivateCrtKey(pkcs1.getPublicExponent(), pkcs1.getPrivateExponent(), pkcs1.getPrime1(), pkcs1.getPrime2());
            } catch (IOException e) {
                // The message says why PKCS#8 failed; the cause says why PKCS#1 failed.
                throw new CryptoException("The data is no RSA private key: " + pkcs8Failed.getMessage(), e);
            }
        }
    }

    /**
     * The key object of a key read by {@link #readKey(InputStream, String)}.
     */
    public static KeyEntry toKeyEntry(Asn1Sequence keyInfo) throws ParseException, CryptoException {
        return decode(keyInfo);
    }

    private static byte[] toPkcs8(RsaPrivateCrtKey key) throws GeneralSecurityException {
        // The JCE key is built only for its PKCS#8 DER encoding, which is then encrypted.
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(key.getModulus(), key.getPublicExponent(),
                key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(),
                key.getCrtCoefficient())).getEncoded();
    }

    private static Asn1Sequence toSequence(byte[] der) throws CryptoException {
        try {
            AsnObject parsed = Asn1Parser.parse(der);
            if (!(parsed instanceof Asn1Sequence)) {
                throw new CryptoException("The private key is no ASN.1 sequence.");
            }
            return (Asn1Sequence) parsed;
        } catch (ParseException e) {
            throw new CryptoException("Cannot parse the private key: " + e.getMessage(), e);
        }
    }

    /** Reads all bytes; PEM text is turned into its DER content. */
    private static byte[] readDer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        byte[] data = out.toByteArray();
        // The bytes are decoded as ASCII only to look for PEM armour; without armour they are
        // returned unchanged as DER.
        String text = new String(data, StandardCharsets.US_ASCII);
        int begin = text.indexOf("-----BEGIN ");
        if (begin >= 0) {
            // The Base64 starts after the line break that ends the BEGIN line; only the first PEM
            // block is read.
            int start = text.indexOf('\n', begin);
            int end = text.indexOf("-----END ", start);
            // A BEGIN line with no line break, or with no END line after it, falls back to the raw
            // bytes.
            if (start > 0 && end > start) {
                // The MIME decoder skips line breaks and other characters outside the Base64
                // alphabet.
                return Base64.getMimeDecoder().decode(text.substring(start + 1, end));
            }
        }
        return data;
    }
}
