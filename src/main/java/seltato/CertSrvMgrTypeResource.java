/*
 * Lists every certificate service manager type as a map keyed by the type's name, served only over
 * GET without a path parameter. Types 1 and 2 get a fixed CMP URL and product name added. Other
 * ids are only logged, and are still listed without those two keys. Every entry also gets the type
 * name and the icon class shared with CertServiceMgrResource.
 */
package seltato;

import java.net.HttpURLConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.CertSrvMgrType;

public class CertSrvMgrTypeResource extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return methodsGet;
    }

    @Override
    protected void executeGet(AppContext context, Connection connection) throws SQLException, ErrorCodeException {
        // The list has no per-type detail view, so a request naming one type fails before the
        // permission check.
        if (isRedirectEnabled())
            throw wrongParameterCountError();

        // This reuses the manager-list permission rather than a separate one for types.
        if (!AccessChecker.isAllowed(
                "welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList",
                (ProviderSupplier) context, connection)
        )
            throw new ErrorCodeException(
                "User '" + AccessChecker.getUserName() + "' is not allowed to get a list of certificate service manager type.",
                HttpURLConnection.HTTP_FORBIDDEN
            );

        CertSrvMgrTypeDao dao   = new CertSrvMgrTypeDao( context, getAuthContext());
        for (CertSrvMgrType type : dao.listAll(connection))
        {
            Map<String, Object>    map     = toDataMap(type);
            int                    typeId  = type.getId().intValue();

            // Only ids 1 and 2 get "cmp_url" and "csm_product_name". A type with id 3 is logged as
            // a warning and is listed without those keys.
            switch (typeId)
            {
                case 1:
                {
                    map.put("cmp_url", "https://csm.d-trust.net/httpcmp/request");
                    map.put(
                        "csm_product_name",
                        "ADVANCED_ENTERPRISE_SIG_ID_1"
                    );
                    break;
                }
                case 2:
                {
                    map.put("cmp_url", "https://csm-ref.d-trust.net/httpcmp/request");
                    map.put(
                        "csm_product_name",
                        "TEST_ADVANCED_ENTERPRISE_SIG_ID"
                    );
                    break;
                }
                default:
                    Logger.logWarning(
                        "Attributes of unknown certificate status manager type "
                            + typeId + " queried."
                    );
                    break;
            }
            map.put("csm-type", CertSrvMgrTypeDao.typeName(type.getId()) );
            map.put("csm-icon", CertServiceMgrResource.iconForType(typeId));
            // Entries are keyed by type name, so two types with the same name leave only the later
            // one in resultMap.
            resultMap.put(type.getName(), map);
        }
    }

    @Override
    protected void executePost(AppContext context, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(AppContext context, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }
}
