/*
 * Static helpers that relate an org to its tenants, backed by OrgDao and InheritableConfigManager.
 * An org's id family is the org plus its child orgs, or only itself for a tenant; on that basis
 * the helpers list ids and short names, check parentage and check user names. Username
 * availability is decided at the level of the top-level org: a tenant is mapped to its parent, and
 * only when that parent's config demands unique ids across orgs and tenants is the name looked up
 * in the whole family. A set of reserved group names backs the group visibility filters of
 * OrgInheritService.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Org;
import welroren.bo.OrgConfig;

/**
 * Utility class for operations across orgs and tenants, such as checking for the same username across orgs and
 * tenants and inheritance of configs.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.STATELESS)
public class OrgTenantUtils {

    /**
     * Fixed, unmodifiable set of reserved group names; matching is exact and case-sensitive,
     * because the lookup is HashSet.contains.
     */
    private static final Set<String> RESERVED_NAMES = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("SysAdmin",
                    "Anonymous",
                    "ADFS Addons",
                    "Atlassian Addons",
                    "Custom Addons",
                    "Keycloak Addons",
                    "Nextcloud Addons",
                    "Shibboleth Addons",
                    "Typo3 Addons",
                    "Plugin Registration",
                    "Registration Authority Manage Soft Keys",
                    "Registration Authority Manage Smartcards",
                    "Install Client",
                    "SupportAccount",
                    "EMail Pattern Editors",
                    "EMail Pattern Administrator",
                    "UserAdmin",
                    "User Signature Image Editor",
                    "UserGroupAdmin",
                    "SecSign ID User Information",
                    "ViewAdmin",
                    "Login with Password",
                    "Login with Fido",
                    "Login with Password and Fido",
                    "Login with Password and MailOtp",
                    "Login with AccessPass",
                    "Login with Password and SMS Otp",
                    "Login with Password and TOTP",
                    "Login with Password and AccessPass",
                    "SignaturePortal Signature Verification",
                    "SignaturePortal Workflow User",
                    "SignaturePortal Workflow Starter",
                    "SignaturePortal Template User",
                    "SignaturePortal Timestamp Signature",
                    "SignaturePortal Signature General Signature",
                    "SignaturePortal SecSigner Usage",
                    "SignaturePortal Automatic Signature Position Admin",
                    "SignaturePortal Archive User",
                    "SignaturePortal Archive Viewer",
                    "SignaturePortal Archive Maintainer",
                    "SignaturePortalApi",
                    "SignaturePortalApiSigVerification",
                    "SignaturePortalApiPortfolioDownload",
                    "Seal Configuration Administrator",
                    "Autogenerate User Certificate",
                    "SignaturePortal Bulk Signature",
                    "SignaturePortal Local Simple Signature",
                    "SignaturePortal Local Advanced Signature",
                    "SignaturePortal Local Qualified Signature",
                    "SignaturePortal Local Digital Seal Signature",
                    "SignaturePortal Remote Simple Signature",
                    "SignaturePortal Remote Advanced Signature",
                    "SignaturePortal Remote Qualified Signature",
                    "SignaturePortal Remote Digital Seal Signature",
                    "Tenant Administrator",
                    "SAMLAdmin",
                    "OIDCAdmin")));

    /**
     * A name is allowed when it is not in the reserved set; a null name is not contained, so it
     * counts as allowed.
     */
    public static boolean isAllowedName(String name) {
        return !RESERVED_NAMES.contains(name);
    }

    @NotNull
    public static List<Long> getOrgAndTenantIds(@NotNull Long orgId) {
        Objects.requireNonNull(orgId, "cant get org and tenant list because the orgid is null");

        List<Long> orgAndTenantIds = new ArrayList<>();
        orgAndTenantIds.add(orgId);

        // The tenant check uses OrgDao's cached variant. A tenant returns only its own id; a
        // non-tenant adds its child org ids and sorts ascending. Example: org 7 with children 12
        // and 3 gives [3, 7, 12].
        if (OrgDao.isTenantCached(orgId)) {
            return orgAndTenantIds;
        }

        orgAndTenantIds.addAll(OrgDao.getChildOrgIds(orgId));

        Collections.sort(orgAndTenantIds);
        return orgAndTenantIds;
    }

    @NotNull
    public static List<Map<String, Object>> getOrgAndTenantInfos(@NotNull Long orgId, Connection connection) {
        Objects.requireNonNull(orgId, "cant get org and tenant id and shortname list because the orgid is null");

        List<Long> orgAndTenantIds = getOrgAndTenantIds(orgId);

        // One map per id, in the order above, with the keys "id" and "shortname"; the short name
        // is looked up for each id on the given connection.
        List<Map<String, Object>> orgAndTenantInfos = new LinkedList<>();
        for (Long id : orgAndTenantIds) {
            Map<String, Object> idShortname = new HashMap<>();
            idShortname.put("id", id);
            idShortname.put("shortname", OrgDao.getShortName(id, connection));
            orgAndTenantInfos.add(idShortname);
        }

        return orgAndTenantInfos;
    }

    public static boolean isSameOrgOrDescendant(@NotNull Long orgId, @NotNull Long otherOrgId) {
        Objects.requireNonNull(orgId, "cant compare orgid with other id because the orgid is null");
        Objects.requireNonNull(otherOrgId, "cant compare orgid with other id because the otherOrgId is null");
        // Equality short-circuits before the child lookup; otherwise the answer is whether
        // otherOrgId appears in orgId's child id list.
        return orgId.equals(otherOrgId) || OrgDao.getChildOrgIds(orgId).contains(otherOrgId);
    }

    /**
     * Passes alwaysThrow as true, so it returns normally only when the name is available and
     * throws otherwise.
     */
    public static void checkUsernameUnused(@NotNull String username, @NotNull Long orgId, Connection connection) throws ErrorCodeException {
        isUsernameAvailable(username, orgId, true, connection);
    }

    public static boolean isUsernameAvailable(@NotNull String username, @NotNull Long orgId, boolean alwaysThrow, Connection connection) throws ErrorCodeException {
        Objects.requireNonNull(username, "Can't check if the username is used across orgs and tenants because the username is null");
        Objects.requireNonNull(orgId, "Can't check if the username is used across orgs and tenants because the orgId is null");

        try {
            Long orgIdToCheck = orgId;
            // Tenants are checked at the level of their parent org, whose config holds the
            // uniqueness setting.
            if (OrgDao.isTenant(orgId, connection)) {
                orgIdToCheck = OrgDao.getParentOrgId(orgId, connection);
            }

            OrgConfigDao orgConfigDao = BusinessLogicRegistry.getInstance(OrgConfigDao.class);
            OrgConfig orgConfig = orgConfigDao.getOrgConfig(orgIdToCheck, connection);

            // Only an exactly true flag enables the cross-org check; null or false means the name
            // is reported available without any lookup.
            if (BooleanUtils.isExactlyTrue(orgConfig.getUnqIdsOrgTenants())) {
                List<Long> allRelevantOrgIds = BusinessLogicRegistry.getInstance(OrgDao.class)
                        .getChildOrgs(orgIdToCheck, connection)
                        .stream()
                        .map(Entity::getId)
                        .collect(Collectors.toList());

                // The parent itself is appended after its children. Example: org 7 with tenants 12
                // and 15 checks the name in [12, 15, 7].
                allRelevantOrgIds.add(orgIdToCheck);

                Logger.logVerbose("OrgConfig.UnqIdsOrgTenants is enabled. Will check SecSign ID " + username + " on the orgIds " + allRelevantOrgIds);

                SecSignIdBL sbox = BusinessLogicRegistry.getInstance(SecSignIdBL.class);
                if (sbox.isUsernameUsedInOrg(username, allRelevantOrgIds, connection)) {
                    if (alwaysThrow) {
                        throw new ErrorCodeException("The user name '" + username + "' is already used.");
                    } else {
                        return false;
                    }
                }
            }
            return true;
        } catch (SQLException | BoException | StatusException se) {
            if (alwaysThrow) {
                throw new ErrorCodeException("The user name '" + username + "' is already used.", se);
            } else {
                return false;
            }
        }
    }

    /**
     * Throws ErrorCodeException with code 403 when tenantId is not a tenant or its parent is not
     * orgId; a StatusException from the parent lookup is reported with the same 403 message.
     */
    public static void checkTenantOfOrg(@NotNull Long tenantId, @NotNull Long orgId, Connection connection) throws ErrorCodeException {
        if (!OrgDao.isTenant(tenantId, connection)) {
            throw new ErrorCodeException("OrgId is not a tenant", 403);
        }

        try {
            if (!OrgDao.getParentOrgId(tenantId, connection).equals(orgId)) {
                throw new ErrorCodeException("Tenant is not child of this org", 403);
            }
        } catch (StatusException e) {
            throw new ErrorCodeException("Tenant is not child of this org", 403, e);
        }
    }

    /**
     * Delegates the check to InheritableConfigManager.isInheritedAttribute with the name, the org
     * and the connection.
     */
    public static <T extends Entity, U extends BusinessLogic<T>> boolean isUsernameTaken(@NotNull String username, @NotNull Long orgId, Connection connection) {
        return InheritableConfigManager.isInheritedAttribute(username, orgId, connection);
    }

    /**
     * True only when orgId is not a tenant, tenantId is a tenant, and the tenant's parent org
     * equals orgId.
     */
    public static boolean isChildTenant(@NotNull Long orgId, @NotNull Long tenantId, Connection connection) {
        Objects.requireNonNull(orgId, "Cannot check tenant and inheritance. OrgId is null.");
        Objects.requireNonNull(tenantId, "Cannot check tenant and inheritance. TenantId is null.");

        if (OrgDao.isTenant(orgId, connection)) {
            return false;
        }

        if (!OrgDao.isTenant(tenantId, connection)) {
            return false;
        }

        // The tenant is loaded to read its parent id, which is checked for null before the
        // comparison.
        Org tenant = InheritableConfigManager.getTenant(tenantId, connection);
        return tenant.getParentOrgId() != null && tenant.getParentOrgId().equals(orgId);
    }

    /**
     * Delegates to InheritableConfigManager.clearCaches, which takes no org argument.
     */
    public static void clearCaches() {
        InheritableConfigManager.clearCaches();
    }

    @NotNull
    public static <T extends Entity, U extends BusinessLogic<T>> OrgConfigHandler<T, U> getStore(@NotNull ConfigName name) {
        return InheritableConfigManager.getConfigHandler(name);
    }

    /**
     * Runs InheritableConfigManager.applyInherited for the tenant; OrgInheritService calls it
     * right after clearCaches when a tenant's inherit rows change.
     */
    public static void clearCache(@NotNull Long tenantId, Connection connection) {
        InheritableConfigManager.applyInherited(tenantId, connection);
    }
}
