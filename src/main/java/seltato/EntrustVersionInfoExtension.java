/*
 * Reads a SEQUENCE whose first element is kept in its string form and whose second is a BIT STRING
 * of flags. It prints the version and then one line per set flag inside a braced block indented
 * four spaces deeper.
 */
package seltato;

public class EntrustVersionInfoExtension
	extends CertificateExtension
{
	// Value: SEQUENCE of the Entrust version and a BIT STRING of info flags

	private String entrustVersion;
	private boolean keyUpdateAllowed;
	private boolean pkixCertificate;
	private boolean enterpriseCategory;
	private boolean webCategory;
	private boolean setCategory;
	
	public EntrustVersionInfoExtension(final Asn1ObjectId extensionId, final boolean critical, final AsnObject extensionValue)
	{
		this.extensionId = extensionId;
		this.critical = critical;
		this.extensionValue = extensionValue;

		// A value that is not a SEQUENCE with a BIT STRING as its second element throws
		// ClassCastException here.
		final Asn1Sequence seq  = (Asn1Sequence)extensionValue;
	    entrustVersion = seq.getElement(0).toString();
	    final AsnBitString bitStr = (AsnBitString)seq.getElement(1);
	    // Bit positions 0, 2, 3, 4 and 5 map to the five flag fields in that order.
	    keyUpdateAllowed = bitStr.getBit(0);
	    pkixCertificate = bitStr.getBit(2);
	    enterpriseCategory = bitStr.getBit(3);
	    webCategory = bitStr.getBit(4);
	    setCategory = bitStr.getBit(5);
	}
	
	@Override
	public String toIndentedString(final String inset, final boolean neednl)
	{
	    final StringBuilder sb = new StringBuilder();
	    final String inset2 = inset + "    ";
		if (neednl)
			sb.append(inset);
		sb.append("{\n");
		sb.append(inset2);
		sb.append("Entrust version = ");
		sb.append(entrustVersion);
		sb.append('\n');
		// A cleared flag prints nothing, so a value with no flags set yields only the version line
		// between the braces.
		if (keyUpdateAllowed)
		{
			sb.append(inset2);
			sb.append("Key update allowed");
			sb.append('\n');
		}
		if (pkixCertificate)
		{
			sb.append(inset2);
			sb.append("PKIX certificate");
			sb.append('\n');
		}
		if (enterpriseCategory)
		{
			sb.append(inset2);
			sb.append("Enterprise category");
			sb.append('\n');
		}
		if (webCategory)
		{
			sb.append(inset2);
			sb.append("Web category");
			sb.append('\n');
		}
		if (setCategory)
		{
			sb.append(inset2);
			sb.append("SET Category");
			sb.append('\n');
		}
		sb.append(inset + "}");
		return sb.toString();
	}
}
