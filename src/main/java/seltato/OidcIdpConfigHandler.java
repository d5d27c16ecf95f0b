/*
 * Registers the OIDC client configuration with OrgConfigHandler, tying OIDC_IDP_CONFIG to
 * OidcClient entities and OidcClientDao. Because the class carries ComponentMarker,
 * isNotSystemManaged returns false for it. The read set covers list and details calls for clients
 * and ID token claims; the write set covers their create, update and delete calls.
 */
package seltato;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcClient;

/**
 * Configuration handler for the OIDC Identity Provider.
 */
@ComponentMarker
@RepositoryMarker // its DAO is used directly (SecPkiSessionRegistry)
public class OidcIdpConfigHandler extends OrgConfigHandler<OidcClient, OidcClientDao> {

    /**
     * isReadInheritable checks only these four calls and lets any other method name through
     * unchecked.
     */
    @NotNull
    private static Set<String> getOidcMethods = CollectionUtils.newSet(new String[] {
            "welroren.secsignid.rest.v1.OidcClient.getOidcClientList",
            "welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails",
            "welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList",
            "welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails" });
    /**
     * isWriteInheritable allows these six calls only when the inherit config is editable, because
     * this class has no ServiceAnnotation.
     */
    @NotNull
    private static Set<String> updateOidcMethods = CollectionUtils.newSet(new String[] {
            "welroren.secsignid.rest.v1.OidcClient.updateOidcClient",
            "welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim",
            "welroren.secsignid.rest.v1.OidcClient.createOidcClient",
            "welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim",
            "welroren.secsignid.rest.v1.OidcClient.deleteOidcClient",
            "welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim" });

    @NotNull
    @Override
    public ConfigName getConfigName() {
        return ConfigName.OIDC_IDP_CONFIG;
    }

    @NotNull
    @Override
    public Class<OidcClient> getConfigClass() {
        return OidcClient.class;
    }

    @NotNull
    @Override
    public Class<OidcClientDao> getEntityClass() {
        return OidcClientDao.class;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() {
        return getOidcMethods;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() {
        return updateOidcMethods;
    }

    @Override
    public OidcClient loadEntity(@NotNull Long orgId) {
        // No per-org default is built, so callers of loadEntity get null, which the base contract
        // allows.
        return null;
    }

    @NotNull
    @Override
    public OidcClient newEntity() {
        return new OidcClient();
    }
}
