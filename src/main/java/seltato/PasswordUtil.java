package seltato;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts passwords and PINs stored in the settings or the database with the server's master
 * password, which the operator enters at start (from a file or the console). The encrypted form
 * is Base64 of salt, IV and the AES-GCM cipher text; the key is derived from the master password
 * with PBKDF2.
 */
public final class PasswordUtil {

    /**
     * Layout of the decoded bytes: salt 0..15, IV 16..27, then cipher text with the 16-byte GCM
     * tag. Example: an 8-byte UTF-8 password gives 16+12+8+16 = 52 bytes, which is 72 Base64
     * characters.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 65536;

    private static char[] masterPassword;

    private PasswordUtil() {
    }

    public static synchronized void setMasterPassword(char[] password) {
        // Null or empty clears the password. A copy is stored, so the caller may wipe its own
        // array.
        masterPassword = password == null || password.length == 0 ? null : password.clone();
    }

    public static synchronized boolean isMasterPasswordSet() {
        return masterPassword != null;
    }

    public static boolean isMasterPasswordEntered() {
        return isMasterPasswordSet();
    }

    /**
     * @throws IllegalStateException when no master password has been entered
     */
    public static String encrypt(String plain) {
        try {
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            // A fresh salt and IV on each call, so equal passwords encrypt differently and no IV
            // repeats under one key. Each call also pays for 65536 PBKDF2 iterations.
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt), new GCMParameterSpec(128, iv));
            // A null text throws NullPointerException here; it is not caught.
            byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[SALT_LENGTH + IV_LENGTH + cipherText.length];
            System.arraycopy(salt, 0, all, 0, SALT_LENGTH);
            System.arraycopy(iv, 0, all, SALT_LENGTH, IV_LENGTH);
            System.arraycopy(cipherText, 0, all, SALT_LENGTH + IV_LENGTH, cipherText.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt with the master password: " + e.getMessage(), e);
        }
    }

    /**
     * @throws IllegalStateException when no master password has been entered
     * @throws IllegalArgumentException when the text was not encrypted with this master password
     */
    public static String decrypt(String encrypted) {
        byte[] all;
        try {
            // Trimming tolerates surrounding whitespace, such as a trailing newline in a settings
            // file.
            all = Base64.getDecoder().decode(encrypted.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("The encrypted password is not in Base64.", e);
        }
        // Requires at least one byte past salt and IV. Shorter inputs that still lack the tag fail
        // in doFinal and are reported the same way.
        if (all.length <= SALT_LENGTH + IV_LENGTH) {
            throw new IllegalArgumentException("The encrypted password is too short.");
        }
        try {
            byte[] salt = Arrays.copyOfRange(all, 0, SALT_LENGTH);
            byte[] iv = Arrays.copyOfRange(all, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(salt), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(all, SALT_LENGTH + IV_LENGTH, all.length - SALT_LENGTH - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A wrong master password and altered text both fail the GCM tag check, so the two
            // cannot be told apart here.
            throw new IllegalArgumentException("The password could not be decrypted with the master password.", e);
        }
    }

    /**
     * Decrypts a password read from the settings; null stays null.
     */
    public static String decryptPassword(String encrypted) {
        return encrypted == null ? null : decrypt(encrypted);
    }

    private static SecretKeySpec deriveKey(byte[] salt) throws GeneralSecurityException {
        char[] password;
        // Copies the password under the lock, so a concurrent setMasterPassword cannot change it
        // mid-derivation. The slow PBKDF2 runs outside the lock.
        synchronized (PasswordUtil.class) {
            if (masterPassword == null) {
                throw new IllegalStateException("No master password has been entered.");
            }
            password = masterPassword.clone();
        }
        // 256 bits gives an AES-256 key.
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            // Wipes both the copy and the spec's own copy of the password, even when the
            // derivation throws.
            spec.clearPassword();
            Arrays.fill(password, '\0');
        }
    }
}
