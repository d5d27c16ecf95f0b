/*
 * Builds and opens enveloped-data messages. encrypt has createEnvelope draw a random session key
 * and IV, wraps the EnvelopedData in a ContentInfo and returns its encoding. decrypt parses that
 * encoding, finds the recipient entry matching the given certificate, unwraps the session key with
 * a SoftKeyToken built from PKCS#12 data and a password, then decrypts the content.
 * decryptForRecipients picks the certificate from an instance's own recipients and key tables,
 * then calls decrypt.
 */
package seltato;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Random;

public class EnvelopeCrypto {

    /**
     * PKCS#12 data per recipient certificate, looked up with the certificate object as key and
     * passed to decrypt as pkcs12.
     */
    private Hashtable keys;
    /**
     * Token password per recipient certificate, passed to decrypt as tokenPassword.
     */
    private Hashtable keyLabels;
    /**
     * Certificates this instance can decrypt for; null counts as empty.
     */
    private X509CertImpl[] recipients;

    public EnvelopeCrypto(X509CertImpl[] recipients, Hashtable keys, Hashtable keyLabels) {
        this.recipients = recipients;
        this.keys = keys;
        this.keyLabels = keyLabels;
    }

    /**
     * Parse and IO failures, an unsupported cipherAlgorithmId among them, are rethrown as
     * StatusException; for id 7 the message reads "Parse error during encryption: Unsupported
     * cipher ID 7".
     */
    public static byte[] encrypt(byte[] message, byte[][] recipientCertificates, Random prng, int cipherAlgorithmId) throws StatusException {
        try {
            EnvelopedData envelopedData = EnvelopeCrypto.createEnvelope(message, recipientCertificates, prng, cipherAlgorithmId);
            ContentInfo ciEnv = new ContentInfo(Asn1ObjectId.get(Asn1ObjectId.ENVELOPED_DATA),
                    envelopedData);
            return ciEnv.getEncoded();
        } catch (ParseException pex) {
            throw new StatusException("Parse error during encryption: " + pex.getMessage(), pex);
        } catch (IOException ioex) {
            throw new StatusException("IO error during encryption: " + ioex.getMessage(), ioex);
        }
    }

    public static byte[] decrypt(byte[] ciphertext, X509CertImpl recipient, byte[] pkcs12, String tokenPassword) throws CryptoException {
        try {
            Asn1Sequence ciphertextSeq = (Asn1Sequence) Asn1Parser.parse(ciphertext);
            EnvelopedData envdata = (EnvelopedData) (new ContentInfo(ciphertextSeq)).getDecodedContent();

            int recipientIndex = -1;
            // Null decoded content counts as zero recipients and so ends in the no-match exception
            // below.
            int noOfRecipients = envdata == null ? 0 : envdata.getRecipientCount();
            for (int i = 0; i < noOfRecipients; i++) {
                // An entry matches only when both issuer and serial number are equal; the first
                // match wins.
                if (recipient.getIssuer().equals(envdata.getIssuer(i)) && recipient.getSerialNumber().equals(envdata.getSerialNumber(i))) {
                    recipientIndex = i;
                    break;
                }
            }
            if (recipientIndex < 0) {
                throw new Exception("Error: No matching recipient for decrpytion");
            }

            byte[] encryptedKey = envdata.getEncryptedKey(recipientIndex);
            SoftKeyToken softKeyToken = new SoftKeyToken(
                    new PkcsCertificateData(pkcs12, new byte[][] { recipient.getEncoded() }), tokenPassword,
                    new Random());

            byte[] sessionkey = softKeyToken.decryptSessionKey(encryptedKey);

            return envdata.decryptContent(sessionkey, null);
        } catch (Exception e) {
            throw new CryptoException("Error: " + e);
        }
    }

    public byte[] decryptForRecipients(byte[] ciphertext) throws ParseException, CryptoException {
        int recipientIndex = -1;
        Asn1Sequence ciphertextSeq = (Asn1Sequence) Asn1Parser.parse(ciphertext);
        EnvelopedData envdata = (EnvelopedData) (new ContentInfo(ciphertextSeq)).getDecodedContent();
        // Every certificate is checked against every entry, and the outer loop does not stop on a
        // match, so the last matching certificate in recipients is chosen.
        int noOfRecipientCertificates = recipients == null ? 0 : recipients.length;
        for (int i = 0; i < noOfRecipientCertificates; i++) {
            X509CertImpl recipient = recipients[i];
            int noOfRecipients = envdata == null ? 0 : envdata.getRecipientCount();
            for (int j = 0; j < noOfRecipients; j++) {
                if (recipient.getIssuer().equals(envdata.getIssuer(j)) && recipient.getSerialNumber().equals(envdata.getSerialNumber(j))) {
                    recipientIndex = i;
                    break;
                }
            }
        }
        if (recipientIndex >= 0) {
            X509CertImpl recipient = recipients[recipientIndex];
            // A certificate missing from keys or keyLabels passes null on to decrypt.
            return decrypt(ciphertext, recipient, (byte[]) keys.get(recipient), (String) keyLabels.get(recipient));
        } else {
            throw new CryptoException("Error: No data provided for decrpytion");
        }
    }

    private static EnvelopedData createEnvelope(byte[] content, byte[][] recipientsCertData, Random prng, int cipherAlgorithmId)
            throws IOException, ParseException, StatusException {
        X509CertImpl[] recipients = new X509CertImpl[recipientsCertData.length];
        for (int i = 0; i < recipientsCertData.length; i++) {
            recipients[i] = new X509CertImpl(recipientsCertData[i]);
        }

        Asn1ObjectId algorithmObjectID = Asn1ObjectId.get(Asn1ObjectId.DATA);

        // Without a generator a new SecureRandom is used, after an info log.
        if (null == prng) {
            Logger.logInfo("No PRNG supplied. Only weak random numbers are available for encryption. Call SecSigner.setCollectRandom(true) and " +
                    "SecSigner.initSignUnits() before this encryption in order to get better random numbers.");
            prng = new SecureRandom();
        }

        // The one wrapped generator fills both key and IV and is handed to EnvelopedData as well.
        BlumBlumShubRandom goodRandomGen = new BlumBlumShubRandom(prng);

        int keyLength;
        int ivLength;
        // Only ids 0, 3, 4 and 5 are accepted: id 4 gives a 24-byte key and a 16-byte IV, id 0 a
        // 24-byte key and an 8-byte IV.
        switch (cipherAlgorithmId) {
        case (0):
            keyLength = 24;
            ivLength = 8;
            break;
        case (3):
            keyLength = 16;
            ivLength = 16;
            break;
        case (4):
            keyLength = 24;
            ivLength = 16;
            break;
        case (5):
            keyLength = 32;
            ivLength = 16;
            break;
        default:
            // The cipher id doubles as the ParseException error offset.
            throw new ParseException("Unsupported cipher ID " + cipherAlgorithmId, cipherAlgorithmId);
        }

        byte[] sessionKey = new byte[keyLength];
        goodRandomGen.nextBytes(sessionKey);

        byte[] initializationVector = new byte[ivLength];
        goodRandomGen.nextBytes(initializationVector);

        return new EnvelopedData(cipherAlgorithmId, recipients, algorithmObjectID, content, sessionKey, initializationVector, goodRandomGen);
    }

}
