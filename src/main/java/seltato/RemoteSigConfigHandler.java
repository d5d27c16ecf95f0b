/*
 * Maps REMOTE_SIG_SIGNATURE_CONFIG onto WorkflowConf entities handled by WorkflowConfDao2, so
 * remote signature settings are stored as the workflow configuration type. It names one read
 * method and one write method for the inheritance checks of OrgConfigHandler. It builds each org's
 * default through WorkflowConfDao2 and sets inheritance type 3 on new inherit configs.
 */
package seltato;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * Configuration handler for RemoteSignature Configuration.
 */
@ResourceMarker
public class RemoteSigConfigHandler extends OrgConfigHandler<WorkflowConf, WorkflowConfDao2> {

    /**
     * isReadInheritable checks only this one read method; it lets every other method through.
     */
    @NotNull
    private static Set<String> getRemoteSigMethods = Collections
            .singleton("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration");
    
    /**
     * Contains all methods to update a remotesignature config.
     */
    @NotNull
    private static Set<String> updateRemoteSigMethods = Collections
            .singleton("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration");

    @NotNull
    @Override
    public ConfigName getConfigName() {
        return ConfigName.REMOTE_SIG_SIGNATURE_CONFIG;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() {
        return getRemoteSigMethods;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() {
        return updateRemoteSigMethods;
    }

    @Override
    public WorkflowConf loadEntity(@NotNull Long orgId) {
        // The result is the default that WorkflowConfDao2.createDefaultConf builds for the given
        // org.
        return WorkflowConfDao2.createDefaultConf(orgId);
    }

    @NotNull
    @Override
    public WorkflowConf newEntity() {
        return new WorkflowConf();
    }

    @NotNull
    @Override
    public Class<WorkflowConf> getConfigClass() {
        return WorkflowConf.class;
    }

    @NotNull
    @Override
    public Class<WorkflowConfDao2> getEntityClass() {
        return WorkflowConfDao2.class;
    }

    @NotNull
    @Override
    public OrgInheritConfig createInheritConfig(@NotNull Long orgId) {
        // The base fills the org id, the name "RemoteSigAndSignatureConf" and false editable,
        // visible and copy flags; only the inheritance type changes, from 1 to 3.
        final OrgInheritConfig config = super.createInheritConfig(orgId);
        config.setInheritanceType(3l);
        return config;
    }
}
