package seltato;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The extended key usage purposes that a certificate profile can name, with their object
 * identifiers (RFC 5280 4.2.1.12 and the documents that define the others).
 */
public final class OidRegistry {

    /** id-kp-serverAuth. */
    public static final String TLS_SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    /** id-kp-clientAuth. */
    public static final String TLS_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
    /** id-kp-codeSigning. */
    public static final String CODE_SIGNING = "1.3.6.1.5.5.7.3.3";
    /** id-kp-emailProtection. */
    public static final String EMAIL_PROTECTION = "1.3.6.1.5.5.7.3.4";
    /** id-kp-timeStamping. */
    public static final String TIME_STAMPING = "1.3.6.1.5.5.7.3.8";
    /** id-kp-OCSPSigning. */
    public static final String OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";
    /** id-kp-ipsecIKE (RFC 4945). */
    public static final String IPSEC_IKE = "1.3.6.1.5.5.7.3.17";
    /** id-pkinit-KPKdc, signing of Kerberos KDC responses (RFC 4556). */
    public static final String KDC_RESPONSE_SIGNING = "1.3.6.1.5.2.3.5";
    /** Microsoft smart card logon. */
    public static final String MS_SMARTCARD_LOGON = "1.3.6.1.4.1.311.20.2.2";
    /** id-tsl-kp-tslSigning, signing of trusted lists (ETSI TS 119 612). */
    public static final String TRUSTED_LIST_SIGNING = "0.4.0.2231.3.0";

    /**
     * LinkedHashMap keeps insertion order, so getAll lists the purposes in the order of the add
     * calls below. The map is written only by the static block.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    static {
        // This order is the order of getAll.
        add(TLS_SERVER_AUTH, "serverAuth");
        add(TLS_CLIENT_AUTH, "clientAuth");
        add(CODE_SIGNING, "codeSigning");
        add(EMAIL_PROTECTION, "emailProtection");
        add(TIME_STAMPING, "timeStamping");
        add(OCSP_SIGNING, "OCSPSigning");
        add(IPSEC_IKE, "ipsecIKE");
        add(KDC_RESPONSE_SIGNING, "pkinitKPKdc");
        add(MS_SMARTCARD_LOGON, "msSmartcardLogin");
        add(TRUSTED_LIST_SIGNING, "tslSigning");
    }

    private OidRegistry() {
    }

    private static void add(String oid, String name) {
        ENTRIES.put(oid, new Entry(oid, name));
    }

    /**
     * Gets the entry of a purpose.
     *
     * @param oid
     *            The object identifier, one of the constants of this class.
     * @return The entry.
     * @throws IllegalArgumentException
     *             If the identifier is not registered here.
     */
    public static Entry get(String oid) {
        // Exact string match with no trimming: "1.3.6.1.5.5.7.3.1 " with a trailing space is
        // unknown and throws.
        Entry entry = ENTRIES.get(oid);
        if (entry == null) {
            throw new IllegalArgumentException("Unknown extended key usage OID " + oid);
        }
        return entry;
    }

    /**
     * @return All entries by object identifier, in the order of the constants.
     */
    public static Map<String, Entry> getAll() {
        // A read-only view, not a copy. Callers cannot change the registry through it.
        return Collections.unmodifiableMap(ENTRIES);
    }

    /**
     * A registered purpose: its object identifier and its name.
     */
    public static final class Entry {
        private final String oid;
        private final String name;

        /**
         * Private, so entries only come from add.
         */
        private Entry(String oid, String name) {
            this.oid = oid;
            this.name = name;
        }

        /** @return The object identifier in dotted form. */
        public String getOid() {
            return oid;
        }

        /** @return The name of the purpose, e.g. "OCSPSigning". */
        public String getName() {
            return name;
        }

        /** @return The object identifier as ASN.1 object. */
        public Asn1ObjectId toObjectId() {
            // A new object on each call.
            return new Asn1ObjectId(oid);
        }

        @Override
        public String toString() {
            // For example "OCSPSigning (1.3.6.1.5.5.7.3.9)".
            return name + " (" + oid + ")";
        }
    }
}
