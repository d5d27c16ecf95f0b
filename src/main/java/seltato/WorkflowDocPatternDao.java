/*
 * Manages WorkflDocPattern rows scoped to an organisation. insert, update and delete take the org
 * id as a separate argument and act only on a row whose id and org id both match, while
 * findPatternById looks up by id alone. delete also walks the pattern's documents and document
 * templates through WorkflDocumentDao2 and WorkflDocTmpltDao2, either deleting them or calling
 * their pattern-clearing methods, and removes the pattern row last.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;

public class WorkflowDocPatternDao extends BusinessLogic<WorkflDocPattern> {

	public WorkflowDocPatternDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected WorkflDocPattern newBo() {
		return new WorkflDocPattern();
	}

	/**
	 * Returns the first row that matches both org id and name, or null. A SQLException is caught
	 * and also gives null, so to the caller a database failure and a missing pattern look the
	 * same.
	 */
	public WorkflDocPattern findByNameAndOrg(String workflowName,
	                                         Long orgId, Connection connExt) {
		WorkflDocPattern workflDocPattern = new WorkflDocPattern();
		workflDocPattern.setOrgId(orgId);
		workflDocPattern.setName(workflowName);
		try {
			List<WorkflDocPattern> lst = findByExample(workflDocPattern, connExt);
			if (!lst.isEmpty()) {
				return lst.get(0);
			}
		} catch (SQLException ignore) {
		}
		return null;
	}

	public void insert(@NotNull WorkflDocPattern workflDocPattern, @NotNull Long orgId, Connection connExt) throws StatusException, SQLException, BoException {
		Objects.requireNonNull(workflDocPattern, "Cannot insert WorkflDocPattern. Given WorkflDocPattern must not be null.");
		Objects.requireNonNull(orgId, "Cannot insert WorkflDocPattern. Given orgID must not be null.");

		// The bo's own org id must be set and equal to orgId, otherwise the insert stops with a
		// StatusException, so a pattern cannot be written under a different organisation.
		Long boOrgId = workflDocPattern.getOrgId();
		if (!boOrgId.equals(orgId)) {
			throw new StatusException("OrgID of given WorkflDocPattern doesn't match currently active OrgID. Insert process aborted.");
		}

		// The existence check runs only when the bo already has an id, and a row with that id
		// under the same org blocks the insert. A null id goes to upsertBo, while a set id goes to
		// insertNewBo.
		WorkflDocPattern docPatternByID = new WorkflDocPattern();
		docPatternByID.setId(workflDocPattern.getId());
		docPatternByID.setOrgId(orgId);
		if (workflDocPattern.getId() != null && countRows(docPatternByID, connExt) > 0) {
			throw new StatusException("Cannot insert WorkflDocPattern. WorkflDocPattern with ID " + workflDocPattern.getId() + " and orgID " + orgId + " already exists.");
		}

		if (workflDocPattern.getId() == null) {
			upsertBo(workflDocPattern, connExt);
		} else {
			insertNewBo(workflDocPattern, connExt);
		}
	}

	public void update(@NotNull WorkflDocPattern workflDocPattern, @NotNull Long orgId, Connection connExt) throws StatusException, SQLException, BoException {
		Objects.requireNonNull(workflDocPattern, "Cannot update WorkflDocPattern. Given WorkflDocPattern must not be null.");
		Objects.requireNonNull(orgId, "Cannot update WorkflDocPattern. Given orgID must not be null.");

		Long boOrgId = workflDocPattern.getOrgId();
		if (!boOrgId.equals(orgId)) {
			throw new StatusException("OrgID of given WorkflDocPattern doesn't match currently active OrgID. Update process aborted.");
		}

		// The row is selected by id and org id together, so a row with the same id under another
		// org is neither counted nor replaced. A null id fails before countRows is called.
		WorkflDocPattern docPatternByID = new WorkflDocPattern();
		docPatternByID.setId(workflDocPattern.getId());
		docPatternByID.setOrgId(orgId);

		if (workflDocPattern.getId() == null || countRows(docPatternByID, connExt) == 0) {
			throw new StatusException("Cannot update WorkflDocPattern. No WorkflDocPattern with ID " + workflDocPattern.getId() + " found for org with ID " + orgId + ".");
		}

		this.replaceBo(workflDocPattern, docPatternByID, connExt);
	}

	/**
	 * Requires an existing row with this id and org id, and clearConfig decides what happens to
	 * the dependants. With true, each linked document and template is deleted by its own id. With
	 * false, an example holding only the pattern id goes to deletePatternDocuments and
	 * clearPatternReferences, once for each listed entry. The pattern row itself is deleted last.
	 */
	public void delete(@NotNull Long workflDocPatternId, @NotNull Long orgId, boolean clearConfig, Connection connExt) throws StatusException, SQLException, BoException {
		Objects.requireNonNull(workflDocPatternId, "Cannot delete WorkflDocPattern. Given patternID must not be null.");
		Objects.requireNonNull(orgId, "Cannot delete WorkflDocPattern. Given orgID must not be null.");

		WorkflDocPattern patternByID = new WorkflDocPattern();
		patternByID.setId(workflDocPatternId);
		patternByID.setOrgId(orgId);

		if (countRows(patternByID, connExt) == 0) {
			throw new StatusException("Cannot delete WorkflDocPattern. No WorkflDocPattern with ID " + workflDocPatternId + " found for org with ID " + orgId + ".");
		}

		// The helper DAOs are built with this DAO's context and session.
		WorkflDocumentDao2 workflDocumentDao = new WorkflDocumentDao2(context, session);

		List<WorkflDocument> documentList = workflDocumentDao.findByPatternId(workflDocPatternId, connExt);
		if (!documentList.isEmpty()) {
			for (WorkflDocument document : documentList) {
				if (clearConfig) {
					workflDocumentDao.deleteDocument(document.getId(), connExt);
				} else {
					WorkflDocument workflDocument = new WorkflDocument();
					workflDocument.setPatternId(workflDocPatternId);
					workflDocumentDao.deletePatternDocuments(workflDocument, connExt);
				}
			}
		}

		WorkflDocTmpltDao2 workflDocTmpltDao = new WorkflDocTmpltDao2(context, session);
		List<WorkflDocTmplt> templateList = workflDocTmpltDao.listByPatternId(workflDocPatternId, connExt);
		if (!templateList.isEmpty()) {
			for (WorkflDocTmplt docTmplt : templateList) {
				if (clearConfig) {
					workflDocTmpltDao.deleteTemplate(docTmplt.getId(), connExt);
				} else {
					WorkflDocTmplt workflDocTmplt = new WorkflDocTmplt();
					workflDocTmplt.setPatternId(workflDocPatternId);
					workflDocTmpltDao.clearPatternReferences(workflDocTmplt, connExt);
				}
			}
		}

		this.deleteBo(patternByID, connExt);
	}

	/**
	 * Returns every pattern of the organisation, as findByExample returns them.
	 */
	public List<WorkflDocPattern> findByOrg(@NotNull Long orgId, Connection connExt) throws SQLException {
		Objects.requireNonNull(orgId, "Cannot retrieve DocPattern. Given orgID must not be null.");
		WorkflDocPattern patternByID = new WorkflDocPattern();
		patternByID.setOrgId(orgId);
		return findByExample(patternByID, connExt);
	}

	/**
	 * The pattern with the given id, or null when there is none.
	 */
	public WorkflDocPattern findPatternById(@NotNull Long workflDocPatternId, Connection connExt) throws SQLException {
		// Unlike the write methods, the example holds only the id, so a pattern of any
		// organisation can be returned.
		Objects.requireNonNull(workflDocPatternId, "Cannot retrieve DocPattern. Given ID must not be null.");
		WorkflDocPattern patternByID = new WorkflDocPattern();
		patternByID.setId(workflDocPatternId);
		List<WorkflDocPattern> patterns = findByExample(patternByID, connExt);
		return patterns.isEmpty() ? null : patterns.get(0);
	}
}
