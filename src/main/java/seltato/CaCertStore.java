package seltato;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.secpki.bo.TrustedCA;

/**
 * Class holding a map containing all CA certificates and infos, which may be
 * used for cert path discovery. Stores the CA certificates found, and retrieves
 * them if required, on an issuer (subject) name basis.
 *
 */
public class CaCertStore {
  /**
   * Map holding lists of CA certificates where the issuer (id) is the key.
   */
  private Map<CertId2, X509CertImpl[]> issuerCerts;
  /**
   * View only object, so that callers do not modify the list.
   */
  private ReadOnlyMap<CertId2, X509CertImpl[]> issuerCertsView;

  /** Map storing the index inside a list of certs per issuer (may be null). */
  private Map<CertId2, Integer> issuerIndex;

  /**
   * The map of TrustedCA objects, with CA ID as keys (may be null).
   */
  private Map<Long, TrustedCA> trustedCAs;

  /**
   * Constructor for a CA certificates objects.
   * 
   * @param caCertsOfIssuer List of CA certs per issuer, indexed by issuer.
   *        Please note: the argument is held by reference, not cloned!
   * @param issuerIndexx Index of certificate per issuer. Please note: the
   *        argument is held by reference, not cloned!
   * @param trustedCAs Read-only reference to the map of TrustedCA objects; if
   *        null, only internal IDs can be output
   */
  public CaCertStore(Map<CertId2, X509CertImpl[]> caCertsOfIssuer,
      Map<CertId2, Integer> issuerIndexx, Map<Long, TrustedCA> trustedCAs) {
    Objects.requireNonNull(caCertsOfIssuer,
        "CaCertsAndInfo constructor caCertsOfIssuer is null.");
    // The map is kept by reference, so addCaCerts writes into the caller's map, and the caller's
    // later changes show up here.
    issuerCerts = caCertsOfIssuer;
    issuerCertsView = new ReadOnlyMap<>(caCertsOfIssuer);
    issuerIndex = issuerIndexx;
    this.trustedCAs = trustedCAs;
  }

  /**
   * Adds a list of CA certs, using the issuer (subject) as key.
   * 
   * @param caCerts List of CA certs
   */
  public void addCaCerts(X509CertImpl[] caCerts) {
    // A null array is ignored, but a null element inside it throws when its subject is read.
    if (null != caCerts) {
      for (X509CertImpl caCert : caCerts) {
        /* Self-issued certs are skipped. */
        if (!caCert.getSubject().equals(caCert.getIssuer())) {
          // The key is the subject with a null second part. A certificate for a subject that is
          // already present is appended to the existing array.
          issuerCerts.merge(new CertId2(caCert.getSubject(), null),
              new X509CertImpl[] {caCert},
              (old, add) -> {
                X509CertImpl[] all = Arrays.copyOf(old, old.length + 1);
                all[old.length] = caCert;
                return all;
              });
        }
      }
    }
  }

  /**
   * Retrieves the list of CA certificates for a given issuer; may be used to
   * retrieve a CA certificate which is required during signature validation.
   * 
   * @param issuerKey The issuer, for which certificates are requested
   * @return The requested list of CA certificates or null if none are
   *         available
   */
  public X509CertImpl[] getCaCerts(CertId2 issuerKey) {
    // The stored array itself is returned, so a caller changing its elements changes the store.
    return issuerCerts.get(issuerKey);
  }

  /**
   * Returns the index of the certificate for a given issuer.
   * 
   * @param key Issuer key for which the index is searched
   * @return Integer with index found or null if index was not found
   */
  public Integer getIssuerIndex(CertId2 key) {
    // Null means either that no index map was given or that the key has no entry.
    return null == issuerIndex ? null : issuerIndex.get(key);
  }

  /**
   * Retrieves a read-only view of the entire CA certificate map.
   * 
   * @return Map of CA certificates per subject name
   */
  public ReadOnlyMap<CertId2, X509CertImpl[]> getCaCertsMap() {
    return issuerCertsView;
  }

  /** The same view as {@link #getCaCertsMap()}. */
  public ReadOnlyMap<CertId2, X509CertImpl[]> getEntries() {
    return issuerCertsView;
  }

  /**
   * Returns the size of the entire CA certificate map.
   * 
   * @return Size in number of entries
   */
  public int size() {
    return issuerCerts.size();
  }

  /**
   * Whether the CA of the given ID is one of the trusted CAs of this store.
   */
  public boolean isTrusted(long caId) {
    return null != this.trustedCAs && this.trustedCAs.containsKey(caId);
  }

  /**
   * Returns a CA name from a CA ID.
   * 
   * @param caId CA ID to check
   * @return Name with quotes or "ID=" + ID string (if no name found).
   */
  public String getCaName(long caId) {
    // A TrustedCA named Root under ID 5 gives 'Root' in single quotes; an unknown ID 5 gives ID=5.
    String name = null;

    if (null != this.trustedCAs) {
      TrustedCA ca = this.trustedCAs.get(caId);
      if (ca != null) {
        name = "'" + ca.getName() + "'";
      }
    }

    if (null == name) {
      name = "ID=" + caId;
    }

    return name;
  }

  /**
   * Test function for qualified types.
   * 
   * @param type Type to test
   * @return true if type is qualified, false in any other case
   */
  public static boolean isQualifiedType(int type) {
    // Every value returned by qualifiedSignatureCode is in this set, as are some codes it never
    // returns. The order of the tests has no effect.
    return type == 0
        || type == 1
        || type == 3
        || type == 6
        || type == 7
        || type == 12
        || type == 9
        || type == 10
        || type == 11
        || type == 13
        || type == 14
        || type == 15
        || type == 16
        || type == 17
        || type == 18
        || type == 19
        || type == 20
        || type == 21
        || type == 22
        || type == 23
        || type == 24
        || type == 25
        || type == 44
        || type == 47
        || type == 50
        || type == 53
        || type == 56
        || type == 59
        || type == 62
        || type == 65
        || type == 68
        || type == 71
        || type == 74
        || type == 77
        || type == 80
        || type == 83
        || type == 86
        || type == 92
        || type == 95
        || type == 98
        || type == 101
        || type == 89;
  }

  /**
   * Returns a qualified CA signature type for the given territory code.
   * 
   * @param territory Territory to check, must not be null and is normally
   *        transferred in uppercase ASCII (according ISO 3166-1), and of
   *        length=2, otherwise an IllegalArgumentException is thrown.
   * @return Qualified signature type for the given territory to use in a
   *         request to the CaCertQueryProtocol
   */
  public static int qualifiedSignatureCode(String territory) {
    // Matching is exact and case-sensitive, so "de" or null falls through to the exception. Greece
    // and the United Kingdom are matched as EL and UK, so GR or GB throw.
    if ("AT".equals(territory)) {
      return 3;
    } else if ("BE".equals(territory)) {
      return 17;
    } else if ("BG".equals(territory)) {
      return 71;
    } else if ("CY".equals(territory)) {
      return 101;
    } else if ("CZ".equals(territory)) {
      return 18;
    } else if ("DE".equals(territory)) {
      return 1;
    } else if ("DK".equals(territory)) {
      return 15;
    } else if ("EE".equals(territory)) {
      return 74;
    } else if ("EL".equals(territory)) {
      return 22;
    } else if ("ES".equals(territory)) {
      return 11;
    } else if ("FI".equals(territory)) {
      return 25;
    } else if ("FR".equals(territory)) {
      return 12;
    } else if ("HR".equals(territory)) {
      return 77;
    } else if ("HU".equals(territory)) {
      return 20;
    } else if ("IE".equals(territory)) {
      return 13;
    } else if ("IS".equals(territory)) {
      return 80;
    } else if ("IT".equals(territory)) {
      return 7;
    } else if ("LI".equals(territory)) {
      return 83;
    } else if ("LT".equals(territory)) {
      return 86;
    } else if ("LU".equals(territory)) {
      return 92;
    } else if ("LV".equals(territory)) {
      return 89;
    } else if ("MT".equals(territory)) {
      return 98;
    } else if ("NL".equals(territory)) {
      return 9;
    } else if ("NO".equals(territory)) {
      return 24;
    } else if ("PL".equals(territory)) {
      return 16;
    } else if ("PT".equals(territory)) {
      return 23;
    } else if ("RO".equals(territory)) {
      return 95;
    } else if ("SE".equals(territory)) {
      return 10;
    } else if ("SI".equals(territory)) {
      return 21;
    } else if ("SK".equals(territory)) {
      return 19;
    } else if ("UK".equals(territory)) {
      return 14;
    }
    throw new IllegalArgumentException(
        "Unknown territory " + territory + " for qualified signature.");
  }

  /**
   * Returns the advanced CA signature type for the given territory code.
   * 
   * @param territory Territory to check, must not be null and is normally
   *        transferred in uppercase ASCII (according ISO 3166-1), and of
   *        length=2, otherwise an IllegalArgumentException is thrown.
   * @return Advanced signature type for the given territory to use in a request
   *         to the CaCertQueryProtocol
   */
  public static int advancedSignatureCode(String territory) {
    // Covers the same territories as qualifiedSignatureCode but returns a different code for each;
    // DE gives 1 there and 2 here.
    if ("AT".equals(territory)) {
      return 4;
    } else if ("BE".equals(territory)) {
      return 35;
    } else if ("BG".equals(territory)) {
      return 72;
    } else if ("CY".equals(territory)) {
      return 102;
    } else if ("CZ".equals(territory)) {
      return 36;
    } else if ("DE".equals(territory)) {
      return 2;
    } else if ("DK".equals(territory)) {
      return 33;
    } else if ("EE".equals(territory)) {
      return 75;
    } else if ("EL".equals(territory)) {
      return 40;
    } else if ("ES".equals(territory)) {
      return 30;
    } else if ("FI".equals(territory)) {
      return 43;
    } else if ("FR".equals(territory)) {
      return 27;
    } else if ("HR".equals(territory)) {
      return 78;
    } else if ("HU".equals(territory)) {
      return 38;
    } else if ("IE".equals(territory)) {
      return 31;
    } else if ("IS".equals(territory)) {
      return 81;
    } else if ("IT".equals(territory)) {
      return 26;
    } else if ("LI".equals(territory)) {
      return 84;
    } else if ("LT".equals(territory)) {
      return 87;
    } else if ("LU".equals(territory)) {
      return 93;
    } else if ("LV".equals(territory)) {
      return 90;
    } else if ("MT".equals(territory)) {
      return 99;
    } else if ("NL".equals(territory)) {
      return 28;
    } else if ("NO".equals(territory)) {
      return 42;
    } else if ("PL".equals(territory)) {
      return 34;
    } else if ("PT".equals(territory)) {
      return 41;
    } else if ("RO".equals(territory)) {
      return 96;
    } else if ("SE".equals(territory)) {
      return 29;
    } else if ("SI".equals(territory)) {
      return 39;
    } else if ("SK".equals(territory)) {
      return 37;
    } else if ("UK".equals(territory)) {
      return 32;
    }
    throw new IllegalArgumentException(
        "Unknown territory " + territory + " for advanced signature.");
  }

  /**
   * Checks if a type is an extended status type.
   *
   * @param type Type to check
   * @return true if type is extended, false if not
   */
  public static boolean isExtendedType(int type) {
    // Any value other than 0 and 1 counts as extended, including negative and unknown values.
    return type != 0
        && type != 1;
  }

  /**
   * String representation of object.
   * 
   * @return Text containing the subject name from each certificate.
   */
  @Override
  public String toString() {
    // Each certificate of every issuer array yields one CRLF-terminated line in map iteration
    // order; an empty store gives an empty string.
    return issuerCerts.values().stream().flatMap(c -> Arrays.stream(c))
        .map(
            cert -> cert.getSubject().toDisplayString() + " with serialnumber "
                + cert.getSerialNumber() + " issued by "
                + cert.getIssuer().toDisplayString() + ", valid not before "
                + cert.getNotBefore() + " and not after " + cert.getNotAfter()
                + "\r\n")
        .collect(Collectors.joining());
  }
}
