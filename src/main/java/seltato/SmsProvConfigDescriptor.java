/*
 * Supplies an organization's SMS provider configuration to the generic org config handling. It
 * names the config and lists the REST method names allowed to read or write it. It also builds the
 * entities: loadEntity returns an unsaved default that holds only the org id, and newEntity
 * returns a fully empty one.
 */
package seltato;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

/**
 * Configuration handler for the SMS provider settings of an organization.
 */
@ResourceMarker
public class SmsProvConfigDescriptor extends OrgConfigHandler<SmsProvConfig, SmsProvConfigFactory> {

    /**
     * Both permission sets are immutable single-element sets, and each getter hands out the same
     * shared instance.
     */
    @NotNull
    private static Set<String> getSmsMethods = Collections
            .singleton("welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings");

    @NotNull
    private static Set<String> updateSmsMethods = Collections
            .singleton("welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings");

    @NotNull
    @Override
    public ConfigName getConfigName() {
        return ConfigName.SMS_PROVIDER_CONFIG;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() {
        return getSmsMethods;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() {
        return updateSmsMethods;
    }

    @NotNull
    @Override
    public SmsProvConfig loadEntity(@NotNull Long orgId) {
        // The default names no provider account, so no SMS is sent until one is configured.
        SmsProvConfig config = new SmsProvConfig();
        // Only the org id is set, and nothing is read from storage here.
        config.setOrgId(orgId);
        return config;
    }

    @NotNull
    @Override
    public SmsProvConfig newEntity() {
        return new SmsProvConfig();
    }

    @NotNull
    @Override
    public Class<SmsProvConfig> getConfigClass() {
        return SmsProvConfig.class;
    }

    @NotNull
    @Override
    public Class<SmsProvConfigFactory> getEntityClass() {
        return SmsProvConfigFactory.class;
    }
}
