package seltato;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * Service to read and store workflow configuration data for a organization.
 */

@ResourceMarker
public class WorkflowConfigService extends OrgConfigHandler<WorkflowConf, WorkflowConfDao2> {

    /**
     * Only this one operation grants read access; the singleton set cannot be modified by callers.
     */
    @NotNull
    private static Set<String> readOperations =
        Collections.singleton(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration");
    @NotNull
    private static Set<String> writeOperations =
        Collections.singleton(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration");

    /**
     * @inheritDoc Constant: {@link ConfigName#WORKFLOW_CONFIG}.
     */
    @Override
    @NotNull
    public ConfigName getConfigName() {
        return ConfigName.WORKFLOW_CONFIG;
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
     * @inheritDoc Default configuration defined by
     *             {@link WorkflowConfDao2#createDefaultConf(Long)}.
     */
    @Override
    @NotNull
    public WorkflowConf loadEntity(@NotNull Long orgId) {
        return WorkflowConfDao2.createDefaultConf(orgId);
    }

    /** {@inheritDoc} Empty config copy, returned by {@link WorkflowConf#WorkflowConf()}. */
    @Override
    @NotNull
    public WorkflowConf newEntity() {
        return new WorkflowConf();
    }


    /** @inheritDoc The config is returned unchanged. */
    @Override
    public WorkflowConf prepareForCopy(WorkflowConf source) {
        // Both branches return the argument unchanged. A null source yields null, and a non-null
        // source is the same instance, not a copy.
        if (source == null) {
            return source;
        }
        return source;
    }

    /** @inheritDoc Class of config object: {@link WorkflowConf}. */
    @Override
    @NotNull
    public Class<WorkflowConf> getConfigClass() {
        return WorkflowConf.class;
    }

    /** @inheritDoc Class of DAO object: {@link WorkflowConfDao2}. */
    @Override
    @NotNull
    public Class<WorkflowConfDao2> getEntityClass() {
        return WorkflowConfDao2.class;
    }

    /**
     * {@inheritDoc}
     * The inheritance type is fixed to {@code 3}.
     */
    @Override
    @NotNull
    public OrgInheritConfig createInheritConfig(@NotNull Long orgId) {
        // The parent builds the inherit config for the organization; only the inheritance type is
        // changed afterwards.
        OrgInheritConfig inheritConfig = super.createInheritConfig(orgId);
        // Overrides whatever inheritance type the parent set. WorkflowProtocolConfigService sets
        // the same value.
        inheritConfig.setInheritanceType(3L);
        return inheritConfig;
    }


}
