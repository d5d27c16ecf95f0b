package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Objects;

/**
 * The PACE (Password Authenticated Connection Establishment) protocol.
 */
public class PaceProtocol
{
    private SmartCard card;
    private int activePinId = -1;


    /**
     * Constructor.
     * @param card The smart card to be used
     */
    public PaceProtocol (SmartCard card)
    {
        this.card = card;
    }


    /**
     * Performs a PACE protocol for the specified password and starts a secure
     * messaging channel.
     * @param credential Specifies the credential
     * @throws StatusException On error
     */
    public synchronized void startPace (PaceCredential credential)
            throws StatusException
    {
        performPace (null, credential, null);
    }


    /**
     * Performs a PACE protocol for the specified password and starts a secure
     * messaging channel.
     * @param terminalData The authentication data for the terminal
     * @param channelData Additional data passed to a comfort card reader
     *        that performs PACE itself
     * @param credential Specifies the credential
     * @return Null if PACE with this PIN is active already
     * @throws StatusException On error
     */
    public synchronized PaceResult performPace (
                    AuthenticationTerminalData terminalData,
                    PaceCredential credential,
                    byte[] channelData)
            throws StatusException
    {
        // activePinId starts at -1, so the first call never matches. A repeat call for the same
        // PIN returns null and leaves the running channel as it is.
        if (activePinId ==  credential.getPasswordRef ())
        {
            Logger.logInfo ("PACE with PIN " +
                            credential.getName () +
                            " is active already and does not to be restarted.");
            return null;
        }

        // The cast happens outside the try block. A connection that is not a PcscSmartCard throws
        // ClassCastException, not StatusException.
        PcscSmartCard pcsc = (PcscSmartCard) card.getReader ();
        boolean hasGenericMapping = pcsc.hasPaceGenericMapping ();
        PaceResult result;

        try
        {
            card.checkConnection ();
            result = hasGenericMapping ?
                pcsc.establishPaceChannel (
                    terminalData,
                    credential,
                    channelData) :
                executePace (
                    terminalData,
                    credential);
        }
        catch (Exception ex)
        {
            // Every failure in either path comes out as a StatusException with the cause attached.
            // activePinId then keeps its earlier value.
            throw new StatusException ("PACE failed: " + ex.getMessage (), ex);
        }

        if (hasGenericMapping)
        {
            // If the comfort reader does the PACE itself, it will implicitly
            // establish the tunnel for the secure messaging connection
            // and we do not have to start secure messaging by ourselves
            Logger.logVerbose ("No secure messaging started after PACE, " +
                                    "since the tunnel provided by the " +
                                    "comfort card reader will be used.");
        }
        else
        {
            card.setSecureMessaging (
                new SecureMessagingApdu (
                    false,
                    result.getEncKey (),
                    result.getEncKey (),
                    result.getMacKey (),
                    null,
                    BigInteger.ZERO));
        }

        // This is set only once the channel is running, so a failed run can be retried with the
        // same PIN.
        activePinId = credential.getPasswordRef ();
        return result;
    }


    /**
     * Executes the PACE protocol with the card to establish the keys of a
     * secure messaging channel for the given password.
     * @param terminalData The authentication data for the terminal
     * @param credential Specifies the credential
     * @return The PACE result if the protocol was executed successfully
     * @throws StatusException On error
     */
    private final PaceResult executePace (
                                AuthenticationTerminalData terminalData,
                                PaceCredential credential)
            throws StatusException
    {
        // Read EF.CardAccess and parse the PACE algorithms and parameters
             byte[] cardAccessBytes;
             CardAccessFile cardAccess;
             try
             {
                 cardAccessBytes = readCardAccess ();
                 cardAccess = new CardAccessFile (cardAccessBytes);
             }
             catch (ParseException ex)
             {
                 throw new StatusException (
                         "Could not read EF.CardAccess: " + ex.getMessage (),
                         ex);
             }

        // Initialize the PACE operation with an MSE: Set AT command
        AesKey encKey;
        try
        {
            sendMseSetAt (0xc1, 0xa4,
                          Asn1ObjectId.PACE_OID,
                          credential.getPasswordRef (),
                          (byte[]) null,
                          (byte[]) null,
                          -1,
                          terminalData,
                          (byte[]) null);
        }
        catch (CardStatusException ex)
        {
            throw new StatusException (
                    "Could not initialize PACE: " + ex.getMessage (),
                    ex);
        }

        // Get an encrypted nonce from the card
        GeneralAuthResponse res1;
        try
        {
            // An empty payload asks the card for its encrypted nonce. Each step passes a different
            // response tag value to GeneralAuthResponse.
            res1 = generalAuthenticate (false, new byte [0], 1);
        }
        catch (Exception ex)
        {
            throw new StatusException (
                    "Could not get the encrypted nonce " +
                    "from the card during PACE: " + ex.getMessage (),
                    ex);
        }
        byte[] encryptedNonce = res1.getEncryptedNonce ();

        // Derive keys from password
        AesKey keyFromPassword;
        try
        {
            keyFromPassword = deriveKeyFromPassword (credential);
        }
        catch (WrongPasswordException ex)
        {
            throw new StatusException (
                "Could not derive a key from the password during PACE: " +
                    ex.getMessage (),
                ex);
        }

        // Decrypt the nonce with the password derived key, preceded by an
        // all-zero block
        ByteArrayOutputStream bos = new ByteArrayOutputStream ();
        CbcDecryptOutputStream dos =
            new CbcDecryptOutputStream (bos,
                keyFromPassword,
                false,
                false);

        BigInteger nonceInteger;
        try
        {
            // In CBC each ciphertext block is XORed into the decryption of the next one. A leading
            // block of zeros therefore makes the nonce decrypt as if under a zero IV.
            dos.write (new byte [keyFromPassword.getBlockSize ()]);
            dos.write (encryptedNonce);
            dos.finish ();
        }
        catch (Exception ex)
        {
            throw new StatusException (
                "Could not decrypt the nonce from the card during PACE: " +
                    ex.getMessage (),
                ex);
        }
        // Signum 1 reads the bytes as a non-negative big-endian number, even when the top bit of
        // the first byte is set.
        nonceInteger = new BigInteger (1, bos.toByteArray ());

        // Generate ephemeral key pair for key agreement with the card
        EcKeyPair ephKeyPair;
        try
        {
            ephKeyPair = cardAccess.getMappingParameters ().generateKeyPair (new SecureRandom ());
        }
        catch (ParseException ex)
        {
            throw new StatusException (
                "Could not generate an ephemeral map key pair during PACE: " +
                ex.getMessage (),
                ex);
        }
        byte[] encodedPublicKey;
        try
        {
            encodedPublicKey = ephKeyPair.getPublicKey ().getEncodedPoint ();
        }
        catch (IOException ex)
        {
            throw new StatusException (
                "Could not encode the ephemeral map key pair during PACE: " +
                ex.getMessage (),
                ex);
        }

        // Send the encoded public key to the card and receive the public key
        // from the card
        byte[] ephKeyCmd = new byte [encodedPublicKey.length + 2];
        // Tag 0x81 carries the mapping data. The length takes one byte, so this holds only for
        // keys under 128 bytes. For example, a 65-byte encoding is sent as 81 41 followed by the
        // key.
        ephKeyCmd [0] = (byte) 0x81;
        ephKeyCmd [1] = (byte) encodedPublicKey.length;
        System.arraycopy (encodedPublicKey, 0,
                          ephKeyCmd, 2, encodedPublicKey.length);
        GeneralAuthResponse res2;
        try
        {
            res2 = generalAuthenticate (
                       false,
                       ephKeyCmd,
                       2);
        }
        catch (Exception ex)
        {
            throw new StatusException (
                "Could not send the ephemeral map key pair to the card during PACE: " +
                ex.getMessage (),
                ex);
        }

        // Compute the shared point of the mapping
        EcContentSigner icc_ephKey;   // ephemeral public key from ICC for key agreement
        EcContentSigner sharedPoint;
        try
        {
            byte[] encodedIccPublicKey = res2.getMappingData ();
            icc_ephKey = new EcContentSigner (cardAccess.getMappingParameters (), encodedIccPublicKey);
            sharedPoint = cardAccess.getMappingParameters ().agreePoint (ephKeyPair.getPrivateKey (), icc_ephKey);
        }
        catch (Exception ex)
        {
            throw new StatusException (
                "Could not perform key agreement with the map keys during PACE: " +
                ex.getMessage (),
                ex);
        }

        // Compute the new base point for the second key agreement with the card
        EcContentSigner newBasePoint;
        try
        {
            // Generic mapping: the new base point is G·s + H, where G is the mapping generator, s
            // the decrypted nonce and H the point shared from the first key pair. Only a party
            // that knows the password gets the same s, so only it reaches the same base point.
            newBasePoint = cardAccess.getMappingParameters ().getGenerator ().multiply (nonceInteger).add (sharedPoint);
            // This changes the agreement parameters inside this call's own CardAccessFile. It must
            // happen before the second key pair is generated at the next step, or that pair lives
            // on the unmapped curve. The parse is fresh on each call, so nothing carries over
            // between runs.
            cardAccess.getAgreementParameters ().setGenerator (newBasePoint);
        }
        catch (Exception ex)
        {
            throw new StatusException (
                "Could not perform key agreement during PACE: " +
                ex.getMessage (),
                ex);
        }

        // Send the second ephemeral key pair to the card and receive an
        // ephemeral key pair from the card

        // Generate ephemeral key pair for key agreement with the card
        byte[] encodedNewPublicKey;
        try
        {
            // This reuses ephKeyPair, so from here on it holds the second pair. The token check
            // further down encodes this key, not the mapping key.
            ephKeyPair = cardAccess.getAgreementParameters ().generateKeyPair (new SecureRandom ());
            encodedNewPublicKey = ephKeyPair.getPublicKey ().getEncodedPoint ();
        }
        catch (Exception ex)
        {
            throw new StatusException (
                "Could not perform key agreement during PACE: " +
                ex.getMessage (),
                ex);
        }

        // Send the encoded public key to the card and receive the public key
        // from the card
        byte[] newEphKeyCmd = new byte [encodedNewPublicKey.length + 2];
        // Tag 0x83 carries the ephemeral key on the mapped base point, with the same one-byte
        // length rule.
        newEphKeyCmd [0] = (byte) 0x83;
        newEphKeyCmd [1] = (byte) encodedNewPublicKey.length;
        System.arraycopy (encodedNewPublicKey, 0,
                          newEphKeyCmd, 2, encodedNewPublicKey.length);
        GeneralAuthResponse res3;
        try
        {
            res3 = generalAuthenticate (
                       false,
                       newEphKeyCmd,
                       4);
        }
        catch (Exception ex)
        {
            throw new StatusException (
                "Could not send the ephemeral key to the card during PACE: " +
                ex.getMessage (),
                ex);
        }

        // Parse the received ephemeral key
        EcContentSigner newIccPublicKey;   // ephemeral public key from the ICC
        try
        {
            byte[] encodedNewIccPublicKey = res3.getEphemeralKey ();
            newIccPublicKey = new EcContentSigner (
                                  cardAccess.getAgreementParameters (),
                                  encodedNewIccPublicKey);
        }
        catch (Exception ex)
        {
            throw new StatusException (
                "Could not parse the card's ephemeral key during PACE: " +
                ex.getMessage (),
                ex);
        }

        // Perform final key agreement to get the final shared secret
        byte[] sharedSecret;
        try
        {
            sharedSecret = cardAccess.getAgreementParameters ().agreeSecret (
                               ephKeyPair.getPrivateKey (),
                               newIccPublicKey);
        }
        catch (Exception ex)
        {
            throw new StatusException (
                "Could not perform last key agreement during PACE: " +
                ex.getMessage (),
                ex);
        }

        // Derive ENC and MAC keys from the shared secret without additional
        // data
        AesKey macKey;
        try
        {
            // Counter 1 yields the ENC key and counter 2 the MAC key, from the same secret and
            // with no extra data.
            encKey = deriveEncKey (sharedSecret, null);
            macKey = deriveMacKey (sharedSecret, null);
        }
        catch (Exception ex)
        {
            throw new StatusException (
                "Secure messaging key derivation failed during PACE: " + ex);
        }

        // Create the CMAC of the card's ephemeral public key as
        // authentication token for the card
        CmacAuthenticator cmac;
        byte[] iccPublicKey;
        byte [] fullIccPublicKey;
        boolean isReversed = false;
        int macLen = 8;
        try
        {
            cmac = new CmacAuthenticator (macKey);
            // Our token is the CMAC over the card's second ephemeral key, encoded with the PACE
            // OID. The card does the reverse and MACs our key. Both need the MAC key, which needs
            // the password.
            iccPublicKey =
                newIccPublicKey.encodePublicKey (
                    Asn1ObjectId.fromBytes (Asn1ObjectId.PACE_OID),
                    isReversed);
            fullIccPublicKey = newIccPublicKey.getEncodedPoint ();
        }
        catch (Exception ex)
        {
            throw new StatusException (
                "Could not prepare the auth token during PACE: " +
                ex.getMessage (),
                ex);
        }
        // The CMAC is cut to 8 bytes, and the card's token is compared at that same length.
        byte[] authToken = cmac.computeMac (iccPublicKey, macLen);

        // Mutually authenticate myself and the card
        byte[] authTokenCmd = new byte [authToken.length + 2];
        // Tag 0x85 carries the 8-byte auth token, so the length byte is 0x08.
        authTokenCmd [0] = (byte) 0x85;
        authTokenCmd [1] = (byte) authToken.length;
        System.arraycopy (authToken, 0,
                          authTokenCmd, 2, authToken.length);
        GeneralAuthResponse res4;
        try
        {
            // Only this last step is sent with class byte 0x00, which ends the chain. The three
            // earlier General Authenticate steps used 0x10.
            res4 = generalAuthenticate (
                       true,
                       authTokenCmd,
                       0x38);
        }
        catch (Exception ex)
        {
            throw new StatusException (
                "Could not send the auth token to the card during PACE: " +
                ex.getMessage (),
                ex);
        }

        // Check the card's auth token against the CMAC of our own ephemeral
        // public key
        byte[] iccAuthToken = res4.getAuthToken ();
        byte[] iccAuthRef = res4.getCertificateReference ();
        // The auth refs are only logged here, but they still go into the PaceResult. Decoding uses
        // the platform charset.
        if (null != iccAuthRef)
            Logger.logVerbose (
                    "Ignored auth ref from card " + new String (iccAuthRef));
        byte[] iccPreviousAuthRef = res4.getPreviousCertificateReference ();
        if (null != iccPreviousAuthRef)
            Logger.logVerbose ("Ignored previous auth ref from card " +
                               new String (iccPreviousAuthRef));

        byte[] terminalPublicKey;
        try
        {
            terminalPublicKey = ephKeyPair.getPublicKey ().encodePublicKey (
                                    Asn1ObjectId.fromBytes (Asn1ObjectId.PACE_OID),
                                    false);
        }
        catch (Exception ex)
        {
            throw new StatusException (
                "Could not prepare the card's auth token comparison card during PACE: " +
                ex.getMessage (),
                ex);
        }
        // Recompute the card's token over our own second ephemeral public key, with the same MAC
        // key and the same 8-byte length. Any mismatch aborts the run before keys are returned.
        byte[] iccTerminalPublicKey = cmac.computeMac (terminalPublicKey, macLen);
        if (!Arrays.equals (iccTerminalPublicKey, iccAuthToken))
        {
            throw new StatusException (
                "Received wrong PACE auth token from the card.");
        }

        // The raw encoded point of the card's key is returned, not the OID-wrapped form that was
        // MACed.
        return new PaceResult (
                       fullIccPublicKey,
                       cardAccessBytes,
                       encKey,
                       macKey,
                       iccAuthRef,
                       iccPreviousAuthRef);
    }


    /**
     * Derives the secure messaging encryption key from the PACE shared
     * secret.
     * @param sharedSecret The data that is the basis share secret during the
     *        key exchange
     * @param ad Additional data from card and terminal
     * @return The encryption key
     * @throws WrongPasswordException On errors regarding the password
     */
    public static AesKey deriveEncKey (byte[] sharedSecret, byte[] ad)
            throws WrongPasswordException
    {
        byte[] encKeyBytes = keyDerivationFunction (sharedSecret, ad, 1);
        return new AesKey (encKeyBytes);
    }


    /**
     * Derives the secure messaging MAC key from the PACE shared secret.
     * @param sharedSecret The data that is the basis share secret during the
     *        key exchange
     * @param ad Additional data from card and terminal
     * @return The MAC key
     * @throws WrongPasswordException On errors regarding the password
     */
    public static AesKey deriveMacKey (byte[] sharedSecret, byte[] ad)
            throws WrongPasswordException
    {
        byte[] macKeyBytes = keyDerivationFunction (sharedSecret, ad, 2);
        return new AesKey (macKeyBytes);
    }


    /**
     * Derives an AES key from the password of the credential.
     * @param credential The credential holding the password
     * @return The generated AES key
     * @throws WrongPasswordException On errors regarding the password
     */
    private static AesKey deriveKeyFromPassword (PaceCredential credential)
            throws WrongPasswordException
    {
        // The password bytes take the place of the shared secret, with counter 3. A null password
        // fails in keyDerivationFunction with NullPointerException.
        byte[] encKeyBytes =
                keyDerivationFunction (credential.getValue (), null, 3);
        return new AesKey (encKeyBytes);
    }


    /**
     * Key derivation function hashing the shared secret, the additional data
     * and a counter.
     * @param sharedSecret The shared secret
     * @param ad Additional data appended to the shared secret or null
     * @param counter 1 for the encryption key, 2 for the MAC key,
     *        3 for the password key
     * @return The derived key as a byte array
     */
    private static byte[] keyDerivationFunction (
                              byte[] sharedSecret,
                              byte[] ad,
                              int counter)
    {
        // Prepare input for the hash
        Objects.requireNonNull (sharedSecret,
                                "The shared secret for key derivation is null.");
        int inputLen = sharedSecret.length;
        int adLen = (null == ad ? 0 : ad.length);

        // The input is secret, then ad, then a 4-byte big-endian counter. Only the last byte is
        // set, since new arrays are zero-filled. For example, a 32-byte secret with no ad and
        // counter 2 gives 36 bytes ending 00 00 00 02.
        byte[] input = new byte [inputLen + adLen + 4];
        System.arraycopy (sharedSecret, 0,
                          input, 0, inputLen);
        if (null != ad)
            System.arraycopy (ad, 0,
                              input, inputLen, adLen);
        input [input.length - 1] = (byte) counter;

        // Calculate SHA-1 respectively SHA-256 hash value and fill into output
        byte[] key;
        boolean sha1 = false;
        if (sha1)
        {
            // If using SHA-1,use the first 128 bit
            Sha1Digest sha1digest = new Sha1Digest ();
            sha1digest.update (input);
            byte[] hash = sha1digest.digest ();
            byte[] keyBits = new byte [16];
            System.arraycopy (hash, 0, keyBits, 0, keyBits.length);
            key = keyBits;
        }
        else
        {
            // If using SHA-256, use either the left-most 192 bits or the
            // whole hash value
            Sha256Digest sha256digest = new Sha256Digest ();
            sha256digest.update (input);
            byte[] hash = sha256digest.digest ();
            boolean truncate = false;
            if (truncate)
            {
                byte[] keyBits = new byte [24];
                System.arraycopy (hash, 0, keyBits, 0, keyBits.length);
                key = keyBits;
            }
            else
            {
                // The full 32-byte SHA-256 hash becomes the key.
                key = hash;
            }
        }
        return key;
    }


    /**
     * Reads and returns the binary contents of the EF.CardAccess file.
     * @return The contents of EF.CardAccess
     * @throws StatusException On errors
     */
    private final byte[] readCardAccess ()
            throws StatusException
    {
         try
         {
             // The connection is checked before the read. Read and decode errors both come out as
             // StatusException.
             card.checkConnection ();
             byte[] data = card.readFile (0xc011c, (byte) 2, (byte) 4, false);
             return card.extractFileContent (data);
         }
         catch (Exception ex)
         {
             throw new StatusException (
                "Could not read EF.CardAccess: " + ex.getMessage (),
                ex);
         }
    }


    /**
     * Sends an "MSE: Set AT" command.
     * @param p1 P1-param of MSE command
     * @param p2 P2-param of MSE command
     * @param cryptoMechanism The object identifier of the mechanism
     *        (TLV: 0x80) or null if not present
     * @param referencedPublicKeyAK Key reference (TLV: 0x83) or -1 if not
     *        present
     * @param referencedPrivateKey Key reference (TLV: 0x83) or null if not
     *        present
     * @param ephePubKeyAK The referencedEphemeralPublicKeyAK (TLV: 0x91) (optional)
     * @param cvcRef Reference (TLV: 0x84) or -1 for not present
     * @param pct Terminal data appended to the command (optional)
     * @param certBody CVC content (optional)
     * @throws CardStatusException When the card indicated an error
     *         during execution of the command
     * @throws StatusException On other error
     */
    private final void sendMseSetAt (
            int p1,
            int p2,
            byte[] cryptoMechanism,
            int referencedPublicKeyAK,
            byte[] referencedPrivateKey,
            byte[] ephePubKeyAK,
            int cvcRef,
            AuthenticationTerminalData pct,
            byte[] certBody)
        throws CardStatusException,
               StatusException
    {
        // Get length if referencedPrivateKey
        int lengthReferencedPrivateKey = 1;
        if (null != referencedPrivateKey)
            lengthReferencedPrivateKey = referencedPrivateKey.length;

        // Get length of possible PCT
        int lengthPct = 0;
        byte[] pctData = null;
        if (null != pct)
        {
            pctData = pct.getEncoded ();
            lengthPct = pctData.length;
        }

        // Get length of possible ephemeral public key
        int lengthEphePubKeyAK = 0;
        byte[] ephePubKeyAKData = null;
        if (null != ephePubKeyAK)
        {
            lengthEphePubKeyAK = 2 + ephePubKeyAK.length;
            ephePubKeyAKData = new byte [lengthEphePubKeyAK];
            ephePubKeyAKData [0] = (byte) (0x91);
            ephePubKeyAKData [1] = (byte) (ephePubKeyAK.length);
            System.arraycopy (ephePubKeyAK, 0,
                              ephePubKeyAKData, 2, ephePubKeyAK.length);
        }

        // Get length of certificate body
        int lengthCertBody = 0;
        if (null != certBody)
            lengthCertBody = certBody.length;

        // Get total length of MSE APDU
        int lengthApdu =
                (cryptoMechanism == null  ? 0 : 2 + cryptoMechanism.length) +
                ((null == referencedPrivateKey &&
                  referencedPublicKeyAK <= 0) ? 0 : 2 +
                 lengthReferencedPrivateKey) +
                lengthEphePubKeyAK +
                lengthPct +
                lengthCertBody +
                (cvcRef > 0 ? 3 : 0);

        // Create list with APDU data
        ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        baos.write (0x00);
        baos.write (0x22);
        baos.write (p1);
        baos.write (p2);

        // Extended-length Lc: a zero byte, then two length bytes, so the data may exceed 255
        // bytes. No Le follows.
        baos.write (0x00);
        baos.write ((lengthApdu >> 8) & 0xff);
        baos.write (lengthApdu & 0xff);

        // Data objects go out in the order 83, 84, 80, certificate body, 91, terminal data. A
        // value of 0 or below leaves out 83 and 84.
        if (referencedPublicKeyAK > 0)
        {
            baos.write (0x83);
            baos.write (1);
            baos.write (referencedPublicKeyAK);
        }

        if (null != referencedPrivateKey)
        {
            baos.write (0x83);
            baos.write (lengthReferencedPrivateKey);
            baos.write (referencedPrivateKey, 0, lengthReferencedPrivateKey);
        }

        if (cvcRef > 0)
        {
            baos.write (0x84);
            baos.write (1);
            baos.write (cvcRef);
        }

        if (cryptoMechanism != null)
        {
            baos.write (0x80);
            baos.write (cryptoMechanism.length);
            try
            {
                baos.write (cryptoMechanism);
            }
            catch (IOException ex)
            {
                throw new StatusException (
                        "IOException from baos: " + ex.getMessage (),
                        ex);
            }
        }

        if (lengthCertBody > 0)
            baos.write (certBody, 0, lengthCertBody);

        if (lengthEphePubKeyAK > 0)
            baos.write (ephePubKeyAKData, 0, lengthEphePubKeyAK);

        if (lengthPct > 0)
            baos.write (pctData, 0, lengthPct);

        byte[] data = baos.toByteArray ();
        byte[] resp = card.transmit (data);

        // Handle response
        if ((resp [resp.length - 2] != -112) ||
            (resp [resp.length - 1] != 0))
        {
            throw new CardStatusException (
                    resp [resp.length - 2],
                    resp [resp.length - 1],
                    "MSE failed.");
        }
    }


    /**
     * Sends a "General Authenticate" command.
     * @param lastCommand Whether the command is sent with class byte 0x00
     *        instead of the command chaining class byte 0x10
     * @param data The data to be sent to the card
     * @param responseTags The tags expected in the response
     * @return The card's response
     * @throws CardStatusException When the card indicated an error
     *         during execution of the command
     * @throws StatusException On other error
     * @throws ParseException On errors during parsing the reponse
     */
    public GeneralAuthResponse generalAuthenticate (
                                   boolean lastCommand,
                                   byte[] data,
                                   int responseTags)
            throws CardStatusException,
                   StatusException,
                   ParseException

    {
        byte TLV_Dynamic_Authentication = (byte) (0x7c);
        // The payload is wrapped in the 0x7C dynamic authentication data object before the length
        // is taken.
        TlvBuilder builder = new TlvBuilder (TLV_Dynamic_Authentication, data);
        byte[] tlv = builder.getEncoded ();
        int lengthTlv = tlv.length;

        ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        // 0x10 marks a chained command that more steps will follow; 0x00 ends the chain.
        baos.write (lastCommand ? 0x00 : 0x10);
        baos.write (0x86);
        baos.write (0x00);
        baos.write (0x00);
        baos.write (0x00);
        baos.write ((lengthTlv >> 8) & 0xff);
        baos.write (lengthTlv & 0xff);
        baos.write (tlv, 0, lengthTlv);

        // A two-byte extended Le follows the extended Lc.
        baos.write (0x7f);
        baos.write (0xff);

        byte[] apdu = baos.toByteArray ();
        byte[] ret = card.transmit (apdu);

        // Handle response
        if ((ret [ret.length - 2] == -112) &&
            (ret [ret.length - 1] == 0))
        {
            // The two status bytes are stripped, so only the response data is parsed.
            byte[] trimmed = new byte [ret.length - 2];
            System.arraycopy (ret, 0, trimmed, 0, ret.length - 2);
            return new GeneralAuthResponse (
                    trimmed,
                    responseTags);
        }
        else
        {
            throw new CardStatusException (
                    ret [ret.length - 2],
                    ret [ret.length - 1],
                    "GeneralAuthenticate failed.");
        }
    }

} // PaceProtocol

/* PaceProtocol.java */
