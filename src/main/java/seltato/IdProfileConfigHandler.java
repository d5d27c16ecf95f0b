/*
 * Gives OrgConfigHandler what it needs to handle the org-level id profile configuration. It names
 * the config, lists the REST method names that read and write it, and builds default and blank
 * IdProfileConf instances. The base class checks a method against these sets in isReadInheritable
 * and isWriteInheritable.
 */
package seltato;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.user.bo.IdProfileConf;

/**
 * Configuration handler for user Id Profile Configuration.
 */
@ResourceMarker
public class IdProfileConfigHandler extends OrgConfigHandler<IdProfileConf, IdProfileConfDao> {

    /**
     * Only methods named here go through the read inheritance check; isReadInheritable allows
     * every other method name at once.
     */
    @NotNull
    private static Set<String> getProfileMethods = Collections
            .singleton("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration");
    @NotNull
    private static Set<String> updateProfileMethods = Collections
            .singleton("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration");

    @NotNull
    @Override
    public ConfigName getConfigName() {
        return ConfigName.IDPROFILE_CONFIG;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() {
        return getProfileMethods;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() {
        return updateProfileMethods;
    }

    @NotNull
    @Override
    public IdProfileConf loadEntity(@NotNull Long orgId) {
        // The base declares this result nullable, but this handler returns the org's default built
        // by IdProfileConfDao.createDefaultConfig.
        return IdProfileConfDao.createDefaultConfig(orgId);
    }

    @NotNull
    @Override
    public IdProfileConf newEntity() {
        return new IdProfileConf();
    }

    @NotNull
    @Override
    public Class<IdProfileConf> getConfigClass() {
        return IdProfileConf.class;
    }

    @NotNull
    @Override
    public Class<IdProfileConfDao> getEntityClass() {
        return IdProfileConfDao.class;
    }

    @NotNull
    @Override
    public OrgInheritConfig createInheritConfig(@NotNull Long orgId) {
        // The base has already set the org id, the config name "IdProfileConf" and false editable,
        // visible and copy flags; only the inheritance type changes, from 1 to 3.
        final OrgInheritConfig config = super.createInheritConfig(orgId);
        config.setInheritanceType(3l);
        return config;
    }
}
