package seltato;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserConfig;

/** Service to read and store user configuration data for a organization. */
@ResourceMarker
public class UserConfigService extends OrgConfigHandler<UserConfig, UserConfigDao2> {
    /**
     * Operation names that grant read access. Collections.singleton gives an immutable set, so
     * callers cannot add operations to it.
     */
    @NotNull
    private static Set<String> readOperations =
        Collections.singleton("welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration");
    /**
     * Operation name that grants write access; also an immutable one-element set.
     */
    @NotNull
    private static Set<String> writeOperations =
        Collections.singleton("welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration");

    /**
     * @inheritDoc Constant: {@link ConfigName#USER_CONFIG}.
     */
    @Override
    @NotNull
    public ConfigName getConfigName() {
        return ConfigName.USER_CONFIG;
    }

    /** @inheritDoc Constant = {@value readOperations} */
    @Override
    @NotNull
    public Set<String> getReadPermissions() {
        return readOperations;
    }

    /** @inheritDoc Constant = {@value writeOperations} */
    @Override
    @NotNull
    public Set<String> getWritePermissions() {
        return writeOperations;
    }

    /**
     * @inheritDoc Default configuration:
     *             {@link UserConfigDao2#createDefaultConfig(Long)}.
     */
    @Override
    public UserConfig loadEntity(@NotNull Long orgId) {
        // Delegates to the DAO's static default factory. The result is built for the given
        // organization ID.
        return UserConfigDao2.createDefaultConfig(orgId);
    }

    /** {@inheritDoc} Empty instance: {@link UserConfig#UserConfig()}. */
    @Override
    @NotNull
    public UserConfig newEntity() {
        return new UserConfig();
    }

    /** @inheritDoc Class of config object: {@link UserConfig}. */
    @Override
    @NotNull
    public Class<UserConfig> getConfigClass() {
        return UserConfig.class;
    }

    /** @inheritDoc Class of DAO object: {@link UserConfigDao2}. */
    @Override
    @NotNull
    public Class<UserConfigDao2> getEntityClass() {
        return UserConfigDao2.class;
    }

}
