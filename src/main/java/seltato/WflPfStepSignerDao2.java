/*
 * Access to workflow portfolio step signers. Several finders build a WorkflPfStep example
 * (portfolio id, deleted or processed flags, a linked step, ordered by workflowIndex) and attach
 * it as the pattern of the signer's workflPfStepId attribute, so signers are selected through the
 * steps they belong to. Others match signer fields directly, such as signer type, portfolio and
 * step. findStepSigners and findStepSignersByStep instead read through the DAO held by
 * SecPkiSessionRegistry. The write side updates, inserts and deletes signers, clearing
 * wflPfStepSignerRef links before deleting by step; applyRecipient and turnGroupIntoPlaceholder
 * reshape signers from a recipient or a removed user group.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;

public class WflPfStepSignerDao2 extends BusinessLogic<WflPfStepSigner> {

    /**
     * A null list gives null, an empty list gives an empty string, and signers named A and B give
     * the text A, B.
     */
    public static String joinSignerNames(List<WflPfStepSigner> signers) {
        if (signers == null) {
            return null;
        }

        return signers.stream().map(WorkflStepSigner::getSignerName).collect(Collectors.joining(", "));
    }

    public WflPfStepSignerDao2(AppContext appContext, SecAppServerThread secAppServerThread) {
        super(appContext, secAppServerThread);
    }

    @Override
    protected WflPfStepSigner newBo() {
        return new WflPfStepSigner();
    }

    /**
     * Reads through the registry's DAO by step and portfolio; a DaoException or ErrorCodeException
     * becomes a StatusException naming the step id.
     */
    @NotNull
    public List<WflPfStepSigner> findStepSigners(Long stepId, Long portfolioId, Connection connection) throws StatusException {
        try {
            return SecPkiSessionRegistry.getInstance().getWflPfStepSignerDao().findByStepAndPortfolio(stepId, portfolioId);
        } catch (DaoException |ErrorCodeException e) {
            throw new StatusException("Error while getting step signers for step " + stepId, e);
        }
    }

    public List<WflPfStepSigner> getStepSigners(Long stepId, Long portfolioId, Connection connection) throws StatusException {
        return findStepSigners(stepId, portfolioId, connection);
    }

    /**
     * Same query and error handling as findStepSigners.
     */
    @NotNull
    public List<WflPfStepSigner> findStepSignersByStep(Long stepId, Long portfolioId, Connection connection) throws StatusException {
        try {
            return SecPkiSessionRegistry.getInstance().getWflPfStepSignerDao().findByStepAndPortfolio(stepId, portfolioId);
        } catch (DaoException |ErrorCodeException e) {
            throw new StatusException("Error while getting step signers for step " + stepId, e);
        }
    }

    /**
     * Counts signers of type 3 on the step and portfolio whatever their active flag, while
     * findExternalSigner only takes active ones. A null step id or portfolio id is refused with a
     * StatusException before any query.
     */
    public boolean hasExternalSigner(Long stepId, Long portfolioId, Connection connection) throws StatusException, SQLException {
        if (stepId == null) {
            throw new StatusException("Cannot check if workflow portfolio step has external signer. Workflow portfolio step id is null.");
        }
        if (portfolioId == null) {
            throw new StatusException("Cannot check if workflow portfolio step has external signer. Workflow portfolio id is null.");
        }

        WflPfStepSigner other = new WflPfStepSigner();
        other.setWorkflPfStepId(stepId);
        other.setPortfolioId(portfolioId);
        other.setSignerType(3L);

        long count = countRows(other, connection);
        return count > 0;
    }

    /**
     * Returns the first active type 3 signer of the step in the portfolio, or null if there is
     * none.
     */
    public WflPfStepSigner findExternalSigner(Long stepId, Long portfolioId, Connection connection) throws StatusException, SQLException {
        if (stepId == null) {
            throw new StatusException("Cannot get workflow portfolio step external signer. Workflow portfolio step id is null.");
        }
        if (portfolioId == null) {
            throw new StatusException("Cannot get if workflow portfolio step external signer. Workflow portfolio id is null.");
        }

        WflPfStepSigner signer = new WflPfStepSigner();
        signer.setWorkflPfStepId(stepId);
        signer.setPortfolioId(portfolioId);
        signer.setActive(true);
        signer.setSignerType(3L);  // external
        List<WflPfStepSigner> list = findByExample(signer, connection);

        if (CollectionUtils.isNullOrEmpty(list)) {
            return null;
        }
        return list.get(0);
    }

    /**
     * The secret is matched against signerName2 of type 3 signers. No match gives null and more
     * than one match gives a StatusException, so the secret must identify a single signer.
     */
    public WflPfStepSigner findBySecret(String secret, Connection connection) throws SQLException, StatusException {
        if (secret == null) {
            throw new StatusException("Cannot get workflow portfolio step signer for external signer secret. The secret is null.");
        }

        WflPfStepSigner signer = new WflPfStepSigner();
        signer.setSignerName2(secret);
        signer.setSignerType(3L); // external

        List<WflPfStepSigner> list = findByExample(signer, connection);
        if (list.isEmpty()) {
            return null;
        }
        if (list.size() != 1) {
            throw new StatusException("Found " + list.size() + " workflow portfolio step signer for the given secret. Must be exactly 1!");
        }

        return list.get(0);
    }

    /**
     * The stepId argument becomes the portfolio id of the step pattern (see findByStepWithFilter),
     * so this returns the signers of every non-deleted step of that portfolio, in step order.
     */
    @NotNull
    public List<WflPfStepSigner> findByStep(Long stepId, Connection connection) throws SQLException, StatusException {
        WflPfStepSigner signer = new WflPfStepSigner();
        return findByStepWithFilter(stepId, signer, connection);
    }

    /**
     * signerId is set as the filter's step id, which findByStepWithFilter moves into the step
     * pattern's id. The result is the signers of that one step, provided it belongs to portfolio
     * stepId and is not deleted.
     */
    @NotNull
    public List<WflPfStepSigner> findByStepAndSigner(Long stepId, Long signerId, Connection connection) throws SQLException, StatusException {
        WflPfStepSigner signer = new WflPfStepSigner();
        signer.setWorkflPfStepId(signerId);
        return findByStepWithFilter(stepId, signer, connection);
    }

    /** Every signer of the portfolio's steps that are not deleted, in step order. */
    @NotNull
    public List<WflPfStepSigner> getPortfolioSigners(Long portfolioId, Connection connection) throws SQLException, StatusException {
        return findByStep(portfolioId, connection);
    }

    /** The signers of the portfolio's steps processed so far, in step order. */
    @NotNull
    public List<WflPfStepSigner> getInvolvedSigners(Long portfolioId, Connection connection) throws SQLException, StatusException {
        return findFlaggedByStep(portfolioId, connection);
    }

    /** The signers of the portfolio's initial step stepId. */
    @NotNull
    public List<WflPfStepSigner> getInitialSigners(Long stepId, Long portfolioId, Connection connection) throws SQLException, StatusException {
        // The arguments are passed crosswise so that portfolioId reaches the step pattern's
        // portfolio id and stepId its id. For example, stepId 7 and portfolioId 3 select the
        // signers of step 7 only if it is a non-deleted step of portfolio 3.
        return findByStepAndSigner(portfolioId, stepId, connection);
    }

    /**
     * Signers of the portfolio's steps whose processed flag is false, in step order; stepId again
     * acts as the portfolio id.
     */
    public List<WflPfStepSigner> findNonExternalByStep(Long stepId, Connection connection) throws SQLException, StatusException {
        return findByStepAndFlag(stepId, false, connection);
    }

    public List<WflPfStepSigner> findFlaggedByStep(Long stepId, Connection connection) throws SQLException, StatusException {
        return findByStepAndFlag(stepId, true, connection);
    }

    /**
     * Builds the step example from the stepId argument as portfolio id, the processed flag,
     * deleted false and a linked step with id 1, ordered by workflowIndex ascending. It is then
     * set as the QBE pattern of workflPfStepId on an otherwise empty signer, so only signer rows
     * under matching steps come back.
     */
    @NotNull
    private final List<WflPfStepSigner> findByStepAndFlag(Long stepId, boolean flagged, Connection connection) throws SQLException, StatusException {
        final WorkflPfStep linkedStep = new WorkflPfStep();
        linkedStep.setId(1L);

        WorkflPfStep wflPfStep = new WorkflPfStep();
        wflPfStep.setPortfolioId(stepId);
        wflPfStep.setProcessed(flagged);
        wflPfStep.setDeleted(false);
        wflPfStep.setLinkedStep(linkedStep);
        wflPfStep.setTableName("WorkflPfStep");
        wflPfStep.setOrderBy("workflowIndex ASC");

        WflPfStepSigner other = new WflPfStepSigner();
        try {
            other.setAttribute("workflPfStepId", 12, wflPfStep);
        } catch (BoException ex) {
            throw new StatusException("Cannot set QBE pattern for workflPfStepId for table WorkflPfStepSigner", ex);
        }

        return findByExample(other, connection);
    }

    /**
     * Mutates the given filter: any step id on it is cleared and replaced by the step pattern, so
     * callers pass a fresh signer. Unlike findByStepAndFlag, the processed flag is left open, and
     * other fields already set on the filter still narrow the signers.
     */
    @NotNull
    private final List<WflPfStepSigner> findByStepWithFilter(Long stepId, @NotNull WflPfStepSigner filter, Connection connection) throws StatusException, SQLException {
        final WorkflPfStep linkedStep = new WorkflPfStep();
        linkedStep.setId(1L);

        WorkflPfStep wflPfStep = new WorkflPfStep();
        wflPfStep.setPortfolioId(stepId);
        wflPfStep.setDeleted(false);
        wflPfStep.setLinkedStep(linkedStep);
        wflPfStep.setTableName("WorkflPfStep");
        wflPfStep.setOrderBy("workflowIndex ASC");

        // a step id given in the filter moves into the step query
        if (filter.getWorkflPfStepId() != null) {
            wflPfStep.setId(filter.getWorkflPfStepId());
        }

        try {
            // Clearing the plain id leaves only the step pattern as the condition on
            // workflPfStepId.
            filter.setWorkflPfStepId(null);
            filter.setAttribute("workflPfStepId", 12, wflPfStep);
        } catch (BoException ex) {
            throw new StatusException("Cannot set QBE pattern for workflPfStepId for table WorkflPfStepSigner", ex);
        }

        return findByExample(filter, connection);
    }

    /**
     * Uses the same step pattern as findByStep but without ordering, which a row count does not
     * need. Returns the number of signers on non-deleted steps of portfolio stepId.
     */
    public long countByStep(Long stepId, Connection connection) throws StatusException, SQLException {
        final WorkflPfStep linkedStep = new WorkflPfStep();
        linkedStep.setId(1L);

        WorkflPfStep wflPfStep = new WorkflPfStep();
        wflPfStep.setPortfolioId(stepId);
        wflPfStep.setDeleted(false);
        wflPfStep.setLinkedStep(linkedStep);
        wflPfStep.setTableName("WorkflPfStep");

        WflPfStepSigner filter = new WflPfStepSigner();
        try {
            filter.setAttribute("workflPfStepId", 12, wflPfStep);
        } catch (BoException ex) {
            throw new StatusException("Cannot set QBE pattern for workflPfStepId for table WorkflPfStepSigner", ex);
        }

        return countRows(filter, connection);
    }

    /**
     * True when at least one signer of the step, within the step's own portfolio, has a signer
     * type other than 4; a step with no signers gives false.
     */
    public boolean hasNonDefaultSigners(WorkflPfStep portfolioStep, Connection connection) throws SQLException {
        WflPfStepSigner filter = new WflPfStepSigner();
        filter.setPortfolioId(portfolioStep.getPortfolioId());
        filter.setWorkflPfStepId(portfolioStep.getId());

        return findByExample(filter, connection).stream().anyMatch(s -> s.getSignerType().intValue() != 4);
    }

    /**
     * First signer of type 4 on this step and portfolio, or null.
     */
    public WflPfStepSigner findExternalByStep(WorkflPfStep portfolioStep, Connection connection) throws SQLException {
        WflPfStepSigner filter = new WflPfStepSigner();
        filter.setPortfolioId(portfolioStep.getPortfolioId());
        filter.setWorkflPfStepId(portfolioStep.getId());
        filter.setSignerType(4L);

        List<WflPfStepSigner> list = findByExample(filter, connection);
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Matches type 4 signers whose own portfolio id and whose step's portfolio id are both stepId;
     * this step pattern does not exclude deleted steps.
     */
    public List<WflPfStepSigner> findExternalSignersByStep(Long stepId, Connection connection) throws SQLException, StatusException {
        WflPfStepSigner filter = new WflPfStepSigner();
        filter.setSignerType(4L);
        filter.setPortfolioId(stepId);
        return findByStepWithSigner(stepId, filter, connection);
    }

    /**
     * Same as findExternalSignersByStep, but selects flagged signers instead of type 4.
     */
    public List<WflPfStepSigner> findFlaggedSignersByStep(Long stepId, Connection connection) throws SQLException, StatusException {
        WflPfStepSigner filter = new WflPfStepSigner();
        filter.setFlagged(true);
        filter.setPortfolioId(stepId);
        return findByStepWithSigner(stepId, filter, connection);
    }

    /**
     * Unlike findByStepWithFilter, this sets no deleted flag on the step pattern and leaves any
     * step id already on the filter in place; a null filter is replaced by an empty signer.
     */
    @NotNull
    private final List<WflPfStepSigner> findByStepWithSigner(Long stepId, WflPfStepSigner filter, Connection connection) throws StatusException, SQLException {
        final WorkflPfStep linkedStep = new WorkflPfStep();
        linkedStep.setId(1L);

        WorkflPfStep wflPfStep = new WorkflPfStep();
        wflPfStep.setPortfolioId(stepId);
        wflPfStep.setLinkedStep(linkedStep);
        wflPfStep.setTableName("WorkflPfStep");
        wflPfStep.setOrderBy("workflowIndex ASC");

        if (filter == null) {
            filter = new WflPfStepSigner();
        }

        try {
            filter.setAttribute("workflPfStepId", 12, wflPfStep);
        } catch (BoException ex) {
            throw new StatusException("Cannot set QBE pattern for workflPfStepId for table WflPfStepSigner", ex);
        }

        return findByExample(filter, connection);
    }

    /**
     * Order matters. The signers of the given steps are looked up first, and every signer whose
     * wflPfStepSignerRef points at one of them has that reference nulled, so no remaining row
     * refers to a deleted signer. Only then are the rows removed step by step, with each count
     * logged.
     */
    public void deleteByStepIds(Collection<Long> stepIds, Connection connection) throws LookupException, StatusException, SQLException, BoException {
        WflPfStepSigner other = new WflPfStepSigner();
        other.setAttribute("workflPfStepId", 12, stepIds);
        List<WflPfStepSigner> list = findByExample(other, connection);
        if (CollectionUtils.isNotEmpty(list)) {
            List<Long> ids = BusinessLogic.extractIds(list);
            // clear wflPfStepSignerRef pointing to the signers that are deleted
            WflPfStepSigner filter = new WflPfStepSigner();
            filter.setAttribute("wflPfStepSignerRef", 12, ids);
            WflPfStepSigner modifier = new WflPfStepSigner();
            modifier.setNullAttributes(new String[]{"wflPfStepSignerRef"});

            // replaceBo takes the values first and the selecting filter second; here it writes
            // null into wflPfStepSignerRef of all referring rows.
            replaceBo(modifier, filter, connection);
        }

        for (Long stepId: stepIds) {
            WflPfStepSigner filterBo = new WflPfStepSigner();
            filterBo.setWorkflPfStepId(stepId);
            long deleted = deleteBoCount(filterBo, connection);
            Logger.logVerbose("Deleted " + deleted + " entries from WflPfStepSigner for workflow portfolio step " + stepId);
        }

    }

    /**
     * Clears the id on the caller's object so the id is not among the written values. It then
     * checks that a row with whereId exists, throwing a StatusException if not, before writing the
     * remaining fields onto that row.
     */
    public void updateSigner(@NotNull WflPfStepSigner update, @NotNull Long whereId, Connection connection) throws BoException, StatusException, SQLException {
        Objects.requireNonNull(update, "Cannot update WflPfStepSigner. Given StepSigner must not be null.");
        Objects.requireNonNull(whereId, "Cannot update WflPfStepSigner. Given whereID must not be null.");

        WflPfStepSigner filter = new WflPfStepSigner();
        filter.setId(whereId);
        update.setId(null);

        // check if stepsigner with whereId exists
        long count = countRows(filter, connection);
        if (count == 0) {
            throw new StatusException("Cannot update WflPfStepSigner. No StepSigner with ID " + whereId + " found in database.");
        }

        replaceBo(update, filter, connection);
    }

    /**
     * Writes the values of the given signer into the signers matching the pattern and returns
     * their number.
     */
    public long updateSignerFields(@NotNull WflPfStepSigner values, @NotNull WflPfStepSigner where, Connection connection)
            throws DatabaseException2, SQLException {
        // StatusException and BoException become a DatabaseException2 with code 0 whose message
        // carries the where pattern's step id; SQLException passes through unchanged.
        try {
            return replaceBo(values, where, connection);
        } catch (StatusException | BoException e) {
            throw new DatabaseException2("Cannot update the step signers of step " + where.getWorkflPfStepId() + ": " + e.getMessage(), 0, e);
        }
    }

    /** Stores the signer as a new row. */
    public void insertSigner(@NotNull WflPfStepSigner signer, Connection connection) throws DatabaseException2, SQLException {
        // Same exception mapping as updateSignerFields, with the signer's step id in the message.
        try {
            insertBo(signer, connection);
        } catch (StatusException | BoException e) {
            throw new DatabaseException2("Cannot insert the signer of step " + signer.getWorkflPfStepId() + ": " + e.getMessage(), 0, e);
        }
    }

    /**
     * Only changes the object in memory, and the caller stores it. An enabled recipient makes the
     * signer external (type 3, isExtern) and copies email and mobile number from the holder
     * certificate if there is one. Otherwise the signer is bound to the recipient's id as type 1.
     * In both cases flagged is reset to false.
     */
    public void applyRecipient(WflPfStepSigner signer, Request recipient) {
        if (recipient.isEnabled()) {
            // external signer
            Certificate certificate = recipient.getHolder();
            if (certificate != null) {
                signer.setEmailAddress(certificate.getEmailAddress());
                signer.setMobilePhoneNr(certificate.getMobilePhoneNr());
            }
            signer.setIsExtern(Boolean.TRUE);
            signer.setSignerType(3L);
        } else {
            // signer identified by the recipient's id
            signer.setUserIdId(recipient.getId());
            signer.setSignerType(1L);
        }
        signer.setFlagged(false);
    }

    /**
     * The signers that name the deleted (generic) user group become placeholders: the group is taken
     * out and isPlaceholder set, so that a signer is chosen for them again.
     */
    public void turnGroupIntoPlaceholder(Long groupId, Boolean isGenericUserGroup, Connection connection)
            throws StatusException, SQLException, BoException {
        // A null or false isGenericUserGroup takes the user group branch. For example, a
        // non-generic group 5 selects signers with userGroupId 5, and replaceBo writes userGroupId
        // null and isPlaceholder true into them.
        WflPfStepSigner filter = new WflPfStepSigner();
        WflPfStepSigner placeholder = new WflPfStepSigner();
        if (Boolean.TRUE.equals(isGenericUserGroup)) {
            filter.setGenericUserGroupId(groupId);
            placeholder.setUpdateNullAttributes("genericUserGroupId");
        } else {
            filter.setUserGroupId(groupId);
            placeholder.setUpdateNullAttributes("userGroupId");
        }
        placeholder.setIsPlaceholder(Boolean.TRUE);
        replaceBo(placeholder, filter, connection);
    }
}
