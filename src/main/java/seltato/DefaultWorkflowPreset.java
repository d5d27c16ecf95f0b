/*
 * Keeps a fixed set of default workflow presets stored and current in every org.
 * createDefaultPresets lists one instance per preset. checkAllOrgPresets first deletes stored
 * default presets whose name matches no listed name or fallback name, then checks each listed
 * preset in each org. A check looks the preset up by name, then by fallback name, and either
 * inserts a freshly built one, mapping the user groups that have every required data process, or
 * updates the stored one when the rebuilt values differ. Subclasses supply their values through
 * configurePreset, which buildPreset calls after setting all defaults.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Base class to create a default workflow preset for an org in case there is none.
 * The individual classes implement the configuration of the workflow preset, using the abstract configurePreset() method.
 * All default presets must be added to the list returned by createDefaultPresets() method below. Stored default presets
 * whose names are not in that list get deleted.
 */
public abstract class DefaultWorkflowPreset {

	/**
	 * Name given to inserted presets and searched first by findExistingPreset;
	 * deleteObsoletePresets keeps stored default presets carrying it.
	 */
	private String presetName;
	/**
	 * Searched when no default preset has presetName, and stored as the menu item name by
	 * buildPreset; deleteObsoletePresets also keeps presets carrying it.
	 */
	private String fallbackPresetName;
	private String description;
	private String typeCode;

	/**
	 * Per-org maps handed to hasProcessAccess while inserting; an org's map is created on first
	 * use, and the whole cache is cleared at the end of checkAllOrgPresets and checkOrgPresets, so
	 * entries last one check run.
	 */
	private static HashMap<Long, HashMap<String, Entity>> orgPresetCache = new HashMap<>();
	/**
	 * Shared by resolveDotComName across all orgs and presets; this class never clears it, so
	 * resolved data processes outlive a check run.
	 */
	private static Map<String, Entity> dataProcessCache = new HashMap<>();

	private static WorkflowPresetDao getPresetDao() {
		return WorkflowPresetService2.getWorkflowPresetDao();
	}

	/**
	 * Builds new instances on each call. The list order is the order presets are checked within an
	 * org, and removing an entry makes deleteObsoletePresets delete its stored presets in all orgs
	 * at the next full check.
	 */
	private static Collection<DefaultWorkflowPreset> createDefaultPresets() {
		return Arrays.asList(
			new AdhocSignatureWorkflowPreset(), new TimestampWorkflowPreset(),
			new SimpleSignatureWorkflowPreset(), new AdvancedSignatureWorkflowPreset(),
			new QualifiedSignatureWorkflowPreset(), new SealSignatureWorkflowPreset(),
			new AdvancedRemoteSignatureWorkflowPreset(), new QualifiedRemoteSignatureWorkflowPreset(),
			new RemoteSealWorkflowPreset(), new BulkSignatureWorkflowPreset(),
			new DirectSignatureVerificationWorkflowPreset(), new DirectTimestampWorkflowPreset(),
			new DirectSimpleSignatureWorkflowPreset(), new DirectAdvancedSignatureWorkflowPreset(),
			new DirectQualifiedSignatureWorkflowPreset(), new DirectSealSignatureWorkflowPreset(),
			new DirectAdvancedRemoteSignatureWorkflowPreset(), new DirectQualifiedRemoteSignatureWorkflowPreset(),
			new DirectRemoteSealWorkflowPreset()
		);
	}

	/**
	 * Builds one unsaved preset per listed preset for the org, in list order, with editable and
	 * deletable false; nothing is written to the database.
	 */
	public static List<WorkflowPreset> buildPresets(@NotNull Long orgId, @NotNull WorkflowConf conf) {

		Collection<DefaultWorkflowPreset> presets = createDefaultPresets();

		return presets.stream()
			.map(preset -> preset.buildPreset(orgId, conf, false)).collect(Collectors.toList());
	}

	public static void checkAllOrgPresets(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {

		OrgDao orgDao = new OrgDao(appContext, null);
		Long[] orgIds = orgDao.getAllOrgIds(connection);
		// With no orgs the method returns before deleteObsoletePresets, so no obsolete preset is
		// removed either.
		if (orgIds == null || orgIds.length < 1)
		{
			Logger.logVerbose("Cannot check default workflow presets because no Org exists");
			return;
		}

		UserGroupDao2 userGroupDao = new UserGroupDao2(appContext, null);
		Collection<DefaultWorkflowPreset> presets = createDefaultPresets();

		// Runs once, before the org loop, because its search has no org filter and covers the
		// default presets of all orgs.
		deleteObsoletePresets(presets, appContext, connection);

		for (Long orgId : orgIds) {
			Logger.logTrace("Check workflow presets for Org " + orgId);
			long now = System.currentTimeMillis();
			// Groups and configuration are loaded once per org and shared by every preset check of
			// that org.
			List<UserGroup> groups = userGroupDao.findByOrg(orgId, false, connection);
			WorkflowConf conf = SecPkiSessionRegistry.getInstance().getWorkflowConfCache().getConf(orgId);
			for (DefaultWorkflowPreset preset : presets)
				checkPreset(preset, orgId, groups, conf, appContext, connection);
			Logger.logTrace("Workflow preset check for Org " + orgId + " took " + (System.currentTimeMillis() - now) + " ms.");
		}

		// Drops the per-org access maps filled by insertDefaultPreset during this run.
		orgPresetCache.clear();
	}

	/**
	 * Checks one org like a single pass of the loop in checkAllOrgPresets, but without deleting
	 * obsolete presets.
	 */
	public static void checkOrgPresets(Long orgId, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {

		if (orgId == null) {
			Logger.logVerbose("Cannot check default workflow presets because no Org exists");
			return;
		}

		UserGroupDao2 userGroupDao = new UserGroupDao2(appContext, null);
		List<UserGroup> groups = userGroupDao.findByOrg(orgId, false, connection);
		WorkflowConf conf = SecPkiSessionRegistry.getInstance().getWorkflowConfCache().getConf(orgId);
		for (DefaultWorkflowPreset preset : createDefaultPresets())
			checkPreset(preset, orgId, groups, conf, appContext, connection);

		orgPresetCache.clear();
	}

	/**
	 * A preset found by name or fallback name counts as existing and only goes through
	 * updatePreset, which never adds group mappings; otherwise it is inserted together with its
	 * mappings.
	 */
	private static void checkPreset(DefaultWorkflowPreset defaultPreset, Long orgId, List<UserGroup> groups, WorkflowConf conf, AppContext appContext, Connection connection) throws StatusException, SQLException, ErrorCodeException {

		// check if a default preset already exists in this org, by checking the name
		WorkflowPreset existing = defaultPreset.findExistingPreset(orgId, appContext, connection);
		if (existing == null) {
			Logger.logVerbose("Default workflow preset with name " + defaultPreset.presetName + " does not exists in Org with ID '" + orgId + "'.");
			defaultPreset.insertDefaultPreset(orgId, groups, conf, appContext, connection);
		}
		else {
			Logger.logVerbose("Default workflow preset with name '" + defaultPreset.presetName + "' exists in Org with ID '" + orgId + "'. Updating to new default values if needed.");
			defaultPreset.updatePreset(existing, orgId, conf, appContext, connection);
		}
	}

	protected DefaultWorkflowPreset(String presetName, String fallbackPresetName, String description, String typeCode) {
		this.presetName = presetName;
		this.fallbackPresetName = fallbackPresetName;
		this.description = description;
		this.typeCode = typeCode;
	}

	/**
	 * Called last by buildPreset, so values set here override its defaults; allFlagsNull is true
	 * only when updatePreset builds its comparison copy.
	 */
	protected abstract void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean allFlagsNull);

	/**
	 * With allFlagsNull set, editable, deletable and hidden become null instead of the false
	 * values buildPreset wrote, so the copy used by updatePreset carries nulls there; otherwise
	 * editable and deletable are set to FALSE again.
	 */
	protected void applyActionType(WorkflowConf conf, WorkflowPreset preset, boolean allFlagsNull, WorkflActionType.Type actionType) {

		preset.setActionTypeId(actionType.getId());
		if (allFlagsNull) {
			nullFlags(preset);
			preset.setHidden(null);
		}
		else
			resetFlags(preset);
	}

	/**
	 * The empty default makes insertDefaultPreset return right after the insert, leaving the new
	 * preset without group mappings.
	 */
	public List<String> getRequiredDataProcesses() {
		return Collections.emptyList();
	}

	protected static void resetFlags(WorkflowPreset preset) {
		preset.setEditable(Boolean.FALSE);
		preset.setDeletable(Boolean.FALSE);
	}

	protected static void nullFlags(WorkflowPreset preset) {
		preset.setEditable(null);
		preset.setDeletable(null);
	}

	/**
	 * Queries by example on org, name and default flag; if nothing matches presetName, it repeats
	 * with fallbackPresetName. Example: a stored default preset carrying only the fallback name is
	 * found by the second query, and updatePreset then sees the names differ and issues an update.
	 */
	private final WorkflowPreset findExistingPreset(Long orgId, AppContext appContext, Connection connection) throws SQLException {

		WorkflowPreset find = new WorkflowPreset();
		find.setOrgId(orgId);
		find.setName(presetName);
		// just to search default presets
		find.setDefaultPreset(true);

		List<WorkflowPreset> presets = getPresetDao().findByExample(find, connection);
		if (presets.isEmpty()) {
			find.setName(fallbackPresetName);
			presets = getPresetDao().findByExample(find, connection);
			if (presets.isEmpty())
				return null;
		}

		// Only the first match is used when several presets share the name.
		return presets.get(0);
	}

	private final void insertDefaultPreset(Long orgId, List<UserGroup> groups, WorkflowConf conf, AppContext appContext, Connection connection) throws StatusException, SQLException, ErrorCodeException {

		Logger.logVerbose("Creating default workflow preset with name '" + presetName + "' in Org with ID '" + orgId + '\'');

		// Built with allFlagsNull false, so editable, deletable and hidden are stored as false.
		WorkflowPreset preset = buildPreset(orgId, conf, false);

		try {
			getPresetDao().insert(preset, connection);
		} catch (BoException e) {
			throw new StatusException("Cannot insert new default workflow preset: " + e.getMessage(), e);
		}

		List<String> dataProcesses = getRequiredDataProcesses();
		if (CollectionUtils.isNullOrEmpty(dataProcesses))
			return;

		// Without groups the preset stays unmapped, and the cache and service lookups below are
		// skipped.
		if (CollectionUtils.isNullOrEmpty(groups))
			return;

		HashMap<String, Entity> presetCache = orgPresetCache.computeIfAbsent(orgId, id -> new HashMap<>());

		DataProcessService dataProcessService = BusinessLogicRegistry.getInstance(DataProcessService.class);
		UserGroupDao2 userGroupDao = BusinessLogicRegistry.getInstance(UserGroupDao2.class);
		GenericUserGroupBo groupBo = BusinessLogicRegistry.getInstance(GenericUserGroupBo.class);
		WorkflowPresetGroupMapper presetMapper = BusinessLogicRegistry.getInstance(WorkflowPresetGroupMapper.class);

		for (UserGroup group : groups) {
			boolean hasAll = true;
			// A group qualifies only with access to every required process, and the first missing
			// one ends the loop. Example: with A and B required and a group that has only A,
			// hasAll turns false at B and no mapping is made.
			for (String dataProcess : dataProcesses) {
				try {
					if (!userGroupDao.hasProcessAccess(group, (DataProcess) dataProcessService.resolveDotComName(dataProcess, dataProcessCache, connection), null, presetCache, connection)) {
						hasAll = false;
						break;
					}
				} catch (BoException e) {
					throw new StatusException("Cannot check data process right '" + dataProcess + "' for default workflow preset '" + presetName + "' for org with ID '" + orgId + "': " + e.getMessage(), e);
				}
			}

			if (hasAll) {
				// Mapping needs the GenericUserGroup that references the UserGroup id; a group
				// without one is skipped silently.
				GenericUserGroup g = groupBo.findByReference(null, group.getId(), orgId, connection);
				if (g != null)
					presetMapper.createMapping(preset.getId(), g.getId(), orgId, connection);
			}
		}
	}

	/**
	 * Starts every boolean at false and the sort order at 0, so fields a subclass leaves alone get
	 * fixed values. The result is not stored here; callers insert it or compare it.
	 */
	private final WorkflowPreset buildPreset(Long orgId, WorkflowConf conf, boolean allFlagsNull) {

		WorkflowPreset entity = new WorkflowPreset();
		entity.setOrgId(orgId);
		entity.setDefaultPreset(true);
		entity.setDirectSignature(false);
		entity.setName(presetName);
		entity.setMenuItemName(fallbackPresetName);
		entity.setDescription(description);
		entity.setEditable(false);
		entity.setDeletable(false);
		entity.setTypeCode(typeCode);
		entity.setSortOrder(Long.valueOf(0L));
		entity.setMultipleDocuments(false);
		entity.setMultipleSigners(false);
		entity.setSequentialSigning(false);
		entity.setCommentRequired(false);
		entity.setRejectAllowed(false);
		entity.setDelegationAllowed(false);
		entity.setReminderEnabled(false);
		entity.setNotifyOwner(false);
		entity.setNotifySigners(false);
		entity.setDeprecatedFlag(false);
		entity.setArchiveDocuments(false);
		entity.setDownloadAllowed(false);
		entity.setPrintAllowed(false);
		entity.setAttachmentsAllowed(false);
		entity.setFormFieldsAllowed(false);
		entity.setAnnotationsAllowed(false);
		entity.setVisibleSignature(false);
		entity.setExpiryEnabled(false);
		entity.setAccessCodeRequired(false);
		entity.setHidden(false);
		entity.setAuditTrail(false);

		configurePreset(conf, entity, allFlagsNull);

		return entity;
	}

	private final void updatePreset(WorkflowPreset existing, Long orgId, WorkflowConf conf, AppContext appContext, Connection connection) throws StatusException, SQLException {

		WorkflowPreset updated = buildPreset(orgId, conf, true);

		// Returns without writing unless isPresetModified reports a difference, or the name, menu
		// item name or personal signature differ when compared null-safely.
		if (!WorkflowPresetService2.isPresetModified(updated, existing)
			&& SoapRequestUtils.equalsNullSafe(updated.getName(), existing.getName())
			&& SoapRequestUtils.equalsNullSafe(updated.getMenuItemName(), existing.getMenuItemName())
			&& SoapRequestUtils.equalsNullSafe(updated.getPersonalSignature(), existing.getPersonalSignature()))
			return;

		Logger.logVerbose("Updating default workflow preset '" + presetName + "' in Org with ID '" + orgId + "'.");

		// Matches the stored row by ID only, whichever name it was found under.
		WorkflowPreset where = new WorkflowPreset();
		where.setId(existing.getId());
		WorkflowPreset toUpdate = new WorkflowPreset();
		toUpdate.setName(updated.getName());
		toUpdate.setMenuItemName(updated.getMenuItemName());
		toUpdate.setActionTypeId(updated.getActionTypeId());
		toUpdate.setDirectSignature(updated.getDirectSignature());
		toUpdate.setDefaultPreset(true);
		toUpdate.setPersonalSignature(updated.getPersonalSignature());
		toUpdate.setUpdateColumns(new String[] { "allowedacttypeid" });

		try {
			// DAO failures surface as StatusException carrying the DAO message.
			getPresetDao().update(toUpdate, where, connection);
		} catch (BoException e) {
			throw new StatusException("Cannot update default workflow preset: " + e.getMessage(), e);
		}
	}

	/**
	 * The search has no org filter, so it covers all orgs. A stored default preset is kept if its
	 * name equals any listed name or fallback name; one named neither is deleted together with its
	 * group mappings.
	 */
	private static void deleteObsoletePresets(Collection<DefaultWorkflowPreset> presets, AppContext appContext, Connection connection) throws SQLException, StatusException {

		WorkflowPreset find = new WorkflowPreset();
		find.setDefaultPreset(true);
		List<WorkflowPreset> dbDefaultPresets = getPresetDao().findByExample(find, connection);

		Set<String> presetNames = presets.stream().flatMap(p -> Stream.of(p.presetName, p.fallbackPresetName)).collect(Collectors.toSet());
		for (WorkflowPreset dbPreset : dbDefaultPresets) {
			if (!presetNames.contains(dbPreset.getName())) {
				Logger.logVerbose("Deleting default preset with name '" + dbPreset.getName() + "' and ID '" + dbPreset.getId() + "' as it doesn't exist in code anymore.");
				deletePreset(dbPreset.getId(), connection);
			}
		}
	}

	/**
	 * Group mappings of the preset are removed first, so none is left pointing at a deleted
	 * preset.
	 */
	private static void deletePreset(@NotNull Long presetId, Connection connection) throws StatusException, SQLException {

		Objects.requireNonNull(presetId, "Cannot delete WorkflowPreset. Given WorkflowPreset ID must not be null.");
		WflPresetGrps wflPresetGrps = new WflPresetGrps();
		wflPresetGrps.setWorkflowPresetId(presetId);
		BusinessLogicRegistry.getInstance(WorkflowPresetGroupMapper.class).delete(wflPresetGrps, connection);

		WorkflowPreset preset = new WorkflowPreset();
		preset.setId(presetId);

		long deletedRows = getPresetDao().delete(preset, connection);
		// More than one deleted row raises StatusException after the delete; zero rows are only
		// logged.
		if (deletedRows > 1) {
			throw new StatusException("Deleted " + deletedRows + " workflow presets with ID '" + presetId + "'. Only 1 workflow preset should have existed with that ID.");
		}

		Logger.logVerbose("Deleted " + deletedRows + " workflow preset(s).");
	}
}
