package seltato;

/**
 * Pairs a certificate with a profile id.
 *
 */
public class ProfileRef
{
	/**
	 * The certificate.
	 */
	private X509CertImpl certificate;
	/**
	 * The profile id.
	 */
	private Long profileId;

	/**
	 * Creates a new pairing.
	 * @param certificate The certificate.
	 * @param profileId The profile id.
	 */
	public ProfileRef(X509CertImpl certificate, Long profileId)
	{
		// Both values are stored as given, and neither is checked for null.
		this.certificate = certificate;
		this.profileId = profileId;
	}

	/**
	 * Returns the certificate.
	 * @return The certificate.
	 */
	public X509CertImpl getCertificate()
	{
		return certificate;
	}

	/**
	 * Returns the profile id.
	 * @return The profile id.
	 */
	public Long getProfileId()
	{
		return profileId;
	}
}
