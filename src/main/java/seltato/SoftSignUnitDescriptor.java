package seltato;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Configuration handler for the soft sign units of an organization. Its business logic is a
 * repository that the sign unit managers and resources use directly.
 */
@ServiceMarker
@RepositoryMarker
public class SoftSignUnitDescriptor extends OrgConfigHandler<SoftSignUnit, SoftSignUnitManager> {

    /**
     * The list and detail reads are the sign unit methods subject to read-inheritance checks.
     */
    @NotNull
    private static Set<String> getSignUnitMethods = CollectionUtils.newSet(new String[] {
            "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
            "welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList",
            "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails" });

    /**
     * Every method that creates, changes or removes a sign unit.
     */
    @NotNull
    private static Set<String> updateSignUnitMethods = CollectionUtils.newSet(new String[] {
            "welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.setActiveSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit" });

    @NotNull
    @Override
    public ConfigName getConfigName() {
        return ConfigName.SOFT_SIGNUNIT_CONFIG;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() {
        // The same static set is returned on every call.
        return getSignUnitMethods;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() {
        // The same static set is returned on every call; it names every method that creates,
        // changes or removes a sign unit.
        return updateSignUnitMethods;
    }

    /**
     * Always null, because an organization may hold several soft sign units or none.
     */
    @Override
    public SoftSignUnit loadEntity(@NotNull Long orgId) {
        // An organization holds any number of sign units and none by default, so there is no
        // single entity to load.
        return null;
    }

    @NotNull
    @Override
    public SoftSignUnit newEntity() {
        // A new, empty sign unit on every call.
        return new SoftSignUnit();
    }

    @NotNull
    @Override
    public Class<SoftSignUnit> getConfigClass() {
        return SoftSignUnit.class;
    }

    @NotNull
    @Override
    public Class<SoftSignUnitManager> getEntityClass() {
        return SoftSignUnitManager.class;
    }
}
