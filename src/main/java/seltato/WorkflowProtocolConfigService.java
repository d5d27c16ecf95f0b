package seltato;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflProtConf;

/**
 * Service to read and store workflow protocol configuration data for a organization.
 */
@ResourceMarker
public class WorkflowProtocolConfigService extends OrgConfigHandler<WorkflProtConf, ProtocolConfigDao> {

    /**
     * Only this one operation grants read access; the singleton set cannot be modified.
     */
    @NotNull
    private static Set<String> readOperations =
        Collections.singleton(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration");
    @NotNull
    private static Set<String> writeOperations =
        Collections.singleton(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration");

    /**
     * @inheritDoc Constant: {@link ConfigName#WORKFLOW_PROTOCOL_CONFIG}.
     */
    @Override
    @NotNull
    public ConfigName getConfigName() {
        return ConfigName.WORKFLOW_PROTOCOL_CONFIG;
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
     * @inheritDoc Default configuration: {@link ProtocolConfigDao#createDefaultConfig(Long)}.
     */
    @Override
    @NotNull
    public WorkflProtConf loadEntity(@NotNull Long orgId) {
        // Delegates to the DAO's static default factory, which gets the organization ID.
        return ProtocolConfigDao.createDefaultConfig(orgId);
    }

    /** {@inheritDoc} Empty instance: {@link WorkflProtConf#WorkflProtConf()}. */
    @Override
    @NotNull
    public WorkflProtConf newEntity() {
        return new WorkflProtConf();
    }

    /** @inheritDoc Class of config object: {@link WorkflProtConf}. */
    @Override
    @NotNull
    public Class<WorkflProtConf> getConfigClass() {
        return WorkflProtConf.class;
    }

    /** The registered business logic of the protocol configuration. */
    @NotNull
    public static ProtocolConfigDao getWorkflProtConfDao() {
        return BusinessLogicRegistry.getInstance(ProtocolConfigDao.class);
    }

    /** @inheritDoc Class of DAO object: {@link ProtocolConfigDao}. */
    @Override
    @NotNull
    public Class<ProtocolConfigDao> getEntityClass() {
        return ProtocolConfigDao.class;
    }

    /**
     * {@inheritDoc}
     * The inheritance type is fixed to {@code 3}.
     */
    @Override
    @NotNull
    public OrgInheritConfig createInheritConfig(@NotNull Long orgId) {
        // The parent builds the inherit config for the organization; only the inheritance type is
        // replaced.
        OrgInheritConfig inheritConfig = super.createInheritConfig(orgId);
        // Overrides whatever inheritance type the parent set. It matches the value used in
        // WorkflowConfigService.
        inheritConfig.setInheritanceType(3L);
        return inheritConfig;
    }


}
