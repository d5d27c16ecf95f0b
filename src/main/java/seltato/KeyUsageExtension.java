/*
 * Converts between a key usage BIT STRING and nine boolean flags. Decoding reads eight flags from
 * the first payload byte, highest bit first, and the ninth through getBit(8). The building
 * constructor packs seven flags into one byte and marks the extension critical. toIndentedString
 * writes one sentence per set flag, and the is-methods forward to the get-methods.
 */
package seltato;

/**
 * Key usage extension.
 */
@SuppressWarnings("serial")
public class KeyUsageExtension
	extends CertificateExtension
{
	private boolean digitalSignature;	
	private boolean nonRepudiation;
	private boolean keyEncipherment;
	private boolean dataEncipherment;
	private boolean keyAgreement;
	private boolean keyCertSign;
	private boolean crlSign;
	private boolean encipherOnly;
	private boolean decipherOnly;

	public KeyUsageExtension(final Asn1ObjectId extensionId, final boolean critical, final AsnObject extensionValue)
	{
		this.extensionId = extensionId;
		this.critical = critical;
		this.extensionValue = extensionValue;
		
		final AsnBitString bitStr = (AsnBitString)extensionValue;
		// An empty payload makes bits[0] throw ArrayIndexOutOfBoundsException.
		final byte[] bits = bitStr.getPayload();
		// The masks run from 0x80 down to 0x01, so a first byte of 0xA0 sets digitalSignature and
		// keyEncipherment and nothing else.
		digitalSignature	= (bits[0] & 0x80) > 0;
		nonRepudiation		= (bits[0] & 0x40) > 0;
		keyEncipherment		= (bits[0] & 0x20) > 0;
		dataEncipherment	= (bits[0] & 0x10) > 0;
		keyAgreement		= (bits[0] & 0x08) > 0;	
		keyCertSign			= (bits[0] & 0x04) > 0;	
		crlSign				= (bits[0] & 0x02) > 0;
		encipherOnly		= (bits[0] & 0x01) > 0;
		// Read by index rather than from bits[0], because the first byte has no room left for a
		// ninth flag.
		decipherOnly		= bitStr.getBit(8);
	}

	/**
	 * Creates a critical key usage extension with the given usages.
	 */
	public KeyUsageExtension(final boolean digitalSignature, final boolean nonRepudiation, final boolean keyEncipherment,
			final boolean dataEncipherment, final boolean keyAgreement, final boolean keyCertSign, final boolean crlSign)
	{
		extensionId = Asn1ObjectId.intern(Asn1ObjectId.OID_KEY_USAGE);
		// encipherOnly and decipherOnly have no arguments here and stay false.
		critical = true;
		
		this.digitalSignature = digitalSignature;
		this.nonRepudiation = nonRepudiation;
		this.keyEncipherment = keyEncipherment;
		this.dataEncipherment = dataEncipherment;
		this.keyAgreement = keyAgreement;
		this.keyCertSign = keyCertSign;
		this.crlSign = crlSign;
		
		// For example, digitalSignature and keyCertSign alone give 0x80 | 0x04 = 0x84. The lowest
		// bit is never set, because encipherOnly has no argument.
		final byte byteVal = (byte) (
			(this.digitalSignature ? (byte)0x80 : 0) |
			(this.nonRepudiation ? (byte)0x40 : 0) |
			(this.keyEncipherment ? (byte)0x20 : 0) |
			(this.dataEncipherment ? (byte)0x10 : 0) |
			(this.keyAgreement ? (byte)0x08 : 0) |
			(this.keyCertSign ? (byte)0x04 : 0) |
			(this.crlSign ? (byte)0x02 : 0));
		
		this.extensionValue = new AsnBitString((byte)1, new byte[] {byteVal});
	}

	public boolean getDigitalSignature()
	{
		return digitalSignature;
	}
	
	public boolean getNonRepudiation()
	{
		return nonRepudiation;
	}
	
	public boolean getKeyEncipherment()
	{
		return keyEncipherment;
	}

	public boolean getDataEncipherment()
	{
		return dataEncipherment;
	}

	public boolean getKeyAgreement()
	{
		return keyAgreement;
	}

	public boolean getKeyCertSign()
	{
		return keyCertSign;
	}

	public boolean getCrlSign()
	{
		return crlSign;
	}

	public boolean getEncipherOnly()
	{
		return encipherOnly;
	}

	public boolean getDecipherOnly()
	{
		return decipherOnly;
	}

	/**
	 * The bytes of the key usage bit string, the first usages in the first byte.
	 */
	public byte[] getBits()
	{
		// Reads through extensionValue, so it returns the decoded or built bit string, not bits
		// rebuilt from the flag fields.
		return ((AsnBitString)extensionValue).getPayload();
	}
	
	@Override
	public String toIndentedString(final String inset, final boolean neednl)
	{
	    final StringBuilder sb = new StringBuilder();
	    final String inset2 = inset + "    ";

		if (neednl)
			sb.append(inset);

		// Each set flag adds its sentence, a newline and the deeper inset, ready for the next
		// sentence.
		if (digitalSignature) {
			sb.append("Generation of digital signatures");
			sb.append('\n');
			sb.append(inset2);
		}
		
		if (nonRepudiation) {
			sb.append("Generation of non-repudiation signatures");
			sb.append('\n');
			sb.append(inset2);
		}

		if (keyEncipherment) {
			sb.append("Encipherment of symmetric keys");
			sb.append('\n');
			sb.append(inset2);
		}
			
		if (dataEncipherment) {
			sb.append("Direct data encipherment");
			sb.append('\n');
			sb.append(inset2);
		}

		if (keyAgreement) {
			sb.append("Key agreement for Diffie/Hellman keys");
			sb.append('\n');
			sb.append(inset2);
		}

		if (keyCertSign) {
			sb.append("Generation of certificate signatures");
			sb.append('\n');
			sb.append(inset2);
		}

		if (crlSign) {
			sb.append("Generation of signatures for certificate revocation lists");
			sb.append('\n');
			sb.append(inset2);
		}

		if (encipherOnly) {
			sb.append("Enciphering data while performing key agreement.");
			sb.append('\n');
			sb.append(inset2);
		}

		if (decipherOnly) {
			sb.append("Deciphering data while performing key agreement.");
			sb.append('\n');
			sb.append(inset2);
		}
		
		// Removes the trailing newline and inset after the last sentence. With an empty inset and
		// only digitalSignature, the buffer is 32 + 1 + 4 = 37 chars and is cut to 32. With no
		// flag set, the buffer holds at most the inset, which is shorter than inset2, so nothing
		// is cut.
		if (sb.length() > inset2.length())
		    sb.setLength(sb.length() - inset2.length() - 1);

		return sb.toString();
	}

	// The bits under the names of the boolean accessors.

	public boolean isDigitalSignature()
	{
		return getDigitalSignature();
	}

	public boolean isNonRepudiation()
	{
		return getNonRepudiation();
	}

	public boolean isKeyEncipherment()
	{
		return getKeyEncipherment();
	}

	public boolean isDataEncipherment()
	{
		return getDataEncipherment();
	}

	public boolean isKeyAgreement()
	{
		return getKeyAgreement();
	}

	public boolean isKeyCertSign()
	{
		return getKeyCertSign();
	}

	public boolean isCrlSign()
	{
		return getCrlSign();
	}

	public boolean isEncipherOnly()
	{
		return getEncipherOnly();
	}

	public boolean isDecipherOnly()
	{
		return getDecipherOnly();
	}
}
