/*
 * Splits one INTEGER value into two 16-bit indexes and prints them on a single line.
 */
package seltato;

/**
 * Extension holding a certificate index and a key index packed into one integer.
 */
@SuppressWarnings("serial")
public class IndexPairExtension
	extends CertificateExtension
{
	private int certIndex;
	private int keyIndex;

	public IndexPairExtension(final Asn1ObjectId extensionId, final boolean critical, final AsnObject extensionValue)
	{
		this.extensionId = extensionId;
		this.critical = critical;
		this.extensionValue = extensionValue;
		// intValue keeps the low 32 bits. The low half becomes certIndex and the next half
		// keyIndex, so 0x00030002 gives certIndex 2 and keyIndex 3. The masks keep both in 0 to
		// 65535 even for negative values.
		final int lvl = ((AsnInteger)extensionValue).getBigInteger().intValue();
		certIndex = lvl & 0xffff;
		keyIndex = (lvl >> 16) & 0xffff;
	}
	
	@Override
	public String toIndentedString(final String inset, final boolean neednl)
	{
	    final StringBuilder sb = new StringBuilder();
		if (neednl)
			sb.append(inset);
		sb.append("certIndex = " + certIndex + ", keyIndex = " + keyIndex);
		return sb.toString();
	}
}
