package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import welroren.common.GeneralOptions;

/**
 * A software key token: a private key with its certificate chain, loaded from a PKCS#12 key store
 * (or another key store file, or a PKCS#8 key with its certificates), that signs and decrypts like
 * a smart card.
 */
public class SoftKeyToken extends SmartCard implements KeyTokenInterface, CryptoToken {

    /**
     * Names the files a token is loaded from: slot 0 is the key store, further slots hold
     * certificates that belong to the chain. A slot without a file gives null.
     */
    public interface CertificateSource {

        /**
         * @return the name of the setting that gives the file of the slot, for messages
         */
        String getPropertyName(int slot);

        /**
         * @return the file of the slot, or null
         */
        String getCertificateFileName(int slot);
    }

    /** The most slots a certificate source is asked for. */
    private static final int MAX_SLOTS = 16;

    /**
     * Null until a load succeeds; key() throws while it is null.
     */
    private PrivateKey privateKey;
    /**
     * The key's certificate first, then those of its issuers; empty until a load adds
     * certificates.
     */
    private X509CertImpl[] chain = new X509CertImpl[0];
    private String alias;
    private Random random;

    /**
     * An empty token, to be loaded by a subclass.
     */
    protected SoftKeyToken() {
    }

    /**
     * Loads the first key of the PKCS#12 data; its further certificates are added to the chain.
     */
    public SoftKeyToken(PkcsCertificateData data, String password, Random random) throws StatusException {
        this.random = random;
        loadPkcs12(data.getPkcs12(), password);
        addCertificates(data.getCertificates());
    }

    /**
     * As {@link #SoftKeyToken(PkcsCertificateData, String, Random)}, with the server's secure
     * random.
     */
    public SoftKeyToken(PkcsCertificateData data, String password, GeneralOptions options) throws StatusException {
        this(data, password, AppContext.getCryptoProvider());
    }

    /**
     * Loads a key of a key store file (PKCS#12, or JKS).
     *
     * @param aliases          the aliases to try, in order; null or empty for the first key of the store
     * @param keyStorePath     the file
     * @param keyPassword      the password of the key
     * @param keyStorePassword the password of the store; empty for the key's password
     */
    public SoftKeyToken(String[] aliases, String keyStorePath, String keyPassword, String keyStorePassword, Random random)
            throws StatusException {
        this.random = random;
        // A null or empty store password falls back to the key password, as for a PKCS#12 file
        // protected by one password.
        String storePassword = keyStorePassword == null || keyStorePassword.isEmpty() ? keyPassword : keyStorePassword;
        KeyStore store = openStore(readFile(keyStorePath, "key store"), storePassword);
        loadKey(store, aliases, keyPassword);
    }

    // ================= loading =======================================================================

    private static byte[] readFile(String name, String what) throws StatusException {
        if (name == null || name.isEmpty()) {
            throw new StatusException("No file given for the " + what + ".");
        }
        try {
            return Files.readAllBytes(new File(name).toPath());
        } catch (IOException e) {
            throw new StatusException("Cannot read the " + what + " file " + name + ": " + e.getMessage(), e);
        }
    }

    private static KeyStore openStore(byte[] data, String password) throws StatusException {
        if (data == null) {
            throw new StatusException("No key store data.");
        }
        // A null password opens the store with an empty one.
        char[] pw = password != null ? password.toCharArray() : new char[0];
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(data), pw);
            return store;
        } catch (GeneralSecurityException | IOException e) {
            throw new StatusException("Cannot open the key store (wrong password or no PKCS#12 data): " + e.getMessage(), e);
        }
    }

    /** The PKCS#12 key store of the data, or null if the data is none or the password does not open it. */
    private static KeyStore openStoreOrNull(byte[] data, String password) {
        // A PKCS#12 file is a DER SEQUENCE, so its first byte is the tag 0x30; data that is
        // shorter than two bytes or starts otherwise is taken as no key store and never reaches
        // the parser.
        if (null == data || data.length < 2 || data[0] != 0x30) {
            return null;
        }
        try {
            return openStore(data, password);
        } catch (StatusException e) {
            return null;
        }
    }

    private void loadPkcs12(byte[] pkcs12, String password) throws StatusException {
        // A PKCS#12 file is opened with one password for both the store and the key, and its first
        // private key is taken.
        loadKey(openStore(pkcs12, password), null, password);
    }

    private void loadKey(KeyStore store, String[] aliases, String keyPassword) throws StatusException {
        char[] pw = keyPassword != null ? keyPassword.toCharArray() : new char[0];
        try {
            List<String> candidates = new ArrayList<>();
            if (aliases != null && aliases.length > 0) {
                candidates.addAll(Arrays.asList(aliases));
            } else {
                for (Enumeration<String> e = store.aliases(); e.hasMoreElements(); ) {
                    candidates.add(e.nextElement());
                }
            }
            for (String candidate : candidates) {
                // Null aliases and entries that are not keys are skipped, and the first private
                // key wins; a wrong key password throws and ends the search rather than moving on
                // to the next alias.
                if (candidate != null && store.isKeyEntry(candidate)) {
                    Key key = store.getKey(candidate, pw);
                    if (key instanceof PrivateKey) {
                        privateKey = (PrivateKey) key;
                        alias = candidate;
                        Certificate[] certs = store.getCertificateChain(candidate);
                        // The chain keeps the order the store gives, with the key's own
                        // certificate first, which getCertificate relies on.
                        chain = toCerts(certs != null ? Arrays.asList(certs) : new ArrayList<>());
                        return;
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            throw new StatusException("Cannot read the private key of the key store: " + e.getMessage(), e);
        }
        throw new StatusException("The key store holds no private key" + (aliases != null && aliases.length > 0 ? " under the aliases " + Arrays.toString(aliases) : "") + ".");
    }

    private static X509CertImpl[] toCerts(Collection<? extends Certificate> certs) throws StatusException {
        List<X509CertImpl> list = new ArrayList<>();
        for (Certificate cert : certs) {
            try {
                list.add(new X509CertImpl(cert.getEncoded()));
            } catch (GeneralSecurityException | ParseException | IOException e) {
                throw new StatusException("Cannot read a certificate of the key store: " + e.getMessage(), e);
            }
        }
        return list.toArray(new X509CertImpl[0]);
    }

    /**
     * Adds DER encoded certificates to the chain; certificates already in it are left out.
     */
    private void addCertificates(byte[][] certs) throws StatusException {
        if (certs == null) {
            return;
        }
        // The present chain is kept in front so the key's certificate stays at index 0; new
        // certificates are appended.
        List<X509CertImpl> list = new ArrayList<>(Arrays.asList(chain));
        for (byte[] der : certs) {
            if (der == null) {
                continue;
            }
            boolean known = false;
            for (X509CertImpl present : list) {
                // Duplicates are found by their exact DER bytes, including repeats within certs,
                // because each added certificate joins the list that is searched.
                if (Arrays.equals(present.getEncoded(), der)) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                try {
                    list.add(new X509CertImpl(der));
                } catch (ParseException | IOException e) {
                    throw new StatusException("Cannot read a certificate of the chain: " + e.getMessage(), e);
                }
            }
        }
        chain = list.toArray(new X509CertImpl[0]);
    }

    /**
     * Loads the token from the files of the source: the key store of slot 0 and the certificates
     * of the further slots.
     *
     * @param algorithmRef the alias of the key in the store; null or empty for the first key
     */
    protected void loadFromSource(CertificateSource source, String password, String algorithmRef,
                                  GeneralOptions options, Random random) throws StatusException {
        this.random = random;
        String file = source.getCertificateFileName(0);
        if (file == null || file.isEmpty()) {
            throw new StatusException("No key store configured (" + source.getPropertyName(0) + ").");
        }
        String[] aliases = algorithmRef == null || algorithmRef.isEmpty() ? null : new String[] { algorithmRef };
        loadKey(openStore(readFile(file, source.getPropertyName(0)), password), aliases, password);
        List<byte[]> more = new ArrayList<>();
        // Slots 1 to 15 are read and the first null slot ends the list; an empty file name is
        // passed on, and readFile rejects it.
        for (int slot = 1; slot < MAX_SLOTS; slot++) {
            String certFile = source.getCertificateFileName(slot);
            if (certFile == null) {
                break;
            }
            // One file may hold several certificates (PEM or PKCS#7), and all of them are added.
            for (Certificate cert : parseCertificates(readFile(certFile, source.getPropertyName(slot)))) {
                try {
                    more.add(cert.getEncoded());
                } catch (GeneralSecurityException e) {
                    throw new StatusException("Cannot read a certificate of " + certFile + ": " + e.getMessage(), e);
                }
            }
        }
        // Runs after loadKey, so the certificates of the store come first and files only add those
        // it lacks.
        addCertificates(more.toArray(new byte[0][]));
    }

    /**
     * Loads the token from a PKCS#8 private key and its certificates (DER, PEM or PKCS#7).
     *
     * @param privateKeyBytes the key; encrypted with the password unless isDecrypted
     * @param algorithmRef    the key algorithm (RSA, EC); null or empty for the one of the certificate
     */
    protected void loadKeyMaterial(byte[] privateKeyBytes, byte[] certChain, String password, String algorithmRef,
                                   boolean isDecrypted, GeneralOptions options, Random random) throws StatusException {
        this.random = random;
        alias = getKeyName();
        // A key held in a PKCS#12 key store: the store decrypted already (no password) in place of
        // the chain, else the store itself, opened with the password.
        KeyStore store = openStoreOrNull(certChain, "");
        String storePassword = "";
        if (null == store) {
            store = openStoreOrNull(privateKeyBytes, password);
            storePassword = password;
        }
        if (null != store) {
            loadKey(store, null, storePassword);
            return;
        }
        List<byte[]> certs = new ArrayList<>();
        for (Certificate cert : parseCertificates(certChain)) {
            try {
                certs.add(cert.getEncoded());
            } catch (GeneralSecurityException e) {
                throw new StatusException("Cannot read a certificate of the chain: " + e.getMessage(), e);
            }
        }
        // Cleared first so that a chain from an earlier load neither stays in front nor counts as
        // a duplicate in addCertificates.
        chain = new X509CertImpl[0];
        // Must run before the key is built: keyAlgorithmOfChain reads the algorithm from chain[0],
        // so with the chain still empty it would always fall back to RSA.
        addCertificates(certs.toArray(new byte[0][]));
        try {
            PKCS8EncodedKeySpec spec;
            if (isDecrypted) {
                spec = new PKCS8EncodedKeySpec(privateKeyBytes);
            } else {
                EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(privateKeyBytes);
                SecretKeyFactory factory = SecretKeyFactory.getInstance(info.getAlgName());
                char[] pw = password != null ? password.toCharArray() : new char[0];
                // The PBE algorithm is the one named in the encrypted key; a null password
                // decrypts with an empty one.
                spec = info.getKeySpec(factory.generateSecret(new PBEKeySpec(pw)));
            }
            // Without algorithmRef the algorithm is that of the first certificate's public key, or
            // RSA when there is none.
            String algorithm = algorithmRef != null && !algorithmRef.isEmpty() ? algorithmRef : keyAlgorithmOfChain();
            privateKey = KeyFactory.getInstance(algorithm).generatePrivate(spec);
        } catch (GeneralSecurityException | IOException e) {
            throw new StatusException("Cannot read the private key: " + e.getMessage(), e);
        }
    }

    private String keyAlgorithmOfChain() throws StatusException {
        PublicKey key = publicKey();
        // RSA is the default when the chain is empty.
        return key != null ? key.getAlgorithm() : "RSA";
    }

    private static Collection<? extends Certificate> parseCertificates(byte[] data) throws StatusException {
        // No data gives no certificates rather than an error.
        if (data == null) {
            return new ArrayList<>();
        }
        try (InputStream in = new ByteArrayInputStream(data)) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        } catch (GeneralSecurityException | IOException e) {
            throw new StatusException("Cannot read the certificates: " + e.getMessage(), e);
        }
    }

    /**
     * The name of the key (its alias in the key store).
     */
    protected String getKeyName() {
        return alias;
    }

    /**
     * The name of the key in plain text; subclasses that keep it encrypted decrypt it here.
     */
    protected String getDecryptedKeyName() {
        return getKeyName();
    }

    // ================= certificates ==================================================================

    /**
     * The certificate of the key.
     *
     * @throws IllegalStateException when the token holds no certificate
     */
    public X509CertImpl getCertificate() {
        // The chain can be empty, for example after loadKeyMaterial without certificates.
        if (chain.length == 0) {
            throw new IllegalStateException("The soft key token holds no certificate.");
        }
        return chain[0];
    }

    public X509CertImpl getSignatureCertificate() {
        return getCertificate();
    }

    /**
     * The certificate of the key first, then those of its issuers.
     */
    public X509CertImpl[] getCertificateChain() {
        // A copy, so callers cannot reorder or replace the chain; the certificates themselves are
        // shared.
        return chain.clone();
    }

    public X509CertImpl[] getAuthCertificates() {
        return getCertificateChain();
    }

    // ================= as a card of a sign unit ======================================================

    @Override
    public String getCardName() {
        String name = getDecryptedKeyName();
        // A token without a key name is shown as "Soft key".
        return null == name ? "Soft key" : name;
    }

    @Override
    public byte[] getSignatureCertificateBytes() {
        return getSignatureCertificate().getDerEncoded();
    }

    /** A soft key authenticates with the same key and certificate it signs with. */
    @Override
    public byte[] getAuthCertificate() {
        return getCertificate().getDerEncoded();
    }

    /** The key was unlocked with its password when it was loaded; no PIN is asked. */
    @Override
    public byte[] signWithSalt(byte[] data, byte[] digestInfo, Digest digest, boolean pss, byte[] pin)
            throws StatusException {
        return signPkcs1(data, digestInfo, digest, pss);
    }

    @Override
    public byte[] signWithPinCallback(byte[] data, byte[] digestInfo, Digest digest, boolean pss,
            PinProvider pinProvider) throws StatusException {
        return signPkcs1(data, digestInfo, digest, pss);
    }

    /**
     * A soft key is unlocked with its password when it is loaded, so it signs any number of times
     * without a PIN.
     */
    @Override
    public int getMaxSignatures() {
        // Integer.MAX_VALUE stands for no limit.
        return Integer.MAX_VALUE;
    }

    @Override
    public byte[] signWithHashCallback(byte[] data, byte[] digestInfo, Digest digest, boolean pss, boolean verifyPin,
            PinProvider pinProvider) throws StatusException {
        return signPkcs1(data, digestInfo, digest, pss);
    }

    /** A soft key has no PIN to verify. */
    @Override
    public void verifyPin(PinProvider pinProvider) {
        Logger.logVerbose("Soft key " + getCardName() + " needs no PIN.");
    }

    /** A soft key stays unlocked. */
    @Override
    public void resetPin() {
    }

    /**
     * Signs the hash with PKCS#1 v1.5 padding, or with RSASSA-PSS (the salt as long as the hash,
     * MGF1 with the same hash) when pss is set.
     */
    private byte[] signPkcs1(byte[] data, byte[] digestInfo, Digest digest, boolean pss) throws StatusException {
        if (!pss) {
            return sign(data, digestInfo, true);
        }
        // PSS needs the hash algorithm for the encoding and the salt length, and it is applied
        // only to RSA keys.
        if (!isRsa() || null == digest) {
            throw new StatusException("A soft key signs with RSASSA-PSS only with an RSA key and a known hash algorithm.");
        }
        try {
            // The key length in whole bytes, rounded up: a 2048-bit modulus gives (2048 + 7) / 8 =
            // 256 and a 2047-bit one also gives 256.
            int keyLength = (((java.security.interfaces.RSAKey) key()).getModulus().bitLength() + 7) / 8;
            // The salt is as long as the hash, for example 32 bytes for SHA-256, as the PSS
            // encoding here expects.
            byte[] salt = new byte[digest.getDigestLength()];
            new java.security.SecureRandom().nextBytes(salt);
            byte[] encoded = RsaPadding.encodePss(data, digest.newInstance(), keyLength, salt);
            // The PSS block already fills the modulus, so it is signed without padding; PKCS#1
            // padding would not fit and would change it.
            return sign(data, encoded, false);
        } catch (java.text.ParseException e) {
            throw new StatusException("Cannot encode the hash for RSASSA-PSS: " + e.getMessage(), e);
        }
    }

    /** A soft key has no PIN: it is unlocked with its password when it is loaded. */
    @Override
    public void verifySignaturePin(byte[] pin) {
        Logger.logVerbose("Soft key " + getCardName() + " needs no PIN.");
    }

    @Override
    public void changePin() throws StatusException {
        // A soft key has no PIN, so changing it always fails.
        throw new StatusException(MessageCatalog.getString(13000063));
    }

    @Override
    public void changePin(byte[] oldPin, byte[] newPin) throws StatusException {
        throw new StatusException(MessageCatalog.getString(13000063));
    }

    private PublicKey publicKey() throws StatusException {
        if (chain.length == 0) {
            return null;
        }
        try (InputStream in = new ByteArrayInputStream(chain[0].getEncoded())) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        } catch (GeneralSecurityException | IOException e) {
            throw new StatusException("Cannot read the public key of the certificate: " + e.getMessage(), e);
        }
    }

    // ================= key use =======================================================================

    private PrivateKey key() throws StatusException {
        if (privateKey == null) {
            throw new StatusException("The soft key token holds no private key.");
        }
        return privateKey;
    }

    /**
     * @return the private key, e.g. for a TLS server that authenticates with this token
     */
    public PrivateKey getPrivateKey() throws StatusException {
        return key();
    }

    private boolean isRsa() throws StatusException {
        return "RSA".equalsIgnoreCase(key().getAlgorithm());
    }

    /**
     * Signs a hash as the sign units' cards do: PKCS#1 v1.5, or RSASSA-PSS when pss is set (the
     * flag that the signer info of the signature takes as its algorithm, see
     * ArchiveSignedData#createSignerInfo).
     */
    public byte[] sign(byte[] hash, byte[] digestInfo, Digest digest, boolean pss) throws StatusException {
        return signPkcs1(hash, digestInfo, digest, pss);
    }

    /**
     * Signs a hash with the private key. An RSA key signs the DigestInfo (PKCS#1 v1.5 padded when
     * padding is set, else as the block it already is); an EC key signs the hash (ECDSA, DER
     * encoded).
     *
     * @param hash       the hash
     * @param digestInfo the DigestInfo of the hash (for RSA)
     */
    private byte[] sign(byte[] hash, byte[] digestInfo, boolean padding) throws StatusException {
        try {
            if (isRsa()) {
                // With the private key in encrypt mode, PKCS1Padding gives the PKCS#1 v1.5
                // signature block, and verify undoes it with the public key; NoPadding needs an
                // input exactly as long as the modulus.
                Cipher cipher = Cipher.getInstance(padding ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key());
                // Without a DigestInfo the bare hash is signed.
                return cipher.doFinal(digestInfo != null ? digestInfo : hash);
            }
            // Any key that is not RSA is signed as EC: NONEwithECDSA signs the given hash as it is
            // and returns a DER encoded signature.
            Signature signature = Signature.getInstance("NONEwithECDSA");
            signature.initSign(key());
            signature.update(hash);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new StatusException("Signing with the soft key failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean hasEcKey() throws StatusException {
        // Every key that is not RSA counts as an EC key.
        return !isRsa();
    }

    /**
     * Signs a hash as {@link #sign(byte[], byte[], boolean)} does, with PKCS#1 v1.5
     * padding; a soft key signs at once, so batchSignOnly changes nothing.
     *
     * @param verifySignature whether the signature is checked with the certificate's key before it
     *                        is returned
     */
    @Override
    public byte[] signHash(byte[] hash, byte[] digestInfo, Digest digest, boolean verifySignature, boolean batchSignOnly)
        throws StatusException {
        // The signed block is the given DigestInfo, else one built from the hash and digest, else
        // the hash itself.
        byte[] info = digestInfo != null ? digestInfo : digest != null ? RsaPadding.encodeDigestInfo(hash, digest) : hash;
        byte[] signature = sign(hash, info, true);
        if (verifySignature && !verify(hash, info, signature)) {
            throw new StatusException("The signature made with the soft key does not verify with its certificate.");
        }
        return signature;
    }

    /**
     * Signs data: it is hashed with the given algorithm (without one it is taken as the hash) and
     * signed as {@link #sign(byte[], byte[], boolean)} does, with PKCS#1 v1.5 padding.
     *
     * @param digestInfo the DigestInfo of the data's hash, or null to build it here
     * @param verify     whether the signature is checked with the certificate's key before it is
     *                   returned
     */
    public byte[] signData(byte[] data, byte[] digestInfo, Digest hashAlgorithm, boolean verify) throws StatusException {
        // Without a hash algorithm the data is taken to be the hash already.
        byte[] hash = hashAlgorithm != null ? hashAlgorithm.digest(data) : data;
        byte[] info = digestInfo != null ? digestInfo
                : hashAlgorithm != null ? RsaPadding.encodeDigestInfo(hash, hashAlgorithm) : hash;
        byte[] signature = sign(hash, info, true);
        if (verify && !verify(hash, info, signature)) {
            throw new StatusException("The signature made with the soft key does not verify with its certificate.");
        }
        return signature;
    }

    private boolean verify(byte[] hash, byte[] digestInfo, byte[] signature) throws StatusException {
        PublicKey key = publicKey();
        if (key == null) {
            throw new StatusException("No certificate to verify the signature with.");
        }
        try {
            if ("RSA".equalsIgnoreCase(key.getAlgorithm())) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                // The block recovered with the public key must equal the one that was signed, byte
                // for byte.
                return Arrays.equals(cipher.doFinal(signature), digestInfo);
            }
            Signature check = Signature.getInstance("NONEwithECDSA");
            check.initVerify(key);
            check.update(hash);
            return check.verify(signature);
        } catch (GeneralSecurityException e) {
            // Any crypto failure counts as a mismatch, so the caller reports the signature as not
            // verifying.
            return false;
        }
    }

    /**
     * Decrypts data encrypted for the certificate's RSA key (PKCS#1 v1.5).
     */
    public byte[] decrypt(byte[] data) throws StatusException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key());
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new StatusException("Decrypting with the soft key failed: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts the session key of an enveloped message.
     */
    public byte[] decryptSessionKey(byte[] encryptedKey) throws StatusException {
        return decrypt(encryptedKey);
    }

    /**
     * Writes the key and its chain into a new PKCS#12 key store protected by the password.
     *
     * @param withChain whether the certificates of the issuers go in too, not only the key's own
     * @return the key store as the only element
     */
    public byte[][] exportKeys(String password, boolean withChain) throws StatusException {
        try {
            List<Certificate> certs = new ArrayList<>();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Without withChain only chain[0] is written; an empty chain writes no certificates.
            for (int i = 0; i < chain.length && (withChain || i == 0); i++) {
                certs.add(factory.generateCertificate(new ByteArrayInputStream(chain[i].getEncoded())));
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading from null makes a new, empty store.
            store.load(null, null);
            char[] pw = password != null ? password.toCharArray() : new char[0];
            // A token without an alias is stored under "key".
            String name = alias != null ? alias : "key";
            store.setKeyEntry(name, key(), pw, certs.toArray(new Certificate[0]));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The same password protects the key entry and the store.
            store.store(out, pw);
            return new byte[][] { out.toByteArray() };
        } catch (GeneralSecurityException | IOException e) {
            throw new StatusException("Exporting the soft key failed: " + e.getMessage(), e);
        }
    }

    /**
     * The random source the token was made with.
     */
    public Random getRandom() {
        return random;
    }
}
