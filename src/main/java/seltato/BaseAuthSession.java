/*
 * Abstract versioned message that holds a user ID, a key ID and an optional session timeout, read
 * from and written to an ASN.1 sequence. Each parse and encode step calls the parent first and
 * then handles this class's fields, so subclasses can add theirs after. The two required values
 * are positional, while the timeout travels as tagged element 10020.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public abstract class BaseAuthSession extends VersionedMessage {
	
	private String userId;
	private int keyId;
	private long sessionTimeout;
	/** Not parsed or encoded: no tag carries it, so a parsed message keeps 0. */
	private long deviceIndex;
	
	protected BaseAuthSession(final int messageType, final int messageVersion) {
		super(messageType, messageVersion);
	}
	
	@Override
	public int parseParams(final Asn1Sequence seq) throws ParseException {
		// The parent returns the index just past its own elements. The two values here must follow
		// in this order, and the index returned at the end lets a subclass continue reading after
		// keyId.
		int i = super.parseParams(seq);
		// Parse the next two parameters
		{
			final AsnObject obj = seq.getElement(i++);
			if (obj instanceof AsnUtf8String) {
				this.userId = obj.toString();
			} else {
				throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
			}
		}
		{
			final AsnObject obj = seq.getElement(i++);
			if (obj instanceof AsnInteger) {
				final BigInteger ai = ((AsnInteger) obj).getBigInteger();
				// intValue keeps only the low 32 bits of the integer.
				this.keyId = ai.intValue();
			} else {
				throw new ParseException("Parameter 'keyID' is not of type ASNInteger", 0);
			}
		}
		return i;
	}
	
	@Override
	public void parseTagged(final Asn1TaggedObject taggedObject) throws ParseException {
		if (taggedObject.getTagNumber() == 10020) {
			this.sessionTimeout = ((AsnInteger) taggedObject.getObject(2)).getBigInteger().longValue();
		} else {
			super.parseTagged(taggedObject);
		}
	}
	
	@Override
	public void encodeParams(final Asn1Sequence seq) throws ParseException {
		super.encodeParams(seq);
		seq.addElement(new AsnUtf8String(this.userId));
		seq.addElement(new AsnInteger(BigInteger.valueOf(this.keyId)));
	}
	
	@Override
	public void encodeOptional(final Asn1Sequence seq) {
		super.encodeOptional(seq);
		// A timeout of 0 or less is left out, so a parsed message that had no tag 10020 re-encodes
		// without it.
		if (this.sessionTimeout > 0) {
			seq.addElement(new Asn1TaggedObject(new AsnInteger(BigInteger.valueOf(this.sessionTimeout)), 10020, true));
		}
	}
	
	/**
	 * Getter of userID
	 * 
	 * @return the userID (lower case)
	 */
	public String getUserId() {
		// The stored value keeps its original case, and encodeParams writes it unchanged.
		return this.userId == null ? null : this.userId.toLowerCase();
	}
	
	public int getKeyId() {
		return this.keyId;
	}
	
	public long getSessionTimeout() {
		return this.sessionTimeout;
	}
	
	public long getDeviceIndex() {
		return this.deviceIndex;
	}
	
}
