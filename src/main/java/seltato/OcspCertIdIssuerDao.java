package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.dave.bo.OcspCertIDIssuer;

/**
 * A Data Access Object (DAO) for the issuers of the certificates in the certificate and OCSP
 * response registry, stored with the hashes of their name and key as OCSP CertIDs carry them
 * (RFC 6960, 4.1.1): SHA-1 and SHA-256, Base64 encoded.
 */
public class OcspCertIdIssuerDao extends BusinessLogic<OcspCertIDIssuer> {

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public OcspCertIdIssuerDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected OcspCertIDIssuer newBo() {
        return new OcspCertIDIssuer();
    }

    /**
     * @return the issuers that match the example.
     */
    public List<OcspCertIDIssuer> findIssuers(OcspCertIDIssuer example, Connection connection) throws SQLException {
        return findByExample(example, connection);
    }

    /**
     * Finds the issuer row of an issuer certificate by the SHA-256 hashes of its name and key, and
     * inserts it when it is missing.
     *
     * @param issuer the certificate of the issuer.
     * @param connection the connection to use.
     * @return the ID of the issuer row.
     */
    public Long findOrCreateIssuerId(X509CertImpl issuer, Connection connection)
            throws SQLException, StatusException, BoException {
        // Both hashes are taken over exactly the bytes these two getters return; a lookup by other
        // bytes would not match.
        byte[] name = issuer.getSubject().getEncoded();
        byte[] key = issuer.getPublicKeyEncoded();
        String sha256Name = Base64Codec.encode(new Sha256Digest().digest(name));
        String sha256Key = Base64Codec.encode(new Sha256Digest().digest(key));

        OcspCertIDIssuer example = new OcspCertIDIssuer();
        example.setSha256IssuerNameHash(sha256Name);
        example.setSha256IssuerKeyHash(sha256Key);
        // Matched by the SHA-256 hashes only; the SHA-1 columns play no part in finding a row.
        List<OcspCertIDIssuer> found = findByExample(example, connection);
        if (!found.isEmpty()) {
            // When several rows match, the first one returned is used.
            return found.get(0).getId();
        }

        OcspCertIDIssuer row = new OcspCertIDIssuer();
        // The columns without an algorithm in their name hold the SHA-256 values too.
        row.setIssuerNameHash(sha256Name);
        row.setIssuerKeyHash(sha256Key);
        row.setSha256IssuerNameHash(sha256Name);
        row.setSha256IssuerKeyHash(sha256Key);
        // SHA-1 is stored alongside SHA-256 so that CertIDs using either algorithm can be matched.
        row.setSha1IssuerNameHash(Base64Codec.encode(new Sha1Digest().digest(name)));
        row.setSha1IssuerKeyHash(Base64Codec.encode(new Sha1Digest().digest(key)));
        insertBo(row, connection);
        Logger.logVerbose("Stored the OCSP CertID issuer " + issuer.getSubject() + " with ID " + row.getId() + ".");
        return row.getId();
    }

    /** Same as {@link #findOrCreateIssuerId}. */
    public Long findOrCreate(X509CertImpl issuer, Connection connection) throws SQLException, StatusException, BoException {
        // Plain alias; behaviour follows findOrCreateIssuerId.
        return findOrCreateIssuerId(issuer, connection);
    }
}
