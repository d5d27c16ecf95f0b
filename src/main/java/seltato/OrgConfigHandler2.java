/*
 * Handles a REST resource for an organization's configuration: GET returns it as a data map, POST
 * parses and saves it, and PUT is rejected. With no path parameter the session's organization is
 * used. With one parameter the numeric id names the organization, and checkFirstOrgUser runs
 * first. Both paths pass an allowed-group check before touching data, and an update ends by saving
 * through OrgConfigDao and then refreshing the organization object.
 */
package seltato;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.bo.OrgConfig;

public class OrgConfigHandler2 extends RestRequestHandler
{

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return GET_POST_METHODS;
    }

    @Override
    protected void executeGet(AppContext ctx, Connection onlineConnection) throws ErrorCodeException
    {
        // Parameter count picks the target: one means an explicit organization id, zero means the
        // caller's own organization, and anything else is an error.
        if (getParamCount() == 1)
        {
            checkFirstOrgUser(ctx, onlineConnection);
            resultMap = fetchConfig(getParamLong(0), ctx, onlineConnection);
        }
        else if (getParamCount() == 0)
        {
            resultMap = fetchConfig(getSessionOrgId(), ctx, onlineConnection);
        }
        else
        {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executePost(AppContext ctx, Connection onlineConnection) throws SQLException, StatusException, ErrorCodeException
    {
        if (getParamCount() == 1)
        {
            checkFirstOrgUser(ctx, onlineConnection);
            updateConfig(getParamLong(0), getRequestData(), ctx, onlineConnection);
        }
        else if (getParamCount() == 0)
        {
            updateConfig(getSessionOrgId(), getRequestData(), ctx, onlineConnection);
        }
        else
        {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executePut(AppContext ctx, Connection onlineConnection) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    private final Map<String, Object> fetchConfig(Long orgId, AppContext ctx, Connection onlineConnection) throws ErrorCodeException
    {
        if (!AccessChecker.checkAllowedGroup("welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration", ctx, onlineConnection))
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a organization theme configuration.", 403);

        return toDataMap(ctx.getOrganization(orgId).loadConfig(onlineConnection));
    }

    private final void updateConfig(Long orgId, Map<String, Object> data, AppContext ctx, Connection onlineConnection) throws ErrorCodeException, SQLException, StatusException
    {
        if (!AccessChecker.checkAllowedGroup("welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration", ctx, onlineConnection))
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update a organization theme configuration.", 403);

        // Changing an organization other than the session's one requires the first-org-user check.
        if (!SoapRequestUtils.equalsNullSafe(orgId, getSessionOrgId()))
            checkFirstOrgUser(ctx, onlineConnection);

        // An absent "baseurl" key is accepted, but a key that is present with a null or empty
        // value is rejected with status 400.
        if (data.containsKey("baseurl") && StringUtils.isNullOrEmpty(MapValues.getString(data, "baseurl")))
            throw new ErrorCodeException("The base url cannot be empty or null.", 400);

        final OrgConfig config;
        try
        {
            config = OrgConfigDao.fromMap(data);
        }
        catch (AnnotationFieldException e)
        {
            // Mapping failures become parse errors that name the offending field.
            throw createParseError(e.getFieldName(), e);
        }

        final OrgConfigDao helper = new OrgConfigDao(ctx, getDaoContext());

        // Whatever id the parsed config carries, the saved id is the one taken from the path or
        // the session.
        config.setOrgId(orgId);
        try
        {
            helper.saveOrgConfig(config, onlineConnection);
        }
        catch (MalformedURLException | BoException e)
        {
            throw createInternalError("Cannot update org config", e);
        }

        // After the save succeeds, the organization object from the context reloads its
        // configuration over the same connection.
        final OrgTheme org = ctx.getOrganization(orgId);
        org.refreshConfig(onlineConnection);
    }
}
