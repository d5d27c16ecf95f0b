package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * This service handles the authentication state of a workflow at a server-side
 * level.
 *
 * It is request-scoped.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowAuthChecker implements StepRightsService {

    /**
     * The service is request-scoped, so it keeps no state in fields. Every flag, OTP and eID
     * response is read from and written to the session-backed caches obtained through
     * sessionStore.
     */
    @Injectable
    private Connection connection;
    @Injectable
    private SecSignSession sessionStore;

    /*
     * === String Cache ===
     *
     * Will store a string from a certain key using the portfolio and stepId,
     * meaning that a call of the method putOtp() will always override the
     * previous stored OTP.
     */
    /**
     * Retrieve the string-specific Cache from this Service's Session Cache.
     *
     * @return The string-specific cache, with String keys and values
     */
    private final @NotNull Cache<String, String> getStringCache() {
        // OTP strings are stored here. Keys are built from purpose, flag, portfolio ID and step
        // ID, so each combination holds at most one OTP and a later put replaces it.
        return CacheManager.getInstance().sessionCacheFor(
                getClass(), sessionStore, String.class, String.class
        ).setNullable(false);
    }

    /*
     * === EIDAttributes Cache ===
     *
     * Will store eID responses for workflow step actions that required eID,
     * separated by the purpose of the authentication, the portfolio and the
     * stepId. A call of the method putEidResponse() will always override the
     * previous stored response.
     */
    /**
     * Retrieve the {@code EIDAttributes}-specific Cache from this Service's
     * Session Cache.
     *
     * @return The {@code EIDAttributes}-specific cache, with Strings as keys
     */
    private final @NotNull Cache<String, EidAttributes>
            getEidResponseCache() {
        // eID responses are keyed by purpose, portfolio ID and step ID. They are kept apart from
        // the Boolean flags, which use the same key form.
        return CacheManager.getInstance().sessionCacheFor(
                getClass(), sessionStore, String.class, EidAttributes.class
        ).setNullable(false);
    }

    /*
     * === Boolean Cache ===
     *
     * Will store a flag declaring whether a certain key using the portfolio
     * and stepId is true or false.
     */
    /**
     * Retrieve the Boolean specific Cache from this Service's Session Cache.
     *
     * @return The Boolean specific cache, with Strings as keys
     */
    private final @NotNull Cache<String, Boolean> getBooleanCache() {
        // The password and eID requirement flags share this cache. Only the prefix in the key
        // keeps them apart, so prefixes must stay distinct.
        return CacheManager.getInstance().sessionCacheFor(
                getClass(), sessionStore, String.class, Boolean.class
        ).setNullable(false);
    }

    /*
     * === OTPRecord Cache ===
     *
     * Will store whether a workflow step requires otp in the first place or not
     */
    /**
     * Retrieve the OTPRecord specific Cache from this Service's Session Cache.
     * <p>
     * Holds a flag indicating whether an OTP is required for a workflow step,
     * together with the portfolio and step IDs.
     *
     * @return The OTPRecord specific cache, with Strings as keys
     */
    private final @NotNull Cache<String, OtpRecord> getOtpRecordCache() {
        // This cache holds the outcome of isOtpRequired per prefix, portfolio and step, so later
        // calls can skip the repository lookup in some cases.
        return CacheManager.getInstance().sessionCacheFor(
                getClass(), sessionStore, String.class, OtpRecord.class
        ).setNullable(false);
    }

    /**
     * Checks the OTP requirement for accessing the workflow step.
     *
     * @param portfolio The workflow portfolio containing the step
     * @param step The workflow step to check
     * @return {@code true} if an OTP is required for the step and has been entered
     * @throws SQLException
     * @throws ErrorCodeException If the check cannot be done because no correct workflow object was provided
     */
    @Override
    public boolean canEditStep(WorkflPortfolio portfolio,
            WorkflPfStep step) throws SQLException, ErrorCodeException {
        // The prefix decides both the cache key and which repository type is read: the access type
        // here, the signature approval type in canViewStep. It must equal one of the two literals
        // checked in isOtpRequired.
        return isOtpRequired("otpWorkflowStepAccess", portfolio, step);
    }

    /**
     * Checks the OTP requirement for the signature approval of the workflow step.
     *
     * @param portfolio The workflow portfolio containing the step
     * @param step The workflow step to check
     * @return {@code true} if an OTP is required for the step and has been entered
     * @throws SQLException
     * @throws ErrorCodeException If the check cannot be done because no correct workflow object was provided
     */
    @Override
    public boolean canViewStep(WorkflPortfolio portfolio,
            WorkflPfStep step) throws SQLException, ErrorCodeException {
        return isOtpRequired("otpSigApproval", portfolio, step);
    }

    /**
     * Returns {@code true} if an otp is required for the given portfolio and
     * step in an action with the given otpRequiredPrefix and an otp has been
     * entered, {@code false} otherwise.
     *
     * @param otpRequiredPrefix The action for which an otp is required
     * @param portfolio The current portfolio
     * @param step The current workflow step
     * @return {@code true} or {@code false} whether an otp is required for the given portfolio and step
     * @throws SQLException
     * @throws ErrorCodeException
     */
    private final boolean isOtpRequired(String otpRequiredPrefix,
            WorkflPortfolio portfolio, WorkflPfStep step)
    throws SQLException, ErrorCodeException {
        // Returns true only when the action option demands an OTP and a non-blank OTP is stored
        // under the flag true variant. A demanded but missing OTP also yields false.
        Long wflStepActionOptionId;

        if (portfolio == null) {
            throw new ErrorCodeException("Cannot check whether OTP is required."
                    + " Portfolio is null for OTP prefix "
                    + otpRequiredPrefix);
        }
        // A null step is accepted only when portfolio-level auth is exactly true. A null or false
        // setting means the check is per step.
        if (BooleanUtils.isNullOrFalse(portfolio.getPortfolioLevelAuth()) && step == null) {
            throw new ErrorCodeException("Cannot check whether OTP is required."
                    + " Workflow step ID is null for OTP prefix "
                    + otpRequiredPrefix);
        }
        // With portfolio-level auth, the step part of the key stays null, so one record covers
        // every step of the portfolio for this prefix.
        wflStepActionOptionId = null;
        if (BooleanUtils.isNullOrFalse(portfolio.getPortfolioLevelAuth()) && step != null) {
            wflStepActionOptionId = step.getId();
        }

        // For example, prefix "otpSigApproval", portfolio 12 and step 40 give a different key than
        // the same call with portfolio-level auth, where the step part is null.
        String otpRecordKey = Cache.buildKey(new Object[]{
            otpRequiredPrefix, portfolio.getId(), wflStepActionOptionId
        });
        boolean required = false;

        Cache<String, OtpRecord> otpRecordCache = getOtpRecordCache();
        // A cached record ends the check early only when it says not required or when no OTP is
        // stored. Otherwise the type is read again and the record is rewritten below.
        if (otpRecordCache.containsKey(otpRecordKey)) {
            // OTP record with given record key exists, i.e. required field is initialized
            OtpRecord otpRecord = otpRecordCache.get(otpRecordKey);
            Boolean requiredFlag = otpRecord.getRequired();

            // A null flag is not equal to FALSE, so a record without a flag goes on to the OTP
            // check.
            if (Boolean.FALSE.equals(requiredFlag)) {
                return false;
            }
            // Otherwise requires OTP, now check if the latter has been entered

            String enteredOTP = getOtp(
                otpRequiredPrefix, true, portfolio.getId(), wflStepActionOptionId
            );

            // The record stays unchanged here, so the next call ends the same way until an OTP is
            // saved.
            if (!StringUtils.hasText(enteredOTP)) {
                // No OTP given => we can not proceed
                return false;
            }
        }

        // Only the two known prefixes are accepted. Any other prefix throws before anything is
        // written to the cache.
        Long otpTypeOnActionOption;

        // Determine the required field from the step's action option
        if (otpRequiredPrefix.equals("otpWorkflowStepAccess")) {
            otpTypeOnActionOption = ServiceLocator.getInstance(WflActionOptionRepository.class).getAccessTypeId(step.getActionOptionId(), connection);
        } else if (otpRequiredPrefix.equals("otpSigApproval")) {
            otpTypeOnActionOption = ServiceLocator.getInstance(WflActionOptionRepository.class).getSigApprovalTypeId(step.getActionOptionId(), connection);
        } else {
            throw new ErrorCodeException("Cannot check whether OTP is required."
                    + " Unknown OTP required prefix " + otpRequiredPrefix);
        }

        // Type IDs 2 and 3 demand an OTP. Any other type leaves required false, without reading
        // the OTP.
        if (otpTypeOnActionOption == 2 || otpTypeOnActionOption == 3) {
            // The action option requires an OTP
            required = true;

            // This reads the flag true variant, which saveStepSubject and saveStepReason write.
            String enteredOTP = getOtp(
                otpRequiredPrefix, true, portfolio.getId(), wflStepActionOptionId
            );

            // Missing or blank input turns the result back to false. Callers therefore cannot tell
            // "not required" from "required but not entered".
            if (!StringUtils.hasText(enteredOTP)) {
                // No OTP entered => we cannot proceed, reset to required = false
                required = false;
            }
        }

        // Every path that reaches this point stores a fresh record, replacing any earlier one
        // under the same key.
        OtpRecord newOtpRecord = new OtpRecord();
        newOtpRecord.setRequired(required);
        newOtpRecord.setPortfolioId(portfolio.getId());
        newOtpRecord.setStepId(step.getId());

        otpRecordCache.put(otpRecordKey, newOtpRecord);
        return required;
    }

    /**
     * Returns true if a password needs to be given to access
     * the given step of the given portfolio.
     *
     * @param portfolio Destination portfolio
     * @param step The workflow step to check
     * @return {@code true} if a password is required
     * @throws SQLException
     * @throws ErrorCodeException
     */
    @Override
    public boolean canSignStep(WorkflPortfolio portfolio,
            WorkflPfStep step) throws SQLException, ErrorCodeException {
        // The prefix must match the literal checked in isPasswordRequired and removed in
        // resetStep.
        return isPasswordRequired("passwordWorkflowStepAccess", portfolio, step);
    }

    /**
     * Sets the password requirement flag for accessing the step to false.
     *
     * @param portfolio The portfolio of the step for which the password flag is to be reset
     * @param step The step for which the password flag is to be reset
     */
    @Override
    public void resetEditStep(WorkflPortfolio portfolio, WorkflPfStep step) {
        String bitFlagKey;
        Long stepId;

        // The -1 sentinel must match the one isPasswordRequired uses, or this reset would write to
        // a key that is never read.
        if (BooleanUtils.isExactlyTrue(portfolio.getPortfolioLevelAuth()) || step == null) {
            stepId = -1L;
        } else {
            stepId = step.getId(); // Guaranteed by above implication
        }

        bitFlagKey = Cache.buildKey(new Object[]{
            "passwordWorkflowStepAccess", portfolio.getId(), stepId
        });

        // Storing FALSE instead of removing the entry makes isPasswordRequired return false from
        // the cache without a repository lookup. Only resetStep removes the entry and forces a new
        // check.
        getBooleanCache().put(bitFlagKey, Boolean.FALSE);
    }

    /**
     * Returns true if a password needs to be given for the signature approval
     * of the given step of the given portfolio.
     *
     * @param portfolio Destination portfolio
     * @param step The workflow step to check
     * @return {@code true} if a password is required
     * @throws SQLException
     * @throws ErrorCodeException
     */
    @Override
    public boolean canCompleteStep(WorkflPortfolio portfolio,
            WorkflPfStep step) throws SQLException, ErrorCodeException {
        return isPasswordRequired("passwordSigApproval", portfolio, step);
    }

    /**
     * Sets the password requirement flag for the signature approval of the step to false.
     *
     * @param portfolio The portfolio of the step for which the password flag is to be reset
     * @param step The step for which the password flag is to be reset
     */
    @Override
    public void resetViewStep(WorkflPortfolio portfolio, WorkflPfStep step) {
        String bitFlagKey;
        Long stepId;

        // The sentinel rule is the same as in isPasswordRequired, so the reset hits the cached
        // signature approval flag.
        if (BooleanUtils.isExactlyTrue(portfolio.getPortfolioLevelAuth()) || step == null) {
            stepId = -1L;
        } else {
            stepId = step.getId(); // Guaranteed by above implication
        }

        bitFlagKey = Cache.buildKey(new Object[]{
            "passwordSigApproval", portfolio.getId(), stepId
        });

        // FALSE is kept as a cached answer until resetStep clears it.
        getBooleanCache().put(bitFlagKey, Boolean.FALSE);
    }

    /**
     * Returns {@code true} if a password needs to be given to perform an action
     * on the given step of the given portfolio, {@code false} if else.
     * The result is cached per action, portfolio and step.
     *
     * @param passwordRequiredPrefix The action for which a password is required
     * @param portfolio The current portfolio
     * @param step The current workflow step
     * @return {@code true} or {@code false} whether a password is required for the given portfolio and step
     * @throws ErrorCodeException
     * @throws SQLException
     */
    private final boolean isPasswordRequired(String passwordRequiredPrefix,
            WorkflPortfolio portfolio, WorkflPfStep step)
    throws ErrorCodeException, SQLException {
        Long stepId;

        if (portfolio == null) {
            throw new ErrorCodeException("Cannot check whether password "
                + "authentication is required. Portfolio is null for "
                + "password prefix " + passwordRequiredPrefix);
        }
        if (BooleanUtils.isNullOrFalse(portfolio.getPortfolioLevelAuth()) && step == null) {
            throw new ErrorCodeException("Cannot check whether password "
                + "authentication is required. Workflow step ID is null for "
                + "password prefix " + passwordRequiredPrefix);
        }

        // Portfolio-level auth, or a null step, maps to step -1 so one flag serves the whole
        // portfolio. The check above leaves a null step only together with portfolio-level auth.
        if (BooleanUtils.isExactlyTrue(portfolio.getPortfolioLevelAuth()) || step == null) {
            stepId = -1L;
        } else {
            stepId = step.getId(); // Guaranteed by above implication
        }

        String bitFlagKey = Cache.buildKey(new Object[]{
            passwordRequiredPrefix, portfolio.getId(), stepId
        });

        Cache<String, Boolean> bitCache = getBooleanCache();
        Long actionTypeId;

        // A cached entry is final for the session. Only an exact TRUE counts as required; null or
        // FALSE returns false.
        if (bitCache.containsKey(bitFlagKey)) {
            return BooleanUtils.isExactlyTrue(bitCache.get(bitFlagKey));
        }
        // Otherwise, the password flag was not set and should now be set

        if (passwordRequiredPrefix.equals("passwordWorkflowStepAccess")) {
            actionTypeId = ServiceLocator.getInstance(WflActionOptionRepository.class).getAccessTypeId(step.getActionOptionId(), connection);
        } else if (passwordRequiredPrefix.equals("passwordSigApproval")) {
            actionTypeId = ServiceLocator.getInstance(WflActionOptionRepository.class).getSigApprovalTypeId(step.getActionOptionId(), connection);
        } else {
            throw new ErrorCodeException("Cannot check whether password is "
                + "required. Unknown password required prefix "
                + passwordRequiredPrefix);
        }

        // Only type ID 5 requires a password. A null type counts as not required and is cached as
        // false.
        boolean required = ( actionTypeId != null && actionTypeId == 5 );
        bitCache.put(bitFlagKey, required);
        return required;
    }

    /**
     * Returns true if an eID authentication must be performed to access this
     * step, false if else.
     *
     * @param portfolio Destination portfolio
     * @param step The workflow step for which it must be checked if eID authentication is required
     * @return {@code true} if eID authentication is required for the given step
     * @throws SQLException
     * @throws ErrorCodeException
     */
    @Override
    public boolean canRejectStep(WorkflPortfolio portfolio,
            WorkflPfStep step) throws SQLException, ErrorCodeException {
        return isEidRequired("eidWorkflowStepAccess", portfolio, step);
    }

    /**
     * Sets the eID requirement flag for accessing the step to false.
     *
     * @param portfolio Target portfolio
     * @param step The workflow step whose flag is to be reset
     */
    @Override
    public void resetSignStep(WorkflPortfolio portfolio, WorkflPfStep step) {
        // eID keys always use the real step ID, never the -1 sentinel, so step must not be null
        // here.
        String bitFlagKey = Cache.buildKey(new Object[]{
            "eidWorkflowStepAccess", portfolio.getId(), step.getId()
        });
        getBooleanCache().put(bitFlagKey, Boolean.FALSE);
    }

    /**
     * Returns {@code true} if an eID authentication
     * has to be performed for the signature approval of this step.
     *
     * @param portfolio Destination portfolio
     * @param step The workflow step to check
     * @return {@code true} if an eID authentication should be performed of this step
     * @throws SQLException
     * @throws ErrorCodeException
     */
    @Override
    public boolean canReviewStep(WorkflPortfolio portfolio,
            WorkflPfStep step) throws SQLException, ErrorCodeException {
        return isEidRequired("eidSigApproval", portfolio, step);
    }

    /**
     * Sets the eID requirement flag for the signature approval of the step to false.
     *
     * @param portfolio Target portfolio
     * @param step The workflow step whose flag is to be reset
     */
    @Override
    public void resetReviewStep(WorkflPortfolio portfolio, WorkflPfStep step) {
        String bitFlagKey = Cache.buildKey(new Object[]{"eidSigApproval", portfolio.getId(), step.getId()});
        // This has the same effect as resetSignStep, for the signature approval prefix. FALSE
        // stays cached until resetStep removes it.
        getBooleanCache().put(bitFlagKey, Boolean.FALSE);
    }

    /**
     * Returns {@code true} if an eID authentication needs to be performed to
     * perform an action related to the given workflow step of the given
     * portfolio, returns {@code false} if else.
     *
     * @param eidRequiredPrefix The action type for which an eID authentication is required
     * @param portfolio The requestor&rsquo;s portfolio
     * @param step     The workflow step involved in the request
     * @return {@code true} if an eID authentication is required for the given step
     * @throws SQLException
     * @throws ErrorCodeException
     */
    private final boolean isEidRequired(String eidRequiredPrefix,
            WorkflPortfolio portfolio, WorkflPfStep step)
    throws SQLException, ErrorCodeException {
        if (portfolio == null) {
            throw new ErrorCodeException("Cannot check whether eID "
                + "authentication is required. Portfolio is null for "
                + "eID prefix " + eidRequiredPrefix);
        }
        // Unlike the password and OTP checks, a step is required even with portfolio-level auth.
        if (step == null) {
            throw new ErrorCodeException("Cannot check whether eID "
                + "authentication is required. Workflow step ID is null for "
                + "eID prefix " + eidRequiredPrefix);
        }

        String bitFlagKey = Cache.buildKey(new Object[]{
            eidRequiredPrefix, portfolio.getId(), step.getId()
        });

        Cache<String, Boolean> bitCache = getBooleanCache();
        Long actionTypeId;

        // Once stored, the flag is returned without another repository lookup. Only exact TRUE
        // counts.
        if (bitCache.containsKey(bitFlagKey)) {
            return BooleanUtils.isExactlyTrue(bitCache.get(bitFlagKey));
        }
        // Otherwise, the boolean flag was not set and should now be set

        if (eidRequiredPrefix.equals("eidWorkflowStepAccess")) {
            actionTypeId = ServiceLocator.getInstance(WflActionOptionRepository.class).getAccessTypeId(step.getActionOptionId(), connection);
        } else if (eidRequiredPrefix.equals("eidSigApproval")) {
            actionTypeId = ServiceLocator.getInstance(WflActionOptionRepository.class).getSigApprovalTypeId(step.getActionOptionId(), connection);
        } else {
            throw new ErrorCodeException("Cannot check whether eID is required."
                    + " Unknown eID required prefix " + eidRequiredPrefix);
        }

        // Type IDs 6 and 7 require eID. A null type counts as not required, and the result is
        // cached either way.
        boolean required = ( actionTypeId != null
                && (actionTypeId == 6 || actionTypeId == 7) );

        bitCache.put(bitFlagKey, required);
        return required;
    }

    /**
     * Retrieves the eID response corresponding to a given step in a portfolio,
     * for a given purpose such as a specific type of action.
     *
     * @param eidPurpose The purpose of the eID authentication
     * @param portfId The portfolio that contains the step
     * @param stepId The step for which the eID authentication was made
     * @return The eID response residing in Session corresponding to the given action for the given step of the given portfolio.
     */
    private final EidAttributes getEidResponse(String eidPurpose,
            Long portfId, Long stepId) {
        String key = Cache.buildKey(new Object[]{
            eidPurpose, portfId, stepId
        });
        // An absent entry gives null, not an exception.
        return getEidResponseCache().getOptional(key).orElse(null);
    }

    /**
     * Residing in the Session, the specified eID is stored separate for each
     * action and for each step. Any existing entry will be overwritten.
     *
     * @param eidPurpose The purpose for which the eID authentication was performed
     * @param eid The EID
     * @param portfolioId The portfolio that contains the step
     * @param stepId The step for which the eID authentication was made
     */
    private final void putEidResponse(String eidPurpose,
            EidAttributes eid, Long portfolioId, Long stepId) {
        // An existing response only triggers a warning. The new response still replaces it.
        if (getEidResponse(eidPurpose, portfolioId, stepId) != null) {
            Logger.logWarning("There is already an eID response in the session"
                    + " for eID purpose " + eidPurpose);
        }

        String key = Cache.buildKey(new Object[]{
            eidPurpose, portfolioId, stepId
        });
        getEidResponseCache().put(key, eid);
    }

    /**
     * Get the EID response stored for accessing a step of a portfolio.
     *
     * @param portfId The ID of the portfolio containing the step
     * @param stepId The ID of the step
     * @return The stored EID response, or {@code null}
     */
    @Override
    public EidAttributes loadStepState(Long portfId, Long stepId) {
        // Reads the response stored by saveStepState under the access purpose.
        return getEidResponse("eidWorkflowStepAccess",
                portfId, stepId);
    }

    /**
     * Get the EID response stored for the signature approval of a step of a portfolio.
     *
     * @param portfId The ID of the portfolio containing the step whose EID response is to be read
     * @param stepId The ID of the step whose EID response is to be read
     * @return The EID response corresponding to the given portfolio and step, or {@code null}
     */
    @Override
    public EidAttributes loadStepStateBackup(Long portfId, Long stepId) {
        // Reads the response stored by saveStepStateBackup under the signature approval purpose.
        return getEidResponse("eidSigApproval",
                portfId, stepId);
    }

    /**
     * Store the EID response given for accessing a step of a portfolio.
     *
     * @param eid The EID response that is to be stored
     * @param portfId The ID of the portfolio containing the step
     * @param stepId The ID of the step
     */
    @Override
    public void saveStepState(EidAttributes eid,
            Long portfId, Long stepId) {
        putEidResponse("eidWorkflowStepAccess",
                eid, portfId, stepId);
    }

    /**
     * Store the EID response given for the signature approval of a step of a portfolio.
     *
     * @param eid The EID response that is to be stored
     * @param portfolioId The ID of the portfolio containing the step
     * @param stepId The ID of the step
     */
    @Override
    public void saveStepStateBackup(EidAttributes eid,
            Long portfolioId, Long stepId) {
        putEidResponse("eidSigApproval",
                eid, portfolioId, stepId);
    }

    /**
     * Resets all Caches corresponding to the given step in the given portfolio.
     *
     * @param portfolio The portfolio whose step is to be reset
     * @param step The step that is to be reset
     */
    @Override
    public void resetStep(WorkflPortfolio portfolio, WorkflPfStep step) {
        Long portfId, stepId, otpStepId;
        String key;

        portfId = portfolio.getId();

        // Uses the same sentinel rule as the password checks: portfolio-level auth or a null step
        // maps to -1.
        if (BooleanUtils.isNullOrFalse(portfolio.getPortfolioLevelAuth()) && step != null) {
            stepId = step.getId();
            otpStepId = stepId;
        } else {
            stepId = -1L;
            otpStepId = null;
        }

        // Delete all related strings (otp)
        Cache<String, String> stringCache = getStringCache();

        // Removes the key without the flag.
        key = Cache.buildKey(new Object[]{"otpWorkflowStepAccess", portfId, stepId});
        stringCache.remove(key);

        // Removes both flag variants, so OTPs saved through either the flag false or the flag true
        // setter are cleared.
        key = Cache.buildKey("otpWorkflowStepAccess", Boolean.FALSE, portfId, stepId);
        stringCache.remove(key);
        key = Cache.buildKey("otpWorkflowStepAccess", Boolean.TRUE, portfId, stepId);
        stringCache.remove(key);

        key = Cache.buildKey(new Object[]{"otpSigApproval", portfId, stepId});
        stringCache.remove(key);

        key = Cache.buildKey("otpSigApproval", Boolean.FALSE, portfId, stepId);
        stringCache.remove(key);

        key = Cache.buildKey("otpSigApproval", Boolean.TRUE, portfId, stepId);
        stringCache.remove(key);

        // OTP checks use a null step part for portfolio-level auth, so those entries are removed too.
        if (otpStepId == null) {
            key = Cache.buildKey("otpWorkflowStepAccess", Boolean.FALSE, portfId, otpStepId);
            stringCache.remove(key);
            key = Cache.buildKey("otpWorkflowStepAccess", Boolean.TRUE, portfId, otpStepId);
            stringCache.remove(key);
            key = Cache.buildKey("otpSigApproval", Boolean.FALSE, portfId, otpStepId);
            stringCache.remove(key);
            key = Cache.buildKey("otpSigApproval", Boolean.TRUE, portfId, otpStepId);
            stringCache.remove(key);
        }

        // Delete the cached OTP requirement records
        Cache<String, OtpRecord> otpRecordCache = getOtpRecordCache();
        otpRecordCache.remove(Cache.buildKey(new Object[]{"otpWorkflowStepAccess", portfId, otpStepId}));
        otpRecordCache.remove(Cache.buildKey(new Object[]{"otpSigApproval", portfId, otpStepId}));

        // Delete all related boolean flags (password and eID required flags)
        Cache<String, Boolean> booleanCache = getBooleanCache();

        // Removing the flags, rather than storing FALSE, makes the next check query the repository
        // again.
        key = Cache.buildKey(new Object[]{"passwordWorkflowStepAccess", portfId, stepId});
        booleanCache.remove(key);

        key = Cache.buildKey(new Object[]{"passwordSigApproval", portfId, stepId});
        booleanCache.remove(key);

        key = Cache.buildKey(new Object[]{"eidWorkflowStepAccess", portfId, stepId});
        booleanCache.remove(key);

        key = Cache.buildKey(new Object[]{"eidSigApproval", portfId, stepId});
        booleanCache.remove(key);

        // Saved eID responses
        Cache<String, EidAttributes> eidResponseCache = getEidResponseCache();

        // eID responses use the same key form as the eID flags but sit in a separate cache, so
        // both are removed.
        key = Cache.buildKey(new Object[]{"eidWorkflowStepAccess", portfId, stepId});
        eidResponseCache.remove(key);

        key = Cache.buildKey(new Object[]{"eidSigApproval", portfId, stepId});
        eidResponseCache.remove(key);
    }

    /**
     * Retrieve the OTP stored for accessing the step with the flag {@code false}.
     *
     * @param portfId The portfolio containing the step
     * @param stepId The step for which the OTP was stored
     * @return The stored OTP, or {@code null}
     */
    @Override
    public String getStepComment(Long portfId, Long stepId) {
        // Flag false variant. It is never consulted by isOtpRequired, which reads the flag true
        // variant.
        return getOtp("otpWorkflowStepAccess", false, portfId, stepId);
    }

    /**
     * Retrieve the OTP stored for the signature approval of the step with the flag {@code false}.
     *
     * @param portfId The portfolio containing the step
     * @param stepId The id of the step
     * @return The stored OTP, or {@code null}
     */
    @Override
    public String getStepLabel(Long portfId, Long stepId) {
        return getOtp("otpSigApproval", false, portfId, stepId);
    }

    /**
     * Retrieve the OTP stored for accessing the step with the flag {@code true}.
     *
     * @param portfId The portfolio containing the step
     * @param stepId The step for which the OTP was stored
     * @return The stored OTP, or {@code null}
     */
    @Override
    public String getStepSubject(Long portfId, Long stepId) {
        return getOtp("otpWorkflowStepAccess", true, portfId, stepId);
    }

    /**
     * Retrieve the OTP stored for the signature approval of the step with the flag {@code true}.
     *
     * @param portfId The portfolio containing the step
     * @param stepId The id of the step
     * @return The stored OTP, or {@code null}
     */
    @Override
    public String getStepReason(Long portfId, Long stepId) {
        return getOtp("otpSigApproval", true, portfId, stepId);
    }

    /**
     * Retrieves the OTP stored in Session by the
     * {@link #putOtp(String, boolean, String, Long, Long) putOtp} method
     * with the same parameters.
     *
     * @param otpPurpose The action for which an OTP was entered in the view
     * @param isSignatureReason flag that is part of the key
     * @param portfId The ID of the portfolio that contains the step
     * @param stepId The ID of the step
     * @return The value of the OTP
     */
    private final String getOtp(String otpPurpose, boolean isSignatureReason,
            Long portfId, Long stepId) {
        String key = Cache.buildKey(
            otpPurpose, isSignatureReason, portfId, stepId
        );
        // An absent entry gives null.
        return getStringCache().getOptional(key).orElse(null);
    }

    /**
     * Stores the entered OTP for accessing the given step with the flag {@code false}.
     *
     * @param token The entered OTP
     * @param portfId The portfolio containing the given step
     * @param stepId The step whose OTP is to be saved
     */
    @Override
    public void saveStepComment(String token, Long portfId, Long stepId) {
        putOtp("otpWorkflowStepAccess", false, token, portfId, stepId);
    }

    /**
     * Stores the entered OTP for the signature approval of the given step with the flag {@code false}.
     *
     * @param token The entered OTP
     * @param portfId The portfolio containing the given step
     * @param stepId The step whose OTP is to be saved
     */
    @Override
    public void saveStepLabel(String token, Long portfId, Long stepId) {
        putOtp("otpSigApproval", false, token, portfId, stepId);
    }

    /**
     * Stores the entered OTP for accessing the given step with the flag {@code true}.
     *
     * @param token The entered OTP
     * @param portfId The portfolio containing the given step
     * @param stepId The step whose OTP is to be saved
     */
    @Override
    public void saveStepSubject(String token, Long portfId, Long stepId) {
        putOtp("otpWorkflowStepAccess", true, token, portfId, stepId);
    }

    /**
     * Stores the entered OTP for the signature approval of the given step with the flag {@code true}.
     *
     * @param token The entered OTP
     * @param portfId The portfolio containing the given step
     * @param stepId The step whose OTP is to be saved
     */
    @Override
    public void saveStepReason(String token, Long portfId, Long stepId) {
        putOtp("otpSigApproval", true, token, portfId, stepId);
    }

    /**
     * Stores the given OTP in the Session of the user.
     * It is stored per type of action and per step.
     * <b>Any existing entry will be overwritten !</b>
     *
     * @param otpPurpose The purpose of the OTP, e.g. the type of action for which the OTP will be cached.
     * @param isSignatureReason flag that is part of the key
     * @param token The OTP
     * @param portfId The ID of the portfolio to which the step belongs
     * @param stepId The ID of the step
     */
    private final void putOtp(String otpPurpose, boolean isSignatureReason,
            String token, Long portfId, Long stepId) {
        // An existing OTP only triggers a warning. The new token replaces it.
        if (getOtp(otpPurpose, isSignatureReason,
                portfId, stepId) != null) {
            Logger.logWarning("There is already an OTP in the session"
                    + " for OTP purpose " + otpPurpose);
        }

        String key = Cache.buildKey(
            otpPurpose, isSignatureReason, portfId, stepId
        );
        getStringCache().put(key, token);
    }

    /**
     * Whether the access type or the signature approval type of the step's
     * action option is 3. Database errors are logged.
     *
     * @param step The workflow step to check
     * @return {@code true} if one of both types is 3
     */
    @Override
    public boolean isStepLocked(WorkflPfStep step) {
        // The two lookups sit in separate try blocks, so a failure reading one type still lets the
        // other decide the result.
        Long accessType = null;
        Long signatureType = null;
        boolean result = false;
        try {
            accessType = ServiceLocator.getInstance(WflActionOptionRepository.class).getAccessTypeId(step.getActionOptionId(), connection);
            if(accessType != null && accessType == 3){
                result = true;
            }
        } catch (SQLException ex) {
            // A database error is logged and counts as "not 3", so the method never throws
            // SQLException.
            Logger.logException(ex);
        }
        try {
            signatureType = ServiceLocator.getInstance(WflActionOptionRepository.class).getSigApprovalTypeId(step.getActionOptionId(), connection);
            if(signatureType != null && signatureType == 3){
                result = true;
            }
        } catch (SQLException ex) {
            Logger.logException(ex);
        }
        return result;
    }
}
