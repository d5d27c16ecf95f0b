/*
 * Pairs an organisation id with an optional EntityDao. Wrappers without a DAO come from a shared
 * IdObjectCache keyed by the id. Wrappers with a DAO are built anew on each call.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class OrgIdWrapper<T extends Entity> {

    private static final IdObjectCache<OrgIdWrapper> cache = new IdObjectCache<>();

    @NotNull
    private final Long orgId;

    private final EntityDao<T> config;

    @NotNull
    public static <B extends Entity> OrgIdWrapper<B> of(@NotNull Long orgId) {
        // When the cache has no entry for this id, the factory builds a wrapper without a DAO.
        return cache.getOrCompute(orgId, id -> new OrgIdWrapper<>(orgId, null));
    }

    public static <B extends Entity> OrgIdWrapper<B> of(@NotNull Long orgId, EntityDao<B> config) {
        // A null DAO falls back to the cached form, so of(5L, null) acts like of(5L).
        if (config == null) {
            return OrgIdWrapper.of(orgId);
        }
        return new OrgIdWrapper<>(orgId, config);
    }

    private OrgIdWrapper(@NotNull Long orgId, EntityDao<T> config) {
        // A null id fails here with a NullPointerException that carries this message.
        this.orgId = Objects.requireNonNull(orgId, "Cannot create org id wrapper. OrgId is null.");
        this.config = config;
    }

    @NotNull
    public Long getOrgId() {
        return this.orgId;
    }

    public EntityDao<T> getConfig() {
        return this.config;
    }

    @Override
    public int hashCode() {
        // The hash mixes the constant "OrgId" with both fields, so two wrappers with one id but
        // different DAOs usually hash differently.
        return Objects.hash("OrgId", this.orgId, this.config);
    }

    @Override
    public String toString() {
        return this.orgId.toString();
    }
}
