package seltato;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Reads, lists and changes workflow portfolios, their steps, documents and history.
 */
public interface WorkflowPortfolioService {
    /**
     * The flags are boxed, so null can be passed and its meaning is left to the implementation.
     * getPortfolioDataByFlag takes a primitive flag instead.
     */
    Map<String, Object> getPortfolioData(Long portfolioId, Boolean includeSteps, Boolean includeDocuments, Set<NamedValue2<?>> properties) throws SQLException, ErrorCodeException, StatusException;

    Map<String, Object> getPortfoliosData(Set<NamedValue2<?>> filterCriteria, Boolean sortOrder, Boolean strictLoading) throws SQLException, ErrorCodeException, StatusException;

    Map<String, Object> getPortfolioDataByFlag(Long portfolioId, boolean includeNonPendingSteps, Set<NamedValue2<?>> columns) throws ErrorCodeException, SQLException, StatusException;

    /**
     * Both counts return long and require a non-null id.
     */
    long countActiveSigners(@NotNull Long userId) throws ErrorCodeException, SQLException, StatusException;

    long countPendingSigners(@NotNull Long portfolioId) throws ErrorCodeException, SQLException, StatusException;

    /** The number of portfolios the user started, manages or observes (see {@link #countPendingSigners(Long)}). */
    default long countStartedWorkflows(@NotNull Long userId) throws ErrorCodeException, SQLException, StatusException {
        return countPendingSigners(userId);
    }

    /** The number of portfolios the user has to sign (see {@link #countActiveSigners(Long)}). */
    default long countPendingPortfolios(@NotNull Long userId) throws ErrorCodeException, SQLException, StatusException {
        return countActiveSigners(userId);
    }

    void updatePortfolioSteps(Long documentId, List<WorkflPfStep> workflStepList, List<WorkflDocument> portfolioDocuments) throws SQLException, ErrorCodeException, StatusException;

    /** Same as {@link #getPortfolio(Long)}. */
    default WorkflPortfolio findPortfolio(Long portfolioId) throws ErrorCodeException {
        return getPortfolio(portfolioId);
    }

    WorkflPortfolio getPortfolio(Long portfolioId) throws ErrorCodeException;

    /**
     * Same as {@link #getPortfolio(Long)}, but a deleted portfolio (see
     * {@link WorkflPfStatusDao#isDeletedStatus(Integer)}) is returned only with includeDeleted, else null.
     */
    default WorkflPortfolio findPortfolio(Long portfolioId, boolean includeDeleted) throws ErrorCodeException {
        final WorkflPortfolio portfolio = getPortfolio(portfolioId);
        if (!includeDeleted && portfolio != null && portfolio.getStatus() != null && WorkflPfStatusDao.isDeletedStatus(portfolio.getStatus())) {
            return null;
        }
        return portfolio;
    }

    Map<String, Object> getPortfolioSummaries(Set<Long> portfolioIds) throws ErrorCodeException, StatusException, SQLException;

    default WorkflPortfolio loadPortfolio(Long portfolioId, boolean includeStepsAndDocuments) throws SQLException, ErrorCodeException {
        return getPortfolio(portfolioId, includeStepsAndDocuments);
    }

    WorkflPortfolio getPortfolio(Long portfolioId, boolean validateContext) throws ErrorCodeException;

    /**
     * Needs the portfolio as well as both documents, so document order can differ per portfolio.
     */
    int compareDocuments(@NotNull WorkflPortfolio portfolio, @NotNull WorkflDocument document1, @NotNull WorkflDocument document2) throws StatusException, SQLException;

    /**
     * createHistoryEntry, changePortfolioState and recordStepAction all take a PortfolioEvent2.
     * Only the first two require a non-null portfolio by annotation.
     */
    default WorkflowHistory createHistoryEntry(@NotNull WorkflPortfolio stepPortfolio, WorkflPfStep forwardedStep, @NotNull PortfolioEvent2 event) throws ErrorCodeException, StatusException, SQLException {
        return changePortfolioHistory(stepPortfolio, forwardedStep, event);
    }

    WorkflowHistory changePortfolioHistory(@NotNull WorkflPortfolio portfolio, WorkflPfStep step, @NotNull PortfolioEvent2 event) throws ErrorCodeException, StatusException, SQLException;

    WorkflPortfolio changePortfolioState(@NotNull WorkflPortfolio portfolio, Long status, PortfolioEvent2 eventType) throws ErrorCodeException, StatusException, SQLException;

    void recordStepAction(WorkflPortfolio portfolio, WorkflPfStep forwardedStep, PortfolioEvent2 event) throws SQLException, StatusException;

    /**
     * Sets the status of the portfolio that the event names and records the event as an action of
     * the step.
     */
    default void applyChange(@NotNull WorkflPortfolio portfolio, WorkflPfStep step, @NotNull PortfolioEvent2 event) throws ErrorCodeException, StatusException, SQLException {
        changePortfolioState(portfolio, null, event);
        recordStepAction(portfolio, step, event);
    }


    Map<String, Object> submitPortfolioData(WorkflPortfolio portfolio, Map<String, Object> portfolioData) throws StatusException, SQLException, ErrorCodeException;

    void saveDraftPortfolio(WorkflPortfolio portfolio, Map<String, Object> draftData) throws SQLException, ErrorCodeException, StatusException;

    /** Writes the values of the portfolio into its stored row, found by its ID. */
    void savePortfolio(WorkflPortfolio portfolio) throws SQLException, StatusException;

    /**
     * Step and document lookups take a user id besides the portfolio id, so results can differ per
     * user.
     */
    Map<String, Object> getStepDetails(Long portfolioId, Long ownerId) throws SQLException, ErrorCodeException, StatusException;

    default Map<String, Object> getStepSummary(Long portfolioId, Long userId) throws ErrorCodeException, SQLException, StatusException {
        return getPortfolioDetails(portfolioId, userId);
    }

    Map<String, Object> getPortfolioDetails(Long portfolioId, Long stepId) throws ErrorCodeException, SQLException, StatusException;

    List<Map<String, Object>> listSteps(Long portfolioId, Long userId) throws SQLException, ErrorCodeException, StatusException;

    List<Map<String, Object>> listDocuments(Long portfolioId, Long userId) throws SQLException, ErrorCodeException, StatusException;

    /** Calls the closures of the events and sends their status mails. */
    void callClosures(List<PortfolioStepPair> data) throws SQLException, StatusException, ErrorCodeException;

    /** Hands the event on after it was recorded; same as {@link #recordStepAction}. */
    default void dispatch(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioEvent2 event) throws SQLException, StatusException {
        recordStepAction(portfolio, step, event);
    }

    /** The submission data of the portfolio; withRefusal adds the refusal reason as "refreason". */
    default Map<String, Object> getSubmissionData(WorkflPortfolio portfolio, boolean withRefusal) throws StatusException, SQLException, ErrorCodeException {
        final Map<String, Object> data = submitPortfolioData(portfolio, new HashMap<>());
        if (withRefusal) {
            data.put("refreason", portfolio.getPortfolioStatusMsg());
        }
        return data;
    }

    /** Stores the reason of the refusal as status message of the portfolio. */
    default void setRefusalReason(WorkflPortfolio portfolio, String reason) throws SQLException, StatusException {
        portfolio.setPortfolioStatusMsg(reason);
        savePortfolio(portfolio);
    }
}
