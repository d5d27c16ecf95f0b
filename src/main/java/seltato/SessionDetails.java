package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Session details contains user id and keyID together with sessionID.
 * Supports the versioning of the message by storing its version.
 * 
 */
public class SessionDetails extends BaseAuthSession {
	
	/** The session ID */
	private long sessionId;
	
	/**
	 * Optional. It is read from and written to tag 108, and stays null when the tag is absent.
	 */
	private String osVersion;
	
	/**
	 * Constructor for session details
	 * 
	 * @param messageType
	 *            The type of the versioned message
	 * @param messageVersion
	 *            The version of the versioned message
	 */
	public SessionDetails(final int messageType, final int messageVersion) {
		super(messageType, messageVersion);
	}
	
	@Override
	public int parseParams(final Asn1Sequence seq) throws ParseException {
		// sessionId is read right after userId and keyId from the base class.
		int i = super.parseParams(seq);
		// Parse the next parameter
		{
			final AsnObject obj = seq.getElement(i++);
			if (obj instanceof AsnInteger) {
				final BigInteger ai = ((AsnInteger) obj).getBigInteger();
				// Values beyond the long range keep only their low 64 bits.
				this.sessionId = ai.longValue();
			} else {
				throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
			}
		}
		return i;
	}
	
	@Override
	public void parseTagged(final Asn1TaggedObject taggedObject) throws ParseException {
		// Tag 108 carries the OS version. All other tags, such as 10020 for the timeout, are
		// handled by the base class.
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
		// Must be appended in the same position that parseParams reads it from.
		seq.addElement(new AsnInteger(BigInteger.valueOf(this.sessionId)));
	}
	
	@Override
	public void encodeOptional(final Asn1Sequence seq) {
		super.encodeOptional(seq);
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
	
}
