package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Class implementing the SeltaToAPI DeviceAuthToken object.
 * 
 * 
 */
public class DeviceAuthToken extends VersionedMessage {
	
	/*
	 * Parameters in order:
	 * sessionId (SessionId ::= INTEGER),
	 * userID (UserID ::= UTF8String),
	 * deviceIndex (DeviceIndex ::= INTEGER),
	 * authToken (AuthToken ::= OCTET STRING)
	 */
	
	private long sessionId;
	private String userId;
	private long deviceIndex;
	private String osVersion;
	private byte[] authToken;
	
	/**
	 * Constructor for Device auth token
	 * 
	 * @param messageType
	 *            The type of the message
	 * @param messageVersion
	 *            The version of the message
	 */
	public DeviceAuthToken(final int messageType, final int messageVersion) {
		super(messageType, messageVersion);
	}
	
	@Override
	public int parseParams(final Asn1Sequence seq) throws ParseException {
		// Reads sessionId, userId, deviceIndex and authToken in this fixed order, mirroring
		// encodeParams. A wrongly typed element throws ParseException with offset 0.
		int i = super.parseParams(seq);
		// Parse first parameter
		{
			final AsnObject obj = seq.getElement(i++);
			if (obj instanceof AsnInteger) {
				final BigInteger ai = ((AsnInteger) obj).getBigInteger();
				this.sessionId = ai.longValue();
			} else {
				throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
			}
		}
		// Parse second parameter
		{
			final AsnObject obj = seq.getElement(i++);
			if (obj instanceof AsnUtf8String) {
				// Kept as received. Unlike BaseAuthSession, this class never lowercases the user
				// id.
				this.userId = obj.toString();
			} else {
				throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
			}
		}
		// Parse third parameter
		{
			final AsnObject obj = seq.getElement(i++);
			if (obj instanceof AsnInteger) {
				final BigInteger ai = ((AsnInteger) obj).getBigInteger();
				// Values beyond the long range keep only their low 64 bits.
				this.deviceIndex = ai.longValue();
			} else {
				throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
			}
		}
		// Parse fourth parameter
		{
			final AsnObject obj = seq.getElement(i++);
			if (obj instanceof AsnOctetString) {
				try {
					this.authToken = ((AsnOctetString) obj).getOctets();
				} catch (final IOException e) {
					// The IOException cause is not attached to the ParseException.
					throw new ParseException("Cant parse parameter 'authToken'", 0);
				}
			} else {
				throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
			}
		}
		return i;
	}
	
	@Override
	public void parseTagged(final Asn1TaggedObject taggedObject) throws ParseException {
		// Tag 108 carries the OS version, as in SessionDetails. Other tags go to the superclass.
		if (taggedObject.getTagNumber() == 108) {
			final AsnUtf8String osVerString = (AsnUtf8String) taggedObject.getObject(12);
			if (osVerString != null) {
				this.osVersion = osVerString.toString();
			} else {
				Logger.logError("Could parameter tagged as 'asnOsVersion' is null.");
			}
		} else {
			super.parseTagged(taggedObject);
		}
		
	}
	
	@Override
	public void encodeParams(final Asn1Sequence seq) throws ParseException {
		super.encodeParams(seq);
		seq.addElement(new AsnInteger(BigInteger.valueOf(this.sessionId)));
		seq.addElement(new AsnUtf8String(this.userId));
		seq.addElement(new AsnInteger(BigInteger.valueOf(this.deviceIndex)));
		// The four fields must be appended in the order parseParams reads them.
		seq.addElement(new AsnOctetString(this.authToken));
	}
	
	@Override
	public void encodeOptional(final Asn1Sequence seq) {
		super.encodeOptional(seq);
		// Omitted when null, so a parsed message without tag 108 re-encodes without it.
		if (this.osVersion != null) {
			seq.addElement(new Asn1TaggedObject(new AsnUtf8String(this.osVersion), 108, true));
		}
	}
	
	/**
	 * Getter of sessionId
	 * 
	 * @return the sessionId
	 */
	public long getSessionId() {
		return this.sessionId;
	}
	
	public String getOsVersion() {
		return this.osVersion;
	}
	
	/**
	 * The device info the app sends: its OS version (tag 108), see {@link #getOsVersion()}.
	 */
	public String getDeviceInfo() {
		return this.osVersion;
	}
	
	/**
	 * Getter of userID
	 * 
	 * @return the userID
	 */
	public String getUserId() {
		return this.userId;
	}
	
	/**
	 * Getter of deviceIndex
	 * 
	 * @return the deviceIndex
	 */
	public long getDeviceIndex() {
		return this.deviceIndex;
	}
	
	/**
	 * Getter of authToken
	 * 
	 * @return the authToken
	 */
	public byte[] getAuthToken() {
		// Returns the field itself. Changes made by the caller alter this token.
		return this.authToken;
	}
}
