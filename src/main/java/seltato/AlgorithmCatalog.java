package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * A signed algorithm catalogue (PKCS#7): it is accepted only when its signature verifies and its
 * signer is one of the built-in trusted certificates, as for a certificate stack.
 */
public class AlgorithmCatalog {

  /**
   * @param signedCatalog the PKCS#7 encoded catalogue
   * @throws IOException     if the catalogue cannot be read
   * @throws ParseException  if the catalogue is no valid PKCS#7 structure
   * @throws CertException   if the signature cannot be checked
   * @throws StatusException if the signature does not verify or the signer is not trusted
   */
  public AlgorithmCatalog(byte[] signedCatalog) throws IOException, ParseException, CertException, StatusException {
    ArchiveSignedData signedData = new ArchiveSignedData(signedCatalog);
    // The certificate of the first signer is the one checked for trust below; other signers are
    // not looked at.
    X509CertImpl signerCert = signedData.getCertificateAt(0);
    // The signature is checked before the signer is, so a broken signature is reported as a
    // mismatch even when the signer is trusted.
    if (!signedData.verifySignature(0, null, null, null, null, null, true, null)) {
      throw new StatusException(-1, "Signature mismatch");
    }
    // A valid signature alone is not enough: the signer has to match one of the built-in trusted
    // certificates.
    if (!SignatureVerifier3.matchesTrustedCertificate(signerCert)) {
      throw new StatusException(-1, "Algorithm catalog was not signed by an authorized WelroRen employee.");
    }
    // Nothing of the catalogue is kept; a constructor that returns means the catalogue was
    // verified.
    Logger.logInfo("Algorithm catalog was signed by " + signerCert.getSubject().getName() + " at "
        + signedData.getTimestampDate(0));
  }
}
