package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.secpki.bo.TrustedCACerts;

/**
 * A Data Access Object (DAO) for the certificates of the trusted CAs: loads them as the certificate
 * store of the chain validation and as the mapping of the revocation checks.
 */
public class TrustedCACertsDao extends BusinessLogic<TrustedCACerts> {

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public TrustedCACertsDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected TrustedCACerts newBo() {
        return new TrustedCACerts();
    }

    /**
     * Maps the subject of every trusted CA certificate to the name of its trust center (or
     * "ID=" and the trusted CA id when the row names none). A certificate that cannot be parsed is
     * logged and left out.
     */
    public MappingResponse loadMapping(Connection connection) throws SQLException {
        // The table takes neither null keys nor null values; the name set below is never null.
        Hashtable<CertId2, NamedText> mapping = new Hashtable<CertId2, NamedText>();
        // Unlike loadCertStore, rows with a revocation date are not skipped here.
        for (TrustedCACerts row : findByExample(new TrustedCACerts(), connection)) {
            X509CertImpl cert = parse(row);
            if (null == cert) {
                continue;
            }
            NamedText name = new NamedText();
            // A row without a trust center is named by its id, e.g. "ID=42".
            name.setValue(null != row.getTrustCenter() ? row.getTrustCenter() : "ID=" + row.getTrustedCaId());
            // The first row of a subject wins.
            mapping.putIfAbsent(new CertId2(cert.getSubject(), null), name);
        }
        MappingResponse response = new MappingResponse();
        response.setMapping(mapping);
        return response;
    }

    /**
     * Loads the certificates of the trusted CAs of the organization as a certificate store: the
     * certificates by subject, the type of their CA (the signature level) by subject, and the CAs by
     * id. Revoked certificates and certificates that cannot be parsed are left out.
     *
     * @param enabledOnly only the CAs the organization has been given access to
     * @param orgId       the organization
     */
    public CaCertStore loadCertStore(Connection connection, boolean enabledOnly, Long orgId) throws SQLException {
        // Several certificates can share a subject (for instance a renewed CA); they are collected
        // into one array in the order the rows are read.
        Map<CertId2, X509CertImpl[]> certsBySubject = new HashMap<CertId2, X509CertImpl[]>();
        Map<CertId2, Integer> typeBySubject = new HashMap<CertId2, Integer>();
        Map<Long, TrustedCA> casById = new HashMap<Long, TrustedCA>();

        List<TrustedCA> trustedCAs = new TrustCenterDetail(context, session).findByOrgId(false, orgId, connection);
        // A CA is enabled for the organization by its access row (the trust centre's assignment).
        Set<Long> enabledIds = new HashSet<Long>();
        // The access rows are read once, so the check for each CA is a set lookup.
        for (TrustedCAAccess access : new TrustedCAAccessService(context, session).listTrustedCAAccesses(orgId, connection)) {
            enabledIds.add(access.getTrustedCaId());
        }
        for (TrustedCA trustedCA : trustedCAs) {
            Long caId = trustedCA.getTrustedCaId();
            // When enabledOnly is false, every CA of the organization is kept and the access rows
            // are ignored.
            if (enabledOnly && !enabledIds.contains(caId)) {
                continue;
            }
            // The CA is listed even if none of its certificates turns out usable.
            casById.put(caId, trustedCA);
            TrustedCACerts example = new TrustedCACerts();
            example.setTrustedCaId(caId);
            for (TrustedCACerts row : findByExample(example, connection)) {
                // Revoked rows are dropped before parsing, so no parse warning is logged for them.
                if (null != row.getRevocationDate()) {
                    continue;
                }
                X509CertImpl cert = parse(row);
                if (null == cert) {
                    continue;
                }
                // The certificate names its trust centre entry, whose revocation settings apply.
                cert.setTrustedCaId(caId);
                // Only the subject forms the key, so same-subject certificates of different CAs
                // end up in one entry.
                CertId2 key = new CertId2(cert.getSubject(), null);
                X509CertImpl[] known = certsBySubject.get(key);
                if (null == known) {
                    certsBySubject.put(key, new X509CertImpl[] { cert });
                } else {
                    // The array grows by one per certificate, e.g. a known length of 2 becomes 3,
                    // with the new certificate at index 2.
                    X509CertImpl[] more = new X509CertImpl[known.length + 1];
                    System.arraycopy(known, 0, more, 0, known.length);
                    more[known.length] = cert;
                    certsBySubject.put(key, more);
                }
                // The first typed CA met for a subject sets its type. A subject whose CAs all lack
                // a type gets no entry.
                if (null != trustedCA.getTypeId()) {
                    typeBySubject.putIfAbsent(key, trustedCA.getTypeId().intValue());
                }
            }
        }
        return new CaCertStore(certsBySubject, typeBySubject, casById);
    }

    /**
     * Imports the trusted CA certificates of the batch (other objects are left out) into the
     * trusted CA each names, which must be one of the organization's trusted CAs. A certificate
     * that cannot be parsed, or whose CA is unknown to the organization, counts as an error; one
     * already stored for its CA is skipped.
     *
     * @return the numbers of imported, skipped and failed certificates and the error messages
     */
    public Map<String, Object> importCertificates(CertificateBatch batch, Long orgId, Connection connection)
            throws SQLException, StatusException, BoException {
        // The import accepts any CA of the organization, whether or not it has an access row.
        Set<Long> caIds = new HashSet<Long>();
        for (TrustedCA trustedCA : new TrustCenterDetail(context, session).findByOrgId(false, orgId, connection)) {
            caIds.add(trustedCA.getTrustedCaId());
        }
        long imported = 0;
        long skipped = 0;
        List<String> errors = new LinkedList<String>();
        // A batch without a list imports nothing, and all counts are 0.
        List<Object> certificates = null == batch.getCertificates() ? new ArrayList<Object>() : batch.getCertificates();
        for (Object object : certificates) {
            // Objects of another type count neither as skipped nor as errors.
            if (!(object instanceof TrustedCACerts)) {
                continue;
            }
            TrustedCACerts row = (TrustedCACerts) object;
            // The row is changed in place; without a trusted CA id, its CA id is used.
            if (null == row.getTrustedCaId()) {
                row.setTrustedCaId(row.getCaId());
            }
            if (!caIds.contains(row.getTrustedCaId())) {
                errors.add("The trusted CA with ID " + row.getTrustedCaId() + " is not available for the organization.");
                continue;
            }
            X509CertImpl cert = parse(row);
            if (null == cert) {
                errors.add("The certificate for the trusted CA with ID " + row.getTrustedCaId() + " cannot be parsed.");
                continue;
            }
            // Holder, serial and validity are taken from the parsed certificate, replacing
            // whatever the row carried. The duplicate check below matches on them.
            row.setHolder(cert.getSubject().getName());
            row.setSerialNumber(cert.getSerialNumber().toString());
            row.setValidFrom(cert.getNotBefore());
            row.setValidUntil(cert.getNotAfter());
            // A duplicate is a row with the same CA, holder and serial number; the certificate
            // bytes are not compared.
            TrustedCACerts stored = new TrustedCACerts();
            stored.setTrustedCaId(row.getTrustedCaId());
            stored.setHolder(row.getHolder());
            stored.setSerialNumber(row.getSerialNumber());
            if (countRows(stored, connection) > 0) {
                skipped++;
                continue;
            }
            insertBo(row, connection);
            imported++;
        }
        Map<String, Object> result = new HashMap<String, Object>();
        // insertCaCerts reads these keys back by name.
        result.put("numberOfCertsImported", imported);
        result.put("numberOfCertsSkipped", skipped);
        result.put("numberOfCertsError", (long) errors.size());
        result.put("importErrMsg", errors);
        return result;
    }

    /**
     * Inserts the certificates of the request as {@link #importCertificates} does.
     *
     * @return status 0 when no certificate failed, else 1 with the error messages
     */
    @SuppressWarnings("unchecked")
    public TrustedCACertsListResponse insertCaCerts(TrustedCACertsRequest request, Long orgId, Connection connection)
            throws SQLException, StatusException, BoException {
        CertificateBatch batch = new CertificateBatch();
        // The list is copied into a List<Object> for the batch; a null list stays null and imports
        // nothing.
        batch.setCertificates(null == request.getCertificates() ? null : new ArrayList<Object>(request.getCertificates()));
        Map<String, Object> result = importCertificates(batch, orgId, connection);
        List<String> errors = (List<String>) result.get("importErrMsg");
        // the chain validators trust the new certificates at once, for the rest of the request too
        if ((Long) result.get("numberOfCertsImported") > 0) {
            context.reinitCertChainValidator(connection);
        }
        // Skipped duplicates still give status 0.
        if (errors.isEmpty()) {
            return new TrustedCACertsListResponse(0, "OK");
        }
        // The messages are joined by single spaces into one text.
        return new TrustedCACertsListResponse(1, String.join(" ", errors));
    }

    /**
     * Deletes the trusted CA certificate of the request's id.
     *
     * @return the number of deleted certificates
     */
    public Map<String, Object> deleteCertificate(TrustedCaDeleteRequest request, Connection connection)
            throws SQLException, StatusException {
        TrustedCACerts row = new TrustedCACerts();
        // Only the id is set, widened from Integer to Long.
        row.setId(Long.valueOf(request.getId().longValue()));
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("numberOfCertsDeleted", deleteBoCount(row, connection));
        return result;
    }

    /**
     * @return The value a row's certificate column is matched by: the DER encoding of the certificate,
     *         as the column stores it.
     */
    public static byte[] computeFingerprint(X509CertImpl cert) {
        return cert.getEncoded();
    }

    /**
     * Returns null when the row has no certificate (nothing logged) or the bytes fail to parse
     * (logged). Callers treat null as "leave out".
     */
    private static X509CertImpl parse(TrustedCACerts row) {
        if (null == row.getCertificate()) {
            return null;
        }
        try {
            return new X509CertImpl(row.getCertificate());
        } catch (Exception e) {
            Logger.logWarning("The trusted certificate with ID " + row.getId() + " cannot be parsed: " + e);
            return null;
        }
    }
}
