/*
 * Turns a loosely typed signer description (a map of string keys) into a workflow step signer,
 * checks it against the organisation's workflow configuration and licence, and stores it.
 * validateAndSaveStepSigner first calls buildStepSignerFromMap, which resolves the signer name,
 * the signer type and the user, group or e-mail the signer refers to, then applies the config
 * rules, links the signer to its step and inserts it through the shared injected connection. Steps
 * flagged as deprecated default produce plain WorkflStepSigner objects, while portfolio steps
 * produce WflPfStepSigner objects, and the save path depends on building and saving agreeing on
 * that choice. send and updateSigners pass mail tasks on to the injected mail service.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrkflSgnrPattern;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowStepSignerService {

    /**
     * Request session; passed to the portfolio lookup, and checked for an ExternLoginRequest to
     * decide whether a directory search through the login's identity provider is possible.
     */
    @Injectable
    private SecSignSession userSession;

    @Injectable
    private LdapDefaults ldapDirProvider;

    @Injectable
    private WorkflowConfigService2 workflowConfigService;

    @Injectable
    private UserIdFlagChecker directoryUsecaseChecker;

    /**
     * One connection shared by every repository and DAO call in this class, so all reads and
     * writes of a request go through it.
     */
    @Injectable
    private Connection connection;

    @Injectable
    private SignerIdLookup signerIdLookup;

    /**
     * Supplies the display name of the current user when a template or portfolio says the signer
     * is the current user.
     */
    @Injectable
    private IdProfileLookup signerNameProvider;

    @Injectable
    private WorkflowTemplateRepository workflowStepService;

    @Injectable
    private WorkflowPortfolioService4 pfStepSignerService;

    @Injectable
    private WorkflowMailService signerListService;

    @Injectable
    private IdProfileFlags portalSettings;

    /**
     * Its licence object gives the maximum number of external users that is enforced after an
     * external signer is recorded.
     */
    @Injectable
    private ProviderSupplier licenseProvider;

    @Injectable
    private ContactDirectoryService externalUserService;

    @Injectable
    private UserGroupRepository usergroupService;

    @Injectable
    private UserGroupLookup2 remoteUsergroupService;

    @Injectable
    private ContactDirGroupService contactDirGroupService;

    /**
     * Builds the signer from the given map, validates it against the workflow config and saves it.
     *
     * @return the saved signer
     */
    public WorkflStepSigner validateAndSaveStepSigner(@NotNull Long orgId, @Nullable Long userId, WorkflowStep actStep, Long pfId, Map<String, Object> actSigner, WorkflStepSigner currentDefaultSigner, String contactDirectoryName) throws SQLException, StatusException, ErrorCodeException {

        // Both DAOs come from the registry rather than injection; the step kind later decides
        // which one inserts the signer.
        StepSignerDao stepSignerDao = BusinessLogicRegistry.getInstance(StepSignerDao.class);
        WflPfStepSignerDao2 pfStepSignerDao = BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class);

        // build the WfStepSigner object
        WorkflStepSigner actSignerObject = buildStepSignerFromMap(orgId, userId, actStep, actSigner, null, true);

        // Read again here although buildStepSignerFromMap read it too; all the permission checks
        // below use this copy.
        WorkflowConf conf = workflowConfigService.getWorkflowConfig(orgId);

        // check if signer is an external user
        boolean isExternalSigner = SignerType.isExternalSigner(actSignerObject);

        // Three nested gates, one per signer kind: each kind passes if the config allows it or the
        // signer is not of that kind, and a failure falls through to the matching else branch at
        // the end of the method (external, then usergroup, then placeholder, read from the bottom
        // up). A null config flag counts as not allowed.
        if ((conf.getAllowExternalSigners() != null && conf.getAllowExternalSigners()) || !isExternalSigner) {
            // A signer counts as a usergroup here when its type is 2 or it already carries a user
            // group id.
            if ((conf.getAllowUsergroupSigners() != null && conf.getAllowUsergroupSigners()) || (actSignerObject.getSignerType().intValue() != 2 && actSignerObject.getUserGroupId() == null)) {
                if ((conf.getAllowPlaceholderSigners() != null && conf.getAllowPlaceholderSigners()) || !SignerType.isPlaceholderSigner(actSignerObject)) {

                    // check if substitutes are allowed
                    if (SoapRequestUtils.isNullOrFalse(conf.getAllowSubstitutes())) {
                        // Only an explicit TRUE is rejected; a null substitute flag passes even
                        // when substitutes are switched off.
                        if (SoapRequestUtils.isExactlyTrue(actSignerObject.getIsSubstitute())) {
                            //Substitutes are not allowed but signer is a substitute
                            throw new ErrorCodeException("Signer substitutes have been disabled but '" + actSignerObject.getSignerName() + "' is set a substitute.");
                        }
                    }

                    // check if delegates are allowed
                    if (SoapRequestUtils.isNullOrFalse(conf.getAllowDelegates())) {
                        if (SoapRequestUtils.isExactlyTrue(actSignerObject.getIsDelegate())) {
                            //Delegates are not allowed but signer is a delegate
                            throw new ErrorCodeException("Signer delegates have been disabled but '" + actSignerObject.getSignerName() + "' is set a delegate.");
                        }
                    }

                    // check if sms/mail OTP is used by external users
                    WflActionOptionRepository actionOptionRepository = BusinessLogicRegistry.getInstance(WflActionOptionRepository.class);
                    // Access type ids configured for the step's workflow action, used only by the
                    // OTP checks just below.
                    List<Long> wflAccessTypeIds = actionOptionRepository.getAccessTypeIds(actStep.getWorkflowActionId(), connection);
                    // Placeholders and delegates skip both the OTP access checks and the seal
                    // approval checks.
                    if (SoapRequestUtils.isNullOrFalse(actSignerObject.getIsPlaceholder()) && SoapRequestUtils.isNullOrFalse(actSignerObject.getIsDelegate())) {
                        if (isExternalSigner) {
                            if (SoapRequestUtils.isExactlyTrue(conf.getExternalSmsOtpRequired())) {
                                // When SMS OTP is required every access type id of the action must
                                // equal 3; one other id is enough to reject. The SMS rule wins, so
                                // the mail rule is only checked when SMS OTP is not required.
                                if (wflAccessTypeIds.stream().anyMatch(id -> id.intValue() != 3)) {
                                    throw new ErrorCodeException("The SMS OTP workflow step access is null for the external user '" + actSignerObject.getEmailAddress() + "'. But it is required via config, that the external user must authenticate via SMS OTP.");
                                }
                            } else if (SoapRequestUtils.isExactlyTrue(conf.getExternalMailOtpRequired())) {
                                // Same pattern for mail OTP: every access type id must equal 2,
                                // e.g. ids [2, 2] pass and [2, 4] fail.
                                if (wflAccessTypeIds.stream().anyMatch(id -> id.intValue() != 2)) {
                                    throw new ErrorCodeException("The Mail OTP workflow step access is null for the external user '" + actSignerObject.getEmailAddress() + "'. But it is required via config, that the external user must authenticate via Mail OTP.");
                                }
                            }

                        }

                        // seal actions must use the approval type from the config
                        for (WflActionOption option : actionOptionRepository.findByWorkflowActionId(actStep.getWorkflowActionId(), connection)) {
                            // Every action option of the step is checked, not just the first, so
                            // one badly configured option rejects the whole signer.
                            final Long wflActionTypeId = option.getWflActionTypeId();
                            final Long sigApprovalId = option.getSigApprovalId();
                            // Only applies when the config enforces seal approval and the option's
                            // action type is a seal.
                            if (conf.isSealApprovalEnforced() && WorkflowActionTypeDao.isSeal(wflActionTypeId.intValue())) {
                                // Check if an approval type is set
                                if (sigApprovalId == null || sigApprovalId.equals(1L)) {
                                    // A missing approval id or the value 1 counts as no approval,
                                    // and the error names the type the config demands, with status
                                    // 412.
                                    throw new ErrorCodeException("Workflow signer must approve seal action with " + WorkflowAccessTypeDao.getAccessTypeKey(conf.getIntValue("sig_approval_for_seal")), 412);
                                }
                                // Check if the approval type is the one from the config
                                if (sigApprovalId.intValue() != conf.getIntValue("sig_approval_for_seal")) {
                                    throw new ErrorCodeException("Workflow signer must approve seal action with " + WorkflowAccessTypeDao.getAccessTypeKey(conf.getIntValue("sig_approval_for_seal")) + " but " + WorkflowAccessTypeDao.getAccessTypeKey(sigApprovalId.intValue()) + " is configured.", 412);
                                }
                            }
                        }
                    }

                    // link the signer to the step
                    if (actSignerObject instanceof WflPfStepSigner) {
                        // The cast holds because buildStepSignerFromMap builds a WflPfStepSigner
                        // for every step that is not a deprecated default.
                        WflPfStepSigner pfStepSigner = (WflPfStepSigner) actSignerObject;
                        pfStepSigner.setWorkflPfStepId(actStep.getId());
                        pfStepSigner.setPortfolioId(pfId);
                        pfStepSigner.setActive(Boolean.TRUE);
                        if (isExternalSigner) {
                            // External portfolio signers get a freshly generated secret stored in
                            // the second name field.
                            pfStepSigner.setSignerName2(PortalExternalSession2.generateSecret());
                        }
                        // With an existing default signer the new one points back to it, and the
                        // step's current signers are deactivated rather than deleted.
                        if (currentDefaultSigner != null) {
                            pfStepSigner.setWflPfStepSignerRef(currentDefaultSigner.getId());

                            // Set the current signers of the step inactive (they are not deleted)
                            WflPfStepSigner stepSigner = new WflPfStepSigner();
                            // The filter only holds the step id, so every signer row of that step
                            // is set inactive; this runs before the insert below, so the new
                            // active signer is not affected.
                            stepSigner.setWorkflPfStepId(actStep.getId());

                            WflPfStepSigner signerValues = new WflPfStepSigner();
                            signerValues.setActive(Boolean.FALSE);
                            try {
                                // replaceBo takes the new values first and the match filter
                                // second.
                                pfStepSignerDao.replaceBo(signerValues, stepSigner, connection);
                            } catch (BoException | StatusException | SQLException e) {
                                // DAO failures become an internal error naming the step.
                                throw RestRequestHandler.createInternalError("Cannot set workflow portfolio step signer inactive in step " + actStep.getId(), e);
                            }
                        }
                    } else {
                        // Deprecated default steps link the signer by the step id only; there is
                        // no portfolio or active flag.
                        actSignerObject.setWorkflowStepId(actStep.getId());
                    }

                    // check mobile phone number and email address
                    String emailAddress = actSignerObject.getEmailAddress();
                    String mobilePhoneNumber = actSignerObject.getMobilePhoneNr();
                    //external user
                    if (isExternalSigner) {
                        // The config can require a phone number or an e-mail for external users;
                        // missing ones are rejected with status 400 before anything is written.
                        if (SoapRequestUtils.isExactlyTrue(conf.getExternalSmsOtpRequired()) && StringUtils.isEmpty(mobilePhoneNumber)) {
                            throw new ErrorCodeException("The mobile phone number for the external user '" + actSignerObject.getEmailAddress() + "' is empty. But it is required via config, that the external user must authenticate via SMS OTP.", 400);
                        }
                        if (SoapRequestUtils.isExactlyTrue(conf.getExternalMailOtpRequired()) && StringUtils.isEmpty(emailAddress)) {
                            throw new ErrorCodeException("The email address for the external user is empty. But it is required via config, that the external user must authenticate via email OTP.", 400);
                        }
                        // These checks compare the OTP e-mail with the signer's own data;
                        // delegates and substitutes are treated differently in the two branches.
                        if (StringUtils.isEmpty(emailAddress)) {
                            if (actSignerObject.getIsDelegate() && actSignerObject.getSignerName() != null && !actSignerObject.getSignerName().equalsIgnoreCase(actSignerObject.getEmailAddress())) {
                                throw new ErrorCodeException("The email address for mail OTP differs from the email address of the delegated external user.", 400);
                            }
                        } else {
                            if (!actSignerObject.getIsSubstitute() && actSignerObject.getEmailAddress() != null && !actSignerObject.getEmailAddress().equalsIgnoreCase(emailAddress)) {
                                throw new ErrorCodeException("The email address for mail OTP differs from the email address of the external user.", 400);
                            }
                        }
                    }

                    //external users
                    if (isExternalSigner) {
                        // The phone-in-mail flag from the config is stored with the external user
                        // record.
                        boolean showPhoneNumberInMail = conf.isPhoneNumberInMail();
                        // record the external user
                        ExternalUserService externalUserService = BusinessLogicRegistry.getInstance(ExternalUserService.class);
                        // The external user is inserted or updated before the licence check, so
                        // the count below already includes this user.
                        externalUserService.upsertUserOrAnonymized(actSignerObject.getSignerName(),
                                actSignerObject.getMobilePhoneNr(),
                                actSignerObject.getSignerTitle(),
                                actSignerObject.getSignerFirstName(),
                                actSignerObject.getSignerLastName(),
                                actSignerObject.getMailLanguage(),
                                showPhoneNumberInMail,
                                orgId,
                                connection
                        );

                        // A limit of 0 or less means no cap. With a limit of 50, a count of 51
                        // active users in the last year rejects the signer.
                        long maxExternalUsers = licenseProvider.get().getMaxExternalUsers();
                        if (maxExternalUsers > 0) {
                            long countExternalUsers = externalUserService.countActiveLastYear(connection);
                            if (countExternalUsers > maxExternalUsers) {
                                throw new ErrorCodeException("Cannot create workflow step signer for external user '" + actSignerObject.getSignerName() + "'. Maximum number of allowed external users is exceeded.", 500);
                            }
                        }
                    }

                    // Only BoException is caught here; SQL, status and error code exceptions leave
                    // the method unchanged.
                    try {
                        // save the signer
                        if (actStep.isDeprecatedDefault()) {
                            // The insert target matches the signer class chosen when the signer
                            // was built.
                            stepSignerDao.insert(actSignerObject, connection);
                        } else {
                            pfStepSignerDao.insert((WflPfStepSigner) actSignerObject, connection);
                        }

                        //Only signers of type 1 or 3 are stored in a contact directory
                        if (actSignerObject.getSignerType().intValue() != 1 && actSignerObject.getSignerType().intValue() != 3) {
                            return actSignerObject;
                        }
                        //Signers of type 1 without a user ID are not stored in a contact directory
                        if (actSignerObject.getSignerType().intValue() == 1 && actSignerObject.getUserIdId() == null) {
                            return actSignerObject;
                        }
                        // Contact collection only runs with a known current user, and is skipped
                        // when that user is 1 or is the signer's own user.
                        if (userId != null) {
                            // A transfer object is filled from the signer's fields for the address
                            // book call below.
                            SecSignTO actNewUser = new SecSignTO();
                            actNewUser.setFirstName(actSignerObject.getSignerName());
                            actNewUser.setEmailAddress(actSignerObject.getEmailAddress());
                            actNewUser.setContactDirectoryName(actSignerObject.getTitle());
                            actNewUser.setSignerStatus(actSignerObject.getFirstName());
                            actNewUser.setTitle(actSignerObject.getLastName());
                            actNewUser.setPhone(actSignerObject.getMobilePhoneNr());
                            if (!userId.equals(1L) && !userId.equals(actSignerObject.getUserIdId())) {
                                try {
                                    // A failure to collect the contact is only logged as a
                                    // warning, so the signer stays saved.
                                    externalUserService.ensureContactCollectedInDefaultAddressbook(actNewUser, userId, orgId, contactDirectoryName);
                                } catch (ErrorCodeException ex) {
                                    Logger.logWarning(ex.getMessage());
                                }
                            }
                        }

                    } catch (BoException boException) {
                        throw RestRequestHandler.createInternalError("Cannot save the signer for workflow step", boException);
                    }

                    // Reached after saving, with or without a contact entry.
                    return actSignerObject;
                } else {
                    // Placeholder signers rejected because the config does not allow them.
                    throw new ErrorCodeException("Placeholder users have been disabled as signer but '" + actSignerObject + "' is a palceholder.");
                }
            } else {
                // Usergroup signers rejected because the config does not allow them.
                throw new ErrorCodeException("Usergroups have been disabled as signer but '" + actSignerObject.getSignerName() + "' is usergroup with ID '" + actSignerObject.getUserGroupId() + "'.");
            }
        } else {
            // External signers rejected because the config does not allow them; only this branch
            // sets status 400.
            throw new ErrorCodeException("External users have been disabled as signer but '" + actSignerObject.getSignerName() + "' is an external user with email address'" + actSignerObject.getEmailAddress() + "'.", 400);
        }
    }

    /**
     * @throws ErrorCodeException if the signer description is not valid
     */
    public WorkflStepSigner buildStepSignerFromMap(@NotNull Long orgId, @Nullable Long userId, WorkflowStep step, Map<String, Object> actSigner, Map<String, Object> signerParams, boolean errorOnOverride) throws ErrorCodeException, SQLException, StatusException {

        // config
        WorkflowConf workflowConf = workflowConfigService.getWorkflowConfig(orgId);

        // A name taken from the current user beats any name in the map; the template or portfolio
        // flag decides.
        String signerName = null;
        // Deprecated default steps read the flag from their template; portfolio steps read it from
        // their portfolio, loaded with the session.
        if (step.isDeprecatedDefault()) {
            if (SoapRequestUtils.isExactlyTrue(workflowStepService.getWorkflowTemplate(step.getWorkflowTemplateId(), orgId).getSignerIsCurrentUser())) {
                signerName = signerNameProvider.getDisplayName(userId);
            }
        } else {
            if (SoapRequestUtils.isExactlyTrue(pfStepSignerService.getPortfolio(orgId, ((WorkflPfStep) step).getPortfolioId(), userSession).getSignerIsCurrentUser())) {
                signerName = signerNameProvider.getDisplayName(userId);
            }
        }

        String name = MapValues.getString(actSigner, "name", "signername");
        if (name == null && signerName == null) {
            throw new ErrorCodeException("No name is specified for signer " + actSigner + ".");
        }
        if (signerName == null) {
            signerName = name;
        }
        // signer_type must be present even when a pattern id later decides the type.
        if (actSigner.get("signer_type") == null) {
            throw new ErrorCodeException("No signer_type is specified for signer " + actSigner + ".");
        }

        WrkflSgnrPattern pattern = null;

        // A signer pattern, if its id is given and found, defines the signer type instead of the
        // signer_type string.
        Long wrkflSgnrPatternId = MapValues.getLong(actSigner, "wrkflsgnrpatternid");
        if (wrkflSgnrPatternId != null) {
            pattern = BusinessLogicRegistry.getInstance(WrkflSgnrPatternDao.class).findById(wrkflSgnrPatternId, connection);
        }

        SignerType actSignerType;

        if (pattern != null) {
            actSignerType = new SignerType(pattern);
        } else {
            String signType = MapValues.getString(actSigner, "signer_type");
            actSignerType = new SignerType(signType);
        }

        WorkflStepSigner workflSigner;
        // The step kind picks the class, and the portfolio id is copied for portfolio steps.
        if (step.isDeprecatedDefault()) {
            workflSigner = new WorkflStepSigner();
        } else {
            workflSigner = new WflPfStepSigner();
            ((WflPfStepSigner) workflSigner).setPortfolioId(((WorkflPfStep) step).getPortfolioId());
        }

        workflSigner.setSignerName(signerName);
        // An explicit signer id in the map is kept, so the caller can set the id.
        if (actSigner.get("signerid") != null) {
            workflSigner.setId(MapValues.getLong(actSigner, "signerid"));
        }

        // Procuration short name has precedence over the procuration ID.
        String procurationShortName = MapValues.getString(actSigner, "procuration");
        // A non-empty short name is looked up for the organisation and its id is used;
        // procurationid is only read when no short name is given.
        if (!StringUtils.isEmpty(procurationShortName)) {
            ProcurePatternDao procurePatternDao = BusinessLogicRegistry.getInstance(ProcurePatternDao.class);
            workflSigner.setProcurationId(procurePatternDao.findByShortnameAndOrg(procurationShortName, orgId, connection).getId());
        } else if (actSigner.get("procurationid") != null) {
            Long procurationPatternId = MapValues.getLong(actSigner, "procurationid");
            ProcurePatternDao procurePatternDao = BusinessLogicRegistry.getInstance(ProcurePatternDao.class);
            // The given pattern id is checked against the organisation before it is set.
            procurePatternDao.exists(procurationPatternId, orgId, connection);
            workflSigner.setProcurationId(procurationPatternId);
        }

        workflSigner.setIsSubstitute(MapValues.getBoolean(actSigner, "issubstitute"));
        workflSigner.setIsDelegate(MapValues.getBoolean(actSigner, "isdelegate"));
        // The external flag and numeric type come from the resolved SignerType, not directly from
        // the map.
        workflSigner.setIsExtern(Boolean.valueOf(actSignerType.isExternal()));
        workflSigner.setSignerType(Long.valueOf(actSignerType.getType()));
        workflSigner.setMailSender(MapValues.getString(actSigner, "mailsender"));
        workflSigner.setMailSubject(MapValues.getString(actSigner, "mailsubject"));
        workflSigner.setMailText(MapValues.getString(actSigner, "mailtext"));
        String mailLang = MapValues.getString(actSigner, "maillanguage");
        // The mail language is only stored when its code maps to a non-zero id; other codes leave
        // the field unset.
        if (LanguageDao.codeToId(mailLang) != 0) {
            workflSigner.setMailLanguage(mailLang);
        }

        Boolean isPlaceholder = MapValues.getBoolean(actSigner, "isplaceholder");
        // A signer is a placeholder if either its type or the map flag says so.
        workflSigner.setIsPlaceholder(Boolean.valueOf(actSignerType.isPlaceholder() || isPlaceholder.booleanValue()));

        Long wrkflSignerPatternId = MapValues.getLong(actSigner, "wrkflsgnrpatternid");
        if (wrkflSignerPatternId != null) {
            workflSigner.setWrkflSgnrPatternId(wrkflSignerPatternId);
        }

        // The presence of the "originalState" key, whatever its value, lets a forbidden override
        // be dropped instead of rejected.
        boolean hasOriginalState = actSigner.containsKey("originalState");

        // An explicit FALSE here clears both per-signer inform settings below, whatever the map
        // holds for them.
        Boolean signerSpecificInformSetting = MapValues.getBoolean(actSigner, "signerspecificinformsetting");
        {
            // Null means no per-signer value, so the signer falls back to null.
            Boolean informToSign = MapValues.getBooleanOrNull(actSigner, "informsignertosign");
            if (Boolean.FALSE.equals(signerSpecificInformSetting)) {
                informToSign = null;
            }
            if (informToSign != null) {
                // Overrides are only policed when errorOnOverride is set; otherwise any given
                // value is stored.
                if (errorOnOverride) {
                    // Self-signing sessions need the API override flag, all others need the
                    // workflow starter override flag. If the flag is off, the value is dropped
                    // when originalState is present and rejected otherwise.
                    if (portalSettings.isSelfSigningAllowed()) {
                        if (!workflowConf.getBooleanValue("signature_portal_api_overrides_signer_mail_config")) {
                            if (hasOriginalState) {
                                //take original state
                                informToSign = null;
                            } else {
                                throw new ErrorCodeException("Cannot set value 'informsignertosign' in API session. This must be allowed in the workflow config.");
                            }
                        }
                    } else if (!workflowConf.getBooleanValue("workflow_starter_overrides_signer_mail_config")) {
                        if (hasOriginalState) {
                            //take original state
                            informToSign = null;
                        } else {
                            throw new ErrorCodeException("Cannot set value 'informsignertosign' by template editor or workflow starter. This must be allowed in the workflow config.");
                        }
                    }
                }

                workflSigner.setInformSignerToSign(informToSign);
            } else {
                workflSigner.setInformSignerToSign((Boolean) null);
            }
        }

        {
            // Same rules as the block above, applied to the inform-at-end setting.
            Boolean informAtEnd = MapValues.getBooleanOrNull(actSigner, "informsigneratend");
            if (Boolean.FALSE.equals(signerSpecificInformSetting)) {
                informAtEnd = null;
            }
            if (informAtEnd != null) {
                if (errorOnOverride) {
                    if (portalSettings.isSelfSigningAllowed()) {
                        if (!workflowConf.getBooleanValue("signature_portal_api_overrides_signer_mail_config")) {
                            if (hasOriginalState) {
                                //take original state
                                informAtEnd = null;
                            } else {
                                throw new ErrorCodeException("Cannot set value 'informsigneratend' in API session. This must be allowed in the workflow config.");
                            }
                        }
                    } else if (!workflowConf.getBooleanValue("workflow_starter_overrides_signer_mail_config")) {
                        if (hasOriginalState) {
                            //take original state
                            informAtEnd = null;
                        } else {
                            throw new ErrorCodeException("Cannot set value 'informsigneratend' by template editor or workflow starter. This must be allowed in the workflow config.");
                        }
                    }
                }
                workflSigner.setInformSignerAtEnd(informAtEnd);
            } else {
                workflSigner.setInformSignerAtEnd((Boolean) null);
            }
        }

        // Users must resolve to a local ID, or else to a name in an external directory; local ID
        // lookup goes first.
        if (actSignerType.isUser() || actSignerType.isRemoteUser()) {
            SecSignID foundId = signerIdLookup.findByUserName(signerName, orgId, false);
            if (foundId != null) {
                workflSigner.setUserIdId(foundId.getUserIdId());
            } else {

                Logger.logVerbose("No Keyline ID found with username '" + signerName + "'. Check external systems connected to the Keyline ID Server.");

                boolean foundExternalUser = false;
                // The directory search only runs when the session came from an external login
                // whose identity provider supports user search; any hit counts as found.
                if (userSession instanceof ExternLoginRequest) {
                    Logger.logVerbose("Search for user '" + signerName + "' in Azure AD since the current user has logged in via Azure.");

                    //check if user exists in same Azure AD
                    ExternLoginRequest request = (ExternLoginRequest) userSession;
                    if (request.getIdentityProvider().supportsUserSearch()) {
                        GraphApiClient actClient = request.getGraphClient();
                        String[] actUserNameList = null;
                        try {
                            actUserNameList = actClient.searchUserEmails(signerName);
                        } catch (StatusException | ParseException e) {
                            throw new ErrorCodeException("Cannot search for user with name '" + signerName + '\'', e);
                        }

                        if (actUserNameList != null && actUserNameList.length >= 1) {
                            foundExternalUser = true;
                        } else {
                            Logger.logVerbose("Found no user for '" + signerName + "' in Azure AD.");
                        }
                    }
                } else {
                    Logger.logVerbose("No identity broker session. Cannot check Azure AD whether username '" + signerName + "' exists.");
                }

                //user not yet found
                if (!foundExternalUser) {
                    LdapDirService ldapDirService = BusinessLogicRegistry.getInstance(LdapDirService.class);
                    ExtLdapDir dynDefaultsLdapDir = ldapDirProvider.getLdapDirectory();
                    // With a default directory only that one is checked, and only if it carries
                    // use case flag 14 or 3; without one, all connectors for those use cases are
                    // tried, but only when portfolio signing is allowed.
                    if (dynDefaultsLdapDir != null) {
                        LdapConnector ldapConnector = ldapDirService.getConnectorById(dynDefaultsLdapDir.getId(), orgId, true, connection);
                        if (directoryUsecaseChecker.checkUserIdFlag(ldapConnector.getExtLdapDirId(), 14) || directoryUsecaseChecker.checkUserIdFlag(ldapConnector.getExtLdapDirId(), 3)) {
                            if (ldapConnector.userExists(signerName)) {
                                foundExternalUser = true;
                            } else {
                                Logger.logVerbose("Found no user for '" + signerName + "' in Active Directory/LDAP " + ldapConnector.getLdapUrl() + ".");
                            }
                        } else {
                            Logger.logVerbose("Cannot check username in Active Directory/LDAP " + ldapConnector.getLdapUrl() + " as the Active Directory/LDAP is not suitable for the usecases 'dashboard login' or 'signature portal search'.");
                        }
                    } else if (portalSettings.isPortfolioSigningAllowed()) {
                        Set<LdapConnector> actLdapConnectors = ldapDirService.getConnectorsForUseCases(new int[]{14, 3}, orgId, connection);
                        if (CollectionUtils.isNotEmpty(actLdapConnectors)) {
                            // Stops at the first connector that knows the user.
                            for (LdapConnector ldapConnector : actLdapConnectors) {
                                if (ldapConnector.userExists(signerName)) {
                                    foundExternalUser = true;
                                    break;
                                } else {
                                    Logger.logVerbose("Found no user for '" + signerName + "' in Active Directory/LDAP " + ldapConnector.getLdapUrl() + '.');
                                }
                            }
                        } else {
                            Logger.logVerbose("No external LDAP directory found. Cannot check LDAP directory whether username '" + signerName + "' exists.");
                        }
                    }
                }

                if (!foundExternalUser) {
                    throw new ErrorCodeException("Did not find a Keyline ID nor a remote user for user name '" + signerName + '\'');
                } else {
                    // A user found only in an external directory is kept by its lowercased name,
                    // with no local user id.
                    workflSigner.setExtUserName(signerName.toLowerCase());
                }
            }
        } else if (actSignerType.isGroup() || actSignerType.isRemoteGroup()) {
            // Groups are resolved in order: local group by name, then the contact directory group
            // given by id, then a remote group by name.
            Long foundUserGroupId = usergroupService.findUserIdByName(signerName, true, orgId);

            if (foundUserGroupId == null) {
                Long contactDirGroupId = MapValues.getLong(actSigner, "contactdirgroupid");
                ContactDirGroup actContactDirGroup = null;
                if (contactDirGroupId != null) {
                    actContactDirGroup = contactDirGroupService.getContactDirGroup(contactDirGroupId);
                }

                // A contact directory group id that is given but not found falls through to the
                // remote group lookup.
                if (actContactDirGroup != null) {
                    workflSigner.setContactDirGroupId(actContactDirGroup.getRecordId());

                    String contactEmailAddress = MapValues.getString(actSigner, "contactemailaddress");
                    if (!StringUtils.isEmpty(contactEmailAddress)) {
                        workflSigner.setContactEmailAddr(contactEmailAddress);
                    }
                } else {

                    DirectoryGroup remoteUsergroup = remoteUsergroupService.findExternalGroupByName(orgId, signerName);
                    if (remoteUsergroup == null) {
                        throw new ErrorCodeException("Did not find a remote usergroup for usergroup name '" + signerName + '\'');
                    }
                    workflSigner.setExtUserGroup(signerName);
                    // Remote groups store their name and a generic group id obtained through the
                    // connection.
                    workflSigner.setGenericUserGroupId(remoteUsergroup.getGenericUserGroupId(connection));
                }
            } else {
                workflSigner.setUserGroupId(foundUserGroupId);

                String contactEmailAddress = MapValues.getString(actSigner, "contactemailaddress");
                if (!StringUtils.isEmpty(contactEmailAddress)) {
                    workflSigner.setContactEmailAddr(contactEmailAddress);
                }
            }
        } else if (actSignerType.isExternal()) {
            // For external signers the name is the e-mail address, validated with a DNS check when
            // the config asks for it.
            workflSigner.setEmailAddress(signerName);
            if (!AccountService.isValidEmailAddress(signerName, workflowConf.getBooleanValue("dnscheck_email_address"), true)) {
                throw new ErrorCodeException("The given email address '" + signerName + "' for the external signer is not a valid email address.");
            }
        }
        // The phone number is looked up under three keys and stored in its short format, or null
        // when none is found.
        ChangeLine actFormatedList = PhoneNumberFormatter.findPhoneNumber(actSigner, Arrays.asList("mobilephonenr", "phonenumber", "authphonenumber"));
        String actMobileNumber = actFormatedList != null ? actFormatedList.formatShort() : null;
        workflSigner.setMobilePhoneNr(actMobileNumber);

        // Non-external signers take their e-mail from the map; external ones already have it set
        // from their name.
        if (!actSignerType.isExternal()) {
            workflSigner.setEmailAddress(MapValues.getString(actSigner, "emailaddress", "authmail", "mail"));
        }

        // Optional signerParams only fill in a phone number or e-mail that is still empty; they
        // never replace values from actSigner.
        if (signerParams != null) {
            if (StringUtils.isEmpty(workflSigner.getMobilePhoneNr())) {
                ChangeLine phoneOfParams = PhoneNumberFormatter.findPhoneNumber(signerParams, Arrays.asList("mobilephonenr", "phonenumber", "authphonenumber"));
                String phoneNumber = phoneOfParams != null ? phoneOfParams.formatShort() : null;
                workflSigner.setMobilePhoneNr(phoneNumber);
            }
            if (StringUtils.isEmpty(workflSigner.getEmailAddress())) {
                workflSigner.setEmailAddress(MapValues.getString(signerParams, "emailaddress", "authmail", "mail"));
            }
        }

        // The final step lets StepSignerDao copy more fields from the map onto the built signer.
        return StepSignerDao.populateSigner(actSigner, workflSigner);
    }

    public void updateSigners(Long orgId, List<MailTask> tasks) throws StatusException, ErrorCodeException, SQLException {
        // Hands the tasks straight to the mail service.
        signerListService.sendSignerMails(tasks);
    }

    /**
     * Sends the mails of the given step signer tasks of the organisation.
     */
    public void send(Long orgId, List<? extends MailTask> tasks) throws StatusException, ErrorCodeException, SQLException {
        // The wildcard list is copied into a new List<MailTask> because a List<? extends MailTask>
        // cannot be passed where List<MailTask> is expected.
        updateSigners(orgId, new ArrayList<MailTask>(tasks));
    }
}
