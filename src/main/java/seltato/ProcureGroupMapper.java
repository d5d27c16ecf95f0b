/*
 * Manages rows that link a procuration pattern (WflProcurePttrn) to a generic user group, stored
 * as WflProcureGrps. Every method first rejects a null id with a StatusException. It then builds a
 * WflProcureGrps example with only the relevant ids set and passes it to the inherited
 * findByExample, deleteBoCount or upsertBo on the caller's connection. Creating a mapping first
 * loads the pattern through ProcurePatternDao and the group through GenericUserGroupBo, both on
 * that same connection, and writes only when both exist and belong to the same org. None of these
 * methods opens, commits or closes the connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WflProcurePttrn;

public class ProcureGroupMapper extends AbstractDatabaseCheck<WflProcureGrps> {

	public ProcureGroupMapper(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected WflProcureGrps newBo() {
		return new WflProcureGrps();
	}

	/**
	 * Removes the mappings whose pattern id equals procureId, whatever group they point to, and
	 * logs how many rows were deleted.
	 */
	public void deleteByProcureId(final Long procureId, final Connection conn)
			throws StatusException, SQLException {

		if (procureId == null) {
			throw new StatusException(
					"Cannot delete mapping between generic usergroup and procuration abbreviation id. Procuration abbreviation id is null.");
		}

		final WflProcureGrps entry = new WflProcureGrps();
		entry.setWflProcurePttrnId(procureId);

		long countDeleted = deleteBoCount(entry, conn);

		Logger.logVerbose("Deleted " + countDeleted
				+ " generic usergroup mappings for procuration abbreviation id with ID '" + procureId + "'.");
	}

	/**
	 * Mirror of deleteByProcureId keyed on the group side. Only the group id is set on the
	 * example, so every pattern mapped to that group loses its link.
	 */
	public void deleteByUserGroupId(final Long userGroupId, final Connection conn)
			throws StatusException, SQLException {

		if (userGroupId == null) {
			throw new StatusException(
					"Cannot delete mapping between generic usergroup and procuration abbreviation id. Generic user group id is null.");
		}

		final WflProcureGrps entry = new WflProcureGrps();
		entry.setGenericUserGroupId(userGroupId);

		long countDeleted = deleteBoCount(entry, conn);

		Logger.logVerbose("Deleted " + countDeleted
				+ " procuration abbreviation mappings for generic usergroup with ID '" + userGroupId + "'.");
	}

	public void createMapping(final Long procureId, final Long groupId, final Connection conn)
			throws StatusException, SQLException {

		if (procureId == null) {
			throw new StatusException(
					"Cannot create mapping between between procuration abbreviation and generic user group. Procuration abbreviation id is null.");
		}

		if (groupId == null) {
			throw new StatusException(
					"Cannot create mapping between between procuration abbreviation and generic user group. Generic usergroup id is null.");
		}

		// check if the procuration abbreviation entry exists
		ProcurePatternDao procureAbbrDbCheck = new ProcurePatternDao(context, session);
		// The lookup runs on the caller's connection, like the insert that follows, so the
		// existence checks and the write share its transaction state.
		final WflProcurePttrn abbreviation = procureAbbrDbCheck.findById(procureId, conn);

		if (abbreviation == null) {
			throw new StatusException(
					"Cannot create mapping between between procuration abbreviation and generic user group. Procuration abbreviation with id '"
							+ procureId + "' not found.");
		}

		// check if the external usergroup exists
		final GenericUserGroupBo extGroupDbCheck = new GenericUserGroupBo(context, session);
		final GenericUserGroup extGroup = extGroupDbCheck.findById(groupId, conn);

		if (extGroup == null) {
			throw new StatusException(
					"Cannot create mapping between between procuration abbreviation and generic user group. Generic usergroup with id '"
							+ groupId + "' not found.");
		}

		// check if the org of the usergroup is the same as the org of the procuration abbreviation
		if (abbreviation.getOrgId() != null && abbreviation.getOrgId().equals(extGroup.getOrgId())) {

			// insert mapping
			final WflProcureGrps entry = new WflProcureGrps();
			// Reached only when the pattern's org is non-null and equal to the group's org. For
			// example, pattern org 7 with group org 7 passes, while group org 8, or a pattern with
			// no org, lands in the else branch below.
			entry.setWflProcurePttrnId(procureId);
			entry.setGenericUserGroupId(groupId);

			try {
				// A BoException from the write is rewrapped as a StatusException with the cause
				// kept, so callers handle only StatusException and SQLException.
				upsertBo(entry, conn);
			} catch (final BoException e) {
				throw new StatusException(
						"Cannot insert mapping between procuration abbreviation and generic user group: "
								+ e.getMessage(), e);
			}
		} else {
			throw new StatusException(
					"Cannot create mapping between between procuration abbreviation and generic user group. The org of local usergroup is different than the org of the external usergroup.");
		}
	}

	/** Get all mappings for procuration id */
	public List<WflProcureGrps> findMappingsByProcureId(final Long procureId, final Connection conn)
			throws StatusException, SQLException {

		if (procureId == null) {
			throw new StatusException(
					"Cannot get mappings between procuration abbreviation and generic user group. Procuration abbreviation id is null.");
		}

		final WflProcureGrps qbe = new WflProcureGrps();
		qbe.setWflProcurePttrnId(procureId);

		// Only the pattern id is set on the example, so the result holds the rows for that
		// pattern, one per linked group.
		return findByExample(qbe, conn);
	}
}
