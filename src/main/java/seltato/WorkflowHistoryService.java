/*
 * Writes audit entries for a workflow portfolio and returns each saved entry. Every public
 * updateWorkflowHistory variant delegates to the seven-argument one. That method reads the acting
 * user from the request-scoped session. It then saves before and/or after snapshot rows of changed
 * steps or signers, chosen by the runtime type of the change holder. Next it fills in portfolio,
 * step, signer, status and protocol-configured eID data and inserts the history row through
 * insertWorkflowHistory. That row's id keys a notes-history row and, for signed statuses, one
 * document-history row per document with content and signature digests; getWorkflowDocuments and
 * attachDocumentAccess load the documents when the event supplies none.
 */
package seltato;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfSgnrChange;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrflPfStepChange;

/**
 * This service writes the workflow history entries. Besides the arguments of the
 * updateWorkflowHistory methods it uses the current user session, the protocol configuration
 * and the step, signer and document data of the portfolio.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowHistoryService {

  /** Getter names passed when copying step attributes into a step change record */
  private final static String [] STEP_COPY_GETTERS =
                     {"getProcessed", "getProcessedBy", "getModifiedBy", "getWorkflowStepSigner", 
                      "isWorkflowStep", "getWorkflowStep", "getPrevStep", "getNextStep",
                      "getWorkflStepAccess","getWorkflSigApproval","getWorkflPfSigApprov" ,
                      "getDefaultWorkflPfStep", "getUploadNote", "getChildrenAsList" };

  /** Getter names passed when copying signer attributes into a signer change record */
  private final static String [] SIGNER_COPY_GETTERS =
                     {"getWflPfStepSignerRef", "getWorkflowStepId", "getExtSignerSecret",
                      "getSignerId", "getInformSignerToSign", "getInformSignerAtEnd" };

  /**
   * Supplies the step subject, the step reason and the two eID attribute sets of the current step;
   * it is only asked while the session is active.
   */
  @Injectable private StepRightsService signInfoService;

  /**
   * Only its raw-data read-content flag is used, to decide whether documents loaded here for
   * signed statuses include their content.
   */
  @Injectable private AppContext contextHolder;

  /**
   * Resolves the sign ID of an internal session's account within the current organisation.
   */
  @Injectable private SecSignIdService2               signIdService;

  /**
   * Supplies merged profile data for sign ID users and external tenants, and display names for
   * accounts without a sign ID.
   */
  @Injectable private IdProfileLookup            userProfileService;

  /**
   * Request-scoped session of the acting user, read for org id, account id, type, use type and
   * activity, and cast to PortalExternalSession2 for external sessions.
   */
  @Injectable private SecSignSession                currentUser;

  /**
   * Maps an external signer's email and organisation to a tenant id.
   */
  @Injectable private ExternalUserResolver userCertificateService;

  /**
   * Finds the step's signer, per-document access entries, parent step ids and the signer ids of an
   * action.
   */
  @Injectable private WorkflPortfolioStepService workflowStepService;

  /**
   * Produces the SHA-256 content digest stored for each logged document.
   */
  @Injectable private WorkflowHashCalculator signatureReader;

  /**
   * Returns the organisation's protocol configuration, whose flags decide which eID attributes are
   * copied into the entry.
   */
  @Injectable private ProtocolUtilFactory                         protocolConfigService;

  /**
   * Maps an action id to action, access and signature-approval type ids, and reports whether the
   * action has several options, in which case those ids are left unset on the entry.
   */
  @Injectable private WorkflowActionOptionResolver       stepNumberHelper;

  /**
   * Saves one row per logged document, each referencing the history row's id.
   */
  @Injectable private WorkflDocHistoryDao                    docHistoryDao;

  /**
   * Queries a portfolio's documents; flushed first when content is to be read.
   */
  @Injectable private WorkflDocumentDao                         workflowDocumentDao;

  /**
   * Queries document access entries with a QBE condition for attachDocumentAccess.
   */
  @Injectable private WorkflPfDocAccessDao                     docAccessDao;

  /**
   * Saves the single notes row written after each history row.
   */
  @Injectable private WorkflNotesHistoryDao                 notesHistoryDao;

  /**
   * Saves the history row itself inside insertWorkflowHistory.
   */
  @Injectable private WorkflowHistoryDao                     workflowHistoryDao;

  /**
   * Saves the step snapshot rows, whose generated ids are then linked onto the history row.
   */
  @Injectable private WorkflowStepChangeRepository      stepChangeDao;

  /**
   * Saves the signer snapshot rows, whose generated ids are then linked onto the history row.
   */
  @Injectable private WflPfSgnrChangeDao                        signerChangeDao;



  /**
   * Returns the session account id, or null when there is no session or no account; it becomes the
   * sign id and the changedBy of every snapshot row unless an external tenant id replaces it.
   */
  private final Long getCurrentSignId() {
    if (currentUser != null && currentUser.getAccountId() != null) {
      return currentUser.getAccountId();
    }
    return null;
  }

  /**
   * Updates the workflow history with the current state of the portfolio.
   * @param portfolio {@code WorkflowPortfolio} whose actual state is written into the history.
   * @param step the current step (can be null)
   * @param event {@code PortfolioEvent2} that was called in current method (e.g. reject, sign)
   * @param agentString user agent (can be null)
   * @param address IP address of the user's client (can be null)
   * @throws StatusException
   * @throws SQLException
   * @throws ErrorCodeException
   */
  public WorkflowHistory updateWorkflowHistory(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioEvent2 event, String agentString, InetAddress address)
    throws StatusException, SQLException, ErrorCodeException {
    // Passes no change holder and no preferred access type, so for a single-option step the logged
    // access type equals the resolved action type.
    return updateWorkflowHistory(portfolio, step, null, event, null, agentString, address);
  }

  /**
   * Like the five-argument form, but a non-null preferredStep is logged as the access type, e.g. 3
   * gives accessTypeId 3L while actionTypeId keeps the value resolved from the step's action.
   */
  public WorkflowHistory updateWorkflowHistory(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioEvent2 event, Integer preferredStep, String agentString, InetAddress address)
    throws StatusException, SQLException, ErrorCodeException {
    return updateWorkflowHistory(portfolio, step, null, event, preferredStep, agentString, address);
  }

  /**
   * Updates history of the workflow.
   *
   * @param workflowPortfolio
   *        {@code WorkflowPortfolio} object that contains the latest changes of a workflow
   * @param step
   *        the current step (can be null)
   * @param target
   *        holder of the changed data to log (can be null)
   * @param workflowPortfolioEvent
   *        an event to log (can be null)
   * @param actionPreference
   *        access type to log instead of the step's action type (can be null)
   * @param agentString
   *        user agent (can be null)
   * @param remoteAddress
   *        user's IP address (can be null)
   * @throws StatusException
   * @throws SQLException
   * @throws ErrorCodeException
   */
  public WorkflowHistory updateWorkflowHistory(@NotNull WorkflPortfolio workflowPortfolio, WorkflPfStep step, PortfolioHolder target, PortfolioEvent2 workflowPortfolioEvent,
  Integer actionPreference, String agentString, InetAddress remoteAddress) throws StatusException, SQLException, ErrorCodeException {
    
    // Fails with NullPointerException before any row is written; the other arguments may be null,
    // but step must not be when the holder is one of the snapshot types, since step.getId() is
    // read there.
    Objects.requireNonNull(workflowPortfolio, "Cannot update WorkflowHistory. Given workflowPortfolio must not be null.");
    // A DaoException from any call not wrapped inside is turned into an ErrorCodeException
    // carrying its message; rows already saved by then stay saved as far as this method is
    // concerned.
    try
    {
      //Get browser ip address
      String ipAddress = remoteAddress != null ? remoteAddress.getHostAddress() : (String) null;

      //Get user id
      Long signerUserId = currentUser.getCurrentOrgId();

      //Set user_name, first_name, last_name, email_address, use_type
      String userName = null, firstName = null, lastName = null;

      // Filled from the external session or a merged profile; the email is lowercased before it is
      // stored.
      String certificateEmail = null, certificateMobilePhone = null;

      // One timestamp shared by all snapshot rows of this call, so before and after rows carry the
      // same changed date.
      Date actionDate = new Date();

      // Stays null for external sessions and for sessions of type 10, leaving login and ident type
      // unset on the entry.
      SecSignIDUse currentUse = null;

      //Get the current account id
      Long userAccountId = getCurrentSignId();

      //Get data from the session user
      if (currentUser.getType() != 10)
      {
        // External sessions first use the session email as both email and user name; when a tenant
        // is found, account id, email, phone and names come from that tenant's profile while
        // userName keeps the session email.
        if (AbstractServerSession.isExternalSession(currentUser))
        {
          certificateEmail = ((PortalExternalSession2) currentUser).getSignerEmail();
          certificateMobilePhone = ((PortalExternalSession2) currentUser).getMobilePhone();
          userName = certificateEmail;
          // The lookup is keyed by the session email and the current organisation; a null result
          // or null tenant id keeps the session values.
          TenantIdTO userDetails = userCertificateService.getExternalUserId(certificateEmail, currentUser.getCurrentOrgId());
          if(userDetails != null && userDetails.getTenantId() != null){
            Certificate mergedProfile = userProfileService.getProfileData(userDetails.getTenantId());
            // The tenant id replaces the session account id, so the entry's sign id and the
            // changedBy of snapshots refer to the tenant.
            userAccountId = userDetails.getTenantId();
            certificateEmail = mergedProfile.getEmailAddress();  
            certificateMobilePhone = mergedProfile.getMobilePhoneNr();
            firstName = mergedProfile.getFirstName();
            lastName = mergedProfile.getLastName();
          }
        }
        else
        {
          // Internal sessions: with a sign ID, names and contacts come from the merged profile and
          // userName stays null.
          SecSignID signId = signIdService.getSecSignIdForUser(userAccountId, currentUser.getCurrentOrgId());
          if (signId != null)
          {
            IdProfile commonProfile = userProfileService.findIdProfileMerged(signId.getUserName(), currentUser.getCurrentOrgId(), true);
            certificateEmail = commonProfile.getEmailAddress();
            certificateMobilePhone = commonProfile.getMobilPhoneNr();
            firstName = commonProfile.getFirstName();
            lastName = commonProfile.getLastName();
          }
          else
          {
            // Without a sign ID only a display name is stored, and only when an account id exists.
            userName = (userAccountId != null) ? userProfileService.getDisplayNameDetailed(userAccountId) : null;
          }
          // Recorded for every internal session of a type other than 10, whether or not a sign ID
          // was found.
          currentUse = currentUser.getUseType();
        }

      }

      //Set portfolio_status, portfolio_error_msg
      int currentStatus;
      // Event note if an event is given; when it stays null, the portfolio's status message is
      // used later instead.
      String otherStatusValue;

      // Without an event the portfolio type's int value is logged as the status; with an event,
      // its type and note are logged.
      if (workflowPortfolioEvent == null) //Means current workflow status
      {
        currentStatus = workflowPortfolio.getPortfolioType().intValue();
        otherStatusValue = null;
      }
      else
      {
        currentStatus = workflowPortfolioEvent.getEventType(); //portfolio status
        otherStatusValue = workflowPortfolioEvent.getEventNote();
      }

      //Create the history entry
      WorkflowHistory workflowHistory = new WorkflowHistory();


      // Dispatch on the holder's runtime type: the first matching branch runs, and a holder of
      // none of these types adds nothing, so the order decides for a class implementing several.
      if (target != null) {
        // These three holder kinds each write a before and an after step snapshot and link both
        // ids to the history row.
        if (target instanceof StepPair || target instanceof WorkstepIdPair || target instanceof IdPair ) {
          WorkflowStep oldStep;
          WorkflowStep newStep;

          if (target instanceof StepPair) {
            StepPair stepPair = (StepPair) target;
            oldStep = stepPair.getFromStep();
            newStep = stepPair.getToStep();
          } else {
            // For id pairs both snapshots copy the same current step; they differ only in the next
            // or previous step id set below.
            oldStep = newStep = step;
          }

          WrflPfStepChangeDao stepChangeDaoLocal = BusinessLogicRegistry.getInstance(WrflPfStepChangeDao.class);
          WrflPfStepChange stepChangeInfoOld = new WrflPfStepChange();
          BusinessLogic.copyBoAttributes(oldStep, stepChangeInfoOld, STEP_COPY_GETTERS);
          // The snapshot's action type is the parent step id of the step's action; oldStep must be
          // non-null here.
          stepChangeInfoOld.setActionTypeId(workflowStepService.getParentStepId(oldStep.getWorkflowActionId()));

          // A workstep pair's start id becomes the before snapshot's next step id; an id pair's
          // first id becomes its previous step id. A null id keeps the value copied from the step.
          if (target instanceof WorkstepIdPair) {
            Long startProcessId = ((WorkstepIdPair) target).getStartId();
            if (startProcessId != null) {
              stepChangeInfoOld.setNextStepId(startProcessId);
            }
          } else if (target instanceof IdPair) {
            Long prevStepId = ((IdPair) target).getFirstId();
            if (prevStepId != null) {
              stepChangeInfoOld.setPreviousStepId(prevStepId);
            }
          }

          stepChangeInfoOld.setChangedBy(userAccountId);
          stepChangeInfoOld.setChangedDate(actionDate);
          // Keyed to the current step's id rather than to oldStep's id.
          stepChangeInfoOld.setWorkflPfStepId(step.getId());
          stepChangeInfoOld.setActive(true);
          stepChangeInfoOld.setProcessed(true);
          try
          {
            // Saved before the after snapshot is built so that its generated id is available as
            // prevChangeId.
            stepChangeDao.save(stepChangeInfoOld);
          }
          catch (DaoException dacEx)
          {
            throw new ErrorCodeException("Cannot insert workflow step change instance with old values", dacEx);
          }

          WrflPfStepChange stepChangeInfoNew = new WrflPfStepChange();
          BusinessLogic.copyBoAttributes(newStep, stepChangeInfoNew, STEP_COPY_GETTERS);
          stepChangeInfoNew.setActionTypeId(workflowStepService.getParentStepId(newStep.getWorkflowActionId()));

          if (target instanceof WorkstepIdPair)
          {
            Long endProcessId = ((WorkstepIdPair) target).getEndId();
            if (endProcessId != null)
            {
              stepChangeInfoNew.setNextStepId(endProcessId);
            }
          } else if (target instanceof IdPair)
          {
            Long nextStepId = ((IdPair) target).getSecondId();
            if (nextStepId != null)
            {
              stepChangeInfoNew.setPreviousStepId(nextStepId);
            }
          }

          // Chains the after snapshot to the before snapshot; relies on save having assigned the
          // id.
          stepChangeInfoNew.setPrevChangeId(stepChangeInfoOld.getId());
          stepChangeInfoNew.setChangedBy(userAccountId);
          stepChangeInfoNew.setChangedDate(actionDate);
          stepChangeInfoNew.setWorkflPfStepId(step.getId());
          stepChangeInfoNew.setActive(true);
          stepChangeInfoNew.setProcessed(true);

          try {
            stepChangeDao.save(stepChangeInfoNew);
          } catch (DaoException dacEx) {
            throw new ErrorCodeException("Cannot insert workflow step change instance with new values", dacEx);
          }
          
          // Both snapshot ids go on the history row so that the entry points at the state before
          // and after the change.
          workflowHistory.setStepChangeBeforeId(stepChangeInfoOld.getId());
          workflowHistory.setStepChangeAfterId(stepChangeInfoNew.getId());
        } 
        else if (target instanceof StepSignerLink) {
          StepSignerLink pair = (StepSignerLink) target;
          WorkflowStep oldStep = pair.getOldStep();
          // Here the action type comes from stepNumberHelper, not from the parent step id used in
          // the pair branches.
          Long actionTypeId = stepNumberHelper.getActionTypeId(oldStep.getWorkflowActionId());

          WrflPfStepChange stepChangeInfoOld = new WrflPfStepChange();
          BusinessLogic.copyBoAttributes(oldStep, stepChangeInfoOld, STEP_COPY_GETTERS);
          stepChangeInfoOld.setChangedBy(userAccountId);
          stepChangeInfoOld.setChangedDate(actionDate);
          stepChangeInfoOld.setWorkflPfStepId(step.getId()); //new step
          stepChangeInfoOld.setActive(true);
          stepChangeInfoOld.setProcessed(true);
          stepChangeInfoOld.setActionTypeId(actionTypeId);
          try {
            stepChangeDao.save(stepChangeInfoOld);
          } catch (DaoException dacEx){
            throw new ErrorCodeException("Cannot insert workflow step change instance with old values", dacEx);
          }

          // Snapshot of the signer as it was; it is keyed to the signer id and the current step
          // id.
          WorkflStepSigner signerOld = pair.getSigner();

          WflPfSgnrChange signerChangeOld = new WflPfSgnrChange();
          BusinessLogic.copyBoAttributes(signerOld, signerChangeOld, SIGNER_COPY_GETTERS);
          signerChangeOld.setActive(true);
          signerChangeOld.setChangedBy(userAccountId);
          signerChangeOld.setChangedDate(actionDate);
          signerChangeOld.setWflPfStepSignerId(signerOld.getId());
          signerChangeOld.setWorkflPfStepId(step.getId());
          try {
            signerChangeDao.save(signerChangeOld);
          } catch (DaoException dacEx){
            throw new ErrorCodeException("Cannot insert workflow step signer change instance with old values", dacEx);
          }
          // Only the before ids are linked; the after ids stay unset for this holder kind.
          workflowHistory.setStepChangeBeforeId(stepChangeInfoOld.getId());
          workflowHistory.setSgnrChangeBeforeId(signerChangeOld.getId());
        } 
        else if (target instanceof StepAndSignerPair) {

          StepAndSignerPair pair = (StepAndSignerPair) target;
          // The email-holder variant writes no snapshot rows; it logs the signer's email address
          // as the signer names.
          if (target instanceof SignerEmailStepHolder) {
            workflowHistory.setSignerNames(((SignerEmailStepHolder) target).getStepSigner().getEmailAddress());
            workflowHistory.setWorkflowStepId(((SignerEmailStepHolder) target).getNewStep().getId());
          } else {
            // Other step-and-signer pairs write only after snapshots, one of the new step and one
            // of its signer.
            WorkflPfStep newStep = pair.getNewStep();

            WrflPfStepChangeDao stepChangeDaoLocal = BusinessLogicRegistry.getInstance(WrflPfStepChangeDao.class);

            WrflPfStepChange stepChangeInfoNew = new WrflPfStepChange();
            BusinessLogic.copyBoAttributes(newStep, stepChangeInfoNew, STEP_COPY_GETTERS);
            stepChangeInfoNew.setChangedBy(userAccountId);
            stepChangeInfoNew.setChangedDate(actionDate);
            stepChangeInfoNew.setWorkflPfStepId(step.getId()); //new step
            stepChangeInfoNew.setActionTypeId(stepNumberHelper.getActionTypeId(newStep.getWorkflowActionId()));
            stepChangeInfoNew.setActive(true);
            stepChangeInfoNew.setProcessed(true);
            stepChangeInfoNew.setActionTypeId(stepNumberHelper.getActionTypeId(newStep.getWorkflowActionId()));

            try {
              stepChangeDao.save(stepChangeInfoNew);
            } catch (DaoException dacEx){
              throw new ErrorCodeException("Cannot insert workflow step change instance with new values", dacEx);
            }


            WorkflStepSigner signerNew = pair.getStepSigner();


            WflPfSgnrChangeDao2 signerChangeDaoLocal = BusinessLogicRegistry.getInstance(WflPfSgnrChangeDao2.class);


            WflPfSgnrChange signerChangeNew = new WflPfSgnrChange();
            BusinessLogic.copyBoAttributes(signerNew, signerChangeNew, SIGNER_COPY_GETTERS);
            signerChangeNew.setActive(true);
            signerChangeNew.setChangedBy(userAccountId);
            signerChangeNew.setChangedDate(actionDate);
            signerChangeNew.setWflPfStepSignerId(signerNew.getId());
            signerChangeNew.setWorkflPfStepId(step.getId());

            try {
              signerChangeDao.save(signerChangeNew);
            } catch (DaoException dacEx){
              throw new ErrorCodeException("Cannot insert workflow step signer change instance with old values", dacEx);
            }

            // Only the after ids are linked; the before ids stay unset for this holder kind.
            workflowHistory.setStepChangeAfterId(stepChangeInfoNew.getId());
            workflowHistory.setSgnrChangeAfterId(signerChangeNew.getId());
          }
        } else if (target instanceof StepSignerPair) {
          StepSignerPair pair = (StepSignerPair) target;
          WorkflStepSigner signerOld = pair.getFromSigner();
          WorkflStepSigner signerNew = pair.getToSigner();


          WflPfSgnrChangeDao2 signerChangeDaoLocal = BusinessLogicRegistry.getInstance(WflPfSgnrChangeDao2.class);

          WflPfSgnrChange signerChangeOld = new WflPfSgnrChange();
          BusinessLogic.copyBoAttributes(signerOld, signerChangeOld, SIGNER_COPY_GETTERS);
          signerChangeOld.setActive(true);
          signerChangeOld.setChangedBy(userAccountId);
          signerChangeOld.setChangedDate(actionDate);
          signerChangeOld.setWflPfStepSignerId(signerOld.getId());
          signerChangeOld.setWorkflPfStepId(step.getId());

          try {
            signerChangeDao.save(signerChangeOld);
          } catch (DaoException dacEx){
            throw new ErrorCodeException("Cannot insert workflow step signer change instance with old values", dacEx);
          }

          WflPfSgnrChange signerChangeNew = new WflPfSgnrChange();
          BusinessLogic.copyBoAttributes(signerNew, signerChangeNew, SIGNER_COPY_GETTERS);
          // References the before snapshot, so it depends on the save above having assigned its
          // id.
          signerChangeNew.setWflPfSgnrChgRefId(signerChangeOld.getId());
          signerChangeNew.setActive(true);
          signerChangeNew.setChangedBy(userAccountId);
          signerChangeNew.setChangedDate(actionDate);
          signerChangeNew.setWflPfStepSignerId(signerNew.getId());
          signerChangeNew.setWorkflPfStepId(step.getId());

          try {
            signerChangeDao.save(signerChangeNew);
          } catch (DaoException dacEx){
            throw new ErrorCodeException("Cannot insert workflow step signer change instance with new values", dacEx);

          }
          workflowHistory.setSgnrChangeBeforeId(signerChangeOld.getId());
          workflowHistory.setSgnrChangeAfterId(signerChangeNew.getId());
        } 
        else if (target instanceof PlainTextHolder) {
          PlainTextHolder pair = (PlainTextHolder) target;
          workflowHistory.setSubjectText(pair.getSubject());
          workflowHistory.setReasonText(pair.getReason());
          workflowHistory.setCommentText(pair.getComment());
        } 
        else if (target instanceof OtherTextHolder) {
          OtherTextHolder pair = (OtherTextHolder) target;
          workflowHistory.setSubjectText(pair.getSubject());
          workflowHistory.setReasonText(pair.getReason());
          workflowHistory.setCommentText(pair.getComment());
        } 
        //Add signer names, shortened to 255 characters
        else if (target instanceof StringListHolder) {
          // Names joined with ", "; a joined length over 255, say 300, keeps the first 252
          // characters and appends "...", giving exactly 255. An empty list yields an empty
          // string.
          String fullName = String.join(", ", ((StringListHolder) target).getNames());
          if(fullName.length() > 255){
            fullName = fullName.substring(0, 255 - 3) + "...";
          }
          workflowHistory.setSignerNames(fullName);
        }
      }

      //Normalize email
      if(userName != null){
        // Lowercased with the JVM default locale, so differently cased addresses of one user are
        // stored alike.
        userName = userName.toLowerCase();
      }
      if(certificateEmail != null){
        certificateEmail = certificateEmail.toLowerCase();
      }

      // A null step leaves the step id null and skips the signer lookup, the type ids, the eID
      // data and the step description.
      Long currentStepId = step != null ? step.getId() : null;
      Long workflowPortfolioId = workflowPortfolio.getId();
      String transactionNr = workflowPortfolio.getTransactionId();

      workflowHistory.setUserIdId(signerUserId);
      workflowHistory.setSignIdId(userAccountId);
      workflowHistory.setUserName(userName);
      workflowHistory.setFirstName(firstName);
      workflowHistory.setLastName(lastName);
      workflowHistory.setPhoneNumber(certificateMobilePhone);
      workflowHistory.setEmailAddress(certificateEmail);
      // Only internal sessions of a type other than 10 set a use type, so only they get login and
      // ident types.
      if (currentUse != null)
      {
        workflowHistory.setLoginType(currentUse.getServiceType());
        workflowHistory.setIdentType(currentUse.getUseTypeId());        
      }
      workflowHistory.setBrowserIpAddr(ipAddress);
      workflowHistory.setBrowserUserAgent(agentString);
      //Get further data from the specific signer
      WorkflStepSigner signer = null;
      if (step != null) {
        // A null signer leaves all signer fields unset and also skips both access and approval
        // blocks below.
        signer = workflowStepService.findStepSigner(workflowPortfolio, step, true);

        if (signer != null) {
          workflowHistory.setSignerName(signer.getSignerName());
          // The signer type must be non-null here, otherwise the unboxing throws a
          // NullPointerException that is not caught in this method.
          workflowHistory.setSignerType(Integer.valueOf(signer.getSignerType().intValue()));
          workflowHistory.setWrkflSgnrPatternId(signer.getWrkflSgnrPatternId());
          workflowHistory.setIsDelegate(signer.getIsDelegate());
          workflowHistory.setIsExtern(signer.getIsExtern());
          workflowHistory.setIsPlaceholder(signer.getIsPlaceholder());
          workflowHistory.setIsSubstitute(signer.getIsSubstitute());
        }
      }

      workflowHistory.setWorkflowTemplateId(workflowPortfolio.getWorkflowTemplateId());
      workflowHistory.setWorkflowStepId(currentStepId);
      workflowHistory.setPortfolioId(workflowPortfolioId);
      workflowHistory.setTransactionId(transactionNr);
      workflowHistory.setWorkflowContextId(workflowPortfolio.getWorkflowContextId());
      workflowHistory.setWorkflowContextName(workflowPortfolio.getWorkflowContextName());

      WflActionOptionRepository actionOptionRepository = BusinessLogicRegistry.getInstance(WflActionOptionRepository.class);

      // Types are logged only for single-option actions; a multi-option action leaves both null
      // even when actionPreference is given.
      if (step != null && !stepNumberHelper.hasMultipleActionOptions(step.getWorkflowActionId())) {
        Long actionTypeId = stepNumberHelper.getActionTypeId(step.getWorkflowActionId());
        workflowHistory.setActionTypeId(actionTypeId);
        workflowHistory.setAccessTypeId(actionPreference != null ? Long.valueOf(actionPreference.longValue()) : actionTypeId);
      }
      // Status is always set, so of insertWorkflowHistory's two checks only the portfolio id one
      // can still fail.
      workflowHistory.setStatusId(Long.valueOf(currentStatus));

      // Falls back to the portfolio's status message when there is no event or the event note is
      // null.
      if (otherStatusValue == null) {
        otherStatusValue = workflowPortfolio.getPortfolioStatusMsg();
      }
      workflowHistory.setPortfolioErrorMsg(otherStatusValue);

      //Access and signature approval data of the signer, eID attributes as configured in the protocol configuration
      if (step != null) {
        //Get protocol configuration
        WorkflProtConf configuration = protocolConfigService.getProtConf(currentUser.getCurrentOrgId());
        // Two parallel blocks follow: the access type fills the Acc fields from loadStepState, the
        // signature approval type fills the Sig fields from loadStepStateBackup; each needs its
        // type id and a signer.
        Long actionTypeId = null;
        if (!stepNumberHelper.hasMultipleActionOptions(step.getWorkflowActionId())) {
          actionTypeId = stepNumberHelper.getAccessTypeId(step.getWorkflowActionId());
        }
        if (actionTypeId != null && signer != null)
        {
          // The access type id is what is stored as the step signer id.
          workflowHistory.setStepSignerId(actionTypeId);
          // Subject and eID data are read only while the session is active; an inactive session
          // still gets the signer's email and phone.
          if (currentUser.isActive())
          {
            //Set stepSubject
            workflowHistory.setStepSubject(signInfoService.getStepSubject(workflowPortfolioId, currentStepId));  
          }

          workflowHistory.setSignerEmail(signer.getEmailAddress());
          workflowHistory.setSignerPhone(signer.getMobilePhoneNr());

          EidAttributes eidData = null;
          if (currentUser.isActive())
          {
            eidData = signInfoService.loadStepState(workflowPortfolioId, currentStepId);  
          }

          if (eidData != null)
          {
            // Boolean.TRUE.equals treats an unset flag as false; configuration must be non-null
            // whenever eID data was loaded.
            if (Boolean.TRUE.equals(configuration.getAddFullName()))
            {
              workflowHistory.setAccEidFamilyName(eidData.getFamilyNames());
              workflowHistory.setAccEidGivenName(eidData.getGivenNames());
            }
            if (Boolean.TRUE.equals(configuration.getAddAcademicTitle()))
            {
              workflowHistory.setAccEidAcadTitle(eidData.getAcademicTitle());
            }
            if (Boolean.TRUE.equals(configuration.getAddDateOfBirth()))
            {
              workflowHistory.setAccEidDateBirth(eidData.getDateOfBirth());
            }
            if (Boolean.TRUE.equals(configuration.getAddPlaceOfBirth()))
            {
              workflowHistory.setAccEidPlaceBirth(eidData.getPlaceOfBirth());
            }
          }
        }

        // Same gating as above, but the signature approval type id feeds the second set of signer
        // fields.
        Long accessTypeId = null;
        if (!stepNumberHelper.hasMultipleActionOptions(step.getWorkflowActionId())) {
          accessTypeId = stepNumberHelper.getSigApprovalTypeId(step.getWorkflowActionId());
        }
        if (accessTypeId != null && signer != null) {
          // The signature approval type id is what is stored as the second step signer id.
          workflowHistory.setStepSignerId2(accessTypeId);
          if (currentUser.isActive()) {
            // Set stepReason
            workflowHistory.setStepReason(signInfoService.getStepReason(workflowPortfolioId, currentStepId));
          }

          workflowHistory.setSignerEmail2(signer.getEmailAddress());
          workflowHistory.setSignerPhone2(signer.getMobilePhoneNr());

          EidAttributes eidData = null;
          if (currentUser.isActive()) {
            // The second eID set comes from loadStepStateBackup and fills the Sig fields under the
            // same configuration flags.
            eidData = signInfoService.loadStepStateBackup(workflowPortfolioId, currentStepId);
          }
          if (eidData != null) {
            if (Boolean.TRUE.equals(configuration.getAddFullName())) {
              workflowHistory.setSigEidFamilyName(eidData.getFamilyNames());
              workflowHistory.setSigEidGivenName(eidData.getGivenNames());
            }
            if (Boolean.TRUE.equals(configuration.getAddAcademicTitle())) {
              workflowHistory.setSigEidAcadTitle(eidData.getAcademicTitle());
            }
            if (Boolean.TRUE.equals(configuration.getAddDateOfBirth())) {
              workflowHistory.setSigEidDateBirth(eidData.getDateOfBirth());
            }
            if (Boolean.TRUE.equals(configuration.getAddPlaceOfBirth())) {
              workflowHistory.setSigEidPlaceBirth(eidData.getPlaceOfBirth());
            }
          }
        }
      }

      //Try to insert the history
      try {
        // Inserted before the notes and document rows so its id exists for them; a failure here
        // writes no notes or document rows.
        insertWorkflowHistory(workflowHistory);
      } catch (StatusException ex) {
        throw new ErrorCodeException("Cannot insert workflow history entry", ex);
      }
      //Insert note logs
      WorkflNotesHistory workflNotesHistory = new WorkflNotesHistory();
      // Depends on the insert above having assigned the history id.
      workflNotesHistory.setWorkflowHistoryId(workflowHistory.getId());
      // The portfolio note is stored both as note and as note text.
      workflNotesHistory.setNote(workflowPortfolio.getNote());

      if (step != null)
        workflNotesHistory.setDescription(step.getDescription());

      workflNotesHistory.setPortfolioName(workflowPortfolio.getName());
      workflNotesHistory.setNoteText(workflowPortfolio.getNote());
      workflNotesHistory.setDepartment(workflowPortfolio.getDepartment());

      try {
        notesHistoryDao.save(workflNotesHistory);
      } catch (DaoException dacEx) {
        throw new ErrorCodeException("Cannot insert workflow notes history entry", dacEx);
      }

      //Insert document logs only for signed statuses
      if (WorkflPfStatusDao.isSigned(currentStatus)) {
        // Document rows are written only when WorkflPfStatusDao.isSigned accepts the logged
        // status.
        List displayDocs = null;

        // Documents carried by the event take precedence; otherwise they are loaded from the
        // portfolio with their access entries.
        if (workflowPortfolioEvent != null && workflowPortfolioEvent instanceof DocumentListEvent) {
          displayDocs = ((DocumentListEvent) workflowPortfolioEvent).getDocuments();
        }

        if (displayDocs == null) {
          // A null flag counts as false, so documents are then loaded without content.
          boolean readContent = BooleanUtils.isTrue(contextHolder.getRawData().getReadContent());

          try
          {
            displayDocs = getWorkflowDocuments(workflowPortfolioId, readContent);
          }
          catch (StatusException | DaoException ex2)
          {
            throw new ErrorCodeException("Error while trying to update workflow history. Reason: " + ex2.getLocalizedMessage(), ex2);
          }
        }

        //Log the signed document and signature digest values
        for (WorkflDocumentView docView : (List<WorkflDocumentView>) displayDocs) {
          // Views without a document id get no row.
          if (docView.getDocumentId() == null)
            continue;

          WorkflDocHistory documentHistory = new WorkflDocHistory();

          //Invalidation is false by default
          documentHistory.setInvalidated(Boolean.FALSE);

          documentHistory.setWorkflowHistoryId(workflowHistory.getId());

          // Access and sign flags default to true; an access entry with a non-null flag replaces
          // the access flag.
          documentHistory.setWflStepDocAccess(Boolean.TRUE);
          documentHistory.setWflStepDocSign(Boolean.TRUE);

          //Get the document access
          WorkflPfDocAccess docAccess = null;

          //Read the access entry according to the current document
          try
          {
            // A failing access lookup is only logged, and the defaults above are kept.
            docAccess = workflowStepService.getDocAccess(docView.getDocumentId(), step);
          }
          catch (Exception ex3)
          {
            Logger.logException(ex3);
          }

          if (docAccess != null)
          {
            if (docAccess.getAccessEnabled() != null)
              documentHistory.setWflStepDocAccess(docAccess.getAccessEnabled());

            if (docAccess.getSignatureTypeId() != null)
              documentHistory.setSignatureTypeId(docAccess.getSignatureTypeId());
          }
          // The view's signature format replaces any type from the access entry; a parsed
          // signature version replaces it again further down.
          documentHistory.setSignatureTypeId(docView.getSignatureFormat());

          documentHistory.setDocumentId(docView.getDocumentId());
          documentHistory.setDocumentName(docView.getDocumentName());
          documentHistory.setSignatureKind(docView.getSignatureKind());
          documentHistory.setSignatureName(docView.getSignatureName());
          documentHistory.setWorkflDocPatternId(docView.getDocPatternId());

          //Set invalidation
          if (Boolean.TRUE.equals(docView.getLocked()))
          {
            // Locked documents are marked invalidated; otherwise a document access event listing
            // this document id marks it too.
            documentHistory.setInvalidated(Boolean.TRUE);
          }
          else if (workflowPortfolioEvent != null && workflowPortfolioEvent instanceof DocumentAccessEvent
              && ((DocumentAccessEvent) workflowPortfolioEvent).getDocumentIds().contains(docView.getDocumentId()))
          {
            documentHistory.setInvalidated(true);
          }

          Date certSigningTime = null;

          //Log original document contents
          Sha256Digest contentDigest = signatureReader.computeHash(docView);
          // The content digest is stored for every document, signed or not.
          byte [] documentHash = contentDigest.getDigest();

          Sha256Digest sigDigest = null;
          byte [] signatureHash = null;
          byte[] data = null; 
          String signatureInfo = null;
          Integer sigTypeId = null;

          byte [] signatureData;
          PdfDocument2 pdf;
          try {
            // Reads the signature with no length cap; failure aborts the whole call with a
            // StatusException, after the history and notes rows are already saved.
            signatureData = WorkflDocumentDao2.readSignatureData(docView, Integer.MAX_VALUE);
            pdf = null;
          } catch (Exception ex) {
            throw new StatusException("Could not read the workflow signature with ID " + docView.getDocumentId() + ": " + ex.getMessage(), ex);
          }
          // Any exception in this block is only logged; the row is still saved with whatever
          // fields were set before the failure.
          try {
            //if there is a signature
            if (signatureData != null) {
              // Hash of the raw signature bytes, stored with its algorithm.
              sigDigest = new Sha256Digest();
              sigDigest.update(signatureData);
              signatureHash = sigDigest.getDigest();
              
              assert step != null;
              // only simple flow types and a status other than 42: just read the PDF identifier, else parse the signature
              if (!workflowStepService.getSignerIds(step.getWorkflowActionId()).stream().anyMatch(signerIndex -> !WorkflowActionTypeDao.isSimpleFlowType(signerIndex.intValue()))
                && currentStatus != 42) {
                // Reached when every signer id of the step's action is a simple flow type and the
                // status is not 42: the signature bytes are only opened as a PDF, so no hash,
                // algorithm, time or type is taken from the signature.
                if (StringUtils.isPdf(signatureData)) {
                  pdf = new PdfDocument2(signatureData);
                }
              } else {
                // Otherwise the signature is parsed and the bytes, digest algorithm, timestamp and
                // profile version of signature index 0 are taken; a PDF is obtained only when the
                // parse yields a PDF signature document.
                Profile sig = ProfileParser.parse(signatureData, null, false);
                data = sig.getSignatureBytes(0);
                signatureInfo = sig.getDigestAlgorithm(0);

                certSigningTime = sig.getTimestampDate(0);

                sigTypeId = sig.getVersion();

                if (sig instanceof PdfSignatureDocument) {
                  pdf = ((PdfSignatureDocument) sig).getDocument();
                }
              }
            //if there is no signature, then it might be a pdf anyway
            } else if (StringUtils.isPdf(docView.getDocumentContent())){
              // Without signature data the document content itself may still be a PDF whose
              // identifier is logged.
              pdf = new PdfDocument2(docView.getDocumentContent());
            }
          } catch (Exception ex) {
            Logger.logException(ex);
          }
          //read and write the idFirst if there is a pdf
          if (pdf != null) {
            // The first part of the PDF identifier is stored hex-encoded; the document is reset
            // afterwards in either case.
            byte [] idFirst = pdf.getIdFirst();
            if (idFirst != null) {
              documentHistory.setPdfDocumentId(HexUtil.toHex(idFirst));
            }
            pdf.reset();
          }
          // Hex-encoded content digest with its algorithm name.
          documentHistory.setDocumentHash(HexUtil.toHex(documentHash));
          documentHistory.setDocumentHashAlg(contentDigest.getAlgorithm());
          if (signatureHash != null) {
            documentHistory.setSignatureHash(HexUtil.toHex(signatureHash));
            documentHistory.setSignatureHashAlg(sigDigest.getAlgorithm());
          }
          // The signature-derived hash, algorithm and version are stored only when the signature
          // was parsed.
          if (data != null) {
            documentHistory.setHashFromSig(HexUtil.toHex(data));
            documentHistory.setHashAlgFromSig(signatureInfo);
            documentHistory.setSignatureTypeId(sigTypeId);
          }

          // Falls back to the current time when the signature has no timestamp or was not parsed.
          if (certSigningTime == null)
            certSigningTime = new Date();

          documentHistory.setSigningTime(certSigningTime);

          //Insert the history
          try{
            // A failing save aborts the loop; rows saved for earlier documents are not removed
            // here.
            docHistoryDao.save(documentHistory);
          }
          catch (DaoException dacEx)
          {
            throw new ErrorCodeException("Cannot insert workflow documents history entry", dacEx);  
          }        
        }
      }
            
      //Return the history
      return workflowHistory;
    }
    catch (DaoException dacEx)
    {
      // Wraps a DaoException not caught by the inner handlers, adding its localized message.
      throw new ErrorCodeException("Error while updating workflow history. Reason: " + dacEx.getLocalizedMessage(), dacEx);
    }
  }

  /**
   * A shortcut method for logging a portfolio change.
   * @param event PortfolioHolder with the changed data
   * @throws StatusException
   * @throws SQLException
   * @throws ErrorCodeException
   */
  public WorkflowHistory updateWorkflowHistory(@NotNull WorkflPortfolio portfolio, WorkflPfStep step, @NotNull PortfolioHolder event)
    throws StatusException, SQLException, ErrorCodeException {
    // Both portfolio and holder are required; step may be null only for the text and name-list
    // holders.
    Objects.requireNonNull(portfolio, "Cannot update WorkflowHistory. Given portfolio must not be null.");
    Objects.requireNonNull(event, "Cannot update WorkflowHistory. Given WorkflowPortfolioUpdateEvent must not be null.");
    // No event is passed, so the portfolio type is logged as status, and no IP address or user
    // agent is stored.
    return updateWorkflowHistory(portfolio, step, event, null,null, null, null);
  }


  /**
   * Reads documents and signatures by portfolio ID, including the document access entries.
   *
   * @param portfolioId
   * @param readContent whether to read the document and signature content
   * @return {@code List} of {@code WorkflDocument} objects.
   * @throws StatusException
   */
  @NotNull
  public List<WorkflDocument> getWorkflowDocuments(Long portfolioId, boolean readContent) throws StatusException, DaoException
  {
    // Always attaches the document access entries.
    return getWorkflowDocuments(portfolioId, readContent, true);
  }

  /**
   * Reads documents and signatures by portfolio ID.
   * @param portfolioId {@code Long} portfolio identifier.
   * @param readContent {@code boolean} whether to read or not document or signature content.
   * @param readIndependentDocuments {@code boolean} whether to attach the document access entries.
   * @return {@code List} of {@code WorkflDocument} objects.
   * @throws StatusException if portfolio ID is null or if method has problem with reading document signature.
   */
  @NotNull
  public List<WorkflDocument> getWorkflowDocuments(Long portfolioId, boolean readContent, boolean readIndependentDocuments) throws StatusException, DaoException
  {
    // A null portfolio id is rejected before any query runs.
    if (portfolioId == null)
    {
      throw new StatusException("Cannot get entries from WorkflDocument. Portfolio ID is null.");
    }
    WorkflDocument filterDoc = new WorkflDocument();
    filterDoc.setPortfolioId(portfolioId);
    // Documents come back ordered by their workflow document index, ascending.
    filterDoc.setOrderBy("workflowDocIndex ASC");
    List<WorkflDocument> workflDocuments;

    if (readContent)
    {
      // Reading content flushes the DAO first; without content a pattern from newPattern is set on
      // the filter instead.
      workflowDocumentDao.flush();
    }
    else
    {
      filterDoc.setPattern(WorkflDocumentDao2.newPattern());
    }

    workflDocuments = workflowDocumentDao.findMatching(filterDoc);
    if (readIndependentDocuments)
    {
      // Access entries are attached before content is read, so a content read failure leaves them
      // attached.
      attachDocumentAccess(workflDocuments, portfolioId);
    }    
    if (readContent && !workflDocuments.isEmpty())
    {
      for (WorkflDocument document : workflDocuments)
      {
        try
        {
          // No length cap; each document's original, signature and document data are read in that
          // order.
          int maxStreamLength = Integer.MAX_VALUE;
          document.setOriginalContent(WorkflDocumentDao2.readOriginalData(document, maxStreamLength));
          document.setSignatureContent(WorkflDocumentDao2.readSignatureData(document, maxStreamLength));
          document.setDocumentContent(WorkflDocumentDao2.readDocumentData(document, maxStreamLength));
        } 
        catch (StatusException se)
        {
          // Rethrown with the same status, adding the document and portfolio ids to the message.
          throw new StatusException(se.getStatus(), "Could not read the workflow document or signature with ID " + document.getId() + " for portfolio with ID " + portfolioId + " : " + se.getMessage(), se);
        }
      }
    }

    return workflDocuments;
  }

    /**
     * Attach document access to workflow documents.
     * 
     * @param documents
     *        {@link WorkflDocument} objects
     * @param portfolioId
     *        ID of a portfolio
     * @throws DaoException
     *         if SQL database access fails
     */
    private final void attachDocumentAccess(final List<WorkflDocument> documents, @NotNull final Long portfolioId) throws StatusException, DaoException
    {
        // A null or empty list does nothing and runs no query.
        if (!CollectionUtils.isNullOrEmpty((Collection) documents))
        {
            // Documents indexed by id; with a duplicate id the later document wins and receives
            // the access entries.
            Map<Long, WorkflDocument> documentMap = new HashMap<>();
            for (WorkflDocument document : documents)
            {
                documentMap.put(document.getId(), document);
            }
            WorkflDocument filterDoc = WorkflDocumentDao2.newPortfolioPattern(portfolioId);
            WorkflPfDocAccess docAccessFilter = new WorkflPfDocAccess();
            try
            {
                // The access query is restricted with a QBE condition on WorkflDocumentId against
                // the portfolio's document pattern.
                docAccessFilter.addQbeCondition("WorkflDocumentId", 12, filterDoc);
            }
            catch (BoException ex)
            {
                throw new StatusException("Cannot set QBE IN pattern for workflow portfolio document access pattern: " + ex.getMessage(), ex);
            }
            Collection<WorkflPfDocAccess> docAccessList = docAccessDao.findMatching(docAccessFilter);
            for (WorkflPfDocAccess docAccess : docAccessList)
            {
                // Access entries whose document is not in the given list are skipped.
                WorkflDocument document = documentMap.get(docAccess.getDocumentId());
                if (document != null)
                {
                    document.addAccess(docAccess);
                }
            }
        }
    }

  /**
   * Creates entry in workflow_history log table.
   * @param workflowHistory {@code WorkflowHistory} object with filled attributes.
   * @throws StatusException if a not null field is missing or the insert fails.
   */
  public void insertWorkflowHistory(@NotNull WorkflowHistory workflowHistory) throws StatusException  {
    Objects.requireNonNull(workflowHistory, "Given WorkflowHistory object must not be null.");
    // The creation date is set before validation, so even a rejected object carries it.
    workflowHistory.setCreationDate(new Date());

    // Portfolio id and status id are required; either missing throws before anything is saved.
    if (workflowHistory.getPortfolioId() == null)
      throw new StatusException("Cannot create the workflow history entry. Portfolio ID is a not null field.");

    if (workflowHistory.getStatusId() == null) {
      throw new StatusException("Cannot create the workflow history entry. Status ID is a not null field.");
    }
    try
    {
      // A DAO failure becomes a StatusException, which the seven-argument update turns into an
      // ErrorCodeException.
      workflowHistoryDao.save(workflowHistory);
    }
    catch (DaoException dacEx)
    {
      throw new StatusException("Cannot insert entry into WorkflowHistory table: " + dacEx.getMessage(), dacEx);
    }
  }
}
