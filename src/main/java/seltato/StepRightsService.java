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

    /** Whether the signature approval of the step still asks for a password; same as {@link #canCompleteStep}. */
    default boolean requiresPassword(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException {
        return canCompleteStep(workflowPortfolio, workflowPortfolioStep);
    }

    /** Whether the signature approval of the step still asks for an OTP; same as {@link #canViewStep}. */
    default boolean requiresOtp(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException {
        return canViewStep(workflowPortfolio, workflowPortfolioStep);
    }

    /** Whether the signature approval of the step still asks for an eID ident; same as {@link #canReviewStep}. */
    default boolean requiresEidIdent(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException {
        return canReviewStep(workflowPortfolio, workflowPortfolioStep);
    }

    /** Forgets the approvals given for the step, so that they are checked again; same as {@link #resetStep}. */
    default void clearApproval(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) {
        resetStep(workflowPortfolio, workflowPortfolioStep);
    }

    /** Whether access to the step still asks for an authentication (OTP, password or eID). */
    default boolean isAccessRestricted(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException {
        return isOtpRequired(workflowPortfolio, workflowPortfolioStep) || isPasswordRequired(workflowPortfolio, workflowPortfolioStep)
                || isEidRequired(workflowPortfolio, workflowPortfolioStep);
    }

    /** Whether the signature approval of the step still asks for an authentication (OTP, password or eID). */
    default boolean isSignatureRestricted(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException {
        return requiresOtp(workflowPortfolio, workflowPortfolioStep) || requiresPassword(workflowPortfolio, workflowPortfolioStep)
                || requiresEidIdent(workflowPortfolio, workflowPortfolioStep);
    }

    /** Whether access to the step still asks for an OTP; same as {@link #canEditStep}. */
    default boolean isOtpRequired(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException {
        return canEditStep(workflowPortfolio, workflowPortfolioStep);
    }

    /** Whether access to the step still asks for a password; same as {@link #canSignStep}. */
    default boolean isPasswordRequired(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException {
        return canSignStep(workflowPortfolio, workflowPortfolioStep);
    }

    /** Whether access to the step still asks for an eID; same as {@link #canRejectStep}. */
    default boolean isEidRequired(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException {
        return canRejectStep(workflowPortfolio, workflowPortfolioStep);
    }

    /** Whether the signature approval of the step still asks for an eID; same as {@link #canReviewStep}. */
    default boolean isEidSigApprovalRequired(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException {
        return canReviewStep(workflowPortfolio, workflowPortfolioStep);
    }

    /** Same as {@link #isEidRequired(WorkflPortfolio, WorkflPfStep)}. */
    default boolean isEidAccessRequired(WorkflPortfolio workflowPortfolio, WorkflPfStep workflowPortfolioStep) throws SQLException, ErrorCodeException {
        return canRejectStep(workflowPortfolio, workflowPortfolioStep);
    }

    /** The OTP entered for access to the step, null when none was; same as {@link #getStepSubject}. */
    default String findOtpAccess(Long portfolioId, Long stepId) {
        return getStepSubject(portfolioId, stepId);
    }

    /** Same as {@link #findOtpAccess(Long, Long)}. */
    default String getProvidedAccess(Long portfolioId, Long stepId) {
        return getStepSubject(portfolioId, stepId);
    }

    /** The OTP registered (sent) for access to the step; same as {@link #getStepComment}. */
    default String getWorkflowStepAccessOtp(Long portfolioId, Long stepId) {
        return getStepComment(portfolioId, stepId);
    }

    /** The OTP registered (sent) for the signature approval of the step; same as {@link #getStepLabel}. */
    default String getSignatureApprovalOtp(Long portfolioId, Long stepId) {
        return getStepLabel(portfolioId, stepId);
    }

    /** Same as {@link #saveStepComment}. */
    default void setWorkflowStepAccessOtp(String otp, Long portfolioId, Long stepId) {
        saveStepComment(otp, portfolioId, stepId);
    }

    /** Same as {@link #saveStepLabel}. */
    default void setSignatureApprovalOtp(String otp, Long portfolioId, Long stepId) {
        saveStepLabel(otp, portfolioId, stepId);
    }

    /** Stores the OTP the user entered correctly for access to the step; same as {@link #saveStepSubject}. */
    default void confirmWorkflowStepAccessOtp(String otp, Long portfolioId, Long stepId) {
        saveStepSubject(otp, portfolioId, stepId);
    }

    /** Stores the OTP the user entered correctly for the signature approval; same as {@link #saveStepReason}. */
    default void confirmSignatureApprovalOtp(String otp, Long portfolioId, Long stepId) {
        saveStepReason(otp, portfolioId, stepId);
    }

    /** Marks the eID identification for access to the step as done; same as {@link #resetSignStep}. */
    default void confirmEidAccess(WorkflPortfolio portfolio, WorkflPfStep step) {
        resetSignStep(portfolio, step);
    }

    /** Marks the eID identification for the signature approval as done; same as {@link #resetReviewStep}. */
    default void confirmEidApproval(WorkflPortfolio portfolio, WorkflPfStep step) {
        resetReviewStep(portfolio, step);
    }

    /** Finds and keeps whether access to the step asks for a password; same as {@link #canSignStep}. */
    default boolean requireStepAccessAuth(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, ErrorCodeException {
        return canSignStep(portfolio, step);
    }

    /** Finds and keeps whether the signature approval of the step asks for a password; same as {@link #canCompleteStep}. */
    default boolean requireSignatureApprovalAuth(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException, ErrorCodeException {
        return canCompleteStep(portfolio, step);
    }

    /** Marks the password for access to the step as given; same as {@link #resetEditStep}. */
    default void markStepAccessAuthPassed(WorkflPortfolio portfolio, WorkflPfStep step) {
        resetEditStep(portfolio, step);
    }

    /** Marks the password for the signature approval of the step as given; same as {@link #resetViewStep}. */
    default void markSignatureApprovalAuthPassed(WorkflPortfolio portfolio, WorkflPfStep step) {
        resetViewStep(portfolio, step);
    }

    /** Same as {@link #saveStepState}. */
    default void storeEidAccessAttributes(EidAttributes attributes, Long portfolioId, Long stepId) {
        saveStepState(attributes, portfolioId, stepId);
    }

    /** Same as {@link #saveStepStateBackup}. */
    default void storeEidApprovalAttributes(EidAttributes attributes, Long portfolioId, Long stepId) {
        saveStepStateBackup(attributes, portfolioId, stepId);
    }
}
