package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FIDO Meta Data TOC Parser class.
 */
public class FidoMetadataTocParser {
  // In-memory cache of CRLs by distribution point URI
  private static Map<String, byte[]> crlCache = new HashMap<>();

  /**
   * Parse and verify the FIDO metadata.
   *
   * @param jwt The JWT Token containing the FIDO metadata.
   * @param verifyRevocation Whether to use the conformance test root certificate and check for certificate
   *                         revocation using the cert's CRL
   * @return The payload of the JWT Token.
   * @throws ParseException if the JWT Token looks invalid.
   * @throws IllegalArgumentException if the FIDO Meta Data TOC JWT is not valid.
   */
  public static JsonObject parseAndVerifyToc(byte[] jwt, boolean verifyRevocation) throws ParseException, IOException, CertException, AuthException2 {
    // Checks run in this order: allowed alg, validity dates of the x5c certs, chain signatures up
    // to the embedded root, the JWT signature with the first cert's key, then CRLs when
    // verifyRevocation is true. Any failure throws, and no payload is returned.
    Logger.logVerbose("Parsing and verifying FIDO Meta Data TOC");
    JsonParser2 parser = new JsonParser2(new String(jwt));
    String alg = parser.getHeader().getString("alg");
    // The alg comparison is case-insensitive. Anything other than ES256 or RS256 is rejected
    // before any certificate work.
    if (!alg.equalsIgnoreCase("ES256") && !alg.equalsIgnoreCase("RS256")) {
      throw new IllegalArgumentException("FIDO Meta Data TOC JWT has alg " + alg + " but we expected ES256 or RS256");
    }

    // certificate chain, starting with leaf, then intermediaries (not including Root)
    List<String> x5c = parser.getHeader().getArray("x5c").toStringList();
    // There is one extra slot for the embedded root, which goes last. With an empty x5c, slot 0 is
    // the root itself, so the JWT signature is checked with the root's key.
    X509CertImpl[] x509CertImpls = new X509CertImpl[x5c.size() + 1];
    for (int i=0; i<x5c.size(); i++) {
      x509CertImpls[i] = new X509CertImpl(Base64Codec.decode(x5c.get(i)));
      // Only the x5c certificates get this date check; the embedded root does not.
      if (new Date().before(x509CertImpls[i].getNotBefore()) || new Date().after(x509CertImpls[i].getNotAfter())) {
        throw new IllegalArgumentException("FIDO Meta Data TOC JWT cert chain is not valid: " + i + " is not within its validity period");
      }
    }

    // Get the appropriate Root certificate depending on whether we want to get the test TOC or the real TOC
    PemCertificate[] rootCertResponses;
    // verifyRevocation decides both which embedded root anchors the chain and whether CRLs are
    // checked.
    if (verifyRevocation) {
      rootCertResponses = CertificateHashUtil.parsePem("-----BEGIN CERTIFICATE-----\n" +
          "MIICaDCCAe6gAwIBAgIPBCqih0DiJLW7+UHXx/o1MAoGCCqGSM49BAMDMGcxCzAJ\n" +
          "BgNVBAYTAlVTMRYwFAYDVQQKDA1GSURPIEFsbGlhbmNlMScwJQYDVQQLDB5GQUtF\n" +
          "IE1ldGFkYXRhIDMgQkxPQiBST09UIEZBS0UxFzAVBgNVBAMMDkZBS0UgUm9vdCBG\n" +
          "QUtFMB4XDTE3MDIwMTAwMDAwMFoXDTQ1MDEzMTIzNTk1OVowZzELMAkGA1UEBhMC\n" +
          "VVMxFjAUBgNVBAoMDUZJRE8gQWxsaWFuY2UxJzAlBgNVBAsMHkZBS0UgTWV0YWRh\n" +
          "dGEgMyBCTE9CIFJPT1QgRkFLRTEXMBUGA1UEAwwORkFLRSBSb290IEZBS0UwdjAQ\n" +
          "BgcqhkjOPQIBBgUrgQQAIgNiAASKYiz3YltC6+lmxhPKwA1WFZlIqnX8yL5RybSL\n" +
          "TKFAPEQeTD9O6mOz+tg8wcSdnVxHzwnXiQKJwhrav70rKc2ierQi/4QUrdsPes8T\n" +
          "EirZOkCVJurpDFbXZOgs++pa4XmjYDBeMAsGA1UdDwQEAwIBBjAPBgNVHRMBAf8E\n" +
          "BTADAQH/MB0GA1UdDgQWBBQGcfeCs0Y8D+lh6U5B2xSrR74eHTAfBgNVHSMEGDAW\n" +
          "gBQGcfeCs0Y8D+lh6U5B2xSrR74eHTAKBggqhkjOPQQDAwNoADBlAjEA/xFsgri0\n" +
          "xubSa3y3v5ormpPqCwfqn9s0MLBAtzCIgxQ/zkzPKctkiwoPtDzI51KnAjAmeMyg\n" +
          "X2S5Ht8+e+EQnezLJBJXtnkRWY+Zt491wgt/AwSs5PHHMv5QgjELOuMxQBc=\n" +
          "-----END CERTIFICATE-----");
    }
    else {
      rootCertResponses = CertificateHashUtil.parsePem("-----BEGIN CERTIFICATE-----\n" +
        "MIIDXzCCAkegAwIBAgILBAAAAAABIVhTCKIwDQYJKoZIhvcNAQELBQAwTDEgMB4G\n" +
        "A1UECxMXR2xvYmFsU2lnbiBSb290IENBIC0gUjMxEzARBgNVBAoTCkdsb2JhbFNp\n" +
        "Z24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMDkwMzE4MTAwMDAwWhcNMjkwMzE4\n" +
        "MTAwMDAwWjBMMSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLSBSMzETMBEG\n" +
        "A1UEChMKR2xvYmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjCCASIwDQYJKoZI\n" +
        "hvcNAQEBBQADggEPADCCAQoCggEBAMwldpB5BngiFvXAg7aEyiie/QV2EcWtiHL8\n" +
        "RgJDx7KKnQRfJMsuS+FggkbhUqsMgUdwbN1k0ev1LKMPgj0MK66X17YUhhB5uzsT\n" +
        "gHeMCOFJ0mpiLx9e+pZo34knlTifBtc+ycsmWQ1z3rDI6SYOgxXG71uL0gRgykmm\n" +
        "KPZpO/bLyCiR5Z2KYVc3rHQU3HTgOu5yLy6c+9C7v/U9AOEGM+iCK65TpjoWc4zd\n" +
        "QQ4gOsC0p6Hpsk+QLjJg6VfLuQSSaGjlOCZgdbKfd/+RFO+uIEn8rUAVSNECMWEZ\n" +
        "XriX7613t2Saer9fwRPvm2L7DWzgVGkWqQPabumDk3F2xmmFghcCAwEAAaNCMEAw\n" +
        "DgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFI/wS3+o\n" +
        "LkUkrk1Q+mOai97i3Ru8MA0GCSqGSIb3DQEBCwUAA4IBAQBLQNvAUKr+yAzv95ZU\n" +
        "RUm7lgAJQayzE4aGKAczymvmdLm6AC2upArT9fHxD4q/c2dKg8dEe3jgr25sbwMp\n" +
        "jjM5RcOO5LlXbKr8EpbsU8Yt5CRsuZRj+9xTaGdWPoO4zzUhw8lo/s7awlOqzJCK\n" +
        "6fBdRoyV3XpYKBovHd7NADdBj+1EbddTKJd+82cEHhXXipa0095MJ6RMG3NzdvQX\n" +
        "mcIfeg7jLQitChws/zyrVQ4PkX4268NXSb7hLi18YIvDQVETI53O9zJrlAGomecs\n" +
        "Mx86OyXShkDOOyyGeMlhLxS67ttVb9+E7gUJTb0o2HLO02JQZR7rkpeDMdmztcpH\n" +
        "WD9f\n" +
        "-----END CERTIFICATE-----");
    }
    // Only the first certificate parsed from the PEM text is used.
    x509CertImpls[x509CertImpls.length-1] = new X509CertImpl(rootCertResponses[0].getEncoded());

    // Now validate that each cert is signed by its parent (and hence the entire chain)
    for (int i=0; i<x509CertImpls.length-1; i++) {
      // Each cert must be signed by the next one, ending at the embedded root. So x5c must run
      // leaf first and must leave out the root.
      if (!x509CertImpls[i].isSignedBy(x509CertImpls[i+1])) {
        String msg = "FIDO Meta Data TOC JWT cert chain is not valid. Cert=" + x509CertImpls[i] + " Issuer=" +  x509CertImpls[i+1];
        Logger.logError(msg);
        throw new IllegalArgumentException("FIDO Meta Data TOC JWT cert chain is not valid: " + i + " is not signed by " + (i+1));
      }
    }

    // Now actually validate the signature
    byte[] inputString = parser.getSigningInput();
    // The digest is computed once here, and both verifiers receive the hash rather than the
    // signing input.
    Digest sha256Digest = new Sha256Digest();
    sha256Digest.update(inputString);
    byte[] inputHash = sha256Digest.digest();

    boolean valid;
    byte[] signature = parser.getSignature();

    if (alg.equalsIgnoreCase("ES256")) {
      // A JWS ES256 signature is the raw 64-byte concatenation of r and s, 32 bytes each, not a
      // DER structure.
      byte[] sigR = new byte[32];
      byte[] sigS = new byte[32];
      System.arraycopy(signature, 0, sigR, 0, sigR.length);
      System.arraycopy(signature, sigR.length, sigS, 0, sigS.length);
      EcContentSigner ecPublicKey = x509CertImpls[0].getEcPublicKey();
      // BigInteger(1, ...) reads r and s as unsigned, so a high first byte does not make them
      // negative.
      valid = new EcSignatureVerifier(ecPublicKey.getDomainParameters()).verify(new BigInteger(1, sigR), new BigInteger(1, sigS), inputHash, ecPublicKey);
    }
    else if (alg.equalsIgnoreCase("RS256")) {
      RsaPublicKey rsaPublicKey = new RsaPublicKey(new BigInteger(x509CertImpls[0].getRsaModulus()), new BigInteger(x509CertImpls[0].getPublicExponent()));
      valid = RsaSignatureVerifier.verify(signature, inputHash, 0, sha256Digest.getAlgorithmId(), rsaPublicKey);
    }
    else {
      throw new IllegalArgumentException("FIDO Meta Data TOC JWT has alg " + alg + " but we expected ES256 or RS256");
    }

    if (!valid) {
      throw new IllegalArgumentException("Can't verify FIDO Meta Data TOC because the sig " + HexUtil.formatHex(signature) + " doesn't match the expected hash " + HexUtil.formatHex(inputHash));
    }

    // And finally, verify that none of the certs in the chain has been revoked
    if (verifyRevocation) {
      // isCertificateRevoked returns true when the cert was not revoked, so true continues and
      // false throws. The embedded root is checked too.
      for (int i = 0; i < x509CertImpls.length; i++) {
        if (isCertificateRevoked(x509CertImpls[i])) {
          continue;
        }
        String msg = "FIDO Meta Data TOC JWT cert chain is not valid: Certificate[" + i + "] was revoked in CRL";
        throw new IllegalArgumentException(msg);
      }
    }

    Logger.logVerbose("Successfully parsed and verified FIDO meta data TOC with " + parser.getPayloadObject().getArray("entries").size() + " entries.");
    return parser.getPayloadObject();
  }

  /**
   * Check if a Certificate has been revoked (using the CRL Distribution Points).
   * @param cert The X.509 Certificate to check
   * @return True if the cert was not revoked or if the CRL endpoint was not available. False if the cert was revoked.
   */
  private static boolean isCertificateRevoked(X509CertImpl cert) {

    AppContext appContext = AppContext.getInstance();
    BigInteger serialNumber = cert.getSerialNumber();

    // Iterate through certificate's CRL Distribution Points
    CertificateExtension[] crlDistributionPointExtensions = cert.getExtensionsByOid(Asn1ObjectId.of(Asn1ObjectId.CRL_DISTRIBUTION_POINTS));
    // A certificate without CRL distribution points is reported as not revoked.
    if (crlDistributionPointExtensions != null && crlDistributionPointExtensions.length > 0) {
      Logger.logVerbose("Found CRL Distribution Points certificate extension. Checking if certificate is revoked");
      for (CertificateExtension crlDistributionPointExtension : crlDistributionPointExtensions) {
        CRLDistributionPoints crlDistributionPoints = (CRLDistributionPoints) crlDistributionPointExtension;

        //Loop through each CRL Distribution Point
        for (String crlDistributionPointUri : crlDistributionPoints.getDistributionPointUris()) {
          try {
            // CRLs are cached per URI for the life of the process and never refreshed or evicted
            // here, so a revocation published after the first fetch is not seen. A fetch that
            // throws is not cached and is retried on the next call.
            byte[] certRevocationList = crlCache.get(crlDistributionPointUri);
            if (certRevocationList == null) {
              certRevocationList =
                  HttpRequest.httpGet(
                      crlDistributionPointUri,
                      appContext.getSettings().isUseJdkUrlConnection(),
                      appContext.getProxy(),
                      appContext.getConnectTimeout(),
                      appContext.getReadTimeout(),
                      false).getBody();
              crlCache.put(crlDistributionPointUri, certRevocationList);
            }
            AsnObject pkcsObject = Asn1Parser.parse(certRevocationList);
            // Any exception from fetching, parsing or the casts lands in the catch below. An
            // unavailable or malformed CRL therefore counts as not revoked for that distribution
            // point.
            CertificateRevocationList cal = new CertificateRevocationList((Asn1Sequence) pkcsObject);
            TbsCertList tbsCertList = cal.getTbsCrl();
            for (RevokedCertificate revokedCertificate : tbsCertList.getRevokedCertificates()) {
              // The CRL issuer is used, unless the entry has a Certificate Issuer extension.
              DistinguishedName crlIssuerName = tbsCertList.getIssuer();
              CRLIssuer crlIssuer = (CRLIssuer) revokedCertificate.getExtension(Asn1ObjectId.of(Asn1ObjectId.CERTIFICATE_ISSUER));
              if (crlIssuer != null) {
                crlIssuerName = crlIssuer.getIssuerName();
              }

              // An entry matches only if both the serial number and the issuer agree. The issuer
              // name is recomputed for each entry, so one entry's Certificate Issuer extension
              // does not carry over to the next.
              if (revokedCertificate.getSerialNumber().equals(serialNumber) && cert.getIssuer().equals(crlIssuerName)) {
                Logger.logVerbose("Certificate with SN " + revokedCertificate.getSerialNumber() + " was revoked on " + revokedCertificate.getRevocationDate());
                // false means revoked; the loop in parseAndVerifyToc throws on it.
                return false;
              }
            }
          }
          catch (Exception e) {
            // If crl is unavailable for any reason, let's not prevent processing
            Logger.logException(e);
          }
        }
      }
    }

    Logger.logVerbose("Certificate with SN " + serialNumber + " was not revoked.");
    return true;
  }
}
