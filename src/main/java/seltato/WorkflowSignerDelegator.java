/*
 * Replaces a step's signer in a running portfolio with a delegate. delegateSignerWithAddress
 * checks that the portfolio state is in allowedStates, validates the request against the config's
 * OTP and approval rules, builds the delegate's signer map and picks the signer to replace. It
 * then saves the delegate, re-runs the same-signer check and registers the delegate for SMS or
 * email per config. Finally it records history event 26 and passes both signers to updateSigners.
 * The toSignerMap overloads turn the two request types into the map form this class reads.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowSignerDelegator {

    @Injectable
    private WorkflowConfigService2 portfolioService;
    @Injectable
    private Connection connection;
    @Injectable
    private WorkflowStepSignerService signerService;
    @Injectable
    private WorkflowHistoryService notificationService;
    @Injectable
    private SecSignSession context;
    @Injectable
    private SameSignerValidator signerValidator;
    @Injectable
    private PortfolioStatusChecker statusChecker;
    @Injectable
    private WorkflowSignerService emailSender;
    @Injectable
    private WorkflowPfManagerService smsSender;
    @Injectable
    private WorkflPortfolioStepService signerLister;
    // portfolio states (pending, locked) in which a signer may be delegated
    public static final int[] allowedStates = {6, 7};

    /**
     * Converts the request with toSignerMap and delegates with no origin or address; faxPrompt is
     * passed on as barCodeText.
     */
    public void delegateSigner(Long orgId, Long userId, WorkflPortfolio portfolio, WorkflPfStep step, DelegationRequest delegateSignerData, String faxPrompt) throws StatusException, ErrorCodeException, SQLException {
        this.delegateSignerWithAddress(orgId, userId, portfolio, step, toSignerMap(delegateSignerData), faxPrompt, null, null);
    }

    public void delegateSignerWithAddress(Long orgId, Long callerUserId, WorkflPortfolio portfolio, WorkflPfStep theStep, Map<String, Object> requestData, String barCodeText, @Nullable String requestOrigin, @Nullable InetAddress inetAddress) throws StatusException, ErrorCodeException, SQLException {
        // With null user states, only the portfolio-wide states in allowedStates pass.
        this.statusChecker.checkStatusInArrays(portfolio, allowedStates, null);
        // Validation reads the raw request map, where the phone is under authphonenumber, one of
        // the keys getSignerPhone accepts.
        this.validateStepAccess(orgId, theStep, requestData);
        Map signer = new HashMap();
        signer.put("signer_type", requestData.get("signer_type"));
        signer.put("name", requestData.get("name"));
        String mail = getSignerEmail(requestData);
        signer.put("emailaddress", mail);
        signer.put("title", requestData.get("title"));
        signer.put("firstname", requestData.get("firstname"));
        signer.put("lastname", requestData.get("lastname"));
        // Request keys are renamed here: the authphonenumber fields become the mobilephonenr
        // fields of the signer map.
        signer.put("mobilephonenr", requestData.get("authphonenumber"));
        signer.put("mobilephonenrcountrycode", requestData.get("authphonenumbercountrycode"));
        signer.put("mobilephonenrtrailing", requestData.get("authphonenumbertrailing"));
        signer.put("isdelegate", Boolean.TRUE);
        Long groupId = MapValues.getLong(requestData, new String[]{"contactdirgroupid"});
        // The group ID is added only when present, so an absent group leaves no null entry.
        if (groupId != null) {
            signer.put("contactdirgroupid", groupId);
        }
        List currentSigners = this.signerLister.listSignersByIds(theStep.getId(), portfolio.getId());
        if (currentSigners.isEmpty()) {
            throw new ErrorCodeException("Cannot delegate user for wiorkflow step with ID '" + theStep.getId() + "' in portfolio with ID '" + portfolio.getId() + "'. The workflow step does not have any signer.", 500);
        }
        // The last signer whose flag is exactly true and that is not a substitute wins; if none
        // qualifies, the first signer is replaced. Example: [A flag, B flag+substitute, C flag]
        // picks C, and [A, B] with no flags picks A.
        WorkflStepSigner signerToReplace = null;
        for (WorkflStepSigner stepSigner : (List<WorkflStepSigner>) currentSigners) {
            if (BooleanUtils.isExactlyTrue(stepSigner.getFalseFlag()) && BooleanUtils.isNullOrFalse(stepSigner.getIsSubstitute())) {
                signerToReplace = stepSigner;
            }
        }
        if (signerToReplace == null) {
            signerToReplace = (WorkflStepSigner) currentSigners.get(0);
        }
        WorkflStepSigner newSigner = this.signerService.validateAndSaveStepSigner(orgId, callerUserId, theStep, portfolio.getId(), signer, signerToReplace, barCodeText);
        // Runs after the save and covers every step of the portfolio. A 400 from it propagates out
        // of this method after the delegate has already been passed to validateAndSaveStepSigner.
        this.signerValidator.checkSameSignerInSteps(portfolio.getId(), theStep.getId(), orgId);
        // Registration happens only for a WflPfStepSigner result. SMS takes precedence when both
        // channels are enabled, and nothing is sent when neither is.
        if (newSigner instanceof WflPfStepSigner) {
            WorkflowConf config = this.portfolioService.getWorkflowConfig(orgId);
            if (config.isSmsNotificationEnabled()) {
                this.smsSender.saveSigner((WflPfStepSigner) newSigner, portfolio.getId());
            } else if (config.isEmailNotificationEnabled()) {
                this.emailSender.saveSigner((WflPfStepSigner) newSigner, portfolio.getId());
            }
        }
        StepSignerPair stepSignerPair = new StepSignerPair();
        // Both casts assume the replaced signer and the new signer are WflPfStepSigner instances.
        stepSignerPair.setFromSigner((WflPfStepSigner) signerToReplace);
        stepSignerPair.setToSigner((WflPfStepSigner) newSigner);
        PortfolioEvent2 event = PortfolioEvent2.ofCode(26);
        this.notificationService.updateWorkflowHistory(portfolio, theStep, stepSignerPair, event, null, requestOrigin, inetAddress);
        List signerUpdateOps = new ArrayList();
        // For a PDF-only portfolio, the signer updates run only when this step is the portfolio's
        // current step; otherwise updateSigners receives an empty list.
        if (portfolio.getPdfOnly()) {
            if (portfolio.getWorkflPfStepId().equals(theStep.getId())) {
                signerUpdateOps.add(new PlainStepSigner(newSigner, portfolio));
                signerUpdateOps.add(new ApprovalStepSigner(signerToReplace, portfolio, stepSignerPair));
            }
        } else {
            signerUpdateOps.add(new PlainStepSigner(newSigner, portfolio));
            signerUpdateOps.add(new ApprovalStepSigner(signerToReplace, portfolio, stepSignerPair));
        }
        this.signerService.updateSigners(orgId, signerUpdateOps);
    }

    public void validateStepAccess(Long orgId, WorkflowStep step, Map<String, Object> signer) throws ErrorCodeException, SQLException, StatusException {
        // A null or empty map skips every check.
        if (CollectionUtils.isEmpty(signer)) {
            return;
        }
        String signerName = MapValues.getString(signer, new String[]{"name"});
        WorkflowConf config = this.portfolioService.getWorkflowConfig(orgId);
        SignerType signerType = new SignerType(MapValues.getString(signer, new String[]{"signer_type"}));
        WflActionOptionRepository actionOpDao = BusinessLogicRegistry.getInstance(WflActionOptionRepository.class);
        Long accessType = actionOpDao.getAccessTypeId(step.getWorkflowActionId(), this.connection);
        Long approvalType = actionOpDao.getSigApprovalTypeId(step.getWorkflowActionId(), this.connection);
        String emailAddress = getSignerEmail(signer);
        String phoneNumber = getSignerPhone(signer);
        // The email OTP rule binds only external signers. The phone rules below apply only when no
        // phone number is found.
        if (StringUtils.isEmpty(emailAddress) && signerType.isExternal() && config.isEmailOtpRequired()) {
            throw new ErrorCodeException("Cannot update step access or sig approval for '" + signerName + "' as email OTP is required for access by workflow config but no email address is provided for external signer.", 400);
        }
        if (StringUtils.isEmpty(phoneNumber)) {
            // Access type 3 or approval type 3 requires a phone number for any signer type. The
            // external-signer config rule is checked last.
            if (accessType != null && accessType == 3) {
                throw new ErrorCodeException("Cannot update step access for '" + signerName + "' as SMS OTP is required for access but no telephone number is provided.", 400);
            }
            if (approvalType != null && approvalType == 3) {
                throw new ErrorCodeException("Cannot update sig approval for '" + signerName + "' as SMS OTP is required for signature approval but no telephone number is provided.", 400);
            }
            if (signerType.isExternal() && config.isSmsOtpRequired()) {
                throw new ErrorCodeException("Cannot update step access or sig approval for '" + signerName + "' as SMS OTP is required for access by workflow config but no telephone number is provided.", 400);
            }
        }
        // Active sessions get the action type through signerLister; other sessions get it from the
        // repository using the injected connection.
        Long actionTypeId = this.context.isActive() ? this.signerLister.getParentStepId(step.getWorkflowActionId()) : BusinessLogicRegistry.getInstance(WflActionOptionRepository.class).getActionTypeId(step.getWorkflowActionId(), this.connection);
        // For seal actions under the seal-approval setting, the step's approval type must equal
        // the sig_approval_for_seal setting. A null approval type always fails and shows as null
        // in the 412 message.
        if (config.isSealApprovalRequired() && WorkflowActionTypeDao.isSeal(actionTypeId.intValue()) && (approvalType == null || approvalType.intValue() != config.getSetting("sig_approval_for_seal"))) {
            throw new ErrorCodeException("Workflow signer must approve seal action with " + WorkflowAccessTypeDao.getAccessTypeKey(config.getSetting("sig_approval_for_seal")) + " but " + (approvalType == null ? null : WorkflowAccessTypeDao.getAccessTypeKey(approvalType.intValue())) + " is configured.", 412);
        }
    }

    @Nullable
    private static String getSignerEmail(Map<String, Object> signer) {
        // Returns the first valid value of emailaddress, authmail and mail, checked in that order.
        return MapValues.getFirstValidString(signer, new String[]{"emailaddress", "authmail", "mail"});
    }

    @Nullable
    private static String getSignerPhone(Map<String, Object> signer) {
        // Looks in mobilephonenr, phonenumber and authphonenumber, and returns the formatShort
        // form, or null when none is found.
        ChangeLine changeResult = PhoneNumberFormatter.findPhoneNumber(signer, Arrays.asList("mobilephonenr", "phonenumber", "authphonenumber"));
        return changeResult == null ? null : changeResult.formatShort();
    }

    @NotNull
    public static Map<String, Object> toSignerMap(@NotNull DelegationRequest delegateSignerData) {
        // A delegate user ID makes a user signer. Otherwise the signer is external and also gets
        // the phone country-code and trailing-number entries. The remaining keys are set in both
        // cases, possibly to null.
        Map signerProperties = new HashMap();
        if (delegateSignerData.getDelegateUserId() != null) {
            signerProperties.put("signer_type", "user");
            signerProperties.put("name", delegateSignerData.getNote());
        } else {
            signerProperties.put("signer_type", "external");
            signerProperties.put("name", delegateSignerData.getEmailAddress());
            signerProperties.put("authphonenumbercountrycode", delegateSignerData.getPhone());
            signerProperties.put("authphonenumbertrailing", delegateSignerData.getStreet());
        }
        signerProperties.put("emailaddress", delegateSignerData.getEmailAddress());
        signerProperties.put("authphonenumber", delegateSignerData.getPostalCode());
        signerProperties.put("firstname", delegateSignerData.getOrganizationName());
        signerProperties.put("lastname", delegateSignerData.getFirstName());
        signerProperties.put("title", delegateSignerData.getLastName());
        return signerProperties;
    }

    /**
     * The signer map of a delegate given by name, e-mail and phone: always an external signer.
     */
    @NotNull
    public static Map<String, Object> toSignerMap(@NotNull DelegateInfo delegate) {
        Map<String, Object> signerProperties = new HashMap<>();
        signerProperties.put("signer_type", "external");
        // The email doubles as the signer name, as in the external branch of the other overload.
        signerProperties.put("name", delegate.getEmail());
        signerProperties.put("emailaddress", delegate.getEmail());
        signerProperties.put("authphonenumbercountrycode", delegate.getPhoneCountryCode());
        signerProperties.put("authphonenumbertrailing", delegate.getPhoneTrailingNumber());
        signerProperties.put("authphonenumber", delegate.getPhoneNumber());
        signerProperties.put("firstname", delegate.getFirstName());
        signerProperties.put("lastname", delegate.getLastName());
        signerProperties.put("title", delegate.getTitle());
        return signerProperties;
    }
}
