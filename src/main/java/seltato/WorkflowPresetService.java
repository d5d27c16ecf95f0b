package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowPreset;

/**
 * Service to read, store and delete workflow presets for an
 * organization.
 *
 */
@ServiceMarker
@ControllerMarker
public class WorkflowPresetService extends OrgConfigHandler<WorkflowPreset, WorkflowPresetDao> {

    @NotNull
    private static Set<String> readOperations = CollectionUtils.immutableSet(new String[]{
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails"});

    @NotNull
    private static Set<String> writeOperations = CollectionUtils.immutableSet(new String[]{
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset",
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset"});
    
    /**
     * Null until the first loadWrapped call. After that it is returned for every later call
     * with the same orgId as {@link #cachedOrgId}.
     */
    private EntityDao<WorkflowPreset> cachedPresets;

    /** Organization ID whose presets are held in {@link #cachedPresets}. */
    private Long cachedOrgId;

    /**
     * @inheritDoc Constant: {@link ConfigName#WORKFLOW_PRESET_CONFIG}.
     */
    @Override
    @NotNull
    public ConfigName getConfigName() {
        return ConfigName.WORKFLOW_PRESET_CONFIG;
    }

    /** @inheritDoc Class of config object: {@link WorkflowPreset}. */
    @Override
    @NotNull
    public Class<WorkflowPreset> getConfigClass() {
        return WorkflowPreset.class;
    }

    /** @inheritDoc Class of DAO object: {@link WorkflowPresetDao}. */
    @Override
    @NotNull
    public Class<WorkflowPresetDao> getEntityClass() {
        return WorkflowPresetDao.class;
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

    /** @inheritDoc Not supported. No single entity loader is available. */
    @Override
    public WorkflowPreset loadEntity(@NotNull Long orgId) {
        // Always null, so callers must read presets through loadAll or loadWrapped.
        return null; // Not supported. A load of a single entity is not available.
    }

    /**
     * @inheritDoc Defaults presets:
     *             {@link WorkflowPresetService2#getDefaultWorkflowPresets(Long, Connection)}
     */
    @Override
    @NotNull
    public List<WorkflowPreset> loadAll(@NotNull Long orgId, Connection dbConnection) {
        try {
            return WorkflowPresetService2.getDefaultWorkflowPresets(orgId, dbConnection);
        } catch (SQLException e) {
            // The checked SQLException becomes the unchecked ConfigLoadException, with the cause
            // kept.
            throw new ConfigLoadException("Could not load list of default workflow presets.", e);
        }
    }


    /** {@inheritDoc} Empty instance: {@link WorkflowPreset#WorkflowPreset()}. */
    @Override
    @NotNull
    public WorkflowPreset newEntity() {
        return new WorkflowPreset();
    }

    /**
     * @inheritDoc Only GenericUserGroupId.
     */
    @Override
    @NotNull
    public List<String> getRelations() {
        return Collections.singletonList("GenericUserGroupId");
    }
    
    /**
     * @inheritDoc Support batch operations
     */
    @Override
    public boolean supportsBatch() {
        return true;
    }
    
    /**
     * @inheritDoc Load all presets once, then wrap them in a dao object that is kept for later calls.
     */
    @Override
    public EntityDao<WorkflowPreset> loadWrapped(@NotNull Long orgId, Connection connection) throws DaoException {
        // Reuses the cached result only for the organization ID it was loaded for.
        if (cachedPresets != null && orgId.equals(cachedOrgId)) {
            return cachedPresets;
        }
        WorkflowPresetDaoBase preloadedDao = new WorkflowPresetDaoBase();
        // If loadAll throws ConfigLoadException, the cache stays as it was and the next call tries
        // again.
        preloadedDao.setPresets(loadAll(orgId, connection));
        cachedPresets = preloadedDao;
        cachedOrgId = orgId;
        return cachedPresets;
    }


    /**
     * Maps a preset to its name and direct signature flag.
     *
     * @inheritDoc
     */
    @Override
    public Function<WorkflowPreset, KeyValuePair<String, Boolean>> getMapper() {
        // The key is the preset name and the value is its direct-signature flag.
        return p -> KeyValuePair.of(p.getName(), p.getDirectSignature());
    }

    /**
     * {@inheritDoc} Comparator by the menu item index of the presets.
     */
    @Override
    public Comparator<WorkflowPreset> getComparator() {
        // Orders by menu item index via compareTo, so a left-hand preset with a null index throws
        // NullPointerException.
        return (a, b) -> a.getMenuItemIndex().compareTo(b.getMenuItemIndex());
    }

    /** The business logic of the workflow preset rows. */
    @NotNull
    public static WorkflowPresetDao getWorkflowPresetDao() {
        return BusinessLogicRegistry.getInstance(WorkflowPresetDao.class);
    }
    
}
