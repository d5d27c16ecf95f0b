package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * This message tag adds an AuthSessionState and secSignInUserName to the protocol messages.
 */

public class AuthSessionStateTag extends VersionedMessage
{
	
	/**
	 * Construct a new ProtocolMessage
	 * 
	 * Use this constructor for creating new messages
	 */
	public AuthSessionStateTag()
	{
		// Message code 5003 and version 1 are fixed for this tag.
		super(5003, 1);
	}

	private String secSignInUserName;
	
	private int authSessionState;

	@Override
	public int parseParams(Asn1Sequence seq) throws ParseException
	{
		int index = super.parseParams(seq);

		// The state integer comes first and is required, then the user name, which is left out when
		// the encoder has none. Any other type at either position raises ParseException.
		AsnObject obj = seq.getElement(index++);

		if (obj instanceof AsnInteger)
			this.authSessionState = ((AsnInteger) obj).getBigInteger().intValue();
		else 
			throw new ParseException("Parameter 'authSessionState' is not of type ASNInteger", 0);

		AsnObject obj2 = index < seq.size() ? seq.getElement(index++) : null;

		if (obj2 instanceof AsnUtf8String)
			this.secSignInUserName = obj2.toString();
		else if (null != obj2)
			throw new ParseException("Parameter 'secSignIdUserName' is not of type ASNUTF8String", 0);

		return index;
	}

	@Override
	public void encodeParams(Asn1Sequence seq) throws ParseException
	{
		super.encodeParams(seq);

		// The state integer is always written first, while the name is added only when it is
		// non-null.
		AsnInteger sessionState = new AsnInteger(BigInteger.valueOf(this.authSessionState));
		seq.addElement(sessionState);
		if (null != this.secSignInUserName)
		{
			AsnUtf8String userName = new AsnUtf8String(this.secSignInUserName);
			seq.addElement(userName);
		}
	}

	public void setAuthSessionState(int authSessionState)
	{
		this.authSessionState = authSessionState;
	}

	public void setSecSignInUserName(String secSignInUserName)
	{
		this.secSignInUserName = secSignInUserName;
	}
	
	
}
