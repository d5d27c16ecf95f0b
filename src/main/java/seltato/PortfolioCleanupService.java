/*
 * Runs scheduled clean-up and reminder jobs for signature-portal portfolios of one organisation,
 * and offers single-portfolio lookup, update, creation and state checks. The expiry and inactivity
 * runs each query portfolios older than a configured cutoff, write a history entry, call
 * deletePortfolio, collect the deleted names for one notice mail, and then warn workflow starters
 * about portfolios that will reach the cutoff soon. deletePortfolio removes dependent rows before
 * the portfolio row itself. The reminder run mails signers or workflow starters about portfolios
 * that have not changed for the configured hours. Every DAO and service is built from the same
 * context and session, and all work goes through the caller's connection.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.BlkSgnPStepSigner;
import welroren.workflow.bo.BulkSignProcess;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfMailPattrn;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * Business logic for WorkflPortfolio rows; the inherited findByExample, countRows, deleteBoCount,
 * update and replaceBo take the example objects built here as query filters.
 */
public class PortfolioCleanupService extends BusinessLogic<WorkflPortfolio> {
   public boolean isDeletionEnabled() {
      // Both the deletion run and the reminder run are gated by this same licence flag; the
      // message is only logged when the flag is off.
      boolean licensed = this.context.getLicense().isPortfolioDeletionEnabled();
      if (!licensed) {
         Logger.logInfo("Signature Portal expired and finished portfolio deletion thread not started, because it is disabled in the licence.");
      }

      return licensed;
   }

   public void deleteExpiredPortfolios(@NotNull OrgSchedule entry, Connection con) throws StatusException, SQLException, BoException, ErrorCodeException {
      Objects.requireNonNull(entry, "Cannot delete expired portfolios. Given OrgSchedule must not be null.");
      Long orgId = entry.getOrgId();
      // Settings are read per organisation, so each OrgSchedule entry is processed with its own
      // limits and mail settings.
      WorkflowConf config = SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getConfig(orgId);
      WorkflowHistoryDao2 historyDao = new WorkflowHistoryDao2(this.context, this.session);
      Integer deleteExpiredDays = config.getDeleteExpiredDays();
      // The whole expiry block, including its own pre-deletion reminders, is skipped unless the
      // configured day count passes this check against zero.
      if (SoapRequestUtils.isGreaterThan(deleteExpiredDays, 0L)) {
         // The cutoff lies the configured number of days in the past, for example 30 days back
         // when deleteExpiredDays is 30.
         Date expiredDate = DateUtils.daysFromNow(-deleteExpiredDays);
         Logger.logTrace("Checking signature portal portfolios of org '" + orgId + "' if portfolio is older than " + expiredDate);
         WorkflPortfolio filterBo = new WorkflPortfolio();
         filterBo.setOrgId(orgId);
         filterBo.addPatternCondition("dateChanged", 9, expiredDate);
         // The result is copied into an ArrayList so iter.remove below works and, once the loop
         // ends, the list holds only the portfolios that were kept.
         List<WorkflPortfolio> allExpired = new ArrayList(this.findByExample(filterBo, con));
         if (!CollectionUtils.isNullOrEmpty(allExpired)) {
            Set<String> deletedNames = new HashSet();
            Logger.logInfo("Found " + allExpired.size() + " signature portal portfolios in org with ID '" + orgId + "' which are older than " + expiredDate + '.');
            Iterator iter = allExpired.iterator();

            while(iter.hasNext()) {
               WorkflPortfolio portfolio = (WorkflPortfolio)iter.next();
               int status = portfolio.getPortfolioSignMode();
               // Three cases lead to deletion: a terminal status, status 1, or a portfolio whose
               // signers are ordered; any other portfolio stays in the list and is counted as not
               // deleted.
               if (WorkflPfStatusDao.isTerminalStatus(Integer.valueOf(status).intValue())) {
                  Logger.logVerbose("Remove signature portfolio with ID '" + portfolio.getId() + "' in org with ID '" + orgId + "' and in state '" + WorkflPfStatusDao.describeStatus(Integer.valueOf(status).intValue()) + "'.");
                  // The history entry is written before the delete, while the portfolio row still
                  // exists.
                  historyDao.insertFromPortfolio(portfolio, 41, con);
                  this.deletePortfolio(portfolio.getId(), con);
                  iter.remove();
                  // Names go into a set, so two deleted portfolios both named "Contract" appear
                  // once and make the notice report one deletion.
                  deletedNames.add(portfolio.getName());
               } else if (Integer.valueOf(1).equals(status)) {
                  Logger.logVerbose("Remove signature portfolio with ID '" + portfolio.getId() + "' in org with ID '" + orgId + "' and in state '" + WorkflPfStatusDao.describeStatus(Integer.valueOf(1)) + "' which is not attached to a workflow.");
                  historyDao.insertFromPortfolio(portfolio, 41, con);
                  this.deletePortfolio(portfolio.getId(), con);
                  iter.remove();
                  deletedNames.add(portfolio.getName());
               } else if (BooleanUtils.isTrue(portfolio.getSignerAreOrdered())) {
                  Logger.logVerbose("Remove signature portfolio with ID '" + portfolio.getId() + "' in org with ID '" + orgId + "' and in state '" + WorkflPfStatusDao.describeStatus(Integer.valueOf(status).intValue()) + "' which is a direct signature portfiolio.");
                  historyDao.insertFromPortfolio(portfolio, 41, con);
                  this.deletePortfolio(portfolio.getId(), con);
                  iter.remove();
                  deletedNames.add(portfolio.getName());
               }
            }

            // allExpired now holds only the portfolios the loop kept, so its size is the number
            // left undeleted.
            Logger.logInfo("" + allExpired.size() + " signature portfolios have not been deleted in org with ID '" + orgId + "' as the signature portfolios are not in an end state.");
            if (!deletedNames.isEmpty()) {
               // The notice is only sent when something was deleted and an address is configured;
               // the same deletedNames set supplies both the count and the joined list.
               String emailaddr = config.getStringSetting("delete_expired_portfolios_inform_emailaddr");
               if (StringUtils.hasText(emailaddr)) {
                  this.sendDeletionNotice(config, emailaddr, config.getStringSetting("delete_expired_portfolios_name"), new Date(), deletedNames, 44, con);
               }
            }
         }

         // This reminder is checked on every run in which expiry deletion is active, even when no
         // portfolio was deleted above.
         int reminderDays = config.getIntValue("inform_workflow_starter_days_before_portfolio_deletion");
         if (reminderDays > 0) {
            // The cutoff moves forward by the reminder lead time: with deleteExpiredDays 30 and
            // reminderDays 5 it is daysFromNow(-25), five days short of the deletion cutoff.
            Date reminderCondition = DateUtils.daysFromNow(-1 * deleteExpiredDays + reminderDays);
            filterBo = new WorkflPortfolio();
            filterBo.setOrgId(orgId);
            // The status list is passed as a list argument, the same way the waiting and active
            // status arrays are passed elsewhere.
            filterBo.addPatternCondition("workflPfStatusId", 12, Arrays.asList(3, 11));
            filterBo.addPatternCondition("dateChanged", 9, reminderCondition);
            List<WorkflPortfolio> portfoliosToRemindAbout = this.findByExample(filterBo, con);
            // Removes portfolios already reminded for their current step and records a reminder
            // for the rest, so each portfolio and step is announced once.
            this.filterAlreadyReminded(portfoliosToRemindAbout, con);
            // The date given to starters is reminderDays from now, the expected deletion date.
            SecPkiSessionRegistry.getInstance().getWorkflowMailService().informStartersAboutDeletion(portfoliosToRemindAbout, DateUtils.daysFromNow(reminderDays));
         }
      }

      // The inactivity run is independent of the expiry run; both may delete in the same call, and
      // a portfolio deleted above is not returned by this query.
      Integer deleteInactiveHours = config.getInactiveDeleteHours();
      if (SoapRequestUtils.isGreaterThan(deleteInactiveHours, 0L)) {
         // Hours are used here instead of days: with 72 configured hours the cutoff is 72 hours
         // back.
         Date inactiveDate = DateUtils.hoursFromNow(-1 * deleteInactiveHours);
         Logger.logTrace("Checking signature portal portfolios in org with ID '" + orgId + "' if portfolio is inactive since " + inactiveDate);
         WorkflPortfolio filterBo = new WorkflPortfolio();
         filterBo.setOrgId(orgId);
         filterBo.addPatternCondition("dateChanged", 9, inactiveDate);
         // The state filter already limits matches to waiting states, so the loop below deletes
         // every portfolio it gets without checking status again.
         filterBo.addPatternCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.waitingStatusIds));
         List<WorkflPortfolio> allInactive = new ArrayList(this.findByExample(filterBo, con));
         if (!allInactive.isEmpty()) {
            Set<String> deletedNames = new HashSet();
            Logger.logInfo("Found " + allInactive.size() + " signature portal portfolios in org with ID '" + orgId + "' which are inactive since " + inactiveDate + '.');
            Iterator iter = allInactive.iterator();

            WorkflPortfolio portfolio;
            int status;
            while(iter.hasNext()) {
               portfolio = (WorkflPortfolio)iter.next();
               // The sign-mode value is read only for the log message in this loop.
               status = portfolio.getPortfolioSignMode();
               // As in the expiry loop, history is written before the rows are removed.
               historyDao.insertFromPortfolio(portfolio, 41, con);
               Logger.logVerbose("Remove signature portfolio with ID '" + portfolio.getId() + "' in org with ID '" + orgId + "' and in state '" + WorkflPfStatusDao.describeStatus(status) + "'.");
               this.deletePortfolio(portfolio.getId(), con);
               iter.remove();
               deletedNames.add(portfolio.getName());
            }

            Logger.logInfo("" + allInactive.size() + " inactive signature portfolios have not been deleted in org with ID '" + orgId + "' as the signature portfolios are not in a pending or locked state.");
            if (!deletedNames.isEmpty()) {
               String emailaddr = config.getStringSetting("delete_inactive_portfolios_inform_emailaddr");
               if (StringUtils.hasText(emailaddr)) {
                  // This notice passes a different pattern type and operation name than the expiry
                  // notice, so the two runs can use separate mail templates.
                  this.sendDeletionNotice(config, emailaddr, config.getStringSetting("delete_inactive_portfolios_name"), new Date(), deletedNames, 45, con);
               }
            }
         }

         int reminderDays = config.getIntValue("inform_workflow_starter_days_before_portfolio_deletion");
         if (reminderDays > 0) {
            // Day lead time is converted to hours: with 72 inactive hours and 1 reminder day the
            // cutoff is hoursFromNow(-48).
            Date reminderCondition = DateUtils.hoursFromNow(-1 * deleteInactiveHours + reminderDays * 24);
            filterBo = new WorkflPortfolio();
            filterBo.setOrgId(orgId);
            filterBo.addPatternCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.waitingStatusIds));
            filterBo.addPatternCondition("dateChanged", 9, reminderCondition);
            List<WorkflPortfolio> portfoliosToRemindAbout = this.findByExample(filterBo, con);
            this.filterAlreadyReminded(portfoliosToRemindAbout, con);
            // The mail still quotes the deletion date in days from now, the same way as the expiry
            // reminder.
            SecPkiSessionRegistry.getInstance().getWorkflowMailService().informStartersAboutDeletion(portfoliosToRemindAbout, DateUtils.daysFromNow(reminderDays));
         }
      }

   }

   /**
    * Builds and sends one summary mail for a deletion run; it returns normally and sends nothing
    * only if the pattern send completes without a CodedAuthException.
    */
   private final void sendDeletionNotice(WorkflowConf entry, String emailaddr, String portfolioSet, Date now, Set<String> deletedNames, int patternType, Connection con) throws StatusException {
      // The language starts from the current context locale and is replaced by the organisation's
      // configured language when one is set.
      int userLangId = LanguageDao.codeToId(this.context.getLocale().getLanguage());
      if (entry.getLanguageId() != null) {
         userLangId = entry.getLanguageId().intValue();
      }

      String userLanguage = LanguageDao.idToLanguageCode(userLangId);
      // The two 2 arguments are DateFormat.MEDIUM for date and time, formatted in the chosen
      // language.
      String dateFormated = DateFormat.getDateTimeInstance(2, 2, Locale.forLanguageTag(userLanguage)).format(now);
      Map<String, Object> tags = new HashMap<>();
      // These placeholders are filled into the mail pattern; the status tag is fixed to "OK"
      // because the notice is sent only after all deletions in the run returned.
      tags.put("%DELETION_OPERATION_NAME%", portfolioSet);
      tags.put("%NUMBER_DELETED_PORTFOLIOS%", String.valueOf(deletedNames.size()));
      tags.put("%DELETED_PORTFOLIOS%", CollectionUtils.join(deletedNames, ", "));
      tags.put("%DELETION_DATE%", dateFormated);
      tags.put("%DELETION_STATUS%", "OK");

      try {
         EmailPatterns.createPattern(patternType, entry.getOrgId()).addEmailRecipient(emailaddr).setTagValues(tags).sendTo(userLanguage, con);
      } catch (CodedAuthException e) {
         // The coded exception is wrapped so callers only need to handle StatusException.
         throw new StatusException(e.getMessage(), e);
      }
   }

   /**
    * Trims the given list in place, so the list must support Iterator.remove; portfolios left in
    * it afterwards are the ones that should get a reminder now.
    */
   private final void filterAlreadyReminded(@NotNull List<WorkflPortfolio> portfoliosToBeRemindedAbout, Connection con) throws StatusException, SQLException {
      Objects.requireNonNull(portfoliosToBeRemindedAbout, "Cannot filter already reminded portfolios. Given portfoliosToBeRemindedAbout must not be null.");
      WrkflPfSgnrRmdrDao dao = new WrkflPfSgnrRmdrDao(this.context, this.session);
      Iterator iter = portfoliosToBeRemindedAbout.iterator();

      while(iter.hasNext()) {
         WorkflPortfolio portfolio = (WorkflPortfolio)iter.next();
         WrkflPfSgnrRmdr reminder = new WrkflPfSgnrRmdr();
         reminder.setWorkflPortfolioId(portfolio.getId());
         reminder.setWorkflPfStepId(portfolio.getWorkflPfStepId());
         // A reminder counts as already sent when one exists for the same portfolio and the same
         // current step, so a portfolio that moves to another step can be reminded again.
         List<WrkflPfSgnrRmdr> reminders = this.findByExample(reminder, con);
         if (!reminders.isEmpty()) {
            Logger.logVerbose("Workflow-Starter of portfolio with ID " + portfolio.getId() + " and stepID " + portfolio.getWorkflPfStepId() + " has already been reminded. Will not send reminder again.");
            iter.remove();
         } else {
            Logger.logVerbose("Workflow-Starter of portfolio with ID " + portfolio.getId() + " and stepID " + portfolio.getWorkflPfStepId() + " has not been reminded yet. Will send reminder.");
            // The reminder is recorded now, before the caller sends the mail, so a later run skips
            // this portfolio and step even if sending fails.
            dao.saveReminder(portfolio, portfolio.getCurrentStep(), new Date(), 1, true, con);
         }
      }

   }

   public boolean isReminderEnabled() {
      // Uses the same licence flag as isDeletionEnabled; only the log text differs.
      boolean licensed = this.context.getLicense().isPortfolioDeletionEnabled();
      if (!licensed) {
         Logger.logInfo("Signature Portal inactive portfolio reminder thread not started, because it is disabled in the licence.");
      }

      return licensed;
   }

   public void sendReminders(@NotNull OrgSchedule entry, Connection con) throws StatusException, SQLException, BoException, ErrorCodeException {
      Objects.requireNonNull(entry, "Cannot send mail to remind signer and/or inform starter. Given OrgSchedule must not be null.");
      Long orgId = entry.getOrgId();
      WorkflowConf config;
      // Configuration errors are wrapped as StatusException here, while deleteExpiredPortfolios
      // lets ErrorCodeException propagate.
      try {
         config = SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getConfig(orgId);
      } catch (ErrorCodeException e) {
         throw new StatusException(e.getMessage(), e);
      }

      // A null setting turns off that kind of mail; signer reminders are processed before starter
      // information, and an exception in the first stops the second.
      if (config.getReminderHours() != null) {
         this.remindOrInform(true, orgId, config, con);
      }

      if (config.getInformHours() != null) {
         this.remindOrInform(false, orgId, config, con);
      }

   }

   /**
    * Shared by the signer reminder and the starter information; the remind flag picks both the
    * hour setting and the action for each portfolio.
    */
   private final void remindOrInform(boolean remind, @NotNull Long orgId, @NotNull WorkflowConf config, Connection con) throws BoException, SQLException, StatusException, ErrorCodeException {
      Objects.requireNonNull(orgId, "Cannot remind signer or inform workflow starter. Given orgID must not be null.");
      Objects.requireNonNull(config, "Cannot remind signer or inform workflow starter. Given WorkflowConfig must not be null.");
      // Unboxing requires the chosen hour setting to be non-null, which sendReminders checks
      // before calling.
      int inactiveHours = remind ? config.getReminderHours() : config.getInformHours();
      if (inactiveHours > 0) {
         Date condition = DateUtils.hoursFromNow(-1 * inactiveHours);
         Logger.logVerbose("Checking all portfolios in org with ID '" + orgId + "'. " + (remind ? "Reminding signers" : "Informing WorkflowManager(s) about inactivity since " + condition + '.'));
         WorkflPortfolio filterBo = new WorkflPortfolio();
         filterBo.setOrgId(orgId);
         // Only portfolios with unordered signers are queried, so the direct-sign portfolios
         // handled by getDirectSignPortfolios get no reminder.
         filterBo.setSignerAreOrdered(false);
         filterBo.addPatternCondition("dateChanged", 9, condition);
         filterBo.addPatternCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.activeStatusIds));
         List<WorkflPortfolio> activePortfolios = this.findByExample(filterBo, con);
         if (!activePortfolios.isEmpty()) {
            Logger.logTrace("Found " + activePortfolios.size() + " pending portfolios in org with ID '" + orgId + "' which have been inactive for " + inactiveHours + " hours. Will " + (remind ? "remind signers" : "inform WorkflowManager(s)") + '.');
            WorkflowMailService mailService = SecPkiSessionRegistry.getInstance().getWorkflowMailService();
            Iterator portfolioIter = activePortfolios.iterator();

            // The nested loops act as one loop over the portfolios; the method returns as soon as
            // the iterator is exhausted.
            while(true) {
               while(true) {
                  while(true) {
                     if (!portfolioIter.hasNext()) {
                        return;
                     }

                     WorkflPortfolio portfolio = (WorkflPortfolio)portfolioIter.next();
                     // Without a current step no recipient can be determined, so the portfolio is
                     // skipped with a warning and the loop goes on.
                     if (portfolio.getWorkflPfStepId() == null) {
                        Logger.logWarning("WorkflowPortfolioStepID is null in portfolio " + portfolio + ". No mail will be sent.");
                     } else if (WorkflPfStatusDao.isApprovalRelated(portfolio.getPortfolioType())) {
                        Logger.logVerbose("The workflow portfolio with ID '" + portfolio.getId() + "' is waiting for an action of a WorkflowManager. No reminder mail will be sent to the signer.");
                     } else if (remind) {
                        WorkflPfStepDao2 workflPfStepDao = new WorkflPfStepDao2(this.context, this.session);
                        WorkflPfStep step;
                        // PDF-only portfolios remind just the signers of the current step; if that
                        // step no longer loads, nothing is sent.
                        if (Boolean.TRUE.equals(portfolio.getPdfOnly())) {
                           step = workflPfStepDao.loadById(portfolio.getWorkflPfStepId(), con);
                           if (step != null) {
                              mailService.sendSignerReminders(portfolio, step);
                           }
                        } else {
                           // Other portfolios remind every step whose processed flag is FALSE; a
                           // step with a null flag is skipped.
                           List<WorkflPfStep> workflPfSteps = workflPfStepDao.findOrderedByPortfolio(portfolio.getId(), con);
                           Iterator stepIter = workflPfSteps.iterator();

                           while(stepIter.hasNext()) {
                              step = (WorkflPfStep)stepIter.next();
                              if (Boolean.FALSE.equals(step.getProcessed())) {
                                 mailService.sendSignerReminders(portfolio, step);
                              }
                           }
                        }
                     } else {
                        // Failures informing one starter are logged and the loop continues with
                        // the next portfolio, while exceptions from signer reminders propagate.
                        try {
                           mailService.remindStarterAboutInactive(portfolio);
                        } catch (SQLException | StatusException | ErrorCodeException e) {
                           Logger.logException(e);
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Deletes every portfolio of the organisation with all dependent data, one at a time through
    * deletePortfolio.
    */
   public long deleteAllForOrg(@NotNull Long orgId, Connection con) throws SQLException, StatusException {
      WorkflPortfolio filterBo = new WorkflPortfolio();
      filterBo.setOrgId(orgId);
      Iterator iter = this.findByExample(filterBo, con).iterator();

      while(iter.hasNext()) {
         WorkflPortfolio p = (WorkflPortfolio)iter.next();
         this.deletePortfolio(p.getId(), con);
      }

      // The returned value is the count reported by this last delete with the org filter, not the
      // number of portfolios handled by the loop.
      return this.deleteBoCount(filterBo, con);
   }

   private final void deleteSteps(@NotNull Long id, Connection con) throws StatusException, SQLException {
      Objects.requireNonNull(id, "Given portfolio ID must not be null.");
      WorkflPfStepDao2 workflPfStepDao = new WorkflPfStepDao2(this.context, this.session);
      // The true flag is passed on to WorkflPfStepDao2.deleteByPortfolio together with the
      // portfolio ID.
      workflPfStepDao.deleteByPortfolio(id, true, con);
   }

   /**
    * Data rows are deleted first, then the upload-document rows they point to, so no data row is
    * left referring to a removed upload document.
    */
   private final void deleteUploadDocEntries(Long id, Connection con) throws StatusException, SQLException, AnnotationFieldException, QbePatternConditionException, BoException {
      if (id != null) {
         this.deleteUploadDocLinks(id, con);
         PortfolioUploadDocDao uploadDocDao = new PortfolioUploadDocDao(this.context, this.session);
         WorkflPfUpldDoc filterBo = new WorkflPfUpldDoc();
         // The portfolio ID given to this method is matched against the workflPfStepId field of
         // the upload-document rows.
         filterBo.setWorkflPfStepId(id);
         long deleted = uploadDocDao.deleteBoCount(filterBo, con);
         Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfUpldDoc for portfolio ID '" + id + "'.");
      }
   }

   private final void deleteUploadDocLinks(Long id, Connection con) throws StatusException, SQLException, AnnotationFieldException, QbePatternConditionException, BoException {
      if (id != null) {
         WorkflPfUpDocDatDao uploadDocDatDao = new WorkflPfUpDocDatDao(this.context, this.session);
         WorkflPfUpldDoc childFilterBo = new WorkflPfUpldDoc();
         // The value set here is the column the sub-select returns, in the same way the bulk
         // signer sub-select sets wflPfStepSignerId.
         childFilterBo.setDocumentIndex(1L);
         // sub-select on the upload documents of the portfolio
         WorkflPfUpldDoc parentFilterBo = new WorkflPfUpldDoc();
         parentFilterBo.setSelectListPattern(childFilterBo);
         parentFilterBo.setEntityName("WorkflPfUpldDoc");
         parentFilterBo.setWorkflPfStepId(id);
         WorkflPfUpDocDat grandParentFilterBo = new WorkflPfUpDocDat();
         // Deletes WorkflPfUpDocDat rows whose workflPfUpldDocId is among the upload documents
         // selected by parentFilterBo.
         grandParentFilterBo.addPatternCondition("workflPfUpldDocId", 12, parentFilterBo);
         long deleted = uploadDocDatDao.deleteBoCount(grandParentFilterBo, con);
         Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfUpldDoc for portfolio ID '" + id + "'.");
      }
   }

   /**
    * Removes annotations, access rows, revisions and approvals before the portfolio documents,
    * which go last.
    */
   private final void deleteSignatureRelatedData(@NotNull Long id, Connection con) throws StatusException, SQLException {
      Objects.requireNonNull(id, "Given portfolio ID must not be null.");
      RevisionDocDao revisionsDao = new RevisionDocDao(this.context, this.session);
      WorkflDocumentDao2 customDocumentDao = new WorkflDocumentDao2(this.context, this.session);
      WflPfDocSigAnnotDao sigAnnotDao = new WflPfDocSigAnnotDao(this.context, this.session);
      DocAccessDao accessDao = new DocAccessDao(this.context, this.session);
      WorkflPfApprovalService approvalDao = new WorkflPfApprovalService(this.context, this.session);
      WflPfDocSigAnnot filterAnnot = new WflPfDocSigAnnot();
      filterAnnot.setWorkflPortfolioId(id);
      long deleted = sigAnnotDao.deleteBoCount(filterAnnot, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfDocSigAnno for portfolio ID '" + id + "'.");
      WorkflPfDocAccess filterAccess = new WorkflPfDocAccess();
      filterAccess.setWorkflPortfolioId(id);
      deleted = accessDao.deleteBoCount(filterAccess, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfDocAccess for portfolio ID '" + id + "'.");
      WorkflRevsnDoc filterRevision = new WorkflRevsnDoc();
      filterRevision.setPortfolioId(id);
      deleted = revisionsDao.deleteBoCount(filterRevision, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WorkflRevsnDoc for portfolio ID '" + id + "'.");
      deleted = approvalDao.deleteByPortfolioId(id, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WorkflApproval for portfolio ID '" + id + "'.");
      customDocumentDao.deletePortfolioDocuments(id, con);
   }

   /**
    * Removes one portfolio with all its dependent rows; a failure in any step throws and leaves
    * the rows not yet reached in place, and undoing earlier deletes is up to the caller's
    * connection handling.
    */
   public void deletePortfolio(@NotNull Long id, Connection con) throws StatusException, SQLException {
      Objects.requireNonNull(id, "Given portfolio ID must not be null.");
      WorkflPortfolio portfolio = this.getPortfolio(id, con);
      // The bulk sign process is removed only with the last remaining portfolio of its group.
      if (portfolio.getBulkSignGroupId() != null) {
         WorkflPortfolio groupFilterBo = new WorkflPortfolio();
         groupFilterBo.setBulkSignGroupId(portfolio.getBulkSignGroupId());
         // The count still includes this portfolio: in a group of three, the first two deletions
         // keep the bulk sign process and the third removes it.
         if (this.countRows(groupFilterBo, con) <= 1L) {
            this.deleteBulkSignProcess(portfolio.getBulkSignGroupId(), con);
         }
      }

      // Dependent data is removed in this order and the portfolio row last, so every earlier step
      // can still filter by the portfolio's ID and org.
      this.deleteArchivePortfolios(portfolio, con);
      this.deleteSignatureRelatedData(id, con);
      this.deleteUploadDocRequests(id, con);
      this.deleteSteps(id, con);
      this.deleteRefuseAndApprovalData(id, con);
      this.deleteMailAndMetadata(id, portfolio.getOrgId(), con);
      WorkflPortfolio filterBo = new WorkflPortfolio();
      filterBo.setId(id);
      long deleted = this.deleteBoCount(filterBo, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WorkflPortfolio with ID " + id);
   }

   /**
    * Order matters: document-signer rows that point at step signers go first, then the step signer
    * rows, then the process record itself.
    */
   private final void deleteBulkSignProcess(Long bulkSignProcessId, Connection con) throws SQLException, StatusException {
      Objects.requireNonNull(bulkSignProcessId, "Given bulkSignProcessID must not be null.");
      this.deleteBulkSignerSteps(bulkSignProcessId, con);
      BulkStepSignerService bulkStepSignerService = new BulkStepSignerService(this.context, this.session);
      BlkSgnPStepSigner filterBs = new BlkSgnPStepSigner();
      filterBs.setBulkSignProcessId(bulkSignProcessId);
      bulkStepSignerService.deleteBoCount(filterBs, con);
      this.deleteBulkSignProcessRecord(bulkSignProcessId, con);
   }

   private final void deleteBulkSignerSteps(Long bulkSignProcessId, Connection con) throws StatusException, SQLException {
      Objects.requireNonNull(bulkSignProcessId, "Given bulkSignProcessID must not be null.");
      BlkSgnPStepSigner parentFilterBo = new BlkSgnPStepSigner();
      // Marks the column returned by the sub-select over step signers of the process.
      parentFilterBo.setWflPfStepSignerId(1L);
      // sub-select on the step signers of the bulk sign process
      BlkSgnPStepSigner grandParentFilterBo = new BlkSgnPStepSigner();
      grandParentFilterBo.setSelectListPattern(parentFilterBo);
      grandParentFilterBo.setBulkSignProcessId(bulkSignProcessId);
      grandParentFilterBo.setEntityName("BlkSgnPStepSigner");
      WflPfBSSgnDocSgn filterBo = new WflPfBSSgnDocSgn();

      try {
         // The condition deletes WflPfBSSgnDocSgn rows whose step signer is among those selected
         // for this bulk sign process; the pattern failure is wrapped as StatusException.
         filterBo.addPatternCondition("WflPfStepSignerId", 12, grandParentFilterBo);
      } catch (BoException e) {
         throw new StatusException("Error adding a Pattern Condition: WflPfStepSignerId", e);
      }

      WflPfBSSgnDocSgnDao dao = new WflPfBSSgnDocSgnDao(this.context, this.session);
      dao.deleteBoCount(filterBo, con);
   }

   private final void deleteBulkSignProcessRecord(Long bulkSignProcessId, Connection con) throws SQLException, StatusException {
      Objects.requireNonNull(bulkSignProcessId, "Given bulkSignProcessID must not be null.");
      BulkSignProcessService bulkSignProcessService = new BulkSignProcessService(this.context, this.session);
      BulkSignProcess filterBo = new BulkSignProcess();
      filterBo.setBulkSignProcessId(bulkSignProcessId);
      long deleted = bulkSignProcessService.deleteBoCount(filterBo, con);
      // Exactly one record must go: zero means the process was not found, and more than one is
      // reported as an error, though those rows were already deleted when it is thrown.
      if (deleted == 0L) {
         throw new StatusException("Did not find BulkSignProcess with ID '" + bulkSignProcessId + "'.");
      } else if (deleted != 1L) {
         throw new StatusException("Deleted " + deleted + " BulkSignProcesses with ID '" + bulkSignProcessId + "'. Must be exactly 1!");
      }
   }

   /**
    * Wraps the upload-document clean-up so deletePortfolio sees only StatusException from it.
    */
   private final void deleteUploadDocRequests(@NotNull Long id, Connection con) throws StatusException {
      Objects.requireNonNull(id, "Given portfolio ID must not be null.");

      try {
         this.deleteUploadDocEntries(id, con);
      } catch (BoException | SQLException e) {
         throw new StatusException("Cannot delete workflow upload document requests from WorkflPortfolio: " + id + e.getMessage(), e);
      }
   }

   private final void deleteArchivePortfolios(@NotNull WorkflPortfolio w, Connection con) throws StatusException {
      Objects.requireNonNull(w, "Given portfolio must not be null.");
      ArchPortfolioDao archivePortfolioDao = new ArchPortfolioDao(this.context, this.session);

      try {
         // Archive portfolios are matched by both portfolio ID and organisation ID.
         archivePortfolioDao.deleteArchivePortfolios(w.getId(), w.getOrgId(), con);
      } catch (BoException | SQLException e) {
         throw new StatusException("Cannot delete archive portfolios and archive documents for WorkflPortfolio: " + w.getId() + e.getMessage(), e);
      }
   }

   private final void deleteRefuseAndApprovalData(@NotNull Long portfolioId, Connection con) throws StatusException, SQLException {
      Objects.requireNonNull(portfolioId, "Given portfolio ID must not be null.");

      long deleted;
      // Only the refuse clean-up is wrapped; exceptions from the approval-data and option deletes
      // below pass through unchanged.
      try {
         WorkflPfRefuseDao workflPfRefuseDao = new WorkflPfRefuseDao(this.context, this.session);
         deleted = workflPfRefuseDao.deleteByPortfolioId(portfolioId, con);
         Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfRefuse for portfolio ID '" + portfolioId + "'.");
      } catch (QbePatternConditionException | SQLException | StatusException e) {
         throw new StatusException("Cannot delete WorkflPfRefuse entries for WorkflPortfolio: " + portfolioId + e.getMessage(), e);
      }

      WorkflowApprovDataDao workflowApprovDataDao = new WorkflowApprovDataDao(this.context, this.session);
      deleted = workflowApprovDataDao.deleteByPortfolio(portfolioId, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WorkflApprovData for portfolio ID '" + portfolioId + "'.");
      WfPfAnOptPortfDao wfPfAnOptPortfDao = new WfPfAnOptPortfDao(this.context, this.session);
      // This DAO also receives the context explicitly besides its constructor.
      deleted = wfPfAnOptPortfDao.deletePortfolioOptions(portfolioId, this.context, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WfPfAnOptPortf for portfolio ID '" + portfolioId + "'.");
   }

   /**
    * Removes mail patterns, signer reminders, closures, managers, observers and metadata for the
    * portfolio, each delete logging its count.
    */
   private final void deleteMailAndMetadata(@NotNull Long portfolioId, @NotNull Long orgId, Connection con) throws StatusException, SQLException {
      Objects.requireNonNull(portfolioId, "Given portfolio ID must not be null.");
      Objects.requireNonNull(orgId, "Given orgID must not be null.");
      PortfolioDataDao portfolioDataDao = new PortfolioDataDao(this.context, this.session);
      WorkflPfMailPattrn filterMailPattrn = new WorkflPfMailPattrn();
      filterMailPattrn.setWorkflPortfolioId(portfolioId);
      long deleted = portfolioDataDao.deleteBoCount(filterMailPattrn, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfMailPattrn for portfolio ID '" + portfolioId + "'.");
      WrkflPfSgnrRmdrDao wrkflPfSgnrRmdrDao = new WrkflPfSgnrRmdrDao(this.context, this.session);
      WrkflPfSgnrRmdr filterBo = new WrkflPfSgnrRmdr();
      filterBo.setWorkflPortfolioId(portfolioId);
      // Deleting reminder rows here means filterAlreadyReminded finds nothing for this portfolio
      // afterwards.
      deleted = wrkflPfSgnrRmdrDao.deleteBoCount(filterBo, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WrkflPfSgnrRmdr for portfolio ID '" + portfolioId + "'.");
      WorkflPfClosureService workflPfClosureService = new WorkflPfClosureService(this.context, this.session);
      deleted = workflPfClosureService.deleteByPortfolioId(portfolioId, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfClosure");
      PortfolioManagerDao portfolioManagerDao = new PortfolioManagerDao(this.context, this.session);
      deleted = portfolioManagerDao.deleteByPortfolioId(portfolioId, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfManager for portfolio ID '" + portfolioId + "'.");
      PortfolioObserverDao portfolioObserverDao = new PortfolioObserverDao(this.context, this.session);
      deleted = portfolioObserverDao.deleteByPortfolioId(portfolioId, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfObserver for portfolio ID '" + portfolioId + "'.");
      PortfolioMetaDataDao portfolioMetaDataDao = new PortfolioMetaDataDao(this.context, this.session);
      // Metadata is matched by portfolio ID together with organisation ID, the reason orgId is
      // required.
      deleted = portfolioMetaDataDao.deleteByPortfolioAndOrg(portfolioId, orgId, con);
      Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfMetaData for portfolio ID '" + portfolioId + "'.");
   }

   /**
    * Returns the user's portfolios with ordered signers in the organisation; the same flag makes
    * deleteExpiredPortfolios treat a portfolio as a direct signature portfolio.
    */
   public List<WorkflPortfolio> getDirectSignPortfolios(@NotNull Long userId, @NotNull Long orgId, Consumer<WorkflPortfolio> portfolioFilterConsumer, Connection con) throws SQLException {
      Objects.requireNonNull(userId, "Cannot get direct signature portfolios for user. UserIdId is null.");
      Objects.requireNonNull(orgId, "Cannot get direct signature portfolios for user. OrgId is null.");
      WorkflPortfolio filterBo = new WorkflPortfolio();
      filterBo.setUserId(userId);
      filterBo.setOrgId(orgId);
      filterBo.setSignerAreOrdered(true);
      // The consumer runs after the fixed fields are set, so it can add conditions to the filter
      // or overwrite user, org or the signer flag before the query.
      if (portfolioFilterConsumer != null) {
         portfolioFilterConsumer.accept(filterBo);
      }

      return this.findByExample(filterBo, con);
   }

   public long countPortfoliosByName(String portfolioName, Long orgId, Connection con) throws SQLException {
      Objects.requireNonNull(orgId, "Cannot get number of workflow portfolio by name. OrgId is null.");
      WorkflPortfolio filterBo = new WorkflPortfolio();
      filterBo.setOrgId(orgId);
      filterBo.setPortfolioName(portfolioName);
      // Counts exact name matches inside one organisation, for example to check whether a name is
      // already used.
      return this.countRows(filterBo, con);
   }

   /**
    * Writes the set attributes of newValues into the portfolios that match the set attributes of
    * selection.
    *
    * @return the number of portfolios updated
    */
   public long updatePortfolio(WorkflPortfolio newValues, WorkflPortfolio selection, Connection con) throws StatusException, SQLException {
      try {
         return this.update(newValues, selection, con);
      } catch (BoException e) {
         throw new StatusException("Cannot update the workflow portfolios: " + e.getMessage(), e);
      }
   }

   /**
    * Writes the set attributes of the portfolio into its row, found by its id.
    *
    * @return the number of portfolios updated
    */
   public long updatePortfolio(WorkflPortfolio portfolio, Connection con) throws StatusException, SQLException {
      // The selection holds only the ID, so at most the one row with that ID is matched; the
      // portfolio must not be null.
      WorkflPortfolio selection = new WorkflPortfolio();
      selection.setId(portfolio.getId());
      return updatePortfolio(portfolio, selection, con);
   }

   public WorkflPortfolio getPortfolio(Long portfolioId, Connection con) throws SQLException, StatusException {
      // Loads the portfolio by primary key through the base class.
      return this.findById(portfolioId, con);
   }

   /**
    * Writes portfolioIdDestination into the workflPfStepId field of the row selected by
    * portfolioId, leaving the row's other fields to replaceBo.
    */
   public void transferPortfolio(Long portfolioId, Long portfolioIdDestination, Connection con) throws BoException, StatusException, SQLException {
      WorkflPortfolio upsert = new WorkflPortfolio();
      upsert.setWorkflPfStepId(portfolioIdDestination);
      WorkflPortfolio filterBo = new WorkflPortfolio();
      filterBo.setId(portfolioId);
      this.replaceBo(upsert, filterBo, con);
   }

   /**
    * Builds an unsaved portfolio with default values; user and org are required and checked before
    * anything is set.
    */
   public static WorkflPortfolio createPortfolio(String portfolioName, Long userId, Long orgId) throws StatusException {
      if (userId == null) {
         throw new StatusException("Cannot create a new portfolio. UserIdId is null.");
      } else if (orgId == null) {
         throw new StatusException("Cannot create a new portfolio. OrgId is null.");
      } else {
         Date now = new Date();
         WorkflPortfolio wPortfolio = new WorkflPortfolio();
         wPortfolio.setPortfolioName(portfolioName);
         // A blank name is replaced by the creation time's toString, so the portfolio always gets
         // a name.
         if (StringUtils.isBlank(portfolioName)) {
            wPortfolio.setPortfolioName(now.toString());
         }

         wPortfolio.setCreatedDate(now);
         wPortfolio.setChangedDate(now);
         wPortfolio.setUserId(userId);
         wPortfolio.setOrgId(orgId);
         // Type 1 is the value isStateDraft checks, so a portfolio created here counts as a draft.
         wPortfolio.setPortfolioType(1);
         wPortfolio.setPortfolioSignMode(1);
         wPortfolio.setSignerAreOrdered(false);
         wPortfolio.setPdfOnly(true);
         wPortfolio.setSealDocsAtEnd(false);
         // transaction ID: random part, org, user and creation time
         byte[] random = RandomBytes.generate(32);
         // The ID is the random part, org, user and creation millis joined by dashes: orgId 5 and
         // userId 42 give "<random>-5-42-<millis>".
         wPortfolio.setTransactionId(new String(random, StandardCharsets.UTF_8) + "-" + orgId + "-" + userId + "-" + now.getTime());
         return wPortfolio;
      }
   }

   public static boolean isStateNew(WorkflPortfolio workflPortfolio) {
      return hasState(workflPortfolio, 7);
   }

   public static boolean isStatePending(WorkflPortfolio workflPortfolio) {
      return hasState(workflPortfolio, 2);
   }

   public static boolean isStateDraft(WorkflPortfolio workflPortfolio) {
      return hasState(workflPortfolio, 1);
   }

   /**
    * An end state is any of four type values; anything else, including a missing type, is not an
    * end state.
    */
   public static boolean isEndState(WorkflPortfolio workflPortfolio) {
      return hasState(workflPortfolio, 10) || hasState(workflPortfolio, 43) || hasState(workflPortfolio, 47) || hasState(workflPortfolio, 44);
   }

   private static boolean hasState(WorkflPortfolio workflPortfolio, int state) {
      // States are read from the portfolio type, not the sign mode; a null portfolio or null type
      // yields false and never an unboxing error.
      return workflPortfolio != null && workflPortfolio.getPortfolioType() != null ? workflPortfolio.getPortfolioType() == state : false;
   }

   @Override
   protected WorkflPortfolio newBo() {
      return new WorkflPortfolio();
   }

   /**
    * The context and session given here are handed on to every DAO and service the methods create.
    */
   public PortfolioCleanupService(AppContext context, SecAppServerThread session) {
      super(context, session);
   }
}
