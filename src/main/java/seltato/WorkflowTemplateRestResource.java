/*
 * Serves the REST resource for the workflow templates of the session's organisation. Reads list
 * templates (all, by context or by name), return the details of one or several templates, or list
 * their creators, editors and users. Saves create or update a template with all its parts, or
 * reorder templates; deletes mark templates as deleted. Every operation first checks a named right
 * with checkAccess, and operations on a given template also check the user's role for it through
 * checkRestAccess. Create and update share buildTemplate and updateTemplateDetails, which write
 * documents, members, closures, forms, steps and automatic signature positions from the request
 * body in a fixed order; every write path that finishes clears the SecPkiSessionRegistry cache.
 */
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

import welroren.forms.bo.Form;
import welroren.mobile.bo.SecSignID;
import welroren.forms.bo.FormWorkflowStep;
import welroren.secpki.bo.EmailInbox;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * The request state (path segments, parameters, body, org and user ids) and the result field come
 * from RestResourceBase; each handler below sets this.result, which is what the request answers
 * with.
 */
public class WorkflowTemplateRestResource extends RestResourceBase {
   
   @Override
   protected Set<Integer> getValidIds() {
      return this.validIds;
   }
   
   /**
    * Chooses the lookup by the number of path segments: none lists all templates; one is
    * "Context", "Editable" or an id list; two is "Name/<pattern>", "Context/<name>" or
    * "<types>/<id>"; three or more are rejected as unsupported.
    */
   @Override
   protected void read(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      this.result = new LinkedHashMap<String, Object>(); // the user lookups add to it
      if(this.getSegmentCount() == 1) {
         // A lone "Context" segment passes null, so listTemplatesByContext returns the templates
         // that have no context at all.
         if(this.isSegmentOneOf("Context")) {
            this.result = this.listTemplatesByContext(null, appContext, con);
         }
         else if(this.isSegmentOneOf("Editable")) {
            this.addUsersTo(this.result, this.findCreatorUsers(SignatureRequestRESTWebService.getDefaultTemplateId(), appContext, con));
            this.addUsersTo(this.result, this.findEditorUsers(SignatureRequestRESTWebService.getDefaultTemplateId(), appContext, con));
         }
         else {
            // Any other single segment is read as template ids; one id yields the full detail map,
            // several yield brief maps keyed by id.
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
         // For "Name" and "Context" the second segment is the search text or the context name,
         // stored in usersType.
         if("Name".equalsIgnoreCase(wflTmpltPart)) {
            usersType = this.getSegment(1);
            this.result = this.searchTemplatesByName(usersType, appContext, con);
         }
         else if("Context".equalsIgnoreCase(wflTmpltPart)) {
            usersType = this.getSegment(1);
            this.result = this.listTemplatesByContext(usersType, appContext, con);
         }
         else {
            // Here the first segment lists member types and the second is the template id, e.g.
            // "Creator+Editor/42"; the caller must be creator, editor or user of template 42.
            Long wflTmpltId = this.getIdFromSegment(1);
            this.checkRestAccess(wflTmpltId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", true, true, false, appContext, con);
            // The types are split on RequestPath.plusSpaceChars; an empty split means the path
            // names no type and is rejected as invalid.
            String[] userTypes = StringUtils.split(wflTmpltPart, RequestPath.plusSpaceChars);
            if(userTypes == null || userTypes.length < 1) {
               throw this.invalidPathException();
            }

            // Types are handled in path order and each adds its members to the same result, keyed
            // "type:name"; a member found under two types keeps only the entry added last.
            for(String userType : userTypes) {
               if("Creator".equalsIgnoreCase(userType)) {
                  this.addUsersTo(this.result, this.findCreatorUsers(wflTmpltId, appContext, con));
               }
               else if("Editor".equalsIgnoreCase(userType)) {
                  this.addUsersTo(this.result, this.findEditorUsers(wflTmpltId, appContext, con));
               }
               else {
                  // Any word other than Creator, Editor or User fails the whole request, even when
                  // earlier types were already added.
                  if(!"User".equalsIgnoreCase(userType)) {
                     throw this.invalidPathException();
                  }

                  this.addUsersTo(this.result, this.findUserUsers(wflTmpltId, appContext, con));
               }
            }
         }
      }
      
      // With two or more entries the result is rebuilt in the order of each entry's "datecreated"
      // value (the attribute name is lower-cased first). Entries lacking it, such as the member
      // maps, keep their relative order after the dated ones, because List.sort is stable and
      // getStringList treats two missing values as equal.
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
   
   /**
    * Selects update, reorder or create: a resource id in the path means update of that template,
    * an "order" parameter means reorder, and anything else creates a new template.
    */
   @Override
   protected void save(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      if(this.hasResourceId()) {
         Long wflTmpltId = this.getIdFromSegment(0);
         
         // Failures while updating are rethrown as one ErrorCodeException that carries the
         // template id and the cause's localized message, keeping the cause attached.
         try {
            this.result = this.updateTemplate(wflTmpltId, appContext, con);
         }catch (ErrorCodeException | SQLException | StatusException | BoException e) {
            throw new ErrorCodeException("Error while updating workflow template " + wflTmpltId +
                  ". Reason: " + e.getLocalizedMessage(), e);
         }
      }
      else if(hasParam("order")) {
         // The order list holds template ids; each id's position in the list becomes its new order
         // number.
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
   
   /**
    * Only a path with ids is accepted; without one the method is unsupported.
    */
   @Override
   protected void delete(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      if(this.hasResourceId()) {
         Long[] wflTmpltIds = this.getIdsFromSegment(0);
         // A segment that yields no ids is reported as a 400 error that quotes the request URL.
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
   
   /**
    * Returns an empty map for a null or empty id array. For a single id it returns the full map
    * (documents, members, closures, steps); for several it returns a map from id string to brief
    * map. Each id is checked on its own, so one id the caller may not read fails the whole call.
    */
   private final Map<String, Object> getTemplateDetails(Long[] wflTmpltIds, AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      if(wflTmpltIds != null && wflTmpltIds.length >= 1) {
         WorkflowTemplate wflTmplt;
         if(wflTmpltIds.length == 1) {
            boolean readAuth = true;
            boolean writeAuth = true;
            boolean adminAuth = false;
            // Here the flags let the creator, the editors and the users of the template read it,
            // but not the editors of the default template.
            this.checkRestAccess(wflTmpltIds[0], "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", writeAuth, readAuth, adminAuth, appContext, con);
            wflTmplt = this.loadTemplate(wflTmpltIds[0], appContext, con);
            return this.templateToMap(wflTmplt, false, appContext, con);
         }
         else {
            // A HashMap here; the order of the ids given is not kept, and read() then reorders the
            // entries by their "datecreated" value.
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
   
   /**
    * Soft-deletes the templates one by one: each id is checked (creator, editors, or editors of
    * the default template) and then marked deleted with the current user and org. A check that
    * fails part way stops the loop after the earlier ids were already marked, and the cache is
    * then not cleared.
    */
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
         WorkflowTemplateDao wflTmpltDao = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
         wflTmpltDao.markDeleted(wflTmpltId, currentUserId, orgId, con);
      }

      // Cleared once after the loop, and only when every id passed.
      SecPkiSessionRegistry.getInstance().getCache().clear();
   }

   
   /**
    * Lists every template of the org that is not marked deleted, as brief maps keyed by id string;
    * only the list right is checked, not any role per template.
    */
   private final Map<String, Object> listTemplates(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", appContext, con);
      Map<String, Object> result = new HashMap<String, Object>();
      WorkflowTemplate wflTmpltSample = new WorkflowTemplate();
      wflTmpltSample.setOrgId(this.getOrgId());
      wflTmpltSample.setDeleted(Boolean.FALSE);
      WorkflowTemplateDao wflTmpltDao = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);

      for(WorkflowTemplate wflTmplt : wflTmpltDao.findByExample(wflTmpltSample, con)) {
         result.put(String.valueOf(wflTmplt.getId()), this.templateToMap(wflTmplt, true, appContext, con));
      }

      return result;
   }
   
   /**
    * Lists the org's non-deleted templates of one context, in ascending wrkflContextIndex order. A
    * null or blank context selects the templates whose WorkflowContextId is null; a name with no
    * matching context gives 404. The maps are the plain data maps without detail.
    */
   private final Map<String, Object> listTemplatesByContext(String context, AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", appContext, con);
      // A LinkedHashMap keeps the database order given by setOrderBy, although read() reorders the
      // result by "datecreated" when the entries carry that value.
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

      WorkflowTemplateDao wflTmpltDao = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);

      for(WorkflowTemplate wflTmplt : wflTmpltDao.findByExample(workflowTemplateFilter, con)) {
         result.put(String.valueOf(wflTmplt.getId()), this.templateToMap(wflTmplt));
      }

      return result;
   }
   
   /**
    * Finds the org's non-deleted templates whose shortName contains the text, as brief maps keyed
    * by id string.
    */
   private final Map<String, Object> searchTemplatesByName(String tmpName, AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", appContext, con);
      WorkflowTemplate example = new WorkflowTemplate();
      example.setOrgId(this.getOrgId());
      example.setDeleted(Boolean.FALSE);

      // Any failure while building the pattern, including a null name at toLowerCase, is wrapped
      // into one error that names the pattern.
      try {
         example.setTableName("WorkflowTemplate");
         example.addWhereFunctionPattern("shortName", 23);
         // The pattern is lower-cased and wrapped in % on both sides, e.g. "Sales" becomes
         // "%sales%", so it matches anywhere in the name.
         String wildcardName = tmpName.toLowerCase();
         example.setAttribute("shortName", 5, '%' + wildcardName + '%');
      }catch (Exception e) {
         throw this.wrapError("Cannot search for workflow templates in database table Workflow for pattern \'" + tmpName + "\'", e);
      }
      
      Map<String, Object> templates = new HashMap<String, Object>();
      WorkflowTemplateDao dao = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
      for(WorkflowTemplate template : dao.findByExample(example, con)) {
         templates.put(String.valueOf(template.getId()), this.templateToMap(template, true, appContext, con));
      }

      return templates;
   }

   /**
    * Creates a template in this order: right check, build from the request, name check, optional
    * unique-name check, optional mail inbox, insert, then all the details. After the details are
    * stored, the new steps are read back so that the automatic signature positions can be tied to
    * them. Returns the plain map of the new template.
    */
   private final Map<String, Object> createTemplate(AppContext appContext, Connection con)
         throws ErrorCodeException, SQLException, StatusException, LookupException, BoException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate", appContext, con);
      WorkflowTemplate wflTmpl = this.buildTemplate(false, appContext, con);
      // The name may come from "name", "shortname" or "workflowname" (see buildTemplate); if none
      // is given the request fails with 400 before anything is stored.
      if(StringUtils.isBlank(wflTmpl.getShortName())) {
         throw new ErrorCodeException("Cannot save template. No template name specified.",
               400);
      }

      Logger.logInfo("Creating a workflow template with short name \'" + wflTmpl.getShortName() + "\'.");
      WorkflowConf wflConf = this.loadWorkflowConf(this.getOrgId(), appContext, con);
      // Names are only required to be unique when the org's workflow configuration says so; with
      // no configuration, duplicates are allowed.
      if(wflConf != null && Boolean.TRUE.equals(wflConf.isUniqueNames())) {
         WorkflowTemplateDao wflService = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
         List<WorkflowTemplate> workflows = wflService.findByName(wflTmpl.getShortName(), this.getOrgId(), con);
         if(!workflows.isEmpty()) {
            throw new ErrorCodeException("There already exists at least one workflow with the name \'" + wflTmpl
                  .getShortName() + "\'. But workflow names must be unique according to the workflow configuration.",
                  400);
         }
      }
      
      String mailInbox = this.getParamValue(new String[]{"mailinboxaddress"});
      // An inbox address is only stored when the licence enables SMTP inboxes; otherwise the
      // address is ignored silently.
      if(StringUtils.hasText(mailInbox) && appContext.getLicenceConfig().isSmtpInboxEnabled()) {
         Long idMailInbox = this.saveMailInbox(mailInbox, appContext, con);
         wflTmpl.setEmailInboxId(idMailInbox);
      }
      
      try {
         // The template must be stored before the details, since every detail row refers to
         // wflTmpl.getId().
         BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class).upsertBo(wflTmpl, con);
      }catch (BoException | StatusException | SQLException e) {
         throw this.wrapError("Cannot save new workflow template", e);
      }

      // replaceExisting is false because a new template has nothing to replace yet; this is also
      // why updateTemplateDetails skips updateAutoSignatures, and createAutoSignatures below
      // handles them instead.
      this.updateTemplateDetails(wflTmpl.getId(), false, appContext, con);
      WorkflowStepDao wflStepDao = new WorkflowStepDao(appContext, SecAppServerThread.create());
      List<WorkflowStep> workflowSteps = wflStepDao.findByTemplate(wflTmpl.getId(), con);
      this.createAutoSignatures(wflTmpl, workflowSteps, appContext, con);
      SecPkiSessionRegistry.getInstance().getCache().clear();

      return this.templateToMap(wflTmpl);
   }

   /**
    * Attaches the listed documents to the template, in list order. With replaceExisting, a
    * replaceBo over the document rows of this template runs first. Each id then gets the template
    * id and an order number equal to its list position: docids [7, 3] gives document 7 order 0 and
    * document 3 order 1.
    */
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

      // A null or empty list stops after the optional replace step, so an update without "docids"
      // leaves the template with no documents attached.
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

         // Each id must match exactly one row: 0 rows gives a not-found error, more than 1 gives
         // an illegal-state error.
         if(updateCount == 0L) {
            throw this.notFoundException("WorkflDocTmplt", templateDocumentId);
         }
         if(updateCount != 1L) {
            throw this.illegalStateException(
                  "Updates " + updateCount + " workflow tenplate documents with ID \'" + templateDocumentId + "\'. Must have been exactly 1!");
         }
      }
   }

   /**
    * Updates a template with the values given in the request, then replaces all its details. The
    * caller must be the creator or an editor of the template, or an editor of the default
    * template. The map returned is built from the template as it was loaded before the change.
    */
   private final Map<String, Object> updateTemplate(Long workflowId, AppContext appContext, Connection con)
         throws ErrorCodeException, SQLException, StatusException, LookupException, BoException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", appContext, con);
      // The null check comes before checkRestAccess, which needs an id to load the template.
      if(workflowId == null) {
         throw new ErrorCodeException("Cannot update workflow template. Workflow template ID is null.",
               400);
      }
      this.checkRestAccess(workflowId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", true, false, true, appContext, con);

      WorkflowTemplateDao workflowTemplateDao = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
      WorkflowTemplate oldWorkflow = workflowTemplateDao.findById(workflowId, con);

      WorkflowTemplate updatedWorkflow = this.buildTemplate(true, appContext, con);
      WorkflowTemplate example = new WorkflowTemplate();
      example.setId(workflowId);
      
      String mailInbox = this.getParamValue(new String[]{"mailinboxaddress"});
      // Without an address, or without the SMTP inbox licence, emailInboxId is named as a null
      // attribute, so the update clears any inbox link the template had.
      if(StringUtils.hasText(mailInbox) && appContext.getLicenceConfig().isSmtpInboxEnabled()) {
         Long idMailInbox = this.saveMailInbox(mailInbox, appContext, con);
         updatedWorkflow.setEmailInboxId(idMailInbox);
      }else {
         updatedWorkflow.setNullAttributes(new String[]{"emailInboxId"});
      }
      
      try {
         // The update is matched on the id alone; buildTemplate(true) leaves org and creator null
         // so the request cannot set them.
         BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class).replaceBo(updatedWorkflow, example, con);
      }catch (BoException | StatusException | SQLException e) {
         throw this.wrapError("Cannot update workflow or workflow template", e);
      }

      // replaceExisting is true: members, closures, steps and auto signatures are deleted and
      // written anew from the request.
      this.updateTemplateDetails(workflowId, true, appContext, con);
      SecPkiSessionRegistry.getInstance().getCache().clear();

      return this.templateToMap(oldWorkflow);
   }

   /**
    * Sets orderNumber to each template's position in the list, e.g. [12, 5, 9] gives 12→0, 5→1,
    * 9→2. loadTemplate runs first for each id so an id from another org fails with 404 before its
    * row is changed; ids processed earlier keep their new numbers. An empty or null list changes
    * nothing.
    */
   private final void updateTemplateOrder(List<Long> tmpltList, AppContext appContext, Connection con) throws ErrorCodeException, StatusException, SQLException {
      this.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", appContext, con);
      Logger.logVerbose("Update signature portal template order.");
      if(CollectionUtils.isNotEmpty(tmpltList)) {
         WorkflowTemplateDao wflTmpltDao = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
         int newOrder = 0;
         Iterator<Long> iterator = tmpltList.iterator();

         while(iterator.hasNext()) {
            Long tmpltId = iterator.next();
            this.loadTemplate(tmpltId, appContext, con);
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

   /**
    * Writes every part of a template from the request body, in an order the steps depend on:
    * documents, editors, users, managers, observers and closures first, then forms before steps so
    * new forms have a "formid" the steps can use, then the automatic signatures (update only,
    * since they need the new step ids), and last the permalink.
    */
   private final void updateTemplateDetails(Long templateId, boolean replaceExisting, AppContext appContext, Connection con)
         throws StatusException, SQLException, ErrorCodeException, LookupException {
      Map<String, Object> params = this.getRequestBody();
      Object template;
      
      this.updateTemplateDocuments(templateId, MapValues.getLongList(params, "docids"), replaceExisting, appContext, con);
      
      // updating template editors
      template = new ArrayList<Map<String, String>>();
      // Editors may come in three shapes, merged in this order: plain user names, plain group
      // names, and maps with "name" and "user_type"; each ends up as a name/user_type map for
      // resolveMember.
      List<String> templateEditorUsers = this.getStringParamList("templateeditors_users");
      List<String> templateEditorGroups = this.getStringParamList("templateeditors_groups");
      List<Map<String, Object>> templateEditorMaps = MapValues.getMapList(params, "templateeditors");
      Iterator<String> iterator;
      if(CollectionUtils.isNotEmpty(templateEditorUsers)) {
         iterator = templateEditorUsers.iterator();

         while(iterator.hasNext()) {
            String user = iterator.next();
            Map<String, String> templateEditor = new HashMap<String, String>();
            templateEditor.put("name", user);
            templateEditor.put("user_type", "user");
            ((List)template).add(templateEditor);
         }
      }
      if(CollectionUtils.isNotEmpty(templateEditorGroups)) {
         iterator = templateEditorGroups.iterator();
         while(iterator.hasNext()) {
            String group = iterator.next();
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
            // A map entry lacking either key fails the request with 400 before any editor is
            // stored.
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
      // Same three request shapes as the editors, read from the "templateusers" keys; the local
      // names are reused from the editor section.
      templateEditorUsers = this.getStringParamList("templateusers_users");
      templateEditorGroups = this.getStringParamList("templateusers_groups");
      templateEditorMaps = MapValues.getMapList(params, "templateusers");
      if(CollectionUtils.isNotEmpty(templateEditorUsers)) {
         iterator = templateEditorUsers.iterator();
         while(iterator.hasNext()) {
            String user2 = iterator.next();
            Map<String, String> templateUser = new HashMap<String, String>();
            templateUser.put("name", user2);
            templateUser.put("user_type", "user");
            ((List)template).add(templateUser);
         }
      }
      if(CollectionUtils.isNotEmpty(templateEditorGroups)) {
         iterator = templateEditorGroups.iterator();
         while(iterator.hasNext()) {
            String group2 = iterator.next();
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
            // As for editors, a user map without a name or a type fails the request with 400.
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
      // toSignerMaps lower-cases the keys and checks that each entry names a member before
      // updateManagers resolves and stores them.
      List<Map<String, Object>> signers = this.toSignerMaps((List<Map<String, Object>>) template);
      this.updateManagers(templateId, signers, replaceExisting, appContext, con);
      
      // updating portfolio observer details
      List<Map<String, Object>> observers = this.toSignerMaps(MapValues.getMapList(params, "portfolioobservers"));
      this.updateObservers(templateId, observers, replaceExisting, appContext, con);
      
      //updating closure details
      this.updateClosures(templateId, MapValues.getMapList(this.getRequestBody(), "closures"), replaceExisting, appContext, con);
      
      // The same forms list is handed to updateSteps, because saveForms writes each new form's id
      // back into its map.
      List<Map<String, Object>> forms = MapValues.getMapList(params, "forms");
      this.saveForms(forms, params, appContext, con);
      
      List<Map<String, Object>> steps = MapValues.getMapList(params, "steps");
      // keepActions is false, so on update the existing steps are deleted before the new ones are
      // stored; the returned map links step positions to the new step ids.
      Map<Integer, Long> stepsPositionsWithIds = this.updateSteps(templateId, steps, forms, params, replaceExisting, false, appContext, con);
      if(replaceExisting) {
         this.updateAutoSignatures(templateId, params, stepsPositionsWithIds, appContext, con);
      }
      
      // The permalink of the template is set from the "permalinkconf" part of the request.
      Map<String, Object> permalinkParams = MapValues.getValue(params, new String[]{"permalinkconf"});
      PermalinkConfig conf = this.toPermalinkConfig(permalinkParams);
      WorkflowTemplate wt = this.loadTemplate(templateId, appContext, con);
      SecPkiSessionRegistry.getInstance().getPermalinkService().setPermalink(wt.getPermalink(), conf);
      // A permalink with a name requires at least one entry in the request's portfoliomanagers
      // list; this check runs after setPermalink has already been called.
      if(StringUtils.hasText(conf.getName()) && CollectionUtils.isNullOrEmpty((Collection) template)) {
         throw new ErrorCodeException("Permalink templates require at least one workflow manager");
      }
   }

   /**
    * Builds the permalink configuration from its id, name and item list; each item takes alias,
    * index, name and mandatory from its own map.
    */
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

   /**
    * Stores an inbox for the address only when countRows finds no row with it, so the same address
    * sent again does not add rows. Returns the id that the inbox object holds after this call.
    */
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
   
   /**
    * Creates the automatic signature positions listed in the request's
    * "createdAutoSigPosForTemplate" for a template just created. Each entry is tied to the step of
    * the first signer whose name and step action type match the entry. A missing list creates
    * nothing; an entry without a match ends the request with NoSuchElementException.
    */
   private final void createAutoSignatures(WorkflowTemplate oldWorkflow, List<WorkflowStep> workflowSteps, AppContext appContext, Connection con)
      throws ErrorCodeException, StatusException, SQLException {
      StepSignerDao stepSignerDao = new StepSignerDao(appContext, SecAppServerThread.create());
      WflActionOptionRepository wflActionOptionRepository = new WflActionOptionRepository(appContext, SecAppServerThread.create());
      // Signers, steps by id and action options by step are all loaded once up front, so the
      // matching of each entry needs no further queries.
      List<Long> stepIds = workflowSteps.stream().map(Entity::getId).collect(Collectors.toList());
      List<WorkflStepSigner> autoSignatures = stepSignerDao.findByStepIds(stepIds, con);
      Map<Long, WorkflowStep> workflowStepMap = workflowSteps.stream().collect(Collectors.toMap(Entity::getId, Function.identity()));
      Map<WorkflowStep, WflActionOption> stepToWflActionOption = wflActionOptionRepository.findOptionsByWorkflowSteps(workflowSteps, con);
      Map<String, Object> reqBodyMap = this.getRequestBody();
      List<Map<String, Object>> autoSigEntriesToBeCreated = (List<Map<String, Object>>) reqBodyMap.get("createdAutoSigPosForTemplate");
      
      for (Map<String, Object> autoSigEntryMap : autoSigEntriesToBeCreated != null ? autoSigEntriesToBeCreated : Collections.<Map<String, Object>>emptyList()) {
         WorkflStepSigner wflStepSigner = this.findMatchingSigner(autoSignatures, workflowStepMap, stepToWflActionOption, autoSigEntryMap);
         this.createAutoSignature(oldWorkflow.getId(), autoSigEntryMap, wflStepSigner.getWorkflowStepId(), appContext, con);
      }
   }
   
   /**
    * A signer matches when its name equals the entry's "signerName" and the action type of its
    * step's option equals the entry's "wflactiontypeid". Example: entries naming "bob" with type 3
    * pick the first signer named "bob" whose step action has type 3, in the order findByStepIds
    * returned the signers.
    */
   private final WorkflStepSigner findMatchingSigner(List<WorkflStepSigner> signers, Map<Long, WorkflowStep> workflowStepMap, Map<WorkflowStep,
                                               WflActionOption> stepToWflActionOption, Map<String, Object> autoSigEntryMap) {
      return signers.stream()
         .filter(signer -> {
             WflActionOption actionOption = stepToWflActionOption.get(workflowStepMap.get(signer.getWorkflowStepId()));
             boolean nameMatches = signer.getSignerName().equals(autoSigEntryMap.get("signerName"));
             boolean typeMatches = Objects.equals(actionOption.getWflActionTypeId(), MapValues.getLong(autoSigEntryMap, "wflactiontypeid"));
             return nameMatches && typeMatches;
         })
         .findFirst()
         .orElseThrow(() -> new NoSuchElementException("No matching WorkflStepSigner found for signer and ActionOption"));
   }

   // ------------------------------------------------------------------ helpers

   /**
    * The keys of the given result, ordered by the named attribute of each entry (a map); entries
    * without that attribute keep their place after the others.
    */
   private final String[] getStringList(Map<String, Object> values, String attributeName) {
      // The entries are copied into a list so they can be sorted; the map itself is not changed.
      List<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>(values.entrySet());
      entries.sort((a, b) -> {
         // Values that are not maps count as lacking the attribute.
         Object va = a.getValue() instanceof Map ? ((Map<?, ?>) a.getValue()).get(attributeName) : null;
         Object vb = b.getValue() instanceof Map ? ((Map<?, ?>) b.getValue()).get(attributeName) : null;
         if (va == null || vb == null) {
            // A missing value sorts after a present one: (null, x) gives 1, (x, null) gives -1,
            // and two missing values compare equal.
            return va == null ? (vb == null ? 0 : 1) : -1;
         }
         // Values of the same Comparable class compare naturally, e.g. dates or numbers; mixed
         // types fall back to comparing their string forms.
         if (va instanceof Comparable && va.getClass().isInstance(vb)) {
            return ((Comparable<Object>) va).compareTo(vb);
         }
         return String.valueOf(va).compareTo(String.valueOf(vb));
      });
      return entries.stream().map(Map.Entry::getKey).toArray(String[]::new);
   }

   /**
    * Loads the template and rejects one of another org with the same not-found error as a missing
    * template, so ids of other orgs cannot be told apart from unknown ones.
    */
   private final WorkflowTemplate loadTemplate(Long templateId, AppContext appContext, Connection con) throws ErrorCodeException {
      WorkflowTemplate template = this.loadWorkflowTemplate(templateId, appContext, con);
      if (!Objects.equals(template.getOrgId(), this.getOrgId())) {
         throw this.notFoundException("WorkflowTemplate", templateId);
      }
      return template;
   }

   /**
    * The context named (or numbered) so in the organisation of the session, or null.
    */
   private final WorkflowContext loadContext(String context, AppContext appContext, Connection con) throws SQLException, StatusException {
      return this.loadWorkflowContextByName(context, appContext, con);
   }

   /**
    * Checks the right and then the user's role for the template: its creator always passes; with
    * writeAuth its editors (WorkflAdmin), with readAuth its users (WorkflAccess) pass too. With
    * adminAuth the right alone suffices for an administrator of the organisation (the editors of
    * the default template, who may edit every template).
    */
   private final void checkRestAccess(Long templateId, String right, boolean writeAuth, boolean readAuth, boolean adminAuth,
         AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
      // The right is checked first, then the template is loaded (404 for other orgs), and only
      // then the role.
      this.checkAccess(right, appContext, con);
      WorkflowTemplate template = this.loadTemplate(templateId, appContext, con);
      checkTemplateRole(template, templateId, this.getUserId(), writeAuth, readAuth, adminAuth, appContext, con);
   }

   /**
    * The role part of {@link #checkRestAccess}, also used by the pages that open a template: passes
    * for the creator of the loaded template, with writeAuth for its editors, with readAuth for its
    * users and with adminAuth for the editors of the default template; else 403.
    */
   static void checkTemplateRole(WorkflowTemplate template, Long templateId, Long userId, boolean writeAuth, boolean readAuth,
         boolean adminAuth, AppContext appContext, Connection con) throws ErrorCodeException, SQLException {
      // The creator passes at once, before any member table is queried; each later check queries
      // its table only when its flag is set and the earlier checks failed.
      if (userId != null && userId.equals(template.getCreatorId())) {
         return;
      }
      if (writeAuth && hasMember(findMembers(new WorkflAdmin(), templateId, appContext, con), userId, appContext, con)) {
         return;
      }
      if (readAuth && hasMember(findMembers(new WorkflAccess(), templateId, appContext, con), userId, appContext, con)) {
         return;
      }
      // The default template's editors act as administrators: with adminAuth they pass for every
      // template of the org.
      if (adminAuth && hasMember(findMembers(new WorkflAdmin(), SignatureRequestRESTWebService.getDefaultTemplateId(), appContext, con), userId, appContext, con)) {
         return;
      }
      throw new ErrorCodeException("Access denied: the user with ID '" + userId + "' may not use the workflow template with ID '"
            + templateId + "' this way.", 403);
   }

   /**
    * Whether the user is one of the members or in one of their user groups.
    */
   private static boolean hasMember(List<Member> members, Long userId, AppContext appContext, Connection con) throws SQLException {
      // A null user, or a template with no members of that kind, never matches.
      if (userId == null || members.isEmpty()) {
         return false;
      }
      // The user's groups are loaded at most once, and only when a member row names a user group.
      // Example: members [group 5], and the user is in groups {5, 8}, gives true. Contact
      // directory and generic groups are not matched here.
      Set<Long> groupIds = null;
      for (Member member : members) {
         if (userId.equals(member.userIdId)) {
            return true;
         }
         if (member.userGroupId != null) {
            if (groupIds == null) {
               groupIds = new UserGroupDao2(appContext, null).findByUserIdWithOptions(userId, false, false, con).stream()
                     .map(Entity::getId).collect(Collectors.toSet());
            }
            if (groupIds.contains(member.userGroupId)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * A user, user group, contact directory group or generic group named in a request or stored in
    * one of the member tables of a template.
    */
   private static final class Member {
      /**
       * At most one of these is expected to be set per row; membersToMaps reads them in this order
       * of priority.
       */
      Long userIdId;
      Long userGroupId;
      Long contactDirGroupId;
      Long genericUserGroupId;
   }

   /**
    * Reads the member rows of one template from the table that the pattern's type selects:
    * editors, users, managers, or (for any other pattern) observers. The pattern is changed to
    * carry the template id and serves as the query example. A null template id gives an empty list
    * without any query.
    */
   private static List<Member> findMembers(Entity pattern, Long templateId, AppContext appContext, Connection con) throws SQLException {
      List<Member> members = new ArrayList<Member>();
      if (templateId == null) {
         return members;
      }
      List<? extends Entity> rows;
      if (pattern instanceof WorkflAdmin) {
         ((WorkflAdmin) pattern).setWorkflowTemplateId(templateId);
         rows = new WorkflowAdminDao(appContext, SecAppServerThread.create()).findByExample((WorkflAdmin) pattern, con);
      }
      else if (pattern instanceof WorkflAccess) {
         ((WorkflAccess) pattern).setWorkflowTemplateId(templateId);
         rows = new WorkflowAccessDao(appContext, SecAppServerThread.create()).findByExample((WorkflAccess) pattern, con);
      }
      else if (pattern instanceof WorkflowManager) {
         ((WorkflowManager) pattern).setWorkflowTemplateId(templateId);
         rows = new WorkflowManagerDao(appContext, SecAppServerThread.create()).findByExample((WorkflowManager) pattern, con);
      }
      else {
         ((WorkflowObserver) pattern).setWorkflowTemplateId(templateId);
         rows = new WorkflowObserverDao(appContext, SecAppServerThread.create()).findByExample((WorkflowObserver) pattern, con);
      }
      // Each row's four id columns are copied into a Member, so callers treat all four tables
      // alike.
      for (Entity row : rows) {
         Member member = new Member();
         if (row instanceof WorkflAdmin) {
            WorkflAdmin admin = (WorkflAdmin) row;
            member.userIdId = admin.getUserIdId();
            member.userGroupId = admin.getUserGroupId();
            member.contactDirGroupId = admin.getContactDirGroupId();
            member.genericUserGroupId = admin.getGenericUserGroupId();
         }
         else if (row instanceof WorkflAccess) {
            WorkflAccess access = (WorkflAccess) row;
            member.userIdId = access.getUserIdId();
            member.userGroupId = access.getUserGroupId();
            member.contactDirGroupId = access.getContactDirGroupId();
            member.genericUserGroupId = access.getGenericUserGroupId();
         }
         else if (row instanceof WorkflowManager) {
            WorkflowManager manager = (WorkflowManager) row;
            member.userIdId = manager.getUserIdId();
            member.userGroupId = manager.getUserGroupId();
            member.contactDirGroupId = manager.getContactDirGroupId();
            member.genericUserGroupId = manager.getGenericUserGroupId();
         }
         else {
            WorkflowObserver observer = (WorkflowObserver) row;
            member.userIdId = observer.getUserIdId();
            member.userGroupId = observer.getUserGroupId();
            member.contactDirGroupId = observer.getContactDirGroupId();
            member.genericUserGroupId = observer.getGenericUserGroupId();
         }
         members.add(member);
      }
      return members;
   }

   /**
    * The members as maps with name and user_type, as the requests name them.
    */
   private final List<Map<String, Object>> membersToMaps(List<Member> members, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      // Each member becomes a map with "user_type" and its id key. Users and groups are looked up
      // by id for their name, falling back to the id as text when not found. Contact directory
      // groups get no name, and rows with no id at all are skipped.
      List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
      for (Member member : members) {
         Map<String, Object> map = new LinkedHashMap<String, Object>();
         if (member.userIdId != null) {
            SecSignID user = this.getSecSignIdForUser(member.userIdId, appContext, con);
            map.put("name", user != null ? user.getUserName() : String.valueOf(member.userIdId));
            map.put("user_type", "user");
            map.put("useridid", member.userIdId);
         }
         else if (member.userGroupId != null) {
            UserGroup group = new UserGroupDao2(appContext, null).findById(member.userGroupId, con);
            map.put("name", group != null ? group.getName() : String.valueOf(member.userGroupId));
            map.put("user_type", "group");
            map.put("usergroupid", member.userGroupId);
         }
         else if (member.contactDirGroupId != null) {
            map.put("user_type", "group");
            map.put("contactdirectory", "true");
            map.put("contactdirgroupid", member.contactDirGroupId);
         }
         else if (member.genericUserGroupId != null) {
            map.put("name", new GenericUserGroupBo(appContext, null).getGroupName(member.genericUserGroupId, con));
            map.put("user_type", "group");
            map.put("generic", "true");
            map.put("genericusergroupid", member.genericUserGroupId);
         }
         else {
            continue;
         }
         maps.add(map);
      }
      return maps;
   }

   /**
    * Resolves a member map (name and user_type "user" or "group", or the ids themselves) to the
    * ids stored in the member tables.
    */
   private final Member resolveMember(Map<String, Object> map, Connection con) throws ErrorCodeException, SQLException, StatusException {
      // Ids given in the map win: if any of the four is present they are used as given and the
      // name is not looked up.
      Member member = new Member();
      member.userIdId = MapValues.getLong(map, "useridid");
      member.userGroupId = MapValues.getLong(map, "usergroupid");
      member.contactDirGroupId = MapValues.getLong(map, "contactdirgroupid");
      member.genericUserGroupId = MapValues.getLong(map, "genericusergroupid");
      if (member.userIdId != null || member.userGroupId != null || member.contactDirGroupId != null || member.genericUserGroupId != null) {
         return member;
      }
      // Otherwise "name" and "user_type" are required; "user" and "group" are matched
      // case-insensitively and looked up by name within the org; an unknown name gives 404 and an
      // unknown type gives 400.
      String name = MapValues.getString(map, "name");
      String type = MapValues.getString(map, "user_type");
      if (StringUtils.isBlank(name) || type == null) {
         throw new ErrorCodeException("The entry " + map + " has not specified a name or a type.", 400);
      }
      if ("user".equalsIgnoreCase(type)) {
         member.userIdId = SecPkiSessionRegistry.getInstance().getUserGroupRepository().findUserIdByName(name, false, this.getOrgId());
         if (member.userIdId == null) {
            throw new ErrorCodeException("Could not find a user with name '" + name + "'.", 404, name);
         }
      }
      else if ("group".equalsIgnoreCase(type)) {
         member.userGroupId = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findIdByName(name, this.getOrgId(), con);
         if (member.userGroupId == null) {
            throw new ErrorCodeException("Could not find a user group with name '" + name + "'.", 404, name);
         }
      }
      else {
         throw new ErrorCodeException("Unknown user type '" + type + "' of the entry " + map + ".", 400);
      }
      return member;
   }

   private final List<Map<String, Object>> findCreatorUsers(Long templateId, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      // A template that is not found, or has no creator, yields an empty list rather than an
      // error.
      WorkflowTemplate template = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class).getTemplateById(templateId, con);
      if (template == null || template.getCreatorId() == null) {
         return Collections.emptyList();
      }
      Member creator = new Member();
      creator.userIdId = template.getCreatorId();
      return this.membersToMaps(Collections.singletonList(creator), appContext, con);
   }

   private final List<Map<String, Object>> findEditorUsers(Long templateId, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      return this.membersToMaps(this.findMembers(new WorkflAdmin(), templateId, appContext, con), appContext, con);
   }

   private final List<Map<String, Object>> findUserUsers(Long templateId, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      return this.membersToMaps(this.findMembers(new WorkflAccess(), templateId, appContext, con), appContext, con);
   }

   /**
    * Adds the users to the result under their type and name, e.g. "user:alice" or "group:sales".
    */
   private final void addUsersTo(Map<String, Object> result, List<Map<String, Object>> users) {
      // Keys are built from the map's user_type and name, so two members with the same type and
      // name share one entry and the later one wins.
      for (Map<String, Object> user : users) {
         result.put(user.get("user_type") + ":" + user.get("name"), user);
      }
   }

   /**
    * The plain data map of the template, with its id added explicitly.
    */
   private final Map<String, Object> templateToMap(WorkflowTemplate template) {
      Map<String, Object> map = RestRequestHandler.toDataMap(template);
      map.put("id", template.getId());
      return map;
   }

   /**
    * The template as a map; unless brief, with its documents, members, closures and steps.
    */
   final Map<String, Object> templateToMap(WorkflowTemplate template, boolean brief, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      // The detail lists below are read by template id from their own tables, with one query per
      // list and per step.
      Map<String, Object> map = this.templateToMap(template);
      if (brief) {
         return map;
      }
      Long templateId = template.getId();
      WorkflDocTmplt docPattern = new WorkflDocTmplt();
      docPattern.setWorkflowTemplateId(templateId);
      map.put("docids", new WorkflDocTmpltDao2(appContext, this.getDatabaseAccess()).findByExample(docPattern, con).stream()
            .map(Entity::getId).collect(Collectors.toList()));
      map.put("templatecreators", this.findCreatorUsers(templateId, appContext, con));
      map.put("templateeditors", this.findEditorUsers(templateId, appContext, con));
      map.put("templateusers", this.findUserUsers(templateId, appContext, con));
      map.put("portfoliomanagers", this.membersToMaps(this.findMembers(new WorkflowManager(), templateId, appContext, con), appContext, con));
      map.put("portfolioobservers", this.membersToMaps(this.findMembers(new WorkflowObserver(), templateId, appContext, con), appContext, con));
      List<Map<String, Object>> closures = new ArrayList<Map<String, Object>>();
      for (WorkflClosure closure : new WorkflowClosureDao(appContext, SecAppServerThread.create()).findByTemplate(templateId, con)) {
         closures.add(RestRequestHandler.toDataMap(closure));
      }
      map.put("closures", closures);
      StepSignerDao signerDao = new StepSignerDao(appContext, SecAppServerThread.create());
      WflActionOptionRepository optionRepository = new WflActionOptionRepository(appContext, SecAppServerThread.create());
      List<Map<String, Object>> steps = new ArrayList<Map<String, Object>>();
      for (WorkflowStep step : new WorkflowStepDao(appContext, SecAppServerThread.create()).findByTemplate(templateId, con)) {
         Map<String, Object> stepMap = RestRequestHandler.toDataMap(step);
         stepMap.put("id", step.getId());
         // Action details are only added for steps with an action; each one reads the action type,
         // access type and signature approval type of that action.
         if (step.getWorkflowActionId() != null) {
            stepMap.put("wflactiontypeid", optionRepository.getActionTypeId(step.getWorkflowActionId(), con));
            stepMap.put("accesstypeid", optionRepository.getAccessTypeId(step.getWorkflowActionId(), con));
            stepMap.put("sigapprovalid", optionRepository.getSigApprovalTypeId(step.getWorkflowActionId(), con));
         }
         List<Map<String, Object>> signers = new ArrayList<Map<String, Object>>();
         for (WorkflStepSigner signer : signerDao.findBySigningStep(step, con)) {
            signers.add(RestRequestHandler.toDataMap(signer));
         }
         stepMap.put("signers", signers);
         steps.add(stepMap);
      }
      map.put("steps", steps);
      return map;
   }

   /**
    * A template from the request parameters: new ones from WorkflowTemplateDao.createTemplate,
    * updates with only the values given (and the user who changed it).
    */
   private final WorkflowTemplate buildTemplate(boolean forUpdate, AppContext appContext, Connection con) throws ErrorCodeException {
      // For new templates the fields mapped from the body overlay the defaults of createTemplate
      // for the user and org; for updates they go into an empty template, so only the fields sent
      // are set.
      Map<String, Object> params = this.getRequestBody();
      WorkflowTemplate template = forUpdate ? new WorkflowTemplate() : WorkflowTemplateDao.createTemplate(this.getUserId(), this.getOrgId());
      try {
         BusinessLogic.mapToBo(params, template);
      } catch (AnnotationFieldException e) {
         throw new ErrorCodeException("Invalid workflow template parameters: " + e.getMessage(), 400, e);
      }
      // The first of "name", "shortname" and "workflowname" found sets the short name; when none
      // is sent, the name mapped by mapToBo (or the default) stays.
      String name = MapValues.getString(params, "name", "shortname", "workflowname");
      if (name != null) {
         template.setShortName(name);
      }
      // The request cannot move a template to another org or change its creator.
      template.setOrgId(forUpdate ? null : this.getOrgId());
      if (forUpdate) {
         template.setCreatorId(null);
         template.setModifiedBy(this.getUserId());
      }
      // A context id given as "workflowcontextid" or "contextid" is loaded first and its loaded id
      // is stored.
      Long contextId = MapValues.getLong(params, "workflowcontextid", "contextid");
      if (contextId != null) {
         template.setWorkflowContextId(this.loadContext(contextId, appContext, con).getId());
      }
      // Only new templates get deleted = false by default; an update leaves the flag unchanged
      // unless the body sets it.
      if (template.getDeleted() == null && !forUpdate) {
         template.setDeleted(Boolean.FALSE);
      }
      return template;
   }

   /**
    * The manager or observer entries of a request: each must name a user or group (or give its id).
    */
   private final List<Map<String, Object>> toSignerMaps(List<Map<String, Object>> entries) throws ErrorCodeException {
      // A null list yields an empty list, so no members are written.
      List<Map<String, Object>> signers = new ArrayList<Map<String, Object>>();
      if (entries == null) {
         return signers;
      }
      for (Map<String, Object> entry : entries) {
         Map<String, Object> signer = new HashMap<String, Object>();
         // Keys are lower-cased, so e.g. {"Name": "bob", "Type": "user"} becomes {"name": "bob",
         // "type": "user"}, and the line after then adds "user_type": "user".
         for (Map.Entry<String, Object> value : entry.entrySet()) {
            signer.put(value.getKey().toLowerCase(), value.getValue());
         }
         if (signer.get("user_type") == null && signer.get("type") != null) {
            signer.put("user_type", signer.get("type"));
         }
         // An entry that gives any of the four ids needs neither name nor type, matching
         // resolveMember, which uses the ids first.
         boolean hasId = signer.get("useridid") != null || signer.get("usergroupid") != null
               || signer.get("contactdirgroupid") != null || signer.get("genericusergroupid") != null;
         if (!hasId && (signer.get("name") == null || signer.get("user_type") == null)) {
            throw new ErrorCodeException("The entry " + entry + " has not specified a name or a type.", 400);
         }
         signers.add(signer);
      }
      return signers;
   }

   /**
    * On update all editor rows of the template are deleted first, so the request's list becomes
    * the full set; on create they are only added. Each entry is resolved to ids before its row is
    * built, so an unknown name fails before that row is stored.
    */
   private final void updateEditors(Long templateId, List<Map<String, Object>> editors, boolean replaceExisting, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      WorkflowAdminDao dao = new WorkflowAdminDao(appContext, SecAppServerThread.create());
      if (replaceExisting) {
         dao.deleteByTemplate(templateId, con);
      }
      for (Map<String, Object> editor : editors) {
         Member member = this.resolveMember(editor, con);
         WorkflAdmin admin = new WorkflAdmin();
         admin.setWorkflowTemplateId(templateId);
         admin.setUserIdId(member.userIdId);
         admin.setUserGroupId(member.userGroupId);
         admin.setContactDirGroupId(member.contactDirGroupId);
         admin.setGenericUserGroupId(member.genericUserGroupId);
         this.insertMember(dao, admin, con);
      }
   }

   /**
    * Same pattern as updateEditors for the user rows of the template: optional delete of all, then
    * resolve and insert each entry.
    */
   private final void updateUsers(Long templateId, List<Map<String, Object>> users, boolean replaceExisting, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      WorkflowAccessDao dao = new WorkflowAccessDao(appContext, SecAppServerThread.create());
      if (replaceExisting) {
         dao.deleteByTemplateId(templateId, con);
      }
      for (Map<String, Object> user : users) {
         Member member = this.resolveMember(user, con);
         WorkflAccess access = new WorkflAccess();
         access.setWorkflowTemplateId(templateId);
         access.setUserIdId(member.userIdId);
         access.setUserGroupId(member.userGroupId);
         access.setContactDirGroupId(member.contactDirGroupId);
         access.setGenericUserGroupId(member.genericUserGroupId);
         this.insertMember(dao, access, con);
      }
   }

   /**
    * Same pattern for the manager rows; the entries come from toSignerMaps.
    */
   private final void updateManagers(Long templateId, List<Map<String, Object>> managers, boolean replaceExisting, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      WorkflowManagerDao dao = new WorkflowManagerDao(appContext, SecAppServerThread.create());
      if (replaceExisting) {
         dao.deleteByTemplateId(templateId, con);
      }
      for (Map<String, Object> entry : managers) {
         Member member = this.resolveMember(entry, con);
         WorkflowManager manager = new WorkflowManager();
         manager.setWorkflowTemplateId(templateId);
         manager.setUserIdId(member.userIdId);
         manager.setUserGroupId(member.userGroupId);
         manager.setContactDirGroupId(member.contactDirGroupId);
         manager.setGenericUserGroupId(member.genericUserGroupId);
         this.insertMember(dao, manager, con);
      }
   }

   /**
    * Same pattern for the observer rows; the entries come from toSignerMaps.
    */
   private final void updateObservers(Long templateId, List<Map<String, Object>> observers, boolean replaceExisting, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      WorkflowObserverDao dao = new WorkflowObserverDao(appContext, SecAppServerThread.create());
      if (replaceExisting) {
         dao.deleteByWorkflowTemplateId(templateId, con);
      }
      for (Map<String, Object> entry : observers) {
         Member member = this.resolveMember(entry, con);
         WorkflowObserver observer = new WorkflowObserver();
         observer.setWorkflowTemplateId(templateId);
         observer.setUserIdId(member.userIdId);
         observer.setUserGroupId(member.userGroupId);
         observer.setContactDirGroupId(member.contactDirGroupId);
         observer.setGenericUserGroupId(member.genericUserGroupId);
         this.insertMember(dao, observer, con);
      }
   }

   /**
    * Inserts the member row unless the same row is already stored.
    */
   private final <T extends Entity> void insertMember(BusinessLogic<T> dao, T row, Connection con) throws SQLException, StatusException, ErrorCodeException {
      try {
         // countRows with the filled row as example skips exact duplicates, e.g. the same user
         // listed twice in one request.
         if (dao.countRows(row, con) == 0L) {
            dao.insert(row, con);
         }
      } catch (BoException e) {
         throw this.wrapError("Cannot save the workflow template member " + row, e);
      }
   }

   /**
    * On update all closures of the template are deleted first. A null list then leaves the
    * template without closures; on create it adds none.
    */
   private final void updateClosures(Long templateId, List<Map<String, Object>> closures, boolean replaceExisting, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      WorkflowClosureDao dao = new WorkflowClosureDao(appContext, SecAppServerThread.create());
      if (replaceExisting) {
         dao.deleteByTemplate(templateId, con);
      }
      if (closures == null) {
         return;
      }
      for (Map<String, Object> closureMap : closures) {
         WorkflClosure closure = new WorkflClosure();
         try {
            BusinessLogic.mapToBo(closureMap, closure);
         } catch (AnnotationFieldException e) {
            throw new ErrorCodeException("Invalid closure " + closureMap + ": " + e.getMessage(), 400, e);
         }
         // The id from the body is cleared and the template id forced, so every closure is
         // inserted as a new row of this template.
         closure.setId(null);
         closure.setWorkflowTemplateId(templateId);
         try {
            dao.insert(closure, con);
         } catch (BoException e) {
            throw this.wrapError("Cannot save the closure of workflow template " + templateId, e);
         }
      }
   }

   /**
    * Stores the forms given with their definition (no "formid" yet) for the org and puts the new
    * id into each map as "formid", so the steps can refer to them.
    */
   final void saveForms(List<Map<String, Object>> forms, Map<String, Object> params, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      if (forms == null) {
         return;
      }
      FormDao formDao = BusinessLogicRegistry.getInstance(FormDao.class);
      for (Map<String, Object> formMap : forms) {
         // Forms that already have a "formid" are existing forms and are skipped; only new
         // definitions are stored.
         if (MapValues.getLong(formMap, "formid") != null) {
            continue;
         }
         Form form = new Form();
         try {
            BusinessLogic.mapToBo(formMap, form);
         } catch (AnnotationFieldException e) {
            throw new ErrorCodeException("Invalid form " + formMap + ": " + e.getMessage(), 400, e);
         }
         // A new form always gets a fresh id and the session's org, whatever the body says.
         form.setId(null);
         form.setOrgId(this.getOrgId());
         try {
            formDao.upsertBo(form, con);
         } catch (BoException e) {
            throw this.wrapError("Cannot save the form " + formMap.get("name"), e);
         }
         // The id is written back into the caller's map, so the same list passed on to updateSteps
         // can link steps to these forms.
         formMap.put("formid", form.getId());
      }
   }

   /**
    * Stores the steps in their order (replacing the existing ones), each with its action, signers
    * and forms. Returns the step ids by their position (0 based).
    */
   private final Map<Integer, Long> updateSteps(Long templateId, List<Map<String, Object>> steps, List<Map<String, Object>> forms,
         Map<String, Object> params, boolean replaceExisting, boolean keepActions, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      // Positions count from 0 in request order; the map lets auto signature entries name a step
      // by its position.
      Map<Integer, Long> positions = new HashMap<Integer, Long>();
      WorkflowStepDao stepDao = new WorkflowStepDao(appContext, SecAppServerThread.create());
      // keepActions is false on every call here, so replaceExisting alone decides whether the
      // existing steps are deleted.
      if (replaceExisting && !keepActions) {
         stepDao.deleteByTemplate(templateId, con);
      }
      // With no "steps" list nothing more is stored; on update the template is then left without
      // steps.
      if (steps == null) {
         return positions;
      }
      WorkflowActionDao actionDao = new WorkflowActionDao(appContext, SecAppServerThread.create());
      StepSignerDao signerDao = new StepSignerDao(appContext, SecAppServerThread.create());
      FormWorkflowStepDao2 formStepDao = BusinessLogicRegistry.getInstance(FormWorkflowStepDao2.class);
      int position = 0;
      for (Map<String, Object> stepMap : steps) {
         WorkflowStep step = new WorkflowStep();
         step.setWorkflowTemplateId(templateId);
         step.setWorkflowIndex(Long.valueOf(position));
         step.setShortName(MapValues.getString(stepMap, "name", "shortname"));
         step.setDescription(MapValues.getString(stepMap, "description"));
         step.setNote(MapValues.getString(stepMap, "note"));
         step.setNoteEdit(MapValues.getBoolean(stepMap, "noteedit"));
         step.setWelcomeNote(MapValues.getString(stepMap, "welcomenote"));
         step.setUploadNote(MapValues.getString(stepMap, "uploadnote"));
         Long actionTypeId = MapValues.getLong(stepMap, "wflactiontypeid", "action");
         // The action type is the one required value of a step; it may be sent as
         // "wflactiontypeid" or "action".
         if (actionTypeId == null) {
            throw new ErrorCodeException("The step at position " + position + " has no action type.", 400);
         }
         Long sigApprovalId = MapValues.getLong(stepMap, "sigapprovalid", "sigapproval");
         Long accessTypeId = MapValues.getLong(stepMap, "accesstypeid", "auth");
         try {
            // A new action row is inserted for each step; access type and signature approval
            // default to 1 when the request leaves them out.
            step.setWorkflowActionId(actionDao.insertWorkflowActionWithType(accessTypeId != null ? accessTypeId : Long.valueOf(1L),
                  actionTypeId, sigApprovalId != null ? sigApprovalId : Long.valueOf(1L), true, con));
            stepDao.insert(step, con);
         } catch (BoException | DatabaseException2 e) {
            throw this.wrapError("Cannot save the step at position " + position + " of workflow template " + templateId, e);
         }
         // step.getId() is read after the insert, because signers, forms and positions all refer
         // to it.
         positions.put(Integer.valueOf(position), step.getId());

         for (Map<String, Object> signerMap : MapValues.getMapList(stepMap, "signers")) {
            WorkflStepSigner signer = StepSignerDao.populateSigner(signerMap, new WorkflStepSigner());
            signer.setWorkflowStepId(step.getId());
            if (signer.getSignerName() == null) {
               signer.setSignerName(MapValues.getString(signerMap, "name", "signername"));
            }
            // The type may be a number ("signertype" or "workflsignertypeid") or a name in
            // "signer_type" that SignerType converts; a number takes precedence.
            Long signerType = MapValues.getLong(signerMap, "signertype", "workflsignertypeid");
            if (signerType == null && MapValues.getString(signerMap, "signer_type") != null) {
               signerType = Long.valueOf(new SignerType(MapValues.getString(signerMap, "signer_type")).getType());
            }
            // a signer without a type is a user, as SignerType reads it
            signer.setSignerType(signerType != null ? signerType : Long.valueOf(SignerType.USER));
            // a user signer is bound to the user of its name
            signer.setUserIdId(MapValues.getLong(signerMap, "useridid"));
            // The lookup only runs when no "useridid" was sent; a name with no matching user
            // leaves the signer without a user id instead of failing.
            if (signer.getUserIdId() == null && signer.getSignerName() != null && new SignerType(signer.getSignerType()).isUser()) {
               SecSignID user = this.findSecSignId(signer.getSignerName(), appContext, con);
               signer.setUserIdId(user != null ? user.getUserIdId() : null);
            }
            try {
               signerDao.insert(signer, con);
            } catch (BoException e) {
               throw this.wrapError("Cannot save a signer of the step at position " + position, e);
            }
         }

         // The forms of each step are linked with sequence numbers 0, 1, 2 in the order
         // formIdsOfStep returns them.
         int sequence = 0;
         for (Long formId : this.formIdsOfStep(stepMap, forms, position)) {
            FormWorkflowStep formStep = new FormWorkflowStep();
            formStep.setFormId(formId);
            formStep.setWorkflowStepId(step.getId());
            formStep.setSequence(Integer.valueOf(sequence++));
            try {
               formStepDao.insert(formStep, con);
            } catch (BoException e) {
               throw this.wrapError("Cannot assign form " + formId + " to the step at position " + position, e);
            }
         }
         // Moves to the next position only after the step, its signers and its forms are all
         // stored.
         position++;
      }
      return positions;
   }

   /**
    * The forms of a step: those it names ("formids" or "formid") and those whose "step" is its
    * position.
    */
   private final List<Long> formIdsOfStep(Map<String, Object> stepMap, List<Map<String, Object>> forms, int position) {
      // Named ids come first, then the single "formid", then forms from the request whose "step"
      // (or "stepindex") equals this position; duplicates are dropped. Example: position 1 with
      // formids [4], formid 4 and forms [{step 1, formid 9}, {step 0, formid 2}] gives [4, 9].
      List<Long> formIds = new ArrayList<Long>();
      List<Long> named = MapValues.getLongList(stepMap, "formids");
      if (named != null) {
         formIds.addAll(named);
      }
      Long single = MapValues.getLong(stepMap, "formid");
      if (single != null && !formIds.contains(single)) {
         formIds.add(single);
      }
      if (forms != null) {
         for (Map<String, Object> form : forms) {
            // Forms that saveForms could not store, or that have no step, are not linked by
            // position.
            Long step = MapValues.getLong(form, "step", "stepindex");
            Long formId = MapValues.getLong(form, "formid");
            if (step != null && step.intValue() == position && formId != null && !formIds.contains(formId)) {
               formIds.add(formId);
            }
         }
      }
      return formIds;
   }

   /**
    * Replaces the automatic signature positions of the template with those of the request
    * ("autosigpos"), each attached to the step at its position ("stepindex").
    */
   private final void updateAutoSignatures(Long templateId, Map<String, Object> params, Map<Integer, Long> stepPositions,
         AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
      // All positions of the template are deleted first, so on update the request's "autosigpos"
      // list becomes the full set.
      AutoSigPosService2 dao = new AutoSigPosService2(appContext, SecAppServerThread.create());
      AutoSigPos pattern = new AutoSigPos();
      pattern.setTemplateId(templateId);
      dao.deleteByPattern(pattern, con);
      for (Map<String, Object> entry : MapValues.getMapList(params, "autosigpos")) {
         Long stepIndex = MapValues.getLong(entry, "stepindex", "step");
         // "stepindex" (or "step") is looked up among the steps stored by this request, e.g. index
         // 2 gives the id of the third new step; without an index, "workflowstepid" is used as
         // given.
         Long stepId = stepIndex != null ? stepPositions.get(Integer.valueOf(stepIndex.intValue())) : MapValues.getLong(entry, "workflowstepid");
         // An index beyond the stored steps, or neither key, fails the request with 400.
         if (stepId == null) {
            throw new ErrorCodeException("The automatic signature position " + entry + " names no step of the template.", 400);
         }
         this.createAutoSignature(templateId, entry, stepId, appContext, con);
      }
   }

   private final void createAutoSignature(Long templateId, Map<String, Object> entry, Long stepId, AppContext appContext, Connection con)
         throws SQLException, StatusException, ErrorCodeException {
      // The body fields are mapped first and then overridden, so the id, org, template and step
      // cannot come from the entry.
      AutoSigPos position = new AutoSigPos();
      try {
         BusinessLogic.mapToBo(entry, position);
      } catch (AnnotationFieldException e) {
         throw new ErrorCodeException("Invalid automatic signature position " + entry + ": " + e.getMessage(), 400, e);
      }
      position.setId(null);
      position.setOrgId(this.getOrgId());
      position.setTemplateId(templateId);
      position.setWorkflowStepId(stepId);
      // A position is active unless the entry says otherwise.
      if (position.getActive() == null) {
         position.setActive(Boolean.TRUE);
      }
      try {
         new AutoSigPosService2(appContext, SecAppServerThread.create()).upsertBo(position, con);
      } catch (BoException e) {
         throw this.wrapError("Cannot save the automatic signature position of workflow template " + templateId, e);
      }
   }
}
