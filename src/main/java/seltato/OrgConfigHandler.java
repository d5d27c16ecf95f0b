package seltato;

import java.lang.annotation.Annotation;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgInheritConfig;

/**
 * Meta information for configuration.
 *
 * @param <T>
 *     the configuration type T.
 */
public abstract class OrgConfigHandler<T extends Entity, U extends BusinessLogic<T>> implements TypedMarker<T> {

    /**
     * Shared by all handlers and keyed by config name, not class, so the first handler checked for
     * a name decides the cached answer for that name.
     */
    private static final Map<AnnotationCacheKey, Boolean> annotationCache = new ConcurrentHashMap<>();

    public OrgConfigHandler() {
        super();
    }

    /**
     * A key for cached entity classes to quickly determine if an entity class has the given annotation.
     * Used as key for {@link #annotationCache}.
     */
    private static class AnnotationCacheKey extends CacheKey {

        private ConfigName type;
        private Class<? extends Annotation> annotationType;

        /**
         * Construct or get AnnotationCacheKey.
         * 
         * @param type the entity type.
         * @param annotationType the annotation type.
         * 
         * @return the new or cached key.
         */
        public static AnnotationCacheKey of(@NotNull ConfigName type, @NotNull Class<? extends Annotation> annotationType) {
            return (AnnotationCacheKey) getOrCreate(type, annotationType, () -> {
                AnnotationCacheKey key = new AnnotationCacheKey();
                key.type = type;
                key.annotationType = annotationType;
                return key;
            });
        }

        @Override
        protected Object[] keyParts() {
            // These two values make up the key identity; both are set only inside the supplier in
            // of().
            return new Object[] { type, annotationType };
        }
    }

    /**
     * Checks whether the given handler has a given annotation at runtime.
     * 
     * @param handler the handler for a config type.
     * @param annotation the annotation to check.
     * 
     * @return {@code true}, if the given handler has this annotation.
     */
    public static <T extends Entity, U extends BusinessLogic<T>, A extends Annotation> boolean hasAnnotation(//
            @NotNull OrgConfigHandler<T, U> handler, @NotNull Class<A> annotation) {
        // The reflective lookup runs once per name and annotation; getAnnotation also sees
        // superclass annotations only when they are marked @Inherited.
        return annotationCache.computeIfAbsent(AnnotationCacheKey.of(handler.getConfigName(), annotation), (_t) -> {
            return handler.getClass().getAnnotation(annotation) != null;
        });
    }

    @NotNull
    public abstract ConfigName getConfigName();

    /**
     * Returns an optional displayable name for this configuration.
     * 
     * @return an optional displayable name for this configuration.
     */
    public String getDisplayName() {
        // null means no display name is offered.
        return null;
    }

    /**
     * Returns an optional description for this configuration.
     * 
     * @return an optional description for this configuration.
     */
    public String getDescription() {
        return null;
    }

    @NotNull
    public abstract Class<T> getConfigClass();

    @NotNull
    public abstract Class<U> getEntityClass();

    @NotNull
    public OrgInheritConfig createInheritConfig(@NotNull Long orgId) {
        // Defaults for a new inheritance record: type 1, not editable, not visible, no copy.
        // Subclasses call this and then adjust single flags.
        final OrgInheritConfig config = new OrgInheritConfig();
        config.setOrgId(orgId);
        config.setConfigName(this.getTypeName());
        config.setInheritanceType(1l);
        config.setEditable(false);
        config.setVisible(false);
        config.setHasCopy(false);
        return config;
    }

    /**
     * A unique type name.
     * 
     * @return a unique type name.
     */
    private final String getTypeName() {
        // Handlers are identified by their ConfigName value, which equals and hashCode both rely
        // on.
        return getConfigName().getValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equal only with the same runtime class and the same config name.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        return this.getTypeName().equals(((OrgConfigHandler<?, ?>) o).getTypeName());
    }

    @Override
    public int hashCode() {
        return getTypeName().hashCode();
    }

    private final boolean isInSet(@NotNull String methodName, @NotNull Set<String> set) {
        return set.contains(methodName);
    }

    public boolean isReadInheritable(@NotNull OrgInheritConfig config, @NotNull String methodName) {
        // A method not listed in getReadPermissions is never restricted by this config.
        if (!isInSet(methodName, getReadPermissions())) {
            return true; // if not in set, it is always allowed.
        }
        // EntityMarker handlers refuse inheritance of every listed read method, whatever the flags
        // say.
        if (hasAnnotation(this, EntityMarker.class)) {
            return false;
        }
        // Readable when the config is visible, or when it is editable and the handler lacks
        // ServiceAnnotation.
        return config.getVisible() || isFlagInheritable(config);
    }

    public boolean isEditable() {
        return !hasAnnotation(this, EntityMarker.class);
    }

    @NotNull
    public abstract Set<String> getReadPermissions();

    public boolean isWriteInheritable(@NotNull OrgInheritConfig config, @NotNull String methodName) {
        // A method not listed in getWritePermissions is never restricted by this config.
        if (!isInSet(methodName, getWritePermissions())) {
            return true; // if not in set, it is always allowed.
        }
        return isFlagInheritable(config);
    }

    private final boolean isFlagInheritable(@NotNull OrgInheritConfig config) {
        // ServiceAnnotation blocks write inheritance here and deletion in isDeletable.
        if (hasAnnotation(this, ServiceAnnotation.class)) {
            return false;
        }
        return config.getEditable();
    }

    public boolean isNotSystemManaged() {
        return !hasAnnotation(this, ComponentMarker.class);
    }

    public boolean isRemoteManaged() {
        return hasAnnotation(this, ServiceMarker.class);
    }

    /** A remote managed config is read-only here (TenantInheritedConfigTO shows it so). */
    public boolean isReadOnly() {
        return isRemoteManaged();
    }

    public boolean isDeletable() {
        return !hasAnnotation(this, ServiceAnnotation.class);
    }

    @NotNull
    public abstract Set<String> getWritePermissions();

    @Nullable
    public abstract T loadEntity(@NotNull Long orgIdField);

    @NotNull
    public abstract T newEntity();

    @NotNull
    public List<T> loadAll(@NotNull Long orgId, Connection con) {
        // No stored entities by default; handlers that list entities override this.
        return Collections.emptyList();
    }

    @NotNull
    public List<String> getOrgIdFields() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries, but a
        // set() changes it for this handler.
        return orgIdFields;
    }

    @NotNull
    public List<String> getAuditFields() {
        return auditFields;
    }

    @NotNull
    public List<String> getIgnoredFields() {
        return Collections.emptyList();
    }

    /**
     * An ordered non-null list of relations that should be inherited with this configuration.
     * 
     * @return the list of relations or an empty list.
     */
    @NotNull
    public List<String> getRelations() {
        return Collections.emptyList();
    }

    @NotNull
    public <V> Map<String, BiFunction<Long, V, V>> getCustomFunctions() {
        return Collections.emptyMap();
    }

    /**
     * Transformation method to be applied to configurations.
     * 
     * @param config
     *            the configuration.
     * @return the transformed configuration.
     */
    public T transform(T config) {
        return config;
    }

    /**
     * Applied to each configuration handed to a tenant, after its org ids, audit fields and group
     * ids were rewritten; applies {@link #transform(Entity)}.
     *
     * @param config
     *            the configuration.
     */
    public void postProcess(T config) {
        transform(config);
    }

    /**
     * The configuration prepared for a copy into another organisation; handlers erase what must
     * not be copied. Returned unchanged by default.
     *
     * @param source
     *            the configuration to copy.
     * @return the configuration to store as the copy.
     */
    public T prepareForCopy(T source) {
        return source;
    }

    /**
     * null means no mapper, and callers must handle that.
     */
    public <R> Function<T, R> getMapper() {
        return null;
    }

    /**
     * null means no ordering is imposed.
     */
    public Comparator<T> getComparator() {
        return null;
    }

    /**
     * The field orgid.
     */
    @NotNull
    protected List<String> orgIdFields = Arrays.asList(new String[] { "orgid" });
    /**
     * The fields modifiedby and createdby.
     */
    @NotNull
    protected List<String> auditFields = Arrays.asList(new String[] { "modifiedby", "createdby" });
    /**
     * Filled on the first needsSync call from a fresh entity and then reused for this handler
     * instance.
     */
    private Boolean enabledCache;

    public boolean needsSync() {
        if (enabledCache == null) {
            enabledCache = newEntity().hasGeneratedId();
        }
        return enabledCache.booleanValue();
    }

    public boolean supportsBatch() {
        // When true, loadWrapped is expected to return data instead of null.
        return false;
    }

    public EntityDao<T> loadWrapped(@NotNull Long orgId, Connection con) throws DaoException {
        // Returns null unless overridden, as in handlers that report supportsBatch.
        return null;
    }

    public void afterUpdate(@NotNull Long orgId, TenantInheritedConfigTO inherit, Connection con) {
        // implemented in subclass if necessary
    }
}
