/*
 * Reads and writes per-org user configuration through the inheritable config manager. It keeps
 * three values from that configuration, the contingent flag, the profile history flag and the
 * terms-of-service version, in static caches keyed by org id. Every path that loads or saves a
 * config passes it through cacheConfig, so the caches fill as a side effect, and the getters load
 * data only on a cache miss. Because the caches are static, all instances share them across
 * requests; only refreshUserConfig and deleteByOrgId remove entries. isUserContingentEnabled is
 * the static entry point and opens its own connection, while the instance methods use the injected
 * one.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserConfig;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserConfigService2 {

    @Injectable
    private Connection connection;
    @Injectable
    private InheritableConfigManager repository;
    @Injectable
    private ScheduleToggler userConfigWriter;

    /**
     * Each cache is built with a function that gives FALSE for any id, or null in the case of the
     * version; the containsId checks below decide whether the database is read.
     */
    private static IdObjectCache<Boolean> userContingentFlags = new FallbackLookup<>( ( id ) -> Boolean.FALSE );
    private static IdObjectCache<Boolean> profileHistoryFlags = new FallbackLookup<>( ( id ) -> Boolean.FALSE );
    private static IdObjectCache<String>  tosVersions         = new FallbackLookup<>( ( id ) -> null );

    /**
     * Stores the three values under the config's own org id, not under the id the caller asked
     * for. It returns the same object so that calls can be wrapped in it; null is passed through
     * and nothing is cached.
     */
    private static UserConfig cacheConfig(UserConfig userConfig)
    {
        if ( userConfig == null )
        {
            return null;
        }
        Long orgId = userConfig.getOrgId();
        userContingentFlags.put2( orgId, userConfig.getEnableUserContngnt() );
        profileHistoryFlags.put2( orgId, userConfig.getEnblPrflChngHstry() );
        tosVersions.put2(orgId, userConfig.getTosVersion());
        
        return userConfig;
    }

    /**
     * Return flag 'user contingent enabled' for the given organization id, fetching from database and caching locally as necessary.
     *
     * @param orgId ID of organization to check whether user contingent enabled
     * @return true if user contingent enabled, false if not.
     */
    public static boolean isUserContingentEnabled(@NotNull Long orgId)
    {
        Objects.requireNonNull(orgId, "Cannot get flag 'user contingent' via static access. OrgId is null.");

        // On a miss, this static path cannot use the injected connection, so it opens, commits and
        // closes its own connection from the application context.
        if (userContingentFlags.containsId(orgId) == false)
        {
            AppContext appContext = AppContext.getInstance();
            Connection connection = null;

            try
            {
                connection = appContext.openConnection();

                UserConfig filter = new UserConfig();
                filter.setOrgId(orgId);
                // getSingleOrDefault falls back to a default config built for orgId; whichever
                // config results, found or default, is cached.
                cacheConfig(BusinessLogic.getSingleOrDefault(userConfigDao().findByExample(filter, connection), "UserConfig", orgId,
                        () -> UserConfigDao2.createDefaultConfig(orgId)));

                appContext.commit(connection);
            }
            catch (SQLException | StatusException e)
            {
                // A failed read is rolled back and not rethrown; the lookup below then answers
                // from the cache as it currently stands.
                appContext.rollback(connection, e);
            }
            finally
            {
                appContext.close(connection);
            }
        }

        return userContingentFlags.get2(orgId);
    }

    public static UserConfigDao2 userConfigDao()
    {
        return (UserConfigDao2) InheritableConfigManager.<UserConfig>getRepository(UserConfig.class);
    }

    public UserConfig getUserConfig(@NotNull Long orgId) throws SQLException, StatusException
    {
        // Loads the config, which may be inherited, and refreshes the caches on every call,
        // whether or not they already hold the org.
        return cacheConfig((UserConfig) repository.getConfig(orgId, ConfigName.USER_CONFIG, connection));
    }

    public long getUserConfigValue(@NotNull Long orgId)
            throws StatusException, SQLException
    {
        // Returns the org id held by the loaded config, not any setting value.
        return getUserConfig(orgId).getOrgId();
    }

    public void saveUserConfig(@NotNull UserConfig config, @NotNull Long orgId)
            throws ErrorCodeException, SQLException, StatusException
    {
        Objects.requireNonNull(config, "Cannot update user configuration because userconfig is null!");
        Objects.requireNonNull(orgId, "Cannot update user configuration because orgid is null!");

        // The write comes first, so the caches change only after the update returns without an
        // exception; they are keyed by the config's org id, not by the orgId parameter.
        repository.updateOrgConfig(orgId, ConfigName.USER_CONFIG, config, connection);
        cacheConfig(config);
    }

    public String getTosVersion(@NotNull Long orgId) throws SQLException, StatusException
    {
        Objects.requireNonNull(orgId, "Cannot get TOS version. OrgId is null.");

        // On a miss, getUserConfig already caches the values under the config's org id; the put
        // below also stores the version under the requested orgId.
        if( false == tosVersions.containsId( orgId ) )
        {
            UserConfig userConfig = getUserConfig( orgId );
            tosVersions.put2( orgId, userConfig.getTosVersion() );
        }
        
        return tosVersions.get2( orgId );
    }

    public boolean isProfileChangeHistoryEnabled(@NotNull Long orgId) throws StatusException, SQLException
    {
        Objects.requireNonNull(orgId, "Cannot get flag 'profile change history'. OrgId is null.");
        if (false == profileHistoryFlags.containsId( orgId ))
        {
            cacheConfig(getUserConfig(orgId));
        }
        
        return profileHistoryFlags.get2(orgId);
    }

    public boolean isContingentFlagSet(@NotNull Long orgId) throws StatusException, SQLException
    {
        Objects.requireNonNull(orgId, "Cannot get flag 'user contingent'. OrgId is null.");
        // Follows the same load-on-miss pattern as the profile history flag, but through the
        // injected connection rather than the static path.
        if (false == userContingentFlags.containsId(orgId))
        {
            cacheConfig(getUserConfig(orgId));
        }

        return userContingentFlags.get2(orgId);
    }

    /**
     * Same as {@link #isContingentFlagSet(Long)}.
     */
    public boolean isContingentEnabled(@NotNull Long orgId) throws StatusException, SQLException
    {
        return isContingentFlagSet(orgId);
    }

    /**
     * Same as {@link #getUserConfig(Long)}.
     */
    public UserConfig findByOrg(@NotNull Long orgId) throws StatusException, SQLException
    {
        return getUserConfig(orgId);
    }

    /**
     * Drops the cached values of the organization and reads its stored configuration again.
     */
    public UserConfig refreshUserConfig(@NotNull Long orgId) throws StatusException, SQLException
    {
        Objects.requireNonNull(orgId, "Cannot reload user configuration. OrgId is null.");
        // All three entries are removed first, so the load below fills them again from stored data
        // rather than leaving old values.
        userContingentFlags.remove2(orgId);
        profileHistoryFlags.remove2(orgId);
        tosVersions.remove2(orgId);
        return getUserConfig(orgId);
    }

    /**
     * Deletes the stored user configuration of the organization and drops its cached values.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(@NotNull Long orgId) throws StatusException, SQLException
    {
        Objects.requireNonNull(orgId, "Cannot delete user configuration. OrgId is null.");
        // The cache entries are dropped after the delete, so a later lookup reads the database
        // again.
        long count = userConfigDao().deleteByOrgId(orgId, connection);
        userContingentFlags.remove2(orgId);
        profileHistoryFlags.remove2(orgId);
        tosVersions.remove2(orgId);
        return count;
    }

    public void updateUserConfigs(@NotNull Long orgId) throws StatusException, SQLException, ErrorCodeException
    {
        // Covers orgId and its tenants; each config is loaded, and cached on the way, before its
        // schedules are applied on the shared connection.
        for (Long theOrgId : OrgTenantUtils.getOrgAndTenantIds(orgId))
        {
            UserConfig userConfig = getUserConfig(theOrgId);
            userConfigWriter.applyUserConfigSchedules(userConfig, connection);
        }
    }
}
