package seltato;

import java.text.ParseException;

/**
 * Only difference from the {@link CRLDistributionPoints} is the extension ID.
 */
@SuppressWarnings("serial")
public class FreshestCrlExtension
	extends CRLDistributionPoints
{
	public FreshestCrlExtension(final Asn1ObjectId extensionId, final boolean critical, final AsnObject extensionValue)
		throws ParseException
	{
		super(extensionId, critical, extensionValue);
	}
	
	/**
	 * The OID reported here does not depend on the extensionId passed to the constructor.
	 */
	@Override
	public Asn1ObjectId getExtensionId()
		{
		return Asn1ObjectId.intern(Asn1ObjectId.OID_FRESHEST_CRL);
		}
}
