package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import welroren.mobile.bo.FidoSettings;

/**
 * Provide a method for retrieving FIDO meta data.
 */
public class FidoMetadataService {

  /**
   * Verified TOC loaded from the database. Only loadToc and clearCachedToc write it, both under
   * the class lock. It stays null when the database holds no TOC bytes.
   */
  private static JsonObject cachedToc;
  // FIDO Meta Data TOC used for FIDO Conformance Tests.
  private static JsonObject conformanceTestToc;
  // Additional Meta Data entries searched in conformance queries if the entry was not found in the TOC.
  private static List<JsonObject> additionalEntries;
  // Invalid Meta Data entries.
  private static List<JsonObject> invalidEntries;
  /**
   * Sixteen zero bytes, the length of an AAGUID. findByAaguidBytes treats an AAGUID equal to this
   * as absent and does no lookup.
   */
  private static final byte[] zeroAaguid = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  /**
   * Parse and verify the FIDO Meta Data TOC from the DB. The result will be cached.
   *
   * @param connection the database connection.
   *
   * @return JsonObject meta data for the FIDO Server TOC, or null if none is available.
   */
  public static synchronized JsonObject loadToc(Connection connection)
      throws StatusException, SQLException, ParseException, AuthException2, IOException, CertException {
    // A null cache is not remembered as "no TOC", so while the database has none, every call
    // queries it again.
    if (cachedToc != null) {
      // We already have a valid FIDO Meta Data Toc
      return cachedToc;
    }

    // Not in cache yet. Let's get the FIDO Meta Data TOC from the DB and cache it.
    Logger.logVerbose("Trying to load FIDO Meta Data TOC from DB");
    FidoSettings dbSettings =
        new FidoSettingsDao(AppContext.getInstance(), null)
        .getSettings(AppContext.getInstance().getDefaultOrgId(connection), connection);

    byte[] tocBytes = dbSettings.getTocBytes();
    if (tocBytes != null) {
      // Passing false selects the second embedded root and skips the CRL check. If parsing or
      // verification throws, nothing is assigned, so the cache stays null and the next call
      // retries.
      cachedToc = FidoMetadataTocParser.parseAndVerifyToc(tocBytes, false);
    } else {
      Logger.logVerbose("No FIDO Meta Data TOC available.");
    }
    return cachedToc;
  }

  /**
   * Clear the cached FIDO Meta Data TOC entry and reload it.
   *
   * @param connection the database connection.
   */
  public static synchronized void clearCachedToc(Connection connection)
      throws StatusException, SQLException, ParseException, AuthException2, IOException, CertException {
    // This runs under the same lock as loadToc, so concurrent callers wait for the reload rather
    // than see a cleared cache. If the reload throws, the cache stays null.
    cachedToc = null;
    // Reload the TOC
    loadToc(connection);
  }

  /**
   * Get the FIDO Meta Data TOC.
   * <p>If the conformanceTest flag is true, the conformance test TOC is returned.
   *
   * @param conformanceTest boolean flag used to retrieve the conformance test TOC.
   * @param connection the database connection.
   *
   * @return JsonObject meta data for the FIDO Server TOC.
   */
  public static JsonObject getToc(boolean conformanceTest, Connection connection)
      throws StatusException, SQLException, ParseException, AuthException2, IOException, CertException {
    // The conformance TOC is set only through setConformanceTestToc. This branch never touches the
    // database or the cached TOC.
    if (conformanceTest) {
      if (conformanceTestToc == null) {
        Logger.logVerbose("No Conformance Test FIDO Meta Data TOC available.");
      }
      return conformanceTestToc;
    }
    return FidoMetadataService.loadToc(connection);
  }

  /**
   * Store the conformanceTestToc.
   */
  public static void setConformanceTestToc(JsonObject conformanceTestToc) {
    FidoMetadataService.conformanceTestToc = conformanceTestToc;
  }

  /**
   * Store the invalid meta data entries.
   */
  public static void setInvalidEntries(List<JsonObject> invalidEntries) {
    FidoMetadataService.invalidEntries = invalidEntries;
  }

  /**
   * Determine if a FIDO Conformance test TOC exists.
   *
   * @return true if a FIDO Conformance test TOC exists.
   */
  public static boolean hasConformanceTestToc() {
    return conformanceTestToc != null;
  }

  /**
   * Store the additional meta data entries.
   */
  public static void setAdditionalEntries(List<JsonObject> additionalEntries) {
    FidoMetadataService.additionalEntries = additionalEntries;
  }

  /**
   * Determine if there are additional entries.
   *
   * @return true if additional entries exist.
   */
  public static boolean hasAdditionalEntries() {
    return additionalEntries != null;
  }

  /**
   * Given an AAGUID in byte[] format, return the Meta Data for that authenticator or null if not in the TOC.
   *
   * @param aaguidBytes to search for.
   * @param isConformanceQuery flag for if conformance testing.
   * @param connection the database connection.
   * @return JsonObject meta data for the AAGUID specified or null if not found.
   */
  public static JsonObject findByAaguidBytes(byte[] aaguidBytes, boolean isConformanceQuery, Connection connection)
      throws AuthException2, StatusException, SQLException, ParseException, IOException, CertException {
    // A null or all-zero AAGUID returns null without loading any TOC.
    if (aaguidBytes != null && !new BinaryData(aaguidBytes).equals(new BinaryData(zeroAaguid))) {
      return FidoMetadataService.findByAaguid(FidoMetadataService.bytesToUuid(aaguidBytes), isConformanceQuery, connection);
    } else {
      return null;
    }
  }

  /**
   * Given an AAGUID in UUID String format, return the Meta Data for that authenticator or null if not in the TOC.
   *
   * @param aaguidHex to search for.
   * @param isConformanceQuery boolean flag to retrieve FIDO conformance test meta data.
   * @param connection the database connection.
   * @return JsonObject meta data for the AAGUID specified or null if not found.
   */
  public static JsonObject findByAaguid(String aaguidHex, boolean isConformanceQuery, Connection connection)
      throws AuthException2, StatusException, SQLException, ParseException, IOException, CertException {
    // A null TOC returns here, before additionalEntries is consulted, so the additional entries
    // are only reachable when a TOC exists.
    JsonObject toc = FidoMetadataService.getToc(isConformanceQuery, connection);
    if (toc == null) {
      return null;
    }
    JsonArray entries = toc.getArray("entries");
    // The first matching entry wins, and entries without an "aaguid" key are skipped. The match is
    // a case-sensitive string compare, so aaguidHex must be in the lowercase dashed form that
    // bytesToUuid produces.
    for (int i=0; i<entries.size(); i++) {
      JsonObject entry = entries.getJsonObject(i);
      if (entry.hasKey("aaguid") && aaguidHex.equals(entry.getString("aaguid"))) {
        Logger.logVerbose("Meta Data Found for AAGUID " + aaguidHex);
        return entry;
      }
    }
    // Additional entries are searched only for conformance queries, and only after the TOC gave no
    // match.
    if (isConformanceQuery && FidoMetadataService.hasAdditionalEntries()) {
      // Look in additional entries if the AAGUID wasn't found and this was related to conformance testing
      for (JsonObject entry : additionalEntries) {
        if (entry.hasKey("aaguid") && aaguidHex.equals(entry.getString("aaguid"))) {
          Logger.logVerbose("Meta Data Found for AAGUID " + aaguidHex);
          return entry;
        }
      }
    }
    Logger.logVerbose("No Meta Data Found for AAGUID " + aaguidHex);
    return null;
  }

  /**
   * Convert a byte array to a UUID hex string (ex: 7a65ef86-1af5-4d9d-824c-8d6ab94911da).
   *
   * @param aaguidBytes byte array of AAGUID.
   * @return String representation for AAGUID.
   */
  public static String bytesToUuid(byte[] aaguidBytes) {
    // Dashes go before bytes 4, 6, 8 and 10, so 16 bytes form groups of 4-2-2-2-6 bytes, i.e.
    // 8-4-4-4-12 hex digits, 36 characters in all. Other lengths are not rejected.
    StringBuilder sb = new StringBuilder(36);
    for (int i=0; i<aaguidBytes.length; i++) {
      if (i == 4 || i == 6 || i == 8 || i == 10) {
        sb.append("-");
      }
      // Lowercased so the result compares equal to the lowercase aaguid strings it is matched
      // against.
      sb.append(HexUtil.toHex(aaguidBytes[i]).toLowerCase());
    }
    return sb.toString();
  }

  /**
   * Given an AttestationCertificateKeyIdentifier in String format, return the Meta Data for that
   * authenticator or null if not in the TOC.
   *
   * @param attestationCertificateKeyIdentifier to search for.
   * @param isConformanceQuery boolean flag to retrieve FIDO conformance test meta data.
   * @param connection the database connection.
   * @return JsonObject meta data for the AttestationCertificateKeyIdentifier specified or null if not found.
   */
  public static JsonObject findByAttestationCertificateKeyIdentifier(String attestationCertificateKeyIdentifier,
                                                                     boolean isConformanceQuery,
                                                                     Connection connection)
      throws AuthException2, StatusException, SQLException, ParseException, IOException, CertException {
    // A null or empty identifier returns null without loading a TOC.
    if (attestationCertificateKeyIdentifier == null || attestationCertificateKeyIdentifier.isEmpty()) {
      return null;
    }
    JsonObject toc = FidoMetadataService.getToc(isConformanceQuery, connection);
    if (toc == null) {
      return null;
    }

    JsonArray entries = toc.getArray("entries");
    for (int i=0; i<entries.size(); i++) {
      JsonObject entry = entries.getJsonObject(i);
      // This needs exact, case-sensitive membership in the entry's identifier list. findMetadata
      // passes lowercase hex.
      if (entry.hasKey("attestationCertificateKeyIdentifiers")
          && (entry.getArray("attestationCertificateKeyIdentifiers").size() > 0)
          && entry.getArray("attestationCertificateKeyIdentifiers").toStringList().contains(attestationCertificateKeyIdentifier)) {
        Logger.logVerbose("Meta Data Found for AttestationCertificateKeyIdentifier " + attestationCertificateKeyIdentifier);
        return entry;
      }
    }
    Logger.logVerbose("No Meta Data Found for AttestationCertificateKeyIdentifier " + attestationCertificateKeyIdentifier);
    return null;
  }

  /**
   * Given an AAID in String format, return the Meta Data for that
   * authenticator or null if not in the TOC.
   *
   * @param aaid to search for.
   * @param isConformanceQuery boolean flag to retrieve FIDO conformance test meta data.
   * @param connection the database connection.
   * @return JsonObject meta data for the AAID specified or null if not found.
   */
  public static JsonObject findByAaid(String aaid, boolean isConformanceQuery, Connection connection)
      throws AuthException2, StatusException, SQLException, ParseException, IOException, CertException {
    // A null or empty AAID returns null without loading a TOC. Unlike AAGUID lookups, additional
    // entries are never searched here.
    if (aaid == null || aaid.isEmpty()) {
      return null;
    }
    JsonObject toc = FidoMetadataService.getToc(isConformanceQuery, connection);
    if (toc == null) {
      return null;
    }

    JsonArray entries = toc.getArray("entries");
    for (int i = 0; i < entries.size(); i++) {
      JsonObject entry = entries.getJsonObject(i);
      if (entry.hasKey("aaid") && aaid.equals(entry.getString("aaid"))) {
        Logger.logVerbose("Meta Data Found for AAID " + aaid);
        return entry;
      }
    }
    Logger.logVerbose("No Meta Data Found for AAID " + aaid);
    return null;
  }

  /**
   * Given an AttestationObject in byte[] format, return the Meta Data for that authenticator or null if not in the TOC.
   *
   * @param attestationObjectBytes to search for.
   * @param isConformanceQuery boolean flag to retrieve FIDO conformance test meta data.
   * @param connection the database connection.
   * @return JsonObject meta data for the AttestationObject specified or null if not found.
   */
  public static JsonObject findByAttestationCertificate(byte[] attestationObjectBytes,
                                                        boolean isConformanceQuery,
                                                        Connection connection)
    throws ParseException, IOException, AuthException2, StatusException, SQLException, CertException {
    AttestationObject attestationObject = AttestationObject.parse(attestationObjectBytes);

    AttestationStatement statement = attestationObject.getStatement();

    X509CertImpl x509CertImpl = null;
    // Only the first x5c certificate is used. Without x5c, the lookup relies on the AAGUID in the
    // authenticator data alone.
    if (statement.getX5c() != null && !statement.getX5c().isEmpty()) {
      BinaryData x5c = statement.getX5c().get(0);
      x509CertImpl = new X509CertImpl(x5c.getBytes());
    }

    return findMetadata(attestationObject.getAuthenticatorData(),
        x509CertImpl,
        isConformanceQuery,
        connection);
  }

  /**
   * Given an AuthenticatorData & X509CertImpl object, return the Meta Data for that authenticator or null if not in
   * the TOC.
   *
   * @param authenticatorData to search for.
   * @param x509CertImpl to search for.
   * @param isConformanceQuery boolean flag to retrieve FIDO conformance test meta data.
   * @param connection the database connection.
   * @return JsonObject meta data for the AuthenticatorData specified or null if not found.
   */
  public static JsonObject findMetadata(AuthenticatorData authenticatorData,
                                        X509CertImpl x509CertImpl,
                                        boolean isConformanceQuery,
                                        Connection connection)
    throws ParseException, AuthException2, StatusException, SQLException, IOException, CertException {
    // Lookup order is the AAGUID from the authenticator data, then the AAGUID certificate
    // extension, then the certificate's key identifier. Each later step runs only if the earlier
    // ones found nothing, and the last two need a certificate.
    JsonObject toc = null;

    if (authenticatorData.getAaguid() != null) {
      toc = FidoMetadataService.findByAaguidBytes(authenticatorData.getAaguid().getBytes(), isConformanceQuery, connection);
    }

    if (toc == null && x509CertImpl != null) {
      // AAGUID certificate extension
      CertificateExtension[] certificateExtensions = x509CertImpl.getExtensionsByOid(Asn1ObjectId.fromString("1.3.6.1.4.1.45724.1.1.4"));
      // Having zero AAGUID extensions, or more than one, skips straight to the key-identifier
      // lookup.
      if (certificateExtensions != null && certificateExtensions.length == 1) {
        byte[] extensionBytes = certificateExtensions[0].getContent();

        // The AAGUID is taken as the last 16 bytes of the extension content, which skips any
        // encoding header in front of it.
        byte[] aaguidBytes = new byte[16];
        System.arraycopy(extensionBytes, extensionBytes.length - aaguidBytes.length, aaguidBytes, 0, aaguidBytes.length);

        toc = FidoMetadataService.findByAaguidBytes(aaguidBytes, isConformanceQuery, connection);
      }

      if (toc == null) {
        byte[] publicKeyBytes = x509CertImpl.getPublicKeyEncoded();

        // A new array is zero-filled, so slot 0 already holds the zero prefix and only the key is
        // copied in, at offset 1.
        byte[] keyIdSource = new byte[publicKeyBytes.length + 1];
        // The key bytes are prefixed with a single zero byte
        System.arraycopy(publicKeyBytes, 0, keyIdSource, 1, publicKeyBytes.length);

        Sha1Digest sha1Digest = new Sha1Digest();
        sha1Digest.update(keyIdSource);
        // SHA-1 gives 20 bytes, so this is 40 lowercase hex characters, the form
        // findByAttestationCertificateKeyIdentifier compares against.
        String keyIdentifierHex = HexUtil.toHex(sha1Digest.digest()).toLowerCase();

        if (keyIdentifierHex != null) {
          toc = FidoMetadataService.findByAttestationCertificateKeyIdentifier(keyIdentifierHex, isConformanceQuery, connection);
        }
      }
    }
    return toc;
  }

  /**
   * Given an AuthenticatorData object, determine if the data provided represents an invalid authenticator.
   *
   * @param  authenticatorData to apply.
   * @return true if the AAGUID is listed in the invalid meta data entries.
   */
  public static boolean isInvalidAuthenticator(AuthenticatorData authenticatorData)
      throws AuthException2 {
    // With no invalid entries set, every authenticator counts as valid. Each element is a
    // TOC-shaped object whose "entries" array is searched by AAGUID only.
    if (FidoMetadataService.invalidEntries != null) {
      String aaguidHex = FidoMetadataService.bytesToUuid(authenticatorData.getAaguid().getBytes());
      for (JsonObject toc : FidoMetadataService.invalidEntries) {
        JsonArray entries = toc.getArray("entries");
        for (int i=0; i<entries.size(); i++) {
          JsonObject entry = entries.getJsonObject(i);
          if (entry.hasKey("aaguid") && aaguidHex.equals(entry.getString("aaguid"))) {
            Logger.logVerbose("Invalid Meta Data Found for AAGUID " + aaguidHex);
            return true;
          }
        }
      }
      Logger.logVerbose("No Invalid Meta Data Found for AAGUID " + aaguidHex);
    }
    return false;
  }

}
