package seltato;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Step permission checks plus per-user step storage. The view, edit, sign and review checks each
 * have a matching reset method; complete and reject have none.
 */
public interface StepRightsService {

    boolean canEditStep(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException;
    boolean canViewStep(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException;
    boolean canSignStep(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException;

    void resetEditStep(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep);
    boolean canCompleteStep(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException;
    void resetViewStep(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep);

    boolean canRejectStep(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException;
    void resetSignStep(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep);

    boolean canReviewStep(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException;
    void resetReviewStep(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep);



    /**
     * Step state, comment, label, subject and reason are keyed by user and step, so users on the
     * same step keep separate values. The backup state is stored apart from the working state.
     */
    EidAttributes loadStepState(Long userIdId, Long stepId);
    EidAttributes loadStepStateBackup(Long userIdId, Long stepId);
    void saveStepState(EidAttributes document, Long userIdId, Long stepId);
    void saveStepStateBackup(EidAttributes document, Long userIdId, Long stepId);
    void resetStep(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep);

    String getStepComment(Long userIdId, Long stepId);
    String getStepLabel(Long userIdId, Long stepId);
    String getStepSubject(Long userIdId, Long stepId);
    String getStepReason(Long userIdId, Long stepId);
    void saveStepComment(String comment, Long userIdId, Long stepId);
    /**
     * The text parameter is named comment for label, subject and reason as well.
     */
    void saveStepLabel(String comment, Long userIdId, Long stepId);
    void saveStepSubject(String comment, Long userIdId, Long stepId);
    void saveStepReason(String comment, Long userIdId, Long stepId);
    boolean isStepLocked(WorkflPfStep workflowPortfolioStep);

}
