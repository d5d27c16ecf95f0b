package seltato;

/**
 * This interface prescribes the method
 * {@link seltato.DigestProvider#computeDigest(byte[])
 * computeDigest(byte[])}.
 *
 */
public interface DigestProvider
{
  /**
   * Takes a DER encoded certificate and returns the result as a CrlInfo.
   */
  CrlInfo computeDigest(byte [] derCert);
}
