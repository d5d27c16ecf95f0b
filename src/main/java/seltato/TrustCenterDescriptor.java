package seltato;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.TrustedCA;

/**
 * Configuration handler for the trust centers (trusted CAs) of an organization. Its business logic
 * is a repository that the trust centre resources and the chain validators use directly.
 */
@ServiceMarker
@RepositoryMarker
public class TrustCenterDescriptor extends OrgConfigHandler<TrustedCA, TrustCenterDetail> {

    /**
     * The list and detail reads are the trust center methods subject to read-inheritance checks.
     */
    @NotNull
    private static Set<String> getTrustCenterMethods = CollectionUtils.newSet(new String[] {
            "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
            "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails" });

    /**
     * Every method that changes a trust center, its certificates or its revocation lists.
     */
    @NotNull
    private static Set<String> updateTrustCenterMethods = CollectionUtils.newSet(new String[] {
            "welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter",
            "welroren.secsignid.rest.v1.TrustCenter.importCACert",
            "welroren.secsignid.rest.v1.TrustCenter.importCertificateStack",
            "welroren.secsignid.rest.v1.TrustCenter.importCRL",
            "welroren.secsignid.rest.v1.TrustCenter.deleteCACert" });

    @NotNull
    @Override
    public ConfigName getConfigName() {
        return ConfigName.TRUSTCENTER_CONFIG;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() {
        // The same static set is returned for every instance, so a change to it would change the
        // read permissions of all of them.
        return getTrustCenterMethods;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() {
        // Likewise shared: the write permissions cover the update, import and delete methods
        // listed above.
        return updateTrustCenterMethods;
    }

    @Override
    public TrustedCA loadEntity(@NotNull Long orgId) {
        // An organization trusts any number of CAs and none by default, so there is no single
        // entity to load.
        return null;
    }

    @NotNull
    @Override
    public TrustedCA newEntity() {
        return new TrustedCA();
    }

    @NotNull
    @Override
    public Class<TrustedCA> getConfigClass() {
        return TrustedCA.class;
    }

    /**
     * The entity class is the business logic class. The bean type comes from getConfigClass.
     */
    @NotNull
    @Override
    public Class<TrustCenterDetail> getEntityClass() {
        return TrustCenterDetail.class;
    }
}
