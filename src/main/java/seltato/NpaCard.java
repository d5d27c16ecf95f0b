package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;

/** Personalausweis (ID card with eID function).
 * 
 */
public class NpaCard extends AbstractCard implements PinCardSession {

	
	/** Length reported for all PIN and PUK length limits. */
	protected static int pinMaxLength = 5;

	/** Current state of selection on card. */
	private int appletState = 0; 

	/** Application ID of the applet. */
	private static final byte[] eidAppletId = 
		{ (byte) 0xa0, (byte) 0x00, (byte) 0x00, (byte) 0x01, 
		  (byte) 0x67, (byte) 0x45, (byte) 0x53, (byte) 0x49,
		  (byte) 0x47, (byte) 0x4e  };


	/** Initialize the card.
	 * If signatures are requested, the reader must support the eSign function
	 * and PACE is performed with the given PIN.
	 * 
	 * @param ctx Dialogue channel to card
	 * @param signature Whether electronic signatures are to be created
	 * @param asciiPin PIN that was entered
	 * @param options Options to show progress (may be null)
	 * @throws CardStatusException
	 */
	public NpaCard(CardContext ctx, boolean signature, String asciiPin, CardOptions options)
			throws CardStatusException, StatusException {
		
		// The constructor only contacts the card when signature is true. Without signatures, no
		// PACE is run and no card data is loaded here.
		super(ctx, (byte) 0x02, (byte) 0x04, false);
		
		PcscSmartCard reader = (PcscSmartCard) getReader();
		boolean genericMapping = reader.hasPaceGenericMapping();
		boolean integratedMapping = reader.hasPaceIntegratedMapping();
		boolean chipAuth = reader.hasPaceChipAuth();
		
		Logger.logInfo("Reader supports PACE with secure PIN entry: " + genericMapping);
		Logger.logInfo("Reader supports the eID function by itself: " + integratedMapping);
		Logger.logInfo("Reader supports the eSign function: " + chipAuth);
		
		if (signature) {
			if (!chipAuth) {
				// eSign needs the reader's chip authentication support, so the check fails before
				// any PIN is used or any command is sent.
				throw new StatusException("A comfort card reader is required to create electronic signatures using the ID card.");
			}
			
			if (null != options) {
				options.showProgress(MessageCatalog.getString(10280112));
			}

			// We need a PIN to open the crypto channel.
			PinString pinInput = new PinString(asciiPin);
			
			// With no terminal data, the MSE:SET sent during in-host PACE carries no terminal data
			// object.
			performPace(new AuthenticationTerminalData(), pinInput, null);

			if (null != options) {
				options.hideProgress();
			}
			
			// Unselect applet.
			resetSession();
			unselectApplet();
			
			loadCardData();
		}
	}

	
	/** Perform PACE key agreement with this card,
	 * possibly establishing a trusted tunnel in the reader
	 * for future communication.
	 * 
	 * @param terminalData The terminal data, may be null.
	 * @param pinInput The password to use.
	 * @param custom Additional data passed to the reader.
	 * 
	 * @throws StatusException
	 */
	public PaceResult performPace(AuthenticationTerminalData terminalData,
			PaceCredential pinInput, byte[] custom) throws StatusException {

		PcscSmartCard reader = (PcscSmartCard) getReader();
		boolean genericMapping = reader.hasPaceGenericMapping();
		
		PaceResult result = null;
		
		try {
			// When the reader does PACE itself, the host never sees the session keys. All later
			// traffic then goes through the reader's tunnel instead of host-side secure messaging.
			if (genericMapping) {
				// The card reader does the PACE key agreement.
				result = reader.establishPaceChannel(terminalData, pinInput, custom);
			}
			else {
				// Do key agreement using getGeneralAuthenticate APDUs.
				result = runPaceKeyExchange(terminalData, pinInput);
			}
		} catch (Exception e) {
			throw new StatusException("PACE failed: " + e.getMessage(), e);
		}
		
		if (genericMapping) {
			// No secure messaging required because the card reader has done PACE.
			Logger.logVerbose("No secure messaging started after PACE, since the tunnel provided by the comfort card reader will be used.");
		}
		else {
			// Host-side secure messaging starts with a counter of zero. Every command sent after
			// this point is wrapped with the new keys.
			setSecureMessaging(new SecureMessagingApdu(false,
					result.getEncKey(), result.getEncKey(),
					result.getMacKey(), null,
					BigInteger.ZERO));
		}
		
		return result;
	}

	
	/** Perform PACE key agreement using getGeneralAuthenticate APDUs.
	 * 
	 * @param terminalData
	 * @param pinInput
	 * @throws StatusException
	 */
	private final PaceResult runPaceKeyExchange(AuthenticationTerminalData terminalData,
			PaceCredential pinInput)
				throws StatusException {
		
				
		// Get information about the card.
		CardAccessFile cardAccess;
		byte[] cardAccessAscii;
		try {
			// EF.CardAccess is read and parsed again on every run. The PACE parameters inside it
			// are changed below, so the object must not outlive this method.
			cardAccessAscii = readCardAccess();
			cardAccess = new CardAccessFile(cardAccessAscii);
		} catch (ParseException e) {
			throw new StatusException("Could not read EF.CardAccess: " + e.getMessage(), e);
		}
		
		try {
			// Send first MSE:SET command.
			NpaCard.sendMseSet(this, 0xc1, 0xa4, Asn1ObjectId.PACE_PROTOCOL,
					pinInput.getPasswordRef(), null, null,
					-1, terminalData, null);
		} catch (CardStatusException cse) {
			throw new StatusException("Could not initialize PACE: " + cse.getMessage(), cse);
		}
		
		// Send a first getGeneralAuthenticate command.
		GeneralAuthResponse encryptedNonceResp;
		try {
			// The empty 0x7C object asks the card for its encrypted nonce. This step and the next
			// two use chained CLA 0x10, and only the last step ends the chain.
			encryptedNonceResp = NpaCard.sendGeneralAuthenticate(this, false, new byte[0], 1);
		} catch (Exception e) {
			throw new StatusException("Could not get the encrypted nonce from the card during PACE: " + e.getMessage(), e);
		}
		
		byte[] encryptedNonce = encryptedNonceResp.getEncryptedNonce();
		
		// Decrypt the nonce using the PIN.
		AesKey decryptKey;
		try {
			decryptKey = deriveKeyFromPassword(pinInput);
		} catch (CryptoException cr) {
			throw new StatusException("Could not derive a key from the password during PACE: " + cr.getMessage(), cr);
		}
		
		ByteArrayOutputStream decryptedNonceBaos = new ByteArrayOutputStream();
		CbcDecryptOutputStream decryptedNonceCos
			= new CbcDecryptOutputStream(decryptedNonceBaos, decryptKey, false, false);
		try {
			// One zero block goes in ahead of the ciphertext, as the existing ICV note says.
			decryptedNonceCos.write(new byte[decryptKey.getBlockSize()] /*ICV = null*/);
			decryptedNonceCos.write(encryptedNonce);
			decryptedNonceCos.finish();
		} catch (Exception e) {
			throw new StatusException("Could not decrypt the nonce from the card during PACE: " + e.getMessage(), e);
		}
		
		// Signum 1 keeps the nonce non-negative even when its first byte has the high bit set.
		BigInteger decryptedNonce = new BigInteger(1, decryptedNonceBaos.toByteArray());
		
		// Generate a key pair for the map function.
		// Public point needs to be sent to the card.
		EcKeyPair mapKey;
		try {
			// The card's map parameters set the curve for this first, mapping key pair.
			mapKey = cardAccess.getMappingParameters().generateKeyPair(new SecureRandom());
		} catch (ParseException cr) {
			throw new StatusException("Could not generate an ephemeral map key pair during PACE: " + cr.getMessage(), cr);
		}
		byte[] mapPubKey;
		try {
			mapPubKey = mapKey.getPublicKey().getEncoded();
		} catch (IOException e) {
			throw new StatusException("Could not encode the ephemeral map key pair during PACE: " + e.getMessage(), e);
		}
		
		// Build the data object to send to the card.
		byte[] sendData = new byte[mapPubKey.length + 2];
		// Tag 0x81 carries the terminal's mapping public key. The one-byte length is short-form
		// BER, which assumes the encoding is shorter than 128 bytes.
		sendData[0] = (byte) 0x81;
		sendData[1] = (byte) mapPubKey.length;
		System.arraycopy(mapPubKey, 0, sendData, 2, mapPubKey.length);
		
		// Send a second getGeneralAuthenticate command.
		GeneralAuthResponse cardKeyResp;
		try {
			cardKeyResp = NpaCard.sendGeneralAuthenticate(this, false, sendData, 2);
		} catch (Exception e) {
			throw new StatusException("Could not send the ephemeral map key pair to the card during PACE: " + e.getMessage(), e);
		}
		
		EcContentSigner cardKeyEncoded;
		EcContentSigner mapKeyAgreement;
		try {
			cardKeyEncoded = new EcContentSigner(cardAccess.getMappingParameters(), cardKeyResp.getMappingData());
			mapKeyAgreement = cardAccess.getMappingParameters().agreePoint(mapKey.getPrivateKey(), cardKeyEncoded);
		} catch (Exception e) {
			throw new StatusException("Could not perform key agreement with the map keys during PACE: " + e.getMessage(), e);
		}
		
		// Derive the new common generator.
		EcContentSigner mappedGenerator;
		EcKeyPair sendKey;
		byte[] encodedSendKey;
		try {
			// The new generator is G times the nonce, plus the point agreed with the card's
			// mapping key. Both sides must arrive at the same point, or the auth tokens will not
			// match.
			mappedGenerator = cardAccess.getMappingParameters().getGenerator().multiply(decryptedNonce).add(mapKeyAgreement);
			// The generator must be replaced before the next key pair is generated. Otherwise the
			// ephemeral key would use the original generator.
			cardAccess.getAgreementParameters().setGenerator(mappedGenerator);
			sendKey = cardAccess.getAgreementParameters().generateKeyPair(new SecureRandom());
			encodedSendKey = sendKey.getPublicKey().getEncoded();
		} catch (Exception e) {
			throw new StatusException("Could not perform key agreement during PACE: " + e.getMessage(), e);
		}
		
		// Build the data object to send to the card.
		byte[] sendData2 = new byte[encodedSendKey.length + 2];
		// Tag 0x83 carries the terminal's ephemeral public key on the mapped generator.
		sendData2[0] = (byte) 0x83;
		sendData2[1] = (byte) encodedSendKey.length;
		System.arraycopy(encodedSendKey, 0, sendData2, 2, encodedSendKey.length);

		// Send a third getGeneralAuthenticate command.
		GeneralAuthResponse cardMapKeyResp;
		try {
			cardMapKeyResp = NpaCard.sendGeneralAuthenticate(this, false, sendData2, 4);
		} catch (Exception e) {
			throw new StatusException("Could not send the ephemeral key to the card during PACE: " + e.getMessage(), e);
		}

		EcContentSigner cardPubKeyEncoded;
		try {
			cardPubKeyEncoded = new EcContentSigner(cardAccess.getAgreementParameters(), cardMapKeyResp.getEphemeralKey());
		} catch (Exception e) {
			throw new StatusException("Could not parse the card's ephemeral key during PACE: " + e.getMessage(), e);
		}

		// Derive session keys.
		byte[] sharedSecret;
		try {
			sharedSecret = cardAccess.getAgreementParameters().agreeSecret(sendKey.getPrivateKey(), cardPubKeyEncoded);
		} catch (Exception cr) {
			throw new StatusException("Could not perform last key agreement during PACE: " + cr.getMessage(), cr);
		}

		AesKey sessionEncKey;
		AesKey sessionMacKey;
		try {
			// Counter 1 gives the encryption key and counter 2 the MAC key. The password key uses
			// 3, so the three keys come from distinct hash inputs.
			sessionEncKey = deriveEncryptionKey(sharedSecret, null);
			sessionMacKey = deriveMacKey(sharedSecret, null);
		} catch (Exception e) {
			throw new StatusException("Secure messaging key derivation failed during PACE: " + e);
		}
		
		// Prepare the terminal's auth token from the card's public key.
		byte[] authToken, comparisonAuthToken;
		byte[] cardPubKeyData;
		CmacAuthenticator mac;
		try {
			mac = new CmacAuthenticator(sessionMacKey);
			cardPubKeyData = cardPubKeyEncoded.encodePublicKey(Asn1ObjectId.fromBytes(Asn1ObjectId.PACE_PROTOCOL), false /*public*/);
			comparisonAuthToken = cardPubKeyEncoded.getEncodedPoint();
		} catch (Exception cr) {
			throw new StatusException("Could not prepare the auth token during PACE: " + cr.getMessage(), cr);
		}
		// The terminal's token is the CMAC over the card's ephemeral public key, cut to 8 bytes.
		authToken = mac.computeMac(cardPubKeyData, 8);
		
		// Send the auth token to the card.
		byte[] sendData3 = new byte[authToken.length + 2];
		// Tag 0x85 carries the terminal's auth token.
		sendData3[0] = (byte) 0x85;
		sendData3[1] = (byte) authToken.length;
		System.arraycopy(authToken, 0, sendData3, 2, authToken.length);
		
		// Send a fourth getGeneralAuthenticate command.
		GeneralAuthResponse cardAuthResp;
		try {
			// The last step of the chain, so CLA is 0x00.
			cardAuthResp = NpaCard.sendGeneralAuthenticate(this, true, sendData3, 0x38);
		} catch (Exception e) {
			throw new StatusException("Could not send the auth token to the card during PACE: " + e.getMessage(), e);
		}
		
		// Prepare the auth token from the card and compare to received.
		byte[] cardAuthToken = cardAuthResp.getAuthToken();
		
		byte[] idicAuthRef = cardAuthResp.getCertificateReference();
		if (null != idicAuthRef) {
			Logger.logVerbose("Ignored auth ref from card " + new String(idicAuthRef));
		}
		
		byte[] custom = cardAuthResp.getPreviousCertificateReference();
		if (null != custom) {
			Logger.logVerbose("Ignored previous auth ref from card " + new String(custom));
		}
		
		byte[] ownPubKeyData;
		try {
			ownPubKeyData = sendKey.getPublicKey().encodePublicKey(Asn1ObjectId.fromBytes(Asn1ObjectId.PACE_PROTOCOL), false);
		} catch (Exception e) {
			throw new StatusException("Could not prepare the card's auth token comparison card during PACE: " + e.getMessage(), e);
		}
		// The card must return the same 8-byte CMAC computed over the terminal's own public key.
		// If the card's token is missing, Arrays.equals gives false and PACE fails.
		authToken = mac.computeMac(ownPubKeyData, 8);
		
		if (!Arrays.equals(authToken, cardAuthToken)) {
			throw new StatusException("Received wrong PACE auth token from the card.");
		}
		
		// The returned result also carries the encoded card key, the raw EF.CardAccess bytes, and
		// both references the card sent back.
		return new PaceResult(comparisonAuthToken, cardAccessAscii, sessionEncKey, sessionMacKey, idicAuthRef, custom);
	}
	
	
	/** Derive the session encryption key from the shared secret.
	 * 
	 * @param sharedSecret
	 * @param custom
	 * @throws CryptoException
	 */
	public static AesKey deriveEncryptionKey(byte[] sharedSecret, byte[] custom) throws CryptoException {

		// Counter 1 marks the encryption key. For example, a 32-byte secret hashes 36 bytes ending
		// in 00 00 00 01.
		byte[] keyData = deriveKeyBytes(sharedSecret, custom, 1);
		AesKey result = new AesKey(keyData);
		
		return result;
	}

	
	/** Derive the session authentication key from the shared secret.
	 * 
	 * @param sharedSecret
	 * @param custom
	 * @throws CryptoException
	 */
	public static AesKey deriveMacKey(byte[] sharedSecret, byte[] custom) throws CryptoException {

		// Counter 2 marks the MAC key. Apart from this counter, the input is the same as for the
		// encryption key.
		byte[] keyData = deriveKeyBytes(sharedSecret, custom, 2);
		AesKey result = new AesKey(keyData);

		return result;
	}


	/** Derive a PACE transport key from the password.
	 * 
	 * @param password
	 * @return Key to decrypt the nonce
	 */
	private static AesKey deriveKeyFromPassword(PaceCredential password) throws CryptoException {
		// The password bytes are hashed with counter 3 and no custom value.
		byte[] keyData = deriveKeyBytes(password.getValue(), (byte[]) null, 3);
		AesKey result = new AesKey(keyData);

		return result;
	}

	
	/** Derives 16 bytes of key material from a secret and an additional value.
	 * 
	 * @param sharedSecret Secret to derive from.
	 * @param custom Optional value appended to the secret.
	 * @param counter Counter value appended last.
	 * @return 16 bytes (128 bit) key material
	 */
	private static byte[] deriveKeyBytes(byte[] sharedSecret, byte[] custom, int counter) {
		
		// A null custom is allowed and adds no bytes. A null secret is rejected.
		if (null == sharedSecret) {
			throw new NullPointerException("The shared secret for key derivation is null.");
		}
		
		int secretLength = sharedSecret.length;
		int customLength = null == custom ? 0 : custom.length;
		
		// The input is laid out as secret, then custom, then a 4-byte big-endian counter. For
		// example, a 32-byte secret with no custom gives 36 bytes.
		byte[] dataToHash = new byte[secretLength + customLength + 4];
		System.arraycopy(sharedSecret, 0, dataToHash, 0, secretLength);
		if (null != custom) {
			System.arraycopy(custom, 0, dataToHash, secretLength, customLength);
		}
		// Only the lowest counter byte is written, and the other three stay zero. The counter must
		// therefore be in 0..255.
		dataToHash[dataToHash.length - 1] = (byte) counter; // 4 bytes long counter value
		
		Sha1Digest hashing = new Sha1Digest();
		hashing.update(dataToHash);
		byte[] hash = hashing.digest();
		
		// Draw the first 128 bits / 16 Bytes.
		byte[] keyBytes = new byte[16];
		// SHA-1 gives 20 bytes, and the first 16 are kept as an AES-128 key.
		System.arraycopy(hash, 0, keyBytes, 0, keyBytes.length);
		
		return keyBytes;
	}

	
	/** Read EF.CardAccess.
	 * 
	 * @return Content of the file
	 * @throws StatusException
	 */
	private final byte[] readCardAccess()
			throws StatusException {

		try {
			// Selects EF.CardAccess by file ID and reads its whole content. Any failure comes back
			// as a StatusException.
			byte[] fileContent = readFile(selectFile(0xc011c, (byte) 0x02, (byte) 0x04, false));

			return fileContent;
		} catch (Exception e) {
			throw new StatusException("Could not read EF.CardAccess: " + e.getMessage(), e);
		}
	}
	
	
	@Override
	public void resetSession() throws CardStatusException, StatusException {
		// Clearing both before the superclass reset means that no command after it is wrapped with
		// old session keys. The applet is also selected again before use.
		appletState = 0;
		setSecureMessaging((SecureMessagingApdu) null);
		super.resetSession();
	}

	
	@Override
	protected void resetCard() throws CardStatusException, StatusException {
		// A card reset drops the session and then unselects the applet.
		resetSession();
		unselectApplet();
	}

	
	/** Select the applet unless it is selected already.
	 * 
	 * @throws CardStatusException
	 * @throws StatusException
	 */
	private final void selectEidApplet()
			throws CardStatusException, StatusException {
		
		if (appletState != 1) {
			// SELECT by AID is 00 A4 04 0C, followed by Lc and the 10-byte AID, 15 bytes in total.
			byte[] selectCmd = new byte[5 + eidAppletId.length];
			selectCmd[0] = 0x00;
			selectCmd[1] = (byte) 0xa4;
			selectCmd[2] = 0x04;
			selectCmd[3] = 0x0c;
			selectCmd[4] = (byte) eidAppletId.length;
			System.arraycopy(eidAppletId, 0, selectCmd, 5, eidAppletId.length);
		
			// Select.
			byte[] status = transmit(selectCmd);
		
			// The last two response bytes are SW1 and SW2. A response shorter than 2 bytes fails
			// with an index error.
			if ((status[status.length - 2] != (byte) 0x90) || (status[status.length - 1] != 0x00)) {
				throw new CardStatusException((status[status.length - 2]), (status[status.length - 1]),
						MessageCatalog
						.format(13000069, HexUtil.toHex(eidAppletId))
				);
			}
		}

		// This is reached only when the applet was already selected or SELECT returned 90 00.
		appletState = 1;
	}

	
	/** Unselect the applet.
	 * 
	 * @throws CardStatusException
	 * @throws StatusException
	 */
	@Override
	protected void unselectApplet()
			throws CardStatusException, StatusException {

		// The superclass unselects first. The state is cleared only after that call returns
		// without an exception.
		super.unselectApplet();	

		appletState = 0;
	}


	/** Select the applet if needed.
	 *
	 */
	@Override
	protected void ensureSelected()
			throws StatusException, CardStatusException {

		selectEidApplet();
	}
	

	/** Sets the new desired password on the applet,
	 * transferring the new value within the command.
	 * 
	 * @param newPassword
	 * @throws CardStatusException
	 * @throws StatusException
	 */
	private final void resetRetryCounter(
			PaceCredential newPassword)
				throws CardStatusException, StatusException {

		Logger.logInfo("Setting a new " + newPassword.getName());
		
		byte[] pwdAscii = newPassword.getValue();
		int pwdLength = pwdAscii.length;
		// The command is 00 2C 02 with P2 set to the password reference, and the new value goes in
		// an extended-length body. For example, a 6-byte PIN gives Lc 00 00 06 and a 13-byte
		// command.
		byte[] resetCommand = new byte[7 + pwdLength];
		resetCommand[0] = 0x00;
		resetCommand[1] = 0x2C;
		resetCommand[2] = 0x02;
		resetCommand[3] = (byte) newPassword.getPasswordRef();
		resetCommand[4] = 0x00;
		resetCommand[5] = (byte) (pwdLength >> 8 & 0xff);
		resetCommand[6] = (byte) (pwdLength & 0xff);
		System.arraycopy(pwdAscii, 0, resetCommand, 7, pwdAscii.length);
		
		byte[] response = transmit(resetCommand);

		if ((response[response.length - 2] != (byte) 0x90) || (response[response.length - 1] != 0x00)) {
			throw new CardStatusException((response[response.length - 2]), (response[response.length - 1]),
					"Reset retry counter failed");
		}			
	}


	/** Sets a new desired password using secure PIN entry on the applet.
	 * 
	 * @param newPin
	 * @throws CardStatusException
	 * @throws StatusException
	 */
	private final void setNewPinSecure(
			PaceCredential newPin)
				throws CardStatusException, StatusException {
		
		Logger.logInfo("Setting a new " + newPin.getName() + " with secure PIN entry.");
		
		// Only the 4-byte header is built here. The new PIN is entered on the reader through
		// sendSecurePinCommand.
		byte[] setNewPinCmd = new byte[4];
		setNewPinCmd[0] = 0x00;
		setNewPinCmd[1] = 0x2C;
		setNewPinCmd[2] = 0x02;
		setNewPinCmd[3] = (byte) newPin.getPasswordRef();
				
		byte[] response = sendSecurePinCommand(setNewPinCmd, 6, (byte) 0x01, 8, 8, null);

		if ((response[response.length - 2] == (byte) 0x90) && (response[response.length - 1] == 0x00)) {
			// Done.
		}
		else if ((0x63 == response[response.length - 2]) && ((byte) 0xc0 == (byte) (response[response.length - 1] & 0xf0))) {
			// SW 63 Cx gives x tries left. For example, 63 C2 means 2 tries remain.
			int triesLeft = (response[response.length - 1] & 0x0f);
			throw new StatusException(603,
					MessageCatalog.format(13000017, triesLeft + ""), triesLeft );
		}
		else {
			// Some card error (e.g. wrong applet state).
			throw new CardStatusException((response[response.length - 2]), (response[response.length - 1]),
					MessageCatalog
					.getString(13000012));
		}			
	}


	@Override
	public byte[] signWithSalt(byte[] docs, byte[] docType, Digest hash, boolean rsaPss, byte[] albumingRnd)
			throws StatusException {

		throw new StatusException(
				MessageCatalog
				.getString(13000074));
	}

	
	@Override
	protected byte[] signWithKey(byte[] docType, byte[] hash, boolean rsaPss,
			AbstractCard.CommandMode mode, int iteration, boolean oiv)
					throws CardStatusException, StatusException {

		if (rsaPss) {
			// This card signs only with an ECC key, so PSS is rejected before any command reaches
			// the card.
			throw new StatusException("Cannot use RSA-PSS padding with an ECC key.");
		}

		return super.computeSignature(docType, -1, rsaPss, mode, iteration, oiv);
		
	}
	
	
	@Override
	public byte[] decrypt(byte[] encryptedKey) throws StatusException {

		throw new StatusException(
				MessageCatalog
				.getString(13000074));
	}

	
	@Override
	public byte[] getAuthCertificate() {
		
		Logger.logInfo("nPA never has an auth cert.");
		
		return null;
	}


	/** Not supported.
	 *
	 * @param challenge
	 * @throws StatusException
	 */
	@Override
	public void setSecret(byte[] challenge)
			throws StatusException {

		throw new StatusException(
				MessageCatalog
				.getString(13000074));
	}

	
	/** Not supported.
	 * 
	 * @param challenge
	 * @throws StatusException
	 */
	@Override
	public void changeSecret(byte[] challenge)
			throws StatusException {

		throw new StatusException(
				MessageCatalog
				.getString(13000074));
	}


	@Override
	public boolean isSecureMessagingEnabled() {
		
		return false;
	}

	
	@Override
	public boolean isAuthenticated() {

		return true;
	}

	@Override
	public byte[] encryptData(byte[] password) throws StatusException {

		throw new StatusException(
				MessageCatalog
				.getString(13000074));
	}


	/** Not supported.
	 * 
	 * @param fileId
	 * @param content
	 * @throws StatusException
	 */
	@Override
	public void writeFile(byte[] fileId, byte[] content) throws StatusException {

		throw new StatusException(
				MessageCatalog
				.getString(13000074));
	}

	@Override
	public void setNewPin(byte[] currentPwd, byte[] newPwd) throws StatusException {

		// ISO-8859-1 maps each byte to exactly one char, so the PIN bytes round-trip unchanged.
		// PACE with the current PIN must succeed before the new value is sent.
		performPace(null, new PinString(new String(currentPwd, StandardCharsets.ISO_8859_1)), null);
		
		PinString newPinString = new PinString(new String(newPwd, StandardCharsets.ISO_8859_1));
		
		try {
			resetRetryCounter(newPinString);
		} catch (Exception e) {
			throw new StatusException("Setting a new PIN failed: " + e.getMessage(), e);
		}
	}

	@Override
	public void resetPin() throws StatusException {

		// The PinString built from null is used both to run PACE and to set the new value by
		// secure PIN entry.
		performPace(null, new PinString(null), null);
		
		try {
			setNewPinSecure(new PinString(null));
		} catch (Exception e) {
			throw new StatusException("Setting a new PIN failed: " + e.getMessage(), e);
		}
	}


	/** Not supported.
	 * 
	 * @param currentPwd
	 * @param counterValue
	 * @throws StatusException
	 */
	@Override
	public void changePinWithPuk(byte[] currentPwd, byte[] counterValue) throws StatusException {

		throw new StatusException(
				MessageCatalog
				.getString(13000063));
	}

	@Override
	public void unblockPin() throws StatusException {

		throw new StatusException(
				MessageCatalog
				.getString(13000063));
	}

	@Override
	public boolean requiresPinSetup() {

		return false;
	}

	@Override
	public boolean isPinProtected() {

		return true;
	}

	@Override
	public boolean isChangeable() {

		return false;
	}

	@Override
	public String getSecretName() {

		return "PIN";
	}


	@Override
	public void changePin(byte[] currentPwd, byte[] newPwd) throws StatusException {

		setNewPin(currentPwd, newPwd);
	}

	
	@Override
	public void authenticate(byte[] iccKey, byte[] key2) throws StatusException {

		throw new StatusException(
				MessageCatalog
				.getString(13000074));
	}

	
	/** Verify the signature PIN using secure PIN entry.
	 * 
	 * @throws CardStatusException
	 * @throws StatusException
	 */
	@Override
	public void initialize() throws CardStatusException, StatusException {

		// signaturePin must be known before the card is selected or contacted.
		if (null == signaturePin) {
			throw new StatusException("ID of the signature PIN is unknown.");
		}
		

		// VERIFY must reach the eID applet, so it is selected first if needed.
		selectEidApplet();

		byte[] pinCmd = new byte[4];
		pinCmd[0] = 0x00;
		pinCmd[1] = 0x24;
		pinCmd[2] = 0x01;
		pinCmd[3] = signaturePin.getReference();
				
		byte[] response = sendSecurePinCommand(pinCmd, 6, (byte) 0x01, 8, 8, null);

		if ((response[response.length - 2] == (byte) 0x90) && (response[response.length - 1] == 0x00)) {
			// Done.
		}
		else if ((0x63 == response[response.length - 2]) && ((byte) 0xc0 == (byte) (response[response.length - 1] & 0xf0))) {
			// SW 63 Cx gives x tries left, the same as when a PIN is set.
			int triesLeft = (response[response.length - 1] & 0x0f);
			throw new StatusException(603,
					MessageCatalog.format(13000017, triesLeft + ""), triesLeft );
		}
		else {
			// Some card error (e.g. wrong applet state).
			throw new CardStatusException((response[response.length - 2]), (response[response.length - 1]),
					MessageCatalog
					.getString(13000012));
		}			

	}

	
	/** Set a new PIN using secure PIN entry.
	 * 
	 * @throws StatusException
	 */
	@Override
	public void terminate() throws StatusException {

		resetPin();
	}

	
	/** Send an MSE:SET command to the card.
	 * 
	 * @throws CardStatusException
	 * @throws StatusException
	 */
	public static void sendMseSet(SmartCard card,
			int cla, int p2,
			byte[] cryptoId, int cryptoAlbum, byte[] keyId, byte[] ephemeralKey, int custom,
			AuthenticationTerminalData terminalData, byte[] custom2)
					throws CardStatusException, StatusException {

		// When no keyId is given, this 1 is still counted toward the data length whenever
		// cryptoAlbum is positive.
		int keyIdLength = 1;
		if (null != keyId) keyIdLength = keyId.length;

		int terminalDataLength = 0;
		byte[] lvTerminalData = null;
		if (null != terminalData) {
			lvTerminalData = terminalData.getEncoded();
			terminalDataLength = lvTerminalData.length;
		}
		
		int ephemeralLength = 0;
		byte[] lvEphemeral = null;
		if (null != ephemeralKey) {
			ephemeralLength = 2 + ephemeralKey.length;
			lvEphemeral = new byte[ephemeralLength];
			lvEphemeral[0] = (byte) 0x91;
			lvEphemeral[1] = (byte) ephemeralKey.length;
			System.arraycopy(ephemeralKey, 0, lvEphemeral, 2, ephemeralKey.length);
		}

		int optionalDataLength = 0;
		if (null != custom2) {
			optionalDataLength = custom2.length;
		}

		// Each TLV element counts its tag, its length byte and its value. For example, a 10-byte
		// cryptoId plus cryptoAlbum 3 gives (2+10) + (2+1) = 15.
		int dataLength = (null == cryptoId ? 0 : (2 + cryptoId.length))
							+ (null == keyId && cryptoAlbum <= 0 ? 0 : (2 + keyIdLength))
							+ ephemeralLength + terminalDataLength + optionalDataLength
							+ (custom > 0 ? 3 : 0);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x00); // CLA
		baos.write(0x22); // INS
		// The parameter named cla is written as P1.
		baos.write(cla); // P1
		baos.write(p2); // P2
		// A zero byte followed by two length bytes forms an extended-length Lc.
		baos.write(0x00);
		baos.write((dataLength >> 8) & 0xff);
		baos.write(dataLength & 0xff);
		
		// The elements are written in a fixed order: 0x80, 0x83, 0x84, then raw custom2, the 0x91
		// ephemeral key, and finally the terminal data.
		if (null != cryptoId) {
			baos.write(0x80);
			baos.write(cryptoId.length);
			// OutputStream.write(byte[]) declares IOException, even though the array is written
			// into memory.
			try {
				baos.write(cryptoId);
			} catch (IOException e) {
				throw new StatusException("IOException from baos: " + e.getMessage(), e);
			}
		}
		
		if (cryptoAlbum > 0) {
			baos.write(0x83);
			baos.write(1);
			baos.write(cryptoAlbum);
		}
		
		if (null != keyId) {
			baos.write(0x83);
			baos.write(keyIdLength);
			baos.write(keyId, 0, keyIdLength);
		}
		
		if (custom > 0) {
			baos.write(0x84);
			baos.write(1);
			baos.write(custom);
		}
		
		if (optionalDataLength > 0) {
			baos.write(custom2, 0, optionalDataLength);
		}
		
		if (ephemeralLength > 0) {
			baos.write(lvEphemeral, 0, ephemeralLength);
		}
		
		if (terminalDataLength > 0) {
			baos.write(lvTerminalData, 0, terminalDataLength);
		}

		byte[] response = card.transmit(baos.toByteArray());
		
		if ((response[response.length - 2] != (byte) 0x90) || (response[response.length - 1] != 0x00)) {
			throw new CardStatusException((response[response.length - 2]), (response[response.length - 1]), "MSE failed.");
		}
		
		return;
	}


	/** Set the security environment for signing via MSE:SET.
	 */
	@Override
	protected void setSecurityEnvironment(int keyAblum, int keyId, boolean encode,
			AbstractCard.CommandMode mode, int custom)
					throws CardStatusException, StatusException {

		// P1 0x41 sets the environment for signing, with keyAblum as P2. No protocol, key ID or
		// ephemeral key is sent.
		sendMseSet(this, 0x41, keyAblum, null, -1,
				null, null, custom, null, null);
		
	}

	
	public static GeneralAuthResponse sendGeneralAuthenticate(SmartCard card,
			boolean last, byte[] data, int keyId) throws CardStatusException, StatusException, ParseException {
		
		// Make a dynamic authentication object.
		TlvBuilder tlvDynamicAuth = new TlvBuilder(0x7c, data);
		byte[] dynamicAuth = tlvDynamicAuth.getEncoded();
		int dynamicAuthLength = dynamicAuth.length;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Each step except the last is sent with chaining, so the card keeps the PACE exchange
		// open between them.
		baos.write(last ? 0x00 : 0x10); // CLA, with command chaining unless last
		baos.write(0x86); // INS
		baos.write(0x00); // P1
		baos.write(0x00); // P2
		baos.write(0x00);
		baos.write((dynamicAuthLength >> 8) & 0xff);
		baos.write(dynamicAuthLength & 0xff);
		baos.write(dynamicAuth, 0, dynamicAuthLength);
		// Le 7F FF is the two-byte form that follows an extended-length Lc.
		baos.write(0x7f); // Expected length of card response
		baos.write(0xff);

		byte[] response = card.transmit(baos.toByteArray());
		
		if ((response[response.length - 2] != (byte) 0x90) || (response[response.length - 1] != 0x00)) {
			throw new CardStatusException((response[response.length - 2]), (response[response.length - 1]), "GeneralAuthenticate failed.");
		}
		
		// The status word is removed, and keyId is passed on for GeneralAuthResponse to use when
		// parsing the rest.
		byte[] withoutSw = new byte[response.length - 2];
		System.arraycopy(response, 0, withoutSw, 0, response.length - 2);
		
		return new GeneralAuthResponse(withoutSw, keyId);
	}

	
	@Override
	public byte[] transmit(byte[] cmd) throws StatusException {

		return super.transmit(cmd);
	}
	
	@Override
	public String getCardName() {

		return "Personalausweis";
	}


	@Override
	public int getPinMinLength() {

		return 6;
	}

	@Override
	public int getPinMaxLength() {

		return 8;
	}

	@Override
	public int getSecretMinLength() {

		return 6;
	}
	
	@Override
	public int getSecretMaxLength() {

		return 8;
	}


	@Override
	public int getMinPinLength() {
		return pinMaxLength;
	}

	@Override
	public int getMaxPinLength() {
		return pinMaxLength;
	}

	@Override
	public int getMinPukLength() {
		return pinMaxLength;
	}

	@Override
	public int getMaxPukLength() {
		return pinMaxLength;
	}

	@Override
	public void setRetryCounter() throws StatusException {
		throw new StatusException(MessageCatalog.getString(13000074));
	}


	@Override
	public boolean usesSecurePinEntry() {
		
		CardReader2 reader = getReader();
		
		// A reader that is not PcscSmartCard never counts as having secure PIN entry.
		return (reader instanceof PcscSmartCard) && ((PcscSmartCard) reader).hasPaceGenericMapping();
	}

	

	@Override
	protected boolean supportsPinInput() {
		return true;
	}


	@Override
	protected boolean supportsSecureMessaging() {
		return true;
	}

	@Override
	public boolean isPinCached() {
		return false;
	}
}
