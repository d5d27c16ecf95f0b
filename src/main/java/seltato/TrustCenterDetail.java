package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.secpki.bo.TrustedCACerts;

/**
 * Business logic for the trusted CAs (trust centers): reading them, their check configuration per
 * organization, and the settings that switch the downloads of the certificate stack, the
 * algorithm catalogue and the trusted lists on.
 */
public class TrustCenterDetail extends BusinessLogic<TrustedCA> {

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public TrustCenterDetail(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected TrustedCA newBo() {
        return new TrustedCA();
    }

    /**
     * Reads the trust centres of a certificate batch ({@link CertBatch}): "trustcenter.&lt;id&gt;=&lt;name&gt;".
     */
    public static TrustedCA[] parseList(Properties batch) {
        List<TrustedCA> list = new ArrayList<>();
        for (String key : batch.stringPropertyNames()) {
            if (key.startsWith("trustcenter.")) {
                TrustedCA ca = new TrustedCA();
                // The id is the text after "trustcenter.", and a non-numeric suffix throws
                // NumberFormatException. The result follows the order of stringPropertyNames, not
                // the ids.
                ca.setId(Long.valueOf(key.substring("trustcenter.".length())));
                ca.setName(batch.getProperty(key));
                list.add(ca);
            }
        }
        return list.toArray(new TrustedCA[0]);
    }

    /**
     * Reads the CA certificates of a certificate batch ({@link CertBatch}):
     * "cert.&lt;n&gt;.trustcenter" and "cert.&lt;n&gt;.data" (Base64 DER), n counting from 0.
     */
    public static TrustedCACerts[] parseCertsList(Properties batch) {
        List<TrustedCACerts> list = new ArrayList<>();
        // Reading stops at the first missing index. With cert.0 and cert.2, only cert.0 is read.
        for (int i = 0; null != batch.getProperty("cert." + i + ".data"); i++) {
            TrustedCACerts certs = new TrustedCACerts();
            // A missing trustcenter property leaves the name null.
            certs.setTrustCenter(batch.getProperty("cert." + i + ".trustcenter"));
            // The MIME decoder ignores line breaks and other characters outside the Base64
            // alphabet, so wrapped data decodes.
            certs.setCertData(Base64.getMimeDecoder().decode(batch.getProperty("cert." + i + ".data")));
            list.add(certs);
        }
        return list.toArray(new TrustedCACerts[0]);
    }

    /**
     * @return all trusted CAs.
     */
    public List<TrustedCA> getTrustedCAs(Connection connection) throws SQLException {
        // An example with no field set matches every row.
        return findByExample(new TrustedCA(), connection);
    }

    /**
     * @return the trusted CAs that match the example.
     */
    public List<TrustedCA> query(TrustedCA example, Connection connection) throws SQLException {
        return findByExample(example, connection);
    }

    /**
     * @param enabledOnly true for the enabled trusted CAs only.
     * @param orgId the organization.
     * @param connection the connection to use.
     * @return the trusted CAs of the organization, and the CAs of no organization that it has
     *         been given access to (as the SAML root CA).
     */
    public List<TrustedCA> findByOrgId(boolean enabledOnly, Long orgId, Connection connection) throws SQLException {
        TrustedCA example = new TrustedCA();
        example.setOrgId(orgId);
        // Without enabledOnly the enabled field stays unset, so disabled CAs match too.
        if (enabledOnly) {
            example.setEnabled(Boolean.TRUE);
        }
        List<TrustedCA> found = findByExample(example, connection);
        // Shared CAs are only added for a given organization; with a null orgId only the example
        // query runs.
        if (orgId != null) {
            for (TrustedCAAccess access : new TrustedCAAccessService(context, session).listTrustedCAAccesses(orgId, connection)) {
                TrustedCA shared = findById(access.getTrustedCaId(), connection);
                // Through an access entry only CAs of no organization are added, and with
                // enabledOnly only the enabled ones. An access to a CA id that no longer exists is
                // skipped.
                if (shared != null && shared.getOrgId() == null && (!enabledOnly || Boolean.TRUE.equals(shared.getEnabled()))) {
                    found.add(shared);
                }
            }
        }
        return found;
    }

    /**
     * Sets how the certificates of a trusted CA are checked for an organization; the check
     * configuration row is created when the organization has none for this CA.
     *
     * @param trustedCaId the trusted CA.
     * @param checkType the check type.
     * @param orgId the organization.
     * @param connection the connection to use.
     */
    public void updateCheckType(Long trustedCaId, int checkType, Long orgId, Connection connection)
            throws SQLException, StatusException, BoException {
        OrgCACheckConfService checkConfs = new OrgCACheckConfService(context, null);
        OrgCACheckConf where = new OrgCACheckConf();
        where.setTrustedCaId(trustedCaId);
        where.setOrgId(orgId);
        // With no row, one is inserted. Otherwise every row of this CA and organization gets the
        // new check type.
        List<OrgCACheckConf> found = checkConfs.findByExample(where, connection);
        if (found.isEmpty()) {
            OrgCACheckConf conf = new OrgCACheckConf();
            conf.setTrustedCaId(trustedCaId);
            conf.setOrgId(orgId);
            conf.setCheckType(Long.valueOf(checkType));
            checkConfs.insertBo(conf, connection);
        } else {
            OrgCACheckConf values = new OrgCACheckConf();
            values.setCheckType(Long.valueOf(checkType));
            checkConfs.replaceBo(values, where, connection);
        }
    }

    /**
     * Gives the organization access to the trusted CA with the check type, as {@link #updateCheckType}.
     */
    public void updateAccess(Long trustedCaId, int checkType, Long orgId, Connection connection)
            throws SQLException, StatusException, BoException {
        // Access here is the check configuration row, so this has exactly the effect of
        // updateCheckType.
        updateCheckType(trustedCaId, checkType, orgId, connection);
    }

    /**
     * Downloads and imports the CRLs from the URLs stored for a trusted CA. With loadCrl the
     * download runs at once on the given connection and a failure is thrown; otherwise it runs in
     * a background thread with its own connection and a failure is only logged.
     *
     * @param trustedCaId the trusted CA.
     * @param loadCrl true to load the CRLs before returning.
     * @param connection the connection to use with loadCrl.
     */
    public void startCrlDownload(int trustedCaId, boolean loadCrl, Connection connection)
            throws SQLException, MalformedURLException, StatusException {
        SecPkiCrlRequest request = new SecPkiCrlRequest();
        request.setTrustedCaId(Long.valueOf(trustedCaId));
        if (loadCrl) {
            // With loadCrl the caller's connection is used and nothing is committed here. A
            // non-zero status becomes a StatusException.
            SecPkiCrlResponse response = new CrlService(context, session).downloadCrls(request, request.getTrustedCaId(), connection);
            if (response.getStatusCode() != 0) {
                throw new StatusException(response.getStatusCode(), response.getStatusMsg());
            }
            return;
        }
        // The thread opens its own connection, commits only after the download and rolls back on
        // any exception.
        Thread download = new Thread(() -> {
            // own stays null when openConnection fails, so rollbackAndLog and close below get null
            // then.
            Connection own = null;
            try {
                own = context.openConnection();
                SecPkiCrlResponse response = new CrlService(context, session).downloadCrls(request, request.getTrustedCaId(), own);
                context.commit(own);
                Logger.logVerbose("CRL: Download for trusted CA " + trustedCaId + " ended: " + response.getStatusMsg());
            } catch (Exception e) {
                context.rollbackAndLog(own, "CRL download for trusted CA " + trustedCaId + " failed", e);
            } finally {
                context.close(own);
            }
        }, "CRL download " + trustedCaId);
        // As a daemon thread it does not keep the JVM alive, so a running download can be cut off
        // at shutdown.
        download.setDaemon(true);
        download.start();
    }

    /**
     * Imports the CA certificates of an archive as trusted CAs: a ZIP file with one DER encoded
     * certificate an entry, or a PKCS#7 certificate stack. A CA is found by the subject of its
     * certificate and created when there is none; a certificate already stored for its CA is
     * skipped.
     *
     * @param archive the ZIP file or the PKCS#7 certificate stack.
     * @param manualImport true for certificates an administrator imports, false for a downloaded
     *            certificate stack; it is only logged.
     * @param connection the connection to use.
     * @return the number of imported certificates.
     */
    public int importArchive(HttpResponse archive, boolean manualImport, Connection connection)
            throws SQLException, StatusException, IOException, ParseException {
        return importStack(archive, manualImport, null, null, connection);
    }

    /**
     * Imports the CA certificates of an archive as trusted CAs of an organization, as
     * {@link #importArchive(HttpResponse, boolean, Connection)} does; a CA is found by its subject
     * among the CAs of the organization and created for it.
     *
     * @param orgId the organization of the CAs, null for CAs of no organization.
     * @param caIds (may be null) receives the ids of the CAs of the imported certificates.
     */
    public int importStack(HttpResponse archive, boolean manualImport, Long orgId, List<Long> caIds,
            Connection connection) throws SQLException, StatusException, IOException, ParseException {
        byte[] content = archive.getContent();
        // A null content is rejected. An empty array goes to the PKCS#7 branch.
        if (null == content) {
            throw new StatusException("The certificate archive " + archive.getFileName() + " to import is empty.");
        }
        List<X509CertImpl> certificates = new ArrayList<>();
        // Content starting with "PK" is read as a ZIP file; anything else is read as PKCS#7 signed
        // data.
        if (content.length > 1 && content[0] == 'P' && content[1] == 'K') {
            ZipArchiveReader zip = new ZipArchiveReader(content);
            try {
                for (String entry : zip) {
                    // Entries ending in "/" are directories. Every other entry must hold one DER
                    // certificate, or the import fails.
                    if (!entry.endsWith("/")) {
                        certificates.add(new X509CertImpl(zip.readEntry(entry)));
                    }
                }
            } finally {
                // Closed even when an entry fails to parse.
                zip.close();
            }
        } else {
            certificates.addAll(Arrays.asList(new ArchiveSignedData(content).getCertificates(0)));
        }
        TrustedCACertsDao certDao = new TrustedCACertsDao(context, session);
        int imported = 0;
        for (X509CertImpl certificate : certificates) {
            TrustedCA where = new TrustedCA();
            where.setSubject(certificate.getSubject().toString());
            where.setOrgId(orgId);
            // A CA is matched by its subject text and organization, and the first of several
            // matches is used.
            List<TrustedCA> found = findByExample(where, connection);
            Long caId;
            if (found.isEmpty()) {
                TrustedCA ca = new TrustedCA();
                ca.setName(certificate.getSubjectCommonName());
                ca.setSubject(certificate.getSubject().toString());
                ca.setIssuer(certificate.getIssuer().toString());
                ca.setValidFrom(certificate.getNotBefore().getTime());
                ca.setValidUntil(certificate.getNotAfter().getTime());
                ca.setOrgId(orgId);
                insert(ca, connection);
                // The id is read from the inserted bean and links the certificate row below to the
                // CA.
                caId = ca.getId();
            } else {
                caId = found.get(0).getId();
            }
            // Each CA id is added once, in the order of its first certificate.
            if (null != caIds && !caIds.contains(caId)) {
                caIds.add(caId);
            }
            TrustedCACerts row = new TrustedCACerts();
            row.setTrustedCaId(caId);
            row.setHolder(certificate.getSubject().getName());
            row.setSerialNumber(certificate.getSerialNumber().toString());
            // A certificate counts as stored when CA, holder and serial number match. The check
            // runs before the encoding is set, so the encoding takes no part in the match.
            if (certDao.countRows(row, connection) > 0) {
                continue;
            }
            row.setCertificate(certificate.getEncoded());
            row.setValidFrom(certificate.getNotBefore());
            row.setValidUntil(certificate.getNotAfter());
            certDao.insertBo(row, connection);
            // Only inserted certificates are counted, so importing the same archive again returns
            // 0.
            imported++;
        }
        // manualImport changes nothing but this log line.
        Logger.logInfo("Imported " + imported + " of " + certificates.size() + " CA certificates from the "
                + (manualImport ? "manually imported" : "downloaded") + " archive " + archive.getFileName() + ".");
        return imported;
    }

    /**
     * @return whether the scheduled download of the certificate stack is switched on.
     */
    public boolean isCertStackDownloadEnabled() {
        return context.getServerOptions().isCertStackImportDownloadEnabled();
    }

    /**
     * @return whether the scheduled download of the algorithm catalogue is switched on.
     */
    public boolean isAlgoCatalogDownloadEnabled() {
        return context.getServerOptions().isAlgoCatImportDownloadEnabled();
    }

    /**
     * @return whether the scheduled download of the eIDAS trusted lists is switched on.
     */
    public boolean isTrustedListsDownloadEnabled() {
        return context.getServerOptions().isEidasTrustedListsDownloadEnabled();
    }
}
