package seltato;

/**
 * A card with a PIN of its own for decryption, beside the signature PIN of its
 * {@link SigningSession}. Operations on the card declare card and status exceptions; the state
 * getters declare none.
 */
public interface DecryptionPinCard {

	/**
	 * Verifies the decryption PIN.
	 */
	void verifyDecryptionPin(byte[] pin) throws CardStatusException, StatusException;

	/**
	 * Verifies the decryption PIN entered in the given dialog (or on the PIN pad of the reader).
	 */
	void verifyPinWithDialog(PinProvider dialog) throws CardStatusException, StatusException;

	/**
	 * Tells whether the decryption PIN has been verified in this card session.
	 */
	boolean isDecryptionPinVerified() throws StatusException;

	/**
	 * Tells whether the decryption PIN is entered on the PIN pad of the reader.
	 */
	boolean usesSecureDecryptionPinEntry() throws StatusException;

	/**
	 * The name under which the decryption PIN is presented to the user.
	 */
	String getDecryptionPinLabel();

	/**
	 * The shortest decryption PIN the card accepts.
	 */
	int getDecryptionPinMinLength();

	/**
	 * The longest decryption PIN the card accepts.
	 */
	int getDecryptionPinMaxLength();

	/**
	 * Switches the decryption PIN on.
	 */
	void enable() throws CardStatusException, StatusException;

	/**
	 * Switches the decryption PIN off.
	 */
	void disable() throws CardStatusException, StatusException;

	/**
	 * Changes the decryption PIN.
	 */
	void changePin(byte[] oldPin, byte[] newPin) throws CardStatusException, StatusException;

	/**
	 * Sets a new decryption PIN after authenticating with the unblocking code.
	 */
	void authenticate(byte[] unblockingCode, byte[] newPin) throws CardStatusException, StatusException;

	/**
	 * Tells whether the decryption PIN is switched on.
	 */
	boolean isActive();

	boolean isBlocked();

	boolean isLocked();

	/**
	 * Gets the number of tries left for the decryption PIN.
	 */
	int getRetryCount();

	/**
	 * Gets the number of tries the decryption PIN allows.
	 */
	int getLimit();

	/**
	 * Gets the name of the decryption PIN's application on the card.
	 */
	String getPayload();
}
