/*
 * Serves the trust centers of the session's organization over REST. GET lists them, or returns one
 * trust center's details by ID. POST imports a CRL or a certificate stack, uploads a CA
 * certificate, or changes assignment status and check type. PUT deletes CA certificates. Each
 * operation checks access before it touches the smart-card certificate validator, a DAO or a
 * service, and stores its output in the inherited resultMap. getTemplateBuilder later renders that
 * same resultMap as HTML, either as a list or as a details page, chosen by isRedirectEnabled.
 * Assignment changes and CA certificate imports or deletions end with reloadTrustCenters.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.TrustedCACerts;

public class TrustCenterResource extends RestRequestHandler
{
    /**
     * Organization name for the list page's %org% placeholder; only executeGet sets it, after the
     * result map has been built.
     */
    private String orgName;

    /**
     * With no path parameter the whole list is returned, with exactly one the details of that
     * trust center ID; two or more are rejected before the organization name is looked up.
     */
    @Override
    protected void executeGet(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException
    {
        if (getParamCount() < 1)
        {
            resultMap = getTrustCenterList(appContext, con);
        }
        else if (getParamCount() == 1)
        {
            Long trustCenterId = getParamLong(0);
            resultMap = getTrustCenterDetails(trustCenterId, appContext, con);
        }
        else
        {
            throw wrongParameterCountError();
        }

        // Runs after either branch, so the name is also fetched for a details request even though
        // only renderList reads it.
        orgName = appContext.getOrganizationName(getSessionOrgId(), con);
    }

    /**
     * With isRedirectEnabled, the first path parameter is a list of CA IDs and the request either
     * uploads a CA certificate or names an update action; without it, the body carries a CRL or a
     * certificate stack.
     */
    @Override
    protected void executePost(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException
    {
        final HttpRequest3 requestContext = getRequestContext();
        if (isRedirectEnabled())
        {
            // Only the status update uses every ID; the certificate upload and check-type change
            // use just caIds[0].
            final Long[] caIds = getParamLongArray(0);

            // A "cacert" part takes precedence over any "update" action field in the same request.
            final HttpResponse httpResponse = requestContext.getPart("cacert");
            if (null != httpResponse)
            {
                importCaCert(caIds[0], appContext, con);
            }
            else
            {
                // The action is matched case-insensitively; a missing action fails both
                // comparisons and ends in unknownPostedParameterError.
                final String action = getStringValue("update");
                if ("status".equalsIgnoreCase(action))
                {
                    updateTrustCenterStatus(caIds, appContext, con);
                }
                else if ("cachecktype".equalsIgnoreCase(action))
                {
                    updateCheckType(caIds[0], appContext, con);
                }
                else
                {
                    throw unknownPostedParameterError();
                }
            }
        }
        else
        {
            // The URL and the PKCS#7 part are both read up front; importCertStack itself rejects a
            // request that carries both.
            final String pCertStackUrl = getStringValue("certstackurl");

            final HttpResponse pCertStackPkcs7 = requestContext.getPart("cert_stack_pkcs7");

            final HttpResponse crlHttpResponse = requestContext.getPart("crl");
            // A "crl" part wins over any certificate stack fields sent alongside it.
            if (null != crlHttpResponse)
            {
                resultMap = importCrl(appContext, con);
            }
            else if (null != pCertStackUrl || null != pCertStackPkcs7)
            {
                resultMap = importCertStack(pCertStackPkcs7, pCertStackUrl, appContext, con);
            }
            else
            {
                // Reached only when the body has neither a "crl" part, nor a stack URL, nor a
                // "cert_stack_pkcs7" part.
                throw new ErrorCodeException("The POST does not contain an url to receive the signed certstack.", HttpURLConnection.HTTP_BAD_REQUEST);
            }
        }
    }

    /**
     * Accepts exactly three path parameters, in the order trust center ID, update type and list of
     * item IDs; "CACerts" (any case) is the only update type, and it deletes the listed
     * certificates.
     */
    @Override
    protected void executePut(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException
    {
        if (isRedirectEnabled())
        {
            final int paramCount = getParamCount();
            final Long paramId;
            if (paramCount == 3)
            {
                paramId = getParamLong(0);
                final Long[] itemIds = getParamLongArray(2);

                final String updateType = getParam(1);

                if ("CACerts".equalsIgnoreCase(updateType))
                {
                    deleteCaCerts(paramId, itemIds, appContext, con);
                }
                else
                {
                    throw unknownParameterError();
                }
            }
            else
            {
                throw wrongParameterCountError();
            }
        }
        else
        {
            // Without isRedirectEnabled there is no trust center ID, so any PUT is rejected as a
            // wrong parameter count.
            throw wrongParameterCountError();
        }
    }


    /**
     * get list of trust center data
     *
     * @param user Current user object
     * @param con database connection
     * @return map with trust center data
     * @throws ErrorCodeException in case of wrong parameters
     */
    private final Map<String, Object> getTrustCenterList(AppContext user, Connection con) throws ErrorCodeException, SQLException, StatusException
    {
        // check, if the user is allowed to get trust center information
        if (!checkRoleAccess("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList", Collections.singletonList(TenantRole.TENANT_ADMIN), user))
        {
            // This list uses a role check that requires TENANT_ADMIN, while the other operations
            // check named permissions through AccessChecker.checkAccess.
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get list of trustcenter.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        final List<TrustedCATO> listTrustCenter = SecPkiSessionRegistry.getInstance().getSmartCardCertValidator().listTrustCenters(getSessionOrgId());

        // Keys are the CA IDs as strings; CA 17, for example, is stored under "17". Two entries
        // with the same ID would leave only the later one.
        final Map<String, Object> mapTrustCenter = new HashMap<>();
        for (TrustedCATO trustCenter : listTrustCenter)
        {
            mapTrustCenter.put(String.valueOf(trustCenter.getCaId()), TrustedCATO.toMap(trustCenter));
        }
        return mapTrustCenter;
    }

    /**
     * get all data for a trust center
     *
     * @param trustCenterId Current trust center id
     * @param appContext    Current user object
     * @param con           database connection
     * @return map with trust center detail data
     * @throws ErrorCodeException in case of wrong parameters
     */
    private final Map<String, Object> getTrustCenterDetails(Long trustCenterId, AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException
    {
        // check, if the user is allowed to get trust center information
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails", appContext, con))
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get details of trustcenter.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        TrustedCATO trustCenter = SecPkiSessionRegistry.getInstance().getSmartCardCertValidator().getTrustCenter(trustCenterId, getSessionOrgId());
        Map<String, Object> map = TrustedCATO.toMap(trustCenter);
        // Adds the configured default check settings to the trust center's own map, so the details
        // page can show both side by side.
        map.put("defaultcacheckconf", appContext.getConfig().getDefaultCaCheckConfig());
        return map;
    }

    /**
     * update status for a trust center (assigned 0/1)
     *
     * @param trustCenterIds Id of trust centers
     * @param appContext     Current user object
     * @param con            database connection
     * @throws ErrorCodeException in case of wrong parameters
     */
    private final synchronized void updateTrustCenterStatus(Long[] trustCenterIds, AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException
    {
        // The method is synchronized, so status updates through this instance run one at a time.
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter", appContext, con))
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update trustcenter.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        final String assignStr = getStringValue("assign");
        // Only the number 1 means assigned; "0" or "2" unassigns. A missing or non-numeric value
        // makes parseInt throw NumberFormatException before any trust center changes.
        final boolean assigned = Integer.parseInt(assignStr) == 1;

        // Each ID is updated on its own; the reload below runs once, after all of them.
        for (Long trustCenterId : trustCenterIds)
        {
            SecPkiSessionRegistry.getInstance().getSmartCardCertValidator().updateTrustCenterAssignment(trustCenterId, assigned, getSessionOrgId());
        }

        // reload trust centers
        reloadTrustCenters();
    }

    /**
     * update check type (CRL/OCSP) for a trust center
     *
     * @param caId       Id of trust center
     * @param appContext Current user object
     * @param con        database connection
     * @throws ErrorCodeException in case of wrong parameters
     */
    private final synchronized void updateCheckType(Long caId, AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException
    {
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter", appContext, con))
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update trustcenter.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        // The value is parsed as an int and handed to setCheckType as is; a non-numeric value
        // throws NumberFormatException, while an absent one gives the 400 below.
        String checktypeStr = getStringValue("cachecktype");
        if (checktypeStr != null)
        {
            int checktype = Integer.parseInt(checktypeStr);
            SecPkiSessionRegistry.getInstance().getSmartCardCertValidator().setCheckType(caId, checktype, getSessionOrgId());
        }
        else
        {
            throw new ErrorCodeException("Cannot update CA check type. Parameter cachecktype is missing", HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    /**
     * Imports a posted CRL. The CRL is either posted directly or as a ZIP file containing exactly one CRL file and its
     * assumed signing certificate.
     *
     * @param appContext Current user object
     * @param con        current database connection
     * @return Map with result data
     * @throws ErrorCodeException if parsing fails
     */
    private final Map<String, Object> importCrl(AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException
    {
        // check, if the user is allowed to import a CRL
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.TrustCenter.importCRL", appContext, con))
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to import a CRL.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        // Filled only after the import succeeds; any earlier exit throws instead.
        final Map<String, Object> response = new HashMap<>();
        final HttpRequest3 requestContext = getRequestContext();
        // get optional id of the trusted CA
        final String idStr = requestContext.getParameterText("trustedcaurl");
        // The parameter named trustedcaurl is parsed as a numeric CA ID; absent or blank gives
        // null, and non-numeric text throws NumberFormatException.
        final Long caId = (null == idStr || idStr.trim().isEmpty()) ? null : Long.valueOf(idStr);

        // executePost calls this only when the "crl" part is present, so crlFile is not null here.
        final HttpResponse crlFile = requestContext.getPart("crl");
        final String crlFn = crlFile.getFileName();
        final byte[] crlFileContent = crlFile.getContent();

        // Extract the expected certificate file and CRL file from the archive.
        byte[] crlBytes = null;
        X509CertImpl x509 = null;
        // Only a file name ending in ".zip" is unpacked; any other upload is taken as raw CRL
        // bytes, with x509 left null.
        if (PathUtils.endsWithAnySuffix(crlFn, ".zip"))
        {
            ZipArchiveReader zipArchive;
            try
            {
                zipArchive = new ZipArchiveReader(crlFileContent);
            }
            catch (Exception e)
            {
                throw new ErrorCodeException("The uploaded ZIP file supposed to contain a CRL and its signing certificate could not be read: " + e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
            }
            // Every entry must end in ".crl" or ".der", case-insensitively, and each kind may
            // appear only once. {a.crl, b.der} passes in either order; {a.crl, b.crl, c.der} fails
            // on the second CRL; a readme.txt fails at once.
            for (String crlZipFile : zipArchive)
            {
                if (crlZipFile.toLowerCase().endsWith(".crl"))
                {
                    if (crlBytes == null)
                    {
                        crlBytes = zipArchive.readEntry(crlZipFile);
                        Logger.logVerbose("The file " + crlZipFile
                                + " found in the uploaded ZIP file will be regarded as a CRL to import.");
                    }
                    else
                    {
                        throw new ErrorCodeException("The uploaded ZIP contains more than one CRL file. "
                                + "It must contain exactly one file ending with '.crl' and one file ending with '.der' where the former file contains "
                                + "the CRL while the latter contains its assumed signing certificate.", HttpURLConnection.HTTP_BAD_REQUEST);
                    }
                }
                else if (crlZipFile.toLowerCase().endsWith(".der"))
                {
                    if (x509 == null)
                    {
                        try
                        {
                            // The certificate is parsed right away, so a corrupt DER entry fails
                            // with 400 before any CRL is imported.
                            x509 = new X509CertImpl(zipArchive.readEntry(crlZipFile));
                        }
                        catch (Exception e)
                        {
                            throw new ErrorCodeException("The uploaded ZIP contains a corrupt certificate file: " + e.getMessage() + " "
                                    + " It must contain exactly one file ending with '.crl' and one file ending with '.der' where the former file contains "
                                    + "the CRL while the latter contains its assumed signing certificate.", HttpURLConnection.HTTP_BAD_REQUEST, e);
                        }
                        Logger.logVerbose("The file " + crlZipFile
                                + " found in the uploaded ZIP file will be regarded as a possible signing certificate of the CRL to import. "
                                + "Other trusted certificates already in the database will be considered too.");
                    }
                    else
                    {
                        throw new ErrorCodeException("The uploaded ZIP contains more than one certificate file. "
                                + "It must contain exactly one file ending with '.crl' and one file ending with '.der' where the former file contains "
                                + "the CRL while the latter contains its assumed signing certificate.", HttpURLConnection.HTTP_BAD_REQUEST);
                    }
                }
                else
                {
                    throw new ErrorCodeException("Found the unexpected file " + crlZipFile + " in the uploaded ZIP file."
                            + " It must contain exactly one file ending with '.crl' and one file ending with '.der' where the former file contains "
                            + "the CRL while the latter contains its assumed signing certificate.", HttpURLConnection.HTTP_BAD_REQUEST);
                }
            }
            zipArchive.close();
            // The loop only rejects duplicates and unknown names, so these checks enforce that
            // both a CRL and a certificate were found.
            if (crlBytes == null)
            {
                throw new ErrorCodeException("The uploaded ZIP file does not contain a CRL file. "
                        + "It must contain exactly one file ending with '.crl' and one file ending with '.der' where the former file contains "
                        + "the CRL while the latter contains its assumed signing certificate.", HttpURLConnection.HTTP_BAD_REQUEST);
            }
            if (x509 == null)
            {
                throw new ErrorCodeException("The uploaded ZIP file does not contain a certificate file. "
                        + "It must contain exactly one file ending with '.crl' and one file ending with '.der' where the former file contains "
                        + "the CRL while the latter contains its assumed signing certificate.", HttpURLConnection.HTTP_BAD_REQUEST);
            }
        }
        else
        {
            crlBytes = crlFileContent;
        }

        CrlService crlService = new CrlService(appContext, getAuthContext());

        try
        {
            // The x509 certificate is non-null only for ZIP uploads; caId may be null when no
            // trusted CA was given.
            crlService.importCrl(crlBytes, x509, false, caId, getSessionOrgId(), con);
        }
        catch (BoException e)
        {
            throw new ErrorCodeException("Cannot insert CRL into database: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
        }
        catch (ClassCastException e)
        {
            Logger.logError("Cannot insert CRL into database");
            throw new ErrorCodeException("CRL file could not be read. Wrong format? (" + e.getMessage() + ")", HttpURLConnection.HTTP_BAD_REQUEST, e);
        }

        // The counters are fixed values, not read from the import: one CRL imported, zero for
        // everything else, and an empty error list.
        response.put("numberOfCertsImported", 0L);
        response.put("numberOfCertsSkipped", 0L);
        response.put("numberOfOcspRespImported", 0L);
        response.put("numberOfOcspRespSkipped", 0L);
        response.put("numberOfCRLsImported", 1L);
        response.put("numberOfCRLsSkipped", 0L);
        response.put("numberOfCertsError", 0L);
        response.put("importErrMsg", new LinkedList<String>());

        return response;
    }

    /**
     * Import a CA certificate.
     *
     * @param caId       ID of the trust center to import to
     * @param appContext Current user object
     * @param con        DB connection
     * @throws ErrorCodeException
     */
    private final void importCaCert(Long caId, AppContext appContext, Connection con) throws ErrorCodeException
    {
        // check, if the user is allowed to import CA certificates
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.TrustCenter.importCACert", appContext, con))
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to import a CA certificate.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        // Reads the same "cacert" part whose presence sent the request here; its raw bytes become
        // the single certificate of the batch.
        final HttpResponse httpResponse = getRequestContext().getPart("cacert");
        final TrustedCACertsDao dao = new TrustedCACertsDao(appContext, getAuthContext());

        try
        {
            final TrustedCACerts trustedCACert = new TrustedCACerts();
            trustedCACert.setCertificate(httpResponse.getContent());
            trustedCACert.setCaId(caId);
            final List<Object> objects = new ArrayList<>();
            objects.add(trustedCACert);
            final CertificateBatch certificateBatch = new CertificateBatch();
            certificateBatch.setCertificates(objects);
            // The DAO's import result replaces the result map before the reload runs.
            setResultMap(dao.importCertificates(certificateBatch, getSessionOrgId(), con));

            // reload trust centers
            reloadTrustCenters();
        }
        catch (Exception e)
        {
            throw new ErrorCodeException("Cannot insert CA certificates into database: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
        }
    }

    /**
     * Delete one or more CA certificates.
     *
     * @param caId       ID of the trust center the certificate belongs to
     * @param certIds    one or more certificate IDs of certs to delete
     * @param appContext Current user object
     * @param con        DB connection
     * @throws ErrorCodeException
     */
    private final void deleteCaCerts(Long caId, Long[] certIds, AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException
    {
        // check, if the user is allowed to delete CA certificates
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.TrustCenter.deleteCACert", appContext, con))
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to delete a CA certificate.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        final TrustedCACertsDao dao = new TrustedCACertsDao(appContext, getAuthContext());

        // Deletes one certificate per ID and replaces the result map each time, so only the last
        // deletion's result remains. A failure stops the loop, and the reload below does not run.
        for (Long certId : certIds)
        {
            final TrustedCaDeleteRequest trustedCAToDeleteRequest = new TrustedCaDeleteRequest();
            // intValue keeps only the low 32 bits; an ID of 2147483648, for example, becomes
            // -2147483648.
            trustedCAToDeleteRequest.setId(certId.intValue());

            try
            {
                setResultMap(dao.deleteCertificate(trustedCAToDeleteRequest, con));
            }
            catch (BoException e)
            {
                throw new ErrorCodeException("Cannot delete trusted ca cert with ID '" + certId + "': " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }
        }

        // reload trust centers
        reloadTrustCenters();
    }

    /**
     * Imports a signed certificate stack that has been posted to this web service or is downloaded from the given URL.
     *
     * @param pCertStack    the posted certificate stack, or null
     * @param pCertStackUrl the URL to download the certificate stack from, or null
     * @param user          Current user object
     * @param con           DB connection
     * @return the current result map
     * @throws ErrorCodeException
     */
    private final Map<String, Object> importCertStack(final HttpResponse pCertStack, final String pCertStackUrl, final AppContext user, final Connection con) throws ErrorCodeException
    {
        // check, if the user is allowed to import a certstack
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter", user, con))
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to import a certificate from an url.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        final HttpResponse certStackPkcs7;
        // The URL and the posted stack are mutually exclusive; with a URL, the stack is downloaded
        // using the configured connection type, proxy and timeouts.
        if (null != pCertStackUrl)
        {
            if (null != pCertStack)
                throw new ErrorCodeException("Must not specify certificate stack and its URL at the same time.", HttpURLConnection.HTTP_INTERNAL_ERROR);
            Logger.logTrace("Loading certificate stack from '" + pCertStackUrl + "'.");
            try
            {
                certStackPkcs7 = HttpRequest.httpGet(pCertStackUrl, user.getConfig().isUseJdkUrlConnection(), user.getProxy(), user.getConnectTimeout(), user.getReadTimeout(), false);
            }
            catch (Exception e)
            {
                throw new ErrorCodeException("Cannot download certificate stack from URL '" + pCertStackUrl + "': " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }
        }
        else
        {
            certStackPkcs7 = pCertStack;
        }

        // Covers both a missing source and a source without content, e.g. a download that returned
        // no body.
        final byte[] certStackByte = null == certStackPkcs7 ? null : certStackPkcs7.getContent();
        if (null == certStackByte)
        {
            throw new ErrorCodeException("The certificate stack to import is null.", HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        final TrustCenterDetail trustCenterDetail = new TrustCenterDetail(user, getAuthContext());
        try
        {
            // Passes the response object itself; the extracted bytes above serve only the null
            // check.
            trustCenterDetail.importStack(certStackPkcs7, false, getSessionOrgId(), null, con);
        }
        catch (Exception e)
        {
            throw new ErrorCodeException("Could not import the certificate stack from URL '" + pCertStackUrl + "': " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
        }
        // The import result is not stored here, so the caller writes back whatever resultMap
        // already held.
        return resultMap;
    }

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedMethodsGetPostPut;
    }

    @Override
    public StringBuilder getTemplateBuilder()
    {
        // The details page expects the map from getTrustCenterDetails, and the list expects the
        // ID-keyed map from getTrustCenterList.
        if (isRedirectEnabled())
        {
            // show details
            return renderDetails();
        }
        else
        {
            return renderList();
        }
    }

    /**
     * Builds the list page header from the "trustcenter" template with the organization name and
     * paging info, then appends one filled item pattern per trust center and the list end pattern.
     */
    private final StringBuilder renderList()
    {
        // load pattern for html from file
        StringBuilder templateBuilder = buildListPage("trustcenter");

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%org%", orgName);
        addPagingInfo(placeholders, resultMap);

        StringUtils.fillPlaceholders(templateBuilder, placeholders);

        // get pattern for list item
        StringBuilder itemPattern = loadPattern("pattern/pattern_trustcenter_listitem.html");

        // order entries: customer CAs first, then the other CAs, each in alphabetical order of their names
        List<String> keys = new ArrayList<>(resultMap.keySet());
        // Every entry must hold a Boolean "customerca" and a String "name"; a missing value fails
        // on unboxing or in compareTo. For example, customer CAs "beta" and "alpha2" and the
        // non-customer "Alpha" sort as alpha2, beta, Alpha.
        Comparator<String> comparator = (k1, k2) -> {
            Map<String, Object> m1 = (Map<String, Object>) resultMap.get(k1);
            Map<String, Object> m2 = (Map<String, Object>) resultMap.get(k2);
            boolean z1 = (boolean) m1.get("customerca");
            boolean z2 = (boolean) m2.get("customerca");
            int retValue = 0;
            if (z1 && !z2)
            {
                // only z1 is a customer CA
                retValue = -1;
            }
            else if (!z1 && z2)
            {
                retValue = 1;
                // only z2 is a customer CA
            }
            else
            {
                // both of the same kind: compare names
                retValue = ((String) m1.get("name")).toLowerCase().compareTo(((String) m2.get("name")).toLowerCase());
            }
            return retValue;
        };
        Collections.sort(keys, comparator);

        for (String key : keys)
        {
            Map<String, Object> entry = (Map<String, Object>) resultMap.get(key);
            Map<String, String> placeholderValues = toStringMap(entry);

            // Only an Integer 1 counts as active; a Long 1 or Boolean true would leave the
            // checkbox unchecked.
            if (Integer.valueOf(1).equals(entry.get("active")))
            {
                placeholderValues.put("%tc-checked%", "checked");
            }
            else
            {
                placeholderValues.put("%tc-checked%", "");
            }
            // Fields of the entry's "status" sub-map become additional placeholders for the same
            // item.
            addPlaceholderFields(placeholderValues, (Map<String, ?>) entry.get("status"));

            // Each entry fills a fresh copy of the item pattern, because fillPlaceholders changes
            // the builder it is given.
            StringBuilder entryBuilder = new StringBuilder(itemPattern);
            StringUtils.fillPlaceholders(entryBuilder, placeholderValues);
            templateBuilder.append(entryBuilder);
        }

        templateBuilder.append(loadPattern("pattern/pattern_listview_end.html"));
        return templateBuilder;
    }

    private final StringBuilder renderDetails()
    {
        StringBuilder templateBuilder = loadPattern("pattern/pattern_trustcenter_details.html");

        Map<String, Object> rootProperties = resultMap;

        // Top-level fields of the details map become placeholders; the nested "cacheckconf" fields
        // are merged in when that map is present.
        Map<String, String> placeholders = toStringMap(rootProperties);

        Map<String, ?> cacheckconf = (Map<String, ?>) rootProperties.get("cacheckconf");
        if (cacheckconf != null)
        {
            this.addPlaceholderFields(placeholders, cacheckconf);
        }

        StringUtils.fillPlaceholders(templateBuilder, placeholders);

        // link to URLS
        Map<String, ?> urls = (Map<String, ?>) rootProperties.get("urls");
        // The URL and CA certificate lists are rendered separately and inserted afterwards at
        // %urlsitem% and %cacertsitem%.
        StringBuilder urlsList = renderItems(urls, "url", false);

        Map<String, ?> cacerts = (Map<String, ?>) rootProperties.get("cacerts");
        StringBuilder certsList = renderItems(cacerts, "cacerts", false);

        //define name of the placeholder (Optional)
        Map<String, String> placeholdersOptional = new HashMap<>();
        placeholdersOptional.put("%urlsitem%", urlsList.toString());
        placeholdersOptional.put("%cacertsitem%", certsList.toString());

        StringUtils.replacePlaceholders(templateBuilder, placeholdersOptional, false);

        return templateBuilder;

    }


    // reload the trust centers after a change, the list view is rendered anew
    private final void reloadTrustCenters() throws ErrorCodeException
    {
        // Hands renderList to the validator's reload as a callback; when called, it renders from
        // this instance's current resultMap and orgName.
        SecPkiSessionRegistry.getInstance().getSmartCardCertValidator().reload(this::renderList);
    }

}
