/*
 * Keeps the toString form of the decoded value and prints it after an optional inset.
 */
package seltato;

/**
 * Extension shown by the string form of its value.
 */
@SuppressWarnings("serial")
public class StringValueExtension
	extends CertificateExtension
{
	private String text;

	public StringValueExtension(final Asn1ObjectId extensionId, final boolean critical, final AsnObject extensionValue)
	{
		this.extensionId = extensionId;
		this.critical = critical;
		this.extensionValue = extensionValue;
		// Captured once at construction, so printing never calls toString on the value again.
		text = extensionValue.toString();
	}
	
	@Override
	public String toIndentedString(final String inset, final boolean neednl)
	{
	    final StringBuilder sb = new StringBuilder();
		if (neednl)
			sb.append(inset);
		sb.append(text);
		return sb.toString();
	}
}
