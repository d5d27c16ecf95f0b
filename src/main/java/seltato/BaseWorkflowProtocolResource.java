package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserId;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Base for the workflow REST resources. Its access checks deny by throwing ErrorCodeException with
 * code 403, so callers of the require and has methods need not test a result.
 */
public abstract class BaseWorkflowProtocolResource extends DocumentUpdater
{
   /**
    * The kind of a workflow request, as the workflow resources read it: the number of its path
    * parameters (0 the list, 1 one object by its id, 2 or more a named object such as
    * Portfolio/&lt;id&gt;). The format of the answer stays that of the request, see {@link #isHtml()}.
    */
   @Override
   public int getRequestType()
   {
      return getParamCount();
   }

   @Override
   public boolean isHtml()
   {
      return super.getRequestType() == 0;
   }

   @Override
   public boolean isXml()
   {
      return super.getRequestType() == 2;
   }

   @Override
   public boolean isJson()
   {
      return super.getRequestType() == 1;
   }

   @Override
   public boolean isPlainText()
   {
      return super.getRequestType() == 5;
   }

   @Override
   public boolean isGzipped()
   {
      return super.getRequestType() == 6;
   }

   @Override
   public boolean isSerialized()
   {
      return super.getRequestType() == 7;
   }

   @Override
   public boolean isSoap()
   {
      return super.getRequestType() == 4;
   }

   @Override
   protected boolean isPortalLicensed()
   {
      final AppContext appContext = AppContext.getCurrentContext();
      final LicenceConfig licence = appContext.getLicenceConfig();

      // The portal licence option is checked before the inherited check. Without it the request is
      // refused and an error is logged, whatever the parent would decide.
      if (!licence.isPortalEnabled())
      {
         Logger.logError("No user is allowed to access the Keystone ID Server Signature Portal. Licence option is missing. Inform the administrator.");
         return false;
      }

      return super.isPortalLicensed();
   }

   /**
    * Overridable hook called before a denial is thrown. This version passes only the right name to
    * the audit logger; the context and connection are not used here.
    */
   protected void recordAccessDenied(String accessRight, AppContext appContext, Connection connection) throws ErrorCodeException
   {
      SecPkiSessionRegistry.getInstance().getAuditLogger().logDenied(accessRight);
   }

   protected void requireAccessUnlessListed(String accessRight, List<String> noCheckItems, AppContext appContext, Connection connection) throws ErrorCodeException
   {
      // A null list means no exemptions, so every right is checked. A listed right skips both the
      // check and the audit entry.
      if (noCheckItems != null && noCheckItems.contains(accessRight))
         return;

      if (!accessChecker.verifyCredentials(accessRight, appContext, connection))
      {
         // The denial is audited before the exception, so the audit entry is written even though
         // the request ends with 403.
         recordAccessDenied(accessRight, appContext, connection);
         // The package prefixes are stripped only for the message text; the check above always
         // uses the full right name.
         final String accessRightShortName = StringUtils.stripPrefix(accessRight, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."});
         throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' has not the data access right '" + accessRightShortName + "'", 403);
      }
   }

   protected void requireAnyDataAccess(String[] accessRightList, AppContext appContext, Connection connection) throws ErrorCodeException
   {
      // The error below says the user holds none of the rights, so this check passes when any one
      // of them is granted.
      if (!accessChecker.authenticate(accessRightList, appContext, connection))
      {
         // Collected into a set, so duplicate names appear once in the message and their order is
         // not kept.
         final Set<String> dataAccessRights = Arrays.stream(accessRightList).map(right -> StringUtils.stripPrefix(right, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."})).collect(Collectors.toSet());
         throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' has none of the data access rights " + dataAccessRights, 403);
      }
   }

   /**
    * Check the data access right or, when allowed, whether the entity is one of the
    * templates available to the session user.
    *
    * @param entityId          The Id of the entity to check
    * @param dataAccessRight   the simple data access right
    * @param allowUserTemplate When true, the user's own templates and the admin templates of the user are checked.
    * @param allowWflTemplate  When true, the user's own templates and the preset templates of the user are checked.
    * @param readOnly          When true, the data access right alone does not grant access.
    * @param appContext        The application context.
    * @param connection        The database connection passed
    * @return true when access is granted.
    * @throws ErrorCodeException when access is denied or an error occurs. The exception is
    *                            processed as response code.
    */
   protected boolean hasDataAccess(Long entityId, String dataAccessRight, boolean allowUserTemplate, boolean allowWflTemplate,
                                   boolean readOnly, AppContext appContext, Connection connection) throws ErrorCodeException
   {
      // check the data access rights
      if (accessChecker.verifyCredentials(dataAccessRight, appContext, connection) && !readOnly)
      {
         // Never returns false: every path that does not grant access ends in a 403 exception.
         // With readOnly true the credential result is ignored and only template membership can
         // grant access.
         return true;
      } else
      {
         final Long userId = getSessionUserId();
         List<WorkflowTemplate> userTemplates = null;
         // test the user templates
         try
         {
            // Loaded whatever the flags are. A SQL failure is only logged and leaves the list
            // null, which then counts as no match instead of an error.
            userTemplates = getUserCreatedTemplates(userId, appContext, connection);
         } catch (SQLException e)
         {
            Logger.logException(e);
         }
         // A template the user created grants access under either flag, so it is tested in both
         // branches.
         if (allowWflTemplate)
         {
            if (userTemplates != null)
            {
               final Set<Long> templateIds = userTemplates.stream().map(WorkflowTemplate::getId).collect(Collectors.toSet());
               if (templateIds.contains(entityId))
                  return true;
            }
            List<WorkflowTemplate> presetTemplates = null;
            try
            {
               // Failures here are logged and treated as "not a preset template". Access can then
               // still come from the admin templates or end in 403.
               presetTemplates = getPresetTemplates(userId, appContext, connection);
            } catch (ErrorCodeException | SQLException | StatusException e)
            {
               Logger.logException(e);
            }
            if (presetTemplates != null)
            {
               final Set<Long> templateIds = presetTemplates.stream().map(WorkflowTemplate::getId).collect(Collectors.toSet());
               if (templateIds.contains(entityId))
                  return true;
            }
         }
         if (allowUserTemplate)
         {
            if (userTemplates != null)
            {
               final Set<Long> templateIds = userTemplates.stream().map(WorkflowTemplate::getId).collect(Collectors.toSet());
               if (templateIds.contains(entityId))
                  return true;
            }
            List<WorkflowTemplate> templates = null;
            try
            {
               // Admin templates available to the user. Lookup failures are swallowed the same way
               // as above.
               templates = getTemplatesForUser(userId, appContext, connection);
            } catch (ErrorCodeException | SQLException | StatusException e)
            {
               Logger.logException(e);
            }
            if (templates != null)
            {
               final Set<Long> templateIds = templates.stream().map(WorkflowTemplate::getId).collect(Collectors.toSet());
               if (templateIds.contains(entityId))
                  return true;
            }
         }

         // Reached when the right was missing or readOnly was set and no allowed template list
         // holds the entity. The message names the right even when readOnly caused the denial.
         final String accessRight = StringUtils.stripPrefix(dataAccessRight, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."});
         String errStr = "User '" + accessChecker.getUserName() + "' has not the data access right '" + accessRight + "'";
         throw new ErrorCodeException(errStr, 403);
      }
   }

   /**
    * Check the workflow portfolio access rights for a user.
    *
    * @param portfolio     The workflow portfolio.
    * @param userId        The session id of the user which had passed the authentication.
    * @param accessRight   The name of the access right to check.
    * @param readOnly      When true, the check of access rights is bypassed.
    * @param writePurposes When true, no error is thrown when the portfolio is archived and it will not modified.
    * @param appContext    The application context.
    * @param connection    The database connection passed
    * @return When true, the portfolio can be viewed.
    * @throws ErrorCodeException when an error occurs. The exception is
    *                            processed as response code.
    */
   protected boolean hasPortfolioAccess(WorkflPortfolio portfolio, Long userId, String accessRight,
                                        boolean readOnly, boolean writePurposes, AppContext appContext, Connection connection) throws ErrorCodeException
   {
      // Rules for readOnly and writePurposes live in the portfolio access service; this method
      // only forwards the call.
      return SecPkiSessionRegistry.getInstance().getPortfolioAccessService().hasPortfolioAccess(portfolio, userId, accessRight, readOnly, writePurposes);
   }

   /**
    * Same as {@link #hasPortfolioAccess(WorkflPortfolio, Long, String, boolean, boolean, AppContext, Connection)}
    * for the portfolio step with the given ID; a denied access ends in an error with status 403.
    */
   protected boolean checkStepAccess(WorkflPortfolio portfolio, Long stepId, String accessRight,
                                     boolean readOnly, boolean writePurposes, AppContext appContext, Connection connection) throws ErrorCodeException
   {
      return hasPortfolioAccess(portfolio, stepId, accessRight, readOnly, writePurposes, appContext, connection);
   }

   /**
    * Check the workflow portfolio access rights for a user.
    *
    * @param portfolio     The workflow portfolio.
    * @param userId        The session id of the user which had passed the authentication.
    * @param accessRight   The name of the access right to check.
    * @param readOnly      When true, the check of access rights is bypassed.
    * @param writePurposes When true, no error is thrown when the portfolio is archived and it will not modified.
    * @param noCheckItems  The access rights for which no check is done.
    * @param appContext    The application context.
    * @param connection    The database connection passed
    * @return When true, the portfolio can be viewed.
    * @throws ErrorCodeException when an error occurs. The exception is
    *                            processed as response code.
    */
   protected boolean hasPortfolioAccessOrListed(WorkflPortfolio portfolio, Long userId, String accessRight,
                                                boolean readOnly, boolean writePurposes, List<String> noCheckItems,
                                                AppContext appContext, Connection connection) throws ErrorCodeException
   {
      //check if it was listed in 'noCheckItems'
      if (noCheckItems != null && noCheckItems.contains(accessRight))
         return true;

      return hasPortfolioAccess(portfolio, userId, accessRight, readOnly, writePurposes, appContext, connection);
   }

   /**
    * Check the access right against the given workflow roles.
    *
    * @param accessRight      The name of the access right to check.
    * @param roles            the roles to check
    * @param appContext       the application context
    * @return true when the access right is granted
    */
   protected boolean checkAccessRights(String accessRight, List<WorkflowRole> roles, AppContext appContext) throws ErrorCodeException, SQLException, StatusException
   {
      return SecPkiSessionRegistry.getInstance().getPortfolioAccessService().checkAccessRights(accessRight, roles);
   }

   /** Rejects the request with 403 unless {@link #checkAccessRights(String, List, AppContext)} grants the right. */
   protected void requireAccessRights(String accessRight, List<WorkflowRole> roles, AppContext appContext) throws ErrorCodeException, SQLException, StatusException
   {
      if (!checkAccessRights(accessRight, roles, appContext))
         throw accessDeniedException();
   }

   /** Same as {@link #checkAccessRights(String, List, AppContext)}. */
   protected boolean recordAccessDenied(String accessRight, List<WorkflowRole> roles, AppContext appContext) throws ErrorCodeException, SQLException, StatusException
   {
      return checkAccessRights(accessRight, roles, appContext);
   }

   /**
    * Get the IDs of visible (and thus permitted) workflow documents. Throw an
    * exception when a fatal access error occurs or none of the documents is visible.
    *
    * @param portfolio       The workflow portfolio.
    * @param stepId          The ID of the portfolio step.
    * @param documentIds     The ID of document to check.
    * @param accessRight   The name of the access right to check.
    * @param readOnly        When true, the check of access rights is bypassed.
    * @param writePurposes   When true, no error is thrown when the portfolio is archived and it will not modified.
    * @param appContext      The application context.
    * @param connection      The database connection passed
    * @return The document IDs to which the user has permissions.
    */
   protected List<Long> getVisibleWorkflowDocumentIds(WorkflPortfolio portfolio, Long stepId, List<Long> documentIds,
                                                      String accessRight, boolean readOnly, boolean writePurposes, AppContext appContext, Connection connection) throws SQLException, ErrorCodeException, StatusException
   {
      // throws an exception when access is forbidden
      hasPortfolioAccess(portfolio, stepId, accessRight, readOnly, writePurposes, appContext, connection);

      // In the state DRAFT the owner can access the documents and download them
      if (PortfolioCleanupService.isStateDraft(portfolio) && hasPortfolioAccess(portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList", readOnly, writePurposes, appContext, connection))
      {
         return documentIds;
      }

      // When no step is given, the starter, the owner, or a user accepted by the portfolio access
      // service sees every requested document unfiltered.
      if (stepId == null && (hasPortfolioRight(portfolio, getSessionUserId()) || checkPortfolioAccess(portfolio, getSessionUserId(), appContext, connection)))
      {
         return documentIds;
      }

      // No step and no portfolio-level right means no way to filter by step, so the whole request
      // is refused. The message therefore always shows a null step id.
      if (stepId == null)
      {
         final String accessRightShortName = StringUtils.stripPrefix(accessRight, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."});
         final String errStr = "User '" + accessChecker.getUserName() + "' has not the data access right '" + accessRightShortName
                               + "' (portfolioid=" + BusinessLogic.getIdValue(portfolio) + ", workflow portfoliostepid=" + stepId + ")";
         throw new ErrorCodeException(errStr, 403);
      }

      // Documents are filtered against the given step. An empty result becomes 403, so this path
      // never returns an empty list.
      final List<Long> filteredDocIds = PortfolioZipBuilder.filterDocumentIds(portfolio, stepId, documentIds, readOnly, false, accessChecker, appContext, connection);
      if (filteredDocIds.isEmpty())
      {
         throw new ErrorCodeException("None of the workflow documents with IDs '" + documentIds + "' is visible or accessible.", 403);
      }
      else
         return filteredDocIds;
   }

   @Override
   public String getAppName(AppContext appContext, Connection connection)
   {
      return buildAppName(appContext, connection);
   }

   /** The application of the portal pages: the dashboard. */
   protected String buildAppName(AppContext appContext, Connection connection)
   {
      return DashboardPage.dashboardPath;
   }

   protected WorkflowConf fillWorkflowConf(Map<String, Object> dataMap, AppContext appContext, Connection connection) throws StatusException, SQLException, ErrorCodeException
   {
      final WorkflowConf conf = loadWorkflowConf(getOrgId(), appContext, connection);

      // A null map is allowed; the configuration is then only loaded and returned.
      if (dataMap != null)
      {
         // Order matters: keys from the settings map overwrite same-named entity fields, and
         // "sealexists" overwrites both.
         dataMap.putAll(toDataMap(conf));
         dataMap.putAll(conf.getSettingsMap());
         // True when either a seal or a seal group is configured.
         dataMap.put("sealexists", conf.getSealId() != null || conf.getSealGroupId() != null);
      }

      return conf;
   }

   protected Long findContextId(AppContext appContext, Connection connection) throws SQLException, StatusException
   {
      // An explicit id in either spelling wins over a context name. An unknown name yields null
      // rather than an error.
      Long contextId = getLongParamByAlias("contextid", "contextId");

      if(contextId != null)
      {
         return contextId;
      }

      String curContextName = getParameter(new String[]{"contextname"});

      if(StringUtils.hasText(curContextName))
      {
         WorkflowContext context = loadWorkflowContextByName(curContextName, appContext, connection);

         if(context != null)
         {
            contextId = context.getId();
         }
      }

      return contextId;
   }

   protected Long findPresetId(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
   {
      // An explicit id wins over a name. A name that matches no preset yields null.
      Long presetId = getLongParamByAlias("presetid", "presetId");

      if(presetId != null)
      {
         return presetId;
      }

      String presetName = getParameter(new String[]{"presetname"});

      if(StringUtils.hasText(presetName))
      {
         WorkflowPreset preset = findPreset(presetName, appContext, connection);

         if(preset != null)
         {
            presetId = preset.getId();
         }
      }

      return presetId;
   }

   protected WorkflowPreset findPreset(String presetKey, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
   {
      WorkflowPreset preset = null;

      // An all-digit key is always treated as an id, so a preset whose name is only digits cannot
      // be found by name here.
      if(StringUtils.isNumeric(presetKey)) //preset id
      {
         // If StringUtils.isNumeric accepts digit strings longer than a long can hold,
         // Long.valueOf throws NumberFormatException for them.
         preset = getPresetById(Long.valueOf(presetKey), appContext, connection);
      }
      else //preset name
      {
         preset = SecPkiSessionRegistry.getInstance().getPresetService().findPresetByName(presetKey, getOrgId());
      }

      return preset;
   }

   protected WorkflowPreset getPresetById(Long presetId, AppContext appContext, Connection connection) throws StatusException, SQLException, ErrorCodeException
   {
      return SecPkiSessionRegistry.getInstance().getPresetService().findPresetById(presetId, getOrgId());
   }

   protected WorkflProtConf getProtConf(Long protConfId, AppContext appContext, Connection connection) throws StatusException, SQLException, ErrorCodeException
   {
      return SecPkiSessionRegistry.getInstance().getProtConfService().findProtConf(protConfId);
   }

   protected WorkflowTemplate getTemplate(Long templateId, AppContext appContext, Connection connection) throws SQLException, ErrorCodeException
   {
      return SecPkiSessionRegistry.getInstance().getWorkflowTemplateRepository().findTemplate(templateId, getOrgId());
   }

   /**
    * get Portfolio
    *
    * @param portfolioId
    * @param appContext
    * @param connection
    * @return
    * @throws SQLException
    * @throws ErrorCodeException
    */
   protected WorkflPortfolio getPortfolio(Long portfolioId, AppContext appContext, Connection connection) throws SQLException, ErrorCodeException
   {
      return SecPkiSessionRegistry.getInstance().getPortfolioService().findPortfolio(portfolioId);
   }

   protected WorkflPortfolio getPortfolioOrFail(Long portfolioId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException
   {
      // Only SQL errors are turned into StatusException. A null result from the lookup is returned
      // unchanged.
      final WorkflPortfolio portfolio;
      try
      {
         portfolio = getPortfolio(portfolioId, appContext, connection);
      }
      catch (SQLException e)
      {
         throw new StatusException("Error while fetching workflow portfolio for portfolioId " + portfolioId + " Reason: " + e.getLocalizedMessage(), e);
      }
      return portfolio;
   }

   /**
    * get Portfolio
    *
    * @param portfolioId
    * @param includeDeleted
    * @param appContext
    * @param connection
    * @return
    * @throws SQLException
    * @throws ErrorCodeException
    */
   protected WorkflPortfolio findPortfolio(Long portfolioId, boolean includeDeleted, AppContext appContext, Connection connection) throws SQLException, ErrorCodeException
   {
      return SecPkiSessionRegistry.getInstance().getPortfolioService().findPortfolio(portfolioId, includeDeleted);
   }

   /**
    * Get a portfolio step.
    *
    * @param portfolioStepId   The ID of the portfolio step to find.
    * @param appContext
    * @param connection
    * @return the portfolio step
    * @throws java.sql.SQLException
    * @throws ErrorCodeException
    */
   protected WorkflPfStep getPortfolioStep(Long portfolioStepId, AppContext appContext, Connection connection) throws SQLException, ErrorCodeException
   {
      return SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().loadPortfolioStep(portfolioStepId);
   }

   protected WorkflPfStep findPortfolioStep(Long portfolioStepId, boolean includeDeleted, AppContext appContext, Connection connection) throws SQLException, ErrorCodeException
   {
      return SecPkiSessionRegistry.getInstance().getStepService().findStep(portfolioStepId, includeDeleted);
   }

   /**
    * Get the action types, which can be used by the portal as map.
    *
    * @param appContext
    * @param connection
    * @return the actions
    * @throws java.sql.SQLException
    */
   protected Map<Integer, Object> getWorkflowActions(AppContext appContext, Connection connection) throws SQLException
   {
      // LinkedHashMap keeps the order in which the DAO returned the action types, keyed by type
      // code.
      final Map<Integer, Object> actions = new LinkedHashMap<>();
      final LicenceConfig licConf = appContext.getLicenceConfig();
      final List<WorkflActionType> list = BusinessLogicRegistry.getInstance(WorkflowActionTypeDao.class).loadAll(connection);
      final String lang = getLanguage();

      for (WorkflActionType wflAction : list)
      {
         final Map<String, Object> aMap = getActionMap(wflAction);

         // Set the flags for the workflow actions enabled and available
         boolean enabled = false;
         boolean available = false;
         final boolean bulkPossible = wflAction.isBulkAllowed();

         // Every loaded type is put into the result. Types without a case keep both flags false
         // and are only logged.
         switch (wflAction.getTypeCode())
         {
            case 1:
            case 2:
            case 21:
            case 26:
               // Always available and enabled
               available = true;
               enabled = true;
               break;

            case 3:
               available = true;
               enabled = true;
               break;

            case 4:
               available = true;
               enabled = true;
               break;

            case 5:
               available = true;
               enabled = true;
               break;

            case 8:
            case 9:
            case 17:
            case 18:
               // Enabled by licence; available when the organisation has at least one entry for the action type
               enabled = licConf.isExternalActionEnabled();
               if (enabled)
               {
                  try
                  {
                     // Any failure while counting is logged and leaves the action unavailable,
                     // while it stays enabled.
                     available = SecPkiSessionRegistry.getInstance().getActionConfigService().countConfigurations(wflAction.getTypeCode(), getOrgId()) > 0L;
                  }
                  catch (Exception e)
                  {
                     Logger.logException(e);
                  }
               }
               break;

            case 19:
               // Available only when a timestamp server for oversigning is configured
               available = appContext.getServerConfig().getOversigTimeStampServerUrl() != null;
               enabled = true;
               break;

            case 20:
               // Both flags follow the same licence option, so they are always equal for these
               // codes.
               available = enabled = licConf.isTimestampEnabled();
               break;

            case 22:
               available = enabled = licConf.isSealEnabled();
               break;

            case 23:
               available = enabled = licConf.isSealProtocolEnabled();
               break;

            case 24:
               enabled = true;
               available = true;
               break;

            case 25:
               enabled = true;
               available = true;
               break;

            default:
               Logger.logVerbose("Unknown WorkflActionType found: " + wflAction.getTypeCode());
               break;
         }

         aMap.put("enabled", enabled);
         aMap.put("available", available);
         aMap.put("bulkPossible", bulkPossible);
         aMap.put("wflactiontypename", WorkflowMessages.getSignerTypeMessage(wflAction.getTypeCode(), lang, getOrgId()));

         actions.put(wflAction.getTypeCode(), aMap);
      }

      return actions;
   }

   /** The action types of {@link #getWorkflowActions} keyed by type code, with their maps typed. */
   @SuppressWarnings("unchecked")
   protected Map<Integer, Map<String, Object>> loadActionTypeMap(AppContext appContext, Connection connection) throws SQLException
   {
      final Map<Integer, Map<String, Object>> actionTypes = new LinkedHashMap<>();
      getWorkflowActions(appContext, connection).forEach((typeCode, actionMap) -> actionTypes.put(typeCode, (Map<String, Object>) actionMap));
      return actionTypes;
   }

   /**
    * The data map of a workflow action type, to which the flags of the portal are added.
    */
   protected static Map<String, Object> getActionMap(WorkflActionType actionType)
   {
      return toDataMap(actionType);
   }

   /**
    * Get a portfolio document for an ID. An error is thrown when the document is not found.
    *
    * @param portfolioDocumentId The ID of the portfolio document.
    * @param includeDeleted   When true, the document is returned even when it is soft deleted.
    * @param appContext
    * @param connection
    * @return the document
    * @throws java.sql.SQLException
    * @throws ErrorCodeException
    */
   protected WorkflDocument getWorkflowDocument(Long portfolioDocumentId, boolean includeDeleted, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
   {
      // A soft-deleted document is found only when includeDeleted is true; otherwise it is
      // reported as not found.
      final WorkflDocument document = new WorkflDocumentDao2(appContext, getDaoContext()).loadDocument(portfolioDocumentId, includeDeleted, connection);
      if (document == null)
         throw itemNotFoundError("workflow document", (Object) portfolioDocumentId);

      return document;
   }

   protected boolean hasPortfolioRight(WorkflPortfolio portfolio, Long userId)
   {
      // Null input never grants the right. Otherwise only the starter or the owner qualifies.
      if (portfolio == null || userId == null)
         return false;

      return SoapRequestUtils.equalsNullSafe(userId, portfolio.getStarterId()) || SoapRequestUtils.equalsNullSafe(userId, portfolio.getOwnerId());
   }

   protected boolean checkPortfolioAccess(WorkflPortfolio portfolio, Long userId, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
   {
      return SecPkiSessionRegistry.getInstance().getPortfolioAccessService().checkPortfolioAccess(portfolio, userId);
   }

   /**
    * Check the user has the access right for a workflow portfolio step or container.
    *
    * @param portfolio       The workflow portfolio.
    * @param userId          The session id of the user which has passed the authentication.
    * @param step            The portfolio step or container to check.
    * @param appContext      The application context.
    * @param connection      The database connection passed
    * @return When true, the container/steps can be viewed.
    * @throws ErrorCodeException when an error occurs. The exception is
    *                            processed as response code.
    * @throws StatusException    when a general error occurs.
    */
   protected boolean hasStepAccess(WorkflPortfolio portfolio, Long userId, WorkflPfStep step, AppContext appContext, Connection connection)
         throws SQLException, StatusException, ErrorCodeException
   {
      return SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().isUserSignerInPortfolio(portfolio, userId, step);
   }

   /**
    * Get the signer for a workflow portfolio step. When the signer is not found and
    * returnFirst=true then the first signer is returned.
    *
    * @param portfolio
    * @param portfolioStep   The workflow portfolio step.
    * @param returnFirst  When return first signer if no was found.
    * @param appContext
    * @param connection      The database connection passed
    * @return Return the workflow portfolio step signer.
    * @throws ErrorCodeException when an error occurs. The exception is
    *                            processed as response code.
    * @throws StatusException    when a general error occurs.
    * @throws java.sql.SQLException
    */
   protected WflPfStepSigner getStepSigner(WorkflPortfolio portfolio, WorkflPfStep portfolioStep, boolean returnFirst, AppContext appContext, Connection connection)
         throws ErrorCodeException, StatusException, SQLException
   {
      final WflPfStepSignerDao2 signerDao = new WflPfStepSignerDao2(appContext, getDaoContext());

      // Signers are loaded for the step within this portfolio. An empty list is a 404 even when
      // returnFirst is set.
      final List<WflPfStepSigner> signers = signerDao.findStepSigners(portfolioStep.getId(), portfolio.getId(), connection);
      if (signers.isEmpty())
         throw new ErrorCodeException("Found no signer in database for workflow portfolio step with ID '" + portfolioStep.getId() + "' in portfolio with ID '" + portfolio.getId() + "'.", 404);

      WflPfStepSigner signer = null;

      // External sessions are matched only by e-mail address, and only against external signer
      // types that have an address.
      if (accessChecker instanceof PortalExternalSession2)
      {
         final String email = ((PortalExternalSession2) accessChecker).getSignerEmail();
         for (WflPfStepSigner currentSigner : signers)
         {
            if (new SignerType(currentSigner.getSignerType()).isExternal() && currentSigner.getEmailAddress() != null)
            {
               // Case-insensitive match. A later match replaces an earlier one unless the earlier
               // one was a delegate, which stops the search. The result is the first matching
               // delegate, else the last match.
               if (currentSigner.getEmailAddress().equalsIgnoreCase(email))
               {
                  signer = currentSigner;
                  if (currentSigner.getIsDelegate())
                     break;
               }
               else
               {
                  // Logged for each external signer whose address differs; this is not an error.
                  Logger.logWarning("Found external signer in workflow step with ID '" + portfolioStep.getId() + "' but it does not match the email address from external session '" + email + "'.");
               }
            }
         }
      }
      else
      {
         final Long userId = getSessionUserId();
         Set<Long> userGroupIds = null;
         // For internal users only the first non-null of user id, user group, contact directory
         // group and generic group is tested on each signer. A signer with another user's id is
         // never checked for group membership.
         for (WflPfStepSigner currentSigner : signers)
         {
            if (currentSigner.getUserIdId() != null && currentSigner.getUserIdId().equals(userId))
            {
               signer = currentSigner;
               if (currentSigner.getIsDelegate())
                  break;
            }
            else if (currentSigner.getUserGroupId() != null)
            {
               // The user's group ids are loaded once, on the first signer that has a user group,
               // and reused for later signers.
               if (userGroupIds == null)
                  userGroupIds = new UserGroupDao2(appContext, getDaoContext()).findIdsByUserId(userId, connection);
               if (userGroupIds.contains(currentSigner.getUserGroupId()))
               {
                  signer = currentSigner;
                  if (currentSigner.getIsDelegate())
                     break;
               }
            }
            else if (currentSigner.getContactDirGroupId() != null)
            {
               boolean isMember = SecPkiSessionRegistry.getInstance().getBusinessLogicService().checkGroupMember(getOrgId(), userId, currentSigner.getContactDirGroupId());
               if (isMember)
               {
                  signer = currentSigner;
                  if (currentSigner.getIsDelegate())
                     break;
               }
            }
            else if (currentSigner.getGenericUserGroupId() != null)
            {
               // check for a group from GenericUserGroup references
               final List<DirectoryGroup> genericGroups = UserGroupResolver.fromCache(accessChecker, getOrgId())
                     .selectByType(UserDirectoryType.LDAP, 14)
                     .selectByType(UserDirectoryType.AZUREAD)
                     .findGroupsForUserId(userId, connection, false);
               if (!CollectionUtils.isNullOrEmpty(genericGroups))
               {
                  final Long genericSignerGroupId = currentSigner.getGenericUserGroupId();
                  // Groups without an id are skipped. Membership means one of the user's group ids
                  // equals the signer's generic group id.
                  final boolean isMember = genericGroups.stream()
                        .map(DirectoryGroup::findId)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .anyMatch(genericSignerGroupId::equals);
                  if (isMember)
                  {
                     signer = currentSigner;
                     if (currentSigner.getIsDelegate())
                        break;
                  }
               }
            }
         }
      }

      if (signer == null)
      {
         // With returnFirst the first loaded signer is returned even though it does not belong to
         // the current user.
         if (returnFirst)
            return signers.get(0);

         // The message shows the e-mail for external sessions and the user name otherwise.
         final String userInfo;
         if (accessChecker instanceof PortalExternalSession2)
            userInfo = ((PortalExternalSession2) accessChecker).getSignerEmail();
         else
            userInfo = getUserName(getSessionUserId(), appContext, connection);

         throw new ErrorCodeException("Found no signer workflow step with ID '" + portfolioStep.getId() + "' in portfolio with ID '" + portfolio.getId() + "' for user '" + userInfo + "'. The user is not a signer of the step in this portfolio.", 404);
      }

      return signer;
   }

   /**
    * Get the signers of a workflow portfolio step.
    *
    * @param portfolioStep      The portfolio step.
    * @param genericUserGroupId the group id to limit to (optional)
    * @param appContext
    * @param connection
    * @return Return the workflow portfolio step signers.
    * @throws StatusException
    * @throws java.sql.SQLException
    * @throws ErrorCodeException
    */
   /** Same as {@link #getStepSigner(WorkflPortfolio, WorkflPfStep, boolean, AppContext, Connection)}. */
   protected WflPfStepSigner findStepSigner(WorkflPortfolio portfolio, WorkflPfStep portfolioStep, boolean returnFirst, AppContext appContext, Connection connection)
         throws ErrorCodeException, StatusException, SQLException
   {
      return getStepSigner(portfolio, portfolioStep, returnFirst, appContext, connection);
   }

   protected List<WflPfStepSigner> getStepSigners(WorkflPfStep portfolioStep, Long genericUserGroupId, AppContext appContext, Connection connection) throws StatusException, SQLException, ErrorCodeException
   {
      return SecPkiSessionRegistry.getInstance().getStepService().findStepSigners(portfolioStep, genericUserGroupId);
   }

   /**
    * Get the signer of a workflow portfolio step for a user.
    *
    * @param portfolio
    * @param portfolioStep   The portfolio step.
    * @param userId          The session id of the user which has passed the authentication.
    * @param appContext      The application context.
    * @param connection      The database connection passed
    * @return The workflow portfolio step signer.
    * @throws StatusException
    * @throws java.sql.SQLException
    * @throws ErrorCodeException
    */
   protected WflPfStepSigner getStepSignerForUser(WorkflPortfolio portfolio, WorkflPfStep portfolioStep, Long userId, AppContext appContext, Connection connection)
      throws SQLException, StatusException, ErrorCodeException
   {

      return SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService().findStepSignerForUser(portfolio, portfolioStep, userId);
   }

   /**
    * Get the allowed templates for a user as preset templates.
    *
    * @param userId ID of logged in user.
    * @return list of workflow templates.
    * @throws SQLException
    */
   protected List<WorkflowTemplate> getPresetTemplates(Long userId, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
   {
      final SecSignID secSignId = getSecSignIdForUser(userId, appContext, connection);
      return WorkflowTemplateLoader.loadTemplatesForAccess(secSignId, accessChecker, getOrgId(), appContext, connection);
   }

   /**
    * Get the templates created by a user. The result is kept in the session cache for 30 minutes.
    *
    * @param userId
    * @return the templates
    * @throws java.sql.SQLException
    */
   @SuppressWarnings("unchecked")
   protected List<WorkflowTemplate> getUserCreatedTemplates(Long userId, AppContext appContext, Connection connection) throws SQLException, ErrorCodeException
   {
      final String key = "UserCreated";
      // The cache entry is keyed by user id plus a fixed key. Nothing else may store a different
      // type under this key, because the value is cast without a check.
      final Optional<Object> optionalTemplates = SecPkiSessionRegistry.getInstance().getCache().get(userId, key);
      if (optionalTemplates.isPresent())
      {
         Logger.logVerbose("Found workflow templates created by user " + userId + " in session cache.");
         return (List<WorkflowTemplate>) optionalTemplates.get();
      }

      final UserId userID = getUserId(userId, appContext, connection);
      Logger.logInfo("Get workflow templates created by user " + userID);

      // Query by example: the filter carries organisation, creator, the active and deleted flags
      // as false, and the user-created flag as true.
      final WorkflowTemplate exampleTemplate = new WorkflowTemplate();
      exampleTemplate.setOrgId(getOrgId());
      exampleTemplate.setCreatedBy(userId);
      exampleTemplate.setActive(false);
      exampleTemplate.setDeleted(false);
      exampleTemplate.setUserCreated(true);
      final List<WorkflowTemplate> list = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class).findByExample(exampleTemplate, connection);

      // 30L * 60 * 1000 = 1,800,000 ms, so 30 minutes. A template the user creates after this
      // point is not returned until the entry expires or is replaced.
      SecPkiSessionRegistry.getInstance().getCache().put(userId, key, list, 30L * 60 * 1000);

      // sizeOf is used for the count in the log line, so a null list from the DAO does not fail
      // here.
      Logger.logInfo("Found " + CollectionUtils.sizeOf(list) + " workflow templates created by user " + userID);
      return list;
   }

   /**
    * Get the allowed templates for a user as admin unrestricted templates.
    *
    * @param userId ID of logged in user.
    * @return list of workflow templates.
    * @throws SQLException
    */
   protected List<WorkflowTemplate> getTemplatesForUser(Long userId, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
   {
      final SecSignID secSignId = getSecSignIdForUser(userId, appContext, connection);
      return WorkflowTemplateLoader.loadTemplatesForAdmin(secSignId, getOrgId(), appContext, connection);
   }

   /**
    * Returns the data map for a document pattern.
    */
   protected static Map<String, Object> getMetaDataMap(WorkflDocPattern pattern)
   {
      return toDataMap(pattern);
   }

   /**
    * Returns the data map for a metadata entity.
    *
    * @param metaData The metadata entity.
    * @throws StatusException
    */
   protected static Map<String, Object> getMetaDataMap(WorkflPfMetaData metaData) throws StatusException
   {
      final Map<String, Object> dataMap = toDataMap(metaData);

      // Append the meta data type label
      if (metaData.getMetaDataType() != null)
      {
         final Object label = WflMetaDataTypeDao.toMap(metaData.getMetaDataType()).get("name");
         dataMap.put("label", label);
      }

      dataMap.put("isredirectdata", PortfolioMetaDataDao.isRedirectData(metaData.getName()));
      dataMap.put("iscustomerdata", PortfolioMetaDataDao.isCustomerData(metaData.getName()));
      dataMap.put("isappdata", PortfolioMetaDataDao.isAppData(metaData.getName()));

      return dataMap;
   }

   /**
    * get Document Information from document Number
    *
    * @param pattern         - pattern for document information
    * @param number          - document number of document
    * @param scale           - scale
    * @param addData         - add the document data
    * @param addFileName     - add fileName of document
    * @param addPageSizes    - add page sizes info
    * @param portfolioStepId - ID of portfolioStepId
    * @param appContext
    * @param connection      - database connection passed
    * @return - hashMap with document information
    * @throws SQLException
    * @throws ErrorCodeException
    * @throws StatusException
    */
   protected Map<String, Object> getDocumentInfo(WorkflDocumentView pattern, Number number, Float scale, boolean addData, boolean addFileName,
                                                 boolean addPageSizes, Long portfolioStepId, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
   {
      // The access check runs before any lookup, so a refused external session learns nothing
      // about the pattern's context.
      checkDocumentAccess(pattern, appContext, connection);

      final WorkflowContextDao contextDao = new WorkflowContextDao(appContext, getDaoContext());
      final Long contextId = BusinessLogic.getIdValue(contextDao.findContextForPattern(pattern.getDocPatternId(), getOrgId(), connection));
      return getDocumentInfo(pattern, contextId, number, scale, addData, addFileName, addPageSizes, portfolioStepId, appContext, connection);
   }

   /**
    * The document information of a workflow document, revision or template: its file size and,
    * for a PDF, the number of pages and signatures and the unsigned signature fields (name to
    * zero-based page). On request it adds the file name, the size of every page, the image of one
    * page and the signature annotations of a step on the document.
    *
    * @param pattern         The document.
    * @param contextId       The workflow context of the document pattern, or null.
    * @param pageNumber      The zero-based page to render, or null.
    * @param scale           The scale of the page image; null renders one pixel a point.
    * @param addData         Whether the image of the page is added.
    * @param addFileName     Whether the document name is added.
    * @param addPageSizes    Whether the width and height of every page are added.
    * @param portfolioStepId The step whose signature annotations on the document are added, or null.
    * @param appContext
    * @param connection      The database connection passed
    * @return a map with the document information
    * @throws ErrorCodeException, SQLException, StatusException
    */
   protected Map<String, Object> getDocumentInfo(WorkflDocumentView pattern, Long contextId, Number pageNumber, Float scale, boolean addData, boolean addFileName,
                                                 boolean addPageSizes, Long portfolioStepId, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
   {
      final Map<String, Object> info = new LinkedHashMap<>();
      if (contextId != null)
         info.put("contextid", contextId);
      if (addFileName)
         info.put("documentname", pattern.getDocumentName());
      info.put("filesize", Long.valueOf(WorkflDocumentDao2.sizeOf(pattern)));

      // A signed document is read from its signature data, any other from its document data.
      // Data that is no PDF (for example still encrypted) gives no page information.
      byte[] data = WorkflDocumentDao2.readSignatureData(pattern);
      if (!StringUtils.isPdf(data))
         data = WorkflDocumentDao2.readDocumentData(pattern);
      if (StringUtils.isPdf(data))
      {
         final PdfDocument2 pdf;
         try
         {
            pdf = new PdfDocument2(data);
         }
         catch (ParseException | PdfException ex)
         {
            throw new StatusException("Error while parsing document: " + ex.getMessage(), ex);
         }
         final AbstractJsonObject pages = new AbstractJsonObject(pdf);
         try
         {
            final int pageCount = pdf.getPageCount();
            info.put("numberofpages", Integer.valueOf(pageCount));
            info.put("numberofsigs", Integer.valueOf(pdf.getSignatureCount()));

            final Map<String, Object> sigFormFields = new LinkedHashMap<>();
            for (FormField3 field : pdf.getFormFields())
            {
               if (field.hasType("Sig") && !field.hasValue() && field.getFullName() != null)
                  sigFormFields.put(field.getFullName(), Integer.valueOf(field.getPageNumber()));
            }
            info.put("sigformfields", sigFormFields);

            if (addPageSizes)
            {
               final List<Map<String, Object>> pageSizes = new ArrayList<>();
               for (int i = 0; i < pageCount; i++)
               {
                  final Map<String, Object> pageSize = new HashMap<>();
                  pageSize.put("width", pages.getPage(i).getWidth());
                  pageSize.put("height", pages.getPage(i).getHeight());
                  pageSizes.add(pageSize);
               }
               info.put("pages", pageSizes);
            }

            if (addData && pageNumber != null)
            {
               final int pageIndex = pageNumber.intValue();
               final float scaleFactor = scale != null ? scale.floatValue() : 1F;
               try
               {
                  info.put("page", Base64Encoder.encode(pages.renderPage(pageIndex, scaleFactor)));
               }
               catch (IOException | ParseException ex)
               {
                  throw new ErrorCodeException("Could not render PDF document page number " + pageIndex + ": " + ex.getMessage(), 400, ex);
               }
               final PdfPage2 page = pages.getPage(pageIndex);
               info.put("mimetypepage", "image/jpeg");
               info.put("width", page.getWidth());
               info.put("height", page.getHeight());
               info.put("renderedwidth", page.getWidth() * scaleFactor);
               info.put("renderedheight", page.getHeight() * scaleFactor);
               info.put("scalingfactor", scaleFactor);
            }
         }
         catch (ParseException ex)
         {
            throw new StatusException("Error while parsing document: " + ex.getMessage(), ex);
         }
         finally
         {
            pages.close();
         }
      }

      // The signature annotations that the step holds on this document; none gives null.
      if (portfolioStepId != null && pattern.getId() != null)
      {
         final List<Map<String, Object>> sigPos = new ArrayList<>();
         for (WflPfDocSigAnnot annotation : new WflPfDocSigAnnotDao(appContext, getDaoContext()).findByDocId(pattern.getId(), connection))
         {
            if (portfolioStepId.equals(annotation.getWorkflPfStepId()))
               sigPos.add(WflPfDocSigAnnotDao.toDocMap(annotation));
         }
         info.put("sigpos", sigPos.isEmpty() ? null : sigPos);
      }
      return info;
   }

   /**
    * get document information from document ID
    *
    * @param pattern         The pattern.
    * @param portfolioStepId The portfolio step ID
    * @param appContext      the application context
    * @param connection      The database connection passed
    * @return a map with the document information
    * @throws ErrorCodeException, SQLException, StatusException
    */
   protected Map<String, Object> getDocumentInfoById(WorkflDocumentView pattern, Long portfolioStepId, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
   {
      checkDocumentAccess(pattern, appContext, connection);
      return getDocumentInfo(pattern, false, null, false, portfolioStepId, appContext, connection);
   }

   /**
    * Document information with the document name, for a caller that has checked the access.
    *
    * @param pattern         The document.
    * @param addData         Whether the image of the page is added.
    * @param pageNumber      The zero-based page to render, or null.
    * @param addPageSizes    Whether the width and height of every page are added.
    * @param portfolioStepId The step whose signature annotations on the document are added, or null.
    * @param appContext
    * @param connection      The database connection passed
    * @return a map with the document information
    * @throws ErrorCodeException, SQLException, StatusException
    */
   protected Map<String, Object> getDocumentInfo(WorkflDocumentView pattern, boolean addData, Number pageNumber, boolean addPageSizes, Long portfolioStepId,
                                                 AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
   {
      final WorkflowContextDao contextDao = new WorkflowContextDao(appContext, getDaoContext());
      final Long contextId = BusinessLogic.getIdValue(contextDao.findContextForPattern(pattern.getDocPatternId(), getOrgId(), connection));
      return getDocumentInfo(pattern, contextId, pageNumber, null, addData, true, addPageSizes, portfolioStepId, appContext, connection);
   }

   /**
    * Check the document access.
    *
    * @param pattern    The pattern.
    * @param appContext
    * @param connection The database connection passed
    * @throws SQLException, StatusException, ErrorCodeException
    */
   private final void checkDocumentAccess(WorkflDocumentView pattern, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
   {
      // A null session is an internal error, not a 403.
      if (accessChecker == null)
         throw internalError("Cannot get document information. Session is null.");

      if (pattern != null && pattern.getDocPatternId() != null)
      {
         final WorkflDocPattern wflDocPattern = new WorkflowDocPatternDao(appContext, null).findPatternById(pattern.getDocPatternId(), connection);
         // The permitted flag is checked only for external sessions. An unknown pattern id or a
         // missing id skips the check.
         if (wflDocPattern != null && AbstractServerSession.isExternalSession(accessChecker))
         {
            if (!wflDocPattern.isPermitted()) // check permitted flag for external sessions
               throw new ErrorCodeException("The user is not allowed to get document information.", 403);
         }
      }
   }

   @Override
   protected Long getCurrentUserId(boolean allowError, AppContext appContext, Connection connection) throws ErrorCodeException
   {
      // Get the user ID or fetch it for by SecSignId
      Long userId = getLongParam("User");
      if (userId == null)
      {
         final String secSignId = getStringParam("SecSignId");
         if (StringUtils.hasText(secSignId))
         {
            final SecSignID ssId = loadSecSignId(secSignId, appContext, connection);
            // An unknown SecSignId is a not-found error even when allowError is false.
            if (ssId == null)
               throw itemNotFoundError("SecSignID", (Object) secSignId);
            userId = ssId.getUserIdId();
         }
      }

      // With neither parameter present, allowError decides between an error and returning null.
      if (userId == null && allowError)
         throw unknownParameterError();

      return userId;
   }


   /**
    * Helper method for getting the autoSigPos properties
    *
    * @param autoSigPos the autoSigPos Object to get the parameters from
    * @return the map containing all properties
    */
   @NotNull
   final Map<String, Object> getAutoSigPosMap(final AutoSigPos autoSigPos)
   {
      // Key order of the map is not defined. The active flag is added separately by setActiveFlag.
      Map<String, Object> settingsMap = new HashMap<>();

      settingsMap.put("id", autoSigPos.getId());
      settingsMap.put("searchphrase", autoSigPos.getSearchPhrase());
      settingsMap.put("xalignment", autoSigPos.getXAlignment());
      settingsMap.put("yalignment", autoSigPos.getYAlignment());
      settingsMap.put("pagemode", autoSigPos.getPageMode());
      settingsMap.put("pageindices", autoSigPos.getPageIndices());
      settingsMap.put("isautoseal", autoSigPos.getAutoSealFlag());
      settingsMap.put("priorityindex", autoSigPos.getTemplatePageHeight());
      settingsMap.put("wflactiontypeid", autoSigPos.getWflActionTypeId());
      settingsMap.put("signername", autoSigPos.getSignerName());
      settingsMap.put("templateid", autoSigPos.getTemplateId());
      settingsMap.put("workflowstepid", autoSigPos.getWorkflowStepId());
      settingsMap.put("teasertext", autoSigPos.getTeaserText());
      settingsMap.put("isautocompletion", autoSigPos.getIsAutoCompletion());

      setActiveFlag(autoSigPos.getActive(), settingsMap);

      return settingsMap;
   }

   protected static StepRightsService getSignatureService() throws StatusException
   {
      return SecPkiSessionRegistry.getInstance().getSignatureService();
   }

   protected static WorkflowPortfolioService getPortfolioDao() throws StatusException
   {
      return SecPkiSessionRegistry.getInstance().getPortfolioService();
   }

}
