/*
 * Reads a PDF encryption dictionary, checks a supplied password first as the owner password and
 * then as the user password, and derives the document key used to encrypt or decrypt object bytes.
 * The constructor runs readEncryptionDictionary once. That call fills the fields (O, U, OE, UE, R,
 * V, P, key length, crypt filter choice, AES flag and a random IV) which processBytes reads on
 * every later encryptData, decryptData or processData call. Revisions 2 to 4 hash a padded
 * password with O, P and the document ID, then derive a per-object key from the object number and
 * generation. Revisions 5 and 6 compare SHA-256 based hashes and unwrap a file key from OE or UE
 * with AES. The escaping helpers are static and use none of this state.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

/**
 * Security handler for encrypted PDF documents: verifies the owner or user password
 * and encrypts or decrypts object data with the computed key.
 */
public class PdfEncryption {

	/**
	 * O value as read from the dictionary; for revision 5 or 6 the code reads bytes 0–31 as the
	 * hash, 32–39 as the validation salt and 40–47 as the key salt.
	 */
	private byte[] ownerKey;		// O

	/**
	 * U value with the same layout as O for revision 5 or 6; for revisions 2–4 it is compared with
	 * the U value computed from a candidate password.
	 */
	private byte[] userKey;		// U

	/**
	 * OE value, read only for revision 5 or 6; decrypted into the file key when the owner password
	 * matches.
	 */
	private byte[] ownerEncryptedKey;

	/**
	 * UE value, read only for revision 5 or 6; decrypted into the file key when only the user
	 * password matches.
	 */
	private byte[] userEncryptedKey;

	/**
	 * P value as a signed 32-bit int; it enters the revision 2–4 key hash as four little-endian
	 * bytes.
	 */
	private int permissions;

	/**
	 * R value; it selects the verification and key algorithms, and values outside 2–6 end in a
	 * ParseException from checkUserPassword.
	 */
	private int revision;

	/**
	 * V value; defaults to 1 when absent, and only 4 or 5 make the crypt filter entries get read.
	 */
	private int version;

	/**
	 * Document ID bytes, required here; hashed into the revision 2–4 file key and into the
	 * revision 3/4 expected U value.
	 */
	private byte[] documentId;

	/**
	 * File key, null until a password matches; its length of 32 together with useAes selects the
	 * direct AES path in processBytes.
	 */
	private byte[] encryptionKey;

	/**
	 * Key length in bytes, from Length in bits divided by 8, e.g. 128 gives 16; it stays 5 when V
	 * is 1 or Length is absent.
	 */
	private int keyLength;

	/**
	 * EncryptMetadata flag; when false under revision 4 an extra constant is hashed into the key.
	 */
	private boolean encryptMetadata = true;

	/**
	 * True when the stream crypt filter's CFM name starts with "AES"; for V below 4 the handler
	 * name stays "V2", so this is false and RC4 is used.
	 */
	private boolean useAes;

	/**
	 * False only when no encryption dictionary was given, in which case processBytes returns every
	 * input unchanged.
	 */
	private boolean encrypted;

	/**
	 * CF dictionary, read only for V 4 or 5; also printed in AES error messages.
	 */
	private PdfDictionary cryptFilters;

	/**
	 * Crypt filter named by StrF, or the StdCF entry when that name has no entry in CF.
	 */
	private PdfDictionary stringCryptFilter;

	/**
	 * Crypt filter named by StmF, or the StdCF entry when that name has no entry in CF; its CFM
	 * decides AES or RC4.
	 */
	private PdfDictionary streamCryptFilter;

	private PdfName stringFilterName;

	private PdfName streamFilterName;

	/**
	 * Set when StmF is Identity; processBytes tests it on every call, whatever the isString
	 * argument is, and returns the input untouched.
	 */
	private boolean identityStreamFilter;

	/**
	 * Set when StrF is Identity; consulted only when the caller marks the data as a string.
	 */
	private boolean identityStringFilter;

	/**
	 * Fixed 32-byte padding that fills short passwords in padPassword and is encrypted or hashed
	 * in computeOwnerDecryptKey to build the expected U value.
	 */
	private static final byte[] passwordPadding = {
			(byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
			(byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
			(byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
			(byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A
	};

	/**
	 * Four bytes added to the per-object key hash only when AES is used on the revision 2–4 path.
	 */
	private static final byte[] saltBytes = {0x73, 0x41, 0x6C, 0x54};

	/* SHA algorithm names */
	private static final String[] hashAlgorithmNames = {
			"SHA256", "SHA384", "SHA512"
	};

	/**
	 * Random initialization vector used during encryption.
	 */
	private byte[] initVector;

	/**
	 * For random IV byte generation.
	 */
	private Random random = new SecureRandom();


	/**
	 * A null dictionary yields an instance that passes data through; a password matching neither O
	 * nor U throws PdfException with code 1000.
	 */
	public PdfEncryption(PdfDocument2 doc, PdfDictionary encryptDict, String password) throws ParseException, PdfException {
		readEncryptionDictionary(doc, encryptDict, password);
	}

	/**
	 * Read filters from encryption dictionary.
	 *
	 * @param encryptDict - encryption dictionary containing the "Filter" value
	 * @return list of filters to be used
	 */
	@NotNull
	public static List<PdfName> getFilters(PdfDictionary encryptDict) throws ParseException {
		// Returns an empty list when the dictionary has no Filter entry.
		List<PdfName> filters = new ArrayList<PdfName>();
		final PdfObject filter = encryptDict.getObject("Filter");
		if(filter != null) {
			if(filter instanceof PdfName) {
				filters.add((PdfName) filter);
			} else if(filter instanceof PdfArray) {
				PdfArray array = (PdfArray) filter;
				for(int i = 0; i < array.size(); i++) {
					// Each array element is cast to PdfName, so the list keeps the array order.
					filters.add((PdfName) array.get(i));
				}
			} else {
				throw new ParseException("Filter of PDF object is of type " + PdfBaseObject.format(filter), 0);
			}
		}
		Logger.logVerbose("Image data found using filter: " + filter);
		return filters;
	}

	/**
	 * Clears the key material and puts R, V and P back to -1 before a dictionary is read;
	 * encrypted becomes true because a dictionary is present.
	 */
	private final void reset() {
		encrypted = true;
		keyLength = 5;
		encryptionKey = null;
		ownerKey = null;
		userKey = null;
		ownerEncryptedKey = null;
		userEncryptedKey = null;
		permissions = -1;
		revision = -1;
		version = -1;
	}

	/**
	 * Reads the encryption dictionary and computes the encryption key
	 * from the given password.
	 */
	private final void readEncryptionDictionary(PdfDocument2 doc, PdfDictionary encryptionDictionary, String password) throws ParseException, PdfException {

		// No dictionary means the document is not encrypted; the key stays null, and processBytes
		// never reaches it because it returns early.
		if(encryptionDictionary == null) {
			encrypted = false;
			return;
		}

		reset();

		documentId = doc.getDocumentId();
		// The ID is checked for every revision, although only revisions 2–4 hash it into keys.
		if(documentId == null) throw new PdfException("Cannot parse PDF due to required document ID missing.");

		// Only a single name is accepted here, while getFilters also accepts an array.
		final PdfBaseObject filterObj = encryptionDictionary.get("Filter");
		if(!(filterObj instanceof PdfName)) {
			throw new ParseException("Cannot read encryption object. Filter name is not of type PDFName : " + filterObj + "'", 0);
		}

		encryptMetadata = true;
		// A missing entry keeps the default true.
		final PdfBoolean encryptMetaData = (PdfBoolean) encryptionDictionary.getObject("EncryptMetadata");
		if(encryptMetaData != null) {
			encryptMetadata = encryptMetaData.value;
		}

		// R and P are mandatory; both failures carry code 2000.
		if(!encryptionDictionary.containsKey("R")) throw new PdfException("R entry is missing in encryption dictionary.", 2000);
		if(!encryptionDictionary.containsKey("P")) throw new PdfException("P entry is missing in encryption dictionary.", 2000);

		/* read revision number of security handler */
		revision = ((PdfNumber) encryptionDictionary.get("R")).intValue();
		/* read permission entry */
		permissions = ((PdfNumber) encryptionDictionary.get("P")).intValue();

		version = 1;

		final PdfInteger messageLengthObj = (PdfInteger) encryptionDictionary.get("V");
		if(messageLengthObj != null) {
			version = messageLengthObj.intValue();
		}

		final PdfInteger keyLengthNumber = (PdfInteger) encryptionDictionary.get("Length");
		keyLength = 5;   // 5 bytes means 40 bit

		if(version == 4) {
			Logger.logVerbose("Using AESV2 - AES 128bit");
		} else if(version == 5) {
			Logger.logVerbose("Using AESV3 - AES 256bit " + (revision == 6 ? "Galois Counter Mode" : "Cipher Block Chain"));
		}
		// V 1 forces 40 bits whatever Length says; otherwise Length 128 gives 16 bytes and 256
		// gives 32, and a missing Length keeps 5.
		if(version == 1) {
			keyLength = 5;
		} else if(keyLengthNumber != null) {
			keyLength = keyLengthNumber.intValue() / 8;
		}

		// One random IV is drawn per document and reused by aesEncryptWithKey for every object
		// encrypted outside the revision 6 branch; that branch draws a fresh IV per call.
		initVector = new byte[16]; // 128bit
		random.nextBytes(initVector);

		// Stays "V2" unless a V 4/5 stream crypt filter supplies a CFM name, e.g. AESV2 or AESV3,
		// which turn AES on.
		String secureHandlerType = "V2";

		/*
        Bind crypt filter types for AESV variants
         */
		if(version == 4 || version == 5) {
			// StmF and StrF name entries inside CF; a name with no entry falls back to the StdCF
			// entry.
			cryptFilters = (PdfDictionary) encryptionDictionary.getObject("CF");
			Logger.logInfo("Using CryptFilter: " + cryptFilters.toString());

			streamFilterName = (PdfName) encryptionDictionary.get("StmF");
			stringFilterName = (PdfName) encryptionDictionary.get("StrF");
			stringCryptFilter = (PdfDictionary) cryptFilters.getObject(stringFilterName.getName());
			if(stringCryptFilter == null) {
				stringCryptFilter = (PdfDictionary) cryptFilters.getObject("StdCF");
			}
			streamCryptFilter = (PdfDictionary) cryptFilters.getObject(streamFilterName.getName());
			if(streamCryptFilter == null) {
				streamCryptFilter = (PdfDictionary) cryptFilters.getObject("StdCF");
			}
			// The stream filter's CFM alone decides the algorithm, and that choice is then applied
			// to strings as well as streams.
			if(streamCryptFilter != null) {
				secureHandlerType = ((PdfName) streamCryptFilter.get("CFM")).getName();
			}

			identityStreamFilter = streamFilterName.isName("Identity");
			identityStringFilter = stringFilterName.isName("Identity");
		}

		useAes = secureHandlerType.startsWith("AES");

		Logger.logInfo("Using encryption algorithm version " + version + " " + (secureHandlerType.startsWith("AES") ? "AES" : "RC4") + " '" +
				secureHandlerType + "' in revision " + revision + " and P " + permissions + " with key length of " + keyLength + " bytes.");

		Logger.logInfo("Permissions for document: " + Integer.toBinaryString(permissions));

		// O may be a literal or a hex string; both yield raw bytes.
		final PdfBaseObject ownerKeyObj = encryptionDictionary.get("O");
		if(ownerKeyObj instanceof PdfString) {
			ownerKey = ((PdfString) ownerKeyObj).getBytes();
		} else if(ownerKeyObj instanceof PdfHexString) {
			ownerKey = ((PdfByteString) ownerKeyObj).getBytes();
		} else {
			throw new PdfException("Unknown object for O: " + PdfBaseObject.format(ownerKeyObj), 2000);
		}

		final PdfBaseObject userKeyObj = encryptionDictionary.get("U");
		if(userKeyObj instanceof PdfString) {
			userKey = ((PdfString) userKeyObj).getBytes();
		} else if(userKeyObj instanceof PdfHexString) {
			userKey = ((PdfByteString) userKeyObj).getBytes();
		} else {
			throw new PdfException("Unknown object for O: " + PdfBaseObject.format(userKeyObj), 2000);
		}

		/* which charset to use, ISO-8859-1 or UTF-8 */
		Charset passwordEncodingCharset = StandardCharsets.ISO_8859_1;

		// Revisions 5 and 6 encode the password as UTF-8, and O and U are run through
		// toFixedLength with 48 before the fixed offsets up to 47 are read from them.
		if(revision == 5 || revision == 6) {
			passwordEncodingCharset = StandardCharsets.UTF_8;
			try {
				ownerKey = ByteUtils.toFixedLength(ownerKey, 48, false);
			} catch(IOException e) {
				throw new ParseException("Cannot get fixed length array of O object: " + e.getMessage(), 0);
			}
			try {
				userKey = ByteUtils.toFixedLength(userKey, 48, false);
			} catch(IOException e) {
				throw new ParseException("Cannot get fixed length array of O object: " + e.getMessage(), 0);
			}

			// OE and UE are mandatory for these revisions because computeEncryptionKey decrypts
			// one of them into the file key.
			final PdfBaseObject ownerEncObj = encryptionDictionary.get("OE");
			if(ownerEncObj instanceof PdfString) {
				ownerEncryptedKey = ((PdfString) ownerEncObj).getBytes();
			} else if(ownerEncObj instanceof PdfHexString) {
				ownerEncryptedKey = ((PdfByteString) ownerEncObj).getBytes();
			} else {
				throw new ParseException("Unknown object for OE: " + PdfBaseObject.format(ownerKeyObj), 0);
			}
			final PdfBaseObject userEncObj = encryptionDictionary.get("UE");
			if(userEncObj instanceof PdfString) {
				userEncryptedKey = ((PdfString) userEncObj).getBytes();
			} else if(userEncObj instanceof PdfHexString) {
				userEncryptedKey = ((PdfByteString) userEncObj).getBytes();
			} else {
				throw new ParseException("Unknown object for UE: " + PdfBaseObject.format(ownerKeyObj), 0);
			}

		}


		/* check owner password first, then check user password */
		byte[] passwordBytes = new byte[0];
		// A null or empty password stays zero bytes; for revisions 2–4 padPassword then turns it
		// into the full padding.
		if(!StringUtils.isEmpty(password)) {
			passwordBytes = password.getBytes(passwordEncodingCharset);
		}

		if(revision == 6 && StringUtils.isBlank(password)) {

		}

		/* Check the owner password and if this fails check with user password. Generate key for decryption from the password */
		try {
			// The owner password is tried first. For revisions 5 and 6 the raw bytes are passed
			// on, because computeEncryptionKey hashes them with O's key salt and U. For revisions
			// 2–4 the owner password decrypts O into the user password, and the key is computed
			// from that.
			if(checkOwnerPassword(revision, ownerKey, userKey, passwordBytes, permissions, keyLength, encryptMetadata)) {
				Logger.logVerbose("Found owner password in PDF objects");
				final byte[] decryptKey;
				if(revision == 5 || revision == 6) {
					decryptKey = passwordBytes.clone();
				} else {
					decryptKey = computeOwnerKey(passwordBytes, ownerKey, revision, keyLength);
				}
				encryptionKey = computeEncryptionKey(
						decryptKey, ownerKey, userKey, ownerEncryptedKey, userEncryptedKey, revision, permissions, keyLength, encryptMetadata, true);

			} else if(checkUserPassword(revision, ownerKey, userKey, passwordBytes, permissions, keyLength, encryptMetadata)) {
				Logger.logVerbose("Found user password in PDF objects");
				encryptionKey = computeEncryptionKey(
						passwordBytes, ownerKey, userKey, ownerEncryptedKey, userEncryptedKey, revision, permissions, keyLength, encryptMetadata, false);
			}
		} catch(ParseException e) {
			throw e;
		} catch(Exception ex) {
			Logger.logException(ex, "Cannot verify encryption key nor user or owner password");
			throw new ParseException("Cannot verify encryption key nor user or owner password: " + ex.getMessage(), 2);
		}

		// Reached when neither password check succeeded.
		if(encryptionKey == null) {
			throw new PdfException("Cannot decrypt PDF document: the password is incorrect or user password is missing", 1000);
		}

		if(revision == 6) {
		}

		if(revision == 5) {
		}
	}

	public boolean isEncryptMetadata() {
		return encryptMetadata;
	}

	/**
	 * Decrypts the data of the given object.
	 */
	public final byte[] decryptData(final byte[] input, int objectNumber, int objectGeneration) throws ParseException, EncryptionException, ParseException2 {
		// Always handled as stream data, because isString is passed as false.
		return processBytes(input, objectNumber, objectGeneration, false, false);
	}

	/**
	 * Wrapper for decryption.
	 */
	public final byte[] processData(final byte[] input, int objectNumber, int objectGeneration, boolean isString) throws ParseException, EncryptionException, ParseException2 {
		// Decrypts only; isString lets an Identity string filter return the input unchanged.
		return processBytes(input, objectNumber, objectGeneration, isString, false);
	}

	/**
	 * Process bytes streams.
	 */
	private final byte[] processBytes(final byte[] input, int objectNumber, int objectGeneration, boolean isString, boolean encrypt) throws ParseException, EncryptionException, ParseException2 {
		// The early returns come before any use of encryptionKey, so unencrypted documents, null
		// input and Identity filters never touch the key.
		if(!encrypted) {
			return input;
		}
		if(input == null) {
			return input;
		}

		if(isString && identityStringFilter) {
			return input;
		}
		if(identityStreamFilter) {
			return input;
		}

		byte[] decryptedKey;

		// Direct AES with the file key when that key is 32 bytes; shorter AES keys go through
		// per-object derivation below.
		if(useAes && encryptionKey.length == 32) {

			try {
				// Revision 6 uses JCE AES-CBC with PKCS5 padding and a 16-byte IV stored in front
				// of the data, e.g. a 48-byte input has a 16-byte IV and 32 cipher bytes, which
				// decrypt to at most 31 bytes.
				if(revision == 6) {
					Cipher encryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					SecretKeySpec key = new SecretKeySpec(encryptionKey, "AES");
					ByteArrayOutputStream resultArray = new ByteArrayOutputStream();
					int initOffset = 0;
					int length = input.length;
					if(encrypt) {
						byte[] initVector = new byte[16];  // 128bit
						random.nextBytes(initVector);
						resultArray.write(initVector);
						IvParameterSpec params = new IvParameterSpec(initVector);
						encryptionCipher.init(Cipher.ENCRYPT_MODE, key, params);
					} else {
						byte[] initVector = new byte[16];
						// The input must be longer than the IV; data of exactly 16 bytes holds an
						// IV but no cipher block.
						if(input.length <= initVector.length) {
							throw new ParseException2("Init vector is missing in data to be decrypted.");
						}
						System.arraycopy(input, 0, initVector, 0, initVector.length);
						initOffset = initVector.length;
						length -= initOffset;
						IvParameterSpec params = new IvParameterSpec(initVector);
						encryptionCipher.init(Cipher.DECRYPT_MODE, key, params);
					}
					ByteArrayInputStream bains = new ByteArrayInputStream(input, initOffset, length);
					CipherInputStream cipherInputStream = new CipherInputStream(bains, encryptionCipher);
					// Data is pulled through the CipherInputStream, which applies the final block
					// and removes the padding at the end of the stream.
					StreamUtils.copy(cipherInputStream, resultArray);
					cipherInputStream.close();
					return resultArray.toByteArray();
				} else {
					// Any other 32-byte AES key uses the shared per-document IV when encrypting;
					// decryption hands the whole input to CbcDecryptOutputStream, and no IV is
					// passed to it here.
					if(encrypt) {
						return aesEncryptWithKey(encryptionKey, initVector, input);
					} else {
						return encryptWithCipher(encryptionKey, true, input);
					}
				}
			} catch(Exception ex) {
				// Failures are wrapped as EncryptionException when encrypting and as
				// ParseException2 when decrypting.
				if(encrypt) {
					throw new EncryptionException("Cannot encrypt PDF document using AES256 (" + cryptFilters + "): " + ex.getMessage(), ex);
				} else {
					throw new ParseException2("Cannot decrypt PDF document using AES256 (" + cryptFilters + "): " + ex.getMessage(), ex);
				}
			}
		} else {

			// Either value may be -1; the code still goes on, and -1 contributes 0xff bytes to the
			// key.
			boolean bEncryptementInfoGiven = (objectNumber > -1 && objectGeneration > -1);
			if(!bEncryptementInfoGiven) {
				Logger.logWarning("Try to encrypt/decrypt data with no obejct number and object generation.");
			}

			// Local length of the file key, which shadows the field of the same name.
			final int keyLength = encryptionKey.length;
			// File key, then the object number as three low-order-first bytes and the generation
			// as two, e.g. a 5-byte key with object 10, generation 0 gets 0A 00 00 00 00, 10 bytes
			// in all.
			byte[] newkey = new byte[keyLength + 5];
			System.arraycopy(encryptionKey, 0, newkey, 0, keyLength);

			newkey[keyLength] = (byte) (objectNumber & 0xff);
			newkey[keyLength + 1] = (byte) (objectNumber >> 8 & 0xff);
			newkey[keyLength + 2] = (byte) (objectNumber >> 16 & 0xff);
			newkey[keyLength + 3] = (byte) (objectGeneration & 0xff);
			newkey[keyLength + 4] = (byte) (objectGeneration >> 8 & 0xff);

			Digest2 digester = new Digest2();
			digester.update(newkey);

			/* AES handling - add salt */
			if(useAes) {
				digester.update(saltBytes);
			}

			byte[] digestValue = digester.digest();

			// The per-object key is the first min(n + 5, 16) digest bytes: 10 bytes for a 40-bit
			// key, and 16 for a 128-bit key whose 21 input bytes are capped.
			decryptedKey = new byte[Math.min(newkey.length, 16)];
			System.arraycopy(digestValue, 0, decryptedKey, 0, decryptedKey.length);

			// AES-128 per-object path: encryption uses the shared IV, and decryption goes through
			// CbcDecryptOutputStream.
			if(useAes) {
				if(encrypt) {
					try {
						return aesEncryptWithKey(decryptedKey, initVector, input);
					} catch(Exception ex) {
						throw new ParseException2("Cannot encrypt stream data using AES128 (" + cryptFilters + ')', ex);
					}
				} else {
					try {
						return encryptWithCipher(decryptedKey, true, input);
					} catch(Exception ex) {
						throw new ParseException2("Cannot decrypt stream data using AES128 (" + cryptFilters + ')', ex);
					}
				}
			} else {
				// RC4 is symmetric, so the same call both encrypts and decrypts.
				final Rc4Cipher cryp = new Rc4Cipher(decryptedKey);
				return cryp.process(input);
			}
		}
	}

	/**
	 * Encrypt a given data stream using the currently used key.
	 */
	public final byte[] encryptData(final byte[] input, int objectNumber, int objectsGeneration, boolean stringOrText) throws ParseException, EncryptionException, ParseException2 {
		// Same path as decryption with the encrypt flag set; stringOrText lets an Identity string
		// filter return the input unchanged.
		return processBytes(input, objectNumber, objectsGeneration, stringOrText, true);
	}

	/**
	 * Escape special characters of a string.
	 */
	public static String escapeString(String strVal) {
		// Null or empty input is returned as is; other text is escaped as UTF-8 bytes and decoded
		// back.
		if(!StringUtils.isEmpty(strVal)) {
			byte[] convertedBytes = strVal.getBytes(StandardCharsets.UTF_8);
			byte[] escapedChars = escapeBytes(convertedBytes, true);
			return new String(escapedChars, StandardCharsets.UTF_8);
		}
		return strVal;
	}

	/**
	 * Escape a string by replacing particular characters by escaping.
	 *
	 * @param escapeBracketsParens whether parentheses are escaped too
	 */
	public static final byte[] escapeBytes(final byte[] byteVals, boolean escapeBracketsParens) {
		// A backslash gets a backslash prefix, and so do parentheses when the flag is set;
		// newline, CR, tab, backspace and form feed become a backslash and a letter. E.g. a ( b
		// newline gives a \( b \n. Multi-byte UTF-8 bytes are negative, so they never match any of
		// these cases.
		ByteArrayOutputStream out = new ByteArrayOutputStream(byteVals.length);
		for(byte c : byteVals) {
			if(c == ')' && escapeBracketsParens) {
				out.write('\\');
			} else if(c == '(' && escapeBracketsParens) {
				out.write('\\');
			} else if(c == '\\') {
				out.write('\\');
			}
			switch(c) {
				case '\n':
					out.write('\\');
					out.write('n');
					break;
				case '\r':
					out.write('\\');
					out.write('r');
					break;
				case '\t':
					out.write('\\');
					out.write('t');
					break;
				case '\b':
					out.write('\\');
					out.write('b');
					break;
				case '\f':
					out.write('\\');
					out.write('f');
					break;
				default:
					out.write(c);
					break;
			}
		}
		return out.toByteArray();
	}


	/**
	 * Check owner password of a given PDF.
	 *
	 * @param revision          security handler revision
	 * @param ownerKey          owner key bytes
	 * @param userKey           user key bytes
	 */
	private final boolean checkOwnerPassword(
			int revision, byte[] ownerKey, byte[] userKey, byte[] passwordBytes, int permissions, int keyLength, boolean encryptMetadata) throws ParseException, IOException {

		// O's first 32 bytes are compared with a hash of the password (capped at 127 bytes), O's
		// validation salt and the 48-byte U. Revision 5 uses a single SHA-256, revision 6 the
		// iterated hash.
		if(revision == 5 || revision == 6) {

			byte[] passBytes = ByteUtils.truncate(passwordBytes, 127);

			byte[] owner = new byte[32];
			System.arraycopy(ownerKey, 0, owner, 0, 32);

			byte[] ownerValidationSalt = new byte[8]; // ownerValidatonSalt (8 bytes)
			System.arraycopy(ownerKey, 32, ownerValidationSalt, 0, 8);

			byte[] owner2;

			if(revision == 5) {
				owner2 = computeHash(passBytes, ownerValidationSalt, userKey);
			} else {
				owner2 = computeUserValidation(passBytes, ownerValidationSalt, userKey);
			}

			return Arrays.equals(owner2, owner);
		} else {
			// Decrypting O with the password-derived key gives a candidate user password; the
			// owner password is correct exactly when that candidate passes the user check.
			byte[] userPassword = computeOwnerKey(passwordBytes, ownerKey, revision, keyLength);
			return checkUserPassword(revision, ownerKey, userKey, userPassword, permissions, keyLength, encryptMetadata);
		}
	}

	/**
	 * Decrypt the owner key with the key computed from the password.
	 *
	 * @param passwordBytes password bytes
	 * @param ownerKeyBytes owner key bytes
	 * @param revision      security handler revision
	 * @param keyLength     key length in bytes
	 */
	private static byte[] computeOwnerKey(byte[] passwordBytes, byte[] ownerKeyBytes, int revision, int keyLength) throws ParseException {
		final byte[] key = computeKey(passwordBytes, revision, keyLength);

		// Revision 2 needs one RC4 pass with the key.
		if(revision == 2) {
			final Rc4Cipher cryp = new Rc4Cipher(key);
			return cryp.process(ownerKeyBytes);
		} else if(revision == 3 || revision == 4) {
			byte userPad[] = new byte[ownerKeyBytes.length];
			System.arraycopy(ownerKeyBytes, 0, userPad, 0, ownerKeyBytes.length);
			byte iterationKey[] = new byte[key.length];
			for(int i = 19; i >= 0; i--) {
				System.arraycopy(key, 0, iterationKey, 0, key.length);
				for(int j = 0; j < keyLength; ++j) {
					iterationKey[j] ^= i;
				}
				Rc4Cipher cipher = new Rc4Cipher(iterationKey);
				userPad = cipher.process(userPad);
			}
			return userPad;
		} else {
			// Other revisions yield an empty array, which later fails the user check.
			return new byte[0];
		}
	}

	/**
	 * Encrypt the given bytes using AES.
	 */
	private static byte[] aesEncryptWithKey(byte[] encryptionKey, byte[] initVector, byte[]... byteSet) throws IOException, CryptoException {
		// Every array is written in turn into one encrypting stream, and closing it emits the
		// final block.
		AesKey key = new AesKey(encryptionKey);
		ByteArrayOutputStream out = new ByteArrayOutputStream(16);
		CipherEncryptStream dcf = new CipherEncryptStream(out, key, initVector, true, false);
		for(byte[] bs : byteSet) {
			dcf.write(bs);
		}
		dcf.close();
		return out.toByteArray();
	}

	/**
	 * Run the given bytes through an AES decrypting stream.
	 *
	 * @param close whether the stream is closed or only finished
	 */
	private static byte[] encryptWithCipher(byte[] encryptionKey, boolean close, byte[]... byteSet) throws IOException, CryptoException {
		// Despite its name this decrypts, writing every array into a CBC decrypting stream before
		// close or finish ends it.
		AesKey key = new AesKey(encryptionKey);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CbcDecryptOutputStream dcf = new CbcDecryptOutputStream(out, key, false, false);
		for(byte[] bs : byteSet) {
			dcf.write(bs);
		}
		if(close) {
			dcf.close();
		} else {
			dcf.finish();
		}
		return out.toByteArray();
	}

	/**
	 * Compute the encryption key of a given password.
	 */
	private static byte[] computeKey(byte[] originalPassword, int revision, int keyLength) throws ParseException {
		// The password is padded to 32 bytes and hashed; revisions 3 and 4 rehash the first
		// keyLength bytes 50 times; the result is the first keyLength bytes, e.g. 16 for a 128-bit
		// key.
		byte[] paddingBytes = padPassword(originalPassword);

		/* compute digest from password and padding entry */
		final Digest2 digest = new Digest2();
		byte[] interimKey = digest.computeDigest(paddingBytes);

		try {
			if((revision == 3 || revision == 4)) {
				for(int i = 0; i < 50; i++) {
					Digest2 digest2 = new Digest2();
					digest2.update(interimKey, 0, keyLength);
					interimKey = digest2.digest();
				}
			}
		} catch(Exception e) {
			Logger.logException(e);
			throw new ParseException("error during encryption key gerenation: " + e.getMessage(), 1);
		}
		byte[] key = new byte[keyLength];
		System.arraycopy(interimKey, 0, key, 0, keyLength);
		return key;
	}


	/**
	 * SHA-256 over input, then salt, then U when present; it gives the 32-byte value that the
	 * revision 5 checks compare.
	 */
	private static byte[] computeHash(byte[] input, byte[] datas, byte[] userKey) {
		final Sha256Digest digest = new Sha256Digest();
		digest.update(input);
		digest.update(datas);
		if(userKey != null) {
			digest.update(userKey);
		}
		return digest.digest();
	}


	/**
	 * Revision 6 hash of the password, the salt and the U value.
	 */
	private static byte[] computeUserValidation(byte[] passBytes, byte[] userValidationSalt, byte[] ukey) throws ParseException, IOException {
		// U is optional. A longer U is cut to its first 48 bytes, exactly 48 is copied, and fewer
		// than 48 throws.
		byte[] uKeyBytes = new byte[0];

		if(ukey == null) {
			uKeyBytes = new byte[0];
		} else if(ukey.length >= 48) {
			if(ukey.length > 48) {
				uKeyBytes = ByteUtils.firstBytes(ukey, 48);
			} else {
				uKeyBytes = ukey.clone();
			}
		} else throw new ParseException("Cannot read encryption object. U has wrong length of " + ukey.length + ". Must be 48byte or less.", 12);

		final byte[] hashBytes = ByteUtils.truncate(passBytes, 127);
		// Initial hash input is password (capped at 127 bytes), then salt, then U.
		final byte[] result = ByteUtils.concat(ByteUtils.concat(hashBytes, userValidationSalt), uKeyBytes);
		try {
			return computeHashR6(result, hashBytes, uKeyBytes);
		} catch(ParseException | IOException | CryptoException e) {
			throw new ParseException(e.getMessage(), -1000);
		}
	}


	/**
	 * 256-hash algorithm revison 6 .
	 */
	private static byte[] computeHashR6(byte[] hashInput, byte[] data, byte[] userKey) throws IOException, CryptoException, CertificateException2 {
		// Iterated revision 6 hash. Each round builds K1 from 64 copies of password, current hash
		// and U, encrypts it with AES-128-CBC using the hash's first 16 bytes as key and the next
		// 16 as IV, then hashes the result with SHA-256, 384 or 512. At least 64 rounds run, then
		// more while the last encrypted byte exceeds the round index minus 32.
		final Sha256Digest digest = new Sha256Digest();
		byte[] result;

		digest.update(hashInput);
		result = digest.digest();
		byte[] key = null;

		final int aesKeyLength = 16;
		final int k_len = 32;
		final byte[] k = new byte[k_len];

		/* repeat digests */
		for(int i = 0; i < 64 || (key[key.length - 1] & 0xff) > i - 32; i++) {

			byte[] passwordK1;
			if(userKey == null || userKey.length < 48) {
				// K1 is always a multiple of 64 bytes, so AES without padding accepts it, e.g. a
				// 5-byte password, a 32-byte hash and no U give 64 × 37 = 2368 bytes.
				passwordK1 = new byte[64 * (data.length + result.length)];
			} else {
				passwordK1 = new byte[64 * (data.length + result.length + 48)];
			}

			/* fill 64 times */
			int acc = 0;
			for(int x = 0; x < 64; x++) {
				System.arraycopy(data, 0, passwordK1, acc, data.length);
				acc += data.length;
				System.arraycopy(result, 0, passwordK1, acc, result.length);
				acc += result.length;
				if(userKey != null && userKey.length >= 48) {
					System.arraycopy(userKey, 0, passwordK1, acc, 48);
					acc += 48;
				}
			}

			// Only the first 32 bytes of the current hash are used, although SHA-384 and SHA-512
			// rounds produce longer hashes.
			System.arraycopy(result, 0, k, 0, k_len);

			/* create AES instance */
			final byte[] key_bytes = new byte[aesKeyLength];
			System.arraycopy(k, 0, key_bytes, 0, aesKeyLength);
			final byte[] iv_bytes = new byte[aesKeyLength];
			System.arraycopy(k, aesKeyLength, iv_bytes, 0, aesKeyLength);


			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				SecretKeySpec byteused = new SecretKeySpec(key_bytes, "AES");
				IvParameterSpec iv = new IvParameterSpec(iv_bytes);
				cipher.init(Cipher.ENCRYPT_MODE, byteused, iv);
				key = cipher.doFinal(passwordK1);
			} catch(Exception ex) {
				Logger.logException(ex);
				// When the JCE cipher fails, the same encryption is done with the library's own
				// AES stream.
				key = aesEncryptWithKey(key_bytes, iv_bytes, passwordK1);
			}

			/* divide MOD 3, keeping just 16 bytes */
			final byte[] e_mod_3 = new byte[16];
			System.arraycopy(key, 0, e_mod_3, 0, e_mod_3.length);

			/* create big integer from the first 16 bytes */
			BigInteger input = new BigInteger(1, e_mod_3);
			// The first 16 encrypted bytes, read as an unsigned big-endian number, taken mod 3
			// index the name table: 0 for SHA256, 1 for SHA384, 2 for SHA512.
			int mod = input.mod(new BigInteger("3")).intValue();
			/* select the appropriate hashing algorithm */
			/* compute digest value */
			Digest digest2 = DigestFactory.getInstance(hashAlgorithmNames[mod]);
			digest2.update(key);
			result = digest2.digest();
		}

		/* resize result */
		result = ByteUtils.truncate(result, 32);
		return result;
	}


	/**
	 * Check the user password for a PDF file.
	 */
	private final boolean checkUserPassword(
			int revision, byte[] ownerKey, byte[] userKey, byte[] passwordBytes, int permissions, int keyLength, boolean encryptMetadata) throws ParseException, IOException {
		switch(revision) {
			case 2:
			case 3:
			case 4: {
				// Builds the U value that this password would produce.
				byte userKey2[] = computeOwnerDecryptKey(passwordBytes, revision, ownerKey, permissions, keyLength, encryptMetadata);

				// Revision 2 compares all bytes; revisions 3 and 4 compare only the first 16,
				// because the computed value fills bytes 16–31 with padding.
				if(revision == 2) {
					return Arrays.equals(userKey, userKey2);
				} else {
					byte[] trimmedUserKey = Arrays.copyOf(userKey, 16);
					byte[] trimmedUserKey2 = Arrays.copyOf(userKey2, 16);
					return Arrays.equals(trimmedUserKey, trimmedUserKey2);
				}
			}
			case 5:
			case 6: {
				// Same as the owner check but with U's own salt and no U appended to the hash
				// input.
				byte[] passBytes = ByteUtils.truncate(passwordBytes, 127);

				byte[] user = new byte[32];
				System.arraycopy(userKey, 0, user, 0, 32);
				byte[] userValidationSalt = new byte[8]; // user validation salt (8 bytes)
				System.arraycopy(userKey, 32, userValidationSalt, 0, 8);
				byte[] user2;
				if(revision == 5) {
					user2 = computeHash(passBytes, userValidationSalt, null);
				} else {
					user2 = computeUserValidation(passBytes, userValidationSalt, null);
				}

				return Arrays.equals(user2, user);

			}
		}
		// Also reached from checkOwnerPassword for revisions outside 2–6, because that method
		// falls through to this check.
		throw new ParseException("Unknown revision R " + revision, 0);
	}

	/**
	 * Compute the user key (U value) for the given password.
	 */
	private final byte[] computeOwnerDecryptKey(byte[] passwordBytes, int revision, byte[] ownerKeyBytes, int permissions, int keyLength, boolean encryptMetadata) throws ParseException, IOException {
		// ownerPwd is true here, but for revisions 2–4 that flag is not read; only O, P, the ID
		// and the password enter the key.
		final byte[] key = computeEncryptionKey(
				passwordBytes, ownerKeyBytes, null, null, null, revision, permissions, keyLength, encryptMetadata, true);
		if(revision == 2) {
			final Rc4Cipher cryp = new Rc4Cipher(key);
			return cryp.process(passwordPadding);
		} else if(revision == 3 || revision == 4) {
			// Revisions 3 and 4 hash padding and document ID, run 20 RC4 passes with the counter
			// rising from 0 to 19, and return those 16 bytes followed by the first 16 padding
			// bytes.
			Digest2 dig = new Digest2();
			dig.update(passwordPadding);
			dig.update(documentId);
			byte[] digest = dig.digest();
			byte[] iterationKey = new byte[keyLength];
			for(int i = 0; i < 20; ++i) {
				System.arraycopy(key, 0, iterationKey, 0, keyLength);
				for(int j = 0; j < keyLength; ++j) {
					iterationKey[j] ^= i;
				}
				Rc4Cipher cipher = new Rc4Cipher(iterationKey);
				digest = cipher.process(digest);
			}
			byte[] outk = new byte[32]; // max length
			System.arraycopy(digest, 0, outk, 0, 16);
			System.arraycopy(passwordPadding, 0, outk, 16, 16);
			return outk;
		} else {
			return new byte[0];
		}
	}

	/**
	 * According to the PDF reference, add FIXED values to the end of the new defined password
	 * to work out the encryption key.
	 * <p>
	 * The returning array has 32 elements.
	 * <p>
	 */
	private static byte[] padPassword(final byte[] encodedPassword) {

		// The first up to 32 password bytes are followed by the start of the padding, e.g. a
		// 5-byte password gets 27 padding bytes, a 40-byte password is cut to 32, and an empty one
		// becomes the whole padding.
		final byte[] pass = passwordPadding;
		final byte[] paddedPassword = new byte[pass.length];

		int len = Math.min(paddedPassword.length, encodedPassword.length);
		System.arraycopy(encodedPassword, 0, paddedPassword, 0, len);
		System.arraycopy(pass, 0, paddedPassword, len, 32 - len);

		return paddedPassword;
	}


	/**
	 * Compute the encryption key depending on the revision.
	 * <p>
	 * For revisions other than 5 and 6 the key is the MD5 hash value of
	 * padded password + owner bytes + permission bytes + document ID,
	 * hashed again 50 times for revision 3 and 4.
	 * <p>
	 * For revision 5 and 6 the key is decrypted from OE or UE with AES,
	 * using the SHA-256 based hash of the password as key.
	 */
	private final byte[] computeEncryptionKey(
			byte[] passwordBytes, byte[] ownerKeyBytes, byte[] userKey, byte[] ownerEncryptedKey, byte[] userEncryptedKey, int revision, int permissions, int keyLength, boolean encryptMetadata, boolean ownerPwd) throws ParseException, IOException {

		byte[] exportedKey = null;

		if(revision == 6 || revision == 5) {
			byte[] computedHash;
			final byte[] encKey;
			byte[] keySalt = new byte[8]; // user or owner key salt (8 bytes)
			final byte[] uKey;
			if(ownerPwd) {
				// The key salt is bytes 40–47 of O or U; only the owner path mixes U into the
				// hash.
				System.arraycopy(ownerKeyBytes, 40, keySalt, 0, 8); // owner key salt
				encKey = ownerEncryptedKey;
				uKey = userKey;
			} else {
				System.arraycopy(userKey, 40, keySalt, 0, 8); // user key salt
				encKey = userEncryptedKey;
				uKey = null;
			}

			if(revision == 5) {
				computedHash = computeHash(passwordBytes, keySalt, uKey);
			} else {
				computedHash = computeUserValidation(passwordBytes, keySalt, uKey);
			}

			try {
				// Decrypts OE or UE with the 32-byte hash as AES-256 key, a zero IV and no
				// padding, so the result is as long as OE or UE.
				Cipher encKeyCipher = Cipher.getInstance("AES/CBC/NoPadding");
				SecretKeySpec key = new SecretKeySpec(computedHash, "AES");
				byte[] empytIV = new byte[16];
				IvParameterSpec ivparam = new IvParameterSpec(empytIV);
				encKeyCipher.init(Cipher.DECRYPT_MODE, key, ivparam);
				exportedKey = encKeyCipher.doFinal(encKey);
			} catch(Exception ex) {
				Logger.logException(ex);
				throw new ParseException("Cannot calculate encryption key: " + ex.getMessage(), 0);
			}

		} else {
			// Revisions 2–4 hash the padded password, O, P, the document ID and, for revision 4
			// with unencrypted metadata, an extra constant.
			byte[] paddingBytes = padPassword(passwordBytes);

			/* compute binary md5 hash value of the given values,
			assign it to the encryption key and get the result of the byte array back */
			byte[] encryptionKey;
			try {

				Digest2 digest = new Digest2();
				digest.update(paddingBytes);
				digest.update(ownerKeyBytes);
				/* next, a 4-byte value of the permissions flag is build and written */
				byte[] p = new byte[4];
				// P goes in low byte first, e.g. -4 becomes FC FF FF FF.
				p[0] = (byte) permissions;
				p[1] = (byte) (permissions >>> 8);
				p[2] = (byte) (permissions >>> 16);
				p[3] = (byte) (permissions >>> 24);
				digest.update(p);
				digest.update(documentId);
				if((revision == 4) && !encryptMetadata) {
					digest.update(PdfConstants.METADATA_UNENCRYPTED_BYTES);
				}
				encryptionKey = digest.digest();

				/* Security Handler Revision 3 and 4 */
				if(revision == 3 || revision == 4) {
					for(int i = 0; i < 50; i++) {
						Digest2 digest2 = new Digest2();
						digest2.update(encryptionKey, 0, keyLength);
						encryptionKey = digest2.digest();
					}
				}
			} catch(Exception ex) {
				throw new ParseException("ID couldn't be merged into key: " + ex.getMessage(), -12);
			}

			// The hash is cut to keyLength bytes, e.g. 5 for a 40-bit key.
			exportedKey = new byte[keyLength];
			System.arraycopy(encryptionKey, 0, exportedKey, 0, keyLength);
		}
		return exportedKey;
	}
}
