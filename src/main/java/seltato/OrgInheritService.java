/*
 * Request-scoped operations on user groups and on inherited configuration across an org and its
 * tenants. The group filters share one visibility rule: a group must belong to the given org, and
 * in a tenant a caller who is not a system administrator does not see groups with reserved names.
 * copyInheritedConfigs and updateTenantConfigs write inheritance rows for a tenant through the
 * DAOs on the injected connection, the latter clearing the tenant's caches afterwards.
 * getInheritConfigInfo reads the effective set, falling back to the parent org's rows.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.bo.OrgInheritAction;
import welroren.bo.OrgInheritConfig;
import welroren.user.bo.Group;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class OrgInheritService {

    @Injectable
    private AppContext orgRepo;
    @Injectable
    private Connection connection;
    
    @Injectable
    private AbstractServerSession userGroupBo;

    /**
     * Clears session caches for the org itself and, when it is not a tenant, for each of its child
     * orgs, as listed by OrgTenantUtils.getOrgAndTenantIds.
     */
    public static void clearCachesForOrg(@NotNull Long orgId) {
        List<Long> orgIds = OrgTenantUtils.getOrgAndTenantIds(orgId);
        orgIds.forEach(CacheManager.getInstance()::clearSessionCaches);
    }

    /**
     * A null group is invisible rather than an error, but a group of another org throws
     * IllegalArgumentException, so callers must pass only groups already scoped to orgId.
     */
    private final boolean isGroupVisible(Group group, @NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot check if usergroup is visible in tenant. OrgId is null.");

        if (group == null) {
            return false;
        }

        if (!Objects.equals(orgId, group.getOrgId())) {
            throw new IllegalArgumentException("The usergroup belongs to a different org.");
        }

        // The reserved-name check applies only when the group's org is a tenant and the session is
        // not a system administrator; in a top-level org every group of that org is visible.
        if (OrgDao.isTenant(group.getOrgId(), connection) && !userGroupBo.isSysAdmin(orgRepo, connection)) {
            if (!OrgTenantUtils.isAllowedName(group.getName())) {
                return false;
            }
        }

        return true;
    }

    @Nullable
    public <G extends Group> G filterVisibleGroup(G group, @NotNull Long orgId) {
        if (isGroupVisible(group, orgId)) {
            return group;
        }
        return null;
    }

    /**
     * An empty input list is returned as the same instance; otherwise a new list holds the visible
     * groups in input order, and a single group from another org makes the whole call throw.
     */
    @NotNull
    public <G extends Group> List<G> filterVisibleGroups(@NotNull List<G> groups, @NotNull Long orgId) {
        if (groups.isEmpty()) {
            return groups;
        }
        return groups.stream().filter(group -> isGroupVisible(group, orgId)).collect(Collectors.toList());
    }

    /**
     * The groups of the given org; groups of other orgs are left out.
     */
    @NotNull
    public <G extends Group> List<G> filterByOrg(@NotNull List<G> groups, @NotNull Long orgId) {
        // Unlike filterVisibleGroups, a group of another org is dropped here instead of causing an
        // IllegalArgumentException.
        return groups.stream().filter(group -> group != null && Objects.equals(orgId, group.getOrgId())).collect(Collectors.toList());
    }

    @NotNull
    public <G extends Group> List<G> filterOutReservedGroups(@NotNull List<G> groups, @NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot filter invisible usergroups. OrgId is null.");

        // An empty list comes back as the same instance, not a copy.
        if (groups.isEmpty()) {
            return groups;
        }

        return groups.stream().filter(group -> !OrgTenantUtils.isAllowedName(group.getName())).collect(Collectors.toList());
    }

    public List<Long> getGenericGroupIds(@NotNull Long userId, @NotNull Long orgId) throws StatusException {
        Objects.requireNonNull(userId, "Cannot get list of generic usergroup ids for user. Userid is null.");
        Objects.requireNonNull(orgId, "Cannot get list of generic usergroup ids for user. OrgId is null.");

        return UserGroupResolver.forSession(this.userGroupBo, orgId).selectAll().listUserGroupIds(userId, connection, false);
    }

    /**
     * Only a top-level org can be copied to one of its own tenants; every other combination throws
     * ErrorCodeException before anything is written.
     */
    public void copyInheritedConfigs(@NotNull Long orgId, @NotNull Long tenantId) throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(orgId, "Cannot copy config for inheriting configs. OrgId is null.");
        Objects.requireNonNull(tenantId, "Cannot copy config for inheriting configs. TenantId is null.");

        Org org = InheritableConfigManager.getOrg(orgId, connection);
        if (org.getParentOrgId() != null) {
            throw new ErrorCodeException("Cannot copy the configs from the org to the tenant. The org is a tenant itself.");
        }

        Org tenant = InheritableConfigManager.getTenant(tenantId, connection);
        if (tenant.getParentOrgId() == null) {
            throw new ErrorCodeException("Cannot copy the configs from the org to the tenant. The tenant is not a tenant.");
        }

        if (!Objects.equals(tenant.getParentOrgId(), org.getId())) {
            throw new ErrorCodeException("Cannot copy the configs from the org to the tenant. The tenant '" + tenant.getId() +
                    "' is not a tenant of the org '" + org.getId() + "'.");
        }

        OrgInheritConfigDao OrgInheritConfigDao = BusinessLogicRegistry.getInstance(OrgInheritConfigDao.class);
        // Each loaded row is retargeted to the tenant by changing its org id before saving, so the
        // tenant receives copies of the org's configs and then of its actions; a BoException stops
        // the loop as a StatusException, and rows saved before it are not undone here.
        for (OrgInheritConfig ic : OrgInheritConfigDao.loadInheritedConfigs(orgId, connection)) {
            ic.setOrgId(tenantId);
            try {
                OrgInheritConfigDao.saveInheritedConfig(ic, connection);
            } catch (BoException e) {
                throw new StatusException(e.getMessage(), e);
            }
        }

        OrgInheritActionDao OrgInheritActionDao = BusinessLogicRegistry.getInstance(OrgInheritActionDao.class);
        for (OrgInheritAction ia : OrgInheritActionDao.loadInheritedOrgActions(orgId, connection)) {
            ia.setOrgId(tenantId);
            try {
                OrgInheritActionDao.saveInheritedAction(ia, connection);
            } catch (BoException e) {
                throw new StatusException(e.getMessage(), e);
            }
        }
    }

    public OrgInheritedConfigTO getInheritConfigInfo(@NotNull Long orgId) throws SQLException {
        Org org = InheritableConfigManager.getOrg(orgId, connection);
        Set<OrgInheritConfig> configurations = getInheritedConfigs(org);
        return OrgInheritedConfigTO.create(org.getId(), org.getParentOrgId(), configurations);
    }

    /**
     * Resolution order: the org's own inherit rows, else its parent's rows, each united with the
     * manager's locally held configs for the org. Example: a tenant with no rows whose parent has
     * rows A and B gets A and B relabelled with the tenant's id, united with its local set.
     */
    @NotNull
    private final Set<OrgInheritConfig> getInheritedConfigs(@NotNull Org org) throws SQLException {
        Set<OrgInheritConfig> localInheritedConfigs = InheritableConfigManager.getConfigsForOrg(org.getId());
        Set<OrgInheritConfig> configs = findInheritConfigs(org.getId());

        if (!configs.isEmpty()) {
            return CollectionUtils.union(configs, localInheritedConfigs);
        }

        if (org.getParentOrgId() != null) {
            configs = findInheritConfigs(org.getParentOrgId());
        }

        if (!configs.isEmpty()) {
            // The parent's rows are relabelled in memory only, so that the returned set reads as
            // the tenant's; nothing is saved.
            configs.forEach(config -> config.setOrgId(org.getId()));
            return CollectionUtils.union(configs, localInheritedConfigs);
        }

        return localInheritedConfigs;
    }

    /**
     * Upserts one inherit row per entry: an update when the tenant already has a row for that
     * config name, an insert otherwise.
     */
    public void updateTenantConfigs(@NotNull Long tenantId, @NotNull List<TenantInheritedConfigTO> list) throws SQLException, StatusException {
        Objects.requireNonNull(tenantId, "Cannot update tenant config. TenantId is null.");

        OrgInheritConfigDao OrgInheritConfigDao = BusinessLogicRegistry.getInstance(OrgInheritConfigDao.class);

        for (TenantInheritedConfigTO cbp : list) {
            OrgConfigHandler store = InheritableConfigManager.getConfigHandler(ConfigName.fromName(cbp.getConfigName()));
            OrgInheritConfig inheritedConfig = OrgInheritConfigDao.loadInheritedConfig(tenantId, cbp.getConfigName(), connection);

            // Each requested flag is ANDed with a capability of the config's handler, so a handler
            // that refuses it stores false whatever the caller sent.
            boolean visible = store.isEditable() && cbp.getVisible();
            boolean editable = store.isDeletable() && cbp.getEditable();

            if (inheritedConfig != null) {
                OrgInheritConfigDao.updateInheritedConfig(tenantId,
                        cbp.getConfigName(),
                        cbp.getInheritanceType(),
                        visible,
                        editable,
                        connection);
            } else {
                OrgInheritConfigDao.insertInheritedConfig(tenantId,
                        cbp.getConfigName(),
                        cbp.getInheritanceType(),
                        visible,
                        editable,
                        connection);
            }
        }
        // Caches are cleared once, after all rows are written, so readers do not keep the tenant's
        // old inheritance settings; the last step runs InheritableConfigManager.applyInherited for
        // the tenant through OrgTenantUtils.clearCache.
        ProcessCache.clearCache(tenantId);
        CacheManager.getInstance().clearSessionCaches(tenantId);
        OrgTenantUtils.clearCaches();
        OrgTenantUtils.clearCache(tenantId, connection);
    }

    private final Set<OrgInheritConfig> findInheritConfigs(@NotNull Long orgId) throws SQLException {
        return BusinessLogicRegistry.getInstance(OrgInheritConfigDao.class).loadInheritedConfigs(orgId, connection);
    }
}
