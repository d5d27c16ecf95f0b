package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * Loads a signed Licence XML.
 *
 */
public class LicenceFile {
  private byte[] licenceXml;
  private String signer;
  private Date licenceDate;


  /**
   * Verifies the given PKCS#7 licence signature and extracts the embedded licence XML.
   * @param licenceData the PKCS#7 signature data embedding the XML content.
   * @throws ParseException if the signature uses an expired hash algorithm, is invalid,
   * was not made by an authorized signer or does not embed the licence XML.
   * @throws IOException if the signature data cannot be read.
   */
  public LicenceFile(byte[] licenceData)
  throws ParseException, IOException
  {
    ArchiveSignedData sigAa = new ArchiveSignedData(licenceData);

    // The first certificate is taken as the signer for both the trust check and the signer name.
    X509CertImpl cert0 = sigAa.getCertificateAt(0);

    boolean isOk;
    try
    {
      isOk = sigAa.verifyAtTime(0, null, null, true, false, null);
    }
    catch (CertException e)
    {
      // Every CertException from verification is reported as an expired hash algorithm.
      throw new ParseException("Given licence uses an expired hash algorithm: " +e, 0);
    }

    if (!isOk)
      throw new ParseException("The signature of the licence file is damaged.", 0);

    // Read before the trust check so that the rejection message can name the signer.
    signer = cert0.getSubject().getCommonName();

    // Check if the licence was signed by a licence signature authority:
    if (!SignatureVerifier3.matchesTrustedCertificate(cert0))
    {
      throw new ParseException("The licence was not signed by an authorized Examplesoft employee. Signer is " +signer, 0);
    }

    // Content is taken only after the signature and trust checks pass.
    licenceXml = sigAa.getSignedContent();

    if (null == licenceXml)
      throw new ParseException("The licence signature does not contain the licence XML. Embedded PKCS#7 format is required.", 0);

    licenceDate = sigAa.getTimestampDate(0);
  }


  /**
   * Returns the XML licence file.
   * @return the XML content embedded in the PKCS#7 signature data.
   */
  public byte[] getLicenceXml()
  {
    return licenceXml;
  }



  /**
   * Timestamp date of the first signer.
   */
  public Date getLicenceDate() {
    return licenceDate;
  }
} // end public class LicenceFile
