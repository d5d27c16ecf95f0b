/*
 * Serves REST GET, POST and DELETE calls on a registry of certificates and their current OCSP
 * responses. It lists and shows rows, compares an overhash of the local database with the
 * databases of two OCSP responders, and exports rows as a signed or timestamped ZIP. It imports
 * single files, ZIPs, LDIF, LDAP entries or a signed export ZIP, deletes rows or only their
 * current OCSP response, and sets the exportable flag. The execute methods dispatch on the
 * request's first parameter and flags and fill the inherited resultMap, which getTemplateBuilder
 * later renders as HTML. Long loops update the shared progress, progressMax and statusText fields
 * and stop when cancelled is set. Rows are addressed by keys of the form "issuerId-serialNumber",
 * and the same overhash rule ties computeOverhash, buildExportAllZip and importSignedZip together.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.CryptoAlg;
import welroren.dave.bo.OcspRespArchived;
import welroren.dave.bo.UsrCrtNameAttr;
import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedList;
import welroren.user.bo.UserId;

/**
 * Handler class for REST calls on certificates and OCSP responses.
 * List all certificates and OCSP responses in the database,
 * list details of a certificate,
 * export, import and delete certificates and OCSP responses
 * copy certificates to the OCSP responders.
 *
 */
public class CertOcspRestHandler extends OcspCertSearch {

    /**
     * Keys of the entries that buildCertOcspList put into the result, in the order of the filtered
     * database rows. buildListView walks this list instead of resultMap, so rows keep that order
     * and the paging fields stored in the same map are not rendered as rows. The list is only
     * appended to in this class.
     */
    private List<String> resultKeys = new ArrayList<>();

    /**
     * The method to handle GET
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void executeGet(AppContext ac, Connection connection) throws SQLException, StatusException,
            ErrorCodeException {
        // GET dispatch: a key parameter returns details, the "export" flag returns the signed ZIP
        // of all exportable rows, the "overhash" flag compares databases, and a plain GET returns
        // the paged list.
        final HttpRequest3 requestContext = getRequestContext();

        final boolean isExport = requestContext.hasFlag("export");
        final boolean isOverhash = requestContext.hasFlag("overhash");
        // A batch request reads its first parameter either as the word "all" or as a list of
        // certificate keys.
        if (isBatchRequest()) {
            final String[] certKeyList;
            // "all" resolves the keys from the query filters of the same request through
            // findMatchingKeys; any failure there is reported as HTTP 400 together with the
            // request description.
            if (getParam(0).equalsIgnoreCase("all")) {
                try {
                    certKeyList = findMatchingKeys(requestContext, connection);
                } catch (Exception e) {
                    throw new ErrorCodeException("Could not build the list of certificates and OCSP "
                            + "responses matching the specified query to "
                            + "export certificates in the HTTP request '"
                            + requestContext.describe() + "': " + e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
                }
            } else {
                certKeyList = getParamArray(0);
            }
            // With one key the details map itself becomes resultMap, so its fields sit at the top
            // level where buildDetailsView reads them. With several keys each map is nested under
            // its "id", which buildResultEntry sets to the key passed in. An empty key list adds
            // nothing.
            if (certKeyList.length == 1) {
                resultMap = getCertOcspDetails(certKeyList[0], ac, connection);
            } else {
                for (String key : certKeyList) {
                    Map<String, Object> resultPart = getCertOcspDetails(key, ac, connection);
                    resultMap.put((String) resultPart.get("id"), resultPart);
                }
            }
        } else if (isExport) {
            try {
                // The whole signed ZIP is built in memory and handed back as a named file, and a
                // cookie named downloadMarker is added to the same response.
                byte[] exportBytes = buildExportAllZip(ac, connection);
                resultMap.put("signedCertExport.zip", new HttpResponse(exportBytes, "signedCertExport.zip"));
                addHeader(new Cookie("downloadMarker", "KOMMTnoch", null, false, false, false));
            } catch (Exception e) {
                // Every failure of the export, including a denied permission, is rethrown with
                // code 303 and the original message.
                throw new ErrorCodeException(e.getMessage(), 303, e);
            }
        } else if (isOverhash) {
            // Comparing databases needs its own permission, separate from listing or exporting.
            if (!AccessChecker.checkAccess("welroren.secsignid.rest.certocsp.v1.Cert.checkReplication", ac, connection))
                throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                        + "' is not allowed to compute a hash over the the certificates and OCSP responses in the registry.",
                        HttpURLConnection.HTTP_FORBIDDEN);

            // progressMax 3 matches the three increments below: local database, responder A,
            // responder B.
            progressMax = 3;
            String computeLocalMsg = "Computing an overhash over all certificates and OCSP responses in my own database.";
            Logger.logVerbose(computeLocalMsg);
            progress += 1;
            statusText = computeLocalMsg;
            // A null ZIP stream, forExport false and reportProgress false make computeOverhash
            // hash every row, exportable or not, without writing anything or touching the progress
            // fields.
            byte[] hashLocalDb = computeOverhash(null, false, false, ac, connection);
            Logger.logTrace("Overhash over all certificates and OCSP responses in my own database: " + HexUtil.toHex(hashLocalDb));

            String computeSecoA = "Computing an overhash over all certificates and OCSP responses in the database of OCSP responder A.";
            Logger.logVerbose(computeSecoA);
            progress += 1;
            statusText = computeSecoA;
            // Cancellation is checked between the three hash computations, not inside them.
            if (cancelled)
                throw new StatusException("The overhash computation was canceled");

            byte[] hashSecoA;
            // The connection to responder A comes from the session "daveocspadb". Auto-commit is
            // switched off so the reads run inside one transaction, which the finally block rolls
            // back before the connection is closed.
            Connection secoAConn = null;
            try {
                secoAConn = ac.getDatabaseSession("daveocspadb").openConnection();
                secoAConn.setAutoCommit(false);
                hashSecoA = computeOverhash(null, false, false, ac, secoAConn);
            } catch (Exception e) {
                throw new StatusException("Could not compute the overhash over all certificates and OCSP responses in the database of the OCSP responder A: " + e.getMessage(), e);
            } finally {
                // A failed rollback is only logged, so closeConnection still runs.
                if (null != secoAConn) {
                    try {
                        ac.getDatabaseSession("daveocspadb").rollback(secoAConn, new Exception());
                    } catch (SQLException e) {
                        Logger.logError(e, "Rollback after computing the overhash over all certificates and OCSP responses in the database of the OCSP responder A failed");
                    }
                    ac.getDatabaseSession("daveocspadb").closeConnection(secoAConn);
                }
            }
            Logger.logTrace("Overhash over all certificates and OCSP responses in the database of OCSP responder A: " + HexUtil.toHex(hashSecoA));

            String computeSecoB = "Computing an overhash over all certificates and OCSP responses in the database of OCSP responder B.";
            Logger.logVerbose(computeSecoB);
            progress += 1;
            statusText = computeSecoB;
            if (cancelled)
                throw new StatusException("The overhash computation was canceled");

            byte[] hashSecoB;
            // Same sequence as for responder A, using the session "daveocspbdb".
            Connection secoBConn = null;
            try {
                secoBConn = ac.getDatabaseSession("daveocspbdb").openConnection();
                secoBConn.setAutoCommit(false);
                hashSecoB = computeOverhash(null, false, false, ac, secoBConn);
            } catch (Exception e) {
                throw new StatusException("Could not compute the overhash over all certificates and OCSP responses in the database of the OCSP responder B: " + e.getMessage(), e);
            } finally {
                if (null != secoBConn) {
                    try {
                        ac.getDatabaseSession("daveocspbdb").rollback(secoBConn, new Exception());
                    } catch (SQLException e) {
                        Logger.logError(e, "Rollback after computing the overhash over all certificates and OCSP responses in the database of the OCSP responder B failed");
                    }
                    ac.getDatabaseSession("daveocspbdb").closeConnection(secoBConn);
                }
            }
            Logger.logTrace("Overhash over all certificates and OCSP responses in the database of OCSP responder B: " + HexUtil.toHex(hashSecoB));

            // The result holds all three hashes as hex plus two flags, each comparing one
            // responder's hash with the local one. Example: if only responder B differs,
            // overHashOcspAEqual is true and overHashOcspBEqual is false.
            resultMap.put("overHashInternal", HexUtil.toHex(hashLocalDb));
            resultMap.put("overHashOcspA", HexUtil.toHex(hashSecoA));
            resultMap.put("overHashOcspB", HexUtil.toHex(hashSecoB));
            resultMap.put("overHashOcspAEqual", Arrays.equals(hashLocalDb, hashSecoA));
            resultMap.put("overHashOcspBEqual", Arrays.equals(hashLocalDb, hashSecoB));

        } else {
            // GET A LIST OF CERTIFICATES AND OCSP RESPONSES
            resultMap = buildCertOcspList(ac, connection);
        }
    }

    /**
     * The method to handle POST requests: export or mark selected certificates,
     * or import certificates, OCSP responses and CRLs.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void executePost(AppContext ac, Connection connection) throws SQLException, StatusException,
            ErrorCodeException {
        // POST dispatch: a key parameter selects either the timestamped export or the
        // exportable-flag change; without parameters the body is an import or a replication
        // re-initialisation.
        final HttpRequest3 requestContext = getRequestContext();

        final boolean isExport = requestContext.hasFlag("export");
        if (isBatchRequest()) {
            // If the user asks for timestamp signing during the download
            final HttpResponse tspCert = requestContext.getFile("expcertstspsoftkeypkcs12");
            // With no uploaded PKCS#12 file both the key bytes and, possibly, the password are
            // null when they reach TimestampSigner.
            final byte[] tspSoftCert = tspCert == null ? null : tspCert.getContent();
            final String tspCertPwd = requestContext.getString("expcertstspsoftkeypwd");

            final String[] certKeyList;
            // Key resolution is identical to the GET branch: "all" runs the request's query,
            // anything else is split into keys.
            if (getParam(0).equalsIgnoreCase("all")) {
                try {
                    certKeyList = findMatchingKeys(requestContext, connection);
                } catch (Exception e) {
                    throw new ErrorCodeException("Could not build the list of certificates and OCSP "
                            + "responses matching the specified query to "
                            + "export certificates in the HTTP request '"
                            + requestContext.describe() + "': " + e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
                }
            } else {
                certKeyList = getParamArray(0);
            }
            // The "export" flag selects the timestamped ZIP of the listed keys; otherwise the
            // request must carry exportable_flag.
            if (isExport) {
                // EXPORT THE POSTED LIST AS A TIMESTAMPED ZIP
                try {
                    byte[] exportBytes = exportSelectedTimestamped(certKeyList, tspSoftCert, tspCertPwd, ac, connection);
                    resultMap.put("timestampedCertExport.zip", new HttpResponse(exportBytes, "timestampedCertExport.zip"));
                    addHeader(new Cookie("downloadMarker", "KOMMTnoch", null, false, false, false));
                } catch (Exception e) {
                    // As for the GET export, any failure, a denied permission included, is
                    // rethrown with code 303.
                    throw new ErrorCodeException(e.getMessage(), 303, e);
                }
            } else {
                // MARK THE SELECTED CERTIFICATES AS (NOT) EXPORTABLE
                String exportState = requestContext.getString("exportable_flag");
                // Without an exportable_flag value the request is rejected with HTTP 400 before
                // any row is touched.
                if (null == exportState)
                    throw new ErrorCodeException("Wrong number of parameter in url for this request.", HttpURLConnection.HTTP_BAD_REQUEST);

                // Only "on", compared ignoring case, sets the flag; every other value clears it.
                // Example: "ON" marks the rows exportable, while "off" or "true" both mark them
                // not exportable.
                setExportableFlags(certKeyList, exportState.equalsIgnoreCase("on"), ac, connection);
            }
        } else {
            // WITHOUT PARAMETERS: IMPORT THE POSTED CERTIFICATES, OCSP RESPONSES OR CRLS
            ImportResult importResult = null;
            // The import sources are tried in a fixed order: an uploaded "cert" file, then an LDAP
            // URL with base DN from the JSON body, then a signed ZIP, then a replication
            // re-initialisation. The first one present wins and the others are ignored.
            final HttpResponse cert = requestContext.getFile("cert");
            final HttpResponse certOcspZip = requestContext.getFile("signed_certocsp_zip");
            final String skipOcspUnknownStr = requestContext.getString("skip_ocsp_unknown");
            String ldapUrl = null;
            String ldapBaseDn = null;
            boolean reinitReplication = false;
            // The JSON body is optional; without it the LDAP and re-initialisation options stay
            // off.
            JsonObject jObj = requestContext.getJsonBody();
            if (null != jObj) {
                // An LDAP URL may be appended in JSON to import certificates from an LDAP directory
                ldapUrl = jObj.getString("ldapurl");
                if (null != ldapUrl) ldapUrl = ldapUrl.trim();
                ldapBaseDn = jObj.getString("ldapbasedn");
                if (null != ldapBaseDn) ldapBaseDn = ldapBaseDn.trim();

                // A re-initialisation of the database replication to the OCSP responders can also be requested by JSON
                reinitReplication = Boolean.parseBoolean(jObj.getString("re_init_replication"));
            }
            // The uploaded-file branch checks importCert here; importLdap checks the same right
            // itself, and importSignedZip checks its own right.
            if (null != cert) {
                if (!AccessChecker.checkAccess("welroren.secsignid.rest.certocsp.v1.Cert.importCert", ac, connection))
                    throw new ErrorCodeException("User '" + AccessChecker.getUserName()+
                            "' is not allowed to import a certificate into the OCSP responder.",
                            HttpURLConnection.HTTP_FORBIDDEN);

                // The format is chosen by the ".ldif" file name suffix first, then by ZIP content
                // detection, and otherwise the file is treated as one DER or PEM certificate or
                // OCSP response.
                if (PathUtils.endsWithAnySuffix(cert.getName(), new String[]{".ldif"})) {
                    // An LDIF file is posted
                    importResult = importLdif(cert.getContent(), ac, connection);
                } else if (StringUtils.isZipArchive(cert.getContent())) {
                    // A Zip of X.509 certificates is posted
                    importResult = importZip(cert.getContent(), ac, connection);
                } else {
                    // The user uploaded a single certificate or OCSP response file
                    int importedCerts = 0;
                    // Although named for attribute certificates, this counter is raised when a
                    // certificate is already in the database, as in importZip, importLdif and
                    // importLdap.
                    int importedAttrCerts = 0;
                    int importedOcsps = 0;
                    List<String> importErrMsg = new LinkedList<String>();
                    try {
                        // isCertificate false means the file was an OCSP response that was stored
                        // for a certificate already in the database.
                        CertImportOutcome certOutcome = importCertificate(cert.getContent(), ac, connection);
                        if (certOutcome.isCertificate()) {
                            // a new certificate has been imported
                            importedCerts++;
                        } else {
                            // It was an OCSP response for an existing certificate
                            importedOcsps++;
                        }
                    } catch (CertImportException e) {
                        // A CertImportException that carries a row marks a duplicate certificate;
                        // one without a row is a real failure.
                        if (null != e.getCertOcspResp()) {
                            // The certificate is already present in the database.
                            importedAttrCerts++;
                        } else {
                            // A real failure does not abort the request; its message is returned
                            // in importErrMsg. Parse errors from importCertificate are
                            // ErrorCodeExceptions, which are not caught here and end the request.
                            Logger.logException(e);
                            String errMsg = e.getMessage();
                            importErrMsg.add(errMsg);
                            Logger.logError("Certificate could not be imported: " + errMsg);
                        }
                    }
                    // The three zeros sit in the positions that importSignedZip fills with the
                    // count of existing OCSP responses and the CRL counts.
                    importResult = new ImportResult(importedCerts, importedAttrCerts, importedOcsps, 0,0,0, importErrMsg);
                }
            } else if (null != ldapUrl && null != ldapBaseDn) {
                // A LDAP URL with base DN is posted
                importResult = importLdap(ldapUrl, ldapBaseDn, ac, connection);
            } else if (null != certOcspZip) {
                // skip_ocsp_unknown counts as set only for "on" in any case; a missing value gives
                // false because equalsIgnoreCase(null) is false.
                importResult = importSignedZip(certOcspZip, "on".equalsIgnoreCase(skipOcspUnknownStr), ac, connection);
            } else if (reinitReplication) {
                // Re-initialising the replication yields no ImportResult, so no counters are put
                // into the result.
                reinitReplication(ac, connection);
            } else {
                // A POST with none of the accepted inputs is answered with HTTP 400.
                throw new ErrorCodeException("The POST does not contain neither a certificate nor a ZIP of certificates nor an LDAP URL to download certificates from.",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }
            // The counters are stored as long values.
            if (importResult != null) {
                resultMap.put("numberOfCertsImported", (long) importResult.getImported());
                resultMap.put("numberOfCertsSkipped", (long) importResult.getSkipped());
                resultMap.put("numberOfOcspRespImported", (long) importResult.getOcspImported());
                resultMap.put("numberOfOcspRespSkipped", (long) importResult.getOcspSkipped());
                resultMap.put("numberOfCRLsImported", (long) importResult.getCrlImported());
                resultMap.put("numberOfCRLsSkipped", (long) importResult.getCrlSkipped());
                // numberOfCertsError is the number of collected messages, so it also counts CRL
                // and LDIF entry problems, not only certificates.
                resultMap.put("numberOfCertsError", (long) importResult.getErrors().size());
                resultMap.put("importErrMsg", importResult.getErrors());
                Logger.logInfo("Overall "+importResult.getImported()+" certificates imported, "
                        +importResult.getSkipped()+" certificates skipped, "+importResult.getOcspImported()+" OCSP responses imported, "
                        +importResult.getCrlImported()+" CRLs imported and "+importResult.getCrlSkipped()+" CRLs skipped because they existed in the database already. "
                        +importResult.getErrors().size()+" certificates, OCSP responses or CRLs not imported due to errors.");
            }
        }
    }

    /**
     * The method for DELETE requests. It is used to delete certificates.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void executeDelete(AppContext ac, Connection connection) throws StatusException, ErrorCodeException {
        // DELETE accepts only key parameters; a call without them is rejected with a
        // parameter-count error.
        if (isBatchRequest()) {
            final String[] certKeyList;
            if (getParam(0).equalsIgnoreCase("all")) {
                final HttpRequest3 requestContext = getRequestContext();
                // The request is logged before "all" is resolved, so a query that deletes
                // unexpected rows can be traced.
                Logger.logVerbose("Received HTTP request: " + requestContext.describe());
                try {
                    certKeyList = findMatchingKeys(requestContext, connection);
                } catch (Exception e) {
                    throw new ErrorCodeException("Could not build the list of certificates and OCSP "
                            + "responses to delete matching the specified query "
                            + "in the HTTP request '"
                            + requestContext.describe() + "': " + e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
                }
            } else {
                certKeyList = getParamArray(0);
            }
            // "delocsponly" removes only the current OCSP response and checks its own permission
            // inside deleteOcspResponsesOnly. Full deletion is checked here because
            // deleteCertOcspEntries has no check of its own; importSignedZip also calls it
            // directly.
            if (hasParameter("delocsponly")) {
                deleteOcspResponsesOnly(certKeyList, ac, connection);
            } else {
                if (!AccessChecker.checkAccess("welroren.secsignid.rest.certocsp.v1.Cert.deleteCertOcsp", ac, connection))
                    throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                            + "' is not allowed to delete an entry in the certificate and OCSP response registry.",
                            HttpURLConnection.HTTP_FORBIDDEN);

                deleteCertOcspEntries(certKeyList, ac, connection);
            }
        } else {
            throw wrongParameterCountError();
        }
    }

    /**
     * List all certificates and OCSP responses in the registry.
     *
     * @param ac
     * @param connection
     * @return The map of result entries together with the paging information.
     * @throws SQLException
     * @throws StatusException
     * @throws ErrorCodeException
     */
    @SuppressWarnings("unchecked")
    private final Map<String,Object> buildCertOcspList(AppContext ac, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {

        // Listing needs the getCertOcspList right; detail views are checked separately in
        // getCertOcspDetails.
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspList",ac, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                    + "' is not allowed to get the list of certificates and OCSP responses.",
                    HttpURLConnection.HTTP_FORBIDDEN);

        final HttpRequest3 requestContext = getRequestContext();
        // The revocation filter comes from the request and decides below whether paging can be
        // left to the database query.
        final RevocationFilter revocationFilter = parseRevocationFilter(requestContext);
        // requireNonNull throws a NullPointerException with the given message when no user or no
        // organisation is logged in; the organisation ID is needed for the revocation lookups of
        // every row.
        final UserId loggedInCaUser = AccessChecker.getLoggedInUserId();
        Objects.requireNonNull(loggedInCaUser, "Cannot find revocation dates from a CRL for the searched certificate details since the logged-in UserId is null.");
        final Long myOrgId = loggedInCaUser.getOrgId();
        Objects.requireNonNull(myOrgId, "Cannot find revocation dates from a CRL for the searched certificate details since the logged-in UserId does not have an orgId.");
        final CertificateValidator certValidator = ac.getCertificateValidator(connection);

        final CertOcspResp certFilter = buildSearchCriteria(requestContext, revocationFilter, false);

        final Long actCertStartIndex = getResultListStartIndex();
        final Long actCertMaxLen;
        // When rows must still pass the revocation filter, the database cannot know how many rows
        // survive, so the whole match is read and paging is applied to the filtered list.
        if (revocationFilter.needsRevocationCheck()) {
            // The result list still has to be filtered,
            // so the truncation can not be done by the database query.
            actCertMaxLen = null;
        } else {
            actCertMaxLen = getResultListMaxLen();
        }
        List<CertOcspResp> certList = null;
        // The database limit covers the skipped rows too. Example: start index 20 and max length
        // 10 give a limit of 30; the first 20 rows are skipped in the result loop and 10 are
        // returned.
        if (null != actCertMaxLen) {
            // calculate the number of results to read from the database,
            // including the rows before the start index.
            long limit = actCertMaxLen;
            if (null != actCertStartIndex)
                limit += actCertStartIndex;
            certFilter.setLimit(limit);
            progressMax = limit;
        } else {
            // Without a limit the size is not yet known, so progressMax is 100 until the query
            // result replaces it.
            progressMax = 100L;
        }
        progress = 0;
        statusText = "Query database for matching certificate ID";
        certFilter.prepareQuery();

        OcspResponseImporter certImport = new OcspResponseImporter(ac, getAuthContext());

        // Look up all certificates and OCSP responses matching the lookup filters
        List<CertOcspResp> resultList = certImport.findByExample(certFilter, connection);

        // An empty result leaves certList null, which makes the total zero and skips building
        // entries.
        if (!resultList.isEmpty()) {
            certList = new ArrayList<CertOcspResp>(resultList.size());
            progressMax = resultList.size();
            for (CertOcspResp certOcsp : resultList) {
                progress++;
                statusText = "Query database for certificate SN "+certOcsp.getSerialNumber();
                if (cancelled) throw new StatusException("The retrieval of certificates was canceled");
                // READ THE COMPLETE ROW OF THE CHOSEN CERTIFICATE AGAIN
                CertOcspResp certSearch = new CertOcspResp();
                // The key columns of the first query are used to read the row again; zero or
                // several rows for one key abort the whole listing.
                certSearch.setIssuerId(certOcsp.getIssuerId());
                certSearch.setSerialNumber(certOcsp.getSerialNumber());
                List<CertOcspResp> certResultList = certImport.findByExample(certSearch, connection);
                long certResultCount = certResultList.size();
                if (certResultCount != 1)
                    throw new StatusException("The query for CertOcspResp for (CertSerialNumber,OcspCertIDIssuerId) = ("+certOcsp.getSerialNumber()+","+certOcsp.getIssuerId()+
                            ") has returned "+certResultCount + " results instead of exactly one.");

                CertOcspResp completeCertOcspResp = certResultList.get(0);
                // The key is the issuer ID and the serial number joined by "-". Example: issuer ID
                // 7 and serial "12345" give "7-12345".
                final String certKey = certOcsp.getIssuerId().toString()+"-"+certOcsp.getSerialNumber();
                // matchesRevocationFilter looks at the full row; rows that fail are dropped here,
                // which is why database paging is turned off whenever this check is needed.
                boolean isMatch = matchesRevocationFilter(completeCertOcspResp, certKey,
                        revocationFilter, certImport, certValidator, myOrgId, connection);
                if (isMatch) {
                    certList.add(completeCertOcspResp);
                }
            }
        }
        Map<String,Object> result = new LinkedHashMap<String,Object>();
        final long totalRows;
        statusText = "Query database for number of matching certificates";
        if (null == certList) {
            // If no certificates have been found, the total number of rows is zero.
            totalRows = 0;
        } else {
            // After a limited read a separate count query finds the total. The limit is reset to 0
            // and the ordering removed, and the filter is wrapped as a subquery of an empty
            // example. Example: 57 matching rows with start 20 and length 10 return 10 entries and
            // an overallResultCount of 57.
            if (null != actCertMaxLen) {
                // The result list has been limited, so a separate count-only query
                // determines the overall number of matching rows.
                certFilter.setLimit(0);
                certFilter.setOrderBy((String) null);
                CertOcspResp certCount = new CertOcspResp();
                try {
                    certCount.setSubQuery(certFilter);
                    certCount.setSubQueryName("certCountSubQueryName");
                } catch (QbePatternConditionException e) {
                    throw new ErrorCodeException("Could not prepare the SQL statement to count the results in the the list of certificates and OCSP responses matching the specified query: " + e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
                }
                // countRows runs the wrapped query and returns the number of matching rows.
                totalRows = certImport.countRows(certCount, connection);
                Logger.logVerbose("The query for certificates and OCSP responses has "+totalRows+" results but only the first "+actCertMaxLen+" will be returned.");
            } else {
                // Without a limit the filtered list is the whole answer: its size is the total and
                // every row from the start index on is returned.
                totalRows = certList.size();
            }

            long resultRows = 0;
            final long actCertStart;
            // A missing start index means the list starts at the first row.
            if (null == actCertStartIndex) {
                actCertStart = 0;
            } else {
                actCertStart = actCertStartIndex;
            }

            // Build a result entry for each certificate and OCSP response found in the database
            Map<Long,TrustedCA> trustedCaMap = loadTrustedCaMap(ac, connection);
            try {
                // A TreeMap keeps the logged CRL URL statistics sorted by URL.
                final Map<String, Integer> crlCounts = new TreeMap<String, Integer>();
                long certIndex = 0;
                for (CertOcspResp cert : certList) {
                    final String mapKey = cert.getIssuerId().toString() + "-" + cert.getSerialNumber();
                    if (cancelled) throw new StatusException("The retrieval of certificates was canceled");
                    // Rows before the start index are counted by certIndex but produce no entry
                    // and no CRL statistics.
                    if (certIndex >= actCertStart) {
                        AbstractCertificate actCert = toResponseEntity(cert);
                        boolean containsUrl = false;
                        // Each distribution-point URI of a certificate adds one to that URI's
                        // count; a certificate without any URI is counted under "<no CRL URL>".
                        CertificateExtension[] crlDpExts = actCert.getExtensions(Asn1ObjectId.valueOf(Asn1ObjectId.CRL_DISTRIBUTION_POINTS));
                        if (null != crlDpExts) {
                            for(CertificateExtension crlDpExt : crlDpExts) {
                                // The cast relies on getExtensions returning CRLDistributionPoints
                                // objects for the CRL distribution point OID.
                                CRLDistributionPoints actCrlDpExt = (CRLDistributionPoints) crlDpExt;
                                for (String actUrl : actCrlDpExt.getDistributionPointUris()) {
                                    containsUrl = true;
                                    incrementCount(crlCounts, actUrl);
                                }
                            }
                        }
                        if (!containsUrl) {
                            incrementCount(crlCounts, "<no CRL URL>");
                        }
                        // showDetails false keeps list entries to the summary fields: subject,
                        // serial, validity, CA name, flags, OCSP status and revocation data.
                        result.put(mapKey, buildResultEntry(mapKey, cert, trustedCaMap, certImport, false,
                                certValidator, myOrgId, ac, connection));
                        // The key is remembered so buildListView renders the entries in this
                        // order.
                        resultKeys.add(mapKey);
                        resultRows++;
                        // A progress line is logged every 100 returned rows.
                        if (resultRows % 100 == 0) {
                            Logger.logVerbose("So far " + resultRows + " certificates and OCSP response search results match the query.");
                        }
                    }
                    certIndex++;
                }
                Logger.logVerbose("Overall " + resultRows + " certificates and OCSP response search results match the query.");
                // Print statistics about the number of certificates referring to CRL distribution points to the log
                crlCounts.forEach((url, counts) ->
                        Logger.logVerbose("CRL URL "+url+" referenced by "+counts+" certificates.")
                );
            } catch (Exception e) {
                // Any failure, a cancellation included, is wrapped into one StatusException
                // carrying the original message.
                throw new StatusException("Failed to generate a REST response list for the certificates and OCSP responses found in the database: "+e.getMessage(), e);
            }
        }
        // The paging fields share the map with the entries. resultListMaxLen is null when
        // revocation filtering disabled database paging.
        result.put("overallResultCount", totalRows);
        result.put("resultListMaxLen", actCertMaxLen);
        result.put("resultListStartIndex", actCertStartIndex);
        return result;
    }

    /**
     * Helper method to count the number of certificates directed to the same CRL distribution point
     * @param map The counters
     * @param url The URL to find in the map
     */
    private static void incrementCount(Map<String, Integer> map, String url) {
        // A URL seen for the first time is stored with 1; later calls add one. Example: three
        // certificates naming the same URL leave a count of 3.
        Integer count = map.get(url);
        if (null == count) {
            map.put(url, 1);
        } else {
            map.put(url, count+1);
        }
    }

    /**
     * List all details about a given certificate and OCSP response in the registry.
     *
     * @param certKey The composed database key of a certificate.
     * It consists of the OcspCertIDIssuerId and the serial number joined by '-'.
     * @param ac
     * @param connection
     * @return The map containing the details of a certificate and OCSP response.
     * @throws SQLException
     * @throws StatusException
     * @throws ErrorCodeException
     */
    @SuppressWarnings("unchecked")
    private final Map<String,Object> getCertOcspDetails(String certKey, AppContext ac,
                                                        Connection connection)
            throws SQLException, StatusException, ErrorCodeException {

        // The details right is checked once per key, so a batch of N keys runs N checks.
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspDetails", ac, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                    + "' is not allowed to get details of a certificate in the certificate and OCSP response registry.",
                    HttpURLConnection.HTTP_FORBIDDEN);

        OcspResponseImporter certImporter = new OcspResponseImporter(ac, getAuthContext());
        // parseCertOcspRespKey turns the "issuerId-serialNumber" key into a search example for
        // findByExample.
        CertOcspResp certToSearch = parseCertOcspRespKey(certKey);

        List<CertOcspResp> resultList;
        try {
            resultList = certImporter.findByExample(certToSearch, connection);
        } catch (Exception e) {
            // A failed lookup is reported as HTTP 500.
            throw new ErrorCodeException("The entry '" + certKey + "' in the table CertOcspResp cannot be retrieved: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
        }
        int rows = resultList.size();
        // A key that matches no row or several rows is rejected.
        if (1 != rows)
            throw new StatusException("The details query for the entry '" + certKey + "' in the table CertOcspResp has found " + rows + " rows instead of one.");

        // The CA map, organisation ID and validator are what buildResultEntry needs to name the CA
        // and look up revocation data.
        Map<Long,TrustedCA> trustedCaMap = loadTrustedCaMap(ac, connection);
        final UserId loggedInCaUser = AccessChecker.getLoggedInUserId();
        Objects.requireNonNull(loggedInCaUser, "Cannot find revocation dates from a CRL for the searched certificate details since the logged-in UserId is null.");
        final Long myOrgId = loggedInCaUser.getOrgId();
        Objects.requireNonNull(myOrgId, "Cannot find revocation dates from a CRL for the searched certificate details since the logged-in UserId does not have an orgId.");
        final CertificateValidator certValidator = ac.getCertificateValidator(connection);
        try {
            // showDetails true adds algorithm names, key-usage flags, the text of all current and
            // archived OCSP responses, and the timestamp texts.
            return buildResultEntry(certKey, resultList.get(0), trustedCaMap, certImporter, true,
                    certValidator, myOrgId, ac, connection);
        } catch (Exception e) {
            throw new StatusException("Could not convert the the results of the details query for the entry '" + certKey + "' in the table CertOcspResp to a REST response: " + e.getMessage(), e);
        }
    }

    /**
     * Package a signed ZIP file
     * containing an unsigned ZIP file with the German Trusted List, the certificate stack, the CRLs,
     * a folder for each certificate which contains the certificate as DER and the most recent OCSP response as DER,
     * and a file certsAndOcspResponsesOverhash.txt containing the overhash over
     * all certificates and OCSP responses in the database.
     * That way one signature can prove that the OCSP responses are unmodified.
     *
     * @param ac The application context to access the certificate and OCSP response registry
     * to query for the certificates and OCSP responses to export.
     * @param connection The database connection to load the certificates from.
     * @return The DER encoded signed and zipped certificate export data which can be written by the servlet to the user's browser.
     * @throws SQLException
     * @throws StatusException
     * @throws ErrorCodeException
     * @throws SignException
     */
    @SuppressWarnings("unchecked")
    private final byte[] buildExportAllZip(AppContext ac, Connection connection)
            throws SQLException, StatusException, ErrorCodeException, SignException {
        // Exporting all rows needs the exportCertOcspList right, separate from the selected-rows
        // export.
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.certocsp.v1.Cert.exportCertOcspList", ac, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                    + "' is not allowed to export all certificates and OCSP responses.",
                    HttpURLConnection.HTTP_FORBIDDEN);

        // The four base steps are the Trusted List, the certificate stack, the certificate search
        // and the signing; the CRL count and, inside computeOverhash, the certificate count are
        // added later.
        progressMax = 4;
        progress = 0;
        statusText = "Putting the German Trusted List into the ZIP.";
        Logger.logVerbose(statusText);

        // Exactly one cached Trusted List for territory "DE" must exist; none or several abort
        // before any ZIP entry is written.
        CachedTrustedListDao importDao = new CachedTrustedListDao(ac, null);
        TrustedList tlToSearch = new TrustedList();
        tlToSearch.setTerritory("DE");
        List<TrustedList> tlResultList = importDao.query(tlToSearch, connection);
        final int resultRows = tlResultList.size();
        if (resultRows < 1)
            throw new StatusException("Cannot create the certificate and OCSP responses export ZIP file since no cached eIDAS Trusted List for territory 'DE' was found in the database. " +
                    "Please download the trusted lists first.");
        if (resultRows > 1)
            throw new StatusException("Cannot create the certificate and OCSP responses export ZIP file since " +
                    resultRows+" cached eIDAS Trusted Lists for territory 'DE' were found in the database. Database error.");
        TrustedList tl = tlResultList.get(0);
        // The unsigned ZIP is built entirely in memory; all entries stream into byteOs.
        final ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
        final ZipOutputStream zipOut = new ZipOutputStream(byteOs);
        try {
            // The entry names written here are the names importSignedZip looks for, compared
            // ignoring case; renaming an entry here stops the import from finding it.
            zipOut.putNextEntry(new ZipEntry("trustedListDE.xml"));
            zipOut.write(tl.getContent());
            zipOut.closeEntry();
        } catch (IOException e) {
            throw new StatusException("Could not write the German trusted list into the export zip: "+e.getMessage(), e);
        }

        progress++;
        statusText = "Putting the Examplesoft certificate stack into the ZIP.";
        Logger.logVerbose(statusText);
        if (cancelled) throw new StatusException("The export of all certificates and OCSP responses into a signed ZIP was canceled.");
        byte[] certStack;
        try {
            // Any error reading the stack aborts the export.
            certStack = new CertStackDownldDao(ac, null).getCertStack(connection).getCertStack();
        } catch (Exception e) {
            throw new StatusException("Could not read the last imported certificate stack from the data base to create the certificate and OCSP responses export ZIP file: "+e, e);
        }
        // A missing stack only logs a warning and the ZIP gets no certStack.pkcs7; importSignedZip
        // also accepts a ZIP without it.
        if (null == certStack) {
            Logger.logWarning("Cannot put a certificate stack into the certificate and OCSP responses export ZIP file, since there is no imported certificate stack in the data base yet. " +
                    "You may want to run the certificate stack download once before creating the certificate and OCSP responses export ZIP file.");
        } else {
            try {
                zipOut.putNextEntry(new ZipEntry("certStack.pkcs7"));
                zipOut.write(certStack);
                zipOut.closeEntry();
            } catch (IOException e) {
                throw new StatusException("Could not write the certificate stack into the export zip: "+e.getMessage(), e);
            }
        }

        // READ ALL AVAILABLE CRLS FROM THE CRLHistory TABLE AND STORE THEM TO THE ZIP FILE
        try {
            CRLHistoryDao crlDao = new CRLHistoryDao(ac, null);
            CRLHistory crlHist = new CRLHistory();
            CRLHistory filter = new CRLHistory();
            filter.setCrl(new byte[0]); // Forces to select only CRL history rows which store a CRL
            crlHist.setFilter(filter);
            List<CRLHistory> crlList = crlDao.query(crlHist, connection);
            if (!crlList.isEmpty()) {
                // Each CRL adds one progress step.
                progressMax += crlList.size();
                int crlCount = 0;
                for (CRLHistory crl : crlList) {
                    progress++;
                    // The status text counts from 0, so the first CRL is reported as the "0." one.
                    statusText = "Putting the "+crlCount+". CRL into the ZIP.";
                    Logger.logVerbose(statusText);
                    if (cancelled) throw new StatusException("The export of all certificates and OCSP responses into a signed ZIP was canceled.");
                    byte[] crlBytes = crl.getCrl();
                    // A history row without its blob aborts the export.
                    if (null == crlBytes)
                        throw new StatusException("Found a CRLHistory entry in the database for which there is no CRL blob. " +
                                "Please make sure that the property to store the imported CRLs in the database is on.");
                    // Each CRL gets its own numbered folder, as importSignedZip only accepts CRL
                    // files inside a folder. Example: the third CRL is written to
                    // crl/2/certRevocationList.crl.
                    String crlEntryName = "crl/"+crlCount+"/certRevocationList.crl";
                    try {
                        zipOut.putNextEntry(new ZipEntry(crlEntryName));
                        zipOut.write(crlBytes);
                        zipOut.closeEntry();
                        crlCount++;
                    } catch (IOException e) {
                        Logger.logException(e);
                        // The IOException is turned into a ParseException that the outer catch
                        // wraps into a StatusException.
                        throw new ParseException("Could not write the CRL to "+crlEntryName+" in the export zip: "+e.getMessage(),0);
                    }
                }
                Logger.logVerbose("Overall " + crlCount + " CRLs written to the export ZIP file.");
            }
        } catch (Exception e) {
            // The outer catch wraps every CRL failure, a cancellation included.
            throw new StatusException("Could not write the CRLs into the certificate and OCSP responses export ZIP file: " + e, e);
        }

        // LOOK FOR ALL EXPORTABLE CERTIFICATES AND PACK THEM AND THE LATEST OCSP RESPONSE INTO FOLDERS OF THE ZIP FILE.
        // At the same time compute an overhash over each certificate and OCSP response which can
        // be used to check afterwards that two databases are identical.
        progress++;
        statusText = "Looking for the certificates and OCSP responses to export.";
        Logger.logInfo(statusText);
        if (cancelled) throw new StatusException("The export of all certificates and OCSP responses into a signed ZIP was canceled.");
        // With the ZIP stream and forExport true, computeOverhash writes a cert/N folder for each
        // exportable row, then the overhash file, and then closes zipOut. It must therefore be the
        // last writer to this ZIP.
        computeOverhash(zipOut, true, true, ac, connection);

        progress++;
        statusText = "Signing the ZIP file.";
        Logger.logVerbose(statusText);
        if (cancelled) throw new StatusException("The export of all certificates and OCSP responses into a signed ZIP was canceled.");
        // The bytes are read after computeOverhash closed the stream, so they include the ZIP's
        // central directory.
        byte[] unsignedZip = byteOs.toByteArray();

        // The signing unit is the one configured for certificate exports in the active soft-sign
        // settings of the session organisation; without it the export stops.
        Long authOrgId = getSessionOrgId();
        Long signUnitId = new ActiveSoftSignDao(ac, getAuthContext()).findActive(authOrgId, connection).getCertExportSignUnit();
        if (null == signUnitId)
            throw new StatusException("A SignUnit needs to be selected first to sign certificate export ZIP files.");
        SoftSignUnitManager softSignMgr = new SoftSignUnitManager(ac, null);
        SoftSignUnit signUnitFilter = new SoftSignUnit();
        signUnitFilter.setId(signUnitId);
        List<SoftSignUnit> dbUnitList;
        try {
            // The ID must match exactly one SoftSignUnit row.
            dbUnitList = softSignMgr.findUnits(signUnitFilter, connection);
        } catch (Exception e) {
            throw new StatusException("SoftSignUnit to sign certificate export ZIP files could not be found: "+e.getMessage(), e);
        }
        int unitCount = dbUnitList.size();
        if (0 == unitCount)
            throw new StatusException("Could not find the certificate export ZIP file signing SignUnit with ID "+signUnitId+" in the database.");
        if (1 < unitCount)
            throw new StatusException("Found "+unitCount+" certificate export ZIP file signing SignUnits with ID "+signUnitId+" in the database.");
        final SoftSignUnit signUnitDb = dbUnitList.get(0);
        final SoftSignManager ssm = ac.getSoftSignManager();
        // Activation turns the stored unit into a signer; a null signer aborts the export.
        SignUnit2 zipSigner = ssm.activateSoftSignUnit(signUnitDb, connection);
        if (zipSigner == null)
            throw new StatusException("Could not sign the generated certificate because the export ZIP file signing SignUnit is null.");

        // The signature is created over the unsigned ZIP bytes, with the session organisation as
        // profile.
        SignJob job = new SignJob(unsignedZip, connection);
        job.setProfile(authOrgId);
        try {
            ssm.signDocuments(
                    new SignJob[]{job}, zipSigner, signUnitId,
                    null, null, null, true, true, 10,
                    connection);
        } finally {
            // The temporary sign unit is closed as soon as the document has been signed.
            Logger.logTrace("Closing the temporary export ZIP file signing sign unit "+zipSigner+" since the document has been signed.");
            // The temporary sign unit is closed in finally, so it is also released when signing
            // throws.
            zipSigner.closeSignUnit();
        }

        progress++;
        statusText = "Putting the ZIP file and its signature into a combined ZIP file.";
        Logger.logVerbose(statusText);
        if (cancelled) throw new StatusException("The export of all certificates and OCSP responses into a signed ZIP was canceled.");
        // The export data ZIP file and its signature are packaged into a new ZIP file
        ByteArrayOutputStream signedCertExportOs = new ByteArrayOutputStream();
        ZipOutputStream signedCertExportZip = new ZipOutputStream(signedCertExportOs);
        try {
            // The outer ZIP holds just exportAll.zip and its signature exportAll.zip.pkcs7;
            // importSignedZip rejects any other entry in this outer ZIP.
            signedCertExportZip.putNextEntry(new ZipEntry("exportAll.zip"));
            signedCertExportZip.write(unsignedZip);
            signedCertExportZip.closeEntry();
            signedCertExportZip.putNextEntry(new ZipEntry("exportAll.zip.pkcs7"));
            signedCertExportZip.write(job.getSignedData());
            signedCertExportZip.closeEntry();

            // Closing writes the central directory, which must happen before toByteArray.
            signedCertExportZip.close();
        } catch (IOException e) {
            // A write error at this stage is reported as HTTP 400.
            throw new ErrorCodeException("Could not write the signature and the ZIP containing the exported certificates into a combined ZIP: "+e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
        byte[] signedCertExportBytes = signedCertExportOs.toByteArray();
        // The SHA-256 of the final download is logged so that a downloaded file can be matched
        // with this log entry.
        Sha256Digest p1SignedCertExportBytes = new Sha256Digest();
        p1SignedCertExportBytes.update(signedCertExportBytes);
        byte[] signedCertExportHash = p1SignedCertExportBytes.digest();
        Logger.logInfo("The exported ZIP file to download by the browser has a size of " + signedCertExportBytes.length
                + " bytes and the SHA256 hash: " + HexUtil.toHex(signedCertExportHash));
        return signedCertExportBytes;
    }

    /**
     * Create an overhash over all certificates and OCSP responses in the database.
     * If a ZIP Output stream is given, then also write the certificates,
     * their latest OCSP responses and timestamps into the ZIP stream.
     *
     * @param exportZip If a ZIP stream is given, then the method generates export ZIP entries.
     *                  Null can be given if only the overhash is needed.
     * @param forExport If TRUE, then only certificates are included
     *                  for which the exportable flag is set to TRUE.
     * @param reportProgress If TRUE, then the progress fields are incremented.
     * @param ac The application context to access the certificate and OCSP response registry
     *           to query for the certificates and OCSP responses to export.
     * @param connection The database connection to load the certificates from.
     * @return The overhash over all exported certificates and OCSP responses.
     * @throws SQLException
     * @throws StatusException
     */
    private final byte[] computeOverhash(ZipOutputStream exportZip, boolean forExport, boolean reportProgress,
                                         AppContext ac, Connection connection)
            throws SQLException, StatusException {
        // Both the overhash comparison and the export call this method; importSignedZip repeats
        // its per-row digest rule, so the two must stay in step.
        OcspResponseImporter certImport = new OcspResponseImporter(ac, getAuthContext());
        CertOcspResp certToSearch = new CertOcspResp();

        // forExport limits the query to rows marked exportable; otherwise every row is hashed. The
        // whole result is loaded into one list.
        if (forExport)
            certToSearch.setExportable(Boolean.TRUE);
        List<CertOcspResp> resultList = certImport.findByExample(certToSearch, connection);

        try {
            int certNum = 0;
            // Per-row digests are collected in a sorted set ordered by BinaryData, so the final
            // hash does not depend on the order of the query result.
            final TreeSet<BinaryData> digestSortedList = new TreeSet<BinaryData>();

            if (!resultList.isEmpty()) {
                if (reportProgress) progressMax += resultList.size();
                for (CertOcspResp cert : resultList) {
                    // Folder numbers follow the position in the query result, not the certificate
                    // key. Example: the first row goes to cert/0 and the 201st to cert/200.
                    String certPrefix = "cert/" + certNum;
                    if (reportProgress) {
                        progress++;
                        statusText = "Exporting certificate SN " + cert.getSerialNumber();
                    }
                    if (cancelled) throw new StatusException("The ZIP export and overhash computation of certificates and OCSP responses was canceled.");

                    // The certificate DER is the first input of each row digest and the first file
                    // of each folder.
                    byte[] completeCertOcspResp = cert.getCertDer();
                    if (null != exportZip) {
                        final String certEntryName = certPrefix + "/cert.der";
                        try {
                            exportZip.putNextEntry(new ZipEntry(certEntryName));
                            exportZip.write(completeCertOcspResp);
                            exportZip.closeEntry();
                        } catch (IOException e) {
                            Logger.logException(e);
                            throw new ParseException("Could not write the certificate to " + certEntryName + " in the export zip: " + e.getMessage(), 0);
                        }
                    }

                    // The row digest covers the certificate, the OCSP response, the certificate
                    // timestamp and the OCSP timestamp, in this order, skipping absent parts.
                    // Example: a row with a response but no timestamps gives SHA-256(certDer
                    // followed by ocspResp).
                    Sha256Digest md = new Sha256Digest();
                    md.update(completeCertOcspResp);

                    byte[] ocspResp = cert.getOcspResponse();
                    if (null != ocspResp) {
                        // Add the OCSP response into the overhash
                        md.update(ocspResp);
                        if (null != exportZip) {
                            final String ocspEntryName = certPrefix + "/ocspResp.der";
                            try {
                                exportZip.putNextEntry(new ZipEntry(ocspEntryName));
                                exportZip.write(ocspResp);
                                exportZip.closeEntry();
                            } catch (IOException e) {
                                Logger.logException(e);
                                throw new ParseException("Could not write the OCSP response to " + ocspEntryName + " in the export zip: " + e.getMessage(), 0);
                            }
                        }
                    }

                    byte[] certTimestamp = cert.getCertTimestamp();
                    if (null != certTimestamp) {
                        md.update(certTimestamp);
                        if (null != exportZip) {
                            final String ocspEntryName = certPrefix + "/certTimestamp.der";
                            try {
                                exportZip.putNextEntry(new ZipEntry(ocspEntryName));
                                exportZip.write(certTimestamp);
                                exportZip.closeEntry();
                            } catch (IOException e) {
                                Logger.logException(e);
                                throw new ParseException("Could not write the timestamp over the certificate to " + ocspEntryName + " in the export zip: " + e.getMessage(), 0);
                            }
                        }
                    }

                    byte[] ocspTimestamp = cert.getOcspTimestamp();
                    if (null != ocspTimestamp) {
                        md.update(ocspTimestamp);
                        if (null != exportZip) {
                            final String ocspEntryName = certPrefix + "/ocspTimestamp.der";
                            try {
                                exportZip.putNextEntry(new ZipEntry(ocspEntryName));
                                exportZip.write(ocspTimestamp);
                                exportZip.closeEntry();
                            } catch (IOException e) {
                                Logger.logException(e);
                                throw new ParseException("Could not write the timestamp over the OCSP response to " + ocspEntryName + " in the export zip: " + e.getMessage(), 0);
                            }
                        }
                    }

                    // The row digest goes into the sorted set only after all parts of the row have
                    // been fed in.
                    digestSortedList.add(new BinaryData(md.digest()));
                    certNum++;
                    // A progress line is logged every 200 rows.
                    if (certNum % 200 == 0) {
                        Logger.logVerbose("So far " + certNum + " certificate and OCSP response search results prepared for the export.");
                    }
                }
            }
            Logger.logVerbose("Overall " + certNum + " certificate and OCSP response search results prepared for the export.");
            // The sorted digests make the overhash independent of the row order
            Sha256Digest md = new Sha256Digest();
            for (BinaryData digest : digestSortedList) {
                md.update(digest.getBytes());
            }
            byte[] overhash = md.digest();
            // The overhash file holds the raw digest bytes, not hex text; importSignedZip compares
            // these bytes directly.
            if (null != exportZip) {
                final String overhashFname = "certsAndOcspResponsesOverhash.txt";
                try {
                    exportZip.putNextEntry(new ZipEntry(overhashFname));
                    exportZip.write(overhash);
                    exportZip.closeEntry();
                } catch (IOException e) {
                    Logger.logException(e);
                    throw new ParseException("Could not write the overhahs over all exported certificates and OCSP response to "+overhashFname+" in the export zip: " + e.getMessage(), 0);
                }
                // The caller's ZIP stream is closed here, so nothing can be added to it after this
                // call.
                exportZip.close();
            }
            return overhash;
        } catch (Exception e) {
            // Any failure, a cancellation included, is wrapped into one StatusException.
            throw new StatusException("Failed to generate an export ZIP file containing all certificates and OCSP responses found in the database: "+e.getMessage(), e);
        }
    }

    /**
     * Create an export ZIP file containing the selected certificates
     * and an external timestamp over the ZIP.
     *
     * @param certKeyList   The keys of the selected certificates
     * @param tspCert       The PKCS#12 soft key to create the timestamp with, or null
     * @param tspCertPwd    The password of the PKCS#12 soft key
     * @param ac            The application context to access the certificate and OCSP response registry
     *                      to query for the certificates and OCSP responses to export.
     * @param connection    The database connection to load the certificates from.
     * @return              The timestamped certificate export ZIP bytes.
     * @throws SQLException
     * @throws StatusException
     * @throws ErrorCodeException
     */
    private final byte[] exportSelectedTimestamped(String[] certKeyList, final byte[] tspCert, final String tspCertPwd, AppContext ac,
                                                   Connection connection)
            throws ErrorCodeException, StatusException, SQLException {
        // The selected-rows export has its own right, exportSelectedCertificates.
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.certocsp.v1.Cert.exportSelectedCertificates", ac, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                    + "' is not allowed to export the selected certificates as a timestamped ZIP file.",
                    HttpURLConnection.HTTP_FORBIDDEN);

        // The inner ZIP of certificates is built in memory and timestamped as a whole once it is
        // closed.
        final ByteArrayOutputStream exportStream = new ByteArrayOutputStream();
        final ZipOutputStream exportZip = new ZipOutputStream(exportStream);

        OcspResponseImporter certImport = new OcspResponseImporter(ac, getAuthContext());

        // Criteria for the columns which are needed for the export
        CertOcspResp certToAvoidSearch = new CertOcspResp();
        // This criteria object is attached to every per-key search below; only the named fields
        // are set on it.
        certToAvoidSearch.setCertDer(new byte[0]);
        certToAvoidSearch.setAttributeCert(Boolean.FALSE);
        certToAvoidSearch.setCertTimestamp(new byte[0]);
        certToAvoidSearch.setSerialNumber("");
        progress = 0;
        // Each key is one step, plus one each for the timestamp and the outer ZIP. Example: 5 keys
        // give a progressMax of 7.
        progressMax = certKeyList.length + 2;

        for (int i=0;i<certKeyList.length;i++) {
            // For each selected certificate, read the necessary data from the database
            CertOcspResp cert = parseCertOcspRespKey(certKeyList[i]);
            cert.setCriteria(certToAvoidSearch);
            List<CertOcspResp> resultList = certImport.findByExample(cert, connection);
            final int size = resultList.size();
            if (1 != size)
                throw new StatusException("The selection of the entry '" + certKeyList[i] + "' in the table CertOcspResp has matched " + size + " rows instead of one.");
            cert = resultList.get(0);

            progress++;
            statusText = "Exporting certificate with SN "+cert.getSerialNumber()+".";
            if (cancelled) throw new StatusException("The export of selected certificates was canceled");

            try {
                AbstractCertificate toExport;
                try {
                    // The row is parsed to read the serial number as a BigInteger for the entry
                    // names.
                    toExport = toResponseEntity(cert);
                } catch (Exception e) {
                    throw new StatusException("Could not parse the certificate with SN=" + cert.getSerialNumber() +
                            " to include it into the export zip: "+e.getMessage(), e);
                }
                byte[] completeRow = cert.getCertDer();
                // Entry names combine the prefix, the decimal serial number and the key's position
                // i, so two keys with the same serial still get distinct names. Example: the X.509
                // certificate at position 2 with serial 4660 becomes cert_4660_2.der.
                String certPrefix = cert.isAttributeCert() ? "aCert" : "cert";
                final String certEntryName = certPrefix + "_" + toExport.getSerialNumber().toString(10) + "_" + i + ".der";
                try {
                    exportZip.putNextEntry(new ZipEntry(certEntryName));
                    exportZip.write(completeRow);
                    exportZip.closeEntry();
                } catch (IOException e) {
                    Logger.logException(e);
                    throw new ParseException("Could not write the selected certificate to "+certEntryName+" into the export zip: "+e.getMessage(),0);
                }

                byte[] certTimestamp = cert.getCertTimestamp();
                if (null != certTimestamp) {
                    // Timestamp entries always use the "cert_" prefix, also for attribute
                    // certificates.
                    final String tspEntryName = "cert_" + toExport.getSerialNumber().toString(10) + "_" + i + "_timestamp.der";
                    try {
                        exportZip.putNextEntry(new ZipEntry(tspEntryName));
                        exportZip.write(certTimestamp);
                        exportZip.closeEntry();
                    } catch (IOException e) {
                        Logger.logException(e);
                        throw new ParseException("Could not write the timestamp of the selected certificate to "+tspEntryName+" into the export zip: "+e.getMessage(),0);
                    }
                }

                // The progress line is logged at positions 0, 200, 400 and so on.
                if (i % 200 == 0) {
                    Logger.logVerbose("So far " + i + " selected certificates prepared for the export.");
                }
            } catch (Exception e) {
                // Failures inside one row, including the parse and write errors above, are wrapped
                // into one StatusException.
                throw new StatusException("Failed to generate an export ZIP file containing the selected certificates from in the database: "+e.getMessage(), e);
            }
        }
        Logger.logVerbose("Overall "+certKeyList.length+" certificates and prepared for the export.");
        try {
            // The ZIP is closed before its bytes are read, so the timestamp covers a complete
            // archive.
            exportZip.close();
        } catch (IOException e) {
            throw new StatusException("Failed to close the export ZIP file containing the selected certificates from in the database: "+e.getMessage(), e);
        }
        byte[] exportBytes = exportStream.toByteArray();
        TimestampResult tspResult;
        statusText = "Generating a timestamp for the ZIP containing the selected certificates.";
        Logger.logVerbose(statusText);
        progress++;
        if (cancelled) throw new StatusException("The export of selected certificates was canceled");
        try {
            // The timestamp is made over the inner ZIP bytes with SHA-256, using the uploaded
            // PKCS#12 key and password; any failure is reported as HTTP 400.
            tspResult = TimestampSigner.signTimestamp(exportBytes, new Sha256Digest(), tspCert, tspCertPwd, connection);
        } catch (Exception e) {
            throw new ErrorCodeException("Could not generate a timestamp for the ZIP containing the selected certificates: "+e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
        statusText = "Creating a ZIP file of the selected certificates and a timestamp.";
        Logger.logVerbose(statusText);
        progress++;
        if (cancelled) throw new StatusException("The export of selected certificates was canceled");
        final ByteArrayOutputStream finalByteOs = new ByteArrayOutputStream();
        final ZipOutputStream finalZipOut = new ZipOutputStream(finalByteOs);
        try {
            // The outer ZIP pairs selectedCerts.zip with the DER timestamp over it.
            finalZipOut.putNextEntry(new ZipEntry("selectedCerts.zip"));
            finalZipOut.write(exportBytes);
            finalZipOut.closeEntry();
            finalZipOut.putNextEntry(new ZipEntry("selectedCerts.timestampDer"));
            finalZipOut.write(tspResult.getDerBytes());
            finalZipOut.closeEntry();
            finalZipOut.close();
        } catch (IOException e) {
            throw new ErrorCodeException("Could not write the timestamp and Zip containing the selected certificates into the export zip: "+e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
        return finalByteOs.toByteArray();
    }

    /**
     * Sets the exportable column of each keyed row; buildExportAllZip then includes only rows
     * where it is true, while overhash comparisons ignore it. Every key must update exactly one
     * row; rows updated before a failing key are not reset by this method.
     */
    private final void setExportableFlags(String[] certKeyList, boolean newExportState, AppContext ac,
                                          Connection connection)
            throws ErrorCodeException, StatusException {
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.certocsp.v1.Cert.alterExportableCertOcspResp", ac, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                    + "' is not allowed to modify the exportable-flag of the selected certificates.",
                    HttpURLConnection.HTTP_FORBIDDEN);

        OcspResponseImporter exportRowDao = new OcspResponseImporter(ac, getAuthContext());

        progress = 0;
        progressMax = certKeyList.length;

        for (String key : certKeyList) {
            if (cancelled) throw new StatusException("The exportable-flag alteration of certificates and OCSP responses was canceled.");
            CertOcspResp where = parseCertOcspRespKey(key);
            // The update object carries only the new exportable value; the key decides which row
            // is changed.
            CertOcspResp alteration = new CertOcspResp();
            alteration.setExportable(newExportState);
            statusText = "Marking the certificate with SN " + where.getSerialNumber() + " as " + (newExportState ? "" : "not ") + "exportable .";
            Logger.logTrace(statusText);
            progress++;
            final long updateRows;
            try {
                updateRows = exportRowDao.update(alteration, where, connection);
            } catch (Exception e) {
                throw new ErrorCodeException("The exportable-flag of the entry '" + key + "' in the table CertOcspResp cannot be set to "+newExportState+": " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }
            // An update that touched zero or several rows aborts the loop.
            if (1L != updateRows)
                throw new StatusException("The alteration of the exportable-flag of the entry '" + key + "' in the table CertOcspResp has modified " + updateRows + " rows instead of one.");
        }
    }

    /**
     * Delete all certificates
     *
     * @param certKeyList The keys of the certificates to delete
     * @param ac The application context to open database connections
     * @param connection The database connection to delete the certificates from.
     * @throws ErrorCodeException
     * @throws StatusException
     */
    private final void deleteCertOcspEntries(String[] certKeyList, AppContext ac,
                                             Connection connection)
            throws ErrorCodeException, StatusException {
        // Deletes each keyed row together with its name attributes and archived OCSP responses,
        // removing the dependent rows before the main row. No permission is checked here;
        // executeDelete and importSignedZip call it.
        OcspResponseImporter exportRowDao = new OcspResponseImporter(ac, getAuthContext());
        UsrCrtNameAttrDao subjectAttrStmt = new UsrCrtNameAttrDao(ac, getAuthContext());
        OcspRespArchivedDao ocspRespArchivedDao = new OcspRespArchivedDao(ac, getAuthContext());
        progress = 0;
        progressMax = certKeyList.length;

        for (String key : certKeyList) {
            // Cancellation is checked before each key, so keys already processed stay deleted.
            if (cancelled) throw new StatusException("The deletion of certificates and OCSP responses was canceled.");
            CertOcspResp where = parseCertOcspRespKey(key);
            progress++;
            statusText = "Deleting certificate with SN " + where.getSerialNumber() + ".";

            // Delete the certificate's name entries
            UsrCrtNameAttr nameAttrFilter = new UsrCrtNameAttr();
            nameAttrFilter.setIssuerId(where.getIssuerId());
            nameAttrFilter.setSerialNumber(where.getSerialNumber());
            try {
                // All name attribute rows of the issuer and serial are removed, whatever their
                // type.
                subjectAttrStmt.delete(nameAttrFilter, connection);
            } catch (Exception e) {
                throw new ErrorCodeException("The UsrCrtNameAttr rows for the entry '" + key + "' in the table CertOcspResp cannot be deleted: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }

            // Delete the archived OCSP responses
            OcspRespArchived ocspRespFilter = new OcspRespArchived();
            ocspRespFilter.setIssuerId(where.getIssuerId());
            ocspRespFilter.setSerialNumber(where.getSerialNumber());
            try {
                // All archived OCSP responses of the certificate are removed.
                ocspRespArchivedDao.delete(ocspRespFilter, connection);
            } catch (Exception e) {
                throw new ErrorCodeException("The OcspRespArchived rows for the entry '" + key + "' in the table CertOcspResp cannot be deleted: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }

            // Delete the source certificate and most recent OCSP response
            final long removeRows;
            try {
                removeRows = exportRowDao.delete(where, connection);
            } catch (Exception e) {
                throw new ErrorCodeException("The entry '" + key + "' in the table CertOcspResp cannot be deleted: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }
            // The main row must be deleted exactly once; zero or several rows abort.
            if (1L != removeRows)
                throw new StatusException("The deletion of the entry '" + key + "' in the table CertOcspResp has deleted " + removeRows + " rows instead of one.");
        }
    }

    /**
     * Delete the current OCSP responses of certificates. The most recent archived OCSP response
     * is removed from the archive and becomes the current one; without archived responses the
     * OCSP columns are cleared.
     *
     * @param certKeyList The keys of the certificates whose OCSP responses to delete
     * @param ac The application context to open database connections
     * @param connection The database connection to delete the certificates from.
     * @throws ErrorCodeException
     * @throws StatusException
     */
    private final void deleteOcspResponsesOnly(String[] certKeyList, AppContext ac,
                                               Connection connection)
            throws ErrorCodeException, StatusException {
        // Removing only the current OCSP response has its own right, deleteOcspRespOnly.
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.certocsp.v1.Cert.deleteOcspRespOnly", ac, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                    + "' is not allowed to delete an OCSP response from the certificate and OCSP response registry.",
                    HttpURLConnection.HTTP_FORBIDDEN);

        OcspResponseImporter exportRowDao = new OcspResponseImporter(ac, getAuthContext());
        OcspRespArchivedDao ocspRespArchivedDao = new OcspRespArchivedDao(ac, getAuthContext());
        progress = 0;
        progressMax = certKeyList.length;

        for (String key : certKeyList) {
            if (cancelled) throw new StatusException("The deletion of OCSP responses was canceled.");
            CertOcspResp where = parseCertOcspRespKey(key);

            // Search for the latest archived OCSP response
            OcspRespArchived recentOcspFilter = new OcspRespArchived();
            recentOcspFilter.setSerialNumber(where.getSerialNumber());
            recentOcspFilter.setIssuerId(where.getIssuerId());
            // Sorting by archive ID descending puts the most recently archived response first.
            recentOcspFilter.setOrderBy("ocspRespArchivedId DESC");
            List<OcspRespArchived> listUsedOcspResponses;
            try {
                listUsedOcspResponses = ocspRespArchivedDao.query(recentOcspFilter, connection);
            } catch (Exception e) {
                throw new ErrorCodeException("Could not retrieve the previously archived OCSP responses of the entry '" + key + "' in the table CertOcspResp in order to delete the newest: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }

            CertOcspResp replaceCert = new CertOcspResp();
            // Example: with archived responses of IDs 4 and 9, response 9 leaves the archive and
            // becomes current; a second call promotes 4, and a third clears the columns.
            if (!listUsedOcspResponses.isEmpty()) {
                // Remove the most recent OCSP response from the archive and
                // use it as current OCSP response for the certificate.
                OcspRespArchived ocsp = listUsedOcspResponses.get(0);

                // Delete the last archived OCSP response
                OcspRespArchived deleteArchivedOcsp = new OcspRespArchived();
                // The archived row is deleted by ID and must be exactly one row.
                deleteArchivedOcsp.setId(ocsp.getId());
                final long removedOcspRows;
                try {
                    removedOcspRows = ocspRespArchivedDao.delete(deleteArchivedOcsp, connection);
                } catch (Exception e) {
                    throw new ErrorCodeException("The archived OCSP response with ID '" + deleteArchivedOcsp.getId() + "' cannot be deleted: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
                }
                if (1L != removedOcspRows)
                    throw new StatusException("The deletion of the archived OCSP response with ID '" + deleteArchivedOcsp.getId() + "' has deleted " + removedOcspRows + " rows instead of one.");

                // The archived columns are copied into the update, so the main row now describes
                // the promoted response.
                replaceCert.setOcspResponse(ocsp.getOcspResponse());
                replaceCert.setOcspCertStatus(ocsp.getCertStatus());
                replaceCert.setOcspThisUpdate(ocsp.getThisUpdate());
                replaceCert.setOcspNextUpdate(ocsp.getNextUpdate());
                replaceCert.setOcspProducedAt(ocsp.getProducedAt());
                replaceCert.setOcspRevocationTime(ocsp.getRevocationTime());
                replaceCert.setOcspRevocationReason(ocsp.getRevocationReason());
                replaceCert.setOcspSigAlgId(ocsp.getSigAlgId());
                replaceCert.setOcspHashAlgId(ocsp.getHashAlgId());
                replaceCert.setOcspCrtSigAlgId(ocsp.getCrtSigAlgId());
                replaceCert.setOcspCrtHashAlgId(ocsp.getCrtHashAlgId());
            } else {
                // Without an archive the listed OCSP columns are cleared, including the OCSP
                // timestamp columns.
                replaceCert.clearOcspColumns("OcspResp", "ocspCertStatus", "ocspThisUpdate", "ocspNextUpdate",
                        "ocspProducedAt", "ocspRevocationTime", "ocspSigAlgId", "ocspHashAlgId",
                        "ocspCrtSigAlgId", "ocspCrtHashAlgId", "ocspTimestamp", "ocspTspSigAlgId", "ocspTspHashAlgId", "ocspTspMsgImpAlgId");
            }
            progress++;
            statusText = "Deleting the OCSP response of the certificate with SN " + where.getSerialNumber() + ".";

            final long updateRows;
            try {
                // The update must change exactly one row.
                updateRows = exportRowDao.update(replaceCert, where, connection);
            } catch (Exception e) {
                throw new ErrorCodeException("The OCSP response of the entry '" + key + "' in the table CertOcspResp cannot be deleted: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }
            if (1L != updateRows)
                throw new StatusException("The deletion of the OCSP response of the entry '" + key + "' in the table CertOcspResp has updated " + updateRows + " rows instead of one.");
        }
    }

    /**
     * Convert a row of the CertOcspResp table to a REST result map entry.
     *
     * @param certKey The database key of the given certificate in the local database.
     * @param cert        The search result entry from the CertOcspResp table.
     * @param trustedCaMap The trusted CAs by their ID.
     * @param certImport The import DAO.
     * @param showDetails If TRUE, then the details of the certificate are put into the resulting HashMap.
     * @param certValidator The validator for certificates.
     * @param myOrgId The organization ID of the session user.
     * @param ac The application context.
     * @param connection The database connection for the query.
     * @return The result entry map.
     * @throws StatusException
     */
    @SuppressWarnings("unchecked")
    private final Map<String,Object> buildResultEntry(String certKey,
                                                      CertOcspResp cert, Map<Long,TrustedCA> trustedCaMap,
                                                      OcspResponseImporter certImport,
                                                      boolean showDetails, CertificateValidator certValidator,
                                                      Long myOrgId, AppContext ac, Connection connection)
            throws StatusException {
        // Builds the map for one row: summary fields always, and with showDetails also algorithm,
        // key-usage, OCSP history and timestamp texts. Both the list and the details view use it.
        AbstractCertificate entity;
        try {
            entity = toResponseEntity(cert);
        } catch (Exception e) {
            throw new StatusException("Could not parse the certificate with SN=" + cert.getSerialNumber() + " to include it into the result list: "+e.getMessage(), e);
        }
        // The certificate's text form is kept for the details view, where it is Base64 encoded.
        String certText = entity.toString();
        String certSubject;

        final boolean isAttribCert = cert.isAttributeCert();
        // Attribute certificates have no subject common name here and get a fixed text; other rows
        // are cast to X509CertImpl to read it.
        if (isAttribCert) {
            certSubject = "attribute certificate";
        } else {
            X509CertImpl pubKeyCert = (X509CertImpl) entity;
            certSubject = pubKeyCert.getSubjectCommonName();
        }
        Map<String,Object> doc = new HashMap<String,Object>();
        doc.put("id", certKey);
        doc.put("CertSubj", certSubject);
        doc.put("CertSerialNumber", cert.getSerialNumber());
        doc.put("CertValidNotAfter", cert.getValidNotAfter());
        doc.put("CertValidNotBefore", cert.getValidNotBefore());
        // "TrustedCAId" holds the CA's name taken from the map, not the numeric ID.
        doc.put("TrustedCAId", trustedCaMap.get(cert.getTrustedCaId()).getName());
        doc.put("IsExportable", cert.isExportable());
        // Optional fields are only added when present, so buildListView tests for their absence.
        Date revocationTime = cert.getOcspRevocationDate();
        if (null != revocationTime) {
            doc.put("OcspRevocationDate", revocationTime);
        }
        Long certStatus = cert.getCertStatus();
        if (null != certStatus) {
            doc.put("OcspCertStatus", certStatus.toString());
            // The status goes out both as a number string and as text from SingleResp.
            doc.put("OcspCertStatusStr", SingleResp.certStatusToString(certStatus.intValue()));
        }
        // HasOcspResp is always set as a Boolean; buildListView unboxes it without a null check.
        doc.put("HasOcspResp", null != cert.getOcspResponse());
        Date producedAt = cert.getOcspProducedAt();
        if (null != producedAt) {
            doc.put("OcspProducedAt", producedAt);
        }
        try {
            // Revocation data from CRLs is looked up for every entry; when the lookup throws a
            // StatusException, only an error is logged and the revocation fields stay unset.
            CrlInfo revocationInfo = OcspResponseImporter
                    .checkRevocationStatus(cert, certKey, certValidator,
                            myOrgId, false, connection);
            Date certRevocationDate = null == revocationInfo ? null : revocationInfo.getRevocationDate();
            Long revReason = null == revocationInfo ? null : revocationInfo.getReasonCode();
            if (null != certRevocationDate)
                doc.put("CertRevocationDate", certRevocationDate);
            // An empty reason string means no reason code was found.
            doc.put("CertRevocationReason", null == revReason ? "" : SingleResp.revocationReasonToString(revReason.intValue()));
        } catch (StatusException e) {
            Logger.logError("No revocation time is known for the certificate  "+certKey+": "+e.getMessage());
        }

        if (showDetails) {
            // All algorithm rows are loaded once per details entry, so every putCryptoAlgInfo call
            // below reads from the same map.
            CryptoAlgDao cryptAlgDao = new CryptoAlgDao(ac, getAuthContext());
            Map<Long, CryptoAlg> cryptoAlgs;
            try {
                cryptoAlgs = cryptAlgDao.loadAllById(connection);
            } catch (SQLException e) {
                throw new StatusException("Could not read the information about all cryptographic algorithms from the database: "+e.getMessage(), e);
            }

            // The textual contents are transferred Base64 encoded
            doc.put("CertContentText", Base64Codec.encode(certText));
            doc.put("CertPubKeyHex", cert.getPublicKeyHex());
            // Each call adds a readable algorithm text under its key, or nothing when the row has
            // no such algorithm.
            putCryptoAlgInfo(cert.getPubKeyAlgId(), cryptoAlgs, doc, "CertPubKeyAlgInfo");
            putCryptoAlgInfo(cert.getSigAlgId(), cryptoAlgs, doc, "CertSigAlgInfo");
            putCryptoAlgInfo(cert.getHashAlgId(), cryptoAlgs, doc, "CertHashAlgInfo");
            putCryptoAlgInfo(cert.getOcspSigAlgId(), cryptoAlgs, doc, "OcspSigAlgInfo");
            putCryptoAlgInfo(cert.getOcspHashAlgId(), cryptoAlgs, doc, "OcspHashAlgInfo");
            putCryptoAlgInfo(cert.getOcspCrtSigAlgId(), cryptoAlgs, doc, "OcspCrtSigAlgInfo");
            putCryptoAlgInfo(cert.getOcspCrtHashAlgId(), cryptoAlgs, doc, "OcspCrtHashAlgInfo");

            putCryptoAlgInfo(cert.getCertTspSigAlgId(), cryptoAlgs, doc, "CertTspSigAlgInfo");
            putCryptoAlgInfo(cert.getCertTspHashAlgId(), cryptoAlgs, doc, "CertTspHashAlgInfo");
            putCryptoAlgInfo(cert.getCertTspMsgImpAlgId(), cryptoAlgs, doc, "CertTspMsgImpAlgInfo");
            putCryptoAlgInfo(cert.getOcspTspSigAlgId(), cryptoAlgs, doc, "OcspTspSigAlgInfo");
            putCryptoAlgInfo(cert.getOcspTspHashAlgId(), cryptoAlgs, doc, "OcspTspHashAlgInfo");
            putCryptoAlgInfo(cert.getOcspTspMsgImpAlgId(), cryptoAlgs, doc, "OcspTspMsgImpAlgInfo");

            // The key-usage and role flags are copied from the row's own columns, not read from
            // the certificate again.
            doc.put("isCrtKUDigSig", cert.isKuDigSig());
            doc.put("isCrtKUNonRep", cert.isKuNonRep());
            doc.put("isCrtKUKeyEnc", cert.isKuKeyEnc());
            doc.put("isCrtKUDataEnc", cert.isKuDataEnc());
            doc.put("isCrtKUKeyAgr", cert.isKuKeyAgr());
            doc.put("isCrtKUKeyCertSign", cert.isKuKeyCertSign());
            doc.put("isCrtKUCrlSign", cert.isKuCrlSign());
            doc.put("isCrtKUEncipherOnly", cert.isKuEncipherOnly());
            doc.put("isCrtKUDecipherOnly", cert.isKuDecipherOnly());
            doc.put("isCrtKUTspSign", cert.isKuTspSign());
            doc.put("isCrtKUOcspSign", cert.isKuOcspSign());
            doc.put("isCrtKUTslSign", cert.isKuTslSign());
            doc.put("isCrtKUTlsClientAuth", cert.isKuTlsClientAuth());
            doc.put("isCrtKUEmailSig", cert.isKuEmailSig());
            doc.put("isRootCert", cert.isRootCert());

            // Represent the details of an attribute certificate
            doc.put("IsAttribCert", cert.isAttributeCert());
            // The base certificate's serial number is only shown for attribute certificates.
            if (isAttribCert) {
                doc.put("BaseCertSerialNum", cert.getBaseCertSerialNum());
            }

            // Build a map of all OCSP responses sorted by their production time
            final TreeMap<Date, OcspResponse> ocspResponses = new TreeMap<Date, OcspResponse>();
            // The current response and all archived ones are merged into one map keyed by
            // production time, so they can be listed newest first.
            byte[] lastOcspResponse = cert.getOcspResponse();
            // First put the most recent OCSP response into the map
            if (null != lastOcspResponse) {
                try {
                    OcspResponse ocspResponse = new OcspResponse(lastOcspResponse);
                    Logger.logVerbose("Report the most recent OCSP response from "+ocspResponse.getProducedAt() + " to the client.");
                    // A response with the same producedAt as one already in the map replaces it,
                    // so only one response is shown per production time.
                    ocspResponses.put(ocspResponse.getProducedAt(), ocspResponse);
                } catch (Exception e) {
                    throw new StatusException("Cannot not parse the most recent OCSP response stored in the database for the certificate "+certKey+": "+e.getMessage(), e);
                }
            }
            // Add the archived OCSP responses to the map
            OcspRespArchivedDao archivedOcspStmt = new OcspRespArchivedDao(ac, getAuthContext());
            OcspRespArchived archivedOcspFilter = new OcspRespArchived();
            archivedOcspFilter.setSerialNumber(cert.getSerialNumber());
            archivedOcspFilter.setIssuerId(cert.getIssuerId());
            try {
                // Archived responses are read by serial number and issuer ID; one that cannot be
                // parsed aborts the details view.
                for (OcspRespArchived archivedOcsp : archivedOcspStmt.query(archivedOcspFilter, connection)) {
                    OcspResponse ocspResponse = new OcspResponse(archivedOcsp.getOcspResponse());
                    Logger.logVerbose("Report the archived OCSP response from "+ocspResponse.getProducedAt() + " to the client.");
                    ocspResponses.put(ocspResponse.getProducedAt(), ocspResponse);
                }
            } catch (Exception e) {
                throw new StatusException("Cannot not read an archived OCSP response stored in the database for the certificate "+certKey+": "+e.getMessage(), e);
            }

            // Put the content of all known OCSP Responses into one text, latest first
            try {
                int ocspCounter = 0;
                StringBuilder allocspText = new StringBuilder();
                // The descending key set lists the newest response first. Example: with three
                // responses the text shows the newest under the current heading, then the "1." and
                // "2." archived ones.
                NavigableSet<Date> dates = ocspResponses.descendingKeySet();
                for (Date currentDate : dates) {
                    if (ocspCounter < 1)
                        allocspText.append("Aktuellste OCSP-Auskunft:\n");
                    else {
                        allocspText.append("\n\n########################################################\n\n");
                        allocspText.append(ocspCounter);
                        allocspText.append(". archivierte OCSP-Auskunft:\n");
                    }
                    OcspResponse ocsp = ocspResponses.get(currentDate);
                    allocspText.append(ocsp.toString());
                    ocspCounter++;
                }

                // The text is UTF-8 encoded and then Base64 encoded; buildDetailsView decodes it
                // the same way.
                doc.put("OcspRespContentText", Base64Codec.encode(allocspText.toString().getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new StatusException("Cannot not parse the OCSP response stored in the database for the certificate "+certKey+": "+e.getMessage(), e);
            }

            // Export the timestamp over the most recent OCSP response as text.
            byte[] ocspTsp = cert.getOcspTimestamp();
            if (null != ocspTsp) {
                try {
                    // The stored timestamp response is parsed and its token text is sent Base64
                    // encoded; a parse failure aborts the whole entry.
                    doc.put("OcspTimestampContentText", Base64Codec.encode((new TimeStampResponse2(ocspTsp)).getTimeStampToken().toString().getBytes(StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new StatusException("Cannot not parse the timestamp over the OCSP response stored in the database for the certificate "+certKey+": "+e.getMessage(), e);
                }
            }

            // Export the timestamp over the certificate as text.
            byte[] certTsp = cert.getCertTimestamp();
            if (null != certTsp) {
                try {
                    doc.put("CertTimestampContentText", Base64Codec.encode((new TimeStampResponse2(certTsp)).getTimeStampToken().toString().getBytes(StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new StatusException("Cannot not parse the timestamp over the certificate response stored in the database for the certificate "+certKey+": "+e.getMessage(), e);
                }
            }
        }

        return doc;
    }

    /**
     * Adds a display text for one algorithm ID: the formatted OID name, then the key size and the
     * evidence date when known. Example: a 2048-bit algorithm with an evidence date gives "name
     * (2048 bits), evidence until yyyy-MM-dd". A null ID adds nothing; an unknown ID throws.
     */
    private static void putCryptoAlgInfo(Long cryptoAlgId, Map<Long,CryptoAlg> cryptoAlgs,
                                         Map<String,Object> doc, String outputVar) throws StatusException {
        if (null == cryptoAlgId)
            return;
        CryptoAlg alg = cryptoAlgs.get(cryptoAlgId);
        if (null == alg)
            throw new StatusException("cryptoAlgId "+cryptoAlgId+" does not exist in the database.");
        String name = OidNames.format(alg.getName());
        Long bits = alg.getBits();
        if (null != bits)
            name = name + " ("+bits+" bits)";
        Date evidenceUntil = alg.getEvidenceUntil();
        if (null != evidenceUntil) {
            // The date is formatted in the JVM's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            name = name + ", evidence until "+sdf.format(evidenceUntil);
        }
        doc.put(outputVar, name);
    }

    /**
     * Load all trusted CAs from the database, because they have to be
     * displayed in the listing results and in the details view.
     * @param ac The application context.
     * @param connection The database connection.
     * @return A map containing the TrustedCA records by their ID.
     * @throws SQLException if the query for the records of the TrustedCA table fails.
     */
    private final Map<Long,TrustedCA> loadTrustedCaMap(AppContext ac, Connection connection) throws SQLException {
        // All trusted CAs are read with an empty example and indexed by ID, so buildResultEntry
        // can name each row's CA.
        List<TrustedCA> trustedCaList = new TrustCenterDetail(ac, getAuthContext()).query(new TrustedCA(), connection);
        Map<Long,TrustedCA> trustedCaMap = new TreeMap<Long,TrustedCA>();
        for (TrustedCA actCa : trustedCaList) {
            trustedCaMap.put(actCa.getId(), actCa);
        }
        return trustedCaMap;
    }

    /**
     * Import LDIF entries either containing CRLs or user certificates.
     * @param ldifContent The LDIF content to import as read from the request.
     * @param ac The application context.
     * @param connection The database connection.
     * @return The ImportResult which contains the number of imported and skipped certificates.
     * @throws SQLException
     * @throws StatusException
     * @throws ErrorCodeException
     */
    @SuppressWarnings("unchecked")
    private final ImportResult importLdif(byte[] ldifContent, AppContext ac, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {
        // Returns per-kind counts; entry-level problems go into importErrMsg and do not stop the
        // loop.
        int importedCerts = 0;
        int importedAttrCerts = 0;
        int importedOcsps = 0;
        int importedCrls = 0;
        int skippedCrls = 0;
        List<String> importErrMsg = new LinkedList<String>();
        progress = 0;
        statusText = "Parsing the LDIF file.";
        LdifEntry[] entries;
        try {
            // An LDIF file that cannot be parsed is rejected as a whole with HTTP 400.
            entries = LdifParser.parse(new ByteArrayInputStream(ldifContent));
        } catch (Exception e) {
            throw new ErrorCodeException("Could not decode the posted LDIF file to import: "+e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
        progressMax = entries.length;
        for (LdifEntry entry : entries) {
            progress++;
            if (cancelled) throw new StatusException("The import of certificates from an LDAP server was canceled.");
            byte[] userCert = null;
            byte[] crl = null;
            // An entry may carry both a CRL and a certificate; both are processed.
            LdifAttribute crlAttr = entry.getAttribute("certificateRevocationList;binary");
            if (null != crlAttr) {
                crl = crlAttr.getBytes();
                // A CRL attribute without content skips the whole entry, including any certificate
                // attribute in it.
                if (null == crl) {
                    String errMsg = "The LDIF entry "+entry.getDn()+" contains an attribute "+"certificateRevocationList;binary"+" without Base64 encoded content.";
                    importErrMsg.add(errMsg);
                    Logger.logError(errMsg);
                    continue;
                }
                Logger.logVerbose("The LDIF entry "+entry.getDn()+" contains a CRL of "+crl.length + " bytes.");
                statusText = "Importing CRL from  "+entry.getDn()+".";
                CrlService crlService = new CrlService(ac, getAuthContext());
                try {
                    // Status 4004 from importCrl is counted as a CRL already present; every other
                    // failure is collected as a message.
                    crlService.importCrl(crl, null, false, null, getSessionOrgId(), connection);
                    importedCrls++;
                } catch (Exception e) {
                    if (e instanceof StatusException && ((StatusException) e).getStatus() == 4004) {
                        // The CRL exists in the database already
                        skippedCrls++;
                    } else {
                        String err = "Cannot insert the CRL found in the uploaded LDIF file at the LDIF entry "+entry.getDn()+
                                "into the database: "+e.getMessage();
                        Logger.logException(e);
                        importErrMsg.add(err);
                        Logger.logError(err);
                    }
                }
            }
            // userCertificate is preferred; SNcertificate is only read when userCertificate is
            // absent.
            LdifAttribute userCertAttr = entry.getAttribute("userCertificate");
            if (null == userCertAttr)
                userCertAttr = entry.getAttribute("SNcertificate");
            if (null != userCertAttr) {
                userCert = userCertAttr.getBytes();
                if (null == userCert) {
                    String errMsg = "The LDIF entry "+entry.getDn()+" contains an attribute "+"userCertificate"+" or "+"SNcertificate"+" without Base64 encoded content.";
                    importErrMsg.add(errMsg);
                    Logger.logError(errMsg);
                    continue;
                }
                Logger.logVerbose("The LDIF entry "+entry.getDn()+" contains a user certificate of "+userCert.length + " bytes.");
                statusText = "Importing certificate from  "+entry.getDn()+".";
                try {
                    CertImportOutcome importedCert = importCertificate(userCert, ac, connection);
                    if (importedCert.isCertificate()) {
                        // a new certificate has been imported
                        importedCerts++;
                    } else {
                        // It was an OCSP response for an existing certificate
                        importedOcsps++;
                    }
                } catch (CertImportException e) {
                    if (null != e.getCertOcspResp()) {
                        // The certificate is already present in the database.
                        importedAttrCerts++;
                    } else {
                        Logger.logException(e);
                        String errMsg = e.getMessage();
                        importErrMsg.add(errMsg);
                        Logger.logError("Certificate from LDIF could not be imported: "+errMsg);
                    }
                }
            }
            // An entry with neither a CRL nor a certificate is reported as a warning message, not
            // as a failure.
            if (null == userCert && null == crl) {
                String errMsg = "The LDIF entry "+entry.getDn()+" neither contains an attribute "+"userCertificate"+" nor an attribute "+"SNcertificate"+" nor an attribute "+"certificateRevocationList;binary";
                importErrMsg.add(errMsg);
                Logger.logWarning(errMsg);
            }
        }
        return new ImportResult(importedCerts, importedAttrCerts, importedOcsps, 0, importedCrls, skippedCrls, importErrMsg);
    }

    /**
     * Treats every ZIP entry as a certificate or OCSP response file, whatever its name. Duplicates
     * and rejected items are counted or collected, but an entry that cannot be parsed at all
     * throws an ErrorCodeException that ends the whole import.
     */
    private final ImportResult importZip(byte[] zipContent, AppContext ac, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {
        int importedCerts = 0;
        int importedAttrCerts = 0;
        int importedOcsps = 0;
        List<String> importErrMsg = new LinkedList<String>();

        try {
            ZipArchiveReader zip = new ZipArchiveReader(zipContent);
            progress = 0;
            // One progress step per ZIP entry.
            progressMax = zip.size();
            for (String name : zip) {
                final String statusMsg = "Importing certificate " + name + " from ZIP.";
                Logger.logVerbose(statusMsg);
                progress++;
                statusText = statusMsg;
                if (cancelled) throw new StatusException("The import of certificates from a ZIP was canceled");
                try {
                    // Each entry is read and imported in turn; CertImportExceptions are the only
                    // errors collected instead of thrown.
                    CertImportOutcome importedCert = importCertificate(zip.readEntry(name), ac, connection);
                    if (importedCert.isCertificate()) {
                        // a new certificate has been imported
                        importedCerts++;
                    } else {
                        // It was an OCSP response for an existing certificate
                        importedOcsps++;
                    }
                } catch (CertImportException e) {
                    if (null != e.getCertOcspResp()) {
                        // The certificate is already present in the database.
                        importedAttrCerts++;
                    } else {
                        Logger.logException(e);
                        String errMsg = e.getMessage();
                        importErrMsg.add(errMsg);
                        Logger.logError("Certificate from ZIP could not be imported: " + errMsg);
                    }
                }
            }
            zip.close();
        } catch (IOException e) {
            // Errors reading the ZIP itself abort the import.
            throw new StatusException("Could not read the ZIP file containing certificates to import: "+e.getMessage(), e);
        }

        return new ImportResult(importedCerts, importedAttrCerts, importedOcsps, 0,0,0, importErrMsg);
    }

    /**
     * Imports the certificates found under a base DN on an LDAP server. Unlike the file imports, a
     * malformed entry stops the whole import instead of being collected.
     */
    private final ImportResult importLdap(String ldapUrl, String ldapBaseDn, AppContext ac, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.certocsp.v1.Cert.importCert", ac, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                    + "' is not allowed to import a certificate via LDAP into the OCSP responder.",
                    HttpURLConnection.HTTP_FORBIDDEN);

        int importedCerts = 0;
        int importedAttrCerts = 0;
        int importedOcsps = 0;

        // Without a base DN nothing is searched.
        if (null == ldapBaseDn)
            throw new StatusException("Cannot look up certificates to import at an LDAP server, because no base DN was configured.");
        CrlUrl crlLocation;
        try {
            // The URL is parsed before connecting; a malformed URL stops the import.
            crlLocation = new CrlUrl(ldapUrl);
        } catch (Exception e) {
            throw new StatusException("LDAP URL \""+ldapUrl+"\" to import certificates from is not a valid URL", e);
        }
        statusText = "Connecting to the LDAP server at "+crlLocation+" to import certificates from.";
        Logger.logTrace(statusText);
        LdapClient ldap;
        try {
            ldap = new LdapClient(crlLocation,true, ac);
        } catch (Exception e) {
            throw new StatusException("Connection to the external LDAP server at "+crlLocation+" to import certificates from failed: "+e.getMessage(), e);
        }
        statusText = "Sending a query to the LDAP server at "+crlLocation+".";
        Logger.logVerbose(statusText);
        final String ldapAttrUserCert = "x509userCert;binary";
        final String ldapAttrCaCert = "x509caCert;binary";
        List<SearchResultEntry> entries;
        try {
            // Only the two binary certificate attributes are requested.
            entries = ldap.search(ldapBaseDn, new String[]{ldapAttrCaCert, ldapAttrUserCert}, 2, 0, 0);
        } catch (Exception e) {
            throw new StatusException("LDAP query for certificates to import failed due to "+e, e);
        } finally {
            // The client is closed in finally; the returned entries are used after it is closed.
            ldap.close();
        }
        int searchCounter = entries == null ? 0 : entries.size();
        // An empty search result is treated as an error, not as zero imports.
        if (searchCounter < 1)
            throw new StatusException("No certificates to import found in base DN=\"" + ldapBaseDn + "\" at the external LDAP server '"+ldapUrl+"'.");
        progress = 0;
        progressMax = entries.size();
        List<String> importErrMsg = new LinkedList<String>();
        for (SearchResultEntry entry: entries) {
            String dn = entry.getDn();
            final String statusMsg = "Processing LDAP node "+dn;
            Logger.logVerbose(statusMsg);
            progress++;
            statusText = statusMsg;
            if (cancelled) throw new StatusException("The import from an LDAP server was canceled.");
            List<?> certs = entry.getValues(ldapAttrUserCert);
            int foundCerts = certs == null ? 0 : certs.size();
            List<?> caCerts = entry.getValues(ldapAttrCaCert);
            int foundCaCerts = caCerts == null ? 0 : caCerts.size();
            // Entries without either attribute are passed over silently; more than one value
            // across both attributes aborts the import.
            if ((foundCerts + foundCaCerts) > 0) {
                if (foundCerts + foundCaCerts != 1)
                    throw new StatusException("Found "+foundCerts + " attributes '"+ldapAttrUserCert+"' and "+foundCaCerts + " attributes '"+ldapAttrCaCert+"' " +
                            "at the LDAP server for the entry in DN \"" + dn + "\". Expected only one.");
                String attrName;
                byte[] cert;
                if (foundCerts == 1) {
                    cert = (byte[]) certs.get(0);
                    attrName = ldapAttrUserCert;
                } else {
                    cert = (byte[]) caCerts.get(0);
                    attrName = ldapAttrCaCert;
                }
                try {
                    // Each value is parsed as X.509 first, so a value that is not a DER
                    // certificate aborts the import instead of reaching importCertificate.
                    new X509CertImpl(cert);
                } catch (Exception e) {
                    throw new StatusException("The attribute '"+attrName+"' found at the LDAP server for the entry in DN \"" + dn + "\" " +
                            "does not contain a DER encoded X.509 certificate.", e);
                }
                try {
                    // Duplicates and import failures are counted or collected as in the file
                    // imports.
                    CertImportOutcome importedCert = importCertificate(cert, ac, connection);
                    if (importedCert.isCertificate()) {
                        // a new certificate has been imported
                        importedCerts++;
                    } else {
                        // It was an OCSP response for an existing certificate
                        importedOcsps++;
                    }
                } catch (CertImportException e) {
                    if (null != e.getCertOcspResp()) {
                        // The certificate is already present in the database.
                        importedAttrCerts++;
                    } else {
                        Logger.logException(e);
                        String errMsg = e.getMessage();
                        importErrMsg.add(errMsg);
                        Logger.logError("Certificate from LDAP could not be imported: "+errMsg);
                    }
                }
            }
        }
        return new ImportResult(importedCerts, importedAttrCerts, importedOcsps, 0, 0, 0, importErrMsg);
    }

    /**
     * Import a signed ZIP containing certificates, OCSP responses, CRLs, the certificate stack
     * and the German Trusted List.
     *
     * @param certOcspZip a HttpResponse containing the ZIP bytes.
     * @param skipOcspUnknown The user choice whether to skip OCSP responses of state unknown.
     * @param ac Access to the application context.
     * @param connection The database connection.
     * @return The import result.
     * @throws SQLException
     * @throws StatusException
     * @throws ErrorCodeException
     */
    @SuppressWarnings("unchecked")
    private final ImportResult importSignedZip(HttpResponse certOcspZip, boolean skipOcspUnknown, AppContext ac, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {
        // Importing a signed export ZIP has its own right, importCertOcspList.
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.certocsp.v1.Cert.importCertOcspList", ac, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                    + "' is not allowed to import a signed ZIP of all certificates and OCSP responses.",
                    HttpURLConnection.HTTP_FORBIDDEN);

        // The organisation of the logged-in user is needed to grant it access to the imported CAs
        // and to import the OCSP responses.
        final UserId loggedInCaUser = AccessChecker.getLoggedInUserId();
        Objects.requireNonNull(loggedInCaUser, "Cannot import the signed ZIP file since the logged-in UserId is null.");
        final Long myOrgId = loggedInCaUser.getOrgId();
        Objects.requireNonNull(myOrgId, "Cannot import the signed ZIP file since the logged-in UserId does not have an orgId.");

        Logger.logInfo("The import of the uploaded signed ZIP file will "+(skipOcspUnknown?"NOT":"also")+" import OCSP responses having the status UNKNOWN.");

        // progressMax is set again once the inner ZIP has been counted.
        progressMax = 4;
        progress++;
        statusText = "Extracting the combined ZIP file.";
        byte[] exportAll = null;
        byte[] signature = null;
        try {
            // The outer ZIP may hold only exportAll.zip and exportAll.zip.pkcs7, matched ignoring
            // case; any other entry aborts the import.
            ZipArchiveReader zip = new ZipArchiveReader(certOcspZip.getContent());
            for (String fileName : zip) {
                if (cancelled) throw new StatusException("The import of certificates and OCSP responses from a signed ZIP was canceled.");
                if (fileName.equalsIgnoreCase("exportAll.zip")) {
                    exportAll = zip.readEntry(fileName);
                    Logger.logVerbose("Unsigned ZIP read from the combined ZIP import file.");
                } else if (fileName.equalsIgnoreCase("exportAll.zip.pkcs7")) {
                    signature = zip.readEntry(fileName);
                    Logger.logVerbose("Signature over the unsigned ZIP read from the unsigned ZIP import file.");
                } else {
                    throw new StatusException("Found the unexpected file "+fileName+" in the combined ZIP file to import. It should only contain a ZIP and signature created by the exporting SecPKI server.");
                }
            }
            zip.close();
        } catch (Exception e) {
            throw new StatusException("The combined import ZIP file could not be read: "+e.getMessage(), e);
        }
        // Both parts are required; either one missing aborts before the signature check.
        if (null == exportAll)
            throw new StatusException("Did not find the unsigned ZIP in the combined ZIP file to import.");

        if (null == signature)
            throw new StatusException("Did not find the signature created by the exporting SecPKI server in the combined ZIP file to import.");

        progress++;
        statusText = "Checking the signature of the ZIP file.";
        // The trusted signer certificate is read from a file named in the server options; without
        // that setting no signed ZIP can be imported.
        String trustedCertFname = ac.getServerOptions().getOcspRegistryImportZipTrustedCertFileName();
        if (null == trustedCertFname)
            throw new StatusException("No trusted signing certificate of the certificate import ZIP file has been configured in the properties file.");
        Logger.logVerbose("Loading trusted import Zip file signing certificate "+trustedCertFname+".");
        byte[] trustedCertBytes;
        X509CertImpl trustedCert;
        try {
            trustedCertBytes = FileUtil.readBytes(trustedCertFname);
            trustedCert = new X509CertImpl(trustedCertBytes);
        } catch (Exception e) {
            throw new StatusException("Could not load the trusted signing certificate of the certificate import ZIP file: "+e.getMessage(), e);
        }
        X509CertImpl signingCert;
        byte[] signingCertBytes;
        try {
            ArchiveSignedData cms = new ArchiveSignedData(signature);
            // A signature that does not verify over the inner ZIP aborts the import.
            if (!cms.verifyAtTime(0, exportAll, null, null, null, null, true, null)) {
                throw new StatusException("The signature of the certificate import Zip is invalid.");
            } else {
                // Check that the signing certificate is the configured trusted one
                signingCert = cms.getSignerCertificate(0);
                signingCertBytes = signingCert.getEncoded();
            }
        } catch (Exception e) {
            throw new StatusException("Could not validate the signature of the certificate import ZIP file: "+e.getMessage(), e);
        }
        // The signer certificate must equal the configured file byte for byte, so a valid
        // signature by any other certificate is refused; the file must hold exactly the DER bytes
        // that getEncoded returns.
        if (!Arrays.equals(signingCertBytes, trustedCertBytes)) {
            throw new StatusException("The loaded certificate import ZIP file was not signed by the trusted certificate with SN="+trustedCert.getSerialNumber()+" issued by "+trustedCert.getIssuer().toDisplayString()+
                    ", but by SN="+signingCert.getSerialNumber()+" issued by "+signingCert.getIssuer().toDisplayString()+".");
        }

        // Only the internal server has database sessions to both OCSP responders
        boolean loggedInToSignServer;
        // When both responder database sessions can be obtained, the server counts as the internal
        // one; only then are local rows missing from the ZIP deleted later. A failure is logged
        // and simply disables that step.
        try {
            ac.getDatabaseSession("daveocspadb");
            ac.getDatabaseSession("daveocspbdb");
            loggedInToSignServer = true;
        } catch (Exception e) {
            loggedInToSignServer = false;
            Logger.logException(e);
        }

        progress++;
        statusText = "Reading existing certificates in the database";
        if (cancelled) throw new StatusException("The import of certificates and OCSP responses from a signed ZIP was canceled.");

        progress++;
        statusText = "Reading the ZIP file.";
        byte[] overhash = null;
        byte[] certStackBytes = null;
        byte[] germanTlBytes = null;
        List<byte[]> crlList = new ArrayList<byte[]>();
        Map<String, CertOcspResp> certResults = new TreeMap<String, CertOcspResp>(); // maps the zip folder name to the CertOcspResp structures built from the ZIP
        TreeSet<BinaryData> digestSortedList = new TreeSet<BinaryData>(); // the digests of all certificates in the ZIP
        try {
            ZipArchiveReader zip = new ZipArchiveReader(exportAll);
            int importedCerts = 0;
            int importedCrls = 0;
            // The first pass collects certificates by folder along with the stack, Trusted List,
            // overhash and CRLs; the second pass attaches OCSP responses and timestamps, so their
            // order in the ZIP does not matter.
            for (String path : zip) {
                if (cancelled) throw new StatusException("The import of certificates and OCSP responses from a signed ZIP was canceled.");
                // Split the given name into folder and file name
                int slashIdx = path.lastIndexOf('/');
                String folder = null;
                // A name without a slash, or with one only at position 0, has no folder. Example:
                // "cert/5/cert.der" gives folder "cert/5" and file "cert.der", while
                // "certStack.pkcs7" has none.
                if (0 < slashIdx) {
                    folder = path.substring(0, slashIdx);
                }
                String fname = path.substring(slashIdx + 1);
                if (fname.equalsIgnoreCase("certStack.pkcs7")) {
                    certStackBytes = zip.readEntry(path);
                    Logger.logTrace("Certificate stack read from the zip import file.");
                } else if (fname.equalsIgnoreCase("trustedListDE.xml")) {
                    germanTlBytes = zip.readEntry(path);
                    Logger.logTrace("German Trusted List read from the zip import file.");
                } else if (fname.equalsIgnoreCase("certsAndOcspResponsesOverhash.txt")) {
                    overhash = zip.readEntry(path);
                    Logger.logTrace("Hash over all rows "+ HexUtil.toHex(overhash)+" read from the zip import file.");
                } else if (fname.equalsIgnoreCase("cert.der")) {
                    byte[] certDer = zip.readEntry(path);
                    CertOcspResp cert = new CertOcspResp();
                    cert.setCertDer(certDer);
                    if (null == folder)
                        throw new StatusException("Found a certificate file outside of a directory in the import Zip file.");
                    certResults.put(folder, cert);
                    // On the internal server the digest of the certificate DER alone is kept; it
                    // decides which local rows survive the clean-up, since the local rows are
                    // hashed the same way there.
                    if (loggedInToSignServer) {
                        Sha256Digest md = new Sha256Digest();
                        md.update(certDer);
                        digestSortedList.add(new BinaryData(md.digest()));
                    }
                    importedCerts++;
                } else if (fname.equalsIgnoreCase("certRevocationList.crl")) {
                    byte[] crlBytes = zip.readEntry(path);
                    if (null == folder)
                        throw new StatusException("Found a CRL file outside of a directory in the import Zip file.");
                    crlList.add(crlBytes);
                    importedCrls++;
                }
                // The progress line is written whenever the certificate count is a multiple of
                // 200.
                if (importedCerts % 200 == 0) {
                    Logger.logTrace("So far " + importedCerts + " certificates found in the import Zip file.");
                }
            }
            Logger.logTrace("Overall "+importedCerts + " certificates and "+importedCrls+" CRLs found in the import Zip file.");
            // One progress step per certificate and CRL, plus two.
            progressMax = importedCerts + importedCrls + 2;
            int importedResponses = 0;
            int importedCertTsps = 0;
            int importedOcspTsps = 0;
            for (String path : zip) {
                if (cancelled) throw new StatusException("The import of certificates ocsp responses from a zip was canceled");

                // Split the given name into folder and file name
                int slashIdx = path.lastIndexOf('/');
                // The second pass only looks at files inside folders.
                if (0 < slashIdx) {
                    String folder = path.substring(0, slashIdx);
                    String fname = path.substring(slashIdx + 1);

                    if (fname.equalsIgnoreCase("ocspResp.der")) {
                        // Add a response to the results entry of the certificate in the same folder
                        byte[] ocsp = zip.readEntry(path);
                        CertOcspResp certResult = certResults.get(folder);
                        // An OCSP response or timestamp in a folder without a certificate aborts
                        // the import.
                        if (null == certResult)
                            throw new StatusException("The folder '" + folder + "' of the imported Zip file contains an OCSP response but no certificate.");
                        certResult.setOcspResponse(ocsp);
                        importedResponses++;
                    } else if (fname.equalsIgnoreCase("certTimestamp.der")) {
                        // Add a timestamp to the results entry of the certificate in the same folder
                        byte[] tsp = zip.readEntry(path);
                        CertOcspResp certResult = certResults.get(folder);
                        if (null == certResult)
                            throw new StatusException("The folder '" + folder + "' of the imported Zip file contains a timestamp over a certificate but no certificate.");
                        certResult.setCertTimestamp(tsp);
                        importedCertTsps++;
                    } else if (fname.equalsIgnoreCase("ocspTimestamp.der")) {
                        // Add a timestamp to the results entry of the certificate in the same folder
                        byte[] tsp = zip.readEntry(path);
                        CertOcspResp certResult = certResults.get(folder);
                        if (null == certResult)
                            throw new StatusException("The folder '" + folder + "' of the imported Zip file contains a timestamp over an OCSP response but no certificate.");
                        certResult.setOcspTimestamp(tsp);
                        importedOcspTsps++;
                    }
                    if (importedResponses % 200 == 0) {
                        Logger.logTrace("So far " + importedResponses + " OCSP responses, "+importedCertTsps+" timestamps over certificates and "+importedOcspTsps+" timestamps over OCSP responses found in the import Zip file.");
                    }
                }
            }
            zip.close();
            Logger.logTrace("Overall " + importedResponses + " OCSP responses, "+importedCertTsps+" timestamps over certificates and "+importedOcspTsps+" timestamps over OCSP responses found in the import Zip file.");
        } catch (Exception e) {
            throw new StatusException("The import Zip file could not be read: "+e.getMessage(), e);
        }

        // A missing certificate stack only causes a warning.
        if (null == certStackBytes) {
            Logger.logWarning("The file certStack.pkcs7 with the certificate stack is missing in the signed Zip to import.");
        } else {
            progress++;
            statusText = "Importing the certificate stack";
            if (cancelled) throw new StatusException("The import of certificates and OCSP responses from a signed ZIP was canceled.");
            try {
                // The stack is imported with isManualImport false, while the Trusted List archive
                // below uses true.
                final boolean isManualImport = false;
                HttpResponse certStack = new HttpResponse(certStackBytes, "certStack.pkcs7");
                new TrustCenterDetail(ac, null).importArchive(certStack, isManualImport, connection);
            } catch (Exception e) {
                throw new StatusException("The certificate stack found in the import Zip file cannot be imported: "+e.getMessage(), e);
            }
        }

        progress++;
        statusText = "Importing the German Trusted List";
        if (cancelled) throw new StatusException("The import of certificates and OCSP responses from a signed ZIP was canceled.");
        byte[] dbTlStackSerial;
        try {
            ByteArrayOutputStream zipForStorageOs = new ByteArrayOutputStream();
            ZipOutputStream zipForStorageOut = new ZipOutputStream(zipForStorageOs);
            X509CertImpl[] additionalCerts = null;
            TreeSet<String> extractedGermanTlRole = new TreeSet<String>();
            // The German Trusted List is parsed and its certificates are written into an in-memory
            // ZIP, which is then imported as a trust archive.
            TrustedListInfo tlInfo = new TrustedListInfo(germanTlBytes, additionalCerts, extractedGermanTlRole, zipForStorageOut);
            zipForStorageOut.close();
            dbTlStackSerial = zipForStorageOs.toByteArray();
            CachedTrustedListDao importDao = new CachedTrustedListDao(ac, null);
            String territory = "DE";
            TrustedList tlToCount = new TrustedList();
            tlToCount.setTerritory(territory);
            // The first argument tells storeTrustedList whether a "DE" list is already stored,
            // based on a count greater than zero.
            importDao.storeTrustedList(0L < importDao.count(tlToCount, connection), tlInfo, null, germanTlBytes, territory,
                    "http://dave.modul.datenbank-signatur/deutsche-TL.xml", connection);
        } catch (Exception e) {
            throw new StatusException("The German eIDAS Trusted List found in the import Zip file cannot be parsed: "+e.getMessage(), e);
        }
        try {
            final boolean isManualImport = true;
            HttpResponse certStack = new HttpResponse(dbTlStackSerial, "trustedListsCertStack.zip");
            new TrustCenterDetail(ac, null).importArchive(certStack, isManualImport, connection);
        } catch (Exception e) {
            throw new StatusException("The German Trusted List found in the import Zip file cannot be imported: "+e.getMessage(), e);
        }

        // Make the organization of the currently logged-in administrator trust all imported CAs.
        TrustCenterDetail ocspRespStmt = new TrustCenterDetail(ac, null);
        TrustedCAAccessService caAccessSvc = new TrustedCAAccessService(ac, null);
        List<TrustedCA> ocspRespList;
        try {
            ocspRespList = ocspRespStmt.query(new TrustedCA(), connection);
        } catch (Exception e) {
            throw new StatusException("Could not read the trustcenters from the database: "+e.getMessage(), e);
        }
        for (TrustedCA ocspResp : ocspRespList) {
            try {
                caAccessSvc.addTrustedCAAccessIfMissing(ocspResp.getId(), myOrgId, connection);
                Logger.logTrace("Ensured that the organization "+myOrgId+" trusts the imported CA with ID "+ocspResp.getId() + ".");
            } catch (Exception e) {
                throw new StatusException("Could not make the organization "+myOrgId+" trust the CA with ID "+ocspResp.getId()+": " + e, e);
            }
        }

        // Reload the certificate caches of the AppContext.
        ac.reloadCertificateCaches(connection);

        // Certificates are imported only after the trust archives, the CA access and the cache
        // reload above, because importCertificate validates each chain against the CAs trusted by
        // the user's organisation.
        int importedCerts = 0;
        int importedAttrCerts = 0;
        int importedOcsps = 0;
        int ocspsExisting = 0;
        List<String> importErrMsg = new LinkedList<String>();

        // importDigestList holds the digest of every ZIP row and is checked against the ZIP's
        // overhash file; the skip-unknown set leaves out skipped rows and is checked against the
        // local database.
        TreeSet<BinaryData> importDigestList = new TreeSet<BinaryData>();
        TreeSet<BinaryData> digestSortedSkipUnknownList = new TreeSet<BinaryData>();
        for (CertOcspResp exportCert : certResults.values()) {
            byte[] exportCertDer = exportCert.getCertDer();
            // The row digest is built in the same order as in computeOverhash, so it matches the
            // exporter's per-row digest.
            Sha256Digest digester = new Sha256Digest();
            digester.update(exportCertDer);
            byte[] exportOcspDer = exportCert.getOcspResponse();
            if (null != exportOcspDer) {
                digester.update(exportOcspDer);
            }
            byte[] exportCertTsp = exportCert.getCertTimestamp();
            if (null != exportCertTsp) {
                digester.update(exportCertTsp);
            }
            byte[] exportOcspTsp = exportCert.getOcspTimestamp();
            if (null != exportOcspTsp) {
                digester.update(exportOcspTsp);
            }
            AbstractCertificate exportCertParsed;
            try {
                // Each certificate is parsed as X.509 first and as an attribute certificate
                // second; if both fail the import stops.
                exportCertParsed = new X509CertImpl(exportCertDer);
            } catch (Exception e0) {
                try {
                    exportCertParsed = new AttributeCertificate(exportCertDer);
                } catch (Exception e1) {
                    throw new StatusException("Could not parse a certificate from the import Zip: "+e0.getMessage()+", "+e1.getMessage(), e1);
                }
            }

            progress++;
            statusText = "Importing the certificate SN "+exportCertParsed.getSerialNumber()+".";
            if (cancelled) throw new StatusException("The import of certificates and OCSP responses from a signed ZIP was canceled.");
            OcspResponse exportOcspParsed = null;
            SingleResp exportOcspSingleRespParsed = null;
            int exportOcspStatus = -1;
            boolean exportOcspIsUnknown = false;
            if (null != exportOcspDer) {
                try {
                    exportOcspParsed = new OcspResponse(exportOcspDer);
                } catch (Exception e) {
                    throw new StatusException("Could not parse an OCSP response from the import Zip: "+e.getMessage(), e);
                }
                SingleResp[] singleOcspResponses = exportOcspParsed.getSingleResponses();
                // The response must hold exactly one single response.
                if (null == singleOcspResponses || singleOcspResponses.length != 1)
                    throw new StatusException("OCSP response cert status missing in OCSP response for "+exportCertParsed);
                exportOcspSingleRespParsed = singleOcspResponses[0];
                exportOcspStatus = exportOcspSingleRespParsed.getStatusCode();
                // status 2 is UNKNOWN
                exportOcspIsUnknown = exportOcspStatus == 2;
            }
            // A skipped UNKNOWN row is counted as skipped and its certificate digest is removed
            // from the keep set, so the internal server deletes a local copy of it.
            if (exportOcspIsUnknown && skipOcspUnknown) {
                Logger.logWarning("The received OCSP response for "+exportCertParsed+" has the status UNKNOWN. The user has decided that such OCSP responses will NOT be imported into the database.");
                importedAttrCerts++;
                // The skipped certificate is not expected in the local database
                Sha256Digest skiphash = new Sha256Digest();
                skiphash.update(exportCertDer);
                digestSortedList.remove(new BinaryData(skiphash.digest()));
            } else {
                // Import the certificate; an existing one is returned by the exception.
                CertOcspResp importedCert;
                try {
                    // A certificate that is new or already present both lead on to the OCSP and
                    // timestamp steps; an input that turns out to be an OCSP response aborts.
                    CertImportOutcome importOutcome = importCertificate(exportCertDer, ac, connection);
                    importedCert = importOutcome.getResponse();
                    if (!importOutcome.isCertificate()) {
                        throw new StatusException("The certificate from the signed import Zip turned out to be an OCSP response.");
                    }
                    importedCerts++;
                } catch (CertImportException e) {
                    importedCert = e.getCertOcspResp();
                    if (null == importedCert) {
                        // A real import problem happened
                        String errMsg = e.getMessage();
                        throw new StatusException("Certificate from the signed import Zip could not be imported: " + errMsg, e);
                    }
                    importedAttrCerts++;
                }

                if (null != exportOcspDer) {
                    // Identical OCSP bytes are counted as existing; other bytes are imported with
                    // isInternal false and isZipImport true, the counterparts of the flags named
                    // in importCertificate.
                    if (Arrays.equals(exportOcspDer, importedCert.getOcspResponse())) {
                        Logger.logTrace("Skipping the import of the OCSP response since the identical OCSP response bytes are in the database for this certificate already.");
                        ocspsExisting++;
                    } else {
                        Date thisUpdate = exportOcspSingleRespParsed.getThisUpdate();
                        Date nextUpdate = exportOcspSingleRespParsed.getNextUpdate();
                        Date archiveCutoff = exportOcspSingleRespParsed.getArchiveCutoff();
                        Integer revocationReason = exportOcspSingleRespParsed.getRevocationReason();

                        OcspResponseImporter certOcspStmt = new OcspResponseImporter(ac, getAuthContext());
                        try {
                            certOcspStmt.importOcspResponse(exportOcspParsed, exportOcspDer, exportOcspStatus, thisUpdate, nextUpdate,
                                    exportOcspParsed.getProducedAt(), archiveCutoff, revocationReason,
                                    importedCert.getIssuerId(), importedCert.getSerialNumber(), false, true, myOrgId, connection);
                            importedOcsps++;
                        } catch (Exception e) {
                            String errMsg = e.getMessage();
                            throw new StatusException("OCSP response from the signed import Zip could not be imported: "+ errMsg, e);
                        }
                    }
                }

                if (null != exportCertTsp) {
                    // Identical timestamp bytes are skipped; otherwise the token is verified and
                    // its algorithms and signer certificate are stored with the timestamp.
                    if (Arrays.equals(exportCertTsp, importedCert.getCertTimestamp())) {
                        Logger.logTrace("Skipping the import of the timestamp over the certificate since the identical timestamp bytes are in the database for this certificate already.");
                    } else {
                        // The imported certificate timestamp is different from the database certificate timestamp
                        AlgorithmIdentifier msgImp;
                        AlgorithmIdentifier sigAlg;
                        X509CertImpl tspCert;
                        Asn1ObjectId requestId;
                        try {
                            final TimeStampResponse2 tspResp = new TimeStampResponse2(exportCertTsp);
                            final TimeStampToken token = tspResp.getTimeStampToken();
                            token.verify((Date) null, (List) null);
                            SignerInfo signer = token.getSignerInfo();
                            msgImp = signer.getDigestAlgorithm();
                            sigAlg = signer.getSignatureAlgorithm();
                            tspCert = token.getSignerCertificate();
                            requestId = tspResp.getTimeStampInfo().getHashAlgorithm().getAlgorithm();
                        } catch (Exception e) {
                            throw new StatusException("Could not parse a timestamp for a certificate from the import Zip: " + e.getMessage(), e);
                        }
                        OcspResponseImporter certOcspStmt = new OcspResponseImporter(ac, getAuthContext());
                        try {
                            // The boolean argument is true for a timestamp over the certificate
                            // and false for one over the OCSP response.
                            certOcspStmt.storeTimestamp(exportCertTsp, msgImp, sigAlg, requestId, tspCert,
                                    importedCert.getIssuerId(), importedCert.getSerialNumber(), true, connection);
                        } catch (Exception e) {
                            String errMsg = e.getMessage();
                            throw new StatusException("A timestamp for a certificate from the signed import Zip could not be imported: " + errMsg, e);
                        }
                    }
                }

                if (null != exportOcspTsp) {
                    if (Arrays.equals(exportOcspTsp, importedCert.getOcspTimestamp())) {
                        Logger.logTrace("Skipping the import of the timestamp over the OCSP response since the identical timestamp bytes are in the database for this certificate already.");
                    } else {
                        // The imported OCSP timestamp is different from the database OCSP timestamp
                        AlgorithmIdentifier msgImp;
                        AlgorithmIdentifier sigAlg;
                        X509CertImpl tspCert;
                        Asn1ObjectId requestId;
                        try {
                            final TimeStampResponse2 tspResp = new TimeStampResponse2(exportOcspTsp);
                            final TimeStampToken token = tspResp.getTimeStampToken();
                            token.verify((Date) null, (List) null);
                            SignerInfo signer = token.getSignerInfo();
                            msgImp = signer.getDigestAlgorithm();
                            sigAlg = signer.getSignatureAlgorithm();
                            tspCert = token.getSignerCertificate();
                            requestId = tspResp.getTimeStampInfo().getHashAlgorithm().getAlgorithm();
                        } catch (Exception e) {
                            throw new StatusException("Could not parse a timestamp for an OCSP response from the import Zip: " + e.getMessage(), e);
                        }
                        OcspResponseImporter certOcspStmt = new OcspResponseImporter(ac, getAuthContext());
                        try {
                            certOcspStmt.storeTimestamp(exportOcspTsp, msgImp, sigAlg, requestId, tspCert,
                                    importedCert.getIssuerId(), importedCert.getSerialNumber(), false, connection);
                        } catch (Exception e) {
                            String errMsg = e.getMessage();
                            throw new StatusException("A timestamp for an OCSP response from the signed import Zip could not be imported: " + errMsg, e);
                        }
                    }
                }
            }
            // The digest over all entries is compared with the overhash file of the ZIP
            byte[] allExportedHash = digester.digest();
            // Every row, skipped or not, goes into the digest compared with the ZIP's overhash
            // file.
            importDigestList.add(new BinaryData(allExportedHash));
            // Skipped UNKNOWN rows are left out of the set that is later compared with the local
            // database.
            if (exportOcspIsUnknown && skipOcspUnknown) {
                continue;
            }
            // A copy of the digest is stored, so the two sets hold separate arrays.
            digestSortedSkipUnknownList.add(new BinaryData(allExportedHash.clone()));
        }

        CrlService crlService = new CrlService(ac, getAuthContext());
        int importedCrls = 0;
        int skippedCrls = 0;
        // CRLs are imported after the certificates; status 4004 counts as already present, and any
        // other failure aborts.
        for (byte[] crl : crlList) {
            progress++;
            statusText = "Importing the "+(skippedCrls+importedCrls)+". CRL";
            if (cancelled) throw new StatusException("The import of CRLs from a signed ZIP was canceled.");
            try {
                crlService.importCrl(crl, null, true, null, getSessionOrgId(), connection);
                importedCrls++;
            } catch (StatusException e) {
                if (e.getStatus() == 4004) {
                    // The CRL exists in the database already
                    skippedCrls++;
                    Logger.logTrace("Skipped a CRL from the Zip because it already exists in the database: "+e.getMessage());
                    continue;
                }
                throw new StatusException("Cannot import a CRL from the Zip file into the data base: "+ e.getMessage(), e);
            } catch (Exception e) {
                throw new StatusException("Cannot import a CRL from the Zip file into the database: "+ e.getMessage(), e);
            }
        }
        Logger.logTrace(importedCrls+" CRLs imported from the Zip file into the database.");

        // The ZIP overhash is recomputed exactly as in computeOverhash: SHA-256 over the
        // concatenated sorted row digests.
        Sha256Digest md = new Sha256Digest();
        for (BinaryData digest : importDigestList) {
            md.update(digest.getBytes());
        }
        byte[] importAllDigest = md.digest();

        Sha256Digest mdSkipUnknown = new Sha256Digest();
        for (BinaryData digest : digestSortedSkipUnknownList) {
            mdSkipUnknown.update(digest.getBytes());
        }
        byte[] importAllHashSkipUnknown = mdSkipUnknown.digest();

        Logger.logTrace("Overhash over all certificates and OCSP responses in the imported ZIP file: "+HexUtil.toHex(importAllDigest));
        Logger.logTrace("Overhash over all certificates and OCSP responses in the imported ZIP file except for OCSP responses having the status Unknown: "+HexUtil.toHex(importAllHashSkipUnknown));

        // This check runs after the certificates, OCSP responses and CRLs above have been written
        // through the connection; a missing or different overhash aborts the import.
        if (null == overhash) {
            // The hash over all certificates and OCSP responses is mandatory
            throw new StatusException("The file certsAndOcspResponsesOverhash.txt with the overhash of all rows is missing in the signed Zip to import.");
        } else if (!Arrays.equals(overhash, importAllDigest)) {
            throw new StatusException("The file certsAndOcspResponsesOverhash.txt with the overhash of all rows in the signed Zip to import contains the hash "+HexUtil.toHex(overhash)+" whereas the newly computed hash over all certificates and OCSP responses in the Zip file is "+HexUtil.toHex(importAllDigest)+".");
        } else if (loggedInToSignServer) {
            Logger.logInfo("Signed certificate ZIP import is running on the internal server and will delete all certificates from its database which are not found " +
                    "in the imported ZIP in order to make this database content identical to the exporting database.");
            // Every local row is read with the columns needed to hash its certificate DER.
            CertOcspResp certToSearch = new CertOcspResp();
            CertOcspResp certToAvoid = new CertOcspResp();
            certToAvoid.setSerialNumber("");
            certToAvoid.setIssuerId(Long.valueOf(1L));
            certToAvoid.setCertDer(new byte[0]);
            certToSearch.setCriteria(certToAvoid);

            List<CertOcspResp> certOcspList = new OcspResponseImporter(ac, getAuthContext()).findByExample(certToSearch, connection);

            if (!certOcspList.isEmpty()) {
                for (CertOcspResp certLoop : certOcspList) {
                    CertOcspResp toDelete = new CertOcspResp();
                    toDelete.setSerialNumber(certLoop.getSerialNumber());
                    toDelete.setIssuerId(certLoop.getIssuerId());

                    // Compute the digest of the database certificate identical to the digests of the ZIP certificates
                    Sha256Digest dbCertOcsp = new Sha256Digest();
                    dbCertOcsp.update(certLoop.getCertDer());
                    // A local row whose certificate digest is not in the keep set is deleted.
                    // Example: locally A, B and C, in the ZIP A and B, so C is deleted; if B's
                    // response was UNKNOWN and skipped, B is deleted too.
                    if (!digestSortedList.contains(new BinaryData(dbCertOcsp.digest()))) {
                        Logger.logWarning("Will remove the certificates with SN="+certLoop.getSerialNumber()+" from the database since it did not appear in the just imported Zip file or it has been skipped from there depeding on the skip-OCSP-unknown flag.");
                        statusText = "Deleting a certificate";
                        if (cancelled) throw new StatusException("The deletion of certificates not found in a signed ZIP was canceled.");
                        deleteCertOcspEntries(new String[]{toDelete.getIssuerId().toString() + "-" + toDelete.getSerialNumber()},
                                ac, connection);
                    }
                }
            } else {
                // This message is logged only when the local query returned no rows.
                Logger.logInfo("Signed certificate ZIP import is running on the signature module and will add the imported certificates to its database.");
            }

            // Recompute a digest over the local database in order to verify that it matches the imported ZIP.
            statusText = "Computing an overhash to check that database and imported ZIP are identical.";
            Logger.logTrace("Computing an overhash over all certificates and OCSP responses in my own database to compare with the imported Zip.");
            // The full local overhash, over every row and not only exportable ones, must match the
            // ZIP digest, or the skip-unknown digest when UNKNOWN responses were skipped.
            byte[] localOverhash = computeOverhash(null, false,
                    false, ac, connection);
            Logger.logTrace("Overhash over all certificates and OCSP responses in my own database: "+HexUtil.toHex(localOverhash));
            if (!Arrays.equals(skipOcspUnknown?importAllHashSkipUnknown:importAllDigest, localOverhash)) {
                throw new StatusException("The file certsAndOcspResponsesOverhash.txt with the overhash of all rows in the signed Zip"+(skipOcspUnknown?" except for OCSP responses having the status Unknown":"")+
                        " to import contains the hash "+HexUtil.toHex(skipOcspUnknown?importAllHashSkipUnknown:importAllDigest)+" whereas the newly computed hash over all certificates and OCSP responses in the local database after the import is "+HexUtil.toHex(localOverhash)+".");
            }
        }

        // Finally return the importer result
        return new ImportResult(importedCerts, importedAttrCerts, importedOcsps, ocspsExisting, importedCrls, skippedCrls, importErrMsg);
    }

    /**
     * Import an X.509 certificate, an attribute certificate or an OCSP response into the OCSP responder DB tables
     * for the organization of the currently logged-in administrator.
     *
     * @param certDer a X.509 certificate, an attribute certificate or an OCSP response, DER or PEM encoded.
     * @param ac Access to the application context.
     * @param connection The database connection.
     * @return The CertImportOutcome storing whether the posted DER object was a certificate or an OCSP response
     * and (if it was a certificate), then the CertOcspResp row which was imported into the database.
     * @throws SQLException
     * @throws StatusException
     * @throws ErrorCodeException
     * @throws CertImportException
     */
    private final CertImportOutcome importCertificate(byte[] certDer, AppContext ac, Connection connection)
            throws SQLException, StatusException, ErrorCodeException, CertImportException {
        // A leading '-' marks PEM input: the header line is dropped and the text is cut at the
        // first "---" after it before Base64 decoding. Example: "-----BEGIN
        // CERTIFICATE-----\nMIIB...\n-----END CERTIFICATE-----" decodes only the "MIIB..." part.
        byte[] posted = certDer;
        if (certDer != null && certDer.length>1 && certDer[0] == (int)'-') {
            // A PEM encoded certificate: skip the header line and cut off the trailer
            String pem = new String(certDer, StandardCharsets.UTF_8);
            int linebreak = pem.indexOf('\n');
            if (linebreak < 0)
                throw new ErrorCodeException("No linebreak found in the posted PEM certificate to import.", HttpURLConnection.HTTP_BAD_REQUEST);
            String base64Pem = pem.substring(linebreak+1);
            int tailBegin = base64Pem.indexOf("---");
            if (tailBegin > 0)
                base64Pem = base64Pem.substring(0, tailBegin);
            posted = Base64Codec.decode(base64Pem);
        }

        // import either an X.509 certificate, an attribute certificate or an OCSP response
        AbstractCertificate toCheck = null;
        OcspResponse ocspToCheck = null;
        X509CertImpl x509Cert = null;
        BigInteger baseSerialNum = null;
        DistinguishedName baseIssuerDn = null;
        try {
            // The input is tried as X.509, then as an attribute certificate, then as an OCSP
            // response; if all three fail, HTTP 400 reports all three messages.
            X509CertImpl cert = new X509CertImpl(posted);
            toCheck = cert;
            x509Cert = cert;
        } catch (Exception e) {
            try {
                AttributeCertificate aCert = new AttributeCertificate(posted);
                toCheck = aCert;
                baseSerialNum = aCert.getBaseCertSerialNumber();
                baseIssuerDn = aCert.getIssuerInfo();
            } catch (Exception e1) {
                try {
                    ocspToCheck = new OcspResponse(posted);
                } catch (Exception e2) {
                    Logger.logException(e);
                    Logger.logException(e1);
                    throw new ErrorCodeException("Could not parse the posted certificate or OCSP response to import: "+e.getMessage()+", "+e1.getMessage()+", "+e2.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e2);
                }
            }
        }
        // The organisation ID selects the chain validator and is passed to the OCSP import.
        final UserId loggedInCaUser = AccessChecker.getLoggedInUserId();
        Objects.requireNonNull(loggedInCaUser, "Cannot import the certificate since the logged-in UserId is null.");
        final Long myOrgId = loggedInCaUser.getOrgId();
        Objects.requireNonNull(myOrgId, "Cannot import the certificate since the logged-in UserId does not have an orgId.");

        if (null != ocspToCheck) {
            // Import an OCSP response signed by a trusted certificate
            boolean isValid;
            try {
                // The OCSP response's signature is checked without naming a signer certificate; an
                // error or a failed check rejects it with HTTP 400.
                isValid = ocspToCheck.verifySignature((X509CertImpl) null);
            } catch (Exception e) {
                throw new ErrorCodeException("Cannot import OCSP response because an error occured during its signature verification: "+e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
            }
            if (!isValid)
                throw new ErrorCodeException("Cannot import OCSP response because its signature could not be verified.", HttpURLConnection.HTTP_BAD_REQUEST);

            // Only responses with status SUCCESSFUL are accepted.
            if (ocspToCheck.getResponseStatusCode() != OcspResponse.statusSuccessful) {
                throw new ErrorCodeException("Can only import OCSP responses having the status SUCCESSFUL. This one has status "+ocspToCheck.getResponseStatusText(), HttpURLConnection.HTTP_BAD_REQUEST);
            }

            SingleResp[] singeResponses = ocspToCheck.getSingleResponses();
            if (null == singeResponses) {
                Logger.logError(ocspToCheck.toString());
                throw new ErrorCodeException("Cannot import the uploaded OCSP response since it does not contain a OCSPResponseStatus.", HttpURLConnection.HTTP_BAD_REQUEST);
            }

            // Exactly one single response is accepted.
            if (singeResponses.length != 1)
                throw new ErrorCodeException("Cannot import the uploaded OCSP response since it contains " + singeResponses.length + "OCSPResponseStatus.", HttpURLConnection.HTTP_BAD_REQUEST);

            SingleResp single = singeResponses[0];
            CertId certId = single.getCertId();
            OcspResponseImporter certOcspStmt = new OcspResponseImporter(ac, getAuthContext());
            Date thisUpdate = single.getThisUpdate();
            Date nextUpdate = single.getNextUpdate();
            Date archiveCutoff = single.getArchiveCutoff();
            Integer revocationReason = single.getRevocationReason();

            final boolean isInternal = true;
            final boolean isZipImport = false;
            final Long issuerId;
            try {
                // The issuer in the response's CertId must already be known; otherwise the input
                // is stored as rejected and a CertImportException without a row is thrown, which
                // callers count as an error.
                issuerId = OcspResponseImporter.findOcspCertIdIssuerId(certId, true, connection);
            } catch (Exception e) {
                String errMsg = "Cannot import the uploaded OCSP response referring to the certificate with SN="+ certId.getSerialNumber().toString(10)
                        +" since the certificate issuer it refers to is not in the database yet.";
                Logger.logError("Uploaded OCSP response for certificate with unknown issuer: "+ocspToCheck);
                ac.storeRejectedCertificate(certDer, errMsg);
                throw new CertImportException(errMsg, null, e);
            }
            // A false result means the certificate is not in the database; this is handled like an
            // unknown issuer.
            if (!certOcspStmt.importOcspResponse(ocspToCheck, posted, single.getStatusCode(), thisUpdate, nextUpdate,
                    ocspToCheck.getProducedAt(), archiveCutoff, revocationReason,
                    issuerId, certId.getSerialNumber().toString(10), isInternal, isZipImport, myOrgId, connection)) {
                String errMsg = "Cannot import the uploaded OCSP response referring to the certificate with SN="+ certId.getSerialNumber().toString(10)
                        +" since the certificate it refers to is not in the database yet.";
                Logger.logError("Uploaded OCSP response for unknown certificate: "+ocspToCheck);
                ac.storeRejectedCertificate(certDer, errMsg);
                throw new CertImportException(errMsg, null);
            }
            // An OCSP import returns no row, and callers count it as an imported OCSP response.
            return new CertImportOutcome(false, null);
        } else {
            // Validate the imported certificate or attribute certificate "toCheck" against the trusted CA certificates
            CertChainValidator2 certValidator;
            try {
                // The chain validator is the one for the user's organisation, so the certificate
                // must chain to a CA that this organisation trusts.
                certValidator = ac.getCertificateValidator(connection).getChainValidator(myOrgId, connection);
            } catch (Exception e) {
                throw new StatusException("Could not get a certificate chain validator to validate the certificate to import: " + e.getMessage(), e);
            }
            // An expired certificate is validated at its expiry time, a current one at the present
            // time.
            Date firstExpirationTime = toCheck.getNotAfter();
            Date now = new Date();
            if (firstExpirationTime.after(now)) {
                // Validate at the current time if the certificate is still valid
                firstExpirationTime = now;
            }

            List<String> errorMessages = new ArrayList<String>();
            ArrayList<Object> validationDetails = new ArrayList<Object>();
            List<AbstractCertificate> cas = new ArrayList<AbstractCertificate>();
            // Any result other than 1 is treated as a failed validation; the input is stored as
            // rejected and the first error message is reported.
            if (1 != certValidator.validate(toCheck, firstExpirationTime, errorMessages,
                    validationDetails, cas, null, true, true, false, null, false)) {
                String errMsg = "Cannot import the certificate with SN="+toCheck.getSerialNumber().toString(10)+
                        " issued by "+toCheck.getIssuer().toDisplayString()+
                        " since the certificate chain validation failed: "+(errorMessages.isEmpty()?"":errorMessages.get(0));
                Logger.logError("Certificate to import with validation error: "+toCheck);
                ac.storeRejectedCertificate(certDer, errMsg);
                throw new CertImportException(errMsg, null);
            } else {
                // The second chain element is the issuer of the certificate
                X509CertImpl issuer = cas.size()<2 ? null : (X509CertImpl) cas.get(1);
                // A trusted root is its own issuer: its chain holds itself only, as the trusted CA
                // entry that names its trust centre.
                if (null == issuer && null != x509Cert && x509Cert.isSelfSigned())
                    issuer = cas.isEmpty() ? x509Cert : (X509CertImpl) cas.get(0);
                // Example: a chain [certificate, sub-CA, root] gives the sub-CA as issuer; a
                // self-signed root whose chain holds only itself is checked against itself.
                boolean isSignatureValid = false;

                try {
                    // The issuer is the second entry of the validated chain, or the certificate
                    // itself for a self-signed root.
                    isSignatureValid = toCheck.verify(issuer);
                } catch (Exception e) {
                    throw new CertImportException("Failed to validate the signature of the certificate to import: " + toCheck+" with error: "+e.getMessage(), null, e);
                }
                if (!isSignatureValid) {
                    throw new CertImportException("Invalid signature in the certificate to import: " + toCheck, null);
                } else {
                    // Search for the issuer of the certificate in the issuer table.
                    // If the issuer is not found, then insert it in the issuer table.
                    OcspCertIdIssuerDao certIssuerStmt = new OcspCertIdIssuerDao(ac, getAuthContext());
                    Long issuerId;
                    try {
                        // The issuer row is looked up or created, so its ID can be used in the row
                        // key.
                        issuerId = certIssuerStmt.findOrCreateIssuerId(issuer, connection);
                    } catch (BoException e) {
                        throw new StatusException("Could not find or create the entry in the table OcspCertIDIssuer for the issuer of the certificate to import: "+e.getMessage(), e);
                    }

                    // Check for duplicates
                    CertOcspResp certOcspCheck = new CertOcspResp();
                    certOcspCheck.setSerialNumber(toCheck.getSerialNumber().toString(10));
                    certOcspCheck.setIssuerId(issuerId);
                    final OcspResponseImporter certOcspCheckStmt = new OcspResponseImporter(ac, getAuthContext());
                    List<CertOcspResp> certOcspCheckList;
                    try {
                        certOcspCheckList = certOcspCheckStmt.findByExample(certOcspCheck, connection);
                    } catch (Exception e) {
                        throw new StatusException("Could not check whether the certificate to import already exists in the database: "+e.getMessage(), e);
                    }
                    // A row with the same serial number and issuer ID means a duplicate; the
                    // existing row goes back inside the exception, which callers treat as skipped.
                    if (!certOcspCheckList.isEmpty()) {
                        String errMsg = "Did not import the certificate with SN="+
                                toCheck.getSerialNumber().toString(10)+" issued by "+toCheck.getIssuer().toDisplayString()+
                                " into the OCSP responder since it is already in the database.";
                        Logger.logTrace(errMsg);
                        throw new CertImportException(errMsg, certOcspCheckList.get(0));
                    } else {
                        // Import the certificate
                        final CertOcspResp certOcspResp = new CertOcspResp();
                        certOcspResp.setSerialNumber(toCheck.getSerialNumber().toString(10));
                        certOcspResp.setIssuerId(issuerId);
                        certOcspResp.setCertDer(posted);
                        certOcspResp.setValidNotAfter(toCheck.getNotAfter());
                        certOcspResp.setValidNotBefore(toCheck.getNotBefore());
                        // New rows are exportable by default.
                        certOcspResp.setExportable(Boolean.TRUE);
                        final CryptoAlgDao cryptoAlgStmt = new CryptoAlgDao(ac, getAuthContext());
                        // The public key and its algorithm are stored only for X.509 certificates.
                        if (null != x509Cert) {
                            certOcspResp.setPublicKeyHex(HexUtil.toHex(x509Cert.getPublicKeyEncoded()));
                            try {
                                certOcspResp.setPubKeyAlgId(cryptoAlgStmt.findOrCreateAlgorithmId(x509Cert.getPublicKeyAlgorithm().getAlgorithm(), Long.valueOf(x509Cert.getPublicKeyBitLength()), connection));
                            } catch (Exception e) {
                                throw new StatusException("Could not find or create the entry in the table CryptoAlg for the public key algorithm of the certificate to import: "+e.getMessage(), e);
                            }
                        }
                        try {
                            // Signature and hash algorithms are looked up or created in the
                            // CryptoAlg table; any failure aborts the import.
                            certOcspResp.setSigAlgId(cryptoAlgStmt.findOrCreateAlgorithmId(toCheck.getSignatureAlgorithm().getAlgorithm(), Long.valueOf(toCheck.getSigBitLength()), connection));
                        } catch (Exception e) {
                            throw new StatusException("Could not find or create the entry in the table CryptoAlg for the signature algorithm of the certificate to import: "+e.getMessage(), e);

                        }
                        try {
                            certOcspResp.setHashAlgId(cryptoAlgStmt.findOrCreateAlgorithmId(toCheck.getKeyParams().getAlgorithm(), null, connection));
                        } catch (Exception e) {
                            throw new StatusException("Could not find or create the entry in the table CryptoAlg for the hash algorithm of the certificate to import: "+e.getMessage(), e);
                        }
                        // The row's trusted CA is the one recorded on the issuer certificate found
                        // during validation.
                        certOcspResp.setTrustedCaId(issuer.getTrustedCaId());
                        // Only attribute certificates have a base serial number, so its presence
                        // sets the attribute flag.
                        certOcspResp.setAttributeCert(Boolean.valueOf(null != baseSerialNum));
                        if (null != baseSerialNum) {
                            certOcspResp.setBaseCertSerialNum(baseSerialNum.toString(10));
                            X509CertImpl baseIssuerCert;
                            try {
                                // An attribute certificate needs the issuer of its base
                                // certificate to be known; if none is found, it is refused with a
                                // CertImportException.
                                baseIssuerCert = certValidator.findIssuerCert(null, baseIssuerDn);
                            } catch (Exception e) {
                                throw new StatusException("Cannot import the attribute certificate since the certificate chain validator is not able to find the issuer certificate: " + e.getMessage(), e);
                            }
                            if (null == baseIssuerCert) {
                                throw new CertImportException("Cannot import the attribute certificate with SN="+toCheck.getSerialNumber().toString(10)+
                                        " whose base certificate was issued by "+baseIssuerDn.toDisplayString()+
                                        " since no issuer certificate for the base certificate has been imported into the SecPKI Server.", null);
                            } else {
                                try {
                                    certOcspResp.setBaseOcspCrtIdIssId(certIssuerStmt.findOrCreateIssuerId(baseIssuerCert, connection));
                                } catch (BoException e) {
                                    throw new StatusException("Could not find or create the entry in the table OcspCertIDIssuer for the issuer of the base certificate of the attribute certificate to import: "+e.getMessage(), e);
                                }
                            }
                        }
                        try {
                            // The key-usage columns are filled from the certificate before the
                            // insert.
                            OcspResponseImporter.setKeyUsageFlags(toCheck, certOcspResp);
                        } catch (Exception e) {
                            throw new CertImportException("Could not set the key usage flags for the database import: "+e.getMessage(), null, e);
                        }

                        try {
                            // If another insert wins the race and a duplicate error occurs, the
                            // exception carries the row object built here, not a row read back.
                            certOcspCheckStmt.insert(certOcspResp, connection);
                            Logger.logTrace("Imported the certificate with SN="+
                                    toCheck.getSerialNumber().toString(10)+" issued by "+toCheck.getIssuer().toDisplayString()+
                                    " into the OCSP responder.");
                        } catch (Exception e) {
                            if (!certOcspCheckStmt.isDuplicate(e))
                                throw new StatusException("Could not store the certificate to import in the database: "+e.getMessage(), e);
                            else {
                                String errMsg = "Did not import the certificate with SN="+
                                        toCheck.getSerialNumber().toString(10)+" issued by "+toCheck.getIssuer().toDisplayString()+
                                        " into the OCSP responder since it is already in the database.";
                                throw new CertImportException(errMsg, certOcspResp, e);
                            }
                        }
                        try {
                            // Name attributes are stored per row: subject attributes as type 1
                            // (X.509 only), issuer attributes as type 2, and each extension as
                            // type 3 with its OID and text.
                            UsrCrtNameAttrDao subjectStmt = new UsrCrtNameAttrDao(ac, getAuthContext());
                            if (null != x509Cert) {
                                subjectStmt.insertNameAttributes(x509Cert.getSubject(), issuerId, toCheck.getSerialNumber(), 1, connection);
                            }
                            subjectStmt.insertNameAttributes(toCheck.getIssuer(), issuerId, toCheck.getSerialNumber(), 2, connection);

                            Iterator certExts = toCheck.extensionIterator();
                            while (certExts.hasNext()) {
                                CertificateExtension certExt = (CertificateExtension) certExts.next();
                                UsrCrtNameAttr attrStmt = new UsrCrtNameAttr();
                                attrStmt.setSerialNumber(toCheck.getSerialNumber().toString(10));
                                attrStmt.setIssuerId(issuerId);
                                attrStmt.setType(Long.valueOf(3L));
                                attrStmt.setOid(certExt.getExtensionId().getValue());
                                attrStmt.setValue(certExt.toString());
                                subjectStmt.insert(attrStmt, connection);
                            }
                        } catch (Exception e) {
                            throw new StatusException("Could not store the components of the certificate's subject, issuer and extensions in the database: "+e.getMessage(), e);
                        }

                        // A new certificate returns true with the row that was inserted.
                        return new CertImportOutcome(true, certOcspResp);
                    }
                }
            }
        }
    }

    /**
     * Re-initialises the database replication to both OCSP responders
     * and requests a database snapshot to trigger the replication.
     *
     * @param ac AppContext to access the application configuration for the publication and database connection settings.
     * @param sessionConnection The database connection.
     * @throws ErrorCodeException
     */
    private void reinitReplication(AppContext ac, Connection sessionConnection)
            throws ErrorCodeException {

        // Re-initialising the replication needs the reInitReplication right.
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.certocsp.v1.Cert.reInitReplication", ac, sessionConnection)) {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName()
                    + "' is not allowed to re-initialise the database replication to the OCSP responses.",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }

        // Only a server with OCSP connections active may do this; otherwise HTTP 400.
        ServerOptions serverOptions = ac.getServerOptions();
        // This function can be called only on SecPKI servers which replicate to OCSP responders.
        if (!serverOptions.isOcspConnectionsActive())
            throw new ErrorCodeException("This SecPKI Server is not the internal server that is source of the replication to the OCSP responders.", HttpURLConnection.HTTP_BAD_REQUEST);

        // The re-initialisation of the replication happens in two steps:
        // 1.) Each subscriber is re-initialised.
        // 2.) For both subscribers a snapshot is created.
        String publName = serverOptions.getOcspReplicationPublication();
        // The publication name and both subscriber names must be configured, or the request fails
        // with HTTP 400.
        if (null == publName)
            throw new ErrorCodeException("No replication publication name configured in the properties file.", HttpURLConnection.HTTP_BAD_REQUEST);

        String subscrA = serverOptions.getOcspReplicationSubscriberA();
        if (null == subscrA)
            throw new ErrorCodeException("No replication subscriber name for the first OCSP responder configured in the properties file.", HttpURLConnection.HTTP_BAD_REQUEST);

        String subscrB = serverOptions.getOcspReplicationSubscriberB();
        if (null == subscrB)
            throw new ErrorCodeException("No replication subscriber name for the second OCSP responder configured in the properties file.", HttpURLConnection.HTTP_BAD_REQUEST);

        DatabaseAccess dbSetup = ac.getDatabaseAccess();
        try {
            // The steps run in order A, B, snapshot; if a later step fails, the earlier
            // re-initialisations are not undone.
            dbSetup.reinitPublication(publName, subscrA, sessionConnection);
        } catch (Exception e) {
            String errMsg = "The replication to the first OCSP responder could not be re-initialised: " + e.getMessage();
            throw new ErrorCodeException(errMsg, HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
        Logger.logInfo("The publication for the replication to the first OCSP responder has been re-initialised.");

        try {
            dbSetup.reinitPublication(publName, subscrB, sessionConnection);
        } catch (Exception e) {
            String errMsg = "The replication to the second OCSP responder could not be re-initialised: " + e.getMessage();
            throw new ErrorCodeException(errMsg, HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
        Logger.logInfo("The publication for the replication to the second OCSP responder has been re-initialised.");

        try {
            dbSetup.createSnapshot(publName, sessionConnection);
        } catch (Exception e) {
            String errMsg = "A database snapshot could not be created to trigger the replication to both OCSP responders: " + e.getMessage();
            throw new ErrorCodeException(errMsg, HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
        // The snapshot is only requested, and no completion is reported.
        Logger.logWarning("A database snapshot has been requested in order to trigger the replication to both OCSP responders. Now the database system will overwrite " +
                "the certificates and OCSP responses at the OCSP responders with the content of the local database. There will be no confirmation when the work is done.");

    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        // Returns the inherited allowedMethods set.
        return allowedMethods;
    }

    /**
     * Build the HTML page of this handler.
     *
     * @return a StringBuilder containing the HTML page with either a list view or a detail view.
     */
    @Override
    public StringBuilder getTemplateBuilder() {
        // Without parameters the list view is built, with one or more the details view; both read
        // the resultMap filled by the execute methods.
        final int paramCount = getParamCount();
        final StringBuilder result;
        if (paramCount < 1) {
            result = buildListView();
        } else {
            result = buildDetailsView();
        }
        return result;
    }

    /**
     * Builds the list view of the certificates and OCSP responses
     *
     * @return a StringBuilder containing the HTML page with the list
     */
    private final StringBuilder buildListView() {

        // Builds the list page from the top-level result fields and one item template per key in
        // resultKeys.
        StringBuilder template = getPatternText("pattern/pattern_ocspcert_list.html");

        // When OCSP connections are inactive, the re-initialisation marker text is removed from
        // the template.
        if (!AppContext.getInstance().getServerOptions().isOcspConnectionsActive()) {
            // Remove the replication re-initialisation entry
            String checkStr = "%re-init-replication%";
            StringUtils.removeText(template, checkStr);
        }

        // Create the result table
        template.append(getPatternText("pattern/pattern_listview_start.html"));
        template.append(getPatternText("pattern/pattern_ocspcert_listhead.html"));
        if (resultMap.isEmpty()) {
            // A hint is given if the result list is empty
            template.append(getPatternText("pattern/pattern_listview_empty.html"));
        }
        // The top-level values, such as the paging fields, are filled into the head part of the
        // page.
        StringUtils.replaceAll(template, toTemplateMap(new HashMap<String, Object>(), resultMap));

        final StringBuilder listItem = getPatternText("pattern/pattern_ocspcert_listitem.html");

        // Only keys recorded in resultKeys are rendered, so the paging entries of the same map
        // never become rows.
        for (String certKey : resultKeys) {
            Object l = resultMap.get(certKey);
            // Entries that are not HashMaps are skipped; buildResultEntry always returns a
            // HashMap.
            if (l instanceof HashMap) {
                @SuppressWarnings("unchecked")
                Map<String, Object> userCertDbRow = (Map<String, Object>) l;
                Map<String,Object> userCertDbRowTemplateObj = toTemplateMap(userCertDbRow);
                // The state is 2 when response bytes are stored, 1 when only a production time is
                // known, and 0 otherwise.
                int ocspRespState = 0;
                final boolean hasOcspResp = (Boolean)userCertDbRow.get("HasOcspResp");
                if (hasOcspResp) {
                    ocspRespState = 2;
                } else if (userCertDbRow.get("OcspProducedAt") != null) {
                    ocspRespState = 1;
                }
                userCertDbRowTemplateObj.put("%OcspRespSignedState%", String.valueOf(ocspRespState));
                // Missing optional fields get empty strings so their template markers do not stay
                // in the page.
                if (userCertDbRow.get("CertRevocationDate") == null) {
                    userCertDbRowTemplateObj.put("%CertRevocationDate%", "");
                    userCertDbRowTemplateObj.put("%CertRevocationTime%", "");
                }
                if (userCertDbRow.get("OcspCertStatus") == null) {
                    userCertDbRowTemplateObj.put("%OcspCertStatus%", "");
                    userCertDbRowTemplateObj.put("%OcspCertStatusStr%", "");
                }

                // The item template is copied for each row, so the original keeps its markers.
                StringBuilder insertMap = new StringBuilder(listItem);
                StringUtils.replaceAll(insertMap, userCertDbRowTemplateObj);
                template.append(insertMap);
            }
        }
        template.append(getPatternText("pattern/pattern_listview_end.html"));

        return template;
    }

    /**
     * Builds the detail table
     *
     * @return a StringBuilder containing the HTML page with the dialog
     */
    private final StringBuilder buildDetailsView() {
        // The details page is filled from the top-level fields of a single-key details request.
        StringBuilder template = getPatternText("pattern/pattern_ocspcert_details.html");
        final String[] dateIds = new String[]{"OcspProducedAt",
               "CertPubKeyAlgInfo", "CertSigAlgInfo", "CertHashAlgInfo",
               "OcspSigAlgInfo", "OcspHashAlgInfo", "OcspCrtSigAlgInfo", "OcspCrtHashAlgInfo",
               "CertTspSigAlgInfo", "CertTspHashAlgInfo", "CertTspMsgImpAlgInfo",
               "OcspTspSigAlgInfo", "OcspTspHashAlgInfo", "OcspTspMsgImpAlgInfo"
        };
        // The algorithm texts and the produced-at field are prepared for display by
        // putAlgorithmInfoDisplay.
        Map<String, Object> docTplMap = putAlgorithmInfoDisplay(resultMap, dateIds);

        // Each Base64 text field is decoded to UTF-8; a null decode result gives an empty string.
        byte[] certContentBytes = Base64Codec.decode((String)resultMap.get("CertContentText"));
        String certContent;
        if (null != certContentBytes)
            certContent = new String(certContentBytes, StandardCharsets.UTF_8);
        else certContent = "";

        byte[] ocspContentBytes = Base64Codec.decode((String)resultMap.get("OcspRespContentText"));
        String ocspContent;
        if (null != ocspContentBytes)
            ocspContent = new String(ocspContentBytes, StandardCharsets.UTF_8);
        else ocspContent = "";

        byte[] certTspContentBytes = Base64Codec.decode((String)resultMap.get("CertTimestampContentText"));
        String certTspContent;
        if (null != certTspContentBytes)
            certTspContent = new String(certTspContentBytes, StandardCharsets.UTF_8);
        else certTspContent = "";

        byte[] ocspTspContentBytes = Base64Codec.decode((String)resultMap.get("OcspTimestampContentText"));
        String ocspTspContent;
        if (null != ocspTspContentBytes)
            ocspTspContent = new String(ocspTspContentBytes, StandardCharsets.UTF_8);
        else ocspTspContent = "";

        // Put the decoded certificate, OCSP response and timestamp texts into the template
        docTplMap.put("%certificate%", certContent);
        // The four decoded texts replace their own markers together with the other field values in
        // one pass.
        docTplMap.put("%ocspresp%", ocspContent);
        docTplMap.put("%certtsp%", certTspContent);
        docTplMap.put("%ocsptsp%", ocspTspContent);

        StringUtils.replaceAll(template, docTplMap);
        return template;
    }
}
