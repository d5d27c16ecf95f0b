/*
 * Manages certificate service manager records for the session's organization over REST. When
 * isRedirectEnabled() is true the request names one manager by the id read with getParamLong(0):
 * GET returns its details, POST updates it or its status, and PUT deletes it. Without that, GET
 * lists the org's managers and POST creates one. Each path checks its AccessChecker permission
 * first, then loads the stored record and rejects it if it belongs to another org. Create and
 * update both build a manager from request parameters, attach a sign unit, validate the type with
 * checkConnection and write through CertServiceMgrDao. getTemplateBuilder renders whatever
 * resultMap the GET path filled.
 */
package seltato;

import java.net.HttpURLConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.SoftSignUnit;

public class CertServiceMgrResource extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return methodsGetPostPut;
    }

    @Override
    protected void executeGet(AppContext context, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if (isRedirectEnabled()) {
            if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerDetails", (ProviderSupplier) context, connection))
                throw new ErrorCodeException(
                    "User '" + AccessChecker.getUserName() + "' is not allowed to get details of a certificate service manager.",
                    HttpURLConnection.HTTP_FORBIDDEN);

            // The org comparison runs after the record is loaded, so a manager id that exists
            // under another org gets a 403 rather than being shown.
            Long id                  = getParamLong(0);
            CertServiceMgrDao dao    = new CertServiceMgrDao( context, getAuthContext() );
            CertServiceMgr manager       = dao.getById(id, connection);
            // Check if the organization is correct.
            if ( !manager.getOrgId().equals( getSessionOrgId() ))
                throw new ErrorCodeException(
                    "User '" + AccessChecker.getUserName() + "' is not allowed to get details of a certificate service " +
                        "manager of another org.",
                    HttpURLConnection.HTTP_FORBIDDEN
                );

            resultMap                      = toResponseMap( manager );
            // Only a manager with a linked sign unit gets a nested "signunit" map, and that unit
            // is looked up scoped to the session org.
            if (manager.getSignUnitId() != null)
            {
                SecPkiSessionRegistry sessionRegistry  = SecPkiSessionRegistry.getInstance();
                SoftSignUnit          softSignUnit = sessionRegistry.getSignUnitDao().getSignUnit(manager.getSignUnitId(), getSessionOrgId());
                resultMap.put(
                    "signunit",
                    softSignUnitToMap(softSignUnit, false)
                );
            }
        }
        else
        {
            if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList", (ProviderSupplier) context, connection))
                throw new ErrorCodeException(
                    "User '" + AccessChecker.getUserName() + "' is not allowed to get a list of certificate service managers.",
                    HttpURLConnection.HTTP_FORBIDDEN
                );

            // Boolean.valueOf returns true only for "true" in any case, so a missing "activeonly"
            // parameter or any other value means false.
            Boolean activeOnly                = Boolean.valueOf(getParam("activeonly"));
            CertServiceMgrDao dao             = new CertServiceMgrDao( context, getAuthContext() );

            // Managers are keyed by their id as a string, so ids 3 and 10 become keys "3" and
            // "10"; getTemplateBuilder later sorts these keys.
            ArrayList<CertServiceMgr> managers = dao.listByOrg(getSessionOrgId(), activeOnly, connection);
            for (CertServiceMgr manager : managers)
                resultMap.put(
                    manager.getId().toString(),
                    toResponseMap(manager)
                );
        }
    }

    @Override
    protected void executePost(AppContext context, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if (isRedirectEnabled())
        {
            Long id = getParamLong(0);
            // equalsIgnoreCase makes "Status" and "STATUS" also select the status toggle.
            // Boolean.parseBoolean treats anything except "true" (for example "yes") as inactive.
            // Any other value of "update", or none at all, runs the full update.
            if("status".equalsIgnoreCase(getParam("update")))
            {
                boolean active = Boolean.parseBoolean(getParam("active"));
                updateStatus(id, active, context, connection);
            }
            else
                updateManager(id, context, connection);
        }
        else
        {
            // POST without an id always creates; no id parameter is read on this path.
            createManager(context, connection);
        }
    }

    @Override
    protected void executePut(AppContext context, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if (isRedirectEnabled())
        {
            if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.CertificateServiceManager.deleteCertificateServiceManager", (ProviderSupplier) context, connection))
                throw new ErrorCodeException(
                    "User '" + AccessChecker.getUserName() + "' is not allowed to delete a certificate service manager.",
                    HttpURLConnection.HTTP_FORBIDDEN);

            // Deletion is served through PUT and needs an id; a PUT without one fails with
            // wrongParameterCountError.
            Long               id      = getParamLong(0);
            CertServiceMgrDao  dao      = new CertServiceMgrDao( context, getAuthContext() );
            CertServiceMgr manager = dao.getById(id, connection);
            if ( !manager.getOrgId().equals( getSessionOrgId() ))
                throw new ErrorCodeException(
                    "User '" + AccessChecker.getUserName() + "' is not allowed to delete a certificate service " +
                        "manager of another org.",
                    HttpURLConnection.HTTP_FORBIDDEN
                );

            // The filter carries only the id, so the delete targets exactly that primary key.
            CertServiceMgr filter = new CertServiceMgr();
            filter.setId(id);
            long deletedRows = 0;
            try {
                deletedRows = dao.delete(filter, connection);
            } catch (Exception e) {
                throw createInternalError("Cannot delete certificate service manager: " + e.getMessage(), e);
            }
            // Any count other than exactly one is reported as an internal error. For example, 0
            // deleted rows gives "has deleted 0 rows in the database instead of 1".
            if (1L != deletedRows)
                throw internalError(
                    "The deletion of the certificate service manager with ID " + id + " has deleted "
                        + deletedRows + " rows in the database instead of 1.");
        }
        else
            throw wrongParameterCountError();
    }

    /**
     * Builds an unsaved manager for create and update. The org comes from the session, and the
     * type comes from the caller rather than the request. "url" and "certproductname" are
     * required, and an empty one fails with 400 before any random bytes are drawn. Both revocation
     * passwords are freshly generated on every call.
     */
    private final CertServiceMgr buildManagerFromRequest(
        int                 certSrvMgrTypeId,
        List<String>        updateList
    ) throws ErrorCodeException {
        CertServiceMgr manager = new CertServiceMgr();

        manager.setOrgId(    getSessionOrgId() );
        manager.setCertSrvMgrTypeId(    Long.valueOf(certSrvMgrTypeId) );

        String apiUrl = getParam("url");
        if (StringUtils.isNullOrEmpty(apiUrl))
            throw new ErrorCodeException(
                "No CSM API URL given.",
                HttpURLConnection.HTTP_BAD_REQUEST
            );
        manager.setUrl(apiUrl);
        String certProductName = getParam("certproductname");
        if (StringUtils.isNullOrEmpty(certProductName))
            throw new ErrorCodeException(
                "No certificate product name given.",
                HttpURLConnection.HTTP_BAD_REQUEST
            );
        manager.setCertProductName( certProductName );

        // Each password gets its own 8-byte draw from the shared generator, which is then
        // Base64-encoded by Base64Codec.
        BlumBlumShubRandom randomGen = AppContext.getRandom();
        byte randomBytes[] = new byte[8];
        randomGen.nextBytes(randomBytes);
        manager.setSubjRevocationPwd( Base64Codec.encode(randomBytes) );


        randomBytes = new byte[8];
        randomGen.nextBytes(randomBytes);
        manager.setThirdPartyRevocPwd( Base64Codec.encode(randomBytes) );

        return manager;
    }

    /**
     * Creation order: permission, fields from the request, sign unit, type check, insert,
     * activate. A failure at any step before the insert leaves nothing in the manager table. If
     * sign-unit creation from an uploaded file succeeds but a later step fails, that sign unit has
     * already been created.
     */
    private final Map<String, Object> createManager(AppContext context, Connection connection)
        throws ErrorCodeException, SQLException, StatusException {
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.CertificateServiceManager.createCertificateServiceManager", (ProviderSupplier) context, connection))
            throw new ErrorCodeException(
                "User '" + AccessChecker.getUserName() + "' is not allowed to create a certificate service manager.",
                HttpURLConnection.HTTP_FORBIDDEN);

        boolean         uploadTlsCert = false;
        boolean         selectSignUnit = false;
        List<String>    updateList    = null;

        // A missing or non-numeric "certservicemgrtypeid" makes Integer.parseInt throw
        // NumberFormatException, which this method does not turn into an ErrorCodeException.
        int             certSrvMgrTypeId = Integer.parseInt(getParam("certservicemgrtypeid"));
        CertServiceMgr  certServiceMgr   = buildManagerFromRequest(certSrvMgrTypeId, updateList);

        // The record is inserted as inactive and is switched on only at the end, after the insert
        // succeeds.
        certServiceMgr.setActive(Boolean.FALSE );

        uploadTlsCert = Boolean.parseBoolean(getParam("upload-tlscert"));
        selectSignUnit = Boolean.parseBoolean(getParam("select-signunit"));
        // At least one source for the authentication sign unit is required. If both flags are
        // true, "select-signunit" wins, because the upload branch runs only when it is false.
        if (!uploadTlsCert && !selectSignUnit)
            throw new ErrorCodeException(
                "No software token for CSM request authentication specified.",
                HttpURLConnection.HTTP_BAD_REQUEST
            );
        if (selectSignUnit)
        {
            String signUnitIdString = getParam("signunit");
            if (StringUtils.isNullOrEmpty(signUnitIdString))
                throw new ErrorCodeException(
                    "No signunit specified for CSM request authentication.",
                    HttpURLConnection.HTTP_BAD_REQUEST
                );
            // Only NumberFormatException is mapped to 400 here. For example, "12a" fails, while
            // "12" becomes 12L and is then checked against the session org.
            try {
                certServiceMgr.setSignUnitId(
                    Long.valueOf(
                        signUnitIdString
                    )
                );
            } catch(NumberFormatException exception) {
                throw new ErrorCodeException(
                    "Given signunit id specified for CSM request authentication is not a number: " + exception.getMessage(),
                    HttpURLConnection.HTTP_BAD_REQUEST,
                    exception
                );
            }
            checkSignUnitOrg(certServiceMgr.getSignUnitId());
        }
        else
        {
            // The upload path creates a new sign unit from the "tlscert_file" bytes and the
            // "tlscert_password" for the session org, then links its id to the manager.
            AccountService    dao         = getAccountService();
            HttpRequest3        httpReq     = getRequest();
            HttpResponse sigFile     = httpReq.getFile("tlscert_file");
            String          pwd         = httpReq.getParameter("tlscert_password");
            byte[]          fileData    = sigFile.getData();
            Long            orgId       = getSessionOrgId();

            try {
                SoftSignUnit softSignUnit = dao.createSignUnit(
                    null,
                    fileData,
                    null,
                    pwd,   // Signature File Password
                    null, null,
                    orgId, // Organization ID
                    null,
                    false,
                    null,
                    1,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    connection
                ).getResult();

                certServiceMgr.setSignUnitId( softSignUnit.getId() );
            }
            catch( Exception e )
            {
                // Any failure while creating the sign unit, whatever its type, is reported as 400
                // together with the uploaded file's name.
                throw new ErrorCodeException(
                    "A signunit for CSM request authentication could not be created using the given softkey '"
                        + sigFile.getFileName() + "': " + e.getMessage(),
                    HttpURLConnection.HTTP_BAD_REQUEST,
                    e
                );
            }
        }

        // Only the manager type is validated here; the record reaches the database only if its
        // type id passes.
        checkConnection(certServiceMgr, context, connection);

        CertServiceMgrDao dao = new CertServiceMgrDao(context, getAuthContext());
        try {
            dao.insert(certServiceMgr, connection);
        } catch (BoException e) {
            throw createInternalError(
                "Could not save certificate service manager in the database: " + e.getMessage(), e);
        }

        // Activation reads the id the manager holds after insert, so it must run after the insert.
        setActive(certServiceMgr.getId(), true, context, connection);
        return toDataMap(certServiceMgr);
    }

    private final Map<String, Object> updateManager(Long id, AppContext context, Connection connection)
                                                                            throws ErrorCodeException, SQLException, StatusException
    {
        if (!AccessChecker.isAllowed(
                "welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager",
                (ProviderSupplier) context,
                connection
            )
        )
            throw new ErrorCodeException(
                "User '" + AccessChecker.getUserName() + "' is not allowed to update the certificate service manager.",
                HttpURLConnection.HTTP_FORBIDDEN);

        // A null id gives a 400 before any database access.
        if (id == null)
            throw new ErrorCodeException(
                "Cannot update the certificate service manager, because the csmId is null.",
                HttpURLConnection.HTTP_BAD_REQUEST
            );

        CertServiceMgrDao dao = new CertServiceMgrDao(context, getAuthContext());
        CertServiceMgr oldManager = dao.getById(id, connection);
        if ( !oldManager.getOrgId().equals( getSessionOrgId() ))
            throw new ErrorCodeException(
                "User '" + AccessChecker.getUserName() + "' is not allowed to update the certificate service " +
                    "manager of another org.",
                HttpURLConnection.HTTP_FORBIDDEN
            );

        // The type is taken from the stored record, so an update can never change a manager's
        // type.
        int             certSrvMgrTypeId    = oldManager.getCertSrvMgrTypeId().intValue();
        List<String>    updateList          = new ArrayList();
        CertServiceMgr  updateManager       = buildManagerFromRequest(certSrvMgrTypeId, updateList);
        if (!updateList.isEmpty())
            updateManager.setUpdateFields(updateList.toArray(new String[0]));

        // Unlike create, an update has no upload option: a numeric sign unit id is required, and
        // it is checked with the same org rule.
        String signUnitIdString = getParam("signunit");
        if (StringUtils.isNullOrEmpty(signUnitIdString))
            throw new ErrorCodeException(
                "No signunit specified for CSM request authentication.",
                HttpURLConnection.HTTP_BAD_REQUEST
            );
        try {
            updateManager.setSignUnitId(
                Long.valueOf(
                    signUnitIdString
                )
            );
        } catch(NumberFormatException exception) {
            throw new ErrorCodeException(
                "Given signunit id specified for CSM request authentication is not a number: " + exception.getMessage(),
                HttpURLConnection.HTTP_BAD_REQUEST,
                exception
            );
        }

        checkSignUnitOrg(updateManager.getSignUnitId());

        // Create the merged manager with fields that won't be updated.
        CertServiceMgr mergedManager = new CertServiceMgr();
        BusinessLogic.copyFields(oldManager,    mergedManager, true);
        // updateManager is copied last, so wherever copyFields writes a field both times, the
        // request's value is the one checkConnection sees.
        BusinessLogic.copyFields(updateManager, mergedManager, true);

        // Check the connection.
        checkConnection(mergedManager, context, connection);

        // The database write applies updateManager's fields against a filter that holds only the
        // id; mergedManager is used for validation only.
        CertServiceMgr update = new CertServiceMgr();
        update.setId(id);
        try {
            long rowsUpdated = dao.update(updateManager, update, connection);
            // A count above one raises a 500. BoException from the DAO is converted to an internal
            // error as well.
            if (rowsUpdated > 1)
                throw new ErrorCodeException(
                    "Updated " + rowsUpdated + " entries in table for certificate service manager instead of 1.",
                    HttpURLConnection.HTTP_INTERNAL_ERROR);
        } catch (BoException e) {
            throw  createInternalError(
                "Cannot update certificate service manager with ID '" + id + "': " + e.getMessage(),
                e
            );
        }
        return toDataMap(oldManager);
    }

    /**
     * Status changes reuse the update permission and the same org check before delegating to
     * setActive.
     */
    protected void updateStatus(Long id, boolean active, AppContext context, Connection connection) throws ErrorCodeException, SQLException, StatusException {
        if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager", (ProviderSupplier) context, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update the status of a certificate service manager.", HttpURLConnection.HTTP_FORBIDDEN);

        CertServiceMgrDao dao = new CertServiceMgrDao(context, getAuthContext());
        CertServiceMgr manager = dao.getById(id, connection);
        if ( !manager.getOrgId().equals( getSessionOrgId() ))
            throw new ErrorCodeException(
                "User '" + AccessChecker.getUserName() + "' is not allowed to update the status of a certificate service " +
                    "manager of another org.",
                HttpURLConnection.HTTP_FORBIDDEN
            );

        setActive(id, active, context, connection);
    }

    /**
     * Writes only the active flag, filtered by primary key. It does no permission or org check
     * itself: updateStatus checks first, and createManager calls it for the record it just
     * inserted.
     */
    protected void setActive(Long pk, boolean active, AppContext context, Connection connection) throws ErrorCodeException, SQLException, StatusException {
        CertServiceMgrDao dao = new CertServiceMgrDao(context, getAuthContext());
        try
        {
            CertServiceMgr updateObject = new CertServiceMgr();
            updateObject.setActive(Boolean.valueOf(active));
            CertServiceMgr certSrvMgr = new CertServiceMgr();
            certSrvMgr.setId(pk);
            dao.update(updateObject, certSrvMgr, connection);
        }
        catch (BoException e)
        {
            throw createInternalError(
                "Could not deactivate or activate the certificate service managers with id '"
                    + pk + "': " + e.getMessage(),
                e
            );
        }
    }

    /**
     * The type check is the whole of this method's work. A null manager gives 400, type ids 1 and
     * 2 pass, and any other id gives 501 (Not Implemented).
     */
    protected static void checkConnection(CertServiceMgr certServiceMgr, AppContext context, Connection connection) throws ErrorCodeException {
        if (certServiceMgr == null)
            throw new ErrorCodeException("Cannot check connection to certificate service manager. certServiceMgr is null.",
                    HttpURLConnection.HTTP_BAD_REQUEST);

        switch (certServiceMgr.getCertSrvMgrTypeId().intValue())
        {
            case 1:
            case 2:
                break;
            default:
                throw new ErrorCodeException("Cannot check connection to certificate service manager "
                        + "because an unknown certificate service manager type is configured.",
                        501);
        }
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        StringBuilder template;
        // The details page fills one template from the single manager's map. The list page needs
        // resultMap to be keyed by id, as executeGet builds it.
        if (isRedirectEnabled())
        {
            template = loadTemplate("pattern/pattern_certificate_service_manager_details.html");
            StringUtils.fillTemplate(template, toStringMap(resultMap));
        }
        else
        {
            template = loadTemplate("pattern/pattern_certificate_service_manager_list.html");
            StringBuilder tilesString = new StringBuilder();
            if (!resultMap.isEmpty())
            {
                List<String>      keys      = getSortedKeys(resultMap, null);
                StringBuilder tileTemplate = loadTemplate("pattern/pattern_certificate_service_manager_tile.html");
                for (String key : keys)
                {
                    Map<String,String>  valueMap = toStringMap((Map) resultMap.get(key));
                    // Each tile is a fresh copy of tileTemplate, so filling one tile leaves the
                    // template unchanged for the next key.
                    StringBuilder       tile     = new StringBuilder(tileTemplate);
                    StringUtils.fillTemplate(tile, valueMap);
                    tilesString.append(tile);
                }
            }

            // With no managers, tilesString is empty, so the list token is replaced with an empty
            // string.
            Map<String,String>  replacements = new HashMap<>();
            replacements.put("%cert-service-mgr-list%",  tilesString.toString());
            StringUtils.replaceTokens(template, replacements, false);
        }

        return template;
    }

    /**
     * Type ids 1 and 2 share one icon class. Any other type gets an empty string, which
     * toResponseMap stores under "csm-icon".
     */
    public  static String iconForType(int type)
    {
        switch (type)
        {
            case 1:
            case 2:
                return "csm-dtrust";
        }
        return "";
    }


    /**
     * Rejects a sign unit that is not found for the session org.
     */
    private void checkSignUnitOrg(Long signUnitId) throws ErrorCodeException, SQLException, StatusException
    {
        // Every ErrorCodeException from the lookup becomes a 403, so an id that exists in no org
        // is also reported as belonging to another org. Other exception types pass through
        // unchanged.
        SoftSignUnitService signUnits = SecPkiSessionRegistry.getInstance().getSignUnitDao();
        try {
            signUnits.getSignUnit(signUnitId, getSessionOrgId());
        } catch (ErrorCodeException exception) {
            throw new ErrorCodeException(
                "User '" + AccessChecker.getUserName() + "' is not allowed to use a signunit of another org.",
                HttpURLConnection.HTTP_FORBIDDEN,
                exception
            );
        }
    }

    /**
     * Shared by the details and list paths, so both show the same active flag, type name and icon
     * fields. A manager with a null type id would fail at intValue().
     */
    private final Map<String, Object> toResponseMap(CertServiceMgr manager)
    {
        Map<String, Object> result = toDataMap(manager);
        setActiveFlag(manager.getActive(), result);
        Long typeId = manager.getCertSrvMgrTypeId();
        result.put("csm-type", CertSrvMgrTypeDao.typeName(typeId));
        result.put("csm-icon", iconForType(typeId.intValue()));
        return result;
    }

}
