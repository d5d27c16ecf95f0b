/*
 * Reads the extension value as one BOOLEAN into ca and prints it as true or false.
 */
package seltato;

@SuppressWarnings("serial")
public class BasicConstraintsExtension
	extends CertificateExtension
{
	private boolean ca;

	public BasicConstraintsExtension(final Asn1ObjectId extensionId, final boolean critical, final AsnObject extensionValue)
	{
		this.extensionId = extensionId;
		this.critical = critical;
		this.extensionValue = extensionValue;

	    // A value of any other type throws ClassCastException here, which
	    // CertificateExtension.parse catches and then handles according to criticality.
	    ca = ((AsnBoolean)extensionValue).getValue();
	}
	
	@Override
	public Asn1ObjectId getExtensionId()
		{
		// Returns the standard constant even when the instance was built from the legacy OID,
		// while encoding still writes the stored extensionId field.
		return Asn1ObjectId.intern(Asn1ObjectId.OID_BASIC_CONSTRAINTS_EXT);
		}
	
	public boolean getCa()
	{
		return ca;
	}
	
	@Override
	public String toIndentedString(final String inset, final boolean neednl)
	{
	    StringBuilder sb = new StringBuilder();
		if (neednl)
		    sb.append(inset);

		sb.append(ca);
		return sb.toString();
	}
}
