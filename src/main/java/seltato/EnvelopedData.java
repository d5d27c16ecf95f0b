/*
 * Builds and parses CMS enveloped data in which one content encryption key (CEK) encrypts the
 * content. Each recipient receives that CEK either by RSA key transport or by ephemeral ECDH key
 * agreement with AES key wrap. The building constructor fills the per-recipient arrays and appends
 * version, recipient infos and encrypted content info to encryptedSeq in that order. The parsing
 * constructor reads that layout back in parseAlgorithm after super.parseAlgorithm(). The arrays
 * share one index, the recipient number, and feed the getters. decryptKey turns a caller-supplied
 * ECDH secret into the CEK, retrying with an alternative shared info if the first unwrap fails.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Random;

/** Implements the EnvelopedData ASN.1 type as specified by [RFC 5652] (Cryptographic Message Syntax). 
 ASN.1 specification:
 <pre>
 EnvelopedData ::= SEQUENCE {
  version CMSVersion,
  originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
  recipientInfos RecipientInfos,
  encryptedContentInfo EncryptedContentInfo,
  unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }

 RecipientInfos ::= SET SIZE (1..MAX) OF RecipientInfo

 EncryptedContent ::= OCTET STRING
 </pre>
 * 
 */
public class EnvelopedData extends EncryptedContentInfo {

	// Version 0: Recpient information are always 'issuerAndSN'
	// Version 2: Recpient information are always 'keyIdentifier'

	private DistinguishedName[] issuers;
	/**
	 * Paired with issuers by index. Both stay null for a parsed recipient identified by subject
	 * key identifier.
	 */
	private BigInteger[] serialNumbers;
	/**
	 * When building, set from each certificate. When parsing, set only for recipients identified
	 * by subject key identifier.
	 */
	private byte[][] subjectKeyIds;
	/**
	 * Holds the RSA-encrypted CEK padded to the modulus length, or for parsed key-agreement
	 * recipients the AES-wrapped CEK. The building constructor stores only RSA results here.
	 */
	private byte[][] encryptedKeys;
	/**
	 * Allocated and filled only by parseAlgorithm, holding the sender's ephemeral public key bits
	 * for each key-agreement recipient.
	 */
	private byte[][] originatorPublicKeys;
	/**
	 * KEK length in bytes (16, 24 or 32), taken from the key wrap OID on the parse path only.
	 */
	private int[] keyEncKeySizes;
	/**
	 * Per key-agreement recipient, the key bytes hold the standard shared info and the IV bytes
	 * the variant with an explicit NULL parameter. decryptKey tries them in that order. Filled on
	 * the parse path only.
	 */
	private ContentKeyPair[] sharedInfo;

	/** Initialize a new enveloped data object with a content encryption algorithm identifier and the encrypted data. 
	 *  The data is encrypted directly with a symmetric key also called `content encryption key' (CEK).
	 *  That key is encrypted with each recipient's asymmetric key (RSA or modified elliptic curve, e. g. ECDH).
	 * @param contentAlgorithm Object identifier that identifies the content.
	 * @param content Content data to be encrypted
	 * @param cek Content encryption key (symmetric) used to encrypt the data.
	 * @param rnd Pseudorandom number generator for the ephemeral ECDH keys
	 * @throws ParseException If the algorithm identifier is not known.
	 */
	public EnvelopedData(int cipherId, X509CertImpl[] recipientCerts, Asn1ObjectId contentAlgorithm, byte[] content, byte[] cek, byte[] iv,
			Random rnd) throws ParseException {
		// The outer sequence gets exactly three elements here. The optional originatorInfo and
		// unprotectedAttrs are never written.
		encryptedSeq = new Asn1Sequence(true);
		this.contentAlgorithm = contentAlgorithm;
		this.iv = iv;
		// version must be 0 for issuerAndSerialNumber
		int version = 0;
		encryptedSeq.addElement(new AsnInteger(BigInteger.valueOf(version)));
		Asn1Sequence recipientInfos = new Asn1Sequence(false);
		encryptedSeq.addElement(recipientInfos);
		// Only four arrays are allocated on this path, so originatorPublicKeys, keyEncKeySizes and
		// sharedInfo stay null.
		issuers = new DistinguishedName[recipientCerts.length];
		serialNumbers = new BigInteger[recipientCerts.length];
		subjectKeyIds = new byte[recipientCerts.length][];
		encryptedKeys = new byte[recipientCerts.length][];
		for (int recipientNo = 0; recipientNo < recipientCerts.length; recipientNo++) {
			X509CertImpl recipientCert = recipientCerts[recipientNo];
			// All three identifiers are recorded, but buildRecipientIdentifier uses issuer and
			// serial whenever the issuer is non-null.
			issuers[recipientNo] = recipientCert.getIssuerDN();
			serialNumbers[recipientNo] = recipientCert.getSerialNumber();
			subjectKeyIds[recipientNo] = recipientCert.getSubjectKeyIdentifier();
			// The key type picks the recipient info form: a modulus means RSA key transport,
			// otherwise an EC key means key agreement, otherwise the certificate is rejected.
			if (null != recipientCert.getRsaModulus()) {
				Asn1Sequence recipientInfo = new Asn1Sequence(true);
				recipientInfos.addElement(recipientInfo);
				recipientInfo.addElement(new AsnInteger(BigInteger.valueOf(version))); // must
																						// be
																						// 0
																						// for
																						// RSA
				recipientInfo.addElement(buildRecipientIdentifier(recipientNo));
				// rsaEncryption with NULL parameters, the only key transport algorithm
				// parseAlgorithm accepts.
				recipientInfo.addElement(new AlgorithmIdentifier(Asn1ObjectId.fromBytes(Asn1ObjectId.RSA_ENCRYPTION), AsnNull.NULL));
				byte[] encodedModulus = recipientCert.getRsaModulus();
				byte[] encodedPublicExponent = recipientCert.getPublicExponent();
				int modulusBytes = recipientCert.getKeyByteLength();
				// A zero key length stops encryption before padding, because both the padded block
				// and the output size depend on it.
				if (0 == modulusBytes) {
					throw new ParseException(
							"Certificate format for " + recipientCert.getSubjectCommonName() + " is not supported for encryption.", 0);
				}
				byte[] paddedCek;
				try {
					// Pads the CEK to exactly modulusBytes as a PKCS#1 v1.5 block, where block
					// type 2 is the encryption type.
					paddedCek = RsaPadding.pkcs1Pad(cek, modulusBytes, (byte) 2);
				} catch (Exception ex) {
					throw new ParseException(ex.toString(), 0);
				}
				// Signum 1 reads the big-endian bytes as unsigned, so a leading byte of 0x80 or
				// more does not turn the value negative.
				BigInteger modulus = new BigInteger(1, encodedModulus);
				BigInteger publicExponent = new BigInteger(1, encodedPublicExponent);
				BigInteger cekValue = new BigInteger(1, paddedCek);
				// Plain modular exponentiation c = m^e mod n of the padded block. toByteArray
				// returns the minimal two's-complement form, so its length can differ from the
				// modulus length.
				encryptedKeys[recipientNo] = cekValue.modPow(publicExponent, modulus).toByteArray();
				int encryptedKeyBytes = encryptedKeys[recipientNo].length;
				// Normalises the result to modulusBytes. Example with a 256-byte modulus: if c has
				// its top bit set, toByteArray gives 257 bytes with a 0x00 sign byte and the last
				// 256 are kept. If c's first byte is zero, it gives 255 bytes and one leading zero
				// is added.
				if (encryptedKeyBytes > modulusBytes) {
					byte[] shortened = new byte[modulusBytes];
					System.arraycopy(encryptedKeys[recipientNo], encryptedKeyBytes - modulusBytes, shortened, 0, modulusBytes);
					encryptedKeys[recipientNo] = shortened;
				} else if (encryptedKeyBytes < modulusBytes) {
					byte[] enlarged = new byte[modulusBytes];
					System.arraycopy(encryptedKeys[recipientNo], 0, enlarged, modulusBytes - encryptedKeyBytes, encryptedKeyBytes);
					encryptedKeys[recipientNo] = enlarged;
				}
				recipientInfo.addElement(new AsnOctetString(encryptedKeys[recipientNo]));
			} else if (null != recipientCert.getEcPublicKey()) {
				// Modified ECC, see [5652]
				byte[] kei;			// key encryption algorithm identifier
				final int kekLength;	// key encryption key length
				// The content cipher ID also picks the wrap algorithm and KEK length: 3, 4 and 5
				// map to AES-128, -192 and -256 wrap with 16, 24 and 32 bytes. ID 0 is rejected
				// here, so triple-DES content works only with RSA recipients.
				switch (cipherId) {
				case 3: kei = Asn1ObjectId.AES_128_WRAP; kekLength = 16; break;
				case 4: kei = Asn1ObjectId.AES_192_WRAP; kekLength = 24; break;
				case 5: kei = Asn1ObjectId.AES_256_WRAP; kekLength = 32; break;
				default: throw new ParseException("ECC encryption key wrap only supported with AES, not with cipher ID "+cipherId,cipherId);
				}
				// Standard shared info without the NULL parameter, the form decryptKey tries
				// first.
				byte[] kekInfo = buildSharedInfo(kei, kekLength, false);
				byte[] eccDhSecret;
				byte[] ephemeralPublicKey;
				try {
					EcContentSigner ecSigner = recipientCert.getEcPublicKey();
					// A new ephemeral key pair is drawn from rnd for each EC recipient. The secret
					// is agreed between its private key and the recipient's public key.
					EcKeyPair ephemeralKeys = ecSigner.getDomainParameters().generateKeyPair(rnd);
					eccDhSecret = ecSigner.getDomainParameters().agreeSecret(ephemeralKeys.getPrivateKey(), ecSigner);
					ephemeralPublicKey = ephemeralKeys.getPublicKey().getEncoded();
				} catch (Exception ex) {
					Logger.logException(ex);
					throw new ParseException(
							"Could not perform a ECDH key agreement with ephemeral key: " + ex.getMessage(),0);
				}
				// The KEK is kekLength bytes derived with SHA-256 from the secret and the shared
				// info bytes, so any change in those bytes changes the KEK.
				byte[] kek = KeyDerivation.deriveKey(eccDhSecret, kekLength, kekInfo, new Sha256Digest());
				byte[] wrappedCek;
				try {
					// The wrapped CEK goes only into the recipient info below, and encryptedKeys
					// keeps no entry for this recipient.
					wrappedCek = KeyWrap.wrap(cek, kek);
				} catch (CryptoException ex) {
					Logger.logException(ex);
					throw new ParseException("Could not wrap the CEK with the KEK after ECDH kee agreement: "+ex.getMessage(),0);
				}
				Asn1Sequence recipientInfo = new Asn1Sequence(true); 
				// Added as [1], which parseAlgorithm reads back as an implicit SEQUENCE and treats
				// as KeyAgreeRecipientInfo. The sequence is filled after being added.
				recipientInfos.addElement(new Asn1TaggedObject (recipientInfo,1,true));
				// Version 3 is the only KeyAgreeRecipientInfo version parseAlgorithm accepts.
				recipientInfo.addElement(new AsnInteger(BigInteger.valueOf(3)));
																				
				// The originator key is the ephemeral public key: id-ecPublicKey with NULL
				// parameters, then the encoded point as a bit string with zero unused bits.
				Asn1Sequence originatorInfo = new Asn1Sequence(true); 
				originatorInfo.addElement(new AlgorithmIdentifier(Asn1ObjectId.fromBytes(Asn1ObjectId.EC_PUBLIC_KEY), AsnNull.NULL));
				originatorInfo.addElement(new AsnBitString((byte)0,ephemeralPublicKey));
				// originatorInfo is tagged and stored as [1]
				Asn1TaggedObject tagged = new Asn1TaggedObject(originatorInfo,1,true);
				// originator identifier or key, stored as [0]
				recipientInfo.addElement(new Asn1TaggedObject(tagged,0,false));
				// key encryption algorithm identifier with the AES key wrap algorithm as parameter
				Asn1Sequence aesKekAlgIDSeq = new Asn1Sequence(true); 
				// The wrap OID sits in a one-element sequence. parseAlgorithm also accepts a bare
				// OID, or the sequence followed by a NULL.
				aesKekAlgIDSeq.addElement(Asn1ObjectId.fromBytes(kei));

				recipientInfo.addElement(new AlgorithmIdentifier(Asn1ObjectId.fromBytes(Asn1ObjectId.KEY_AGREE_ALG), aesKekAlgIDSeq));
				Asn1Sequence recipientEncKeys = new Asn1Sequence(true); 
				recipientInfo.addElement(recipientEncKeys);
				Asn1Sequence recipientEncKey = new Asn1Sequence(true);
				recipientEncKeys.addElement(recipientEncKey);
				
				// Same identifier form as for RSA recipients. For this entry parseAlgorithm reads
				// only the issuer-and-serial form.
				recipientEncKey.addElement(buildRecipientIdentifier(recipientNo));
				
				recipientEncKey.addElement(new AsnOctetString(wrappedCek));
				
			} else {
				throw new ParseException(
						"Certificate format for " + recipientCert.getSubjectCommonName() + " is not supported for encryption.", 0);
			}
		}

		// encryptedContentInfo
		Asn1Sequence contentInfo = new Asn1Sequence(true);
		encryptedSeq.addElement(contentInfo);
		byte[] encryptionOid;
		// cipherId selects the CBC content cipher: 3, 4 and 5 for AES with 128, 192 and 256 bit
		// keys, and 0 for triple-DES. Any other ID throws here.
		switch (cipherId) {
		case 3: 
			encryptionOid = Asn1ObjectId.AES_128_CBC;
			break;
		case 4: 
			encryptionOid = Asn1ObjectId.AES_192_CBC; 
			break;
		case 5: 
			encryptionOid = Asn1ObjectId.AES_256_CBC; 
			break;
		case 0: 
			encryptionOid = Asn1ObjectId.TRIPLE_DES_CBC; 
			break;
		default: throw new ParseException("unsupported cipher ID "+cipherId,cipherId);
		}
		contentInfo.addElement(contentAlgorithm);
		contentInfo.addElement(new AlgorithmIdentifier(Asn1ObjectId.fromBytes(encryptionOid), new AsnOctetString(iv)));
		try {
			// encryptContent comes from the superclass, and its CryptoException is logged and
			// rethrown as a ParseException.
			encryptedContent = encryptContent(cipherId,cek, content);
		} catch (CryptoException ex) {
			Logger.logException(ex);
			throw new ParseException("encrypt content: " + ex, 0);
		}
		// The ciphertext becomes the last element, an OCTET STRING under [0].
		contentInfo.addElement(new Asn1TaggedObject(new AsnOctetString(encryptedContent),0,true));
	}

	/** Parse a DER-encoded byte array.
	 * @param encryptedData Data encoded according to
	 *            [RFC 5652], Sect. 5.1, "Structure of the EncryptedData
	 *            content type" with content encryption key information for key
	 *            transport (Sect. 6.2.1 KeyTransRecipientInfo) or key agreement
	 *            (Sect. 6.2.2 KeyAgreeRecipientInfo) and the encrypted content.
	 * @throws ParseException Format of the encrypted data not as specfied in
	 *             RFC 5652.
	 */
	public EnvelopedData(Asn1Sequence encryptedData) throws ParseException {
		// The whole structure is read eagerly, so unsupported recipient forms throw from this
		// constructor.
		encryptedSeq = encryptedData;
		parseAlgorithm();
	}

	@Override
	protected void parseAlgorithm() throws ParseException {
		super.parseAlgorithm();
		// optional originatorInfo
		int pos = 1;
		AsnObject OriginatorInfo = encryptedSeq.getElement(pos);
		// Index 0 is the version. A tagged element at index 1 is the optional originatorInfo; it
		// is skipped unread, which moves the recipient infos to index 2.
		if (OriginatorInfo instanceof Asn1TaggedObject) {
			pos++;
		}
		Asn1Sequence recipientInfos = (Asn1Sequence) encryptedSeq.getElement(pos);
		// Every array is sized to the recipient count. Entries that do not apply to a recipient's
		// form stay null or 0.
		issuers = new DistinguishedName[recipientInfos.size()];
		serialNumbers = new BigInteger[recipientInfos.size()];
		subjectKeyIds = new byte[recipientInfos.size()][];
		originatorPublicKeys = new byte[recipientInfos.size()][];
		encryptedKeys = new byte[recipientInfos.size()][];
		keyEncKeySizes = new int[recipientInfos.size()];
		sharedInfo = new ContentKeyPair[recipientInfos.size()];
		
		for (int recipientNo = 0; recipientNo < recipientInfos.size(); recipientNo++) {
			AsnObject encodedRecipientInfo = recipientInfos.getElement(recipientNo);
			// A plain SEQUENCE is a KeyTransRecipientInfo and a tagged element a
			// KeyAgreeRecipientInfo. An element of any other type leaves that recipient's entries
			// empty.
			if (encodedRecipientInfo instanceof Asn1Sequence) {
				// KeyTransRecipientInfo
				Asn1Sequence recipientInfo = (Asn1Sequence) encodedRecipientInfo;
				AsnObject versionObj = recipientInfo.getElement(0);
				// A non-integer version becomes -1 so that it fails the check below.
				int version = versionObj instanceof AsnInteger
						? ((AsnInteger) versionObj).getBigInteger().intValue()
						: -1;
				if (0 != version && 2 != version) {
					throw new ParseException(
							"version for KeyTransRecipientInfo must be 0 or 2", 0);
				}
				AsnObject rid = recipientInfo.getElement(1);
				// A tagged identifier is the [0] subject key identifier and needs version 2. An
				// untagged one is issuer and serial number and needs version 0.
				if (rid instanceof Asn1TaggedObject) {
					if (2 != version) {
						throw new ParseException(
								"version for KeyTransRecipientInfo must be 2 if the RecipientIdentifier is a subjectKeyIdentifier", 0);
					}
					Asn1TaggedObject subjectKeyId = (Asn1TaggedObject) rid;
					if (0 != subjectKeyId.getTagNo()) {
						throw new ParseException(
								"RecipientIdentifier must be issuerAndSN or SubjectKeyIdentfier", 0);
					}
					AsnOctetString skid = (AsnOctetString) subjectKeyId.getImplicitObject(4);
					try {
						subjectKeyIds[recipientNo] = skid.getContent();
					} catch (Exception ex) {
						throw new ParseException("could not ", 0);
					}
				} else {
					if (0 != version) {
						throw new ParseException(
								"version for KeyTransRecipientInfo must be 0 if IssuerAndSerialNumber are given for the RecipientIdentifier", 0);
					}
					Asn1Sequence issuerAndSN = (Asn1Sequence) rid;
					issuers[recipientNo] = new DistinguishedName(
							(Asn1Sequence) issuerAndSN.getElement(0));
					serialNumbers[recipientNo] = ((AsnInteger) issuerAndSN.getElement(1))
							.getBigInteger();
				}
				// Only rsaEncryption key transport is accepted, matching what the building
				// constructor writes.
				Asn1ObjectId keyEncryptionOid = new AlgorithmIdentifier((Asn1Sequence) recipientInfo.getElement(2)).getAlgorithm();
				if (!keyEncryptionOid.equals(Asn1ObjectId.fromBytes(Asn1ObjectId.RSA_ENCRYPTION))) {
					throw new ParseException(
							"keyEncrAlg " + keyEncryptionOid + " not supported", 0);
				}
				try {
					encryptedKeys[recipientNo] = ((AsnOctetString) recipientInfo
							.getElement(3)).getOctets();
				} catch (Exception ex) {
					Logger.logException(ex);
					throw new ParseException(
							"Could not extract the KeyTransRecipientInfo encrypted key: " + ex, 0);
				}
			} else if (encodedRecipientInfo instanceof Asn1TaggedObject) {
				Asn1TaggedObject taggedRecipientInfo = (Asn1TaggedObject)encodedRecipientInfo;
				// Recipient info kinds under any other tag are rejected.
				if (taggedRecipientInfo.getTagNo() != 1) {
					throw new ParseException (
							"Only KeyTransRecipientInfo and KeyAgreeRecipientInfo supported.",0);
				}
				// The [1] content is read as an implicit SEQUENCE, the same form the building
				// constructor produces.
				Asn1Sequence recipientInfo = (Asn1Sequence) taggedRecipientInfo.getImplicitObject(16);
				AsnInteger version = (AsnInteger)recipientInfo.getElement(0);
				if (! version.getBigInteger().equals(BigInteger.valueOf(3))) {
					throw new ParseException ("KeyAgreeRecipientInfo version "+version+" not supported.",0);
				}
				// Element 1 is an explicit [0] whose inner object must be the [1] originator key.
				// Issuer-and-serial and subject-key-identifier originators are therefore rejected.
				AsnObject taggedOriginatorIdKey = ((Asn1TaggedObject)recipientInfo.getElement(1)).getObject();
				if (! (taggedOriginatorIdKey instanceof Asn1TaggedObject)) {
					throw new ParseException ("KeyAgreeRecipientInfo OriginatorIdentifierOrKey IssuerAndSerialNumber not supported.",0);
				}
				if (((Asn1TaggedObject)taggedOriginatorIdKey).getTagNo() != 1) {
					throw new ParseException ("KeyAgreeRecipientInfo OriginatorIdentifierOrKey must be OriginatorPublicKey.",0);
				}
				Asn1Sequence originatorPublicKey = (Asn1Sequence) ((Asn1TaggedObject)taggedOriginatorIdKey).getImplicitObject(16);
				AlgorithmIdentifier algId = new AlgorithmIdentifier((Asn1Sequence) originatorPublicKey.getElement(0));
				if (! algId.getAlgorithm().matches(Asn1ObjectId.EC_PUBLIC_KEY)) {
					throw new ParseException ("KeyAgreeRecipientInfo originator public key algorithm "+algId.getAlgorithm()+" not supported.",0);
				}
				AsnBitString originatorKey = (AsnBitString)originatorPublicKey.getElement(1);
				// The bit string payload is stored so that getOriginatorPublicKey can return the
				// sender's ephemeral key.
				originatorPublicKeys[recipientNo] = originatorKey.getPayload();
				// Element 2 is either the optional [1] user keying material, which is refused, or
				// the key encryption algorithm.
				AsnObject ukm = recipientInfo.getElement(2);
				if (ukm instanceof Asn1TaggedObject) {
					throw new ParseException ("KeyAgreeRecipientInfo UserKeyingMaterial not supported.",0);
				}
				AlgorithmIdentifier kea = new AlgorithmIdentifier((Asn1Sequence)ukm);
				if (! kea.getAlgorithm().matches(Asn1ObjectId.KEY_AGREE_ALG)) {
					throw new ParseException ("KeyAgreeRecipientInfo key encryption algorithm "+kea.getAlgorithm()+" not supported.",0);
				}
				// Parameters may be a bare wrap OID or a sequence holding it. A second sequence
				// element is tolerated only if it is NULL, and then with a warning.
				AsnObject keaParams = kea.getParameters();
				Asn1ObjectId keyWrap;
				if (keaParams instanceof Asn1ObjectId) {
					keyWrap = (Asn1ObjectId)keaParams;
				} else {
					Asn1Sequence aesKekIdentifier = (Asn1Sequence)keaParams;
					int size = aesKekIdentifier.size();
					if (1 != size) {
						if (2 != size || ! (aesKekIdentifier.getElement(1) instanceof AsnNull)) {
							throw new ParseException ("KeyAgreeRecipientInfo keyEncryptionAlgorithm parameters sequence must have size 1.",0);
						} else {
							Logger.logWarning ("KeyAgreeRecipientInfo keyEncryptionAlgorithm parameters with an extra ASN-Null accepted for Exampleco.");					
						}
					}
					keyWrap = (Asn1ObjectId)aesKekIdentifier.getElement(0);
				}
				Asn1Sequence recipientEncryptedKeys = (Asn1Sequence)recipientInfo.getElement(3);
				// Exactly one recipient encrypted key is accepted per KeyAgreeRecipientInfo.
				if (1 != recipientEncryptedKeys.size()) {
					throw new ParseException ("KeyAgreeRecipientInfo recipientEncryptedKeys must have size 1.",0);
				}
				Asn1Sequence recipientEncryptedKey = (Asn1Sequence)recipientEncryptedKeys.getElement(0);
				AsnObject keyAgreeRecipientIdentifier	= recipientEncryptedKey.getElement(0);
				// A tagged identifier such as a recipient key identifier is refused, so only
				// issuer and serial number are read.
				if (! (keyAgreeRecipientIdentifier instanceof Asn1Sequence)) {
					throw new ParseException ("KeyAgreeRecipientInfo keyAgreeRecipientIdentifier must be IssuerAndSerialNumber.",0);					
				}
				Asn1Sequence keyAgreeRId = (Asn1Sequence)keyAgreeRecipientIdentifier;
				issuers[recipientNo] = new DistinguishedName((Asn1Sequence) keyAgreeRId.getElement(0));
				serialNumbers[recipientNo] = ((AsnInteger) keyAgreeRId.getElement(1)).getBigInteger();
				try {
					encryptedKeys[recipientNo]	= ((AsnOctetString)recipientEncryptedKey.getElement(1)).getOctets();
				} catch (Exception ex) {
					Logger.logException(ex);
					throw new ParseException ("Could not extract the KeyAgreeRecipientInfo encrypted key: "+ex,0);					
				}
				// The wrap OID fixes the KEK byte length that decryptKey later passes to the key
				// derivation.
				int kekLength;
				if (keyWrap.matches(Asn1ObjectId.AES_128_WRAP)) {
					kekLength = 16;
				} else if (keyWrap.matches(Asn1ObjectId.AES_192_WRAP)) {
					kekLength = 24;
				} else if (keyWrap.matches(Asn1ObjectId.AES_256_WRAP)) {
					kekLength = 32;
				} else {
					throw new ParseException("ECC encryption key wrap only supported with AES, not with "+keyWrap,0);
				}
				keyEncKeySizes[recipientNo] = kekLength;
				// the second shared info with an extra ASN.1 NULL serves as a fallback for decryption
				boolean useLongKekInfo = false;
				// Because useLongKekInfo is fixed to false, the NULL variant is always built as
				// the fallback beside the standard form.
				sharedInfo[recipientNo] = new ContentKeyPair(
						buildSharedInfo(keyWrap.getContent(), kekLength, false), 
						useLongKekInfo ? null : buildSharedInfo(keyWrap.getContent(), kekLength, true));
			}
		}
	}

	/**
	 * Issuer and serial win when the issuer is set. Otherwise a [0] subject key identifier is
	 * used, and with neither a ParseException is thrown.
	 */
	private final Asn1Sequence buildRecipientIdentifier(int recipientNo) throws ParseException {
		Asn1Sequence recipientId = new Asn1Sequence(true);
		if (null != issuers[recipientNo]) {
			recipientId.addElement(issuers[recipientNo]);
			recipientId.addElement(new AsnInteger(serialNumbers[recipientNo]));
		} else if (null != subjectKeyIds[recipientNo]) {
			AsnOctetString skiExt = new AsnOctetString(subjectKeyIds[recipientNo]);
			recipientId.addElement(new Asn1TaggedObject(skiExt,0,true));
		} else {
			throw new ParseException("No recipientIdentifier data given.",0);
		}
		return recipientId;
	}
	
	/**
	 * Encodes the ECC shared info: an AlgorithmIdentifier for the wrap algorithm, with a NULL
	 * parameter only when diological is true, plus a [2] supplemental field with the KEK length in
	 * bits. Example: kekSizeBytes 16 gives 16 << 3 = 128.
	 */
	private static byte[] buildSharedInfo(final byte[] key_enc_alg_oid, final int kekSizeBytes, boolean diological) {
		Asn1Sequence kekInfo = new Asn1Sequence(true);
		// key encryption algorithm (AES wrap, 128, 192 or 256 bits dependent on kekLength)
		kekInfo.addElement(new AlgorithmIdentifier(
				Asn1ObjectId.fromBytes(key_enc_alg_oid),
				diological ? AsnNull.NULL : null));
		// entity information [0] is not used here
		// supplemental information [2] contains the key length (in bits)
		kekInfo.addElement(new Asn1TaggedObject(
				new AsnOctetString(ByteUtils.intToBytes(kekSizeBytes << 3)),2,false));
		// These DER bytes feed the key derivation, so the two variants yield different KEKs from
		// the same secret.
		return kekInfo.getEncoded();
	}

	/** Get the number of recipient info records.
	 * @return Number of recipient info records.
	 */
	public int getRecipientCount() {
		return issuers.length;
	}

	/** Get the distinguished name of the issuer of a specified recipient's certificate.
	 * @return Issuer distinguished name, or null if not given.
	 */
	/** Same as {@link #getIssuer(int)}. */
	public DistinguishedName getRecipientIssuer(int recipientNo) {
		return getIssuer(recipientNo);
	}

	/** Same as {@link #getSerialNumber(int)}. */
	public BigInteger getRecipientSerial(int recipientNo) {
		return getSerialNumber(recipientNo);
	}

	/**
	 * Null for parsed recipients identified only by subject key identifier.
	 */
	public DistinguishedName getIssuer(int recipientNo) {
		return issuers[recipientNo];
	}

	public BigInteger getSerialNumber(int recipientNo) {
		return serialNumbers[recipientNo];
	}

	/**
	 * When building, this is taken from each certificate even where issuer and serial serve as the
	 * identifier.
	 */
	public byte[] getSubjectKeyId(int recipientNo) {
		return subjectKeyIds[recipientNo];
	}

	public byte[] getEncryptedKey(int recipientNo) {
		return encryptedKeys[recipientNo];
	}

	/**
	 * Valid only on a parsed object, where only key-agreement recipients have an entry.
	 */
	public byte[] getOriginatorPublicKey(int recipientNo) {
		return originatorPublicKeys[recipientNo];
	}

	/**
	 * Precondition: a parsed key-agreement recipient, since only those have sharedInfo and
	 * keyEncKeySizes entries. ecDhSecretKey is the agreed secret. Derives the KEK with the
	 * standard shared info and unwraps, and on a CryptoException retries with the NULL variant.
	 */
	public byte[] decryptKey(int recipientNo, byte[] ecDhSecretKey) throws CryptoException {
		final Sha256Digest hash = new Sha256Digest();
		final byte[] kekInfo;
		try {
			kekInfo = sharedInfo[recipientNo].getKeyBytes();
			byte[] kek = KeyDerivation.deriveKey(ecDhSecretKey, keyEncKeySizes[recipientNo], kekInfo, hash);
			return KeyWrap.unwrap(encryptedKeys[recipientNo], kek);
		} catch (CryptoException fromStandardMode) {
			// With no fallback stored, the first failure is rethrown unchanged.
			byte [] secondChance = sharedInfo[recipientNo].getIvBytes();
			if (null == secondChance) {
				throw fromStandardMode;
			} else {
				try {
					byte[] kek = KeyDerivation.deriveKey(ecDhSecretKey,keyEncKeySizes[recipientNo], secondChance, hash);
					byte[] ret = KeyWrap.unwrap(encryptedKeys[recipientNo], kek);
					Logger.logWarning ("Decryption successful using an extra ASN-Null in the shared key info"
							+ " for compatibility with old encryption software.");
					return ret;
				} catch (CryptoException stillNoSuccess) {
					Logger.logException(stillNoSuccess);
					Logger.logError(
							"The decryption with the correctly computed shared information '"+
							fromStandardMode.getMessage()+"' failed as well as with the "
							+ "compatibility mode shared information with an ASN Null too much: ' "
							+ stillNoSuccess.getMessage()+"'.");
					// The first exception is rethrown, while the second is only logged.
					throw fromStandardMode;
				}
			}
		}
	}
}
