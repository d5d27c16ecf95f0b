/*
 * Keeps an INTEGER extension value as a BigInteger and prints it as a single SkipCerts line.
 */
package seltato;

import java.math.BigInteger;

@SuppressWarnings("serial")
public class InhibitAnyPolicyExtension
	extends CertificateExtension
{
	private BigInteger skipCerts;

	public InhibitAnyPolicyExtension(final Asn1ObjectId extensionId, final boolean critical, final AsnObject extensionValue)
	{
		this.extensionId = extensionId;
		this.critical = critical;
		this.extensionValue = extensionValue;
		skipCerts = ((AsnInteger)extensionValue).getBigInteger();
	}
	
	
	@Override
	public String toIndentedString(final String inset, final boolean neednl)
	{
	    // Ignores inset and neednl, so this line is never indented, whatever the caller passes.
	    return "SkipCerts = " + skipCerts; 
	}
}
