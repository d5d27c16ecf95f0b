/*
 * Declares the signer operations on workflow portfolios: assigning, unassigning and updating step
 * signers, and checking signer property maps for validity, permission and eligibility. It also
 * covers preparing and filtering signer lists and building signer property maps, summaries and
 * notifications.
 */
package seltato;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public interface PortfolioSignerService {
    /**
     * The signer is passed as a property map rather than as a signer object, as in the other
     * map-taking methods here.
     */
    void assignStep(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> signer) throws StatusException, SQLException, ErrorCodeException;

    void validateStepUpdateWithFlag(@NotNull WorkflPortfolio portfolio, WorkflPfStep step, boolean externalSigner, Map<String, Object> signer) throws StatusException, SQLException, ErrorCodeException;

    /**
     * Takes and returns wildcard lists, unlike prepareSigners, which returns a plain
     * WflPfStepSigner list.
     */
    List<? extends WflPfStepSigner> filterSigners(List<? extends WflPfStepSigner> signers);

    /**
     * The result is annotated never null, so callers can iterate it without a null check. The
     * input may hold any WflPfStepSigner subtype.
     */
    @NotNull
    List<WflPfStepSigner> prepareSigners(List<? extends WflPfStepSigner> signers) throws StatusException, SQLException, ErrorCodeException;

    /**
     * Takes no portfolio or step, so the answer can depend only on the implementing object's own
     * state.
     */
    boolean canDelegate() throws ErrorCodeException;

    Map<String, Object> buildSignerProperties(@NotNull WorkflPortfolio portfolio, Map<String, Object> signer);

    Map<String, Object> getDefaultSignerProperties(@NotNull WorkflPortfolio portfolio);

    Map<String, Object> getLocalizedProperties(@NotNull WorkflPortfolio portfolio, @NotNull Locale locale) throws StatusException;

    boolean isSignerValid(WorkflPortfolio portfolio, Map<String, Object> signer) throws StatusException, SQLException, ErrorCodeException;

    boolean isSignerAllowed(WorkflPortfolio portfolio, Map<String, Object> signer) throws StatusException, SQLException, ErrorCodeException;

    boolean isSignerEligible(@NotNull WorkflPortfolio portfolio, Map<String, Object> signer) throws StatusException, SQLException, ErrorCodeException;

    void unassignStep(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step) throws ErrorCodeException, StatusException, SQLException;

    void updateStepSigner(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step) throws ErrorCodeException, StatusException, SQLException;

    /**
     * Both the result and the portfolio are annotated non-null.
     */
    @NotNull
    Map<String, Object> getSignerSummary(@NotNull WorkflPortfolio portfolio, boolean summary) throws StatusException, SQLException;

    void updateStepSignerData(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Map<String, Object> signer) throws SQLException, ErrorCodeException, StatusException;

    /**
     * Both the portfolio and the signer ID are annotated non-null.
     */
    void setPortfolioSigner(@NotNull WorkflPortfolio portfolio, @NotNull Long signerId) throws SQLException, StatusException;

    void notifyPortfolioSigner(@NotNull WorkflPortfolio portfolio, String source) throws SQLException, ErrorCodeException, StatusException;
}
