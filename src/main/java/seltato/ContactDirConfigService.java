package seltato;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ContactDirConfig;

/** Service to read and store contact directory configuration data for a organization. */
@ResourceMarker
public class ContactDirConfigService extends OrgConfigHandler<ContactDirConfig, ContactDirConfigDao> {

    /**
     * Only this one operation grants read access; the singleton set cannot be modified by callers.
     */
    @NotNull
    private static Set<String> readOperations =
        Collections.singleton("welroren.secsignid.rest.v1.ContactDirConfig.getConfig");
    @NotNull
    private static Set<String> writeOperations =
        Collections.singleton("welroren.secsignid.rest.v1.ContactDirConfig.updateConfig");

    /**
     * @inheritDoc Constant: {@link ConfigName#CONTACT_DIR_CONFIG}.
     */
    @Override
    @NotNull
    public ConfigName getConfigName() {
        return ConfigName.CONTACT_DIR_CONFIG;
    }

    /** @inheritDoc Class of config object: {@link ContactDirConfig}. */
    @Override
    @NotNull
    public Class<ContactDirConfig> getConfigClass() {
        return ContactDirConfig.class;
    }

    /** @inheritDoc Class of DAO object: {@link ContactDirConfigDao}. */
    @Override
    @NotNull
    public Class<ContactDirConfigDao> getEntityClass() {
        return ContactDirConfigDao.class;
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

    /** @inheritDoc Default instance for the organization with the flag set to {@code true}. */
    @Override
    public ContactDirConfig loadEntity(@NotNull Long orgId) {
        // Built in memory, not loaded from any DAO. Only the organization ID and allowOrgShare are
        // set; every other field keeps its constructor value.
        ContactDirConfig config = new ContactDirConfig();
        config.setOrgId(orgId);
        // allowOrgShare defaults to true when no stored configuration replaces this instance.
        config.setAllowOrgShare(Boolean.TRUE);
        return config;
    }

    /** {@inheritDoc} Empty instance: {@link ContactDirConfig#ContactDirConfig()}. */
    @Override
    @NotNull
    public ContactDirConfig newEntity() {
        return new ContactDirConfig();
    }
}
