package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * This message tag adds an AuthSessionID to the protocol messages.
 */

public class AuthSessionIdTag extends VersionedMessage
{
	
	/**
	 * Construct a new ProtocolMessage
	 * 
	 * Use this constructor for creating new messages
	 * 
	 * @param messageCode The protocol message code.
	 */
	public AuthSessionIdTag(int messageCode, int version)
	{
		super(messageCode, version);
	}

	/**
	 * Stays 0 until parseParams reads it. This class has no setter, so a newly built message
	 * encodes 0.
	 */
	private long authSessionId;

	@Override
	public int parseParams(Asn1Sequence seq) throws ParseException
	{
		int index = super.parseParams(seq);

		// The session id must be the element right after the parent's parameters. Any non-integer
		// there raises ParseException, and longValue keeps only the low 64 bits.
		AsnObject obj = seq.getElement(index++);

		if (obj instanceof AsnInteger)
			this.authSessionId = ((AsnInteger) obj).getBigInteger().longValue();
		else 
			throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);

		return index;
	}

	@Override
	public void encodeParams(Asn1Sequence seq) throws ParseException
	{
		super.encodeParams(seq);

		// Written at the position parseParams reads it.
		AsnInteger sessionId = new AsnInteger(BigInteger.valueOf(this.authSessionId));
		seq.addElement(sessionId);
	}

	public long getAuthSessionId()
	{
		return this.authSessionId;
	}
	
	
	
	
}
