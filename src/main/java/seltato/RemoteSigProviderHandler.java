/*
 * Describes remote signature provider configuration to OrgConfigHandler, backed by RemoteSigProv
 * entities and RemoteSigProvService. Because the class carries ServiceMarker, the base reports it
 * as remote managed and so as read-only. Audit fields are emptied here, and transform hands
 * providers back unchanged.
 */
package seltato;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Configuration handler for RemoteSignature Provider.
 */
@ServiceMarker
public class RemoteSigProviderHandler extends OrgConfigHandler<RemoteSigProv, RemoteSigProvService> {

    /**
     * These are the list and details calls; isReadInheritable checks them and lets any other
     * method through.
     */
    @NotNull
    private static Set<String> getProviderReadMethods = CollectionUtils.newSet(new String[] {
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails" });
    /**
     * These are the update, create and delete calls, which isWriteInheritable allows only when the
     * inherit config is editable.
     */
    @NotNull
    private static Set<String> getProviderWriteMethods = CollectionUtils.newSet(new String[] {
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider" });

    @NotNull
    @Override
    public ConfigName getConfigName() {
        return ConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() {
        return getProviderReadMethods;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() {
        return getProviderWriteMethods;
    }

    @Override
    public RemoteSigProv loadEntity(@NotNull Long orgId) {
        // No default provider is built per org, so loadEntity callers receive null.
        return null;
    }

    @NotNull
    @Override
    public RemoteSigProv newEntity() {
        return new RemoteSigProv();
    }

    @NotNull
    @Override
    public List<String> getAuditFields() {
        // This empty list replaces the base's modifiedby and createdby entries, so no audit fields
        // are reported for providers.
        return Collections.emptyList();
    }

    @NotNull
    @Override
    public Class<RemoteSigProv> getConfigClass() {
        return RemoteSigProv.class;
    }

    @NotNull
    @Override
    public Class<RemoteSigProvService> getEntityClass() {
        return RemoteSigProvService.class;
    }

    @Override
    public RemoteSigProv transform(RemoteSigProv prov) {
        if (prov == null) {
            return prov;
        }
        return prov;
    }

}
