/*
 * Serves the signature editor for one step of a workflow portfolio. loadPageData reads the step's
 * action options. When the user has picked one of several alternatives, it keeps only that option
 * and returns; otherwise it computes the page flags and fills pageData with signer, access and
 * approval data. getTemplateHtml turns those fields into a template list, so it depends on
 * loadPageData having run. When no portfolio is found, handleMissingPortfolio saves or restores
 * the editor's UI state in a ResultStore session.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.ExtLdapDir;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/** Page that processes the user input for a signature subtask.
 *
 */
public class SignatureEditorPage extends SignaturePortalBasePage {
  /**
   * These fields are set by loadPageData and read by getTemplateHtml to choose the templates.
   */
  private boolean otpRequired;
  protected boolean explicitRights;
  protected boolean viewAndCheckAction;
  protected boolean generalSignatureAction;
  /**
   * It is read only together with viewAndCheckAction, to decide whether the validator template is
   * shown.
   */
  protected boolean validatorRequired;
  /**
   * This is the first option's approval id. It is set only when some option has an approval id
   * other than 1, and while it is null the plain signature template gets no pattern.
   */
  private Long sigApprovalType;
  /**
   * This is true when the step offers more than one action option, in which case getTemplateHtml
   * shows only the choice page.
   */
  private boolean hasAlternativeActions;

  public static String editorUrl(Long portfolioId, String sigId, String secret) {
    return PublicSignaturePage.buildSecretSignatureUrl(portfolioId, sigId, secret);
  }

  /**
   * The editor of an external signer: the public signature page for the signer's access code.
   */
  public static String buildUrl(String baseUrl, String accessCode, String subject) {
    return PublicSignaturePage.buildUrl(baseUrl, accessCode, subject);
  }

  /**
   * These are three forms of the editor UI URL: one with no extra value, one with a subject, and
   * one with a language.
   */
  public static String editorUrlForPortfolio(WorkflPortfolio wp, Long workflowStepId) {
    return buildUiUrl("SignatureEditor", wp, workflowStepId, null, null);
  }
  
  public static String editorUrlWithSubject(WorkflPortfolio wp, Long workflowStepId, String subject) {
    return buildUiUrl("SignatureEditor", wp, workflowStepId, subject, null);
  }

  public static String editorUrlForStep(WorkflPortfolio wp, Long workflowStepId, String lng) {
    return buildUiUrl("SignatureEditor", wp, workflowStepId, null, lng);
  }

  @Override
  protected Set<Integer> getSupportedIds() {
    return ActionConstants.SUPPORTED_IDS;
  }

  @Override
  protected void loadPageData(AppContext ah, Connection db)
    throws SQLException, StatusException, ErrorCodeException {
    super.loadPageData(ah, db);
    // This fills step and portfolio. Without both of them, nothing else on the page is loaded.
    loadExternalSession(ah, db);
    if (step != null && portfolio != null) {
      WflActionOptionRepository repository = new WflActionOptionRepository(ah, null);
      List<WflActionOption> wflActionOptions = repository.findByWorkflowActionId(step.getWorkflActionId(), db);
      
      // The parameter has the form "actionTypeId,sigApprovalTypeId"; for example, "3,2" gives
      // action type 3 and approval 2. With more than one option, the signer is checked, every
      // other option of the action is deleted, and the method returns without filling the rest of
      // pageData. With a single option, the choice is only logged and loading continues.
      if (getParameter("selectalternativeactionsig") != null) {
        String alternativeActionString = getParameter("selectalternativeactionsig");
        
        String[] actionAndSigApproval = alternativeActionString.split(",");
        Long actionTypeId = Long.valueOf(actionAndSigApproval[0]);
        Long sigApprovalTypeId = Long.valueOf(actionAndSigApproval[1]);
        if (wflActionOptions.size() > 1) {
          try {
            findStepSigner(portfolio, step, false, ah, db);
          } catch (Exception e) {
            throw new ErrorCodeException("User '" + getUserName(getUserId(), ah, db)
              + "' is not allowed to sign this workflow. (" + e.getMessage() + ")",
              403, e);
          }
          repository.deleteOthersKeepingActionTypeAndSigApproval(step.getWorkflActionId(), actionTypeId, sigApprovalTypeId, db);
          return;
        } else {
          Logger.logWarning("Selected Alternative Action Type ID " + actionTypeId + " but there is only one option");
        }
      }
      otpRequired = getAccessChecker().isOtpRequired(portfolio, step);
      // Each flag is true when any option's action type matches: a remote type for explicitRights,
      // and the view-and-check or general signature type for the other two.
      explicitRights = wflActionOptions.stream()
          .map(WflActionOption::getWflActionTypeId)
          .anyMatch(actionType -> WorkflowActionTypeDao.isRemoteType(actionType.intValue()));
      viewAndCheckAction = wflActionOptions.stream()
          .map(WflActionOption::getWflActionTypeId)
          .anyMatch(type -> type == WorkflActionTypeTI.VIEW_AND_CHECK);
      generalSignatureAction = wflActionOptions.stream()
          .map(WflActionOption::getWflActionTypeId)
          .anyMatch(type -> type == WorkflActionTypeTI.GENERAL_SIGNATURE);
      // Save portfolio-related values.
      pageData.put("portfolioid", portfolio.getId());
      pageData.put("workflowstepid", step.getId());
      // The page shows the first option's action type.
      pageData.put("wrklfactiontype", wflActionOptions.get(0).getWflActionTypeId());
      // These two entries start as null and are overwritten below only when their conditions hold.
      pageData.put("accesstype", null);
      pageData.put("sigappovaltype", null);
      pageData.put("signercanchangesigpos", portfolio.getSealDocsAtEnd());
      if (serverSession instanceof PortalExternalSession2) {
        // For external sessions, every option's action type must be enabled in the organisation's
        // workflow configuration, and a StatusException counts as not enabled. For other sessions,
        // every type that has a signature class must pass the session's credential check, and
        // types without one pass. With no options, allMatch gives true.
        WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), ah, db);
        pageData.put("explicitrightsforaction", (wflActionOptions.stream()
            .map(WflActionOption::getWflActionTypeId)
            .allMatch(actionTypeId -> {
              try {
                return WorkflowActionTypeDao.isEnabledForConf(actionTypeId.intValue(), workflowConf);
              } catch (StatusException e) {
                Logger.logException(e, "Can't check if action is allowed for external");
                return false;
              }
            })));
      
      }else {
        pageData.put("explicitrightsforaction", (wflActionOptions.stream()
            .map(WflActionOption::getWflActionTypeId)
            .allMatch(actionTypeId -> {
              String scn = WorkflowActionTypeDao.getSignatureClassName(actionTypeId.intValue());
              if (scn != null) {
                return serverSession.verifyCredentials(scn, ah, db);
              }
              
              return true;
            })));
      
      }
      Long userId = getUserId();
      WflPfStepSigner stepSigner;
      try {
        // This fails with 403 when the current user is not a signer of this step.
        stepSigner = findStepSigner(portfolio, step, false, ah, db);
      } catch (Exception e) {
        throw new ErrorCodeException("User '" + getUserName(userId, ah, db)
          + "' is not allowed to sign this workflow. (" + e.getMessage() + ")",
          403, e);
      }
      putSignerFields(stepSigner, pageData);
      List<Long> accessTypeIds = repository.getAccessTypeIds(step.getWorkflActionId(), db);
      // An access type is shown only when the step has exactly one and that one is not 1.
      if (accessTypeIds.size() == 1 && accessTypeIds.get(0) != 1) {
        pageData.put("accesstype", accessTypeIds.get(0));
      } 
      Long orgId = getSessionOrgId();
      String externalLdapDirOrServiceName = getExtLdapDirOrServiceName(orgId, db);
      // When any option has an approval id other than 1, the first option's id is shown and
      // stored. If some option has approval 5 and the session has an LDAP directory, that
      // directory's name replaces the organisation's default one. For example, ids [5, 1] give
      // sigappovaltype 5 and the session's directory name.
      if (wflActionOptions.stream().map(WflActionOption::getSigApprovalId)
          .anyMatch(sigApprovalTypeId -> (1 != sigApprovalTypeId))
          ) {
        Long workflSigApprovalTypeId = (wflActionOptions.get(0).getSigApprovalId());
        pageData.put("sigappovaltype", workflSigApprovalTypeId);
        sigApprovalType = workflSigApprovalTypeId;
        if (wflActionOptions.stream()
            .map(WflActionOption::getSigApprovalId)
            .anyMatch(sigApprovalType -> (5 == sigApprovalType))) {
          if (serverSession.getLdapDirId() != null) {
            externalLdapDirOrServiceName = serverSession.getLdapDir().getName();
          }
        }
      } 
      pageData.put("extldapdirorservicename", externalLdapDirOrServiceName);
      // With several options, eID approval counts as done. With exactly one option, it counts as
      // done only when the access checker requires no eID approval for the step.
      boolean eidforsigapprovaldone = true;
      if (wflActionOptions.size() == 1) {
        eidforsigapprovaldone = !getAccessChecker().isEidSigApprovalRequired(portfolio, step);
      }
      pageData.put("eidforsigapprovaldone", eidforsigapprovaldone);
      pageData.put("alternativeactionstochoosefrom", buildActionOptionsJson(wflActionOptions));
      if (wflActionOptions.size() > 1) {
        hasAlternativeActions = true;
      }
        
    }

  }
  
  
  @Override
  protected void handleMissingPortfolio(AppContext ah, Connection db) throws ErrorCodeException {
    // Saves or restores the UI state of the editor
    if (hasParameter("SaveState")
        && (this.serverSession instanceof ResultStore)) {
      ResultStore serverSession = (ResultStore)this.serverSession;
      // The request carries the UI state under "state" and its key under "key", which holds the
      // module, portfolio id and step id.
      Map<String, Object> params = MapValues.getValue(getRequestData(), "state");
      Map<String, Object> keyMap = MapValues.getValue(getRequestData(), "key");
      try {
        MailSettingsGroup mailSettings = buildUiState(params, ah, db); 
        serverSession.store(buildUiStateKey(keyMap), mailSettings);
        
      } catch (ErrorCodeException | SQLException | StatusException e) {
        // Any failure while building or storing the state is rethrown with the key in the message.
        throw new ErrorCodeException("Error while saving ui state for key " + keyMap, e);
     }
    }
    
    if (hasParameter("RestoreState") && (this.serverSession instanceof ResultStore)) {
      ResultStore serverSession = (ResultStore)this.serverSession;
      Map<String, Object> keyMap = MapValues.getValue(getRequestData(), "key");
      // The stored object is returned to the page as a nested property map under "state".
      AbstractTransferObject obj = serverSession.load(buildUiStateKey(keyMap));
      pageData.put("state", SoapRequestUtils.toNestedPropertyMap(obj, true));
    }
  }
  
  /**
   * The name of the organisation's active external LDAP directory that signature approval type 5
   * checks the password against; null when the organisation has none.
   */
  protected String getExtLdapDirOrServiceName(Long orgId, Connection db) throws SQLException, StatusException {
    List<ExtLdapDir> directories = BusinessLogicRegistry.getInstance(LdapDirService.class)
        .getDirectoriesFiltered(true, false, orgId, db);
    // When several directories match, the first one in the list is used.
    return directories.isEmpty() ? null : directories.get(0).getName();
  }

  /**
   * A saved state is identified by the module, portfolio id and step id together, so each
   * combination has its own slot.
   */
  private final ResultKey buildUiStateKey(Map<String, Object> keyMap) {
    String moduleId = MapValues.getValue(keyMap, "module");
    Long portfolioId = MapValues.getLong(keyMap, "workflportfolioid");
    Long stepNr = MapValues.getLong(keyMap, "workflpfstepid");
    return new ResultKey(moduleId, portfolioId, stepNr);
  }

  
  @SuppressWarnings({"unchecked", "rawtypes"})
  private final MailSettingsGroup buildUiState(Map<String, Object> params, AppContext ah, Connection db) throws ErrorCodeException, SQLException, StatusException {
    List<Map<String, Object>> sigpos =  MapValues.getMapList(params, "sigpos");
    MailSettingsGroup mailSettings = new MailSettingsGroup();
    Label label = TransferObject.fromMap(MapValues.getValue(params, "sigmethod"), new Label());
    List settings = new ArrayList<>();
    Map<String, Object> stepParams = MapValues.getValue(params, "step");
    if (stepParams == null) {
      stepParams = new HashMap<>();
      stepParams.put("action", label.getText());
    }
    SignatureBinding stepBase = createStepBinding(stepParams, null, ah, db);
    for (Map<String, Object> sigpos2 : sigpos) {
      settings.add(createSigPosSetting(stepBase, sigpos2, null, null, false, ah, db));
    }
    mailSettings.setSettings(settings);
    mailSettings.setLabel(label);
    return mailSettings;
  }

  /**
   * The binding of the step the saved state belongs to: the bean properties given in the "step"
   * entry, with the annotation given here.
   */
  private final SignatureBinding createStepBinding(Map<String, Object> stepParams, SigAnnotation annotation,
      AppContext ah, Connection db) {
    // Only a non-null annotation replaces the one read from the map.
    SignatureBinding binding = TransferObject.fromMap(stepParams, new SignatureBinding());
    if (annotation != null) {
      binding.setAnnotation(annotation);
    }
    return binding;
  }

  /**
   * The setting of one "sigpos" entry: document ("documentid"), page, left, top, width, height and
   * the stored id ("wflpfdocsigannotid"). Annotation and signer not given here are the step's.
   */
  private final SignatureBinding createSigPosSetting(SignatureBinding stepBase, Map<String, Object> fields,
      SigAnnotation annotation, Long signerId, boolean verified, AppContext ah, Connection db) {
    SignatureBinding binding = new SignatureBinding();
    binding.setAnnotation(annotation != null ? annotation : stepBase.getAnnotation());
    binding.setSignerId(signerId != null ? signerId : stepBase.getSignerId());
    // Settings built by buildUiState always pass false here.
    binding.setVerified(Boolean.valueOf(verified));
    binding.setId(MapValues.getLong(fields, "wflpfdocsigannotid"));
    binding.setDocumentId(MapValues.getLong(fields, "documentid"));
    binding.setPage(MapValues.getInteger(fields, "page"));
    binding.setX(MapValues.getInteger(fields, "left"));
    binding.setY(MapValues.getInteger(fields, "top"));
    binding.setWidth(MapValues.getInteger(fields, "width"));
    binding.setHeight(MapValues.getInteger(fields, "height"));
    return binding;
  }
  
  
  /**
   * The choice between alternative actions takes precedence over everything else and returns only
   * its two templates. Otherwise OTP gives the OTP page with its pattern, and view-and-check with
   * a required validator gives the validator page. Any other case gives the signature page plus a
   * pattern for the approval type: 2 or 3 adds the OTP pattern, 6 or 7 the eID pattern, and any
   * other non-null value only logs an error.
   */
  @Override
  public StringBuilder getTemplateHtml() {

    List<String> pages = new ArrayList<>(5);

    if (hasAlternativeActions) {
      Logger.logVerbose("Rendering Alternative Action Options HTML Template");
      pages.add("signatureportal/signatureportal_signature_alternative_action_options_includes.html");
      pages.add("signatureportal/signatureportal_signature_alternative_action_options.html");
      return buildHtml(pages.toArray(new String[0]));
    }
    
    if (otpRequired) {
      pages.add("signatureportal/signatureportal_signature_otp.html");
      pages.add("signatureportal/signatureportal_signature_otp_pattern.html");
    } else if (viewAndCheckAction && validatorRequired) {
      pages.add("signatureportal/signatureportal_signaturevalidator.html");
    } else {
      pages.add("signatureportal/signatureportal_signature.html");
      if (sigApprovalType != null) {
        if (sigApprovalType == 2 || sigApprovalType == 3) {
          pages.add("signatureportal/signatureportal_signature_otp_pattern.html");
        } else if (sigApprovalType == 6 || sigApprovalType == 7) {
          pages.add("signatureportal/signatureportal_signature_eid_pattern.html");
        } else {
          Logger.logError("Can't add pattern for sig approval in SignatureEditor because the workflSigApprovalTypeId is " + sigApprovalType);
        }
      }
    }

    return buildHtml(pages.toArray(new String[0]));
  }
}
