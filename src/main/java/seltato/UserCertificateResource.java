package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.UserCertificate;

/**
 * Read-only resource: GET with exactly one certificate id. POST and PUT are rejected.
 */
public class UserCertificateResource extends RestRequestHandler
{

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedMethodsGet;
    }

    @Override
    protected void executeGet(AppContext userContext, Connection con)
            throws SQLException, StatusException, ErrorCodeException
    {
        int paramCount = getParamCount();

        // get a single certificate
        if (paramCount == 1)
        {
            Long certId = getParamLong(0);
            resultMap = getUserCertificate(certId, userContext, con);
        }
        else
        {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executePost(AppContext userContext, Connection con)
            throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(AppContext userContext, Connection con)
            throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }


    /**
     * get data of a user certificate
     *
     * @param certId      ID of the certificate to access
     * @param userContext current user object
     * @param con         Database connection
     * @return Map with certificate data
     * @throws SQLException       if database communication fails
     * @throws StatusException    if database communication fails
     * @throws ErrorCodeException in case of wrong parameters
     */
    private final Map<String, Object> getUserCertificate(Long certId, AppContext userContext, Connection con)
            throws SQLException, StatusException, ErrorCodeException
    {
        Long orgId = getSessionOrgId();
        UserCertificateManager userCertMapper = new UserCertificateManager(userContext, getAuthContext());
        UserCertificate[] certificates = userCertMapper.findUserCertificates(certId, orgId, con);
        // The lookup is limited to the session's organization. No match, or more than one, is
        // reported as not found.
        if (certificates != null && certificates.length == 1)
        {
            return userCertificateToMap(certificates[0], false, con);
        }
        else
        {
            throw itemNotFoundError("UserCertificate", (Object) certId);
        }
    }
}
