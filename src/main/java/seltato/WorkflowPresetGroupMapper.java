/*
 * Maintains links between workflow presets and generic user groups in WflPresetGrps. Lookups and
 * bulk deletes by preset go through buildPresetFilter, which puts a WorkflowPreset subquery
 * pattern on the WorkflowPresetId column instead of a plain id. The pair-level methods set both
 * ids directly. Creating a link checks the preset through the workflow preset service in the
 * session registry and the group through the registered GenericUserGroupBo. It requires both to
 * share an org and skips pairs already stored. Deleting a single link requires that link to exist.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

public class WorkflowPresetGroupMapper extends BusinessLogic<WflPresetGrps> {

	public WorkflowPresetGroupMapper(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected WflPresetGrps newBo() {
		return new WflPresetGrps();
	}

	/** find all mappings between a preset and generic usergroups */
	@NotNull
	public List<WflPresetGrps> findByPresetId(@NotNull final Long presetId, final Connection connection)
			throws StatusException, SQLException {

		// Matches through the subquery filter rather than a plain id field, so it returns the rows
		// whose preset id that subquery selects.
		return findByExample(buildPresetFilter(presetId), connection);
	}

	/**
	 * Deletes all mappings for a preset and returns the number of deleted entries.
	 */
	public long countByPresetId(@NotNull final Long presetId, final Connection connection)
			throws StatusException, SQLException {

		// Uses the same subquery filter as findByPresetId, so it removes exactly the rows that
		// lookup would list.
		return deleteBoCount(buildPresetFilter(presetId), connection);
	}

	/** Builds a QBE pattern for WflPresetGrps using an IN subquery on WorkflowPreset. */
	@NotNull
	private final WflPresetGrps buildPresetFilter(@NotNull final Long templateId) throws StatusException {

		// The select pattern has only its preset id set.
		final WorkflowPreset intr = new WorkflowPreset();
		intr.setPresetId(Long.valueOf(1L));

		// The subquery object is filtered by the given id (named templateId here), selects through
		// intr, and is bound to the WorkflowPreset table by name.
		final WorkflowPreset wflPresetIntr = new WorkflowPreset();
		wflPresetIntr.setPresetId(templateId);
		wflPresetIntr.setSelectPattern(intr);
		wflPresetIntr.setTableName("WorkflowPreset");

		final WflPresetGrps presetGrpsIntr = new WflPresetGrps();

		try {
			// A failure to attach the pattern becomes a StatusException, so callers of the finder
			// and the delete see a status error rather than a BoException.
			presetGrpsIntr.setQbePattern("WorkflowPresetId", 12, wflPresetIntr);
		} catch (final BoException e) {
			throw new StatusException("Cannot set QBE pattern IN for WorkflowPresetId in WflPresetGrps.", e);
		}

		return presetGrpsIntr;
	}

	/**
	 * Creates a mapping entry in table WflPresetGrps between a workflow preset and the entry in table
	 * GenericUserGroup (external usergroup).
	 */
	public void createMapping(@NotNull final Long presetId, @NotNull final Long groupId, @NotNull final Long orgId,
			final Connection connection) throws StatusException, SQLException, ErrorCodeException {

		// Null arguments here raise NullPointerException carrying these messages rather than
		// StatusException. orgId is checked first because it scopes the preset lookup.
		Objects.requireNonNull(orgId,
				"Cannot create mapping between between workflow preset and generic usergroup. OrgId is null.");
		Objects.requireNonNull(presetId,
				"Cannot create mapping between between workflow preset and generic usergroup. Workflow preset id is null.");
		Objects.requireNonNull(groupId,
				"Cannot create mapping between between workflow preset and generic usergroup. Generic usergroup id is null.");

		// check if the preset entry exists
		final WorkflowPreset preset = SecPkiSessionRegistry.getInstance().getWorkflowPresetService()
				.findPresetById(presetId, orgId);

		if (preset == null) {
			throw new StatusException(
					"Cannot create mapping between between workflow preset and generic usergroup. Procuration abbreviation with id '"
							+ presetId + "' not found.");
		}

		// check if the external usergroup exists
		final GenericUserGroup group = BusinessLogicRegistry.getInstance(GenericUserGroupBo.class).findById(groupId,
				connection);

		if (group == null) {
			throw new StatusException(
					"Cannot create mapping between between workflow preset and generic usergroup. Generic usergroup with id '"
							+ groupId + "' not found.");
		}

		// check if the org of the usergroup is the same as the org of the preset
		if (preset.getOrgId() != null && preset.getOrgId().equals(group.getOrgId())) {

			// insert mapping
			final WflPresetGrps entry = new WflPresetGrps();
			// Reached only when the preset's org is non-null and equal to the group's, for example
			// preset org 4 with group org 4. A preset with no org is rejected like a mismatch.
			entry.setWorkflowPresetId(presetId);
			entry.setGenericUserGroupId(groupId);

			// skip if the mapping already exists
			if (countRows(entry, connection) > 0) {
				// An existing pair is left alone without error, so calling createMapping twice for
				// the same preset and group leaves one row.
				return;
			}

			try {
				// The cause is kept when the BoException is rewrapped, as in the procuration
				// mapper.
				upsertBo(entry, connection);
			} catch (final BoException e) {
				throw new StatusException(
						"Cannot insert mapping between workflow preset and generic usergroup: " + e.getMessage(), e);
			}
		} else {
			throw new StatusException(
					"Cannot create mapping between between workflow preset and generic usergroup. The org of local usergroup is different than the org of the external usergroup.");
		}
	}

	/**
	 * Removes one preset-group pair. Unlike createMapping, it is not idempotent: a missing pair
	 * raises StatusException before any delete.
	 */
	public void deleteMapping(@NotNull final Long wflPresetId, @NotNull final Long groupId, final Connection conn)
			throws StatusException, SQLException {

		Objects.requireNonNull(wflPresetId,
				"Cannot delete mapping. Given WorkflowPreset ID must not be null.");
		Objects.requireNonNull(groupId,
				"Cannot delete mapping. Given GenericUserGroup ID must not be null.");

		final WflPresetGrps presetGrpsIntr = new WflPresetGrps();
		presetGrpsIntr.setWorkflowPresetId(wflPresetId);
		presetGrpsIntr.setGenericUserGroupId(groupId);

		if (countRows(presetGrpsIntr, conn) == 0) {
			throw new StatusException("Cannot delete mapping. Mapping does not exist.");
		}

		deleteBoCount(presetGrpsIntr, conn);
	}

	/**
	 * Bulk counterpart keyed on the group alone, removing that group from every preset. The
	 * deleted count is neither returned nor logged.
	 */
	public void deleteByUserGroupId(final Long groupId, final Connection conn)
			throws StatusException, SQLException {

		if (groupId == null) {
			throw new StatusException("Cannot delete generic user group mapping. Generic UserGroups ID is null.");
		}

		final WflPresetGrps wflPresetIntr = new WflPresetGrps();
		wflPresetIntr.setGenericUserGroupId(Long.valueOf(groupId));

		deleteBoCount(wflPresetIntr, conn);
	}
}
