package seltato;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * Service for workflow steps and portfolio steps.
 *
 * @see WorkflPfStep
 */
public interface WorkflPortfolioStepService {
    /**
     * Loads the {@link WorkflowStep} with the given ID.
     *
     * @param wfStepId The ID of the workflow step. Must not be {@code null}.
     */
    WorkflowStep getWorkflowStep(@NotNull Long wfStepId)
            throws SQLException, ErrorCodeException;

    /**
     * Requests a {@link WorkflPfStep} from the database.
     *
     * @param templateStepId    Reference to the {@link WorkflowStep workflow step} which defines this portfolio step.
     *                          Must not be {@code null}.
     * @param correspondingFile Must not be {@code null}.
     * @throws SQLException If the operation fails on the database side.
     * @see #getStepForTemplate(Long, WorkflPortfolio)
     * @see #createPortfolioStep(WorkflPortfolio, Long, boolean)
     * @see #loadPortfolioStep(Long)
     */
    default WorkflPfStep getPortfolioStep(@NotNull final Long templateStepId, @NotNull final Long correspondingFile) throws SQLException, ErrorCodeException {
        return getStepOfPortfolio(templateStepId, correspondingFile);
    }

    /**
     * Loads the {@link WorkflPfStep} with the given ID.
     *
     * @param pfStepId The ID of the portfolio step. Must not be {@code null}.
     * @return The referenced portfolio step.
     * @throws ErrorCodeException If the portfolio step cannot be loaded.
     */
    default WorkflPfStep loadPortfolioStep(@NotNull Long pfStepId) throws ErrorCodeException {
        return getPortfolioStep(pfStepId);
    }

    /**
     * Fetches a {@link WorkflPfStep} using the ID of a {@link WorkflowStep}.
     *
     * @param templateStepId The ID of the {@link WorkflowStep} for which to return the {@link WorkflPfStep}.
     * @return A portfolio-step corresponding to the given {@code templateStepId}.
     * @throws SQLException If the operation fails on the database side.
     * @see #getPortfolioStep(Long, Long)
     */
    default WorkflPfStep findPortfolioStep(@NotNull final Long templateStepId, final boolean force) throws SQLException, ErrorCodeException {
        return loadPortfolioStep(templateStepId, force);
    }

    /**
     * Builds additional properties of the given step. The portfolio is needed for certain checks.
     *
     * @param pfStep The step to map.
     * @param wfpf   The portfolio to inquire.
     * @return Additional information as a map object.
     * @throws SQLException If the operation fails on the database side.
     */
    default Map<String, Object> buildStepData(WorkflPfStep pfStep, WorkflPortfolio wfpf, boolean addUsers, boolean stripUser, boolean addMissingItemSignatures, boolean templateSteps, boolean refreshStatus) throws ErrorCodeException, SQLException, StatusException {
        return buildStepMap(pfStep, wfpf, addUsers, stripUser, addMissingItemSignatures, templateSteps, refreshStatus);
    }

    /**
     * Creates a portfolio step for the given portfolio, starting at the given workflow step.
     *
     * @param wfpf    The portfolio for which a portfolio step should be created.
     * @param stepId  The ID of the workflow step to start at.
     * @return A {@link WorkflPfStep}.
     * @throws SQLException       If the operation failed on the database side.
     * @throws ErrorCodeException       If something else went wrong.
     * @throws StatusException   If the operation fails because of another service.
     */
    default WorkflPfStep createPortfolioStep(WorkflPortfolio wfpf, Long stepId, boolean refresh) throws SQLException, ErrorCodeException, StatusException {
        return getCurrentProcessedStep(wfpf, stepId, refresh);
    }

    /**
     * Finds the {@link WflPfStepSigner} of the given portfolio and step.
     *
     * @param wfpf   The portfolio for which to find a signer.
     * @param wfpfSt The step in which to find the signer.
     * @param stepId The ID of the step in which to find the signer.
     * @throws SQLException If the operation fails on the database side.
     */
    default WflPfStepSigner getStepSigner(WorkflPortfolio wfpf, WorkflPfStep wfpfSt, Long stepId) throws SQLException, StatusException {
        return findStepSignerForUser(wfpf, wfpfSt, stepId);
    }

    /**
     * Checks whether the given step is allowed for the given {@link WorkflPortfolio}.
     *
     * @param wfpf              The portfolio to check.
     * @param wfpfStep          The portfolio step to check.
     * @return {@code true} or {@code false}.
     * @throws SQLException If the operation fails on the database side.
     */
    default boolean isStepAllowed(WorkflPortfolio wfpf, Long correspondingFile, WorkflPfStep wfpfStep) throws SQLException, StatusException {
        return isUserSignerInPortfolio(wfpf, correspondingFile, wfpfStep);
    }

    /**
     * Requests additional details about the given step.
     *
     * @param wfpfSt The {@link WorkflPfStep} to get additional data for.
     * @param wfpf   The current {@link WorkflPortfolio}.
     * @return Additional details as a map.
     * @throws ErrorCodeException     If the details cannot be determined.
     * @throws SQLException     If the operation fails on the database side.
     * @throws StatusException If the operation fails because of another service.
     */
    default Map<String, Object> getStepDetails(WorkflPfStep wfpfSt, WorkflPortfolio wfpf) throws ErrorCodeException, SQLException, StatusException {
        return stepToMap(wfpfSt, wfpf);
    }

    /**
     * @param wfpfStep The step to check.
     * @return Returns {@code true} if the step is complete.
     * @throws SQLException     If the operation fails on the database side.
     * @throws StatusException If the operation fails because of another service.
     */
    default boolean isStepComplete(WorkflPfStep wfpfStep) throws StatusException, SQLException {
        return isLatestStep(wfpfStep);
    }

    /**
     * Gets the signer for the given portfolio and step.
     *
     * @param wfpf          The portfolio.
     * @param wfpfStep      The step of the portfolio.
     * @return A {@link WflPfStepSigner}.
     * @throws ErrorCodeException     If the signer cannot be determined.
     * @throws StatusException If the operation fails because of another service.
     * @throws SQLException     If the operation fails on the database side.
     */
    default WflPfStepSigner findStepSigner(WorkflPortfolio wfpf, WorkflPfStep wfpfStep, boolean createOthers) throws ErrorCodeException, StatusException, SQLException {
        return getStepSignerForCurrentUser(wfpf, wfpfStep, createOthers);
    }

    /**
     * Loads the {@link WflPfStepSigner} for the given portfolio step.
     *
     * @param wfpfStep The step for which to get the signer.
     * @return A {@link WflPfStepSigner}.
     * @throws SQLException     If the operation fails on the database side.
     * @throws StatusException If the operation fails because of another service.
     */
    default WflPfStepSigner getStepSignerFor(WorkflPfStep wfpfStep) throws SQLException, StatusException {
        return getActiveStepSigner(wfpfStep);
    }

    /**
     * Lists details of the given step.
     *
     * @param pfStep The step to map.
     * @param wfpf   The portfolio to inquire.
     * @return Additional information as map objects.
     * @throws SQLException If the operation fails on the database side.
     */
    default List<Map<String, Object>> listStepDetails(WorkflPfStep pfStep, WorkflPortfolio wfpf) throws ErrorCodeException, SQLException, StatusException {
        return getSignerMaps(pfStep, wfpf);
    }

    /**
     * Fetches the {@link WflPfStepSigner}s that belong to {@code wfpfStep} and {@code userId}.
     *
     * @param wfpfStep The portfolio step for which to fetch the signers.
     * @param userId   The user for which to fetch the signers.
     * @return The matching signers.
     * @throws SQLException If the operation fails on the database side.
     */
    default List<WflPfStepSigner> listStepSigners(WorkflPfStep wfpfStep, Long userId) throws StatusException, SQLException {
        return getStepSigners(wfpfStep, userId);
    }

    /**
     * Fetches the annotations for each document in {@code step}.
     *
     * @param wfpf   The portfolio which contains the documents.
     * @param wfpfSt The step which contains the documents.
     * @return A Map with document IDs mapped to their annotations.
     * @throws SQLException If the operation fails on the database side.
     */
    default Map<Long, List<WflPfDocSigAnnot>> getDocSigAnnotations(WorkflPortfolio wfpf, WorkflPfStep wfpfSt) throws SQLException {
        return getSignatureAnnotations(wfpf, wfpfSt);
    }

    /**
     * Fetches the {@link WorkflPfDocAccess document access} in the given {@code currentStep} for the given
     * {@code userId}.
     */
    default WorkflPfDocAccess getDocAccess(Long userId, WorkflPfStep currentStep) throws ErrorCodeException, SQLException {
        return getDocumentAccess(userId, currentStep);
    }

    /**
     * Lists all {@link WflPfStepSigner}s for the specified portfolio and step.
     *
     * @param portfolioId The ID of the {@link WorkflPortfolio} for which to list the signers.
     * @param stepId      The ID of the {@link WorkflPfStep} for which to list the signers.
     * @return A list of {@link WflPfStepSigner}s, which will never be {@code null}.
     * @throws StatusException If the operation fails because of another service.
     * @throws SQLException     If the operation failed on the database-side.
     */
    default @NotNull List<WflPfStepSigner> listSignersByIds(Long portfolioId, Long stepId) throws StatusException, SQLException {
        return getCachedStepSigners(portfolioId, stepId);
    }

    /**
     * Merges data of the steps {@code nextPrivate} and {@code nextStep} into the {@code portfolioDocs} list.
     *
     * @param wfpf                The portfolio.
     * @param portfolioDocs       The current document list to enrich with additional data.
     * @return The enriched {@code portfolioDocs} list.
     * @throws SQLException     If the operation fails on the database side.
     * @throws StatusException If the operation fails because of another service.
     */
    default List<? extends WorkflDocumentView> mergeStepItems(WorkflPortfolio wfpf, List<? extends WorkflDocumentView> portfolioDocs, WorkflPfStep nextPrivate, WorkflPfStep nextStep) throws SQLException, StatusException {
        return filterDocumentsForSteps(wfpf, portfolioDocs, nextPrivate, nextStep);
    }

    /**
     * Fetches all step IDs of the given workflow from the database.
     *
     * @param wfId The workflow for which to load the IDs of all its steps.
     * @return A list of IDs of the {@link WorkflowStep}s referenced by the given workflow.
     * @throws SQLException If the operation fails on the database side.
     * @throws ErrorCodeException If the operation fails for other reasons.
     */
    default List<Long> getStepIds(@NotNull final Long wfId) throws SQLException, ErrorCodeException {
        return getDocumentIdsToSign(wfId);
    }

    /**
     * Fetches all Ids of {@link WflPfStepSigner}s referenced by the given step.
     *
     * @param stepId The ID of the step for which to fetch the Ids.
     * @return A list of IDs of the {@link WflPfStepSigner}s referenced by the given step. Never {@code null}.
     * @throws SQLException If the operation fails on the database side.
     */
    default @NotNull List<Long> getSignerIds(@NotNull final Long stepId) throws SQLException {
        return getActionTypeIds(stepId);
    }
    /**
     * Retrieves the ID of a {@link WorkflowStep parent step} of a given {@link WorkflowStep}.
     *
     * @param stepId The ID of the {@link WorkflowStep workflow step} for which the parent is requested.
     * @return The parent ID. Never {@code null}.
     * @throws SQLException If the operation fails on the database side.
     */
    default @NotNull Long getParentStepId(@NotNull final Long stepId) throws SQLException {
        return getActionTypeId(stepId);
    }

    /**
     * Maps the given step signer to its details.
     */
    default @NotNull Map<String, Object> getSignerDetails(WorkflStepSigner wfSigner) {
        return signerToMap(wfSigner);
    }

    /**
     * Resets signing step to last state, e.g., successful signing step.
     *
     * @param wfpf        The portfolio.
     * @param wfpfStep    The current step of the portfolio.
     * @return      A step to be set as the current step.
     * @throws SQLException     If the operation fails on the database side.
     * @throws StatusException If the operation fails because of another service.
     * @throws ErrorCodeException     If no reset could be done.
     */
    default WorkflPfStep resetStep(WorkflPortfolio wfpf, WorkflPfStep wfpfStep) throws ErrorCodeException, StatusException, SQLException {
        return getNextStep(wfpf, wfpfStep);
    }

    /**
     * Requests the IDs of the steps that follow {@code stepId}.
     *
     * @param stepId The ID of the step that points to steps that follow.
     * @return A List of all steps that follow {@code stepId}.
     * @throws SQLException If the operation fails on the database side.
     */
    default List<Long> getNextStepIds(Long stepId) throws StatusException, SQLException {
        return getActiveStepIds(stepId);
    }

    /**
     * Adds a new portfolio step for the given portfolio.
     *
     * @param wfpf        The portfolio.
     * @param stepId      The templateStepId to activate for the given {@code wfpf}.
     * @param userId      The user that will be the signer.
     * @param refresh     Indicates whether the step details need to be created/updated
     * @return A WorkflPfStep.
     * @throws SQLException If the operation fails on the database side.
     */
    default WorkflPfStep addPortfolioStep(WorkflPortfolio wfpf, final Long stepId, Long userId, boolean refresh) throws SQLException, ErrorCodeException, StatusException {
        return resolvePortfolioStep(wfpf, stepId, userId, refresh);
    }

    /**
     * Returns the step of the portfolio corresponding to the template.
     * @param wfpf        The portfolio.
     * @param stepId The templateStepId of the step to be identified at the given portfolio {@code wfpf}
     * @return A WorkflPfStep.
     */
    default WorkflPfStep getPortfolioStepByTemplate(WorkflPortfolio wfpf, Long stepId) throws SQLException, ErrorCodeException, StatusException {
        return getCurrentStepForUser(wfpf, stepId);
    }

    /**
     * Activates a given step for a portfolio.
     *
     * @param wfpf      The portfolio.
     * @param stepId The ID of the new step.
     * @return A given step for a portfolio.
     * @throws SQLException If the operation fails on the database side.
     */
    default WorkflPfStep activateStep(WorkflPortfolio wfpf, final Long stepId, boolean force) throws SQLException, ErrorCodeException, StatusException {
        return findLatestSignerStep(wfpf, stepId, force);
    }

    /**
     * Lists the steps belonging to the given portfolio with ID {@code wfpfId}.
     *
     * @param wfpfId The portfolio ID for which to list the steps.
     * @return The steps belonging to the given portfolio.
     * @throws SQLException If the operation fails on the database side.
     */
    default List<WorkflPfStep> listPortfolioSteps(Long wfpfId) throws StatusException, SQLException {
        return getOrderedSteps(wfpfId);
    }

    /**
     * Fetches the {@link WorkflStepSigner} entities of the {@link WorkflowStep}.
     *
     * @param wfStep The step for which to get the signers.
     * @return All signers as definitions. Never {@code null}.
     * @throws ErrorCodeException If the signers cannot be fetched.
     */
    default @NotNull List<WorkflStepSigner> listTemplateSigners(@NotNull WorkflowStep wfStep) throws ErrorCodeException {
        return getWorkflowStepSigners(wfStep);
    }

    /**
     * Returns the step of the given portfolio for the given workflow step ID.
     */
    default WorkflPfStep getStepForTemplate(Long stepId, WorkflPortfolio wfpf) throws SQLException, ErrorCodeException, StatusException {
        return getCurrentStep(stepId, wfpf);
    }

    // ---- operations of the implementation; the methods above are the names callers use ----

    WorkflPfStep getStepOfPortfolio(@NotNull Long portfolioId, @NotNull Long stepId) throws SQLException, ErrorCodeException;

    WorkflPfStep getPortfolioStep(@NotNull Long stepId) throws ErrorCodeException;

    WorkflPfStep loadPortfolioStep(@NotNull Long stepId, boolean useCache) throws ErrorCodeException;

    boolean isLatestStep(WorkflPfStep step) throws StatusException, SQLException;

    WflPfStepSigner getStepSignerForCurrentUser(WorkflPortfolio portfolio, WorkflPfStep step, boolean alwaysTakeFirst) throws ErrorCodeException, StatusException, SQLException;

    WflPfStepSigner getActiveStepSigner(WorkflPfStep step) throws SQLException, StatusException;

    WflPfStepSigner findStepSignerForUser(WorkflPortfolio portfolio, WorkflPfStep workflowPfStep, Long userId) throws SQLException, StatusException;

    boolean isUserSignerInPortfolio(WorkflPortfolio portfolio, Long userId, WorkflPfStep workflowPfStep) throws SQLException, StatusException;

    WorkflPfStep getCurrentProcessedStep(WorkflPortfolio portfolio, Long userId, boolean errorIfNotFound) throws SQLException, ErrorCodeException, StatusException;

    WorkflPfStep resolvePortfolioStep(WorkflPortfolio portfolio, Long stepId, Long userId, boolean errorIfNotFound) throws SQLException, ErrorCodeException, StatusException;

    WorkflPfStep getCurrentStepForUser(WorkflPortfolio portfolio, Long userId) throws SQLException, ErrorCodeException, StatusException;

    WorkflPfStep findLatestSignerStep(WorkflPortfolio portfolio, Long userId, boolean errorIfNotFound) throws SQLException, ErrorCodeException, StatusException;

    Map<String, Object> stepToMap(WorkflPfStep step, WorkflPortfolio portfolio) throws ErrorCodeException, SQLException, StatusException;

    Map<String, Object> buildStepMap(WorkflPfStep step, WorkflPortfolio portfolio, boolean withSigners, boolean withForm, boolean withAuth, boolean withSigPos, boolean withActions) throws ErrorCodeException, SQLException, StatusException;

    List<Map<String, Object>> getSignerMaps(WorkflPfStep step, WorkflPortfolio portfolio) throws ErrorCodeException, SQLException, StatusException;

    @NotNull Map<String, Object> signerToMap(WorkflStepSigner signer);

    List<WflPfStepSigner> getStepSigners(WorkflPfStep step, Long portfolioId) throws StatusException, SQLException;

    Map<Long, List<WflPfDocSigAnnot>> getSignatureAnnotations(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException;

    /** The signature annotations on the documents of the portfolio, of one step when its ID is given, keyed by ID. */
    Map<String, Object> listForPortfolio(Long portfolioId, Long portfolioStepId) throws SQLException;

    WorkflPfDocAccess getDocumentAccess(Long documentId, WorkflPfStep workflPfStep) throws ErrorCodeException, SQLException;

    List<WflPfStepSigner> getCachedStepSigners(Long workflPfStepId, Long portfolioId) throws StatusException, SQLException;

    List<? extends WorkflDocumentView> filterDocumentsForSteps(WorkflPortfolio portfolio, List<? extends WorkflDocumentView> documents, WorkflPfStep prevStep, WorkflPfStep workflPfStep) throws SQLException, StatusException;

    List<Long> getDocumentIdsToSign(@NotNull Long workflPfStepId) throws SQLException, ErrorCodeException;

    List<Long> getActionTypeIds(@NotNull Long actionId) throws SQLException;

    Long getActionTypeId(@NotNull Long actionId) throws SQLException;

    WorkflPfStep getNextStep(WorkflPortfolio portfolio, WorkflPfStep currentStep) throws ErrorCodeException, StatusException, SQLException;

    List<Long> getActiveStepIds(Long portfolioId) throws StatusException, SQLException;

    List<WorkflPfStep> getOrderedSteps(Long portfolioId) throws StatusException, SQLException;

    List<WorkflStepSigner> getWorkflowStepSigners(@NotNull WorkflowStep step) throws ErrorCodeException;

    WorkflPfStep getCurrentStep(Long userId, WorkflPortfolio portfolio) throws SQLException, ErrorCodeException, StatusException;

    /** Same as {@link #getCurrentProcessedStep(WorkflPortfolio, Long, boolean)}. */
    default WorkflPfStep findStep(WorkflPortfolio portfolio, Long userId, boolean errorIfNotFound) throws SQLException, ErrorCodeException, StatusException {
        return getCurrentProcessedStep(portfolio, userId, errorIfNotFound);
    }

    /** Same as {@link #getCurrentProcessedStep(WorkflPortfolio, Long, boolean)}. */
    default WorkflPfStep getCurrentStep(WorkflPortfolio portfolio, Long userId, boolean errorIfNotFound) throws SQLException, ErrorCodeException, StatusException {
        return getCurrentProcessedStep(portfolio, userId, errorIfNotFound);
    }

    /** Same as {@link #getPortfolioStep(Long)}. */
    default WorkflPfStep findStep(@NotNull Long stepId) throws ErrorCodeException {
        return getPortfolioStep(stepId);
    }

    /** Same as {@link #getPortfolioStep(Long)}, but a deleted step is returned only with includeDeleted, else null. */
    default WorkflPfStep findStep(@NotNull Long stepId, boolean includeDeleted) throws ErrorCodeException {
        final WorkflPfStep step = getPortfolioStep(stepId);
        return includeDeleted || step == null || !Boolean.TRUE.equals(step.getDeleted()) ? step : null;
    }

    /**
     * The signers of the step in its portfolio; with a generic user group id only the signers of
     * that group.
     */
    default List<WflPfStepSigner> findStepSigners(@NotNull WorkflPfStep step, Long genericUserGroupId) throws StatusException, SQLException {
        final List<WflPfStepSigner> signers = getStepSigners(step, step.getPortfolioId());
        if (genericUserGroupId == null) {
            return signers;
        }
        return signers.stream().filter(signer -> genericUserGroupId.equals(signer.getGenericUserGroupId())).collect(java.util.stream.Collectors.toList());
    }

    /** Same as {@link #getStepOfPortfolio(Long, Long)}. */
    default WorkflPfStep findStep(@NotNull Long portfolioId, @NotNull Long stepId) throws SQLException, ErrorCodeException {
        return getStepOfPortfolio(portfolioId, stepId);
    }

    /**
     * Tells if the given user signs the given step of the portfolio, as
     * {@link #isUserSignerInPortfolio(WorkflPortfolio, Long, WorkflPfStep)}. No user is no signer.
     */
    default boolean isSigner(WorkflPortfolio portfolio, welroren.mobile.bo.SecSignID user, WorkflPfStep step) throws SQLException, StatusException {
        return user != null && isUserSignerInPortfolio(portfolio, user.getUserIdId(), step);
    }

    /** Same as {@link #getActionTypeId(Long)}. */
    default Long getActionType(@NotNull Long actionId) throws SQLException {
        return getActionTypeId(actionId);
    }

    /** Same as {@link #getDocumentIdsToSign(Long)}. */
    default List<Long> getDocumentIds(@NotNull Long workflPfStepId) throws SQLException, ErrorCodeException {
        return getDocumentIdsToSign(workflPfStepId);
    }

    /** The request cache of the steps that {@link #loadPortfolioStep(Long, boolean)} fills. */
    default Cache<Long, WorkflPfStep> getStepCache() {
        return CacheManager.getInstance().requestCache(getClass(), Long.class, WorkflPfStep.class);
    }

    /** Reads the step of the portfolio again, which also renews its cache entry. */
    default WorkflPfStep refreshStep(WorkflPortfolio portfolio, WorkflPfStep step) throws ErrorCodeException {
        return loadPortfolioStep(step.getId(), false);
    }

    /**
     * The step of the portfolio the user accesses; the owner of the portfolio may access it
     * without one, anyone else gets an error when none is found.
     */
    default WorkflPfStep getStep(WorkflPortfolio portfolio, Long stepId, Long userId, boolean isOwner) throws SQLException, ErrorCodeException, StatusException {
        return resolvePortfolioStep(portfolio, stepId, userId, !isOwner);
    }

    /** Same as {@link #getDocumentIdsToSign(Long)}: the documents signed in the step. */
    default List<Long> findSignedDocumentIds(@NotNull Long workflPfStepId) throws SQLException, ErrorCodeException {
        return getDocumentIdsToSign(workflPfStepId);
    }
}
