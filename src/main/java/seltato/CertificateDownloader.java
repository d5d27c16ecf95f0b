package seltato;

import java.io.IOException;

/**
 * This interface allows loading a referenced certificate during
 * HTTPS connection authentication.
 */
public interface CertificateDownloader {

  /**
   * Downloads a certificate from outside the connected HTTPS server.
   * @param uri The URI of the desired certificate.
   * @return The binary contents.
   * @throws IOException In case of download failure.
   */
  byte[] downloadCertificate(String uri) throws IOException;
  
}
