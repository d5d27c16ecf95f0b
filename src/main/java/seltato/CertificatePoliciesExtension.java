/*
 * Decodes a SEQUENCE of tagged entries into GeneralName objects and prints them as a braced block,
 * one entry per line, indented four spaces deeper than the caller's inset.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extension whose value is a sequence of tagged general names.
 */
public class CertificatePoliciesExtension
	extends CertificateExtension
{
	private List<GeneralName> policyInfos = new ArrayList<GeneralName>();

	public CertificatePoliciesExtension(final Asn1ObjectId extensionId, final boolean critical, final AsnObject extensionValue)
		throws ParseException
	{
		this.extensionId = extensionId;
		this.critical = critical;
		this.extensionValue = extensionValue;
		final Asn1Sequence source = (Asn1Sequence)extensionValue;
		final int n = source.size();
		for (int i=0; i<n; i++)
			{
			// Entries keep their sequence order; an element that is not an Asn1TaggedObject throws
			// ClassCastException.
			final GeneralName pi = new GeneralName((Asn1TaggedObject)source.getElement(i));
			policyInfos.add(pi);
			}
	}

	@Override
	public String toIndentedString(final String inset, final boolean neednl)
		throws ParseException 
	{
	    final String inset2 = inset + "    ";
	    final StringBuilder sb = new StringBuilder();
		if (neednl)
			sb.append(inset);
		// An empty sequence prints as an opening brace, a newline, the inset and a closing brace.
		sb.append("{\n");
		for (final GeneralName poli:policyInfos)
			sb.append(poli.toIndentedString(inset2, true) + '\n');
		sb.append(inset + "}");
		return sb.toString();
	}
}
