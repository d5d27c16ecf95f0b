package seltato;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import welroren.secpki.api.SecPkiApiOptions;

/**
 * SecPKI server connector.
 * It is used to verify server certificates during connection building.
 */
public class SecPkiServerCertVerifier implements FileHandler {
   /**
   * Defines a list of trusted certificates.
   */
  private HashSet<BinaryData> trustedCertificates;

  /**
   * The validator.
   */
  private CertChainValidator2 chainValidator;

  /**
   * In case a resource archive is used, we cannot load the certificates from the file system.
   */
  private JarArchive resourceLoader;

  /**
   * The constructor.
   * @param downloader The downloader.
   * @param options The options.
   * @param resourceLoader The resource loader.
   */
  public SecPkiServerCertVerifier(final CertificateDownloader downloader,
      final SecPkiApiOptions options, final JarArchive resourceLoader) {
    // Reads trusted certificates for index 0, 1, 2 and so on. At each index a Base64 value wins
    // over a named certificate. The loop stops at the first index with neither, so a gap in the
    // numbering ends the list.
    this.resourceLoader = resourceLoader;
    trustedCertificates = new HashSet<BinaryData>();
    for (int i = 0; ; i++) {
      byte[] certBytes = null;
      
      String base64 = options.getTrustedSecPKIServerTlsCertBase64(i);
      if (null != base64) {
        Logger.logVerbose("Trusted SecPKI server certificate " + i 
            + " specified as Base64.");
        certBytes = Base64Codec.decode(base64);
      } else {
        
        String name = options.getSecAppServerTlsCert(i);
        if (null == name) {
          break;
        } else {

          Logger.logVerbose("Loading trusted SecPKI server certificate " 
              + i + " (" + name + ").");
          try {
            // Named certificates are tried from the downloader first. If that fails or returns
            // null, they come from the resource archive, or from resource bytes when no archive is
            // given. A certificate found nowhere is logged and skipped without ending the loop.
            certBytes = downloader.downloadCertificate(name);
          } catch (Exception ex) {
            Logger.logException(ex);
            Logger.logWarning("Trusted SecPKI server certificate " 
                + i + " (" + name + ") not found in download location: " + ex);
          }
          if (null == certBytes) {
            certBytes = resourceLoader == null 
                ? SecureFileUtil.readResourceBytes(name) 
                    : resourceLoader.getEntry(name);
            if (null == certBytes) {
              Logger.logWarning("Trusted SecPKI server certificate " 
                  + i + " (" + name + ") not found in resource.");
            }
          }
        }
      }
      
      if (null != certBytes) {
        try {
          X509CertImpl cert = new X509CertImpl(certBytes);
          Logger.logInfo("Will trust SecPKI server's TLS certificate of \""
              + cert.getSubject().getCommonName() + "\".");
        } catch (Exception ex) {
          Logger.logException(ex, "Configured Trusted"
              + " SecPKI server TLS certificate " + i + " cannot be parsed");
        }
        // Added even when parsing failed, because matching compares the raw encoded bytes only.
        trustedCertificates.add(new BinaryData(certBytes));
      } 
      
    }
    if (trustedCertificates.isEmpty()) {
      Logger.logInfo("No SecPKI server trusted TLS certificate configured."
          + " The server's certificate will still be accepted if its CA is"
          + " trusted and the host name matches.");
    } else {
      Logger.logInfo(trustedCertificates.size()
          + " trusted SecPKI server TLS certificates configured.");
    }
  }

 
  /**
   * Gets the validator. If null, the configured CA certificates will be loaded.
   * @return the validator
   */
  private final CertChainValidator2 getChainValidator() {
    // The CA store is loaded only on the first chain validation, from the same resource archive.
    if (null == chainValidator) {
      CaCertStore caCertStore = new CaCertStoreLoader(resourceLoader).load(); 
      chainValidator = new CertChainValidator2(caCertStore);
    }
    return chainValidator;
  }
  
  /**
   * Verifies the certificate chain of a server during a HTTPS connection handshake.
   * If trusted certificates are configured, the leaf certificate must be one of them.
   * Otherwise the chain is validated and the host name must match the certificate.
   * In case of failure an IO exception is thrown.
   * @param certChain The certificate chain, starting with the leaf certificate.
   * @param hostName The connected host name.
   * @throws IOException In case of verification failure.
   */
  @Override
  public void handleFiles(final X509CertImpl[] certChain, final String hostName) throws IOException {
    X509CertImpl[] intermediateCerts = null;
    
    X509CertImpl cert0;
    byte[] cert0Bytes;
    // A null or empty chain fails here and surfaces as an IOException.
    try {
      cert0 = certChain[0];
      cert0Bytes = cert0.getEncoded();
      if (certChain.length > 1) {
        intermediateCerts = new X509CertImpl[certChain.length - 1];
        System.arraycopy(certChain, 1, intermediateCerts, 0, certChain.length - 1);
      }
    } catch (Exception ex) {
      throw new IOException(MessageCatalog.getText(95000005) + ex);
    }
    // A leaf byte-identical to a trusted certificate is accepted with no chain, validity or host
    // name check.
    if (trustedCertificates != null 
        && trustedCertificates.contains(new BinaryData(cert0Bytes))) {
      // this is an additional permission for certificates which cannot be normally validated
      // through the script below.
      Logger.logInfo("SecPKI server's certificate of " 
          + cert0.getSubject().getCommonName() 
          + " is identical to a configured trusted certificate.");
    } else {

      String errMessage = null;
      
      // Once any trusted certificate is configured, chain validation is skipped entirely. A leaf
      // not in the set is always rejected.
      boolean trustedCertInUse = (trustedCertificates != null 
          && !trustedCertificates.isEmpty());
      if (!trustedCertInUse) {
        CertChainValidator2 chainValidator = getChainValidator();
        if (null != chainValidator) {
          List<String> warnings = new ArrayList<String>();
          List<X509CertImpl> rootCerts = new ArrayList<X509CertImpl>();
          boolean ocspCertUsed = false;
          boolean fastMode = true;
          boolean caProtected = false;
          boolean checkValidity = true;

          chainValidator.setIntermediateCerts(intermediateCerts);
          // Only a result of 1 counts as valid. fastMode is true and checkValidity is true for
          // this call.
          if (1 != chainValidator.validate(cert0, new Date(), warnings,
                  rootCerts, ocspCertUsed, fastMode, caProtected,
                  checkValidity)) {
            Logger.logWarning("SecPKI Server certificate of " 
                + cert0.getSubject().getCommonName() 
                + " not accepted during certificate chain validation.");
            for (String w : warnings) {
              Logger.logWarning(w);
            }
            // fall through to throw the exception
          } else {

            boolean hostNameMatches = false;
            // One matching DNS name is enough. A certificate without DNS names never matches.
            for (String name : cert0.getDnsNames()) {
              if (matchesHostName(hostName, name)) {
                Logger.logVerbose("SecPKI Server certificate of " 
                    + cert0.getSubject().getCommonName() 
                    + " contains the subject name \"" + name 
                    + "\" which matches the connected host name \"" 
                    + hostName + "\".");
                hostNameMatches = true;
                break;
              }
            }
            if (!hostNameMatches) {
              Logger.logWarning("SecPKI Server certificate of " 
                  + cert0.getSubject().getCommonName() 
                  + " does not contain a subject name matching the connected host name \"" 
                  + hostName + "\".");
              // fall through to throw the exception
            } else {
              // Only this path, and the trusted-certificate match above, return without throwing.
              return;
            }
          }
        }
      }
      
      if (trustedCertInUse) {
        errMessage = MessageCatalog.getText(95000006);
      } else {
        errMessage = MessageCatalog.getText(95000007);
      }
      // The certificate text is logged only in trusted-certificate mode.
      Logger.logError(errMessage + (trustedCertInUse ? cert0.toString() : ""));
      throw new IOException(errMessage);
    }
  }
  

  /**
   * Checks if a host name matches a certified host name, possibly containing wildcard notation.
   * Note that this does not implement all matching rules defined by RFC 2818, Section 3.1.
   * @param hostName The connected host name.
   * @param certName The host name certified in a certificate.
   * @return true if the two host names match.
   */
  public static boolean matchesHostName(final String hostName, final String certName) {
    // Comparison ignores case. A leading "*." is stripped, and the rest must have a dot after its
    // first character, so "*.com" and ".com" are refused. "*.example.com" matches "a.example.com"
    // and "a.b.example.com" but not "example.com" itself.
    String lcHostName = hostName.toLowerCase();
    String lcName = certName.toLowerCase();
    
    // Check for a wildcard name.
    boolean hasAsterisk = lcName.startsWith("*."); 
    if (hasAsterisk) {
      lcName = lcName.substring(2);
    }
    
    // The certified name (without a wildcard prefix) must contain a dot after its first character.
    if (0 >= lcName.indexOf('.')) {
      Logger.logWarning("Certified host name " + certName 
          + " ignored since it does not contain enough dots.");
    } else {
      if (hasAsterisk) {
        // Wildcard match. The connected host name must be a subdomain of the certified host name.
        if (lcHostName.endsWith("." + lcName)) {
          return true;
        }
      } else {
        // Normal match. The two host names must be equal from beginning to end.
        if (lcHostName.equals(lcName)) {
          return true;
        }
      }
    }
    
    return false;
  }

}
