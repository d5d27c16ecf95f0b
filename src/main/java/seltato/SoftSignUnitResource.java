/*
 * Lists the SoftSign units available to the caller's organisation. It combines remote signature
 * providers, when the configuration enables them, with local units found by example. Only fetch
 * without path parameters is served, while update and delete are refused. The flags sealonly and
 * activeonly come from request parameters and are false when absent.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Resource handler for SoftSign units.
 */
public class SoftSignUnitResource extends RestResourceBase
{
    @Override
    protected Set<Integer> getSupportedIds()
    {
        return softSignUnitIds;
    }

    @Override
    protected void fetch(AppContext appCtx, Connection conn) throws SQLException, StatusException, ErrorCodeException

    {
        // Any path parameter is rejected, because the filters come only from request parameters.
        if (getParamCount() == 0)
        {
            boolean sealOnly = Boolean.parseBoolean(getParameter("sealonly"));
            boolean activeOnly = Boolean.parseBoolean(getParameter("activeonly"));

            resultMap = listSoftSignUnits(sealOnly, activeOnly, appCtx, conn);
        }
        else
        {
            throw wrongParameterCountError();
        }

    }

    @Override
    protected void update(AppContext appCtx, Connection conn) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    @Override
    protected void delete(AppContext appCtx, Connection conn) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    /**
     * Lists local and remote SoftSign units.
     *
     * @param sealOnly return only seal units
     * @param activeOnly return only active units
     * @param appCtx application context
     * @param conn database connection
     * @return map containing the SoftSign units
     * @throws SQLException SQL error
     * @throws StatusException status error
     * @throws ErrorCodeException error code error
     */
    private final Map<String, Object> listSoftSignUnits(boolean sealOnly, boolean activeOnly, AppContext appCtx,
            Connection conn) throws SQLException, StatusException, ErrorCodeException
    {
        // check permission
        if (!accessChecker.authenticate(RestPermissions.sealSignConfigMethods, appCtx, conn))
        {
            throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                             + "' is not allowed to get list of accessible soft sign units "
                                             + "or remove siognature provider.", 403);
        }

        Map<String, Object> resultMap = new HashMap<String, Object>();

        // list remote SoftSign units if enabled
        if (appCtx.getConfig().isRemoteSigProvEnabled())
        {
            // Remote providers are listed for this one provider type, filtered by activeonly and
            // the session organisation; sealonly is not passed to this listing.
            int sigProvType = 17;

            for (RemoteSigProv sigProv : SecPkiSessionRegistry.getInstance().getRemoteSigProvService().listProvsForType(sigProvType,
                    activeOnly, getSessionOrgId()))
            {
                // Keys carry a remote- or local- prefix, so ids from the two sources cannot
                // overwrite each other in one map. Example: provider 7 and local unit 7 become
                // remote-7 and local-7.
                resultMap.put("remote-" + sigProv.getId(), remoteSigProvToMap(sigProv, appCtx));
            }
        }

        // list local SoftSign units
        SoftSignUnitManager softSignUnitManager = new SoftSignUnitManager(appCtx, getAuthContext());
        // The example object serves as a search template: the org id is always set, and each flag
        // is set to TRUE only when requested and otherwise left unset.
        SoftSignUnit exampleSoftSignUnit = new SoftSignUnit();
        exampleSoftSignUnit.setOrgId(getSessionOrgId());

        if (sealOnly)
        {
            exampleSoftSignUnit.setSealOnly(Boolean.TRUE);
        }

        if (activeOnly)
        {
            exampleSoftSignUnit.setActive(Boolean.TRUE);
        }

        for (SoftSignUnit softSignUnit : softSignUnitManager.findUnits(exampleSoftSignUnit, conn))
        {
            resultMap.put("local-" + softSignUnit.getId(), softSignUnitToMap(softSignUnit, true));
        }

        return resultMap;
    }
}
