/*
 * Base of the app and server messages that adds a required integer version number after the
 * ProtocolMessage parameters, plus four optional tagged fields: app build number, OS version type,
 * language and OS type. Parsing reads the version by position and picks the tagged fields by tag
 * number, passing unknown tags up. Encoding writes the version and then only the optional fields
 * that differ from their unset value, so a decoded message keeps the same defaults it was encoded
 * with.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public abstract class AsnSessionMessage extends ProtocolMessage {

	/**
	 * Starts at 65536 and is replaced only by parseParams; the constructor's appVersion argument
	 * goes to ProtocolMessage, not to this field.
	 */
	protected int versionNumber = 65536;
	protected long osVersionType;
	protected long appBuildNumber;
	protected String language;
	protected long osType;
	
	/**
	 * Abstract base of the protocol messages between app and server.
	 * It carries the version number and the optional app build number, OS version type,
	 * language and OS type.
	 *
	 * @param messageCode The message code for this message.
	 * @param appVersion The app version number.
	 */
	protected AsnSessionMessage(int messageCode, int appVersion)
	{
		super(messageCode, appVersion);
	}
	
	@Override
	public int parseParams(Asn1Sequence asnParams) throws ParseException {
		// super returns the index of the first element not yet read; the version number must be
		// that element, and the returned index points past it.
		int idx = super.parseParams(asnParams);
		AsnObject asnObject = asnParams.getElement(idx++);
		if (asnObject instanceof AsnInteger) {
			this.versionNumber = ((AsnInteger) asnObject).getBigInteger().intValue();
		} else {
			throw new ParseException("Parameter 'versionNumber' is not of type ASNInteger", 0);
		}
		return idx;
	}
	
	@Override
	public void encodeParams(Asn1Sequence asnParams) throws ParseException {
		super.encodeParams(asnParams);
		asnParams.addElement(new AsnInteger(BigInteger.valueOf(this.versionNumber)));
	}
	
	@Override
	public void parseTagged(Asn1TaggedObject object) throws ParseException {
		AsnObject asnObject;
		switch (object.getTagNumber()) {
		case 0x73:
			asnObject = object.getObject(2);
			if (asnObject != null) {
				// longValue keeps only the low 64 bits of the integer.
				this.appBuildNumber = ((AsnInteger)asnObject).getBigInteger().longValue();
			} else {
				Logger.logError("Could parameter tagged as 'AppBuildNumber' is null.");
			}
			break;
			
		case 0x74:
			asnObject = object.getObject(2);
			if (asnObject != null) {
				this.osVersionType = ((AsnInteger)asnObject).getBigInteger().longValue();
			} else {
				Logger.logError("Could parameter tagged as 'OSVersionType' is null.");
			}
			break;
			
		case 0x75:
			asnObject = object.getObject(12);
			if (asnObject != null) {
				this.language = ((AsnUtf8String)asnObject).toString();
			} else {
				Logger.logError("Could parameter tagged as 'asnLanguage' is null.");
			}
			break;
			
		case 0x76:
			asnObject = object.getObject(2);
			if (asnObject != null) { 
				this.osType = ((AsnInteger)asnObject).getBigInteger().longValue();
			} else {
				Logger.logError("Could parameter tagged as 'OSType' is null.");
			}
			break;
			
		// Tags not matched here are handled by ProtocolMessage.
		default:
			super.parseTagged(object);
			break;
		}
	}
	
	@Override
	public void encodeOptional(Asn1Sequence asnParams) {
		super.encodeOptional(asnParams);
		if (this.language != null) {
			asnParams.addElement(new Asn1TaggedObject(new AsnUtf8String(this.language), 0x75, true));
		}
		// Zero means unset: a zero value is not written, and parseTagged leaves the field at its
		// default 0 when the tag is missing, so 0 round-trips. A null language is likewise
		// omitted.
		if (this.appBuildNumber != 0) {
			asnParams.addElement(new Asn1TaggedObject(new AsnInteger(BigInteger.valueOf(this.appBuildNumber)), 0x73, true));
		}
		if (this.osVersionType != 0) {
			asnParams.addElement(new Asn1TaggedObject(new AsnInteger(BigInteger.valueOf(this.osVersionType)), 0x74, true));
		}
		if (this.osType != 0) {
			asnParams.addElement(new Asn1TaggedObject(new AsnInteger(BigInteger.valueOf(this.osType)), 0x76, true));
		}
	}
	
	public int getVersionNumber() {
		return this.versionNumber;
	}
	
	public long getOsVersionType() {
		return this.osVersionType;
	}
	
	public long getAppBuildNumber() {
		return this.appBuildNumber;
	}
	
	public String getLanguage() {
		return this.language;
	}
	
	public long getOsType() {
		return this.osType;
	}
}
