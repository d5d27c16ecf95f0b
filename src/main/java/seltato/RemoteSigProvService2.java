package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Reads, counts, writes and classifies remote signature provider configurations per organization.
 * Loads and lists go through InheritableConfigManager, which invokes a callback with a wrapper
 * whose org ID the query then uses. The callbacks build query-by-example RemoteSigProv objects,
 * run them on the DAO with the injected connection and wrap checked failures in
 * SeltaToStateException. Signature action codes 8, 9, 17 and 18 map to the signing, timestamping,
 * sealing and validating flags, both when building query examples in setSigType and in the static
 * helpers that test or list a provider's flags.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class RemoteSigProvService2 {

    @Injectable
    private Connection connection;

    @Injectable
    private InheritableConfigManager dataAccess;

    @Injectable
    private SoftSignUnitService certService;

    // DAO

    private final RemoteSigProvService getProvDao() {
        // Looks the DAO up in the manager's repository registry on every call and casts it;
        // nothing is cached.
        return (RemoteSigProvService) InheritableConfigManager.getRepository(RemoteSigProv.class);
    }

    private final RemoteSigProv findProv(@NotNull Long provId, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        // Looks the provider up by ID within orgId through the config manager instead of a direct
        // DAO query.
        return (RemoteSigProv) dataAccess.getConfigById(provId, orgId, ConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG, connection);
    }

    @NotNull
    private final List<RemoteSigProv> queryProvList(@NotNull Long orgId, @NotNull Function<OrgIdWrapper<RemoteSigProv>, List<RemoteSigProv>> getProvs) throws SQLException, StatusException, ErrorCodeException {
        // The manager supplies the wrapper passed to getProvs; the callbacks here query with
        // wrapper.getOrgId() rather than their own orgId argument.
        return dataAccess.getConfigList(orgId, ConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG, getProvs, connection);
    }

    // Query String

    private final static String FIELD_TYPE_ID = "typeId";

    // Count and get !!

    public long countActiveProvs(int certUsage, @NotNull Long orgId) throws SQLException, StatusException {
        // certUsage must be a code handled by setSigType (8, 9, 17 or 18). Any other value raises
        // a StatusException inside the callback, which then surfaces wrapped in a
        // SeltaToStateException.
        return dataAccess.getLongConfigValue(
                orgId,
                ConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG,
                (wrapper) -> {
                    // A Function callback cannot throw checked exceptions, so SQL and status
                    // failures are rethrown as SeltaToStateException. The other callbacks in this
                    // class do the same.
                    try {
                        return countProvsByType(certUsage, wrapper.getOrgId());
                    } catch (SQLException | StatusException ex) {
                        throw new SeltaToStateException("Cannot get number of active remote signature provider: " + ex.getMessage(), ex);
                    }
                },
                connection);
    }

    /** Same as {@link #countActiveProvs(int, Long)}: the providers configured for a remote action type. */
    public long countConfigurations(int actionType, @NotNull Long orgId) throws SQLException, StatusException {
        return countActiveProvs(actionType, orgId);
    }

    @NotNull
    private Long countProvsByType(int type, Long orgId) throws SQLException, StatusException {
        // The example counts only enabled providers that carry the flag for type; type 9, for
        // instance, sets enabled and timestamping to TRUE and counts rows matching both.
        RemoteSigProv prov = new RemoteSigProv();
        prov.setEnabled(Boolean.TRUE);
        setSigType(prov, type);
        return getProvDao().countRows(prov, connection);
    }

    /**
     * Sets exactly one flag to TRUE on the example: 8 signing, 9 timestamping, 17 sealing, 18
     * validating. Any other code throws here, whereas supportsType returns false for it.
     */
    private static void setSigType(RemoteSigProv prov, int type) throws StatusException {
        switch (type) {
            case 8:
                prov.setSigning(Boolean.TRUE);
                break;
            case 9:
                prov.setTimestamping(Boolean.TRUE);
                break;
            case 17:
                prov.setSealing(Boolean.TRUE);
                break;
            case 18:
                prov.setValidating(Boolean.TRUE);
                break;
            default:
                throw new StatusException("Cannot set signature type for remote signature provider as signature type '" + type + "' is unknown. See types in WorkflActionTypeBL.");
        }

    }

    // Prov Get

    public RemoteSigProv getProv(@NotNull Long provId, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        return findProv(provId, orgId);
    }

    /**
     * The enabled check in getActiveProv runs first. The sealing check applies only when
     * forSealing is TRUE, so null or false accepts any provider; active=true and forSealing=TRUE
     * on an enabled provider without sealing throws ErrorCodeException.
     */
    public RemoteSigProv getActiveProvForSealing(@NotNull Long provId, boolean active, @Nullable Boolean forSealing, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        RemoteSigProv prov = getActiveProv(provId, active, orgId);
        if (forSealing != null && forSealing && !prov.isSealing()) {
            throw new ErrorCodeException("Did not find an active remote signature provider allow fo digital sealing with ID '" + provId
                    + "'.");
        }
        return prov;
    }

    public RemoteSigProv getActiveProv(@NotNull Long provId, boolean active, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        RemoteSigProv prov = findProv(provId, orgId);
        // With active=false the provider is returned whether it is enabled or not.
        if (active && !prov.isEnabled()) {
            throw new ErrorCodeException("Did not find an active remote signature provider with ID '" + provId + "'.");
        }
        return prov;
    }

    public RemoteSigProv getProvWithCert(@NotNull Long provId, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        RemoteSigProv prov = findProv(provId, orgId);
        // The soft sign unit is loaded through certService only when the provider was found and
        // references one; otherwise the provider is returned unchanged.
        if (prov != null && prov.getSoftSignUnitId() != null) {
            prov.setSoftSignUnit(certService.getSoftSignUnit(prov.getSoftSignUnitId(), orgId));
        }
        return prov;
    }

    public List<RemoteSigProv> listProvsById(long provId) throws SQLException {
        // Matches on ID alone through the DAO directly, with no org filter and no config manager,
        // which is why a list comes back.
        RemoteSigProv prov = new RemoteSigProv();
        prov.setId(provId);
        return getProvDao().findByExample(prov, connection);
    }

    /** All providers of the session's org, enabled or not; same as {@link #listProvs(boolean, Long)}. */
    @NotNull
    public List<RemoteSigProv> listAllProvs() throws SQLException, StatusException, ErrorCodeException {
        return listProvs(false, SecPkiSessionRegistry.getInstance().getServerSession().getOrgId());
    }

    @NotNull
    public List<RemoteSigProv> listProvs(boolean active, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        return queryProvList(orgId, wrapper -> {
            try {
                return queryProvs(active, wrapper.getOrgId());
            } catch (SQLException | StatusException ex) {
                throw new SeltaToStateException("Cannot get remote signature provider list: " + ex.getMessage(), ex);
            }
        });
    }

    @NotNull
    private List<RemoteSigProv> queryProvs(boolean active, Long orgId) throws SQLException, StatusException {
        // Rejects a wrapper that carries no org ID before any query is built.
        if (orgId == null) {
            throw new StatusException("Cannot get list of remote signature provider. Org ID is null.");
        }
        final RemoteSigProv prov = new RemoteSigProv();
        // Results are sorted by type ID ascending; with active=false no enabled filter is set, so
        // disabled providers are included.
        prov.setOrderBy(FIELD_TYPE_ID + " ASC");
        prov.setOrgId(orgId);
        if (active) {
            prov.setEnabled(Boolean.TRUE);
        }
        return getProvDao().findByExample(prov, connection);
    }

    public List<RemoteSigProv> listProvsForType(int certUsage, boolean active, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        // Passes no type IDs, so only the certUsage flag and, when asked, the enabled flag filter
        // the list; a certUsage of zero or less adds no flag filter, and a positive code other
        // than 8, 9, 17 or 18 fails inside the callback.
        return queryProvList(orgId, wrapper -> {
            try {
                return queryProvsForTypes(null, certUsage, active, wrapper.getOrgId());
            } catch (SQLException | StatusException ex) {
                throw new SeltaToStateException("Cannot get remote signature provider list for signature type: " + ex.getMessage(), ex);
            }
        });
    }

    public List<RemoteSigProv> listProvsForTypes(int[] types, boolean active, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        return queryProvList(orgId, wrapper -> {
            try {
                // Passing -1 as certUsage skips the flag filter, so only the type IDs and, when
                // asked, the enabled flag restrict the query.
                return queryProvsForTypes(types, -1, active, wrapper.getOrgId());
            } catch (SQLException | StatusException ex) {
                throw new SeltaToStateException("Cannot get remote signature provider list for signature types: " + ex.getMessage(), ex);
            }
        });
    }

    @NotNull
    private List<RemoteSigProv> queryProvsForTypes(int[] types, int certUsage, boolean activeOnly, @NotNull Long orgId) throws StatusException, SQLException {
        final RemoteSigProv prov = new RemoteSigProv();
        prov.setOrgId(orgId);

        // Positive certUsage values go through setSigType; zero or negative values add no flag
        // filter.
        if (certUsage > 0) {
            setSigType(prov, certUsage);
        }

        // A null or empty array adds no type filter. A single type becomes an equality match;
        // several become an IN pattern over a set, so duplicates collapse: {3, 5, 3} queries
        // typeId IN (3, 5).
        if (types != null && types.length >= 1) {
            if (types.length == 1) {
                prov.setTypeId((long) types[0]);
            } else {
                Set<Long> listOfTypes = new HashSet<>();
                for (int type : types) {
                    listOfTypes.add((long) type);
                }
                try {
                    prov.setPatternIn(FIELD_TYPE_ID, 12, listOfTypes);
                } catch (BoException ex) {
                    // The BoException is rethrown as StatusException so the callers and their
                    // wrapping callbacks only deal with the declared exception types.
                    throw new StatusException("Cannot set QBE pattern IN for remote signature provider types: " + ex.getMessage(), ex);
                }
            }
        }
        if (activeOnly) {
            prov.setEnabled(Boolean.TRUE);
        }
        prov.setOrderBy(FIELD_TYPE_ID + " ASC");
        return getProvDao().findByExample(prov, connection);
    }

    // Prov Save

    public void saveProv(@NotNull Long provId, @NotNull Long orgId, @NotNull RemoteSigProv remoteSigProv) throws StatusException, SQLException, ErrorCodeException {
        // Replaces the stored provider provId of orgId with remoteSigProv through the config
        // manager.
        dataAccess.updateConfigById(orgId, provId, remoteSigProv, ConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG, connection);
    }

    public void updateProv(@NotNull RemoteSigProv prov, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException {
        // Goes through insertConfig, so prov is stored as a new configuration entry for orgId.
        dataAccess.insertConfig(orgId, ConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG, prov, connection);
    }

    public void deleteProv(@NotNull Long provId, @NotNull Long orgId) throws ErrorCodeException, SQLException, StatusException {
        dataAccess.deleteConfigById(provId, orgId, ConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG, connection);
    }

    public void setProvFlag(@NotNull Long provId, @NotNull Long orgId, boolean enable) throws StatusException, SQLException, ErrorCodeException {
        // The update object carries only the enabled flag, taken from enable, and is applied to
        // provId.
        RemoteSigProv prov = new RemoteSigProv();
        prov.setEnabled(enable);
        dataAccess.updateConfigById(orgId, provId, prov, ConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG, connection);
    }

    public long countProvs(@NotNull Long orgId) throws StatusException, SQLException {
        return dataAccess.getLongConfigValue(
                orgId,
                ConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG,
                (wrapper) -> {
                    try {
                        // Counts every provider of the wrapper's org, enabled or not, unlike
                        // countActiveProvs, which counts only enabled ones of one type.
                        return countProvsByOrg(wrapper.getOrgId());
                    } catch (SQLException ex) {
                        throw new SeltaToStateException("Cannot get number of remote signature provider: " + ex.getMessage(), ex);
                    }
                },
                connection);
    }

    @NotNull
    private Long countProvsByOrg(Long orgId) throws SQLException {
        RemoteSigProv prov = new RemoteSigProv();
        prov.setOrgId(orgId);
        return getProvDao().countRows(prov, connection);
    }

    /**
     * @return true, if the given provider is set for sealing only
     */
    public static boolean isValidProv(RemoteSigProv prov) {
        if (prov == null) {
            return false;
        } else {
            // Sealing must be exactly TRUE and every other flag null or FALSE: sealing=TRUE with
            // signing=null gives true, while sealing=TRUE with timestamping=TRUE gives false.
            return SoapRequestUtils.isExactlyTrue(prov.isSealing())
                    && SoapRequestUtils.isNullOrFalse(prov.isValidating())
                    && SoapRequestUtils.isNullOrFalse(prov.isSigning())
                    && SoapRequestUtils.isNullOrFalse(prov.isTimestamping());
        }
    }

    public static List<RemoteSigProv> filterProvsByType(List<RemoteSigProv> provs, int sigAction) {
        if (provs == null) {
            // A null list is returned as null rather than as an empty list; otherwise a new list
            // keeps the order of provs.
            return provs;
        }

        return provs.stream().filter(prov -> supportsType(prov, sigAction)).collect(Collectors.toList());
    }

    public static boolean hasProvOfType(List<RemoteSigProv> provs, int sigAction) {
        if (provs == null) {
            return false;
        }

        // Stops at the first provider that supports sigAction; an empty list gives false.
        for (RemoteSigProv prov : provs) {
            if (supportsType(prov, sigAction)) {
                return true;
            }
        }
        return false;
    }

    public static boolean supportsType(RemoteSigProv prov, int sigAction) {
        if (prov == null) {
            return false;
        } else {
            // Unknown codes yield false here, whereas setSigType throws for them; for known codes
            // the matching flag getter decides.
            switch (sigAction) {
                case 8:
                    return prov.isSigning();
                case 9:
                    return prov.isTimestamping();
                case 17:
                    return prov.isSealing();
                case 18:
                    return prov.isValidating();
                default:
                    return false;
            }
        }
    }

    public static boolean hasAnySigType(RemoteSigProv prov, Long orgId) {
        if (prov == null) {
            return false;
        }

        // Gives true as soon as any of the four flags is set; the order of the checks does not
        // change the result.
        if ((prov.isValidating())) {
            return true;
        } else if ((prov.isSigning())) {
            return true;
        } else if ((prov.isTimestamping())) {
            return true;
        } else if ((prov.isSealing())) {
            return true;
        } else {
            return false;
        }
    }

    // Utility

    public static Set<Integer> getSigTypes(RemoteSigProv prov) {
        if (prov == null) {
            return Collections.emptySet();
        }

        // Inverse of setSigType: only flags that are exactly TRUE contribute, so a provider with
        // signing and sealing TRUE and the rest null yields {8, 17}.
        Set<Integer> sigTypes = new HashSet<>();
        if (SoapRequestUtils.isExactlyTrue(prov.isValidating())) {
            sigTypes.add(18);
        }
        if (SoapRequestUtils.isExactlyTrue(prov.isSigning())) {
            sigTypes.add(8);
        }
        if (SoapRequestUtils.isExactlyTrue(prov.isTimestamping())) {
            sigTypes.add(9);
        }
        if (SoapRequestUtils.isExactlyTrue(prov.isSealing())) {
            sigTypes.add(17);
        }
        return sigTypes;
    }
}
