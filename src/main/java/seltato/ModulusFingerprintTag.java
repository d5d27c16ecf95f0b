/*
 * Reads and writes one octet-string modulus fingerprint that follows the parameters handled by
 * ProtocolMessage. Parsing and encoding both use the same position, just after the parent's
 * fields.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * This message tag adds a modulus fingerprint to a protocol message.
 */
public class ModulusFingerprintTag extends ProtocolMessage
{

	private byte[] modulusFingerprint;

	public ModulusFingerprintTag()
	{
		super();
	}

	@Override
	public int parseParams(Asn1Sequence seq) throws ParseException
	{
		int index = super.parseParams(seq);

		// Takes the element right after the parent's parameters and moves the index past it, so
		// the caller continues at the next field.
		AsnObject obj = seq.getElement(index++);

		if (obj instanceof AsnOctetString)
		{
			try
			{
				byte[] thisModFingerprint = ((AsnOctetString) obj).getOctets();
				this.modulusFingerprint = thisModFingerprint;
			}
			catch(IOException e)
			{
				// Both a failed octet read and a wrong element type end as ParseException with
				// offset 0.
				throw new ParseException("Could not get the modulus fingerprint from the message: " + e.getMessage(), 0);
			}
		}
		else 
			throw new ParseException("Parameter 'modFingerprint' is not of type ASNOctetString", 0);

		return index;
	}

	@Override
	public void encodeParams(Asn1Sequence seq) throws ParseException
	{
		super.encodeParams(seq);
		
		AsnOctetString octets = new AsnOctetString(this.modulusFingerprint);
		seq.addElement(octets);
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getModulusFingerprint()
	{
		return this.modulusFingerprint;
	}

}
