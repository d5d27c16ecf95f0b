/*
 * Reads and updates a tenant's inherited organization configuration through the org-inherit
 * service of SecPkiSessionRegistry. The tenant comes from resolveTenantId: the session's
 * organization when redirect is off, otherwise the single path parameter. A GET returns the
 * tenant's inherit config as a map. A POST groups the posted key-value pairs by config name and
 * saves all groups in one update call. PUT is refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TenantConfigResource extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return getAndPostMethods;
    }

    @Override
    protected void executeGet(AppContext context, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        if( !AccessChecker.hasPermission("welroren.secsignid.rest.v1.TenantConfiguration.getTenantConfiguration", (RequestContext) context, conn) ) {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of the org inheriting config.", 403);
        } else {
            Long tenantId = resolveTenantId();
            this.resultMap = TransferObject.toMap(SecPkiSessionRegistry.getInstance().getOrgInheritService().getInheritConfigInfo(tenantId));
        }
    }

    @Override
    protected void executePost(AppContext context, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        if( !AccessChecker.hasPermission("welroren.secsignid.rest.v1.TenantConfiguration.updateTenantConfiguration", (RequestContext) context, conn) ) {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update the org inheriting config.", 403);
        } else if( this.getParamCount() != 1 ) {
            throw wrongParameterCountError();
        } else {
            saveConfiguration(resolveTenantId(), getPostedValues(), context, conn);
        }
    }

    @Override
    protected void executePut(AppContext context, Connection conn) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    /**
     * Runs a further permission check before saving. Keys must have the form name.value or
     * name.group.value, with a name known to ConfigName; otherwise the request fails with 400.
     */
    private final void saveConfiguration(Long tenantId, Map<String,Object> values, AppContext context, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        if( !AccessChecker.hasPermission("welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration", (RequestContext) context, conn) ) {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a organization theme configuration.", 403);
        } else {
            Map<String, Map<String, Object>> configMap = new HashMap<>();

            for( Map.Entry<String, Object> entry : values.entrySet() ) {
                String fullyQualifiedName = entry.getKey();
                // Example with a valid config name theme: theme.color becomes value color in group
                // theme, and theme.dark.color becomes value color in group theme.dark. A key with
                // no dot is rejected with 400, and a key with four or more parts is passed over
                // without error.
                String[] parts = StringUtils.split(fullyQualifiedName, '.');
                if( parts != null && parts.length >= 2 ) {
                    String configName = parts[0];
                    // Only the first part is checked, so the middle part of a three-part key can
                    // be any text.
                    if( !ConfigName.containsName(configName) ) {
                        throw new ErrorCodeException("No valid config name specified: " + configName, 400);
                    } else {
                        Map<String, Map<String, Object>> configValueMap = configMap;
                        if( parts.length == 2 ) {
                            String valueName = parts[1];
                            // computeIfAbsent creates each group map on first use, so values that
                            // share a group end up in one map.
                            configValueMap.computeIfAbsent(configName, (name) -> {
                                return new HashMap<>();
                            }).put(valueName, entry.getValue());
                        } else if( parts.length == 3 ) {
                            String valueName = parts[2];
                            configValueMap.computeIfAbsent(configName + "." + parts[1], (name) -> {
                                return new HashMap<>();
                            }).put(valueName, entry.getValue());
                        }
                    }
                } else {
                    throw new ErrorCodeException("Could not parse config name with value name: " + fullyQualifiedName, 400);
                }
            }

            // Each group becomes one TenantInheritedConfigTO for this tenant. With no posted
            // values, an empty list is passed to updateTenantConfigs.
            List<TenantInheritedConfigTO> configEntities = configMap.entrySet().stream().map( (mapEntry) -> {
                return TenantInheritedConfigTO.fromMap(tenantId, mapEntry.getKey(), mapEntry.getValue());
            }).collect(Collectors.toList());

            SecPkiSessionRegistry.getInstance().getOrgInheritService().updateTenantConfigs(tenantId, configEntities);
        }
    }

    private final Long resolveTenantId() throws ErrorCodeException {
        if( !isRedirectEnabled() ) {
            return getSessionOrgId();
        } else if( getParamCount() == 1 ) {
            return getParamLong(0);
        } else {
            throw wrongParameterCountError();
        }
    }
}
