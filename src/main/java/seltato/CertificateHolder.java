package seltato;

/**
 * Common view of objects that may or may not hold a certificate.
 */
public interface CertificateHolder
{
  /**
   * Gets the certificate of this object.
   * 
   * @return the certificate or null
   */
  Certificate getCertificate();
}
