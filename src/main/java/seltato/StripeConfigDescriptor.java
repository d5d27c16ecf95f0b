/*
 * Describes an organization's Stripe settings to the generic org configuration handler: its config
 * name, the single method name that grants read access and the one that grants write access, and
 * the entity and DAO classes to use. loadEntity builds a fresh default entity for a given
 * organization rather than reading stored values.
 */
package seltato;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeConfig;

/**
 * Configuration handler for the Stripe payment settings of an organization.
 */
@ResourceMarker
public class StripeConfigDescriptor extends OrgConfigHandler<StripeConfig, StripeConfigDao2> {

    /**
     * Collections.singleton gives an immutable one-element set, and getReadPermissions returns
     * this same instance, so callers cannot widen the permission.
     */
    @NotNull
    private static Set<String> getStripeMethods = Collections
            .singleton("welroren.secsignid.rest.v2.StripeConfiguration.getSettings");

    @NotNull
    private static Set<String> updateStripeMethods = Collections
            .singleton("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings");

    @NotNull
    @Override
    public ConfigName getConfigName() {
        return ConfigName.STRIPE_CONFIG;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() {
        return getStripeMethods;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() {
        return updateStripeMethods;
    }

    @NotNull
    @Override
    public StripeConfig loadEntity(@NotNull Long orgId) {
        // The default holds no keys and no environment, which leaves Stripe disabled.
        StripeConfig config = new StripeConfig();
        // The org id is the only difference from newEntity, which leaves the id unset.
        config.setOrgId(orgId);
        return config;
    }

    @NotNull
    @Override
    public StripeConfig newEntity() {
        return new StripeConfig();
    }

    @NotNull
    @Override
    public Class<StripeConfig> getConfigClass() {
        return StripeConfig.class;
    }

    @NotNull
    @Override
    public Class<StripeConfigDao2> getEntityClass() {
        return StripeConfigDao2.class;
    }
}
