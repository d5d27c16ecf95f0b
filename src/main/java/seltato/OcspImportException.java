package seltato;

/**
 * An OCSP response cannot be imported or signed because the certificate chain of its signer (or
 * of the certificate it is about) cannot be validated. It names the certificate concerned when
 * one is known.
 */
public class OcspImportException extends StatusException
{
  private static final long serialVersionUID = 1L;

  /**
   * Transient, so the certificate is not serialized and getCertificate returns null after
   * deserialization.
   */
  private final transient X509CertImpl certificate;

  /**
   * @param msg         the reason
   * @param certificate the certificate whose chain failed, or null
   */
  public OcspImportException(String msg, X509CertImpl certificate)
  {
    super(msg);
    // May be null when no certificate is known.
    this.certificate = certificate;
  }

  /**
   * @param msg         the reason
   * @param certificate the certificate whose chain failed, or null
   * @param cause       the failure met
   */
  public OcspImportException(String msg, X509CertImpl certificate, Throwable cause)
  {
    super(msg, cause);
    this.certificate = certificate;
  }

  /**
   * The certificate whose chain failed, or null when none is known.
   */
  public X509CertImpl getCertificate()
  {
    return certificate;
  }
}
