/*
 * Key registration request. After the superclass parameters it reads four required positional
 * fields (public key, signed public key, new key ID, device ID hash) and up to five optional
 * tagged ones (savedInTee flag, device model, OS version, device token, public key type). Optional
 * fields are written only when they differ from their defaults (null, false, or public key type
 * 1), and parseTagged leaves a field at that default when its tag is missing, so encoding and
 * parsing agree. Unknown tags are passed to BaseAuthSession.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class KeyRegistrationRequest extends BaseAuthSession {
	
	private byte[] publicKey;
	private byte[] signedPublicKey;
	private int newKeyId;
	private byte[] deviceIdHash;

	private byte[] deviceToken;
	/**
	 * Defaults to 1, and encodeOptional omits the value 1, so an absent tag and an explicit 1 read
	 * back the same.
	 */
	private long publicKeyType = 1;
	/**
	 * Starts as FALSE; encodeOptional writes the tag only when the value is TRUE.
	 */
	private Boolean savedInTee = Boolean.FALSE;
	private String deviceModel;
	private String osVersion;
	/** Not parsed or encoded: no tag carries it, so a parsed message keeps null. */
	private String registrationInfo;
	
	public KeyRegistrationRequest() {
		this(22, 1);
	}
	
	public KeyRegistrationRequest(int messageCode, int appVersion) {
		super(messageCode, appVersion);
	}
	
	@Override
	public int parseParams(Asn1Sequence asnParams) throws ParseException {
		int idx = super.parseParams(asnParams);
		// Every exception in this block is caught and rethrown as a new ParseException whose
		// message puts "Could not decode required parameter: " before the original message. That
		// covers IOException from getOctets and also the type-check ParseExceptions thrown inside
		// the block.
		try {
			AsnObject asnObject = asnParams.getElement(idx++); 
			if (!(asnObject instanceof AsnOctetString)) {
				throw new ParseException("Parameter 'publicKey' is not of type ASNOctetString", 0);
			}
			this.publicKey = ((AsnOctetString)asnObject).getOctets();
			asnObject = asnParams.getElement(idx++);
			if (!(asnObject instanceof AsnOctetString)) {
				throw new ParseException("Parameter 'signedPublicKey' is not of type ASNOctetString", 0);
			}	
			this.signedPublicKey = ((AsnOctetString)asnObject).getOctets();
			asnObject = asnParams.getElement(idx++);
			if (!(asnObject instanceof AsnInteger)) {
				throw new ParseException("Parameter 'newKeyID' is not of type ASNInteger", 0);
			}
			this.newKeyId = ((AsnInteger)asnObject).getBigInteger().intValue();
			asnObject = asnParams.getElement(idx++);
			if (!(asnObject instanceof AsnOctetString)) {
				throw new ParseException("Parameter 'deviceIdHash' is not of type ASNOctetString", 0);
			}
			this.deviceIdHash = ((AsnOctetString)asnObject).getOctets();
		} catch (Exception e) {
			throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
		}
		return idx;
	}
	
	@Override
	public void parseTagged(Asn1TaggedObject object) throws ParseException {
		AsnObject asnObject;
		switch (object.getTagNumber()) {
		case 0x6a:
			// A null from getObject is only logged; a non-null object of the wrong class fails its
			// cast with ClassCastException, which is not converted.
			asnObject = object.getObject(1);
			if (asnObject != null) {
				this.savedInTee = ((AsnBoolean)asnObject).getValue();
			} else {
				Logger.logError("Could parameter tagged as 'savedInTee' is null.");
			}
			break;
			
		case 0x6b:
			asnObject = object.getObject(12);
			if (asnObject != null) {
				this.deviceModel = ((AsnUtf8String)asnObject).toString();
			} else {
				Logger.logError("Could parameter tagged as 'asnDeviceModel' is null.");
			}
			break;
			
		case 0x6c:
			asnObject = object.getObject(12);
			if (asnObject != null) {
				this.osVersion = ((AsnUtf8String)asnObject).toString();
			} else {
				Logger.logError("Could parameter tagged as 'asnOsVersion' is null.");
			}
			break;
			
		// This is the only case that converts an IOException from getOctets into a ParseException.
		case 0x2711:
			asnObject = object.getObject(4);
			if (asnObject != null) {
				try {
					this.deviceToken = ((AsnOctetString)asnObject).getOctets();
				} catch (IOException e) {
					throw new ParseException("Could not decode the deviceToken: " + e.getMessage(), 0);
				}
			} else {
				Logger.logError("Could parameter tagged as 'deviceToken' is null.");
			}
			break;
			
		case 0x2712:
			asnObject = object.getObject(2);
			if (asnObject != null) {
				// Read through intValue, so only the low 32 bits are kept before the value is
				// widened to the long field.
				this.publicKeyType = ((AsnInteger)asnObject).getBigInteger().intValue();
			} else {
				Logger.logError("Could parameter tagged as 'publicKeyType' is null.");
			}
			break;
			
		default:
			super.parseTagged(object);
			break;
		}
	}
	
	@Override
	public void encodeParams(Asn1Sequence asnParams) throws ParseException {
		super.encodeParams(asnParams);
		// Positional fields must follow the same order that parseParams reads them in.
		asnParams.addElement(new AsnOctetString(this.publicKey));
		asnParams.addElement(new AsnOctetString(this.signedPublicKey));
		asnParams.addElement(new AsnInteger(BigInteger.valueOf(this.newKeyId)));
		asnParams.addElement(new AsnOctetString(this.deviceIdHash));
	}
	
	@Override
	public void encodeOptional(Asn1Sequence params) {
		// Optional fields are appended after the superclass's optional fields in the order token,
		// key type, savedInTee, model, OS version; parseTagged dispatches by tag number rather
		// than by position.
		super.encodeOptional(params);
		if (this.deviceToken != null) {
			params.addElement(new Asn1TaggedObject(new AsnOctetString(this.deviceToken), 0x2711, true));
		}
		if (this.publicKeyType != 1) {
			params.addElement(new Asn1TaggedObject(new AsnInteger(BigInteger.valueOf(this.publicKeyType)), 0x2712, true));
		}
		if (this.savedInTee.equals(Boolean.TRUE)) {
			params.addElement(new Asn1TaggedObject(AsnBoolean.valueOf(this.savedInTee.booleanValue()), 0x6a, true));
		}
		if (this.deviceModel != null) {
			params.addElement(new Asn1TaggedObject(new AsnUtf8String(this.deviceModel), 0x6b, true));
		}
		if (this.osVersion != null) {
			params.addElement(new Asn1TaggedObject(new AsnUtf8String(this.osVersion), 0x6c, true));
		}
	}
	
	public byte[] getPublicKey() {
		return this.publicKey;
	}
	
	public byte[] getSignedPublicKey() {
		return this.signedPublicKey;
	}
	
	public int getNewKeyId() {
		return this.newKeyId;
	}
	
	public byte[] getDeviceIdHash() {
		return this.deviceIdHash;
	}
	
	public byte[] getDeviceToken() {
		return this.deviceToken;
	}
	
	public long getPublicKeyType() {
		return this.publicKeyType;
	}
	
	public Boolean getSavedInTee() {
		return this.savedInTee;
	}
	
	public String getDeviceModel() {
		return this.deviceModel;
	}
	
	public String getOsVersion() {
		return this.osVersion;
	}
	
	public String getRegistrationInfo() {
		return this.registrationInfo;
	}
}
