package seltato;

/**
 * A certificate of a smartcard to be registered, with the certificate profile it is registered
 * under.
 */
public class CertRequest
{
	private final X509CertImpl certificate;
	private final Long certProfileId;

	public CertRequest(X509CertImpl certificate, Long certProfileId)
	{
		this.certificate = certificate;
		// The profile id is a Long and is not checked, so it may be null.
		this.certProfileId = certProfileId;
	}

	public X509CertImpl getCertificate()
	{
		return certificate;
	}

	public Long getCertProfileId()
	{
		return certProfileId;
	}
}
