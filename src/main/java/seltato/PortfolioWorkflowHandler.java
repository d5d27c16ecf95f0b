/*
 * Serves the workflow REST resource of the signature portal. Reads pick their answer from the
 * number of path parameters: the template list, one template's details, or signature annotation
 * options. Creates either resubmit a portfolio, store workflow-wide annotation options, or create
 * a new workflow portfolio from a matched template or as an ad hoc workflow, then save its forms,
 * documents or portfolio. buildPortfolio fills a new portfolio from request parameters and the
 * organisation's workflow configuration, and checks that overrides of the seal and starter-mail
 * settings are allowed. Results go into the inherited resultMap, and template maps and form
 * storage come from a WorkflowTemplateRestResource bound to the same request.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Handler for the workflow resources of the signature portal REST API.
 */
public class PortfolioWorkflowHandler extends RestResourceBase {

  @Override
  protected Set<Integer> getActionTypeIds() {
    return actionTypeIds;
  }

  /**
   * Dispatches on the number of path parameters. With 0 it lists templates, and with 1 it shows
   * the template whose ID is parameter 0. With 2 or 4 only parameters 1 and 3 are read, as the
   * workflow ID and the annotation ID. A count of 3 or more than 4 is rejected.
   */
  @Override
  protected void fetchResponse(AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    final int paramCount = getParamCount();

    switch (paramCount) {
      case 0:
        // list of workflows
        resultMap = getWorkflowList(appContext, dbc);
        break;

      case 1:
        // details of one workflow template
        resultMap = getWorkflowDetails(getParamLong(0), appContext, dbc);
        break;

      case 2:
        // annotation options of one workflow template
        resultMap = getAnnotationOptionsList(getParamLong(1), appContext, dbc);
        break;

      case 4:
        // annotation options of one workflow template and action
        resultMap = getAnnotationOptions(getParamLong(1), getParamLong(3), appContext, dbc);
        break;

      default: {
        throw wrongParameterCountError();
      }
    }
  }

  /**
   * The checks run in a fixed order. A Resubmission parameter wins over WfPfAnnotOptions, and only
   * when neither is present is a new workflow portfolio created. Both early branches return before
   * any instance exists.
   */
  @Override
  protected void handleCreate(AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    if (hasAnyParam(new String[]{"Resubmission"})) {
      resubmitPortfolio(getParamLong(0), appContext, dbc);
      return;
    }
    if (hasAnyParam(new String[]{"WfPfAnnotOptions"})) {
      resultMap = updateAnnotationOptions(appContext, dbc);
      return;
    }

    // The default organisation and user own the new instance and are passed again to the link or
    // update step, so both steps see the same owner.
    final Long orgId = getDefaultOrgId(appContext, dbc);
    final Long userId = getDefaultUserId(appContext, dbc);

    // A null template means no template matched: there was no first parameter, the first parameter
    // was Start, or no active template has that name. The workflow is then created without a
    // template.
    final WorkflowTemplate workflowTemplate = findWorkflowTemplate(appContext, dbc);
    final Long workflowTemplateId = workflowTemplate != null ? workflowTemplate.getId() : null;

    final Long workflowPortfolioId = createWorkflowInstance(workflowTemplateId, orgId, userId, null, Boolean.FALSE, appContext, dbc);

    // An ad hoc portfolio is only linked, while a template-based one is updated from its template
    // before anything else is saved.
    if (workflowTemplate == null) {
      linkPortfolio(workflowPortfolioId, orgId, userId, false, appContext, dbc);
    } else {
      updateWorkflowPortfolio(workflowTemplateId, workflowPortfolioId, orgId, userId, (Request) null, appContext, dbc);
    }

    // Only the steps after creation are wrapped. If any of them fails with status 4037, the caller
    // gets a translated message with the original exception kept as the cause. Any other status is
    // rethrown unchanged.
    try {
      // With Start, the forms are saved, and for an ad hoc workflow that sends steps, its
      // documents as well. Without Start, the stored portfolio is reloaded and passed to the
      // portfolio service.
      if (hasAnyParam(new String[]{"Start"})) {
        saveForms(workflowPortfolioId, MapValues.getMapList(getParameters(), "forms"), null, appContext, dbc);

        if (workflowTemplate == null && isParameterSet("steps")) {
          // This inner catch takes every exception from the document service, a StatusException
          // with 4037 included, and only logs it. Creation then goes on, and the outer 4037
          // handling does not see these failures.
          try {
            SecPkiSessionRegistry.getInstance().getDocumentService().saveDocuments(workflowPortfolioId, MapValues.getMapList(getParameters(), "steps"), getSessionOrgId());
          } catch (Exception e) {
            Logger.logException(e, "Cannot save documents at document processing server");
          }
        }
      } else {
        final WorkflPortfolio portfolio = loadPortfolio(workflowPortfolioId, appContext, dbc);
        SecPkiSessionRegistry.getInstance().getPortfolioService().savePortfolio(portfolio);
      }
    } catch (StatusException e) {
      // 4037: uploaded documents are missing
      if (e.getStatus() == 4037) {
        Logger.logError("The workflow cannot be created/started since uploaded documents have disappeared");
        final String errorMsg = getTranslatedText("80000799");
        throw new StatusException(errorMsg, e);
      } else {
        throw e;
      }
    }

    // The response is built from the portfolio as stored after all the saving above, not from the
    // request values.
    resultMap = buildWorkflowResponse(workflowPortfolioId, appContext, dbc);
  }

  @Override
  protected WorkflPortfolio buildPortfolio(final Long workflowTemplateId, final Long presetId, final AppContext appContext, final Connection dbc) throws ErrorCodeException, StatusException, SQLException {
    final WorkflPortfolio portfolio = new WorkflPortfolio();
    // The organisation's workflow configuration supplies the defaults for signerAreOrdered and
    // pdfOnly when the request leaves them out.
    final WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), appContext, dbc);

    // workflow name can be provided via portfolioname, workflowname or shortname; the result has to be in the field portfolioname
    portfolio.setPortfolioName(getParameter("portfolioname", "workflowname", "shortname"));
    final String startedByName = getParameter("portfoliostartername", "startedbyname");
    if (StringUtils.hasText(startedByName)) {
      portfolio.setStartedByName(startedByName);
    }

    // A template-based portfolio takes its context from the template. An email group is only read
    // for a portfolio without a template.
    if (workflowTemplateId != null) {
      // the context of the template, which may have none
      final Long workflowContextId = loadWorkflowTemplate(workflowTemplateId, appContext, dbc).getWorkflowContextId();
      final WorkflowContext workflowContext = workflowContextId == null ? null : loadWorkflowContextById(workflowContextId, appContext, dbc);
      // A template whose context ID points to no context is refused with 400. A template with no
      // context ID is accepted and stores a null context.
      if (workflowContextId != null && workflowContext == null) {
        throw new ErrorCodeException("Could not find a context with ID '" + workflowContextId + "'.", 400);
      }
      portfolio.setWorkflowTemplateId(workflowTemplateId);
      portfolio.setWorkflowContextId(workflowContextId);
    } else {
      final String emailgroupid = getParameter("emailgroup", "emailgroupid");
      final String emailgroupname = getParameter(new String[]{"emailgroupname"});
      Long emailGroupId = null;
      // An email group ID takes precedence over a name. The ID lookup's result is discarded, so an
      // ID that lookup accepts is stored as given. A name that finds no group in the session
      // organisation gives 400.
      if (emailgroupid != null) {
        emailGroupId = parseLong(emailgroupid);
        final EMailGroupService emailGroups = BusinessLogicRegistry.getInstance(EMailGroupService.class);
        // the result is not used; the lookup validates the given email group ID
        emailGroups.getEMailGroup(emailGroupId, getSessionOrgId(), dbc);
      } else if (StringUtils.hasText(emailgroupname)) {
        final EMailGroup emailGroup = BusinessLogicRegistry.getInstance(EMailGroupService.class).findEMailGroup(emailgroupname, getSessionOrgId(), dbc);
        if (emailGroup == null) {
          throw new ErrorCodeException("Could not find an email group with name '" + emailgroupname + "'.", 400);
        } else {
          emailGroupId = emailGroup.getId();
        }
      }
      if (emailGroupId != null) {
        portfolio.setEMailGroupId(emailGroupId);
      }
    }

    // A preset must exist in the session organisation. Its ID, direct-signature flag and name are
    // copied onto the portfolio, and an unknown preset ID gives 400.
    if (presetId != null) {
      final WorkflowPreset preset = loadPreset(presetId, appContext, dbc);
      if (preset == null) {
        throw new ErrorCodeException("Could not find a preset with ID '" + presetId + "'.", 400);
      }
      portfolio.setPresetId(preset.getId());
      portfolio.setDirectSignature(preset.getDirectSignature());
      portfolio.setPresetName(preset.getPresetName());
    }

    // Only a parameter that is absent falls back to the configuration. Boolean.valueOf is true
    // only for "true" in any case, so isordered=yes gives false rather than the configured value.
    final String signerAreOrdered = getParameter("isordered", "signerareordered");
    if (signerAreOrdered == null) {
      portfolio.setSignerAreOrdered(workflowConf.isSignerAreOrdered());
    } else {
      portfolio.setSignerAreOrdered(Boolean.valueOf(signerAreOrdered));
    }

    final String pdfOnly = getParameter(new String[]{"pdfonly"});
    if (pdfOnly == null) {
      portfolio.setPdfOnly(workflowConf.isPdfOnly());
    } else {
      portfolio.setPdfOnly(Boolean.valueOf(pdfOnly));
    }

    final String description = getParameter(new String[]{"description"});
    if (StringUtils.hasText(description)) {
      portfolio.setDescription(description);
    }

    final String note = getParameter(new String[]{"note"});
    if (StringUtils.hasText(note)) {
      portfolio.setNote(note);
    }
    // Boolean.valueOf of a missing parameter is false, so the note and the department are only
    // editable when the request sends true explicitly.
    portfolio.setNoteEditable(Boolean.valueOf(getParameter(new String[]{"noteedit"})));

    final String department = getParameter(new String[]{"department"});
    if (StringUtils.hasText(department)) {
      portfolio.setDepartment(department);
    }
    portfolio.setDepartmentEditable(Boolean.valueOf(getParameter(new String[]{"departmentedit"})));

    final WorkflowConf effectiveConfig = loadWorkflowConf(getSessionOrgId(), appContext, dbc);

    // When useworkflowsetting__seal is false, both seal flags are discarded before the checks. For
    // example, sealdocsatend=true together with useworkflowsetting__seal=false sets nothing and
    // raises no permission error, so the configuration decides.
    Boolean useWorkflowConfig_seal = getBoolParameter(new String[]{"useworkflowsetting__seal"});
    Boolean sealdocsatend = getBoolParameter(new String[]{"sealdocsatend"});
    if (Boolean.FALSE.equals(useWorkflowConfig_seal)) {
      sealdocsatend = null;
    }

    // A flag is only applied when the parameter is set and survives the step above. API sessions
    // and interactive starters are checked against different override keys, and a refused override
    // gives error 489.
    if (isParameterSet("sealdocsatend")) {
      if (sealdocsatend != null) {
        if (accessChecker.isApiSession()) {
          if (!effectiveConfig.isOverrideAllowed("signature_portal_api_overrides_seal_config")) {
            throw new ErrorCodeException("Cannot set value 'sealdocsatend' in API session. This must be allowed in the workflow config.", 489);
          }
        } else {
          if (!effectiveConfig.isOverrideAllowed("workflow_starter_overrides_seal_config")) {
            throw new ErrorCodeException("Cannot set value 'sealdocsatend' by workflow starter. This must be allowed in the workflow config.", 489);
          }
        }
        portfolio.setSealDocsAtEnd(sealdocsatend);
      }
    }

    // The same useworkflowsetting__seal switch governs the protocol seal, with the same override
    // keys as the document seal.
    Boolean sealprotclatend = getBoolParameter(new String[]{"sealprotclatend"});
    if (Boolean.FALSE.equals(useWorkflowConfig_seal)) {
      sealprotclatend = null;
    }
    if (isParameterSet("sealprotclatend")) {
      if (sealprotclatend != null) {
        if (accessChecker.isApiSession()) {
          if (!effectiveConfig.isOverrideAllowed("signature_portal_api_overrides_seal_config")) {
            throw new ErrorCodeException("Cannot set value 'sealprotclatend' in API session. This must be allowed in the workflow config.", 489);
          }
        } else {
          if (!effectiveConfig.isOverrideAllowed("workflow_starter_overrides_seal_config")) {
            throw new ErrorCodeException("Cannot set value 'sealprotclatend' by workflow starter. This must be allowed in the workflow config.", 489);
          }
        }
        portfolio.setSealProtocolAtEnd(sealprotclatend);
      }
    }

    // The starter-mail flag follows the seal pattern but has its own switch and its own override
    // keys.
    Boolean useWorkflowConfig_wflstarter = getBoolParameter(new String[]{"useworkflowsetting__wflstarter"});
    Boolean informwlfstrtatend = getBoolParameter(new String[]{"informwlfstrtatend"});
    if (Boolean.FALSE.equals(useWorkflowConfig_wflstarter)) {
      informwlfstrtatend = null;
    }
    if (isParameterSet("informwlfstrtatend")) {
      if (informwlfstrtatend != null) {
        if (accessChecker.isApiSession()) {
          if (!effectiveConfig.isOverrideAllowed("signature_portal_api_overrides_wrflstarter_mail_config")) {
            throw new ErrorCodeException("Cannot set value 'informwlfstrtatend' in API session. This must be allowed in the workflow config.", 489);
          }
        } else {
          if (!effectiveConfig.isOverrideAllowed("workflow_starter_overrides_wrflstarter_mail_config")) {
            throw new ErrorCodeException("Cannot set value 'informwlfstrtatend' by workflow starter. This must be allowed in the workflow config.", 489);
          }
        }
        portfolio.setInformStarterAtEnd(informwlfstrtatend);
      }
    }

    final String sigposbysigner = getParameter(new String[]{"sigposbysigner"});
    // A missing sigposbysigner parses as false, so positioning by the signer is switched off
    // unless requested.
    portfolio.setSigPosBySigner(Boolean.valueOf(Boolean.parseBoolean(sigposbysigner)));

    // Blank counts are skipped, and other values must parse as int. For example, 3 is stored,
    // while 3.5 or abc fails through createParseError naming the parameter. The minimum and
    // maximum are parsed independently of each other.
    final String minimumNumberOfDocs = getParameter(new String[]{"minnumofdocs"});
    if (!StringUtils.isBlank(minimumNumberOfDocs)) {
      try {
        portfolio.setMinNumOfDocs(Integer.valueOf(minimumNumberOfDocs));
      } catch (Exception e) {
        throw createParseError("minnumofdocs", e);
      }
    }

    final String maximumNumberOfDocs = getParameter(new String[]{"maxnumofdocs"});
    if (!StringUtils.isBlank(maximumNumberOfDocs)) {
      try {
        portfolio.setMaxNumOfDocs(Integer.valueOf(maximumNumberOfDocs));
      } catch (Exception e) {
        throw createParseError("maxnumofdocs", e);
      }
    }

    return portfolio;
  }

  /**
   * Refusals are checked in order, each with 403: the portfolio is missing, its status is not 1,
   * or the session user neither started it nor may resubmit it. Only then are the owner IDs read.
   * The portfolio named by oldpid must also load before the new one is linked as a resubmission
   * and its forms are saved.
   */
  private final void resubmitPortfolio(final Long workflowPortfolioId, @NotNull final AppContext appContext, @NotNull final Connection dbc) throws SQLException, ErrorCodeException, StatusException {
    final WorkflPortfolio resubmission = loadPortfolio(workflowPortfolioId, appContext, dbc);
    if (resubmission == null) {
      throw new ErrorCodeException("The portfolio with ID " + workflowPortfolioId + " doesn't exist.", 403);
    }

    if (resubmission.getStatusId().intValue() != 1) {
      throw new ErrorCodeException("The portfolio with ID '" + workflowPortfolioId + "' is not in the correct state: only workflows created from refused portfolios can be used for resubmission.", 403);
    }

    if (!resubmission.isStartedBy(getSessionUserId()) && !canResubmit(resubmission, getSessionUserId(), appContext, dbc)) {
      throw new ErrorCodeException("You don't have permission to use portfolio with ID '" + workflowPortfolioId + "' for resubmission.", 403);
    }

    final Long orgId = getDefaultOrgId(appContext, dbc);
    final Long userId = getDefaultUserId(appContext, dbc);

    final String oldPid = getParameter(new String[]{"oldpid"});
    final WorkflPortfolio oldPortfolio = oldPid != null ? loadPortfolio(Long.valueOf(oldPid), appContext, dbc) : null;
    if (oldPortfolio == null) {
      throw new ErrorCodeException("No portfolio with ID '" + oldPid + "' found. Resubmission failed.", 403);
    }

    linkPortfolio(workflowPortfolioId, orgId, userId, true, appContext, dbc);

    saveForms(workflowPortfolioId, MapValues.getMapList(getParameters(), "forms"), null, appContext, dbc);
  }

  /**
   * Resolves the first path parameter to an active template. A numeric value is loaded as an ID,
   * and any other value is looked up as a name among the session organisation's active templates.
   * When several share that name, the first in the returned list is used. Null means no template
   * applies.
   */
  @Override
  protected WorkflowTemplate findWorkflowTemplate(final AppContext appContext, final Connection dbc) throws SQLException, ErrorCodeException {
    final String firstParam = getParam(0);
    if (firstParam == null) {
      return null;
    }
    if ("Start".equalsIgnoreCase(firstParam)) {
      return null;
    }
    // a numeric first parameter is the workflow ID, otherwise it is the short name
    if (StringUtils.isNumeric(firstParam)) {
      final WorkflowTemplate workflowTemplate = loadWorkflowTemplate(Long.valueOf(firstParam), appContext, dbc);
      Logger.logVerbose("Found workflow with shortname '" + workflowTemplate.getShortName() + "' and ID '" + workflowTemplate.getId() + "'.");
      return workflowTemplate;
    } else {
      final WorkflowTemplateDao workflowTemplateDao = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
      final List<WorkflowTemplate> templateList = workflowTemplateDao.findByNameAndActive(firstParam, Boolean.TRUE, getSessionOrgId(), dbc);

      if (!templateList.isEmpty()) {
        final WorkflowTemplate workflowTemplate = templateList.get(0);
        Logger.logVerbose("Found workflow with shortname '" + workflowTemplate.getShortName() + "' and ID '" + workflowTemplate.getId() + "'.");
        return workflowTemplate;
      }
    }
    return null;
  }

  /**
   * Reads the workflow ID from parameter 1 and the signature annotation ID from parameter 3. The
   * annotation must load and must not be explicitly disabled.
   */
  private final Map<String, Object> updateAnnotationOptions(final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    final Long wflPortfolioId = getParamLong(1);
    final Long sigAnnotId = getParamLong(3);
    Objects.requireNonNull(wflPortfolioId, "Workflow template ID must not be null.");
    Objects.requireNonNull(sigAnnotId, "Signature Annotation ID must not be null.");

    final SigAnnotation sigAnnotation = SecPkiSessionRegistry.getInstance().getSigAnnotationService().loadAnnotation(sigAnnotId, getSessionOrgId());
    if (sigAnnotation == null || Boolean.FALSE.equals(sigAnnotation.isEnabled())) {
      throw new StatusException("Cannot set annotation options for signature annotation ID '" + sigAnnotId + "': not allowed.");
    }

    // The user must hold the named right and a read role on the workflow template. Because a
    // denial comes back as false, it surfaces here as a StatusException rather than as a 403
    // error.
    if (!checkUserPermission(
        wflPortfolioId,
        "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow",
        false, true, false, appContext, dbc
    )) {
      throw new StatusException("User doesn't have the permission to set annotation options for signature annotation ID '" + sigAnnotId + "'.");
    } else {
      final WfPfAnnotOptionsDao wfPfAnnotOptionsDao = new WfPfAnnotOptionsDao(appContext, getAuthContext());
      // Without showname nothing is written and the current resultMap is returned. Once showname
      // is present, a missing showdate or showreason is stored as false.
      if (getParameter(new String[]{"showname"}) == null) {
        Logger.logVerbose("Given workflow-wide annotation settings are null.");
        Logger.logVerbose("No update will be performed.");
        return resultMap;
      }
      final boolean showName = Boolean.parseBoolean(getParameter(new String[]{"showname"}));
      final boolean showDate = Boolean.parseBoolean(getParameter(new String[]{"showdate"}));
      final boolean showReason = Boolean.parseBoolean(getParameter(new String[]{"showreason"}));
      final String reason = getParameter(new String[]{"reason"});

      final WfPfAnnotOptions wfPfAnnotOptions = new WfPfAnnotOptions();
      wfPfAnnotOptions.setSigAnnotationId(sigAnnotId);
      wfPfAnnotOptions.setShowName(Boolean.valueOf(showName));
      wfPfAnnotOptions.setShowDate(Boolean.valueOf(showDate));
      wfPfAnnotOptions.setShowReason(Boolean.valueOf(showReason));
      wfPfAnnotOptions.setReason(reason);
      try {
        // The nulls leave the other scopes unset, so the options are attached to this workflow for
        // this annotation only. A BoException becomes an internal error.
        wfPfAnnotOptionsDao.attachOption(wfPfAnnotOptions, null, null, wflPortfolioId, dbc);
      } catch (BoException e) {
        throw createInternalError("Cannot update annotation options for workflow template ID '" + wflPortfolioId + "' and action ID '" + sigAnnotId + "'.", e);
      }
      return resultMap;
    }
  }

  /**
   * Updates are refused, and all writes go through handleCreate.
   */
  @Override
  protected void handleUpdate(final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    throw methodNotAllowedError();
  }

  /**
   * Returns every annotation option stored for the workflow under annotationOptions. When there
   * are none, the result is an empty map rather than an empty list, so a client sees no
   * annotationOptions key at all.
   */
  private final Map<String, Object> getAnnotationOptionsList(final Long wfPortfolioId, final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    Objects.requireNonNull(wfPortfolioId, "Workflow template ID must not be null.");

    requireRestPermission(
        "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
        appContext, dbc
    );
    final WfPfAnnotOptionsDao wfPfAnnotOptionsDao = new WfPfAnnotOptionsDao(appContext, getAuthContext());
    final List<WfPfAnnotOptions> workflowAnnotationOptions = wfPfAnnotOptionsDao.findOptions(
        (Long) null,
        wfPortfolioId,
        (Long) null,
        dbc
    );
    if (workflowAnnotationOptions.isEmpty()) {
      return new HashMap<>();
    }
    final Map<String, Object> result = new HashMap<>();
    result.put("annotationOptions", workflowAnnotationOptions);

    return result;
  }

  /**
   * The annotation's own settings are used only when the workflow has no options at all. If
   * options exist, exactly one must match the annotation ID. For example, with options stored for
   * annotations 5 and 7, a request for 9 finds 0 and gives 404, and two entries for 5 also give
   * 404.
   */
  private final Map<String, Object> getAnnotationOptions(final Long wfPortfolioId, final Long sigAnnotId, final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    Objects.requireNonNull(wfPortfolioId, "Workflow template ID must not be null.");
    Objects.requireNonNull(sigAnnotId, "Action ID must not be null.");

    requireRestPermission(
        "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
        appContext, dbc
    );
    final WfPfAnnotOptionsDao wfPfAnnotOptionsDao = new WfPfAnnotOptionsDao(appContext, getAuthContext());
    final List<WfPfAnnotOptions> workflowAnnotationOptions = wfPfAnnotOptionsDao.findOptions(
        (Long) null,
        wfPortfolioId,
        (Long) null,
        dbc
    );

    final Map<String, Object> result = new HashMap<>();
    if (workflowAnnotationOptions.isEmpty()) {
      // no workflow-specific options: use the settings of the signature annotation
      final SigAnnotation sigAnnotation = SecPkiSessionRegistry.getInstance().getSigAnnotationService().loadAnnotation(sigAnnotId, getSessionOrgId());
      if (sigAnnotation == null) {
        throw new ErrorCodeException("Cannot find signature annotation with ID '" + sigAnnotId + "'.", 404);
      }
      result.put("showname", sigAnnotation.isShowName());
      result.put("showdate", sigAnnotation.isShowDate());
      result.put("showreason", sigAnnotation.isShowReason());
      result.put("reason", sigAnnotation.getReason());
    } else {
      final List<WfPfAnnotOptions> filteredOptions = workflowAnnotationOptions.stream()
          .filter(options -> options.getSigAnnotationId().equals(sigAnnotId))
          .collect(Collectors.toList());
      if (filteredOptions.size() != 1) {
        throw new ErrorCodeException("Expected to find one entry of annotation options for workflow template ID '" + wfPortfolioId + "' and action ID '" + sigAnnotId + "', but found " + filteredOptions.size() + ".", 404);
      }
      result.put("showname", filteredOptions.get(0).isShowName());
      result.put("showdate", filteredOptions.get(0).isShowDate());
      result.put("showreason", filteredOptions.get(0).isShowReason());
      result.put("reason", filteredOptions.get(0).getReason());
    }

    return result;
  }

  /**
   * Gives the full, non-brief template map after the details right is checked, so documents,
   * members, closures and steps are included.
   */
  private final Map<String, Object> getWorkflowDetails(final Long workflowTemplateId, final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    requireRestPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowDetails", appContext, dbc);
    final WorkflowTemplate workflowTemplate = loadWorkflowTemplate(workflowTemplateId, appContext, dbc);

    return buildTemplateMap(workflowTemplate, false, appContext, dbc);
  }

  /**
   * A portfoliostatus parameter switches to the filtered list, which needs its own right.
   * Otherwise every non-deleted template of the session organisation is listed as a brief map,
   * keyed by its ID as a string, in no guaranteed order.
   */
  private final Map<String, Object> getWorkflowList(final AppContext appContext, final Connection dbc) throws ErrorCodeException, SQLException, StatusException {
    if (hasAnyParam(new String[]{"portfoliostatus"})) {
      requireRestPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList", appContext, dbc);
      return getUnstartedWorkflowList(Integer.parseInt(getParameter(new String[]{"portfoliostatus"})), getSessionOrgId(), appContext, dbc);
    }
    requireRestPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowList", appContext, dbc);
    // build pattern to get all workflow template
    final WorkflowTemplate workPattern = new WorkflowTemplate();
    workPattern.setDeleted(Boolean.FALSE); // query only for non deleted elements
    workPattern.setOrgId(getSessionOrgId());

    //load matched entity of DB
    final WorkflowTemplateDao workflowTemplateDao = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
    final List<WorkflowTemplate> stepList = workflowTemplateDao.findByExample(workPattern, dbc);
    final Map<String, Object> resultMap = new HashMap<>();
    for (final WorkflowTemplate workflowTemplate : stepList) {
      resultMap.put(workflowTemplate.getId().toString(), buildTemplateMap(workflowTemplate, true, appContext, dbc));
    }
    return resultMap;
  }

  /**
   * Builds a nested query pattern. It selects the organisation's non-deleted templates whose ID
   * appears among portfolios that have the given status and organisation and also match the inner
   * pattern. Each brief template map is then tagged with that status, which requires the map
   * returned by buildTemplateMap to be mutable.
   */
  private final Map<String, Object> getUnstartedWorkflowList(final int portfolioStatus, final Long orgId, final AppContext appContext, final Connection dbc) throws ErrorCodeException, SQLException, StatusException {
    final Integer _workflpfstatusid = portfolioStatus;
    // Build pattern to query portfolios
    final WorkflPortfolio createdWorkflowPattern = new WorkflPortfolio();
    createdWorkflowPattern.setWorkflowContextId(Long.valueOf(1L));

    // Build pattern to query statuses
    final WorkflPortfolio spWorkflowStatusPattern = new WorkflPortfolio();
    spWorkflowStatusPattern.setStatusId(_workflpfstatusid);
    spWorkflowStatusPattern.setOrgId(orgId);
    spWorkflowStatusPattern.setSelectListPattern(createdWorkflowPattern);
    spWorkflowStatusPattern.setEntityName("WorkflPortfolio");

    // Set status in step pattern
    final WorkflowTemplate workPattern = new WorkflowTemplate();
    workPattern.setDeleted(Boolean.FALSE); // query only for non deleted elements
    workPattern.setOrgId(orgId);
    try {
      // 12 is the IN condition
      workPattern.addCondition("workflowTemplateId", 12, spWorkflowStatusPattern);
    } catch (final BoException e) {
      throw new ErrorCodeException("Cannot set QBEPattern.IN in workflow pattern: " + e.getMessage(), e);
    }

    final WorkflowTemplateDao workflowTemplateDao = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
    final List<WorkflowTemplate> stepList = workflowTemplateDao.findByExample(workPattern, dbc);
    final Map<String, Object> resultMap = new HashMap<>();
    for (final WorkflowTemplate step : stepList) {
      final Map<String, Object> returnMap = buildTemplateMap(step, true, appContext, dbc);
      returnMap.put("workflpfstatusid", _workflpfstatusid);
      resultMap.put(step.getId().toString(), returnMap);
    }
    return resultMap;
  }

  /**
   * Stores the forms sent with a new portfolio (those without a formid) for the organisation, as the
   * template resource stores template forms, and puts the new formid into each form map.
   */
  private final void saveForms(final Long workflowPortfolioId, final List<Map<String, Object>> forms, final Map<String, Object> params, final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    // A null or empty list returns before a template resource is created, so plain creations
    // without forms do no extra work.
    if (forms == null || forms.isEmpty()) {
      return;
    }
    // Both callers pass null for params, so the template resource stores the forms without extra
    // parameters.
    templateResource().saveForms(forms, params, appContext, dbc);
    Logger.logVerbose("Saved " + forms.size() + " forms for workflow portfolio with ID '" + workflowPortfolioId + "'.");
  }

  /**
   * The answer to a created workflow: the stored portfolio with its ID.
   */
  private final Map<String, Object> buildWorkflowResponse(final Long workflowPortfolioId, final AppContext appContext, final Connection dbc) throws ErrorCodeException {
    // The portfolio's ID is put under both id and portfolioid after the data map is built, so both
    // keys hold the same value.
    final Map<String, Object> response = RestRequestHandler.toDataMap(loadPortfolio(workflowPortfolioId, appContext, dbc));
    response.put("id", workflowPortfolioId);
    response.put("portfolioid", workflowPortfolioId);
    return response;
  }

  /**
   * The preset with the given ID in the session organisation, or null when there is none.
   */
  private final WorkflowPreset loadPreset(final Long presetId, final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    // Only the preset ID and the session organisation reach the service, and appContext and dbc
    // are not used.
    return SecPkiSessionRegistry.getInstance().getPresetService().getWorkflowPresetById(presetId, getSessionOrgId());
  }

  /**
   * A user other than the starter may resubmit a portfolio that he manages or observes.
   */
  private final boolean canResubmit(final WorkflPortfolio portfolio, final Long userId, final AppContext appContext, final Connection dbc) throws SQLException {
    // A null user ID gives false without a query, so only a known user can be checked as a manager
    // or observer.
    return userId != null && isPortfolioManagerOrObserver(portfolio, userId, appContext, dbc);
  }

  /**
   * Whether the session has the right and the user the role on the template: its creator, with
   * writeAuth one of its editors, with readAuth one of its users, with adminAuth an editor of the
   * default template. A missing right or role gives false.
   */
  private final boolean checkUserPermission(final Long workflowTemplateId, final String right, final boolean writeAuth, final boolean readAuth, final boolean adminAuth, final AppContext appContext, final Connection dbc) throws SQLException, ErrorCodeException {
    // The right is checked before the template role. Only error code 403 from either check is
    // turned into false, and every other code is rethrown to the caller.
    try {
      checkAccess(right, appContext, dbc);
      WorkflowTemplateRestResource.checkTemplateRole(loadWorkflowTemplate(workflowTemplateId, appContext, dbc), workflowTemplateId, getSessionUserId(), writeAuth, readAuth, adminAuth, appContext, dbc);
      return true;
    } catch (ErrorCodeException e) {
      if (e.getErrorCode() == 403) {
        return false;
      }
      throw e;
    }
  }

  /**
   * The template as a map, as the template resource gives it: brief, or with its documents,
   * members, closures and steps.
   */
  private final Map<String, Object> buildTemplateMap(final WorkflowTemplate workflowTemplate, final boolean brief, final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    // The brief flag is passed through unchanged, and the template resource decides which parts of
    // the template the map contains.
    return templateResource().templateToMap(workflowTemplate, brief, appContext, dbc);
  }

  /**
   * The template resource bound to this request and session.
   */
  private final WorkflowTemplateRestResource templateResource() {
    // A new resource is created and initialised on every call, with this handler's connection,
    // request, path, origin and session. saveForms and buildTemplateMap therefore each work on
    // their own instance.
    final WorkflowTemplateRestResource resource = new WorkflowTemplateRestResource();
    resource.init(getConnection(), request, requestPath, originId, serverSession);
    return resource;
  }

}
