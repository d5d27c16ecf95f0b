package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.secpki.bo.EmailInbox;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

public class WorkflowTemplateRestResource extends RestResourceBase {
   
   @Override
   protected Set<Integer> getValidIds() {
      return this.validIds;
   }
   
   @Override
   protected void read(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      if(this.getSegmentCount() == 1) {
         if(this.isSegmentOneOf("Context")) {
            this.result = this.listTemplatesByContext(null, appContext, con);
         }
         else if(this.isSegmentOneOf("Editable")) {
            this.addUsersTo(this.result, this.findCreatorUsers(SignatureRequestRESTWebService.getDefaultTemplateId(), appContext, con));
            this.addUsersTo(this.result, this.findEditorUsers(SignatureRequestRESTWebService.getDefaultTemplateId(), appContext, con));
         }
         else {
            Long[] wflTmpltIds = this.getIdsFromSegment(0);
            this.result = this.getTemplateDetails(wflTmpltIds, appContext, con);
         }
      }
      else if(this.getSegmentCount() != 2) {
         if(this.getSegmentCount() != 0) {
            throw this.unsupportedMethodException();
         }
         this.result = this.listTemplates(appContext, con);
      }
      else {
         String wflTmpltPart = this.getSegment(0);
         String usersType;
         if("Name".equalsIgnoreCase(wflTmpltPart)) {
            usersType = this.getSegment(1);
            this.result = this.searchTemplatesByName(usersType, appContext, con);
         }
         else if("Context".equalsIgnoreCase(wflTmpltPart)) {
            usersType = this.getSegment(1);
            this.result = this.listTemplatesByContext(usersType, appContext, con);
         }
         else {
            Long wflTmpltId = this.getIdFromSegment(1);
            String[] userTypes = StringUtils.split(wflTmpltPart, RequestPath.plusSpaceChars);
            if(userTypes == null || userTypes.length < 1) {
               throw this.invalidPathException();
            }

            for(String userType : userTypes) {
               if("Creator".equalsIgnoreCase(userType)) {
                  this.addUsersTo(this.result, this.findCreatorUsers(wflTmpltId, appContext, con));
               }
               else if("Editor".equalsIgnoreCase(userType)) {
                  this.addUsersTo(this.result, this.findEditorUsers(wflTmpltId, appContext, con));
               }
               else {
                  if(!"User".equalsIgnoreCase(userType)) {
                     throw this.invalidPathException();
                  }

                  this.addUsersTo(this.result, this.findUserUsers(wflTmpltId, appContext, con));
               }
            }
         }
      }
      
      if (this.result.size() > 1) {
         String sortByAttributeName = "DateCreated";
         Map<String, Object> orderedResult = new LinkedHashMap<String, Object>();
         String[] tmpltIds = this.getStringList(this.result, sortByAttributeName.toLowerCase());
         for (String id : tmpltIds) {
            orderedResult.put(id, result.get(id));
         }
         this.result = orderedResult;
      }
   }
   
   @Override
   protected void save(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      if(this.hasResourceId()) {
         Long wflTmpltId = this.getIdFromSegment(0);
         
         try {
            this.result = this.updateTemplate(wflTmpltId, appContext, con);
         }catch (ErrorCodeException | SQLException | StatusException | BoException e) {
            throw new ErrorCodeException("Error while updating workflow template " + wflTmpltId +
                  ". Reason: " + e.getLocalizedMessage(), e);
         }
      }
      else if(hasParam("order")) {
         this.updateTemplateOrder(this.getLongParamList("order"), appContext, con);
      }
      else {
         try {
            this.result = this.createTemplate(appContext, con);
         }catch (ErrorCodeException | SQLException | StatusException | BoException e) {
            throw new ErrorCodeException("Error while creating workflow template. Reason: " + e.getLocalizedMessage(), e);
         }
      }

   }
   
   @Override
   protected void delete(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      if(this.hasResourceId()) {
         Long[] wflTmpltIds = this.getIdsFromSegment(0);
         if(wflTmpltIds == null) {
            throw new ErrorCodeException(
                  "Could not get IDs from url parameter in REST url \'" + this.getRequestUrl() + "\'.",
                  400);
         }

         this.deleteTemplates(wflTmpltIds, appContext, con);
      }
      else {
         throw this.unsupportedMethodException();
      }
   }
   
   private final Map<String, Object> getTemplateDetails(Long[] wflTmpltIds, AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      if(wflTmpltIds != null && wflTmpltIds.length >= 1) {
         WorkflowTemplate wflTmplt;
         if(wflTmpltIds.length == 1) {
            boolean readAuth = true;
            boolean writeAuth = true;
            boolean adminAuth = false;
            this.checkRestAccess(wflTmpltIds[0], "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", writeAuth, readAuth, adminAuth, appContext, con);
            wflTmplt = this.loadTemplate(wflTmpltIds[0], appContext, con);
            return this.templateToMap(wflTmplt, false, appContext, con);
         }
         else {
            Map<String, Object> result = new HashMap<String, Object>();

            for(Long wflTmpltId : wflTmpltIds) {
               boolean writeAuth = true;
               boolean readAuth = true;
               boolean viewAuth = false;
               this.checkRestAccess(wflTmpltId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", writeAuth, readAuth, viewAuth, appContext, con);
               wflTmplt = this.loadTemplate(wflTmpltId, appContext, con);
               result.put(String.valueOf(wflTmpltId), this.templateToMap(wflTmplt, true, appContext, con));
            }

            return result;
         }
      }
      else {
         return Collections.emptyMap();
      }
   }
   
   private final void deleteTemplates(Long[] wflTmpltIds, AppContext appContext, Connection con) throws StatusException, SQLException, ErrorCodeException {
      if(wflTmpltIds == null) {
         return;
      }
      
      boolean readAuth = false;
      boolean writeAuth = true;
      boolean adminAuth = true;
      Long orgId = this.getOrgId();
      Long currentUserId = this.getUserId();

      for(Long wflTmpltId : wflTmpltIds) {
         this.checkRestAccess(wflTmpltId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate", writeAuth, readAuth, adminAuth, appContext, con);
         WorkflowTemplateDao wflTmpltDao = (WorkflowTemplateDao)BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
         wflTmpltDao.markDeleted(wflTmpltId, currentUserId, orgId, con);
      }

      SecPkiSessionRegistry.getInstance().getCache().clear();
   }

   
   private final Map<String, Object> listTemplates(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", appContext, con);
      Map<String, Object> result = new HashMap<String, Object>();
      WorkflowTemplate wflTmpltSample = new WorkflowTemplate();
      wflTmpltSample.setOrgId(this.getOrgId());
      wflTmpltSample.setDeleted(Boolean.FALSE);
      WorkflowTemplateDao wflTmpltDao = (WorkflowTemplateDao)BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);

      for(WorkflowTemplate wflTmplt : wflTmpltDao.findByExample(wflTmpltSample, con)) {
         result.put(String.valueOf(wflTmplt.getId()), this.templateToMap(wflTmplt, true, appContext, con));
      }

      return result;
   }
   
   private final Map<String, Object> listTemplatesByContext(String context, AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", appContext, con);
      Map<String, Object> result = new LinkedHashMap<String, Object>();
      WorkflowTemplate workflowTemplateFilter = new WorkflowTemplate();
      workflowTemplateFilter.setOrgId(this.getOrgId());
      workflowTemplateFilter.setOrderBy("wrkflContextIndex ASC");
      workflowTemplateFilter.setDeleted(Boolean.FALSE);
      if(StringUtils.isBlank(context)) {
         workflowTemplateFilter.setIsNullAttributes(new String[]{"WorkflowContextId"});
      }
      else {
         WorkflowContext wflContext = this.loadContext(context, appContext, con);
         if(wflContext == null) {
            throw new ErrorCodeException("Could not find a context with name \'" + context + "\'.",
                  404, context);
         }

         workflowTemplateFilter.setWorkflowContextId(wflContext.getId());
      }

      WorkflowTemplateDao wflTmpltDao = (WorkflowTemplateDao)BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);

      for(WorkflowTemplate wflTmplt : wflTmpltDao.findByExample(workflowTemplateFilter, con)) {
         result.put(String.valueOf(wflTmplt.getId()), this.templateToMap(wflTmplt));
      }

      return result;
   }
   
   private final Map<String, Object> searchTemplatesByName(String tmpName, AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", appContext, con);
      WorkflowTemplate example = new WorkflowTemplate();
      example.setOrgId(this.getOrgId());

      try {
         example.setTableName("WorkflowTemplate");
         example.addOperatorCondition("shortName", 23);
         String wildcardName = tmpName.toLowerCase();
         example.setAttribute("shortName", 5, '%' + wildcardName + '%');
      }catch (Exception e) {
         throw this.wrapError("Cannot search for workflow templates in database table Workflow for pattern \'" + tmpName + "\'", e);
      }
      
      Map<String, Object> templates = new HashMap<String, Object>();
      WorkflowTemplateDao dao = (WorkflowTemplateDao)BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
      for(WorkflowTemplate template : dao.findByExample(example, con)) {
         templates.put(String.valueOf(template.getId()), this.templateToMap(template, true, appContext, con));
      }

      return templates;
   }

   private final Map<String, Object> createTemplate(AppContext appContext, Connection con)
         throws ErrorCodeException, SQLException, StatusException, LookupException, BoException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate", appContext, con);
      WorkflowTemplate wflTmpl = this.buildTemplate(false, appContext, con);
      if(StringUtils.isBlank(wflTmpl.getShortName())) {
         throw new ErrorCodeException("Cannot save template. No template name specified.",
               400);
      }

      Logger.logInfo("Creating a workflow template with short name \'" + wflTmpl.getShortName() + "\'.");
      WorkflowConf wflConf = this.loadWorkflowConf(this.getOrgId(), appContext, con);
      if(wflConf != null && Boolean.TRUE.equals(wflConf.isUniqueNames())) {
         WorkflowTemplateDao wflService = (WorkflowTemplateDao)BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
         List<WorkflowTemplate> workflows = wflService.findByName(wflTmpl.getShortName(), this.getOrgId(), con);
         if(!workflows.isEmpty()) {
            throw new ErrorCodeException("There already exists at least one workflow with the name \'" + wflTmpl
                  .getShortName() + "\'. But workflow names must be unique according to the workflow configuration.",
                  400);
         }
      }
      
      String mailInbox = this.getParamValue(new String[]{"mailinboxaddress"});
      if(StringUtils.hasText(mailInbox) && appContext.getUser().isAllowed()) {
         Long idMailInbox = this.saveMailInbox(mailInbox, appContext, con);
         wflTmpl.setEmailInboxId(idMailInbox);
      }
      
      try {
         BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class).upsertBo(wflTmpl, con);
      }catch (BoException | StatusException | SQLException e) {
         throw this.wrapError("Cannot save new workflow template", e);
      }

      this.updateTemplateDetails(wflTmpl.getId(), false, appContext, con);
      WorkflowStepDao wflStepDao = new WorkflowStepDao(appContext, SecAppServerThread.create());
      List<WorkflowStep> workflowSteps = wflStepDao.findByTemplate(wflTmpl.getId(), con);
      this.createAutoSignatures(wflTmpl, workflowSteps, appContext, con);
      SecPkiSessionRegistry.getInstance().getCache().clear();

      return this.templateToMap(wflTmpl);
   }

   private final void updateTemplateDocuments(Long workflowId, List<Long> templateDocumentIds, boolean replaceExisting, AppContext appContext, Connection con)
         throws ErrorCodeException, StatusException, SQLException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", appContext, con);
      Objects.requireNonNull(workflowId, "Cannot update template document ids. Workflow template id is null.");
      Logger.logVerbose("Update workflow template documents for workflow " + workflowId);
      WorkflDocTmpltDao2 workflowDocumentTemplateDao = new WorkflDocTmpltDao2(appContext, this.getDatabaseAccess());
      if(replaceExisting) {
         WorkflDocTmplt workflowDocumentTemplateEntry = new WorkflDocTmplt();
         workflowDocumentTemplateEntry.setWorkflowTemplateId(workflowId);
         WorkflDocTmplt workflowDocumentTemplateFilter = new WorkflDocTmplt();
         workflowDocumentTemplateFilter.setAttributeNames(new String[] { "workflowTemplateId" });
         try {
            workflowDocumentTemplateDao.replaceBo(workflowDocumentTemplateFilter, workflowDocumentTemplateEntry, con);
         } catch (BoException e) {
            throw this.wrapError("Cannot detach existing workflow template documents for workflow with id \'" + workflowId + "\'", e);
         }
      }

      if(CollectionUtils.isNullOrEmpty(templateDocumentIds)) {
         Logger.logVerbose("No workflow template documents given to be assigned to workflow " + workflowId);
         return;
      }

      Logger.logVerbose("Update workflow template documents " + templateDocumentIds + " and assign to workflow " + workflowId);
      int orderNumber = 0;
      for(Long templateDocumentId : templateDocumentIds) {
         WorkflDocTmplt workflowDocumentTemplate = new WorkflDocTmplt();
         workflowDocumentTemplate.setWorkflowTemplateId(workflowId);
         workflowDocumentTemplate.setOrderNumber(orderNumber++);
         
         WorkflDocTmplt workflowDocumentTemplateFilter = new WorkflDocTmplt();
         workflowDocumentTemplateFilter.setId(templateDocumentId);
         long updateCount = 0L;
         try {
            updateCount = workflowDocumentTemplateDao.replaceBo(workflowDocumentTemplate, workflowDocumentTemplateFilter, con);
         } catch (BoException e) {
            throw this.wrapError("Cannot update workflow tenplate document with id \'" + templateDocumentId + "\'.", e);
         }

         if(updateCount == 0L) {
            throw this.notFoundException("WorkflDocTmplt", templateDocumentId);
         }
         if(updateCount != 1L) {
            throw this.illegalStateException(
                  "Updates " + updateCount + " workflow tenplate documents with ID \'" + templateDocumentId + "\'. Must have been exactly 1!");
         }
      }
   }

   private final Map<String, Object> updateTemplate(Long workflowId, AppContext appContext, Connection con)
         throws ErrorCodeException, SQLException, StatusException, LookupException, BoException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", appContext, con);
      if(workflowId == null) {
         throw new ErrorCodeException("Cannot update workflow template. Workflow template ID is null.",
               400);
      }

      WorkflowTemplateDao workflowTemplateDao = (WorkflowTemplateDao)BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
      WorkflowTemplate oldWorkflow = workflowTemplateDao.findById(workflowId, con);

      WorkflowTemplate updatedWorkflow = this.buildTemplate(true, appContext, con);
      WorkflowTemplate example = new WorkflowTemplate();
      example.setId(workflowId);
      
      String mailInbox = this.getParamValue(new String[]{"mailinboxaddress"});
      if(StringUtils.hasText(mailInbox) && appContext.getUser().isAllowed()) {
         Long idMailInbox = this.saveMailInbox(mailInbox, appContext, con);
         updatedWorkflow.setEmailInboxId(idMailInbox);
      }else {
         updatedWorkflow.setNullAttributes(new String[]{"emailInboxId"});
      }
      
      try {
         BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class).replaceBo(updatedWorkflow, example, con);
      }catch (BoException | StatusException | SQLException e) {
         throw this.wrapError("Cannot update workflow or workflow template", e);
      }

      this.updateTemplateDetails(workflowId, true, appContext, con);
      SecPkiSessionRegistry.getInstance().getCache().clear();

      return this.templateToMap(oldWorkflow);
   }

   private final void updateTemplateOrder(List<Long> tmpltList, AppContext appContext, Connection con) throws ErrorCodeException, StatusException, SQLException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", appContext, con);
      Logger.logVerbose("Update signature portal template order.");
      if(CollectionUtils.isNotEmpty(tmpltList)) {
         WorkflowTemplateDao wflTmpltDao = (WorkflowTemplateDao)BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
         int newOrder = 0;
         Iterator<Long> iterator = tmpltList.iterator();

         while(iterator.hasNext()) {
            Long tmpltId = (Long)iterator.next();
            WorkflowTemplate tmplt = new WorkflowTemplate();
            tmplt.setId(tmpltId);
            WorkflowTemplate updateSet = new WorkflowTemplate();
            updateSet.setOrderNumber((long)(newOrder++));

            try {
               wflTmpltDao.replaceBo(updateSet, tmplt, con);
            }catch (BoException e) {
               throw this.wrapError("Cannot update workflow dtemplate order", e);
            }
         }
      }
   }

   private final void updateTemplateDetails(Long templateId, boolean replaceExisting, AppContext appContext, Connection con)
         throws StatusException, SQLException, ErrorCodeException, LookupException {
      Map<String, Object> params = this.getRequestBody();
      Object template;
      
      this.updateTemplateDocuments(templateId, MapValues.getLongList(params, "docids"), replaceExisting, appContext, con);
      
      // updating template editors
      template = new ArrayList<Map<String, String>>();
      List<String> templateEditorUsers = this.getStringParamList("templateeditors_users");
      List<String> templateEditorGroups = this.getStringParamList("templateeditors_groups");
      List<Map<String, Object>> templateEditorMaps = MapValues.getMapList(params, "templateeditors");
      Iterator<String> iterator;
      if(CollectionUtils.isNotEmpty(templateEditorUsers)) {
         iterator = templateEditorUsers.iterator();

         while(iterator.hasNext()) {
            String user = (String)iterator.next();
            Map<String, String> templateEditor = new HashMap<String, String>();
            templateEditor.put("name", user);
            templateEditor.put("user_type", "user");
            ((List)template).add(templateEditor);
         }
      }
      if(CollectionUtils.isNotEmpty(templateEditorGroups)) {
         iterator = templateEditorGroups.iterator();
         while(iterator.hasNext()) {
            String group = (String)iterator.next();
            Map<String, String> templateEditor = new HashMap<String, String>();
            templateEditor.put("name", group);
            templateEditor.put("user_type", "group");
            ((List)template).add(templateEditor);
         }
      }
      if(CollectionUtils.isNotEmpty(templateEditorMaps)) {
         Iterator<Map<String, Object>> iterator2 = templateEditorMaps.iterator();
         while(iterator2.hasNext()) {
            Map<String, Object> editor = iterator2.next();
            if(editor.get("name") == null || editor.get("user_type") == null) {
               throw new ErrorCodeException("The template editor " + editor + " has not specified a name or a type.",
                     400);
            }
            Map<String, String> templateEditor = new HashMap<String, String>();
            templateEditor.put("name", (String)editor.get("name"));
            templateEditor.put("user_type", (String)editor.get("user_type"));
            ((List)template).add(templateEditor);
         }
      }
      this.updateEditors(templateId, (List)template, replaceExisting, appContext, con);
      
      //updating template users
      template = new ArrayList<Map<String, String>>();
      templateEditorUsers = this.getStringParamList("templateusers_users");
      templateEditorGroups = this.getStringParamList("templateusers_groups");
      templateEditorMaps = MapValues.getMapList(params, "templateusers");
      if(CollectionUtils.isNotEmpty(templateEditorUsers)) {
         iterator = templateEditorUsers.iterator();
         while(iterator.hasNext()) {
            String user2 = (String)iterator.next();
            Map<String, String> templateUser = new HashMap<String, String>();
            templateUser.put("name", user2);
            templateUser.put("user_type", "user");
            ((List)template).add(templateUser);
         }
      }
      if(CollectionUtils.isNotEmpty(templateEditorGroups)) {
         iterator = templateEditorGroups.iterator();
         while(iterator.hasNext()) {
            String group2 = (String)iterator.next();
            Map<String, String> templateGroup = new HashMap<String, String>();
            templateGroup.put("name", group2);
            templateGroup.put("user_type", "group");
            ((List)template).add(templateGroup);
         }
      }
      if(CollectionUtils.isNotEmpty(templateEditorMaps)) {
         Iterator<Map<String, Object>> iterator2 = templateEditorMaps.iterator();
         while(iterator2.hasNext()) {
            Map<String, Object> templateUser3 = iterator2.next();
            if(templateUser3.get("name") == null || templateUser3.get("user_type") == null) {
               throw new ErrorCodeException("The template user " + templateUser3 + " has not specified a name or a type.",
                              400);
            }
            
            Map<String, String> templateUser2 = new HashMap<String, String>();
            templateUser2.put("name", (String)templateUser3.get("name"));
            templateUser2.put("user_type", (String)templateUser3.get("user_type"));
            ((List)template).add(templateUser2);
         }
      }
      this.updateUsers(templateId, (List)template, replaceExisting, appContext, con);
      
      //updating portfolio manager details
      template = MapValues.getMapList(params, "portfoliomanagers");
      List<Map<String, Object>> signers = this.toSignerMaps((List<Map<String, Object>>) template);
      this.updateManagers(templateId, signers, replaceExisting, appContext, con);
      
      // updating portfolio observer details
      List<Map<String, Object>> observers = this.toSignerMaps(MapValues.getMapList(params, "portfolioobservers"));
      this.updateObservers(templateId, observers, replaceExisting, appContext, con);
      
      //updating closure details
      this.updateClosures(templateId, MapValues.getMapList(this.getRequestBody(), "closures"), replaceExisting, appContext, con);
      
      List<Map<String, Object>> forms = MapValues.getMapList(params, "forms");
      this.saveForms(forms, params, appContext, con);
      
      List<Map<String, Object>> steps = MapValues.getMapList(params, "steps");
      Map<Integer, Long> stepsPositionsWithIds = this.updateSteps(templateId, steps, forms, params, replaceExisting, false, appContext, con);
      if(replaceExisting) {
         this.updateAutoSignatures(templateId, params, stepsPositionsWithIds, appContext, con);
      }
      
      Map<String, Object> permalinkParams = MapValues.getValue(params, new String[]{"permalinkconf"});
      PermalinkConfig conf = this.toPermalinkConfig(permalinkParams);
      WorkflowTemplate wt = this.loadTemplate(templateId, appContext, con);
      SecPkiSessionRegistry.getInstance().getPermalinkService().setPermalink(wt.getPermalink(), conf);
      if(StringUtils.hasText(conf.getName()) && CollectionUtils.isNullOrEmpty((Collection) template)) {
         throw new ErrorCodeException("Permalink templates require at least one workflow manager");
      }
   }

   private final PermalinkConfig toPermalinkConfig(Map<String, Object> params) {
      Long id = MapValues.getLong(params, new String[]{"permalinkconfid"});
      String name = MapValues.getValue(params, new String[]{"permalinkname"});
      List<PermalinkConfigItem> items = MapValues.getMapList(params, "permalinkconfitemlist").stream().map((e) -> {
         String alias = MapValues.getValue(e, new String[]{"alias"});
         Long index = MapValues.getLong(e, new String[]{"index"});
         String n = MapValues.getValue(e, new String[]{"name"});
         Boolean mandatory = MapValues.getBoolean(e, "mandatory");
         PermalinkConfigItem item = new PermalinkConfigItem();
         item.setAlias(alias);
         item.setIndex(index);
         item.setName(n);
         item.setMandatory(mandatory);
         return item;
      }).collect(Collectors.toList());

      PermalinkConfig permalinkConfig = new PermalinkConfig();
      permalinkConfig.setId(id);
      permalinkConfig.setName(name);
      permalinkConfig.setItems(items);
      
      return permalinkConfig;
   }

   private final Long saveMailInbox(String emailAddress, AppContext appContext, Connection con) throws ErrorCodeException{
      EmailInbox inbox = new EmailInbox();
      EmailInboxDao dao = new EmailInboxDao(appContext, this.getDatabaseAccess());

      inbox.setEmailAddress(emailAddress);
      try {
         if(dao.countRows(inbox, con) == 0L) {
            dao.upsertBo(inbox, con);
         }
      }catch (BoException | StatusException | SQLException e) {
         throw this.wrapError("Cannot save new email inbox", e);
      }
      return inbox.getId();
   }
   
   private final void createAutoSignatures(WorkflowTemplate oldWorkflow, List<WorkflowStep> workflowSteps, AppContext appContext, Connection con)
      throws ErrorCodeException, StatusException, SQLException {
      StepSignerDao stepSignerDao = new StepSignerDao(appContext, SecAppServerThread.create());
      WflActionOptionRepository wflActionOptionRepository = new WflActionOptionRepository(appContext, SecAppServerThread.create());
      List<Long> stepIds = workflowSteps.stream().map(Entity::getId).collect(Collectors.toList());
      List<WorkflStepSigner> autoSignatures = stepSignerDao.findByStepIds(stepIds, con);
      Map<Long, WorkflowStep> workflowStepMap = workflowSteps.stream().collect(Collectors.toMap(Entity::getId, Function.identity()));
      Map<WorkflowStep, WflActionOption> stepToWflActionOption = wflActionOptionRepository.findOptionsByWorkflowSteps(workflowSteps, con);
      Map<String, Object> reqBodyMap = this.getRequestBody();
      List<Map<String, Object>> autoSigEntriesToBeCreated = (List<Map<String, Object>>) reqBodyMap.get("createdAutoSigPosForTemplate");
      
      for (Map<String, Object> autoSigEntryMap : autoSigEntriesToBeCreated) {
         WorkflStepSigner wflStepSigner = this.findMatchingSigner(autoSignatures, workflowStepMap, stepToWflActionOption, autoSigEntryMap);
         this.createAutoSignature(oldWorkflow.getId(), autoSigEntryMap, wflStepSigner.getWorkflowStepId(), appContext, con);
      }
   }
   
   private final WorkflStepSigner findMatchingSigner(List<WorkflStepSigner> signers, Map<Long, WorkflowStep> workflowStepMap, Map<WorkflowStep,
                                               WflActionOption> stepToWflActionOption, Map<String, Object> autoSigEntryMap) {
      return signers.stream()
         .filter(signer -> {
             WflActionOption actionOption = stepToWflActionOption.get(workflowStepMap.get(signer.getWorkflowStepId()));
             boolean nameMatches = signer.getSignerName().equals(autoSigEntryMap.get("signerName"));
             boolean typeMatches = Objects.equals(actionOption.getWflActionTypeId(), Long.valueOf((String) autoSigEntryMap.get("wflactiontypeid")));
             return nameMatches && typeMatches;
         })
         .findFirst()
         .orElseThrow(() -> new NoSuchElementException("No matching WorkflStepSigner found for signer and ActionOption"));
   }
}
