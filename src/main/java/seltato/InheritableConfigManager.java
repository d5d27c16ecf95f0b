package seltato;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.bo.OrgInheritConfig;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.GroupTemplate;
import welroren.user.bo.UserGroup;

/**
 * The InheritableConfigManager manages org and tenant-based configurations that may be inherited from the parent organization.
 * It gets (finds), inserts, updates and deletes such config entities and maps user group ids
 * from the parent org to the tenant.
 *
 * Get methods return the entity an org or tenant should use.
 * The entity is either defined by the tenant itself or inherited from the parent org.
 * If neither is found, the default entity of the config handler is used.
 *
 * Insert, update and delete methods check whether the tenant may edit the config
 * and throw an exception if changes are disabled by the parent org.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.STATELESS)
public class InheritableConfigManager {
    /** List with all registered configurations indexed by their attributes. */
    private static final Map<String, Set<OrgConfigHandler>> configsByAttribute = new HashMap<>();
    /** Helper map that stores the configuration handlers by their config names. */
    private static final EnumMap<ConfigName, OrgConfigHandler> configsByName = new EnumMap<>(ConfigName.class);

    /** List with all registered configurations. */
    private static Set<OrgConfigHandler> allConfigs = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new SignUpConfigHandler(),
            new IdProfileConfigHandler(),
            new UserConfigService(),
            new WorkflowConfigService(),
            new WorkflowProtocolConfigService(),
            new WorkflowPresetService(),
            new SoftSignUnitDescriptor(),
            new TrustCenterDescriptor(),
            new RemoteSigProviderHandler(),
            new RemoteSigConfigHandler(),
            new SignatureAnnotationService(),
            new StripeConfigDescriptor(),
            new SmsProvConfigDescriptor(),
            new ContactDirConfigService(),
            new SamlIdpConfigHandler(),
            new OidcIdpConfigHandler()
    )));

    /**
     * Registers the attributes of a configuration.
     * Each attribute points to the configuration that contains this attribute.
     * The attributes are used directly to check if a value may be inheritable.
     *
     * @param config the configuration
     * @param <T> the entity type
     */
    private static <T extends Entity, U extends BusinessLogic<T>> void registerAttributes(OrgConfigHandler<T, U> config) {
        // Both read and write permission names count as attributes. One attribute may belong to
        // several handlers, so the map value is a set.
        for (Set<String> attributes : Arrays.asList(config.getReadPermissions(), config.getWritePermissions()))
            for (String attribute : attributes)
                configsByAttribute.computeIfAbsent(attribute, key -> new HashSet<>()).add(config);
    }

    /**
     * Checks, if an entity is allowed to be used in the inheritable config manager.
     *
     * @param instance the entity class of the config
     * @param base the class that is checked
     * @return false; an exception is thrown if both classes are the same
     */
    private static boolean checkNotInstantiable(Class<?> instance, Class<?> base) {
        // Compares Class objects by identity. The method either throws or returns false and never
        // returns true. The message ends with the ProviderMarker value, or with '?' if the class
        // has none.
        if (instance == base)
            throw new OrgConfigException("Cannot create instance of " + base
                    + " directly. Use a config service from service layer to access the data layer: "
                    + (instance.isAnnotationPresent(ProviderMarker.class)
                        ? instance.getAnnotation(ProviderMarker.class).value()
                        : '?'));
        else return false;
    }

    /**
     * Gets the configuration handlers using the given attribute.
     * @param attribute an attribute
     * @return the set of all configurations which contain the given attribute
     */
    @Nullable
    private static Set<OrgConfigHandler> getConfigsForAttribute(@NotNull String attribute) {
        return configsByAttribute.get(attribute);
    }

    /**
     * Gets the configuration handler for the given config name.
     * @param configName the config name
     * @return the configuration handler
     */
    @NotNull
    @SuppressWarnings("unchecked")
    static <T extends Entity, U extends BusinessLogic<T>> OrgConfigHandler<T, U> getConfig(ConfigName configName) {
        // Fails with a NullPointerException naming the config when no handler is registered for
        // it, for example before initialize has run. The cast to the caller's T and U is not
        // checked.
        return (OrgConfigHandler<T, U>) Objects.requireNonNull(configsByName.get(configName),
                () -> "No inheritable config found for " + configName);
    }

    /**
     * Applies the inherited configs to a tenant.
     *
     * @param orgId the org/tenant-Id
     */
    static void applyInherited(@NotNull Long orgId, Connection conn) {
        //no need to continue if orgid is not a tenant id
        if (!OrgDao.isTenant(orgId, conn)) {
            // Non-tenant orgs have no parent, so there is nothing to inherit.
            return;
        }

        //we know at this point that orgId is a tenant which has a parent
        allConfigs.forEach(config -> {
            // getTenant is called once per handler, and after the first load it is served from the
            // org cache.
            TenantInheritedConfigTO newInheritedConfig = getInheritanceState(getTenant(orgId, conn), config.getConfigName(), conn);
            //This will update the respective config with the inherited one.
            config.afterUpdate(orgId, newInheritedConfig, conn);
        });
    }

    /**
     * Checks if the inherit attribute is set for the given config.
     *
     * @param inherit the org inherit config
     * @param orgId orgId
     * @param attribute the attribute
     * @return true, if the attribute is read and write inheritable
     */
    private static <T extends Entity, U extends BusinessLogic<T>> boolean isInheritable(@NotNull OrgInheritConfig inherit, @NotNull Long orgId,
                                                                                       @NotNull String attribute) {
        OrgConfigHandler<T, U> config = getConfig(ConfigName.fromName(inherit.getConfigName()));
        // An attribute counts as inheritable only if it is both read and write inheritable.
        return config.isReadInheritable(inherit, attribute) && config.isWriteInheritable(inherit, attribute);
    }

    /**
     * Gets the business logic repository for a config class where the config logic is implemented.
     * @param configName the config name
     * @param <T> the entity type
     * @param <U> the business logic type
     * @return the service
     */
    @NotNull
    public static <T extends Entity, U extends BusinessLogic<T>> U getRepository(@NotNull ConfigName configName) {
        OrgConfigHandler<T, U> handler = getConfig(configName);
        return ServiceFactory.getService(handler.getConfigClass());
    }

    /**
     * Gets the business logic repository for a base class where the dao logic is implemented.
     * @param configName the base class
     * @param <T> the entity type
     * @return the service
     */
    @NotNull
    public static <T extends Entity> BusinessLogic<T> getRepository(@NotNull Class<T> configName) {
        return ServiceFactory.getService(configName);
    }

    /**
     * Get the inheritance state from org config table
     *
     * @param tenant the tenant org object
     * @param configName the config base class
     * @return org inheritance state object
     */
    @NotNull
    private static <T extends Entity, U extends BusinessLogic<T>> TenantInheritedConfigTO getInheritanceState(@NotNull Org tenant,
                                                        @NotNull ConfigName configName, Connection conn) {
        // resolveConfig falls back to a default, so fromConfig always gets a value.
        OrgInheritConfig config = resolveConfig(tenant, configName, conn);
        return TenantInheritedConfigTO.fromConfig(config);
    }

    // Global caches

    /** Key for config presence in cache. */
    private static class PresenceKey extends seltato.CacheKey {
        private Long orgId;
        private String name;

        public static PresenceKey of(@NotNull Long orgId, @NotNull String name) {
            return (PresenceKey) seltato.CacheKey.getOrCreate(orgId, name, () -> {
                PresenceKey cacheKey = new PresenceKey();
                cacheKey.orgId = orgId;
                cacheKey.name = name;
                return cacheKey;
            });
        }

        @Override
        protected Object[] keyParts() {
            return new Object[] { orgId, name };
        }
    }

    /** Config presence cache. */
    private static Cache<PresenceKey, Boolean> getConfigPresenceCache() {
        return CacheManager.getInstance().getOrCreateServerCache(InheritableConfigManager.class,
                PresenceKey.class, Boolean.class);
    }

    /** Org cache. */
    private static Cache<Long, Org> getOrgCache() {
        return CacheManager.getInstance().getOrCreateServerCache(InheritableConfigManager.class,
                Long.class, Org.class);
    }

    /** Key for config in cache of {@link OrgInheritConfig}.*/
    private static class ConfigKey extends seltato.CacheKey {
        private Long orgId;
        private String configName;

        public static ConfigKey of(@NotNull Long orgId, @NotNull ConfigName configName) {
            return of(orgId, configName.getValue());
        }

        public static ConfigKey of(@NotNull Long orgId, @NotNull String name) {
            return (ConfigKey) seltato.CacheKey.getOrCreate(orgId, name, () -> {
                ConfigKey cacheKey = new ConfigKey();
                cacheKey.orgId = orgId;
                cacheKey.configName = name;
                return cacheKey;
            });
        }

        @Override
        protected Object[] keyParts() {
            return new Object[] { orgId, configName };
        }
    }

    /** Inherit config cache. */
    private static Cache<ConfigKey, OrgInheritConfig> getInheritConfigCache() {
        return CacheManager.getInstance().getOrCreateServerCache(InheritableConfigManager.class,
                ConfigKey.class, OrgInheritConfig.class);
    }

    /** Tenant admin cache. */
    private static Cache<Long, Long> getTenantAdminCache() {
        return CacheManager.getInstance().getOrCreateServerCache(InheritableConfigManager.class,
                Long.class, Long.class);
    }

    /** Clears all caches. */
    static void clearCaches() {
        // The presence cache holds answers computed from the inherit configs, so both are cleared
        // together to avoid stale answers.
        getOrgCache().clear();
        getConfigPresenceCache().clear();
        getInheritConfigCache().clear();
        getTenantAdminCache().clear();
    }

    /** Loads an org either from cache or database and puts it into cache. */
    @NotNull
    private static Org loadOrg(@NotNull Long orgId, Connection conn) {
        return getOrgCache().getOrLoad(orgId, () -> {
            try {
                return BusinessLogicRegistry.getInstance(OrgDao.class).getOrg(orgId, conn);
            } catch (StatusException | SQLException e) {
                // The loader lambda cannot throw checked exceptions, so database errors are
                // rethrown unchecked.
                throw new ConfigLoadException("Cannot load org with ID '" + orgId + " from database.", e);
            }
        });
    }

    /**
     * Gets parent org for a tenant.
     * If the given org is not a tenant, an exception is thrown.
     * <p>
     * The values are cached in {@link #getOrgCache()}.
     * </p>
     * @param tenantId the org ID of a tenant
     * @return the parent org.
     */
    @NotNull
    private static Org getParentOrg(@NotNull Long tenantId, Connection conn) throws StatusException {
        if (!OrgDao.isTenant(tenantId, conn)) {
            throw new SeltaToStateException("Cannot get the parent org for tenant with ID '" + tenantId + "'. The parent org id is null.");
        }

        // The parent id comes from OrgDao here, while other methods read getParentOrgId of the
        // tenant.
        return loadOrg(OrgDao.getParentOrgId(tenantId, conn), conn);
    }

    /**
     * Gets an org from cache or loads it from DB.
     * <p>
     * The values are cached in {@link #getOrgCache()}.
     * </p>
     * @param orgId the org ID
     * @return the org
     */
    @NotNull
    static Org getOrg(@NotNull Long orgId, Connection conn) {
        return loadOrg(orgId, conn);
    }

    /**
     * Gets a tenant org from cache or loads it from DB.
     * <p>
     * The values are cached in {@link #getOrgCache()}.
     * </p>
     * @param tenantId the tenant ID
     * @return the tenant org
     */
    @NotNull
    static Org getTenant(@NotNull Long tenantId, Connection conn) {
        //only makes sense for a tenant-Id which has a parent org
        if (!OrgDao.isTenant(tenantId, conn)) {
            throw new OrgConfigException("Cannot load the tenant because the id '" + tenantId + "' does not belong to a tenant!");
        }

        return loadOrg(tenantId, conn);
    }

    /**
     * Gets an id of an org admin user.
     * Uses a cache. If nothing is found, the admin is loaded from database.
     *
     * @param orgId the org ID
     * @return the user ID of an admin user of this org
     */
    @Nullable
    private static Long getTenantAdminId(@NotNull Long orgId, Connection conn) {
        // The value returned by put is what the lookup yields. The admin id may be null when the
        // org has no admin.
        return getTenantAdminCache().find(orgId).orElseGet(() -> {
            try {
                Long adminId = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findTenantAdminId(orgId, conn);
                return getTenantAdminCache().put(orgId, adminId);
            } catch (StatusException | SQLException e) {
                throw new ConfigLoadException("Cannot load tenant admin for tenant with ID '" + orgId + "'", e);
            }
        });
    }

    /**
     * Gets a org inherit config by orgId and config name.
     * <p>
     * The result is cached in {@link #getInheritConfigCache()}.
     * </p>
     * @param orgId the orgId
     * @param configName the config name
     * @return the config
     */
    @Nullable
    private static OrgInheritConfig getInheritConfig(@NotNull Long orgId, @NotNull ConfigName configName, Connection conn) {
        return getInheritConfigCache().find(ConfigKey.of(orgId, configName))
                .orElseGet(() -> {
                    try {
                        OrgInheritConfig config = BusinessLogicRegistry.getInstance(OrgInheritConfigDao.class).loadInheritedConfig(orgId, configName, conn);
                        return getInheritConfigCache().put(ConfigKey.of(orgId, configName), config);
                    } catch (StatusException | SQLException e) {
                        throw new ConfigLoadException("Cannot load org inherited config for org or tenant with ID '"
                                + orgId + " from database.", e);
                    }
                });
    }

    /** Does not use a cache! */
    @NotNull
    private static List<OrgInheritConfig> loadInheritConfigList(@NotNull Long orgId, @NotNull ConfigName configName, Connection conn)
            throws SQLException, StatusException {
        // Reads from the database on every call. Only single inherit configs are cached.
        return BusinessLogicRegistry.getInstance(OrgInheritConfigDao.class).loadInheritedConfigDefaults(orgId, configName, conn);
    }

    /** Initializes the class. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity, U extends BusinessLogic<T>> void initialize() {
        // check num config names vs num configs to ensure consistency
        if (ConfigName.values().length > allConfigs.size())
            throw new OrgConfigException("More names for inheritable configs are defined as inheritable configs are implemented.");
        else if (ConfigName.values().length < allConfigs.size())
            throw new OrgConfigException("More inheritable configs are implemented as inheritable config names are defined.");

        // register all configs by their attributes
        for (OrgConfigHandler config : allConfigs) {
            // configsByName maps one handler per ConfigName. Together with the count check above,
            // the mapping is one-to-one only when the handlers return distinct names. A duplicate
            // name would overwrite the earlier entry here.
            configsByName.put(config.getConfigName(), config);
            registerAttributes(config);
            // Handlers without RepositoryMarker register a check for their entity class. The
            // registry then rejects direct access to that class through checkNotInstantiable, so
            // access has to go through the config service.
            if (!OrgConfigHandler.hasAnnotation(config, RepositoryMarker.class)) {
                Class<?> entityClass = config.getEntityClass();
                BusinessLogicRegistry.registerCheck(config.getEntityClass(),
                        instance -> checkNotInstantiable(entityClass, instance));
            }
        }
    }

    /**
     * Creates the default inherit configs of all configs for an org.
     *
     * @param orgId the org/tenant Id
     * @return the set of inherit configs
     */
    @NotNull
    static Set<OrgInheritConfig> getConfigsForOrg(@NotNull Long orgId) {
        // Creates one default inherit config per registered handler. These are not stored.
        return allConfigs.stream().map(config ->
                config.createInheritConfig(orgId)
        ).collect(Collectors.toSet());
    }

    /** Resolves the inherit config of an org, falling back to the parent org and then to the default. */
    @NotNull
    private static OrgInheritConfig resolveConfig(@NotNull Org org, @NotNull ConfigName configName, Connection conn) {
        // Lookup order is the org's own row, then the row of the org referenced by
        // getParentOrgId, then a handler default. For example, tenant 12 with parent 3 uses
        // row (12, name), else row (3, name), else a default created for 12. The default is
        // neither stored nor cached, and the result is never null.
        OrgInheritConfig inheritConfig = getInheritConfig(org.getId(), configName, conn);
        if (inheritConfig != null) {
            return inheritConfig;
        }

        if (org.getParentOrgId() != null) {
            inheritConfig = getInheritConfig(org.getParentOrgId(), configName, conn);
        }

        if (inheritConfig != null) {
            return inheritConfig;
        }

        return getConfig(configName).createInheritConfig(org.getId());
    }

    /**
     * Loads the list of inherit configs of an org.
     * If the org has none, the list of the parent org is loaded.
     */
    @NotNull
    private static List<OrgInheritConfig> resolveConfigList(Org tenant, ConfigName configName, Connection conn) throws StatusException, SQLException {
        // The fallback is all-or-nothing. If the tenant has any rows, the parent's rows are not
        // read at all.
        List<OrgInheritConfig> orgIdStepConfigList = loadInheritConfigList(tenant.getId(), configName, conn);
        if (!orgIdStepConfigList.isEmpty()) {
            return orgIdStepConfigList;
        }

        // check if we are done or if we need to search at the parent level
        if (tenant.getParentOrgId() != null) {
            return loadInheritConfigList(tenant.getParentOrgId(), configName, conn);
        }

        // An org without a parent and without rows yields an empty list, so the inherited entity
        // keeps its default values.
        return Collections.emptyList();
    }

    /**
     * Tests if a config attribute is inherited by an org config.
     *
     * @param attr the attribute
     * @param orgId the orgId
     * @param <T> the entity type
     * @param <U> the business logic type
     * @return true, if the attribute is inherited
     */
    static <T extends Entity, U extends BusinessLogic<T>> boolean isInheritedAttribute(@NotNull String attr, @NotNull Long orgId, Connection conn) {
        //only makes sense for a tenant-Id which has a parent org
        if (!OrgDao.isTenant(orgId, conn)) {
            // For non-tenants every attribute is reported as inherited, so checks that rely on
            // this do not restrict orgs.
            return true;
        }

        //we know at this point that orgId is a tenant which has a parent
        return getConfigPresenceCache().computeIfAbsent(PresenceKey.of(orgId, attr), key -> {
            Set<OrgConfigHandler> configs = getConfigsForAttribute(attr);
            if (configs != null && !configs.isEmpty()) {
                //an attribute may be in multiple configs
                for (OrgConfigHandler config : configs) {
                    OrgInheritConfig orgInheritConfig;
                    try {
                        // Only the tenant's own inherit config row is read here, with no fallback
                        // to the parent or the default as in resolveConfig.
                        orgInheritConfig = getInheritConfig(orgId, config.getConfigName(), conn);
                    } catch (SeltaToRuntimeException e) {
                        // A load failure is logged and the attribute is treated as not inherited,
                        // and that false is what is stored for the key.
                        Logger.logException(e);
                        return false;
                    }
                    // Returns false at once, and handlers later in the set's iteration are not
                    // consulted.
                    if (orgInheritConfig == null) {
                        return false;
                    }

                    if (isInheritable(orgInheritConfig, orgId, attr)) {
                        return true;
                    }
                }
            } else {
                // Unknown attributes are not configurable, so they are treated as inherited and
                // exempt from checks.
                return true;    //if attribute is not known to the inheritable config manager, then it's not configurable (not a real config attribute) and therefore it should be exempt from checks
            }
            return false;
        });
    }

    // Get config

    /**
     * Gets an entity of an org or tenant.
     * If the tenant inherits the config from the parent org and may not edit it, the entity of the parent org is returned.
     *
     * @param <E> entity type
     * @param orgId the org ID
     * @param configName the config name
     * @param entitySupplier function for getting config by org
     * @param entityClass the entity class
     * @return the config entity
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    public <E> E getEntity(@NotNull Long orgId, @NotNull ConfigName configName, @NotNull Function<OrgIdWrapper, E> entitySupplier,
            @NotNull Class<E> entityClass, Connection conn) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, () -> "Cannot get entity for config '" + configName + "'. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot get entity for config '" + configName + "'. ConfigName is null.");
        Objects.requireNonNull(entitySupplier, () -> "Cannot get entity for config '" + configName + "'. EntitySupplier is null.");
        Objects.requireNonNull(entityClass, () -> "Cannot get entity for config '" + configName + "'. Entity clas is null.");

        //check if tenant
        if (!OrgDao.isTenant(orgId, conn)) {
            return entitySupplier.apply(OrgIdWrapper.of(orgId));
        }

        //we know at this point that orgId is a tenant which has a parent
        Long tenantId = orgId;
        Org tenant = getTenant(tenantId, conn);
        // getParentOrg checks the tenant status again and throws for non-tenants. It loads the
        // parent even when only the tenant entry is used.
        Org parentOrg = getParentOrg(tenantId, conn);
        TenantInheritedConfigTO newInheritedConfig = getInheritanceState(tenant, configName, conn);

        // if we have creation at parent org level
        if (newInheritedConfig.isOrgInherit() && !newInheritedConfig.getEditable()) {
            return entitySupplier.apply(OrgIdWrapper.of(parentOrg.getId()));
        }
        return entitySupplier.apply(OrgIdWrapper.of(tenantId));
    }

    /**
     * Gets an entity of a tenant that may be inherited from a parent org. A single record is returned.
     *
     * @param orgId the orgId of the tenant
     * @param configName the config name
     * @param configSupplier the config supplier return the entity if a tenant- or prio entry can be found
     * @param <T> the entity type
     * @param <U> the business logic type
     * @param conn the connection
     * @return the config
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    @Nullable
    public <T extends Entity, U extends BusinessLogic<T>> T getConfig(@NotNull Long orgId, @NotNull ConfigName configName,
            @NotNull Function<OrgIdWrapper, T> configSupplier, Connection conn) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, () -> "Cannot get config '" + configName + "'. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot get config '" + configName + "'. ConfigName is null.");
        Objects.requireNonNull(configSupplier, () -> "Cannot get config '" + configName + "'. ConfigSupplier is null.");

        //check if tenant
        if (!OrgDao.isTenant(orgId, conn)) {
            return configSupplier.apply(OrgIdWrapper.of(orgId));
        }

        //we know at this point that orgId is a tenant which has a parent
        Long tenantId = orgId;
        Org tenant = getTenant(tenantId, conn);
        Org parentOrg = getParentOrg(tenantId, conn);
        TenantInheritedConfigTO newInheritedConfig = getInheritanceState(tenant, configName, conn);
        OrgConfigHandler<T,U> handler = getConfig(configName);

        // if we have creation at parent org level
        if (newInheritedConfig.isOrgInherit()) {
            if (!newInheritedConfig.getEditable()) {
                T config = configSupplier.apply(OrgIdWrapper.of(parentOrg.getId()));
                return processEntity(handler, config, tenantId, conn);
            }

            T priEntry = configSupplier.apply(OrgIdWrapper.of(tenantId));
            if (priEntry == null) {
                T config = configSupplier.apply(OrgIdWrapper.of(parentOrg.getId()));
                return processEntity(handler, config, tenantId, conn);
            }

            return priEntry;
        }

        // if we have creation at tenant level
        if (newInheritedConfig.isTenantInherit()) {
            return loadInheritedEntity(configSupplier.apply(OrgIdWrapper.of(tenantId)),
                    handler, newInheritedConfig, tenantId, conn);
        }

        //if also easy, get the tenant-entry
        if (newInheritedConfig.getEditable()) {
            T priEntry = configSupplier.apply(OrgIdWrapper.of(tenantId));
            if (priEntry != null) {
                return priEntry;
            }
        }

        // No own entry applies, so the handler's default entity for the tenant is used. A null
        // default gives null.
        T config = handler.loadEntity(tenantId);
        if (config == null) {
            return null;
        }

        return processEntity(handler, config, tenantId, conn);
    }

    /**
     * Returns the given entity if the tenant may edit the config and has an own entity.
     * Otherwise the default entity is built and the inherited attribute values are applied.
     *
     * @param config the entity of the tenant
     * @param handler the config handler
     * @param inheritedConfig the inheritance state
     * @param tenantId the tenant ID
     * @param conn the connection
     * @return the entity
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    @Nullable
    private <T extends Entity, U extends BusinessLogic<T>> T loadInheritedEntity(T config, OrgConfigHandler<T, U> handler,
            TenantInheritedConfigTO inheritedConfig, @NotNull Long tenantId, Connection conn) throws StatusException, SQLException {
        // An editable config with an own entity is returned as it is, without processEntity. Only
        // the rebuilt default below is processed.
        if (inheritedConfig.getEditable() && config != null) {
            return config;
        }

        T entity = handler.loadEntity(tenantId);
        for (OrgInheritConfig inheritConfig : resolveConfigList(getTenant(tenantId, conn), handler.getConfigName(), conn)) {
            // the attribute name follows the first dot of the config name
            String name = inheritConfig.getConfigName();
            // Inherit config names have the form "<config>.<attribute>". For example,
            // "signup.maxusers" sets attribute "maxusers", and "a.b.c" sets "b.c". Names without a
            // dot carry no attribute and are skipped. Attributes without a matching setter are
            // ignored by setAttribute.
            int indexOf = name.indexOf('.');
            if (indexOf < 0) {
                continue;
            }
            String attribute = name.substring(indexOf + 1);
            setAttribute(entity, inheritConfig.getDefaultValue(), attribute);
        }
        return processEntity(handler, entity, tenantId, conn);
    }

    /**
     * Gets the single config of an org or tenant by its org id.
     *
     * @param orgId the org or tenant ID
     * @param configName the config name
     * @param conn the connection
     * @param <T> the entity type
     * @param <U> the business logic type
     * @return the config
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    public <T extends Entity, U extends BusinessLogic<T>> T getConfig(@NotNull Long orgId, @NotNull ConfigName configName, Connection conn)
            throws SQLException, StatusException {
        Objects.requireNonNull(orgId, () -> "Cannot get config '" + configName + "' by orgid. OrgOrTenantId is null.");
        Objects.requireNonNull(configName, () -> "Cannot get config '" + configName + "' by orgid. ConfigName is null.");
        OrgConfigHandler<T, U> handler = getConfig(configName);
        BusinessLogic<T> repo = getRepository(configName);
        // The supplier is a Function and cannot throw checked exceptions, so they are wrapped in
        // SeltaToStateException.
        return getConfig(orgId, configName, orgIdWrapper -> {
            try {
                return findSingleConfig(handler, orgIdWrapper, repo, conn);
            } catch (SQLException | StatusException e) {
                throw new SeltaToStateException(e.getMessage(), e);
            }
        }, conn);
    }

    /**
     * Finds the single config entity of an org, falling back to the default entity of the handler.
     */
    private <T extends Entity, U extends BusinessLogic<T>> T findSingleConfig(OrgConfigHandler<T, U> handler, OrgIdWrapper orgIdWrapper,
            BusinessLogic<T> repo, Connection conn) throws SQLException, StatusException {
        T pattern = handler.newEntity();
        writeAttributes(pattern, orgIdWrapper.getOrgId(), handler.getOrgIdFields());
        // If the example search finds nothing, the handler's default entity for the queried org is
        // used. That org may be the parent.
        return BusinessLogic.singleOrDefault(repo.findByExample(pattern, conn), handler.getConfigName().getValue(),
                orgIdWrapper.getOrgId(), () -> handler.loadEntity(orgIdWrapper.getOrgId()));
    }

    // load entities that have an own autogenerated id

    /**
     * Gets an entity defined by its id.
     * @param id      the id of the entity
     * @param orgId   orgid of entity
     * @param configName the config name
     * @param <T>     entity
     * @param <U>     repository for entity
     * @param conn    the connection
     * @return the found entity
     * @throws SQLException for database errors
     * @throws StatusException for (further) errors
     */
    @Nullable
    public <T extends Entity, U extends BusinessLogic<T>> T getConfig(@NotNull Long id, @NotNull Long orgId,
                                                                      @NotNull ConfigName configName, Connection conn)
            throws SQLException, StatusException {
        Objects.requireNonNull(id, () -> "Cannot get config '" + configName + "' by config id. ConfigId is null.");
        Objects.requireNonNull(orgId, () -> "Cannot get config '" + configName + "' by config id. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot get config '" + configName + "' by config id. ConfigName is null.");

        OrgConfigHandler<T,U> handler = getConfig(configName);
        // For orgs, an entity without an org id is accessible, because emptyMatches is true.
        T entity = loadEntityById(id, configName, conn);
        if (entity == null) {
            return null;
        }
        if (!OrgDao.isTenant(orgId, conn)) {
            if (!isOrgMatch(entity, orgId, handler, true)) {
                throw new OrgConfigException("The loaded config '" + handler.getConfigName()
                        + "' belongs to a different org and cannot be accessed.");
            }

            return entity;
        }

        //we know at this point that orgId is a tenant which has a parent
        if (belongsToOrg(entity, orgId, handler, conn)) {
            return processEntity(handler, entity, orgId, conn);
        }

        Org tenant = getTenant(orgId, conn);
        TenantInheritedConfigTO orgInherit = getInheritanceState(tenant, configName, conn);
        if (!orgInherit.isOrgInherit()) {
            throw new OrgConfigException("The loaded config '" + handler.getConfigName()
                    + "' belongs to a different org and shall not be inherited from the parent.");
        }

        return processEntity(handler, entity, orgId, conn);
    }

    /**
     * Same as {@link #getConfig(Long, Long, ConfigName, Connection)}: the entity of that id.
     */
    @Nullable
    public <T extends Entity, U extends BusinessLogic<T>> T getConfigById(@NotNull Long id, @NotNull Long orgId,
                                                                          @NotNull ConfigName configName, Connection conn)
            throws SQLException, StatusException {
        return this.<T, U>getConfig(id, orgId, configName, conn);
    }

    /**
     * The handler of the configuration of that name.
     */
    @NotNull
    public static <T extends Entity, U extends BusinessLogic<T>> OrgConfigHandler<T, U> getConfigHandler(@NotNull ConfigName configName) {
        return getConfig(configName);
    }

    /**
     * Like {@link #getConfigListByPattern(Long, ConfigName, Entity, Connection)}, but returns only the first object in result list of loaded config objects.
     * @param pattern the pattern to search for
     * @param orgId the orgid
     * @param configName the config name
     * @param conn the connection
     * @return Probably first of result list of loaded config objects.
     * @throws SQLException for database errors
     * @throws StatusException for runtime errors
     */
    @Nullable
    public <T extends Entity, U extends BusinessLogic<T>> T getConfigByPattern(@NotNull Long orgId, @NotNull ConfigName configName, @NotNull T pattern, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(orgId, () -> "Cannot get config list '" + configName + "' by pattern. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot get config list '" + configName + "' by pattern. ConfigName is null.");
        Objects.requireNonNull(pattern, () -> "Cannot get config list '" + configName + "' by pattern. Pattern is null.");
        List<T> configs = getConfigListByPattern(orgId, configName, pattern, conn);
        return CollectionUtils.first(configs);
    }

    // get lists of entities that have an autogenerated id

    /**
     * Gets all entities of a tenant that may be inherited from a parent org.
     *
     * @param orgId the org id of the tenant
     * @param configName the config name
     * @param configSupplier the config supplier, returns the entities if a tenant- or prio entry can be found
     * @param <T> the entity type
     * @param <U> the business logic type
     * @return the config
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     * @throws ErrorCodeException for internal errors
     */
    @NotNull
    public <T extends Entity, U extends BusinessLogic<T>> List<T> getConfigList(@NotNull Long orgId, @NotNull ConfigName configName,
            @NotNull Function<OrgIdWrapper<T>, List<T>> configSupplier, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(orgId, () -> "Cannot get config list '" + configName + "'. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot get config list '" + configName + "'. ConfigName is null.");
        Objects.requireNonNull(configSupplier, () -> "Cannot get config list '" + configName + "'. ConfigSupplier is null.");

        //check if tenant
        if (!OrgDao.isTenant(orgId, conn)) {
            return configSupplier.apply(OrgIdWrapper.of(orgId));
        }

        //we know at this point that orgId is a tenant which has a parent
        Long tenantId = orgId;
        Org tenant = getTenant(tenantId, conn);
        Org parentOrg = getParentOrg(tenantId, conn);
        TenantInheritedConfigTO newInheritedConfig = getInheritanceState(tenant, configName, conn);
        OrgConfigHandler<T,U> handler = getConfig(configName);

        // if we have creation at parent org level
        if (newInheritedConfig.isOrgInherit()) {
            if (!newInheritedConfig.getEditable()) {
                List<T> config = configSupplier.apply(OrgIdWrapper.of(parentOrg.getId()));
                return processEntities(handler, config, tenantId, conn);
            }

            // The list merge mode depends on the handler's annotations. With ControllerMarker,
            // tenant and parent entries are merged by key. With only HandlerMarker, the tenant's
            // entries are returned alone. With neither, both lists are concatenated and sorted. If
            // both annotations are present, ControllerMarker wins.
            boolean allowAdd = OrgConfigHandler.hasAnnotation(handler, ControllerMarker.class);
            boolean mergeById = OrgConfigHandler.hasAnnotation(handler, HandlerMarker.class);
            boolean isAppend = !allowAdd && !mergeById;
            List<T> orgEntries = null;
            if (isAppend || allowAdd) {
                // Parent entries go through processEntities before merging. Their org id fields
                // then carry the tenant id, and setOrgMismatch marks them as coming from another
                // org.
                List<T> orgEntriesRaw = configSupplier.apply(OrgIdWrapper.of(parentOrg.getId()));
                orgEntries = processEntities(handler, orgEntriesRaw, tenantId, conn);
            }
            List<T> tenantEntries = configSupplier.apply(OrgIdWrapper.of(tenantId));
            return isAppend ? CollectionUtils.concatSorted(tenantEntries, orgEntries, handler.getComparator())
                    : allowAdd ? CollectionUtils.mergeByKey(tenantEntries, orgEntries, handler.getMapper(), handler.getComparator())
                    : tenantEntries;
        }

        // if we have creation at tenant level
        if (newInheritedConfig.isTenantInherit()) {
            // nothing to do for lists
        }

        // for default inherit
        if (newInheritedConfig.isDefaultInherit()) {
            // nothing to do for lists
        }

        //if also easy, get the tenant-entry
        if (newInheritedConfig.getEditable()) {
            return configSupplier.apply(OrgIdWrapper.of(tenantId));
        }

        // Batch-capable handlers load the tenant's data into a wrapped repository and hand it over
        // through the wrapper. Suppliers such as getConfigListByPattern then query it with
        // findMatching instead of the database. This result is not passed through processEntities.
        if (handler.supportsBatch()) {
            EntityDao<T> batch;
            try {
                batch = handler.loadWrapped(tenantId, conn);
            } catch (DaoException e) {
                throw new SeltaToStateException("Cannot initialize alternative object repository.", e);
            }

            return configSupplier.apply(OrgIdWrapper.of(tenantId, batch));
        }

        List<T> tenantEntries = handler.loadAll(tenantId, conn);
        return processEntities(handler, tenantEntries, tenantId, conn);
    }

    /**
     * Gets all configs of an org or tenant that match the given pattern.
     * @param pattern the pattern to search for
     * @param orgId the orgid
     * @param configName the config name
     * @param conn the connection
     * @return the list of loaded config objects
     * @throws SQLException for database errors
     * @throws StatusException for runtime errors
     */
    @NotNull
    public <T extends Entity, U extends BusinessLogic<T>> List<T> getConfigListByPattern(@NotNull Long orgId, @NotNull ConfigName configName, @NotNull T pattern, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(orgId, () -> "Cannot get config list '" + configName + "' by pattern. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot get config list '" + configName + "' by pattern. ConfigName is null.");
        Objects.requireNonNull(pattern, () -> "Cannot get config list '" + configName + "' by pattern. Pattern is null.");
        return getConfigList(orgId, configName, orgIdWrapper -> {
            try {
                // This mutates the shared pattern, so each supplier call rewrites the org id
                // fields for the org it is called with. In getConfigList the same pattern is used
                // first for the parent and then for the tenant. For auto-id configs whose pattern
                // already has an id, the org id fields keep the values the caller set.
                setOrgIdOnInsert(pattern, orgIdWrapper.getOrgId(), getConfig(configName));
                if (orgIdWrapper.getConfig() != null) {
                    return orgIdWrapper.getConfig().findMatching(pattern);
                }
                U repo = getRepository(configName);
                return repo.findByExample(pattern, conn);
            } catch (SQLException | DaoException e) {
                throw new SeltaToStateException(e.getMessage(), e);
            }
        }, conn);
    }

    /**
     * Loads all configs of a user/tenant.
     * @param orgId the orgInheritConfig Id  (Org or Tenant Id)
     * @param configName the config name
     * @param conn the connection
     * @param <T> type of the config to get from database
     * @param <U> configService to use
     * @return the config list
     * @throws SQLException on a SQl error
     * @throws StatusException for runtime errors
     * @throws ErrorCodeException for OrgId does not exist
     */
    public <T extends Entity, U extends BusinessLogic<T>> List<T> getConfigListByOrg(@NotNull Long orgId, @NotNull ConfigName configName, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(orgId, () -> "Cannot get config list '" + configName + "' by orgId. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot get config list '" + configName + "' by orgId. ConfigName is null.");
        OrgConfigHandler<T, U> handler = getConfig(configName);
        T pattern = handler.newEntity();
        // The org id fields are set here for the query. getConfigListByPattern rewrites them again
        // for each org it queries.
        writeAttributes(pattern, orgId, handler.getOrgIdFields());
        return getConfigListByPattern(orgId, configName, pattern, conn);
    }

    // Get config attribute value

    /**
     * Reads a long value from a config.
     * If the tenant inherits the config and may not edit it, the value is read from the parent.
     * No inheritance checks are made for this.
     *
     * @param orgId the orgid
     * @param configName the config type. Specifies which service to use for searching a value
     * @param getter the getter for the specific attribute to get the value from the config
     * @param conn the connection
     * @param <T> type of the config to get from database
     * @param <U> the service providing a config of entity type T
     * @return the value
     * @throws StatusException for internal errors
     */
    public <T extends Entity, U extends BusinessLogic<T>> long getLongConfigValue(@NotNull Long orgId,
                        @NotNull ConfigName configName, @NotNull Function<OrgIdWrapper, Long> getter, Connection conn) throws StatusException {
        return getConfigValue(orgId, configName, getter, conn);
    }

    /**
     * Reads a value from a config.
     * If the tenant inherits the config and may not edit it, the value is read from the parent.
     * No inheritance checks are made for this.
     *
     * @param <T> type of the config to get from database
     * @param <U> the service providing a config of entity type T
     * @param <V> the value type
     * @param orgId the orgid
     * @param configName the config type. Specifies which service to use for searching a value
     * @param getter the getter for the specific attribute to get the value from the config
     * @param conn the connection
     * @return the value
     * @throws StatusException for internal errors
     */
    private <T extends Entity, U extends BusinessLogic<T>, V> V getConfigValue(@NotNull Long orgId,
                        @NotNull ConfigName configName, @NotNull Function<OrgIdWrapper, V> getter, Connection conn) throws StatusException {
        Objects.requireNonNull(orgId, () -> "Cannot get value from config '" + configName + "'. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot get value from config '" + configName + "'. ConfigName is null.");
        Objects.requireNonNull(getter, () -> "Cannot get value from config '" + configName + "'. ConfigSupplier is null.");

        //check if tenant
        if (!OrgDao.isTenant(orgId, conn)) {
            return getter.apply(OrgIdWrapper.of(orgId));
        }

        //we know at this point that orgId is a tenant which has a parent
        Long tenantId = orgId;
        Org tenant = getTenant(tenantId, conn);
        Org parentOrg = getParentOrg(tenantId, conn);
        TenantInheritedConfigTO newInheritedConfig = getInheritanceState(tenant, configName, conn);

        // if we have creation at parent org level
        if (newInheritedConfig.isOrgInherit() && !newInheritedConfig.getEditable()) {
            return getter.apply(OrgIdWrapper.of(parentOrg.getId()));
        }

        return getter.apply(OrgIdWrapper.of(tenantId));
    }

    // default config methods

    /**
     * Gets the default config for a specific service.
     *
     * @param orgId id of org belonging to have config
     * @param configName name of the config, identifies the service that implements this.
     * @param conn the connection
     * @param <T> the entity type
     * @param <U> the business logic type
     * @return the config
     */
    @Nullable
    public <T extends Entity, U extends BusinessLogic<T>> T getDefaultConfig(@NotNull Long orgId, @NotNull ConfigName configName, Connection conn) {
        Objects.requireNonNull(orgId, () -> "Cannot get default onfig '" + configName + "'. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot get default config '" + configName + "'. ConfigName is null.");
        OrgConfigHandler<T, U> handler = getConfig(configName);

        //check if tenant
        if (!OrgDao.isTenant(orgId, conn)) {
            return handler.loadEntity(orgId);
        }

        try {
            //we know at this point that orgId is a tenant which has a parent
            Long tenantId = orgId;
            Org tenant = getTenant(tenantId, conn);
            T entity = handler.loadEntity(tenantId);
            TenantInheritedConfigTO newInheritedConfig = getInheritanceState(tenant, configName, conn);
            // Tenant-level inheritance applies the inherited attribute values to the default. If
            // the config is editable and a default exists, loadInheritedEntity returns that
            // default unprocessed.
            if (newInheritedConfig.isTenantInherit()) {
                return loadInheritedEntity(entity, handler, newInheritedConfig, tenantId, conn);
            }
            return processEntity(handler, entity, tenantId, conn);
        } catch (SQLException | StatusException e) {
            throw new SeltaToStateException("Cannot get default config '" + configName + "'.", e);
        }
    }

    // insert methods (configs/entities with an autogenerated id)

    /**
     * Insert a new config instance.
     *
     * @param orgId the insertOrgId (Org or Tenant Id)
     * @param configName the config name
     * @param data the data to insert
     * @param conn the connection
     * @param <T> the entity type
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     * @throws ErrorCodeException for Org does not exist
     */
    public <T extends Entity> void insertConfig(@NotNull Long orgId, @NotNull ConfigName configName, T data, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        insertConfigWith(orgId, configName, data, (BiAcceptor<OrgIdWrapper, T>) (orgIdWrapper, entity) -> {
            try {
                writeAttributes(entity, orgIdWrapper.getOrgId(), getConfig(configName).getOrgIdFields());
                BusinessLogic<T> repo = getRepository(configName);
                repo.upsertBo(entity, conn);
            } catch (BoException | StatusException | SQLException e) {
                throw new SeltaToStateException("Cannot insert a new instance of config " + configName + ": " + e.getMessage(), e);
            }
        }, conn);
    }

    /**
     * Inserts a new config instance.
     *
     * @param orgId         the inserted into org or tenant
     * @param configName the name of the config
     * @param pattern   the instance to insert
     * @param inserter  the inserter for the instance (used to implement custom insert behavior)
     * @param conn the connection
     * @param <T>       the entity type
     * @param <U>       the repository type
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     * @throws ErrorCodeException for Org does not exist
     */
    public <T extends Entity, U extends BusinessLogic<T>> void insertConfigWith(@NotNull Long orgId, @NotNull ConfigName configName, T pattern,
            BiAcceptor<OrgIdWrapper, T> inserter, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(orgId, () -> "Cannot insert config '" + configName + "'. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot insert config '" + configName + "'. ConfigName is null.");
        Objects.requireNonNull(pattern, () -> "Cannot insert config '" + configName + "'. Pattern is null.");
        Objects.requireNonNull(inserter, () -> "Cannot insert config '" + configName + "'. Inserter is null.");

        OrgConfigHandler<T, U> config = getConfig(configName);
        // Only auto-id configs can have several rows per org, so only those may be inserted
        // through this method.
        if (!config.needsSync()) {
            throw new OrgConfigException("Cannot insert new config " + configName + " because it does not use auto id generation.");
        }

        // Runs before the tenant check, so an org id in the pattern must match for orgs as well.
        checkOrgIdMatch(pattern, orgId, config);

        if (!OrgDao.isTenant(orgId, conn)) {
            inserter.accept(OrgIdWrapper.of(orgId), pattern);
            return;
        }

        //we know at this point that orgId is a tenant which has a parent
        Long tenantId = checkEditable(orgId, configName, conn);
        inserter.accept(OrgIdWrapper.of(tenantId), pattern);
    }

    // direct updates on configs

    /**
     * Updates a config maintaining the inheritance logic.
     *
     * @param orgId the org ID
     * @param configName the config name
     * @param updater a runnable that applies the update
     * @param conn the connection
     * @throws ErrorCodeException for Org does not exist
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    public <T extends Entity, U extends BusinessLogic<T>> void updateConfig(@NotNull Long orgId, @NotNull ConfigName configName,
            @NotNull Handler<OrgIdWrapper> updater, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        Objects.requireNonNull(orgId, () -> "Cannot update config '" + configName + "'. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot update config '" + configName + "'. ConfigName is null.");
        Objects.requireNonNull(updater, () -> "Cannot update config '" + configName + "'. ConfigSupplier is null.");

        //check if tenant
        if (!OrgDao.isTenant(orgId, conn)) {
            updater.handle(OrgIdWrapper.of(orgId));
            return;
        }

        //we know at this point that orgId is a tenant which has a parent
        Long tenantId = checkEditable(orgId, configName, conn);
        updater.handle(OrgIdWrapper.of(tenantId));
    }

    /**
     * Updates a single entity (by sequential id of config instances).
     *
     * @param orgId the org ID
     * @param configId        the id of the config. Must not be null.
     * @param otherEntity    the entity with changed values
     * @param configName the config name
     * @param conn the connection
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     * @throws ErrorCodeException for Org does not exist
     */
    public <T extends Entity, U extends BusinessLogic<T>> void updateConfigById(@NotNull Long orgId, @NotNull Long configId,
                @NotNull T otherEntity, @NotNull ConfigName configName, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(orgId, () -> "Cannot update config '" + configName + "' by config id. OrgId is null.");
        Objects.requireNonNull(configId, () -> "Cannot update config '" + configName + "' by config id. ConfigId is null.");
        Objects.requireNonNull(configName, () -> "Cannot update config '" + configName + "' by config id. ConfigName is null.");
        Objects.requireNonNull(otherEntity, () -> "Cannot update config '" + configName + "' by config id. Pattern is null.");

        OrgConfigHandler<T, U> config = getConfig(configName);
        checkOrgIdMatch(otherEntity, orgId, config);

        if (!config.needsSync()) {
            throw new OrgConfigException("Cannot insert new config " + configName + " because it does not use auto id generation.");
        }

        //load the existing entity
        T entity = loadEntityById(configId, configName, conn);

        //check if tenant
        if (OrgDao.isTenant(orgId, conn)) {

            // Tenants pass emptyMatches false. A tenant may update only rows whose org id equals
            // its own id, not entities without an org id and not the parent's.
            if (!isOrgMatch(entity, orgId, config, false)) {
                throw new OrgConfigException("Cannot update config " + configName + " because it belongs to a different org.");
            }

            //we know at this point that orgId is a tenant which has a parent
            Long tenantId = checkEditable(orgId, configName, conn);
            // The new values are forced onto the tenant id, so the update cannot move the row to
            // another org.
            setAttributes(otherEntity, tenantId, config.getOrgIdFields());
            updateConfigRecord(configId, configName, otherEntity, conn);
            return;
        }

        // For orgs, an id that finds no entity skips the check. updateConfigRecord then reports
        // the missing row through its zero count.
        if (entity != null && !isOrgMatch(entity, orgId, config, true)) {
            throw new OrgConfigException("Cannot update config " + configName + " because it belongs to a different org.");
        }

        updateConfigRecord(configId, configName, otherEntity, conn);
    }

    private <T extends Entity, U extends BusinessLogic<T>> void updateConfigRecord(@NotNull Long configId, @NotNull ConfigName configName, @NotNull T otherEntity, Connection conn) throws StatusException, SQLException {
        OrgConfigHandler<T, U> config = getConfig(configName);
        T pattern = config.newEntity();
        // The replace pattern holds only the id, so the match is by id alone.
        pattern.setId(configId);
        try {
            U repo = getRepository(configName);
            long cnt = repo.replaceBo(otherEntity, pattern, conn);
            // Exactly one row must be replaced. A count of 0 means the id does not exist, and more
            // than 1 is reported as an error with the count.
            if (cnt == 0) {
                throw new SeltaToDetailedStateException("Cannot update config '" + configName + "' with ID '" + configId + "'. The config does not exist.");
            } else if (cnt != 1) {
                throw new SeltaToDetailedStateException("Updated " + cnt + " config '" + configName + "' with ID '" + configId + "'. Must be exactly 1!");
            }
        } catch (BoException e) {
            throw new SeltaToDetailedStateException("Cannot update config '" + configName + "' by id with ID '" + configId + "': " + e.getMessage(), e);
        }
    }

    /**
     * Updates a config of an org or tenant with the given updater.
     * The org id fields of the entity are set to the org or tenant id.
     *
     * @param orgId the org ID
     * @param configName the config name
     * @param otherEntity the entity with changed values
     * @param configUpdater returns the number of changed config entries
     * @param conn the connection
     * @throws ErrorCodeException for OrgId does not exist
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    public <T extends Entity, U extends BusinessLogic<T>> long updateConfigWith(@NotNull Long orgId, @NotNull ConfigName configName, @NotNull T otherEntity,
            ValueComputer<OrgIdWrapper, T> configUpdater, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        Objects.requireNonNull(orgId, () -> "Cannot update config '" + configName + "'. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot update config '" + configName + "'. ConfigName is null.");
        Objects.requireNonNull(otherEntity, () -> "Cannot update config '" + configName + "'. Pattern is null.");
        Objects.requireNonNull(configUpdater, () -> "Cannot update config '" + configName + "'. ConfigUpdater is null.");

        OrgConfigHandler<T, U> config = getConfig(configName);
        checkOrgIdMatch(otherEntity, orgId, config);

        //no need to continue if orgId is not a tenant
        if (!OrgDao.isTenant(orgId, conn)) {
            // The org id fields are forced to the target org before the updater runs, whatever the
            // entity held.
            setAttributes(otherEntity, orgId, config.getOrgIdFields());
            return configUpdater.compute(OrgIdWrapper.of(orgId), otherEntity);
        }

        //we know at this point that orgId is a tenant which has a parent
        Long tenantId = checkEditable(orgId, configName, conn);
        setAttributes(otherEntity, tenantId, config.getOrgIdFields());
        return configUpdater.compute(OrgIdWrapper.of(tenantId), otherEntity);
    }

    // update and delete methods for unique keys

    /**
     * Updates the config entry of an org or tenant with the given configName.
     * If the org has no entry yet, the default entry or a copy of the given entity is inserted first.
     * If multiple entries are found, an exception is thrown.
     *
     * @param orgId the org ID
     * @param configName        the name of the config to update
     * @param otherEntity         the updated entity
     * @param conn the connection
     * @param <T>               the entity type
     * @throws ErrorCodeException for OrgId does not exist
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    public <T extends Entity, U extends BusinessLogic<T>> void updateOrgConfig(@NotNull Long orgId, @NotNull ConfigName configName, @NotNull T otherEntity, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        Objects.requireNonNull(configName, () -> "Cannot update config '" + configName + "' by org. Config name is null.");
        Objects.requireNonNull(orgId, () -> "Cannot update config '" + configName + "' by org. Org or tenant id is null.");
        Objects.requireNonNull(otherEntity, () -> "Cannot update config '" + configName + "' by org. Pattern is null.");

        OrgConfigHandler<T, U> config = getConfig(configName);
        // This method replaces the single row of an org. Auto-id configs can have several rows per
        // org and are rejected.
        if (config.needsSync()) {
            throw new OrgConfigException("Cannot update a config with autoid '" + configName + "' in org config update method.");
        }

        //no need to continue if orgId is not a tenant, isEditable() is implicitly true for org configs
        if (OrgDao.isTenant(orgId, conn)) {
            //we know at this point that orgId is a tenant which has a parent
            // The editability check runs before any insert below, so a non-editable tenant gets no
            // new row.
            checkEditable(orgId, configName, conn);
        }

        U repo = getRepository(configName);
        // Configs without auto ids keep at most one row per org, keyed only by the org id fields.
        // If no row exists yet, one is inserted first so the update below has a row to replace. If
        // the handler has no default, the given values are inserted directly and no update is
        // needed.
        if (!isConfigPresent(config, orgId, configName, repo, conn)) {
            // no record yet: insert the default entity or, if there is none, a copy of the given entity
            T entry = config.loadEntity(orgId);
            if (entry == null) {
                entry = copyPattern(otherEntity, orgId, config);
                insertEntity(config, orgId, entry, repo, conn);
                return;
            }

            insertEntity(config, orgId, entry, repo, conn);
        }

        // The copy is made with a null org id so its org id fields are cleared. checkOrgIdMatch in
        // updateConfigWith skips null values, and updateConfigWith then writes the target id into
        // those fields itself. The clone also leaves the caller's entity unchanged.
        updateConfigWith(orgId, configName, copyPattern(otherEntity, null, config), (orgIdWrapper, entity) -> {
            try {
                return updateEntity(config, orgIdWrapper.getOrgId(), entity, repo, conn);
            } catch (SQLException | StatusException e) {
                throw new SeltaToStateException(e.getMessage(), e);
            }
        }, conn);
    }

    private <T extends Entity, U extends BusinessLogic<T>> T copyPattern(T otherEntity, Long orgId, OrgConfigHandler<T, U> config) {
        T pattern;
        try {
            //noinspection unchecked
            pattern = (T)otherEntity.clone();
        } catch (CloneNotSupportedException e) {
            throw new SeltaToStateException("Cannot create copy of given pattern for " + config.getConfigName() + ": " + e.getMessage(), e);
        }

        // A null orgId clears the org id fields of the copy.
        writeAttributes(pattern, orgId, config.getOrgIdFields());
        return pattern;
    }

    private <T extends Entity, U extends BusinessLogic<T>> long updateEntity(OrgConfigHandler<T, U> config, Long orgId, T entity, BusinessLogic<T> repo, Connection conn) throws SQLException, StatusException {
        long cnt;
        T pattern = config.newEntity();
        // The pattern holds only org id fields, so every row of that org is replaced.
        // isConfigPresent ensures there is at most one.
        writeAttributes(pattern, orgId, config.getOrgIdFields());
        try {
            cnt = repo.replaceBo(entity, pattern, conn);
        } catch (BoException e) {
            // BoException is wrapped so that callers only deal with StatusException.
            throw new StatusException(e.getMessage(), e);
        }

        return cnt;
    }

    private <T extends Entity, U extends BusinessLogic<T>> void insertEntity(OrgConfigHandler<T, U> config, Long orgId, T entity, BusinessLogic<T> repo, Connection conn) throws SQLException, StatusException {
        try {
            repo.upsertBo(entity, conn);
        } catch (BoException e) {
            throw new StatusException(e.getMessage(), e);
        }
    }

    private <T extends Entity, U extends BusinessLogic<T>> boolean isConfigPresent(OrgConfigHandler<T, U> config, Long orgId, ConfigName configName, BusinessLogic<T> repo, Connection conn) throws SQLException {
        T filter = config.newEntity();
        writeAttributes(filter, orgId, config.getOrgIdFields());
        long cnt = repo.countRows(filter, conn);
        // More than one row for an org id breaks the one-row-per-org rule and is reported instead
        // of picking one.
        if (cnt > 1) {
            throw new OrgConfigException("Found " + cnt + " configurations of " + configName + " for org with ID '"
                    + orgId + "'. Must be exactly 1!");
        }
        return cnt > 0;
    }

    /**
     * Deletes a single entity for a certain org/tenant by forwarding the call to the service.
     *
     * @param orgId the org ID
     * @param configName the config name
     * @param configDeleter the lambda that deletes the config
     * @param conn the connection
     * @throws ErrorCodeException for OrgId does not exist
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    public <T extends Entity, U extends BusinessLogic<T>> void deleteConfig(@NotNull Long orgId, @NotNull ConfigName configName,
            Acceptor<OrgIdWrapper> configDeleter, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        Objects.requireNonNull(orgId, () -> "Cannot delete config '" + configName + "'. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot delete config '" + configName + "'. ConfigName is null.");
        Objects.requireNonNull(configDeleter, () -> "Cannot delete config '" + configName + "'. ConfigDeleter is null.");

        //check if tenant
        if (!OrgDao.isTenant(orgId, conn)) {
            configDeleter.accept(OrgIdWrapper.of(orgId));
            return;
        }

        //we know at this point that orgId is a tenant which has a parent
        Long tenantId = checkEditable(orgId, configName, conn);
        configDeleter.accept(OrgIdWrapper.of(tenantId));
    }

    /**
     * Deletes the entities matching a pattern for a certain org/tenant.
     * @param pattern the pattern to search for
     * @param orgId the orgId
     * @param configName the config name
     * @param conn the connection
     * @return the number of deleted rows
     * @throws ErrorCodeException for OrgId does not exist
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    public <T extends Entity, U extends BusinessLogic<T>> long deleteConfigPattern(@NotNull Long orgId, @NotNull ConfigName configName, @NotNull T pattern, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        Objects.requireNonNull(orgId, () -> "Cannot delete config '" + configName + "'. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot delete config '" + configName + "'. ConfigName is null.");
        Objects.requireNonNull(pattern, () -> "Cannot delete config '" + configName + "'. Pattern is null.");

        OrgConfigHandler<T, U> handler = getConfig(configName);
        // Any org id already in the pattern must equal orgId before it is rewritten below. An
        // id-only pattern of an auto-id config keeps its org id fields, because setOrgIdOnInsert
        // skips them.
        checkOrgIdMatch(pattern, orgId, handler);

        //check if tenant
        if (!OrgDao.isTenant(orgId, conn)) {
            // For all other patterns the org id fields are forced to the org, so the delete
            // matches only that org's rows.
            setOrgIdOnInsert(pattern, orgId, handler);
            U repo = getRepository(configName);
            return repo.deleteBoCount(pattern, conn);
        }

        //we know at this point that orgId is a tenant which has a parent
        Long tenantId = checkEditable(orgId, configName, conn);
        setOrgIdOnInsert(pattern, tenantId, handler);
        U repo = getRepository(configName);
        return repo.deleteBoCount(pattern, conn);
    }

    /**
     * Deletes a config instance by its id.
     *
     * @param configId the id of the entry to delete
     * @param orgOrTenantId the org ID to delete the config entry for
     * @param configName the config name
     * @param conn the connection
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     * @throws ErrorCodeException for OrgId does not exist
     */
    public <T extends Entity, U extends BusinessLogic<T>> void deleteConfigById(@NotNull Long configId, @NotNull Long orgOrTenantId,
            @NotNull ConfigName configName, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        Objects.requireNonNull(configId, () -> "Cannot delete config '" + configName + "' by config id. ConfigId is null.");
        Objects.requireNonNull(orgOrTenantId, () -> "Cannot delete config '" + configName + "' by config id. OrgId is null.");
        Objects.requireNonNull(configName, () -> "Cannot delete config '" + configName + "' by config id. ConfigName is null.");

        OrgConfigHandler<T, U> handler = getConfig(configName);
        if (!handler.needsSync()) {
            throw new OrgConfigException("Cannot delete config " + configName + " because it does not use auto id generation.");
        }

        //load the entity; nothing to delete if it does not exist
        T entity = loadEntityById(configId, configName, conn);
        // Deleting an id that does not exist is a no-op, not an error.
        if (entity == null) {
            return;
        }

        //test that org matches (configs without org id match for orgs, but not for tenants)
        if (OrgDao.isTenant(orgOrTenantId, conn) && !isOrgMatch(entity, orgOrTenantId, handler, false)) {
            // A tenant may delete only entities carrying its own org id. Entities without an org
            // id and parent entities are rejected.
            throw new OrgConfigException("Cannot delete config " + configName + " because it belongs to a different org.");
        }
        // For orgs, an entity without any org id counts as a match.
        if (!OrgDao.isTenant(orgOrTenantId, conn) && !isOrgMatch(entity, orgOrTenantId, handler, true)) {
            throw new OrgConfigException("Cannot delete config " + configName + " because it belongs to a different org.");
        }

        //check if tenant
        if (OrgDao.isTenant(orgOrTenantId, conn) && !belongsToOrg(entity, orgOrTenantId, handler, conn)) {
            //we know at this point that orgId is a tenant which has a parent
            Long tenantId = checkEditable(orgOrTenantId, configName, conn);
            deleteConfig(tenantId, configName, orgIdWrapper -> {
                T context = handler.newEntity();
                // The delete pattern holds only the config id.
                context.setId(configId);
                try {
                    U repo = getRepository(configName);
                    repo.deleteBo(context, conn);
                } catch (StatusException | SQLException e) {
                    throw new SeltaToStateException("Cannot delete config by id: " + e.getMessage(), e);
                }
            }, conn);
            return;
        }
        deleteConfig(orgOrTenantId, configName, orgIdWrapper -> {
            T context = handler.newEntity();
            context.setId(configId);
            try {
                U repo = getRepository(configName);
                repo.deleteBo(context, conn);
            } catch (StatusException | SQLException e) {
                throw new SeltaToStateException("Cannot delete config by id: " + e.getMessage(), e);
            }
        }, conn);
    }

    /**
     * The ServiceAnnotation check runs before and independent of the inheritance state. Such
     * configs can never be changed by a tenant. The returned id is the given one, and callers use
     * it as the tenant id. getTenant throws if the id is not a tenant.
     */
    @NotNull
    private <T extends Entity, U extends BusinessLogic<T>> Long checkEditable(@NotNull Long orgId, @NotNull ConfigName configName, Connection conn) throws SQLException, StatusException, ErrorCodeException {
        Org tenant = getTenant(orgId, conn);
        if (OrgConfigHandler.hasAnnotation(getConfig(configName), ServiceAnnotation.class)) {
            throw new SeltaToStateException("Cannot update (or delete) config. Changes and updates are disabled by annotation ConfigNotEditable.");
        }
        TenantInheritedConfigTO newInheritedConfig = getInheritanceState(tenant, configName, conn);
        if (!newInheritedConfig.getEditable()) {
            throw new SeltaToStateException("Cannot update (or delete) config. Changes and updates are disabled by the parent org.");
        }
        return orgId;
    }

    /**
     * Ensures that all fields containing the org id match the given org id.
     *
     * @param pattern the entity pattern to update the instance to
     * @param orgId the org IDs
     * @param handler the handler for the config
     * @param <T> the entity type
     * @param <U> the business logic type
     */
    private <T extends Entity, U extends BusinessLogic<T>> void checkOrgIdMatch(T pattern, @NotNull Long orgId, @NotNull OrgConfigHandler<T, U> handler)
    {
        for (String field : handler.getOrgIdFields()) {
            Long orgIdFromConfig = getAttribute(pattern, field, Long.class);
            // Null org id values in the pattern are accepted and are filled in later by the
            // callers. For example, a pattern with orgid 7 used for org 8 throws.
            if (orgIdFromConfig != null && !orgIdFromConfig.equals(orgId)) {
                throw new OrgConfigException("The config pattern contains a value for the org id which does not match the org/tenant id (orgIdFromConfig=" + orgIdFromConfig + ", orgOrTenantId=" + orgId + ")");
            }
        }
    }

    /**
     * Checks if a config object belongs to an org.
     * If orgId is a tenant, checks also against the parent.
     *
     * @param config  the config entry to check
     * @param orgId the org ID to check
     * @param context the context used to identify the attribute
     * @param conn the connection
     * @param <T>     the type of the config entry
     * @return true, if the config object belongs to the org, false if it belongs to the parent org
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    private <T extends Entity, U extends BusinessLogic<T>> boolean belongsToOrg(@NotNull T config, @NotNull Long orgId, @NotNull OrgConfigHandler<T, U> context, Connection conn) throws SQLException, StatusException {
        // Takes the first non-null value over all org id fields. Later fields are not read once
        // one has a value.
        Long configOrg = getAttribute(config, context.getOrgIdFields(), Long.class);
        if (configOrg == null) {
            // the entity does not define any org id attribute
            if (Collections.disjoint(Arrays.asList(config.defAttributes()), context.getOrgIdFields())) {
                return true;
            }
            Logger.logWarning("The loaded config '" + context.getConfigName() + "' (" + config + ") with ID '"
                    + config.getId() + "' does not have an attribute orgId to check whether it belongs to the org/tenant '" + orgId + "'.");
        }
        if (Objects.equals(orgId, configOrg)) {
            return true;
        }

        if (!OrgDao.isTenant(orgId, conn)) {
            throw new OrgConfigException("The loaded config '" + context.getConfigName() + "' belongs to a different org.");
        }

        // The method has three outcomes. It returns true for the org's own entity and false for an
        // entity of the tenant's parent, and it throws for any other org. Callers treat false as
        // "inherited from the parent".
        if (!Objects.equals(getTenant(orgId, conn).getParentOrgId(), configOrg)) {
            throw new OrgConfigException("The loaded config '" + context.getConfigName() + "' does not belong to the parent org of the tenant with Id '"
                    + orgId + "'.");
        }
        //parent org
        return false;
    }

    /**
     * Checks if a config object belongs to the given org.
     *
     * @param config  the config entry to check
     * @param orgId the org ID to check
     * @param context the context used to identify the attribute
     * @param emptyMatches true, if a config without org id matches
     * @param <T>     the type of the config entry
     * @return true, if the config object belongs to the org
     */
    private <T extends Entity, U extends BusinessLogic<T>> boolean isOrgMatch(T config, @NotNull Long orgId, @NotNull OrgConfigHandler<T, U> context, boolean emptyMatches) {
        Long configOrg = getAttribute(config, context.getOrgIdFields(), Long.class);
        // && binds tighter than ||, so this reads (emptyMatches && configOrg == null) ||
        // (configOrg != null && configOrg.equals(orgId)). With emptyMatches false, an entity whose
        // org id fields are all null or absent never matches. With it true, such an entity matches
        // every org. For example, with orgId 5, a configOrg of 5 matches, 7 does not, and null
        // matches only when emptyMatches is true.
        return emptyMatches && configOrg == null || configOrg != null && configOrg.equals(orgId);
    }

    /**
     * Loads an entity from the DB by its id.
     *
     * @param id the id of the entry to load
     * @param configName the config name
     * @param <T> the entity type
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    private <T extends Entity, U extends BusinessLogic<T>> T loadEntityById(@NotNull Long id, @NotNull ConfigName configName, Connection conn) throws StatusException, SQLException {
        U repo = getRepository(configName);
        return repo.findById(id, conn);
    }

    /**
     * Process a config and adds the org ID.
     * Inherited attributes are overwritten with the current org ID.
     *
     * @param config the config to process
     * @param tenantOrParentId the org Id of the config
     * @param conn the connection
     * @param <T>     the type of the config
     * @return the processed config entry
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    @Nullable
    private <T extends Entity, U extends BusinessLogic<T>> T processEntity(OrgConfigHandler<T, U> handler, @Nullable T config, @NotNull Long tenantOrParentId, Connection conn) throws StatusException, SQLException {
        // processEntities changes the entities in place and not the list, so the immutable
        // singleton list is enough. A null config gives null without any processing.
        return config == null ? null : processEntities(handler, Collections.singletonList(config), tenantOrParentId, conn).get(0);
    }

    /**
     * Process a list of config entities (configs) and adds or updates the org ID of all list entries.
     * Inherited attributes are overwritten with the current org ID.
     *
     * @param handler the config handler
     * @param configs a list of configs
     * @param tenantOrParentId the org ID
     * @param conns the connection
     * @param <T>     entity type
     * @return the processed config list
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    @NotNull
    private <T extends Entity, U extends BusinessLogic<T>> List<T> processEntities(OrgConfigHandler<T, U> handler,
            @NotNull List<T> configs, @NotNull Long tenantOrParentId, Connection conns) throws StatusException, SQLException {
        // get org id values from entity
        for (T config : configs) {
            // Only the literal attribute "orgid" is read here, not the handler's org id fields, so
            // the mismatch flag reflects that one attribute alone. The flag must be set before the
            // org id fields are overwritten just below. Afterwards the value would always equal
            // tenantOrParentId, and an entity taken from the parent could no longer be told apart.
            Long entityOrgId = getAttribute(config, "orgid", Long.class);
            if (entityOrgId == null || entityOrgId.equals(tenantOrParentId)) {
                //org id already matches or is set in setAttributes
            } else {
                config.setOrgMismatch(true);
            }

            //update org ID because of inheritance
            setAttributes(config, tenantOrParentId, handler.getOrgIdFields());
        }

        // Audit fields
        if (!handler.getAuditFields().isEmpty()) {
            // All audit fields get the admin id of the target org. A null admin id is written as
            // null. The id is cached per org.
            Long adminId = getTenantAdminId(tenantOrParentId, conns);
            for (String attr : handler.getAuditFields()) {
                configs.forEach(config -> setAttribute(config, adminId, attr));
            }
        }

        // User group ids are mapped for getIgnoredFields and generic user group ids for
        // getRelations. A group that cannot be mapped keeps its parent id in the field, because
        // the mapping return values are not checked here.
        mapUserGroupIds(handler.getIgnoredFields(), configs, tenantOrParentId, conns);

        mapGenericUserGroupIds(handler.getRelations(), configs, tenantOrParentId, conns);

        //apply functions
        for (var entry : handler.getCustomFunctions().entrySet()) {
            // Custom functions run after org ids, audit fields and group ids are rewritten, so
            // they see the rewritten values.
            for (T config : configs) {
                Object oldValue = getAttribute(config, entry.getKey());
                Object newValue = entry.getValue().apply(tenantOrParentId, oldValue);
                setAttribute(config, newValue, entry.getKey());
            }
        }

        //post processing
        if (OrgDao.isTenant(tenantOrParentId, conns)) {
            // postProcess runs only when the target id is a tenant. Plain org configs are returned
            // without it.
            configs.forEach(handler::postProcess);
        }

        return configs;
    }

    /**
     * Maps a user group ID from the parent org to the current one.
     * The given user group it the wrong one because it references another org.
     *
     * @param fields the user group ID fields to map
     * @param configs the configs processed
     * @param tenantId the tenant ID
     * @param <T> the type of the config
     * @param conn the connection
     */
    private <T extends Entity> void mapUserGroupIds(@NotNull List<String> fields, @NotNull List<T> configs, @NotNull Long tenantId, Connection conn) {
        for (T config : configs) {
            mapUserGroupId(fields, config, tenantId, conn);
        }
    }

    /**
     * Maps a user group ID from the parent org to the current one.
     * The given user group id it the wrong one because it references another org.
     *
     * @param fields the user group ID fields to map
     * @param config the config to process
     * @param tenantId the tenant ID
     * @param <T> the type of the config
     * @param conn the connection
     * @return true on success, false if the usergroup id could not be mapped
     */
    private <T extends Entity> boolean mapUserGroupId(@NotNull List<String> fields, @NotNull T config, @NotNull Long tenantId, Connection conn) {
        boolean success = true;
        for (String field : fields) {
            Long parentOrgGroup = getAttribute(config, field, Long.class);
            if (parentOrgGroup == null) {
                continue;
            }
            Long tenantGroup = mapUserGroupId(parentOrgGroup, tenantId, conn);
            if (tenantGroup == null) {
                success = false;
            } else {
                // The cast to Object picks the general setAttribute overload directly.
                setAttribute(config, (Object) tenantGroup, field);
            }
        }
        return success;
    }

    /**
     * Maps generic user group IDs from the parent org to the current one.
     * The given user group id it the wrong one because it references another org.
     *
     * @param fields the user group ID fields to map
     * @param configs the configs to process
     * @param tenantId the tenant ID
     * @param <T> the type of the config
     * @param conn the connection
     */
    private <T extends Entity> void mapGenericUserGroupIds(@NotNull List<String> fields, @NotNull List<T> configs, @NotNull Long tenantId, Connection conn) {
        for (T config : configs) {
            mapGenericUserGroupId(fields, config, tenantId, conn);
        }
    }

    /**
     * Maps a generic user group ID from the parent org to the current one.
     * The given user group id it the wrong one because it references another org.
     *
     * @param fields the user group ID fields to map
     * @param config the config to process
     * @param tenantId the tenant ID
     * @param <T> the type of the config
     * @param conn the connection
     * @return true on success, false if the usergroup id could not be mapped
     */
    @SuppressWarnings("UnusedReturnValue")
    private <T extends Entity> boolean mapGenericUserGroupId(@NotNull List<String> fields, @NotNull T config, @NotNull Long tenantId, Connection conn) {
        boolean success = true;
        for (String field : fields) {
            Long parentGenericUserGroup = getAttribute(config, field, Long.class);
            if (parentGenericUserGroup == null) {
                continue;
            }
            Long tenantGenericUserGroup = mapGenericUserGroupId(parentGenericUserGroup, tenantId, conn);

            if (tenantGenericUserGroup == null) {
                success = false;
            } else {
                setAttribute(config, (Object) tenantGenericUserGroup, field);
            }
        }
        return success;
    }

    /**
     * Sets an attribute in an entity.
     * If the field does not exist, the attribute is ignored, because it may not be defined in the fields (e.g. if this is a pattern)
     *
     * @param entity the entity to set the attribute for
     * @param value the value to set
     * @param field the attribute name
     */
    private <T extends Entity> void setAttribute(@NotNull T entity, Long value, @NotNull String field) {
        // The cast selects the Object overload. Without it, overload resolution would pick this
        // Long method again and recurse.
        setAttribute(entity, (Object)value, field);
    }

    /**
     * Sets the org id fields of an entity.
     * If a field does not exist, it is ignored, because it may not be defined in the fields (e.g. if this is a pattern)
     *
     * @param context the context where attributes are to be set
     * @param orgId the value to set
     * @param orgIdFields the attribute names
     */
    private <T extends Entity> void setAttributes(@NotNull T context, Long orgId, @NotNull List<String> orgIdFields) {
        writeAttributes(context, orgId, orgIdFields);
    }

    /**
     * Sets the org id fields of an entity, unless the config uses auto ids and the entity already has an id.
     *
     * @param entity the entity to set the attribute for
     * @param value the value to set
     * @param handler type of generic service handler
     */
    private <T extends Entity, U extends BusinessLogic<T>> void setOrgIdOnInsert(@NotNull T entity, @NotNull Long value, OrgConfigHandler<T, U> handler) {
        // An auto-id entity that already has an id keeps its org id fields as set. Everything else
        // gets all org id fields set to the given value.
        if (handler.needsSync() && entity.getId() != null) {
            return;
        }

        var orgFields = handler.getOrgIdFields();
        setAttributes(entity, value, orgFields);
    }

    /**
     * Sets the same value to several attributes of an entity.
     * If a field does not exist, it is ignored, because it may not be defined in the fields (e.g. if this is a pattern)
     *
     * @param context the context where attributes are to be set
     * @param value the value to set
     * @param attrNames the attribute names
     */
    private <T extends Entity> void writeAttributes(@NotNull T context, Long value, List<String> attrNames) {
        for (String attr : attrNames) {
            setAttribute(context, (Object) value, attr);
        }
    }

    /**
     * Sets an attribute in an entity.
     * If the field does not exist, the attribute is ignored, because it may not be defined in the fields (e.g. if this is a pattern)
     *
     * @param entity the entity to set the attribute for
     * @param value the value to set
     * @param field the attribute name
     * @param <T>   the entity type
     */
    private <T extends Entity> void setAttribute(T entity, Object value, @NotNull String field) {
        // Attribute names are lowercased before the setter lookup, so callers may pass any case. A
        // missing setter is silently ignored, which lets patterns and entity types without org id
        // fields pass through. The value is converted to the setter's single parameter type first.
        Method setter = BeanAccessors.findSetter(entity, field.toLowerCase());
        if (setter == null) {
            return;
        }

        Class<?> fieldType = setter.getParameterTypes()[0];
        try {
            setter.invoke(entity, SoapRequestUtils.convertValue(value, fieldType));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new SeltaToStateException("Cannot set attribute in field " + field + ": " + e.getMessage(), e);
        }
    }

    /**
     * Gets an attribute from an entity as object.
     *
     * @param entity the entity to get the attribute for
     * @param field the attribute name
     * @param <T>   the entity type
     * @return the object or null if the entity does not have the attribute
     */
    @Nullable
    private <T extends Entity> Object getAttribute(T entity, String field) {
        Method setter = BeanAccessors.findGetter(entity, field.toLowerCase());
        if (setter == null) {
            return null;
        }

        try {
            return setter.invoke(entity);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new SeltaToStateException("Cannot get attribute in field " + field + ": " + e.getMessage(), e);
        }
    }

    /**
     * Gets the first non-null attribute from an entity of the given type.
     *
     * @param entity the entity to get the attribute for
     * @param field the attribute names
     * @param resultClass the output type
     * @param <T>   the entity type
     * @param <R>   the return type
     * @return the first non-null value or null if none is found
     */
    @Nullable
    private <T extends Entity, R> R getAttribute(T entity, @NotNull List<String> field, Class<R> resultClass) {
        for (var fieldEntry : field) {
            @SuppressWarnings("unchecked")
            R value = getAttribute(entity, fieldEntry, resultClass);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Gets an attribute from an entity of the given type.
     *
     * @param entity the entity to get the attribute for
     * @param field the attribute name
     * @param resultClass the output type
     * @param <T>   the entity type
     * @param <R>   the result type
     * @return the value or null if the entity does not have the attribute
     */
    @Nullable
    private <T extends Entity, R> R getAttribute(T entity, @NotNull String field, Class<R> resultClass) {
        Method setter = BeanAccessors.findGetter(entity, field.toLowerCase());
        if (setter == null) {
            return null;
        }

        try {
            Object value = setter.invoke(entity);
            // Conversion happens only when the runtime class differs exactly. For example, an
            // Integer 5 requested as Long goes through convertValue. A subclass of resultClass is
            // also converted rather than cast.
            if (value == null || value.getClass() == resultClass)
                return (R)value;
            else return (R) SoapRequestUtils.convertValue(value, resultClass);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new SeltaToStateException("Cannot get attribute in field " + field + ": " + e.getMessage(), e);
        }
    }

    /**
     * Checks if the given org is the parent of the given tenant.
     * If the tenant is not a tenant or not the parent, an exception is thrown.
     *
     * @param orgId the Id of the org
     * @param tenantId the Id of the tenant
     * @param context a context message
     * @param conn the connection
     */
    private void checkParentOrg(@NotNull Long orgId, @NotNull Long tenantId, String context, Connection conn) {
        //shortcut if the id is full match
        if (Objects.equals(orgId, tenantId)) {
            //no need to compare groups
            return;
        }

        Org tenant = getTenant(tenantId, conn);
        // A tenant without a parent always fails this check.
        if (tenant.getParentOrgId() == null || !tenant.getParentOrgId().equals(orgId)) {
            throw new SeltaToStateException(context + ": the org is not the parent of the tenant (org: "
                    + orgId + ", tenant: " + tenant.getId() + ", parent: " + tenant.getParentOrgId() + ").");
        }
    }

    /**
     * Finds the tenant usergroup with the name of the given parent org usergroup.
     *
     * @param parentOrgUserGroupId the parent usergroup ID from parent org
     * @param orgId the Id of the tenant
     * @return the usergroup ID from tenant, or null if not found
     */
    @Nullable
    private Long mapUserGroupId(@NotNull Long parentOrgUserGroupId, @NotNull Long orgId, Connection conn) {
        Objects.requireNonNull(parentOrgUserGroupId, "Cannot map user group id from parent org to tenant. Parent org user group ID is null.");
        Objects.requireNonNull(orgId, "Cannot map user group id from parent org to tenant. Tenant ID is null.");

        UserGroup parentUserGroup;
        try {
            parentUserGroup = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findById(parentOrgUserGroupId, conn);
        } catch (SQLException | StatusException e) {
            throw new SeltaToStateException("Could not load usergroup from org: " + e.getMessage(), e);
        }
        if (parentUserGroup == null) {
            Logger.logWarning("Did not find a usergroup with id '" + parentOrgUserGroupId + "' in org.");
            return null;
        }

        // The group must belong to the tenant itself or to the tenant's parent, otherwise this
        // throws.
        checkParentOrg(parentUserGroup.getOrgId(), orgId, "Cannot load user group", conn);

        UserGroup tenantGroup;
        try {
            // Groups are matched by name. A tenant group with the same name as the parent group is
            // taken as its counterpart.
            tenantGroup = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findByName(parentUserGroup.getName(), orgId, conn);
        } catch (SQLException | StatusException e) {
            throw new SeltaToStateException("Could not load usergroup from tenant: " + e.getMessage(), e);
        }
        if (tenantGroup == null) {
            Logger.logWarning("Did not find a usergroup with name '" + parentUserGroup.getName()
                    + "' in tenant with ID '" + orgId + "'.");
            return null;
        }

        return tenantGroup.getId();
    }

    /**
     * Maps a generic usergroup ID of the parent org to the generic usergroup ID in the tenant.
     * If the generic user group could not be mapped, null is returned.
     *
     * @param parentOrgGenericUserGroupId the parent generic user group ID from parent org
     * @param orgId the Id of the tenant
     * @param conn the connection
     * @return the generic user group ID in the tenant, or null if not found
     */
    @Nullable
    private Long mapGenericUserGroupId(@NotNull Long parentOrgGenericUserGroupId, @NotNull Long orgId, Connection conn) {
        Objects.requireNonNull(parentOrgGenericUserGroupId, "Cannot map generic user group id from parent org to tenant. Parent org generic user group ID is null.");
        Objects.requireNonNull(orgId, "Cannot map generic user group id from parent org to tenant. Tenant ID is null.");

        GenericUserGroup parentOrgGroup;
        try {
            parentOrgGroup = BusinessLogicRegistry.getInstance(GenericUserGroupBo.class).findById(parentOrgGenericUserGroupId, conn);
        } catch (SQLException | StatusException e) {
            throw new SeltaToStateException("Could not load generic usergroup from org: " + e.getMessage(), e);
        }
        if (parentOrgGroup == null) {
            Logger.logWarning("Did not find a generic usergroup with id '" + parentOrgGenericUserGroupId + "' in org.");
            return null;
        }

        GenericUserGroup generic = mapGenericUserGroup(parentOrgGroup, orgId, conn);
        if (generic == null) {
            Logger.logWarning("Could not map the generic usergroup with id '"
                    + parentOrgGenericUserGroupId + "' in org to a generic user group in tenant.");
            return null;
        }

        return generic.getId();
    }

    /**
     * Maps a generic usergroup of the parent org to the generic usergroup of the tenant
     * that references the local usergroup with the same name.
     * If the generic user group references a local user group which was not found, null is returned.
     * If the generic user group points to an external group, null is returned.
     *
     * @param parentOrgGenericUserGroup the parent generic user group from parent org
     * @param tenantId the Id of the tenant
     * @param conn the connection
     * @return the generic user group in the tenant, or null if not found
     */
    @Nullable
    public GenericUserGroup mapGenericUserGroup(@NotNull GenericUserGroup parentOrgGenericUserGroup, @NotNull Long tenantId, Connection conn) {
        Objects.requireNonNull(parentOrgGenericUserGroup, "Cannot map generic user group from parent org to tenant. Generic user group ID is null.");
        Objects.requireNonNull(tenantId, "Cannot map generic user group from parent org to tenant. Tenant ID is null.");

        //shortcut if the id is full match
        if (Objects.equals(parentOrgGenericUserGroup.getOrgId(), tenantId)) {
            return parentOrgGenericUserGroup;
        }

        // Throws if the group belongs to an org that is neither the tenant nor its parent.
        checkParentOrg(parentOrgGenericUserGroup.getOrgId(), tenantId, "Cannot load generic user group", conn);

        // type 2 references an external usergroup
        if (parentOrgGenericUserGroup.getType().intValue() == 2) {
            Logger.logVerbose("Cannot map a generic user group referencing an external usergroup '" + parentOrgGenericUserGroup
                    + "' from parent org '" + parentOrgGenericUserGroup.getOrgId() + "' to tenant '" + tenantId + "'.");
            return null;
        }

        String localUserGroupName;
        try {
            // The parent's generic group is mapped through the name of the local user group it
            // references.
            localUserGroupName = BusinessLogicRegistry.getInstance(GenericUserGroupBo.class).getGroupName(parentOrgGenericUserGroup.getId(), conn);
        } catch (StatusException | SQLException e) {
            throw new SeltaToStateException("Could not get name of referenced local usergroup from org: " + e.getMessage(), e);
        }

        UserGroup tenantGroup;
        try {
            tenantGroup = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findByName(localUserGroupName, tenantId, conn);
        } catch (SQLException | StatusException e) {
            throw new SeltaToStateException("Could not load usergroup from tenant: " + e.getMessage(), e);
        }
        if (tenantGroup == null) {
            Logger.logWarning("Did not find a local usergroup with name '" + localUserGroupName + "' in tenant with ID '" + tenantId
                    + "' to map the generic user group id.");
            return null;
        }

        try {
            // Returns the tenant's generic group for the matched local group, or whatever
            // findGroup yields when none exists.
            return BusinessLogicRegistry.getInstance(GenericUserGroupBo.class).findGroup(1L, tenantGroup.getId(), tenantId, conn);
        } catch (StatusException e) {
            throw new SeltaToStateException("Could not load generic usergroup from tenant: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the user group ids of a group template and maps them to the tenant if necessary.
     *
     * @param groupTemplateId a unique group template ID
     * @param orgOrTenantId the org or tenant id
     * @param conn the connection
     * @return the user group ids of the template in this org/tenant
     */
    public Set<Long> getGroupTemplateIds(@NotNull Long groupTemplateId, @NotNull Long orgOrTenantId, Connection conn) throws SQLException, StatusException {
        final GroupTemplateDao dao = BusinessLogicRegistry.getInstance(GroupTemplateDao.class);
        if (!OrgDao.isTenant(orgOrTenantId, conn)) {
            // For orgs the template is looked up scoped to the org, and its ids are returned
            // unmapped.
            GroupTemplate template = dao.getGroupTemplate(groupTemplateId, orgOrTenantId, conn);
            if (template == null) {
                return Collections.emptySet();
            }
            return template.getUserGroupIdsList();
        }

        // For tenants the template is found by id alone. checkParentOrg below then requires it to
        // belong to the tenant or its parent.
        GroupTemplate tenantTemplate = dao.findById(groupTemplateId, conn);
        if (tenantTemplate == null) {
            //template not found
            return Collections.emptySet();
        }

        checkParentOrg(tenantTemplate.getOrgId(), orgOrTenantId, "Cannot load group template", conn);

        //the IDs in the template belong to the parent org and must be mapped to the tenant
        dao.loadGenericUserGroups(tenantTemplate, conn);

        //now map the IDs to the tenant groups (lookup by name)
        //this step may also fail because if the tenant has less groups,
        //the parent may reference groups that do not exist in the tenant.
        //those groups are ignored
        return mapUserGroupIds(tenantTemplate.getUserGroupIdsList(), orgOrTenantId, conn);
    }

    public Set<Long> mapUserGroupIds(Set<Long> userGroups, @NotNull Long tenantOrParentId, Connection conn) {
        //abort if no tenant
        if (!OrgDao.isTenant(tenantOrParentId, conn)) {
            // Non-tenants get the given set itself back, not a copy.
            return userGroups;
        }

        // Ids that cannot be mapped are dropped and equal mappings collapse, so the result can be
        // smaller. For example, {10, 11} where only group 10's name exists in the tenant yields
        // one id.
        return userGroups.stream().map(parentOrgGroup -> mapUserGroupId(parentOrgGroup, tenantOrParentId, conn))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Maps a generic user group ID from parent to tenant org.
     *
     * @param parentOrgUserGroupId the ID of a generic user group object
     * @param tenantId the tenant ID, may also be an org ID
     * @param conn the connection
     * @return the mapped ID
     */
    @Nullable
    public Long mapTenantUserGroupId(Long parentOrgUserGroupId, @NotNull Long tenantId, Connection conn) {
        // Non-tenants get the id back unchanged. For tenants it is treated as a generic user group
        // id, and a null id then fails the null check.
        if (!OrgDao.isTenant(tenantId, conn)) {
            return parentOrgUserGroupId;
        }

        return mapGenericUserGroupId(parentOrgUserGroupId, tenantId, conn);
    }

    /**
     * Deletes the configs of an org ID.
     *
     * @param orgId the org ID
     * @param configName the config name
     * @param conn the connection
     * @return number of deleted records
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    public <T extends Entity, U extends BusinessLogic<T>> long deleteConfig(@NotNull Long orgId, @NotNull ConfigName configName, Connection conn) throws StatusException, SQLException {
        OrgConfigHandler<T, U> handler = getConfig(configName);
        // Deletes every row whose org id fields equal orgId, with no tenant or editability checks.
        return deleteEntity(orgId, configName, () -> getRepository(configName), handler.newEntity(), conn);
    }

    /**
     * Loads config entries for an org ID.
     *
     * @param orgId the org ID
     * @param configName the config name
     * @param conn the connection
     * @return a list of all config entries
     * @throws SQLException for DB errors
     */
    public <T extends Entity, U extends BusinessLogic<T>> List<T> getConfigs(@NotNull Long orgId, @NotNull ConfigName configName, Connection conn) throws SQLException {
        OrgConfigHandler<T, U> handler = getConfig(configName);
        // Returns only the org's own rows. There is no inheritance resolution and no
        // processEntity.
        return loadEntities(orgId, configName, () -> getRepository(configName), handler.newEntity(), conn);
    }

    /**
     * Deletes the entities of an org that match the pattern.
     *
     * @param orgId the org ID
     * @param repo the service supplier
     * @param configName the config name
     * @param pattern the pattern of the entities to delete
     * @param conn the connection
     * @return number of deleted records
     * @throws SQLException for DB errors
     * @throws StatusException for internal errors
     */
    public <T extends Entity, U extends BusinessLogic<T>> long deleteEntity(@NotNull Long orgId, @NotNull ConfigName configName,
            @NotNull Supplier<BusinessLogic<T>> repo, T pattern, Connection conn) throws StatusException, SQLException {
        OrgConfigHandler<T, U> handler = getConfig(configName);
        // Overwrites any org id the caller put into the pattern, so the delete stays within orgId.
        writeAttributes(pattern, orgId, handler.getOrgIdFields());
        return repo.get().deleteBoCount(pattern, conn);
    }

    /**
     * Loads the entities of an org that match the pattern.
     *
     * @param orgId the org ID
     * @param repo the service supplier
     * @param configName the config name
     * @param pattern the pattern to load the config from
     * @param conn the connection
     * @return list of entities fulfilling pattern
     * @throws SQLException for DB errors
     */
    public <T extends Entity, U extends BusinessLogic<T>> List<T> loadEntities(@NotNull Long orgId, @NotNull ConfigName configName,
            @NotNull Supplier<BusinessLogic<T>> repo, T pattern, Connection conn) throws SQLException {
        OrgConfigHandler<T, U> handler = getConfig(configName);
        // The caller's pattern is changed in place and its org id fields are set to orgId.
        writeAttributes(pattern, orgId, handler.getOrgIdFields());
        return repo.get().findByExample(pattern, conn);
    }

}
