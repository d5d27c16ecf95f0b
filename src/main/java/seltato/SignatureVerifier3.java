package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks whether a certificate belongs to one of the signers authorised to sign licences,
 * certificate batches and certificate stacks.
 */
public final class SignatureVerifier3
{
  /**
   * SHA-256 fingerprints (hex) of the certificates of the authorised signers. A certificate that is
   * not listed here is never accepted.
   */
  private static final String[] TRUSTED_FINGERPRINTS = {};

  private SignatureVerifier3()
  {
  }

  /**
   * @param cert the signer certificate
   * @return true if the certificate is one of the authorised signers' certificates
   */
  public static boolean matchesTrustedCertificate(X509CertImpl cert)
  {
    // A missing certificate or encoding is refused without hashing.
    if (null == cert || null == cert.getDerEncoded())
      return false;
    String fingerprint;
    try
    {
      // Hex of the SHA-256 over the DER encoding; equalsIgnoreCase below lets the list hold upper-
      // or lower-case hex.
      fingerprint = HexUtil.toHex(MessageDigest.getInstance("SHA-256").digest(cert.getDerEncoded()));
    }
    catch (NoSuchAlgorithmException e)
    {
      // Without SHA-256 the certificate is refused, not accepted unchecked.
      Logger.logException(e);
      return false;
    }
    for (String trusted : TRUSTED_FINGERPRINTS)
    {
      if (trusted.equalsIgnoreCase(fingerprint))
        return true;
    }
    return false;
  }
}
