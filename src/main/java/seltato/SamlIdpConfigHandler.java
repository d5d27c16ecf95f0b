/*
 * Registers SAML service provider configuration with OrgConfigHandler, tying SAML_IDP_CONFIG to
 * SamlServiceProv entities and SamlServiceProvDao. Because the class carries ComponentMarker,
 * isNotSystemManaged returns false. The read set covers service providers, IdP-initiated listing
 * and SAML response attributes. The write set covers the create, update and delete calls for
 * providers and response attributes.
 */
package seltato;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SamlServiceProv;

/**
 * Configuration handler for the SAML Identity Provider.
 */
@ComponentMarker
@RepositoryMarker // its DAO is used directly (SecPkiSessionRegistry)
public class SamlIdpConfigHandler extends OrgConfigHandler<SamlServiceProv, SamlServiceProvDao> {

    /**
     * This holds five read methods from three REST classes. Without an EntityMarker,
     * isReadInheritable allows a listed call when the inherit config is visible or editable.
     */
    @NotNull
    private static Set<String> getSamlMethods = CollectionUtils.newSet(new String[] {
            "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList",
            "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails",
            "welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList",
            "welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails",
            "welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList" });
    /**
     * This holds six write methods; isWriteInheritable allows them only when the inherit config is
     * editable, since the class lacks ServiceAnnotation.
     */
    @NotNull
    private static Set<String> updateSamlMethods = CollectionUtils.newSet(new String[] {
            "welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider",
            "welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute",
            "welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider",
            "welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute",
            "welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider",
            "welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute" });

    @NotNull
    @Override
    public ConfigName getConfigName() {
        return ConfigName.SAML_IDP_CONFIG;
    }

    @NotNull
    @Override
    public Class<SamlServiceProv> getConfigClass() {
        return SamlServiceProv.class;
    }

    @NotNull
    @Override
    public Class<SamlServiceProvDao> getEntityClass() {
        return SamlServiceProvDao.class;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() {
        return getSamlMethods;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() {
        return updateSamlMethods;
    }

    @Override
    public SamlServiceProv loadEntity(@NotNull Long orgId) {
        // No per-org default is built, so this returns null under the nullable base contract.
        return null;
    }

    @NotNull
    @Override
    public SamlServiceProv newEntity() {
        // The base needsSync calls this once and caches whether the blank provider has a generated
        // id.
        return new SamlServiceProv();
    }

}
