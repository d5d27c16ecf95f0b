/*
 * Builds and queues the notification mails of a signature workflow: signer invitations,
 * delegations, reminders and edit notices, status mails when a portfolio finishes, is cancelled or
 * fails, closure mails, and notices to starters and managers. Each public entry point resolves its
 * recipients (step signers, user, directory and contact groups, starters, managers, observers or
 * plain addresses), fills a placeholder map through buildMailTemplate and the add...Values
 * helpers, and checks a per-category set of already informed addresses before it calls queueMail.
 * queueMail appends a QueuedMail to pendingMails and, on first use, registers a single
 * EmailQueueRunner with the post-processing queue. That runner later opens its own connection,
 * sends each queued mail and writes email history rows. User, profile, step and document lookups
 * go through request caches, while missingUserIds, informedByType and the mail queue live as long
 * as this request-scoped instance.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.FormInstance;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflEmailHistory;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * Business logic layer for sending out mails to all kind of recipients in a workflow context.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowMailService  {

	/**
	 * Passed into the DAOs, services and zip helpers this class constructs (for example
	 * WflPfStepSignerDao2 and PortfolioZipBuilder) and into the external secret migration; queries
	 * themselves run on the injected connection field.
	 */
	@Injectable
	private AppContext databaseManager;
	
	/**
	 * Request connection used by every lookup and by the reminder counters saved here; the queued
	 * mails themselves are sent and recorded on a separate connection opened by EmailQueueRunner.
	 */
	@Injectable
	private Connection connection;
	
	/**
	 * Source of the workflow configuration, read either by the current user id (getWorkflowConf)
	 * or by an explicit id (isInvalidatedDocsMailEnabled), and of the permission-check flag used
	 * when expanding user groups.
	 */
	@Injectable
	private WorkflowConfigService2 workflowConfService;
	
	/**
	 * Supplies the current user, org and account ids, is given to the queue runner so it can be
	 * registered in the runner's own request scope, and is tested for ExternLoginRequest in
	 * getUserProfile to reach the identity provider's graph client.
	 */
	@Injectable
	private AbstractServerSession sessionContext;
	
	/**
	 * Loads the ContactDirGroup objects attached to importers and used to name adjacent
	 * contact-group signers.
	 */
	@Injectable
	private ContactDirGroupService contactDirectoryService;
	
	/**
	 * Lists the entries of a contact directory group for the current account and org; used both
	 * when inviting group signers and when sending status mails to them.
	 */
	@Injectable 
	private ContactDirEntryCollectorService contactSearchService;
	
	/**
	 * Consulted only when the configuration's permission check is on, to drop group members who
	 * have no access to the portfolio.
	 */
	@Injectable
	private DataProcessRightChecker portfolioAccessChecker;
	
	/**
	 * Resolves the step signer for a single step in informSignerOfInvalidation.
	 */
	@Injectable
	private WorkflPortfolioStepService stepSignerService;
	
	/**
	 * Receives the EmailQueueRunner as a post-processing callback, so queued mails go out after
	 * the request instead of inside the caller's flow.
	 */
	@Injectable
	private PostProcessingQueue taskScheduler;
	
	/**
	 * Negative cache for getUserIdById: an id whose lookup returned nothing (or failed) is stored
	 * here and answered with null without a new query for the rest of this instance.
	 */
	private Set<Long> missingUserIds = new HashSet<>(); 

	/**
	 * Maps a category key ("signer", "delegationSigner", "signerReminderAndEditing",
	 * "workflowStarterInform", "portfolioStatusSigner", "portfolioStatusExternal",
	 * "delegationExtern") to the lower-cased addresses already mailed in that category. Separate
	 * categories let one address receive, say, a signing invite and a status mail, while a second
	 * mail of the same category within this instance is skipped.
	 */
	private Map<String, Set<String>> informedByType = new HashMap<>();
	/**
	 * The single queue for this instance; the same object is handed to the runner on every flush,
	 * so mails added after the runner was registered are still seen when it runs.
	 */
	private Queue<QueuedMail> pendingMails = new LinkedList<>();
	/**
	 * Null until the first mail is queued; keeping it means only one post-processing callback is
	 * registered however many mails are queued.
	 */
	private EmailQueueRunner queueRunner;
	

	/**
	 * The organisation of the session, as the callers take it (workflow settings, links, groups
	 * and the mails' organisation); the user's id is {@code sessionContext.getAccountId()}.
	 */
	private final Long getCurrentUserId() {
		// This value is what the callers hand to configuration, URL, message, group and directory
		// lookups, and queueMail stores it as the sender id of each QueuedMail.
		return sessionContext.getCurrentUserId();
	}


	/**
	 * Used for the contact-directory lookup in sendSignerMail; sendPortfolioStatusMails reads the
	 * same value straight from sessionContext.
	 */
	private final Long getCurrentOrgId() {
		return sessionContext.getCurrentOrgId();
	}
	
	/**
	 * Loads the current workflow configuration on every call.
	 * 
	 * @return workflow configuration
	 */
	private final WorkflowConf getWorkflowConf() {
		// Not cached here, so each call goes back to workflowConfService; methods that read
		// several settings first copy the result into a local such as wflConf.
		return workflowConfService.getWorkflowConf(getCurrentUserId());
	}
	
	/**
	 * Returns the set of already informed addresses for the given key. A new hash set is created for every unknown key.
	 * 
	 * @param key  the key to use grouping the informed signer / user 
	 * @return the set of signer being already informed to avoid duplicate mailing
	 */
	private final Set<String> getInformedSet(String key) {
		// computeIfAbsent hands back the live set stored in informedByType, so an address added
		// through addIfNew stays recorded for later calls with the same key.
		return informedByType.computeIfAbsent(key, k -> new HashSet<>());
	}
	
	
	/**
	 * Checks if setting for adding invalidated documents to email is enabled for given workflow end type or user type.
	 * 
	 * @param endType the type of workflow end       
	 * @param userType the type of user
	 * @param orgId org id 
	 * @return true if enabled; otherwise false
	 */
	private final boolean isInvalidatedDocsMailEnabled(PortfolioZipBuilder.ProcessingOutcome endType, PortfolioZipBuilder.PortfolioRole userType, @NotNull Long orgId) throws ErrorCodeException {
		
		// The configuration is looked up by this id rather than through getWorkflowConf(); the
		// status-mail code passes getCurrentUserId() here.
		Objects.requireNonNull(orgId, "Given org ID must not be null.");
		
		// A missing outcome or role disables the invalidated-documents selection instead of
		// failing the whole status mail; processingOutcome comes from
		// ProcessingOutcome.fromCode(status) in sendPortfolioStatusMails.
		if(endType == null || userType == null) {
			AppLog.error("Given end type or user type is null. Cannot get the setting for adding invalidated documents to the mail.");
			return false;
		}
			
		// The key joins the lower-cased enum constant names, so for role STARTER it ends in
		// "_starter" and for EXTERNAL in "_external"; the configuration's isEnabled decides how a
		// key with no stored setting is answered.
		String settingName = "invalidateMailDocuments_" + endType.name().toLowerCase() + "_" + userType.name().toLowerCase();
		return workflowConfService.getWorkflowConf(orgId).isEnabled(settingName);
	}
	
	
	/**
	 * Informs the workflow step signer which is assigned to given workflow portfolio step by sending him an email.
	 * 
	 * @param portfolio
	 * @param step
	 */
	public void informSignerOfInvalidation(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, @NotNull Long orgId) throws StatusException, SQLException, ErrorCodeException {
		
		// The three arguments are checked eagerly so a null fails with a named message before any
		// lookup; orgId is checked but not used further in this method.
		Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
		Objects.requireNonNull(step, "Given workflow portfolio step must not be null.");
		Objects.requireNonNull(orgId, "Given org ID must not be null.");
		
		// A step without a resolvable signer only logs an error and returns normally, so callers
		// get no exception for it.
		WflPfStepSigner signer = stepSignerService.getStepSignerFor(step);
		if(signer == null) {
			AppLog.error("No signer found for portfolio " + portfolio.getPortfolioId() + " and step " + step.getId() + ". Cannot inform signer about invalidation approval.");
		}else {
			// Routed through sendSignerMails rather than sendSignerMail so the placeholder
			// grouping and the starter notice for unresolved placeholders apply to this single
			// signer as well.
			sendSignerMails(Collections.singletonList(new PlainStepSigner(signer, portfolio)));
		}
		
	}
	
	/** 
	 * Informs a signer about signing the portfolio unless the step signer option informSignerAtEnd is set and false.
	 * 
	 * @param signer
	 */
    public void informSignerAboutSigning(WflPfStepSigner signer,  WorkflPortfolio portfolio) throws StatusException, ErrorCodeException, SQLException
    {
    	// BooleanUtils.isFalse is true only for an explicit FALSE, so a signer whose
    	// informSignerAtEnd is null is still informed.
    	if (BooleanUtils.isFalse(signer.getInformSignerAtEnd())) 
    	{
    		AppLog.debug("Do not inform signer " + signer + " about signing. Workflow step signer option informSignerAtEnd is set and false.");
    		return;
    	}
    	
    	// Calls sendSignerMail directly, which skips the placeholder grouping that sendSignerMails
    	// performs.
    	sendSignerMail(new PlainStepSigner(signer, portfolio));
    }

	
	/**
	 * Dispatches one MailTask by signer type: external signers get an invite, delegation or
	 * reminder built from the stored external address; group-like signers are expanded into
	 * members or mailed at the group's userMail; a named user is mailed with his profile; a signer
	 * with only an internal id is resolved and mailed through the map at the end. The task's flags
	 * choose the kind of mail, checked in the order delegation, reminder, email-only, then plain
	 * signing invite.
	 */
	private final void sendSignerMail(MailTask task) throws StatusException, ErrorCodeException, SQLException {
		
		// The cast assumes each task carries a WflPfStepSigner; any other signer object fails here
		// with a ClassCastException.
		WflPfStepSigner signer = (WflPfStepSigner)task.getSigner();
		WorkflPortfolio portfolio = task.getPortfolio();
		
		AppLog.debug("About to inform signer " + signer + " via mail");
	
		// An unresolved placeholder has nobody to mail yet; sendSignerMails informs the starter
		// about such steps instead.
		SignerType signerType = new SignerType(signer.getSignerType());
		if(signerType.isUnresolvedPlaceholder())
		{
			return;
		}
		
		// Collects internal recipients keyed by id name; a member reached twice, for example
		// through a user group and a single id, is stored once and therefore mailed once by the
		// loop at the end of the method.
		Map<String, SecSignID> map = new HashMap<>();
		
	
		// external signer with email address
		if (signerType.isExternal()) {
			
			// Delegation wins over every other flag for external signers, then reminder, then the
			// email-only variants, and only a task with none of these gets the plain signing
			// invite.
			if (task.isDelegation()) {
				// send a signature delegation email to an external user
				sendExternalDelegationMail(signer, portfolio, task.getDelegation());
			}
			else if (task.isReminder()) 
			{
				sendExternalReminder(signer, portfolio);
			}
			else if (task.isEmailOnly() && portfolio.getDocumentAccessRestriction() != null)
			{
				// With a document access restriction on the portfolio, an email-only task invites
				// the external signer only when getPortfolioFlag reports signer assignments for
				// the signer's step; otherwise nothing is sent for that task.
				if (getPortfolioFlag(signer.getWorkflPfStepId()))
				{
					sendExternalSigningInvite(signer, portfolio);
				}
			}
			else if (task.isEmailOnly())
			{
				// The importer class matters later: informSignerAboutEdit picks mail type 41 for
				// an EmailAddressPlaceholderProvider and 40 for any other importer.
				SignerImportBase importer = new EmailAddressPlaceholderProvider();
				importer.setName(signer.getEmailAddress());
				importer.setDescription(signer.getExternalEmailAddress());
				
				informSignerAboutEdit(importer, null, portfolio, signer);
			}
			else {
				sendExternalSigningInvite(signer, portfolio);
			}
		}
		else if (signerType.isGroupSigner() || signerType.isDirectoryGroupSigner() || signerType.isContactGroupSigner())
		{
			String email = signer.getUserMail();
			// A group signer that carries its own userMail is mailed once at that address and the
			// method returns, so neither the group members nor the map step below are reached.
			if (!StringUtils.isEmpty(email)) 
			{
				SignerImportBase importer = null;
				// User groups and contact groups use DefaultSignerImport, directory groups
				// DefaultPlaceholderProvider; the importer type determines isRequired, isOptional
				// and the extra placeholders collected in informSignerAboutEdit.
				if (signerType.isGroupSigner() || signerType.isContactGroupSigner()) {
					importer = new DefaultSignerImport();
				} else {
					importer = new DefaultPlaceholderProvider();
				}
				
				importer.setName(signer.getUserMail());

				EmailOnlyProfile emailProfile = new EmailOnlyProfile(email);
				importer.setDescription(getSignerEmailAddress(signer.getUserMail(), emailProfile));
				sendMailToRecipient(task, signer.getUserMail(), importer, emailProfile);
				return;
			}

			if (signer.getUserGroupId() != null) 
			{
				// we have a user group
				boolean sameSignerForbidden = workflowConfService.isCheckPermissions(sessionContext.getCurrentUserId());
				
				// A null array means the group resolved to nobody, in which case the map stays
				// empty and no mail is queued for this signer.
				Long[] userIdIds = BusinessLogicRegistry.getInstance(UserGroupDao2.class).getUserIdsOfGroup(signer.getUserGroupId(), connection);
				
				if (userIdIds != null) 
				{
					for(Long userIdId : userIdIds) {
						
						// Members are resolved one by one through the request cache; an id without
						// a record is logged and skipped rather than failing the group.
						SecSignID id = getSecSignIdById(userIdId);
						if (id == null)
						{
							AppLog.debug("Did not find a secsign id for useridid " + userIdId);
						}
						else if (!sameSignerForbidden || portfolioAccessChecker.hasAccess(portfolio, id.getUserIdId()))
						{
							map.put(id.getIdName(), id);
						}
					}
				}
			}
			else if (signer.getContactDirectoryGroupId() != null) 
			{
				// we have a contact directory group
				boolean sameSignerForbidden = workflowConfService.isCheckPermissions(getCurrentUserId());
				
				// Entries with a user name are resolved to an internal id and added to the map
				// under the same access rule as user-group members.
				List<ContactEntry> entries = contactSearchService.getEntries(sessionContext.getAccountId(), getCurrentOrgId(), signer.getContactDirectoryGroupId());
				for(ContactEntry entry : entries)
				{
					if (StringUtils.isNotEmpty(entry.getUserName()))
					{
						SecSignID id =  getSecSignIdByName(entry.getUserName());
						if (id == null)
						{
							AppLog.debug("Did not find a secsign id for username " + entry.getUserName());
						}
						else if (!sameSignerForbidden || portfolioAccessChecker.hasAccess(portfolio, id.getUserIdId()))
						{
							map.put(id.getIdName(), id);
						}
					}
					else if (StringUtils.isNotEmpty(entry.getEmailAddress()))
					{
						ContactTO contact = new ContactTO();
						contact.setEmailAddress(entry.getEmailAddress());
						contact.setUserName(entry.getEmailAddress());
						contact.setTitle(entry.getTitle());
						contact.setFirstName(entry.getFirstName());
						contact.setLastName(entry.getLastName());
					}
				}
			}
			else if (signer.getExtUserGroup() != null && signer.getGenericUserGroupId() == null)
			{
				// This combination only logs a warning; no mail is sent for such a signer.
				AppLog.warn("Not yet implemented: WorkflStepSigner::getExtUserGroup is set, but WorkflStepSigner::getGenericUserGroupId isn't");
			}
			else if (signer.getGenericUserGroupId() != null) {
				
				// The group is fetched from the resolver restricted to the listed directory types;
				// getGenericUserGroup receives the request connection and true as its last
				// argument.
				DirectoryGroup group = UserGroupResolver.fromCache(sessionContext, getCurrentUserId())
					.selectByType(UserDirectoryType.LDAP, Integer.valueOf(14))
					.selectByType(UserDirectoryType.AZUREAD)
					.getGenericUserGroup(signer.getGenericUserGroupId(), connection, true);
			
				// Each directory entry is mailed right away instead of going through the map; the
				// entry's user name is lower-cased and becomes both the importer description and
				// the address of the EmailOnlyProfile, and an entry without a user name passes
				// null for both.
				for(DirectoryEntry2 entry : group.getEntries(connection)) {
					String entryName = null;
					if(entry.getUserName().isPresent()) {
						entryName = entry.getUserName().get().toLowerCase();
					}
					
					EmailOnlyProfile emailProfile = new EmailOnlyProfile(entryName);
						
					SignerImportBase importer = new DefaultPlaceholderProvider();
					importer.setName(group.getName());
					importer.setDescription(entryName);
						
					// signer.getUserMail() is empty at this point, since a non-empty value
					// returned earlier in this branch; the recipient used downstream comes from
					// the profile and importer.
					sendMailToRecipient(task, signer.getUserMail(), importer, emailProfile);
				}
			}
		}
		else if (signer.getUserIdName() != null)
		{ 
			// A named user's profile is looked up through getUserProfile, which tries the cache,
			// the local record, the identity provider and the LDAP connectors in that order.
			IdProfile profile = getUserProfile(signer.getUserIdName());
			
			String email = signer.getUserMail();
			if (!StringUtils.isEmpty(email)) 
			{
				// A userMail stored on the signer replaces the profile's address for this mail.
				profile.setEmailAddress(email);
			}
			
			
			// Same precedence as sendMailToRecipient, but with a SignatureUrlPlaceholderProvider
			// importer whose description is the resolved address.
			if (task.isDelegation()) {
				// send a signature delegation email to internal user
				informDelegatedSignerAddress(signer.getUserIdName(), signer, profile, portfolio, task.getDelegation());
			}
			else if (task.isReminder())
			{
				remindSigner(signer.getUserIdName(), signer, profile, portfolio); 
			}
			else if (task.isEmailOnly())
			{
				SignerImportBase importer = new SignatureUrlPlaceholderProvider();
				importer.setName(signer.getUserIdName());
				importer.setDescription(getSignerEmailAddress(signer.getUserIdName(), profile));
				informSignerAboutEdit(importer, profile, portfolio, signer);
			}
			else 
			{
				SignerImportBase importer = new SignatureUrlPlaceholderProvider();
				importer.setName(signer.getUserIdName());
				importer.setDescription(getSignerEmailAddress(signer.getUserIdName(), profile));
				informSignerAboutSignature(importer, signer, profile, portfolio);
			}
		}
		else if (signer.getSecSignUserIdId() != null) 
		{
			// A signer identified only by an internal id is resolved here; an id without a record
			// leaves the map empty and no mail is queued.
			SecSignID id = getSecSignIdById(signer.getSecSignUserIdId());
			
			if (id != null) {
				map.put(id.getIdName(), id);
			}
			
		}
		
		// The group and contact group are loaded once and attached to every importer so their
		// names reach the addressee; profiles for all collected names are fetched in one pass,
		// with the signer's userMail, if any, replacing each profile address.
		if (!map.isEmpty()) 
		{
			// mail every user of the resolved group
			UserGroup group = null;
			if (signer.getUserGroupId()!= null) {
				group = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findByIdAndOrg(signer.getUserGroupId(), getCurrentUserId(), connection);
			}
			
			ContactDirGroup group2 = null;
			if (signer.getContactDirectoryGroupId() != null) {
				group2 = contactDirectoryService.getContactDirGroup(signer.getContactDirectoryGroupId());
			}
			Map<String, IdProfile> profiles = getProfilesForUsers(map.keySet(), signer.getUserMail());
			
			for(String key : map.keySet()) 
			{
				SignerImportBase importer = new DefaultSignerImport();
				importer.setName(key);
				importer.setUserGroup(group);
				importer.setContactDirGroup(group2);
				importer.setDescription(getSignerEmailAddress(key, profiles.get(key)));
				
				// Each key goes through sendMailToRecipient, so the per-category informed sets
				// still stop a second mail to an address already reached in this request.
				sendMailToRecipient(task, key, importer, profiles.get(key));
			}
		}
	}


	/**
	 * Sends a mail to a resolved signer from a potential group. If this is a delegation, reminder or "only email" case
	 * it is treated accordingly, otherwise the regular signer email is sent out.
	 *
	 * @param task      The task containing the signer and delivery actions.
	 * @param recipient The resolved signer.
	 * @param profile   The signers idProfile.
	 */
	private final void sendMailToRecipient(MailTask task, String recipient, SignerImportBase importer, IdProfile profile) throws ErrorCodeException, StatusException, SQLException {
		// Same cast assumption as in sendSignerMail.
		WflPfStepSigner signer = (WflPfStepSigner)task.getSigner();
		
		// The order delegation, reminder, email-only, signing invite mirrors sendSignerMail so a
		// group member gets the same kind of mail as a single signer would.
		if (task.isDelegation()) {
			informDelegatedSignerAddress(recipient, signer, profile, task.getPortfolio(), task.getDelegation());
		}
		else if (task.isReminder())
		{
			remindSigner(recipient, signer, profile, task.getPortfolio());
		}
		else if (task.isEmailOnly())
		{
			informSignerAboutEdit(importer, profile, task.getPortfolio(), signer);
		}
		else {
			informSignerAboutSignature(importer, signer, profile, task.getPortfolio());
		}
	}
	
	/**
	 * Concentrates all mails to be sent out. The mail is added to the queue which is processed after the request.
	 */
	private final void queueMail(WorkflPortfolio portfolio, Long stepId, int mailType, EmailReason reason, ContactTO contact, String mailTemplate, String reminderTemplate, String signerTemplate, EmailAttachments attachments,
			Set<SourceKey<Long, String, ArchiveEntryType>> documents, Map<String, String> templateValues, Set<String> skipMarkers) throws ErrorCodeException, StatusException {
		// The context id is resolved now through getPortfolioContextId and the sender id is
		// captured now, because the runner later works outside this service and cannot ask the
		// session. Argument order is reminderTemplate, mailTemplate, signerTemplate, which fill
		// the QueuedMail texts A, B and C.
		pendingMails.add(new QueuedMail(portfolio, stepId, getPortfolioContextId(portfolio), contact, mailType, reason, reminderTemplate,
				mailTemplate, signerTemplate, attachments, documents, templateValues, skipMarkers, getCurrentUserId()));
		// Flushing after each append registers the runner on the first mail and afterwards only
		// re-hands the same queue.
		flushMailQueue();
	}

	/**
	 * Allows queueing mails with multiple portfolios.
	 */
	private final void queueMailForPortfolios(
			List<WorkflPortfolio> portfolios, 
			int mailType, 
			EmailReason reason, 
			ContactTO contact, 
			String mailTemplate, 
			String reminderTemplate, 
			String signerTemplate, 
			EmailAttachments attachments,
			Map<String, String> templateValues, 
			Set<String> skipMarkers) throws ErrorCodeException, StatusException 
	{
		// A multi-portfolio mail carries no single portfolio, step, context or document keys; the
		// runner detects the null portfolio and writes one history row for each portfolio in the
		// list instead.
		QueuedMail mail = new QueuedMail(null, null, null, contact, mailType, reason, reminderTemplate,
				mailTemplate, signerTemplate, attachments, null, templateValues, skipMarkers, getCurrentUserId());
		mail.setPortfolios(portfolios);
		pendingMails.add(mail);
		flushMailQueue();
	}

	/**
	 * Registers the queue runner once and hands over the current mail queue. 
	 */
	private final void flushMailQueue() {
		// The runner is created and registered only once per instance; the new object id becomes
		// part of the thread name used while it runs.
		if (queueRunner == null)
		{
			queueRunner = new EmailQueueRunner();
			queueRunner.setSession(sessionContext);
			queueRunner.setThreadLabel(ObjectIds.newId());
			taskScheduler.addPostProcessingCallback(queueRunner);
		}
		
		// Setting the same queue reference each time is harmless and keeps the runner pointed at
		// pendingMails.
		queueRunner.setQueue(pendingMails);
	}
	
	/**
	 * Sends an email to the addressee of this workflow about the signature.
	 */
	private final void informSignerAboutSignature(SignerImportBase importer, WflPfStepSigner signer, IdProfile profile, WorkflPortfolio portfolio)
			throws ErrorCodeException, StatusException, SQLException {
	
		// Language order: the signer's own language code, then the profile language, then the
		// configuration default (see getProfileLanguageId).
		int languageId = getSignerLanguageId(signer, profile);
		
		// The importer's description is used as address when present, otherwise
		// getSignerEmailAddress derives one from the profile or the user name.
		ContactTO contact = buildAddresseeFromTarget(importer, profile);
		contact.setRole(UserTO.Role.SIGNER);
		contact.setSignerLevel(languageId);
		
		
		// Without an address only a warning is logged; nothing is queued and the address is not
		// recorded as informed.
		if (StringUtils.isEmpty(contact.getEmailAddress())) {
			AppLog.warn("Cannot send an email to workflow signer " + importer + " as no email address in user's profile nor the username is an email address.");
			return;
		}
		
		// addIfNew returns true when the lower-cased address is already in the "signer" set and
		// records it otherwise, so each address gets at most one signing invite per instance.
		if (addIfNew(getInformedSet("signer"), contact.getEmailAddress()))
		{
			AppLog.debug("Skip email address '" + contact + "' of workflow step signer '" + importer.getName() + "' as the user was already informed to sign.");
			return;
		}
		
		Long stepId = signer.getWorkflPfStepId();
		// The signer's three templates are passed on as signerTemplate, reminderTemplate and
		// mailTemplate; the runner ends up calling setTemplateName with the mail template,
		// setContentLayout with the reminder template and setLanguage with the signer template.
		String contentA = signer.getSignerTemplate();
		String signerNote = signer.getReminderTemplate();
		String subject = signer.getMailTemplate();

		List<String> docList = getDocumentNamesForSigner(portfolio, stepId);
		
		// buildMailTemplate fills the common keys; the calls after it add or overwrite
		// step-specific keys, so their order decides which value a shared key ends up with.
		Map<String, String> templateValues = buildMailTemplate(portfolio, stepId, contact.getUserName(), languageId);
		
		// Collects the remove markers for a missing previous or next signer; they travel with the
		// mail as its skip markers.
		Set<String> patterns = new HashSet<>();
				
		addRemoveSignerPlaceholders(importer.getName(), portfolio, stepId, templateValues, patterns);
	
		templateValues.put("DOCUMENT_NAMES", ListUtil.join(docList, ", "));

		// Called last so the signer name, first name, last name and title reflect this recipient
		// even if an earlier step had put the same keys.
		addSignerTemplateValues(importer.getName(), profile, null, portfolio, templateValues);
		
		// send mail to recipient (contact) about SIGNING
		AppLog.debug("Send email about started workflow in workflow step " + stepId + " to user '" + importer.getName() + "' with email address '" + contact + "' to inform about signing.");
		// Mail type 23 with reason INFORM_SIGNER_ABOUT_SIGNATURE.
		queueMail(portfolio, stepId, 23, EmailReason.INFORM_SIGNER_ABOUT_SIGNATURE, contact, subject, signerNote, contentA, null, null, templateValues, patterns);
		
	}
	
	/**
	 * Sends an email to a signer who was delegated to sign.
	 */
	private final void informDelegatedSignerAddress(String recipient, WflPfStepSigner signer, IdProfile profile, WorkflPortfolio portfolio, StepHolder stepHolder) throws ErrorCodeException, StatusException, SQLException {
		// Unlike the signing invite, the delegation mail takes its language from the profile only,
		// not from the signer's language code.
		int languageId = getProfileLanguageId(profile);
	
		ContactTO contact = buildAddresseeForProfile(recipient, profile);
		contact.setRole(UserTO.Role.SIGNER);
		contact.setSignerLevel(languageId);
		
		if (StringUtils.isEmpty(contact.getEmailAddress())) {
			AppLog.warn("Cannot send an email to workflow signer " + recipient + " as no email address in user's profile nor the username is an email address.");
			return;
		}
		
		// Uses its own "delegationSigner" category, so a signer who already got a signing invite
		// in this request can still receive a delegation mail.
		if (addIfNew(getInformedSet("delegationSigner"), contact.getEmailAddress()))
		{
			AppLog.debug("Skip email address '" + contact + "' of workflow step signer '" + recipient + "' as the user was already informed to be delegated.");
			return;
		}
		
		Long stepId = signer.getWorkflPfStepId();
		
		List<String> signerDocs = getDocumentNamesForSigner(portfolio, stepId);

		Map<String, String> templateValues = buildMailTemplate(portfolio, stepId, contact.getUserName(), languageId);
		
		Set<String> patterns = new HashSet<>();
		
		addRemoveSignerPlaceholders(recipient, portfolio, stepId, templateValues, patterns);
				
		// Puts the delegated signer's display name, derived from this contact, into
		// WORKFLOW_SIGNER_DELEGATED_NAME.
		addDelegationValues(contact, stepHolder, templateValues);
		
		templateValues.put("DOCUMENT_NAMES", ListUtil.join(signerDocs, ", "));
	
		addSignerTemplateValues(recipient, profile, null, portfolio, templateValues);
		
		// send mail to recipient (contact) about DELEGATION
		AppLog.debug("Send email about delegation in workflow step " + stepId + " to user '" + recipient + "' with email address '" + contact + "'  to inform about delegation.");
		// No templates are passed, so the runner leaves template name, content layout and language
		// unset for this mail type 34.
		queueMail(portfolio, stepId, 34, EmailReason.INFORM_SIGNER_ABOUT_DELEGATION, contact, null, null, null, null, null, templateValues, patterns);
	}

	/**
	 * Sends an email reminder to the signer of this workflow.
	 */
	private final void remindSigner(String recipient, WflPfStepSigner signer, IdProfile profile, WorkflPortfolio portfolio) throws ErrorCodeException, StatusException, SQLException 
	{
		// Same language order as the signing invite: signer language code, then profile, then
		// configuration default.
		int languageId = getSignerLanguageId(signer, profile);
	
		ContactTO contact = buildAddresseeForProfile(recipient, profile);
		contact.setRole(UserTO.Role.SIGNER);
		contact.setSignerLevel(languageId);
		
		if (StringUtils.isEmpty(contact.getEmailAddress())) {
			AppLog.warn("Cannot send an email reminder to workflow signer " + recipient + " as no email address in user's profile nor the username is an email address.");
			return;
		}
		
		// The "signerReminderAndEditing" category is shared with informSignerAboutEdit and
		// sendExternalReminder, so an address gets at most one reminder or edit notice per
		// instance.
		if (addIfNew(getInformedSet("signerReminderAndEditing"), contact.getEmailAddress()))
		{
			AppLog.debug("Skip email address '" + contact + "' of workflow step signer '" + recipient + "' as the user was already informed to sign.");
			return;
		}
		
		// do not send anything if the signer is not active
		SecSignID id = getSecSignIdByName(recipient);
		if (id != null && isUserLocked(id)) {
			AppLog.info("Will not send an email to inform workflow signer '" + id + "' to remind for portfolio '" + portfolio + "' because user is locked (not active).");
			return;
		}
		
		Long stepId = signer.getWorkflPfStepId();
		String contentA = signer.getSignerTemplate();
		String signerNote = signer.getReminderTemplate();
		String subject = signer.getMailTemplate();
		
		List<String> docList = getDocumentNamesForSigner(portfolio, stepId);
		
		Map<String, String> templateValues = buildMailTemplate(portfolio, stepId, contact.getUserName(), languageId);
		
		// The collected remove markers are discarded here; the reminder is queued with no skip
		// markers.
		addRemoveSignerPlaceholders(recipient, portfolio, stepId, templateValues, new HashSet<>());
	
		templateValues.put("DOCUMENT_NAMES", ListUtil.join(docList, ", "));
		addSignerTemplateValues(recipient, profile, null, portfolio, templateValues);
		
		// send mail to recipient (contact)
		AppLog.debug("Send email to remind signing in workflow step " + stepId + " to user '" + recipient + "' with email address '" + contact + "' to inform about signing.");
		// Mail type 36; the three signer templates are passed the same way as for the signing
		// invite.
		queueMail(portfolio, stepId, 36, EmailReason.REMIND_USER_ABOUT_SIGNATURE, contact, subject, signerNote, contentA, null, null, templateValues, null);

		getInformedSet("signerReminderAndEditing").add(contact.getEmailAddress());
	}
	
	/**
	 * Sends a mail to a signer about an edited or updated workflow portfolio.
	 * 
	 * @param importer
	 * @param profile
	 * @param portfolio
	 * @param signer
	 */
	private final void informSignerAboutEdit(SignerImportBase importer, @Nullable IdProfile profile, WorkflPortfolio portfolio, WflPfStepSigner signer) throws ErrorCodeException, StatusException, SQLException {

		// The importer's isRequired flag selects the external path and isOptional the
		// internal-signer switch; both come from the SignerImportBase subclass chosen by the
		// caller.
		WorkflowConf wflConfig = getWorkflowConf();
		boolean isExternal = importer.isRequired();
		boolean isOptional = importer.isOptional();
		
		// Each kind of signer can be muted separately in the configuration; a muted notice returns
		// before any address is recorded as informed.
		if(isExternal && !wflConfig.isInformExternalAboutEdit()) {
			AppLog.debug("Informing an external signer about edited or updated workflow portfolio steps was switched off in workflow config.");
			return;
		}
		if(isOptional && !wflConfig.isInformSignerAboutEdit()) {
			AppLog.debug("Informing an signer about edited or updated workflow portfolio steps was switched off in workflow config.");
			return;
		}
		
		
		int languageId;
		
		if(isExternal) {
			// External signers take the configuration's external language or -1 when none is set;
			// internal signers use their profile language with the default as fallback.
			languageId = wflConfig.getExternalLanguageId() != null ? wflConfig.getExternalLanguageId().intValue() : -1;
		}else {
			languageId = getProfileLanguageId(profile);
		}
	
		ContactTO contact = buildAddresseeFromTarget(importer, profile);
		
		if (StringUtils.isEmpty(contact.getEmailAddress())) {
			AppLog.warn("Cannot send an email to workflow signer " + importer.getName() + " as no email address in user's profile nor the username is an email address.");
			return;
		}
		
		// Shares the "signerReminderAndEditing" category with the reminders, so an address already
		// reminded in this instance gets no edit notice.
		if (addIfNew(getInformedSet("signerReminderAndEditing"), contact.getEmailAddress()))
		{
			AppLog.debug("Skip email address '" + contact + "' of workflow step signer '" + importer.getName() + "' as the user was already informed to sign.");
			return;
		}
		
		// The role is set only after both early returns, and is EXTERN_SIGNER for importers
		// flagged as required.
		contact.setRole(isExternal ? UserTO.Role.EXTERN_SIGNER : UserTO.Role.SIGNER);
		contact.setSignerLevel(languageId);
		
		Long stepId = signer.getWorkflPfStepId();

		// Combines the common values, the importer's own placeholder map, the signer values and
		// the document names (see buildMailTemplateForSigner).
		Map<String, String> templateValues = buildMailTemplateForSigner(importer, portfolio, stepId, languageId, profile, signer);
		
		// The returned set holds the adjacent-signer remove markers plus whatever the importer's
		// collectSignerIds adds, and is queued as the mail's skip markers.
		Set<String> emailRecipients = collectEmailRecipients(importer, portfolio, stepId, languageId, profile, templateValues);
				
		// send mail to recipient (contact) about EDITED workflow
		AppLog.debug("Send email about edited workflow in workflow step " + stepId + " to user '" + importer.getName() + "' with email address '" + contact + "'  to inform about signing.");
		// Mail type 41 for EmailAddressPlaceholderProvider importers (created by sendSignerMail
		// for external email-only tasks) and 40 for all others.
		queueMail(portfolio, stepId, (importer instanceof EmailAddressPlaceholderProvider ? 41 : 40), EmailReason.WORKFLOW_EDITED, contact, 
				null, null, null, null, null, templateValues, emailRecipients);
	}


	/**
	 * Builds the <code>ContactTO</code> containing the target user or email address.
	 *
	 * @param importer A user creation import descriptor.
	 * @return the <code>ContactTO</code> for the given information.
	 */
	private final ContactTO buildAddresseeFromTarget(SignerImportBase importer, IdProfile profile) throws StatusException {
		// The description set by the caller is treated as the address; an empty one falls back to
		// the profile address or to the user name when the configuration allows that.
		String name = importer.getDescription();
		if(StringUtils.isEmpty(name)) {
			name = getSignerEmailAddress(importer.getName(), profile);
		}
		
		// Group and contact-group references are copied from the importer so recipient naming can
		// refer to the group.
		ContactTO contact = ContactTO.create(importer.getName(), profile, name);
		
		contact.setUserGroup(importer.getUserGroup());
		contact.setContactDirectoryGroup(importer.getContactDirGroup());
		
		return contact;
	}

	/** 
	 * Send mails to starter of the portfolios that they will be deleted soon.
	 * 
	 * @param portfolios
	 * @param informDate
	 */
	public void informStartersAboutDeletion(List<WorkflPortfolio> portfolios, Date informDate) throws SQLException, StatusException, ErrorCodeException {
		
		// A null or empty list returns without any lookup.
		if(ListUtil.isEmpty(portfolios)) {
			return;
		}
		
		// every map entry knows about which portfolios the starter needs to be informed (to be deleted soon)
		Map<Long, List<WorkflPortfolio>> groupedPortfolios = new HashMap<>();
		
		for (WorkflPortfolio portfolio : portfolios) {
			// Starter and managers of each portfolio; observers are not included.
			List<Long> userIds = collectRecipientIds(portfolio, true, true, false);
			
			if(ListUtil.isNotEmpty(userIds)) {
				for (Long userId : userIds) {
					groupedPortfolios.computeIfAbsent(userId, key -> new ArrayList<>()).add(portfolio);
				}
			}
		}
	
		// Mail type 62 for every recipient of this run.
		int mailType = 62;
		
		// send all starters of the portfolios an e-mail that the portfolios are soon going to be deleted
		
		for(Map.Entry<Long, List<WorkflPortfolio>> entry : groupedPortfolios.entrySet()) {
			
			List<WorkflPortfolio> informPortfoliosAboutDeletion = entry.getValue();
			// Names are gathered into a set, so two portfolios with the same name appear once in
			// the list while the number placeholder still counts list entries.
			Set<String> portfolioNames = informPortfoliosAboutDeletion.stream()
					.map(WorkflPortfolio::getName)
					.collect(Collectors.toSet());
			
			// Ids without a record are skipped silently.
			SecSignID id = getSecSignIdById(entry.getKey());
			if(id == null) {
				continue;
			}
			
			ContactTO contact = buildAddresseeByUsername(id.getIdName());
			if(StringUtils.isEmpty(contact.getEmailAddress())) {
				AppLog.warn("Cannot send an email to workflow starter " + id.getIdName() + " as no email address in user's profile nor the username is an email address.");
				continue;
			}
			contact.setRole(UserTO.Role.WORKFLOW_STARTER);
			// The language comes from the recipient's profile and also decides the date format
			// below.
			int languageId = getProfileLanguageId(contact.getProfile());
			contact.setSignerLevel(languageId);
			
			// MEDIUM date and time in the recipient's language; when idToLanguageCode returns
			// null, Objects.toString falls back to "en".
			String informedDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.forLanguageTag(Objects.toString(LanguageDao.idToLanguageCode(languageId), "en")))
					.format(informDate);
			
			Map<String, String> templateValues = new HashMap<>();
			// These keys carry the % delimiters themselves, unlike the keys built by
			// buildMailTemplate.
			templateValues.put("%NUMBER_DELETED_PORTFOLIOS%", String.valueOf(informPortfoliosAboutDeletion.size()));
			templateValues.put("%DELETED_PORTFOLIOS%", ListUtil.join(portfolioNames, ", "));
			templateValues.put("%DELETION_DATE%", informedDate);
			
			
			// With a null portfolio every starter placeholder is set to an empty string, because
			// one mail may cover portfolios with different starters.
			addStarterTemplateValues(null, templateValues);
			
			AppLog.debug("Send email to workflow starter '" + id.getIdName() + "' with email address '" + contact + "' to inform that workflows and portfolios are going to be deleted.");
			
			// No informed-set check is made here; a person appears once in groupedPortfolios and
			// so gets one mail per call.
			queueMailForPortfolios(informPortfoliosAboutDeletion, mailType, EmailReason.INFORM_STARTER_ABOUT_DELETION, contact, null, null, null, null, templateValues, null);
		}
	}
	
	/**
	 * Sends an email about a refused portfolio to the starter and all managers of 
	 * the given portfolio.
	 * 
	 * @param portfolio
	 */
	public void informManagersAboutRefusal(WorkflPortfolio portfolio) throws SQLException, StatusException, ErrorCodeException {
		
		if(portfolio == null) {
			return;
		}
		
		// Starter and managers; the starter id is added even when it is null and is then dropped
		// by the null check on the lookup below.
		List<Long> recipientIds = collectRecipientIds(portfolio, true, true, false);
		
		if(ListUtil.isEmpty(recipientIds)) {
			AppLog.warn("Couldn't find a workflow starter or any workflow managers for given portfolio.");
			AppLog.warn("No mail(s) will be send.");
			return;
		}
		
		// Mail type 69 for the refusal notice.
		int mailType = 69;
		
		for(Long recipientId : recipientIds) {
			
			SecSignID id = getSecSignIdById(recipientId);
			
			if(id == null) {
				continue;
			}
			
			ContactTO contact = buildAddresseeByUsername(id.getIdName());
			if(StringUtils.isEmpty(contact.getEmailAddress())) {
				AppLog.warn("Couldn't send mail to workflow manager " + id.getIdName() + ": no mail address available.");
				continue;
			}
			// Every recipient, the starter included, is addressed with the manager role.
			contact.setRole(UserTO.Role.WORKFLOW_MANAGER);
			
			// The language is the contact's signer level, set by buildAddresseeByUsername from the
			// profile language or the configuration default.
			Map<String, String> templateValues = buildMailTemplate(portfolio, portfolio.getWorkflPfStepId(), contact.getUserName(), contact.getSignerLevel());
			
			AppLog.debug("Sending mail to workflow manager '" + id.getIdName() + "' with mail address '" + contact.getEmailAddress() + "' to inform about refused portfolio.");
			// No informed set is consulted, so an id listed twice (for example starter and
			// manager) receives two refusal mails.
			queueMail(portfolio, portfolio.getWorkflPfStepId(), mailType, EmailReason.WORKFLOWSTATUS_CHANGED, contact, null, null, null, null, null, templateValues, null);
		}
		
	}
	
	

	/**
	 * Same recipient logic as informManagersAboutRefusal but with mail type 70; messageData is
	 * merged after the common values and wins on any shared key.
	 */
	public void informManagersAboutEidMismatch(WorkflPortfolio portfolio, Map<String,String> messageData) throws SQLException, StatusException, ErrorCodeException {
		if (portfolio == null) {
			return;
		}
		List<Long> recipientIds = collectRecipientIds(portfolio, true, true, false);

		if (ListUtil.isEmpty(recipientIds)) {
			AppLog.warn("Couldn't find a workflow starter or any workflow managers for given portfolio.");
			AppLog.warn("No mail(s) will be send.");
			return;
		}

		int mailType = 70;

		for (Long recipientId : recipientIds) {

			SecSignID id = getSecSignIdById(recipientId);

			if (id == null) {
				continue;
			}

			ContactTO contact = buildAddresseeByUsername(id.getIdName());
			if (StringUtils.isEmpty(contact.getEmailAddress())) {
				AppLog.warn("Couldn't send mail to workflow manager " + id.getIdName() + ": no mail address available.");
				continue;
			}
			contact.setRole(UserTO.Role.WORKFLOW_MANAGER);

			Map<String, String> templateValues = buildMailTemplate(portfolio, portfolio.getWorkflPfStepId(), contact.getUserName(), contact.getSignerLevel());
			// putAll lets the caller's message data replace any common placeholder with the same
			// key.
			templateValues.putAll((messageData));
			
			AppLog.debug("Sending mail to workflow manager '" + id.getIdName() + "' with mail address '" + contact.getEmailAddress() + "' to inform about a eID name mismatch.");
			queueMail(portfolio, portfolio.getWorkflPfStepId(), mailType, EmailReason.INFORM_STARTER_ABOUT_EID_MISMATCH,
					contact, null, null, null, null, null, templateValues, null);
		}
	}
	
	/** 
	 * Sends an e-mail to the creator and the managers of a portfolio which is not started yet.
	 * 
	 * @param portfolio
	 */
	public void informCreatorAboutNotStarted(WorkflPortfolio portfolio) throws SQLException, StatusException, ErrorCodeException {
		
		if(portfolio == null) {
			return;
		}
		
		// the creator as well as the workflow managers must be informed that the portfolio is not started yet
		List<Long> recipientsIds = collectRecipientIds(portfolio, true, true, false);
		
		if(ListUtil.isEmpty(recipientsIds)) {
			AppLog.debug("Cannot inform workflow creator and workflow manager for portfolio with ID '" + portfolio.getPortfolioId() + ". No workflow manager set for the workflow portfolio.");
			return;
		}
		
		// Mail type 64.
		int mailType = 64;
		
		
		for(Long recipientId : recipientsIds) {
			SecSignID id = getSecSignIdById(recipientId);
			
			if(id == null) {
				continue;
			}
			
			ContactTO contact = buildAddresseeByUsername(id.getIdName());
			
			if (StringUtils.isEmpty(contact.getEmailAddress())) {
				AppLog.warn("Cannot send an email to workflow starter " + id.getIdName() + " as no email address in user's profile nor the username is an email address.");
				continue;
			}
			
			// Shares "workflowStarterInform" with the status, approval, placeholder and inactivity
			// mails, so an address already informed in this request is skipped.
			if (addIfNew(getInformedSet("workflowStarterInform"), contact.getEmailAddress()))
			{
				AppLog.debug("Skip email address '" + contact.getEmailAddress() + "' of workflow starter '" + id.getIdName() + "' as the user was already informed that a workflow was created and is waiting to be started.");
				continue;
			}
			
			contact.setRole(UserTO.Role.WORKFLOW_STARTER);
			int languageId = getProfileLanguageId(contact.getProfile());
			
			// No step id is passed, so the dashboard link points to the creator path when role
			// dashboards are enabled and no step note or action is added.
			Map<String, String> templateValues = buildMailTemplate(portfolio, null, contact.getUserName(), languageId);
			
			// Overwrites the starter values that buildMailTemplate has just filled with empty
			// strings.
			addStarterTemplateValues(null, templateValues);
			
			AppLog.debug("Send email to workflow creator '" + id.getIdName() + "' with email address '" + contact.getEmailAddress() + "' to inform that workflows and portfolios are going to be deleted.");
			// Queued without a portfolio or step, so no context id or event id is set and the
			// history row has null portfolio and step ids.
			queueMail(null, null, mailType, EmailReason.INFORM_STARTER_ABOUT_CREATED_NOT_STARTED_WORKFLOW, contact, null, null, null, null, null, templateValues, null);
		}
	}
	
	/**
	 * Sends reminders for inbound signature requests per sign step and user.
	 * 
	 * @param portfolio
	 */
	public void sendSignerReminders(WorkflPortfolio portfolio, WorkflPfStep step) throws StatusException {
	
		// Either argument missing makes the call a no-op.
		if (portfolio == null || step == null) {
			return;
		}
		
		WrkflPfSgnrRmdrDao sgnrRmdrDao = BusinessLogicRegistry.getInstance(WrkflPfSgnrRmdrDao.class);
		// if a reminder entry exists already, it holds the number of reminders sent so far
				
		WrkflPfSgnrRmdr reminderStatus = sgnrRmdrDao.find(portfolio, step.getId(), connection);
		boolean sgnrRmdrNotExisting = reminderStatus == null;
		// A missing entry or a null counter both count as zero reminders sent.
		int numOfReminderSent = (!sgnrRmdrNotExisting && reminderStatus.getSignerReminderCount() != null) ? reminderStatus.getSignerReminderCount().intValue() : 0;
		WorkflowConf wflConfig = getWorkflowConf();
		
		// if the maximum number of reminders of a step are sent, leave the function
		if((!sgnrRmdrNotExisting) && numOfReminderSent >= wflConfig.getMaxSignerReminders().intValue()) {
			return;
		}
		
		
		Date now = (new GregorianCalendar()).getTime();
		
		// check if the next reminder needs to be send now or later
		
		if((!sgnrRmdrNotExisting) && reminderStatus.getLastSignerReminder() != null) {
			Date lastSendingTime = reminderStatus.getLastSignerReminder(); 
			// The interval is in hours: a last reminder at 08:00 with an interval of 24 allows the
			// next one from 08:00 on the following day, and an earlier call returns.
			Date possibleNextSending = DateUtils.addHours(lastSendingTime, wflConfig.getSignerReminderInterval().intValue());
			
			if(now.before(possibleNextSending)) {
				return;
			}
		}
			
		// now send reminders
		
		WflPfStepSignerDao2 stepSignerDao = new WflPfStepSignerDao2(databaseManager, null);

		// Only the signers of this step are reminded; an empty list returns without updating the
		// reminder entry.
		List<WflPfStepSigner> stepSigners = stepSignerDao.getStepSigners(step.getId(), portfolio.getPortfolioId(), connection);
		
		if (stepSigners.isEmpty())
		{
			return;
		}
		
		for(WflPfStepSigner stepSigner : stepSigners) {
		
			try {
				SimpleStepSigner portfolioSigner = new SimpleStepSigner(stepSigner, portfolio);
				
				sendSignerMail(portfolioSigner);
			} catch (StatusException | ErrorCodeException | SQLException e) {
				// The first failure aborts the remaining signers and the counter update, wrapped
				// as a StatusException naming the signer.
				throw new StatusException("Error while sending reminder email to workflow signer: " + stepSigner, e);
			}
		}
		
		// finally update the reminder entry
		sgnrRmdrDao.save(portfolio, step, now, numOfReminderSent + 1, false, connection);
	}
	
	/**
	 * Sends an email to the starter and the managers that the workflow portfolio is inactive. The sending of reminders stops after
	 * the maximum number of reminders set in the workflow configuration.
	 * 
	 * @param portfolio 			the portfolio of the workflow which is inactive and which starter should be reminded to take action
	 */
	public void remindStarterAboutInactive(WorkflPortfolio portfolio) throws StatusException, SQLException, ErrorCodeException {
		
		if(portfolio == null) {
			return;
		}
			
		// A portfolio with reminders disabled is skipped before any lookup.
		if(BooleanUtils.isTrue(portfolio.getRemindersDisabled())) {
			return;
		}
		
		// portfolio has a proper workflow step assigned
		WorkflPfStep step = getWorkflowStep(portfolio.getWorkflPfStepId());
		// Without a current step there is nothing to anchor the reminder counter, so the method
		// returns after a warning.
		if(step == null) {
			AppLog.warn("No current WorkflowPortfolioStep for portfolio with ID '" + portfolio.getPortfolioId() + "' found. Skipping mail reminder.");
			return;
		}
		
		// get the reminder entry to get the number of how many times the starter already got an inactivity email for this portfolio
		WrkflPfSgnrRmdrDao portfolioReminderDao = new WrkflPfSgnrRmdrDao(databaseManager, null);
		WrkflPfSgnrRmdr existingStarterRemider = portfolioReminderDao.find(portfolio, portfolio.getWorkflPfStepId(), connection);
		boolean reminderNotExisting = existingStarterRemider == null;
		// The starter counter of the same reminder entry used by sendSignerReminders decides how
		// many inactivity mails were sent.
		int numOfReminderSent = (!reminderNotExisting) ? existingStarterRemider.getStarterReminderCount().intValue() : 0;
		WorkflowConf wflConfig = getWorkflowConf();
		
		// Stops once the configured maximum of starter reminders is reached.
		if((!reminderNotExisting) && (numOfReminderSent  >= wflConfig.getMaxStarterReminders().intValue())) {
			return;
		}
		
		Date now = (new GregorianCalendar()).getTime();
		
		// check if the next reminder needs to be send now or later
		if((!reminderNotExisting) && existingStarterRemider.getLastStarterReminder() != null) {
			
			Date lastSentTime = existingStarterRemider.getLastStarterReminder();
			// Same hourly spacing rule as for signer reminders, using the starter interval.
			Date possibleNextSending = DateUtils.addHours(lastSentTime, wflConfig.getStarterReminderInterval().intValue());
			 
			if(now.before(possibleNextSending)) {
				return;
			}
		}
			
		// Starter and managers; if none resolves, only a log line explains why and the counter is
		// not updated.
		List<SecSignID> recipients = collectRecipients(portfolio, true, true, false);
		
		if(ListUtil.isEmpty(recipients)) {
			
			UserId uid = getUserIdById(portfolio.getStarterUserIdId());
			
			if (uid == null)
			{
				AppLog.warn("Cannot send an email to workflow starter as the user with ID '" + portfolio.getStarterUserIdId() + "' could not be found.");
			}
			else
			{
				AppLog.debug("Cannot send an email to workflow starter as it is not a SecSign ID. Workflow was started by user with ID '" + uid + "'.");
			}
			
			return;
		}

		for (SecSignID id : recipients)
		{
			// Locked users are skipped but still count toward the single counter update made after
			// the loop.
			if (isUserLocked(id)) {
				AppLog.info("Will not send an email to inform workflow starter or manager '" + id + "' about inactive portfolio '" + portfolio + "' because user is locked (not active).");
				continue;
			}
			
			ContactTO contact = buildAddresseeByUsername(id.getIdName());
			contact.setRole(UserTO.Role.WORKFLOW_STARTER);
			
			if (StringUtils.isEmpty(contact.getEmailAddress()))
			{
				AppLog.warn("Cannot send an email to workflow starter " + id.getIdName() + " as no email address in user's profile nor the username is an email address.");
				continue;
			}
			
			// Shares "workflowStarterInform" with the other starter mails of this request.
			if (addIfNew(getInformedSet("workflowStarterInform"), contact.getEmailAddress()))
			{
				AppLog.debug("Skip email address '" + contact + "' of workflow starter '" + id.getIdName() + "' as the user was already informed about inactive portfolios.");
				continue;
			}
			
			int languageId = getProfileLanguageId(contact.getProfile());
			
			Map<String, String> templateValues = buildMailTemplate(portfolio, step.getId(), contact.getUserName(), languageId);
			
			// Both remove markers are always set, because adjacent signers are not computed for
			// the inactivity mail.
			Set<String> skipMarkers = new HashSet<>();
			skipMarkers.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
			skipMarkers.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");
			
			// get current step signer(s) of workflow step
			List<WflPfStepSigner> signers = null; 
			
			// A failure to load the current signers is logged and treated as no signer, so the
			// mail still goes out with blank signer values.
			try {
				signers = getCurrentStepSigners(portfolio, step.getId());
			} catch (SQLException | StatusException | ErrorCodeException e) {
				AppLog.error(e);
			}
			
			IdProfile signerProfile = null;
			String name = null;
			if (ListUtil.isNotEmpty(signers))
			{
				// Only the first signer of the current step fills the signer placeholders, and a
				// profile is loaded only for a user signer with a name.
				WflPfStepSigner signer = signers.get(0);
				name = signer.getSignerName();
				if(new SignerType(signer.getSignerType()).isUserSigner() && StringUtils.isNotEmpty(name)) {
					signerProfile = getUserProfile(name);
				}
			}
			
			// With no profile and no signer object, addSignerTemplateValues builds an empty
			// contact and fills the name keys from the signer name or with blanks.
			addSignerTemplateValues(name, signerProfile, null, portfolio, templateValues);
			
			templateValues.put("DOCUMENT_NAMES", ListUtil.join(getDocumentNames(portfolio), ", "));
			
			AppLog.info("Send email to workflow starter '" + id.getIdName() + "' with email address '" + contact + "' to inform about inactive workflow for portfolio status " + 
					WorkflPfStatusDao.describeStatus(portfolio.getStatus().intValue()) + '.');
			// Mail type 38 with reason INACTIVE_PORTFOLIOS.
			queueMail(portfolio, step.getId(), 38, EmailReason.INACTIVE_PORTFOLIOS, contact, null, null, null, null, null, templateValues, skipMarkers);
		}

		// always store the new reminders count and the time of the last sent reminder
		portfolioReminderDao.save(portfolio, step, now, numOfReminderSent + 1, true, connection);
	}
	
	
	private final boolean isUserLocked(@NotNull SecSignID id)
	{
		try {
			// Any status type other than 1 counts as locked.
			return BusinessLogicRegistry.getInstance(UserStatusService.class).getUserStatus(connection, id.getUserIdId()).getUserStatusTypeId().intValue() != 1;
		} catch (SQLException | StatusException e) {
			// A failed status lookup is logged and reported as not locked, so the mail is still
			// sent.
			AppLog.error(e);
		}
		
		return false;
	}


	/**
	 * Sends an email to the starter, managers or observers of the given workflow with the given status.
	 * 
	 * @param status             the status of the workflow
	 * @param portfolio          the portfolio we are currently working with
	 * @param recipients         the recipients of the mail
	 * @param role               the role of the recipients
	 * @param workflowManagerZip attachments for the email or null
	 * @param workflowMessage    the workflow event which may contain a reason (may be null, in which case it is ignored)
	 */
	private final void sendStatusMailToStarters(int status, WorkflPortfolio portfolio, List<SecSignID> recipients, UserTO.Role role, EmailAttachments workflowManagerZip, Set<SourceKey<Long,String,ArchiveEntryType>> sourceKeys, PortfolioEvent2 workflowMessage)
			throws ErrorCodeException, StatusException, SQLException
	{
		
		int mailType;
		
		// Status to mail type: 3 or 11 give 25, 4 or 19 give 28, 5, 8, 9 or 41 give 32, 33 gives
		// 52; any other status also gets 32 and an error log line.
		switch (status) {
	        case 3:
	        case 11:
	          mailType = 25;
	          break;
	          
	        case 4:
	        case 19:
	          mailType = 28;
	          break;
	
	        case 5:
	        case 8:
	        case 9:
	        case 41:
	          mailType = 32;
	          break;
	        
	        case 33:
	        	mailType = 52;
	        	break;
			
	        default:
	          mailType = 32;
	          AppLog.error("Unknown portfolio status '" + status + "'. Will sent 'error on workflow' email to the worklow starter.");
	          break;
		}			
        
		
		// An empty recipient list only logs the starter id it could not resolve.
		if (ListUtil.isEmpty(recipients)) {
			
			UserId uid = getUserIdById(portfolio.getStarterUserIdId());
			
			AppLog.warn("Cannot send an email to workflow starter as it is not a SecSign ID. Workflow was started by " + uid + '.');
			return;
		}
		
		for (SecSignID id : recipients)
		{
			ContactTO contact = buildAddresseeByUsername(id.getIdName());
			contact.setRole(role);
			
			if (StringUtils.isEmpty(contact.getEmailAddress())) {
				AppLog.warn("Cannot send an email to workflow starter " + id.getIdName() + " as no email address in user's profile nor the username is an email address.");
				continue;
			}
					
			// All three roles share the "workflowStarterInform" set and are processed in the order
			// starter, manager, observer, so someone who is both starter and manager gets only the
			// starter mail with its attachments.
			if (addIfNew(getInformedSet("workflowStarterInform"), contact.getEmailAddress()))
			{
				AppLog.debug("Skip email address '" + contact + "' of workflow starter '" + id.getIdName() + "' as the user was already informed about the portfolio status " + status + '.');
				continue;
			}
			
			int languageId = getProfileLanguageId(contact.getProfile());
			
			// No step id is passed, so links point to the dashboard and no step notes or actions
			// are added.
			Map<String, String> templateValues = buildMailTemplate(portfolio, null, contact.getUserName(), languageId);
			
			templateValues.put("DOCUMENT_NAMES", ListUtil.join(getDocumentNames(portfolio), ", "));
			templateValues.put("INVALIDATED_DOCUMENT_NAMES", ListUtil.join(getInvalidatedDocumentNames(portfolio), ", "));
			
			// A reason from the event fills both reason keys; without one they are set to empty
			// strings so the placeholders render blank.
			if(workflowMessage != null && workflowMessage.hasReason())
			{
				templateValues.put("WORKFLOW_EMAIL_REASON", workflowMessage.getReason());
				templateValues.put("WORKFLOW_SIGNER_NAME_FOR_REASON", StringUtils.nullToEmpty(workflowMessage.getReasonSignerName()));
			}
			else
			{
				templateValues.put("WORKFLOW_EMAIL_REASON", "");
				templateValues.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
			}
			AppLog.debug("Send email to workflow starter '" + id.getIdName() + "' with email address '" + contact + "' for portfolio status " + WorkflPfStatusDao.describeStatus(status) + '.');
			// Queued with the portfolio's current step id and the role-specific attachments and
			// document keys for the history rows.
			queueMail(portfolio, portfolio.getWorkflPfStepId(), mailType, EmailReason.WORKFLOWSTATUS_CHANGED, contact, null, null, null, workflowManagerZip, sourceKeys, templateValues, null);
		}
	}
			
			
	/**
	 * Informs the workflow starter that a workflow is waiting for approval.
	 * 
	 * @param portfolio the portfolio
	 */
	public void informStarterAboutApproval(WorkflPortfolio portfolio, WorkflPfApproval approval)
			throws StatusException, ErrorCodeException, SQLException
	{
		
		// Starter and managers receive the approval notice, deduplicated through
		// "workflowStarterInform".
		List<SecSignID> recipients = collectRecipients(portfolio, true, true, false);
		
		if (ListUtil.isEmpty(recipients)) {
			
			UserId uid = getUserIdById(portfolio.getStarterUserIdId());
			AppLog.warn("Cannot send an email to workflow starter for approval as it is not a SecSign ID. Workflow was started by " + uid + '.');
			return;
		}
		
		int mailType = 30;

		for (SecSignID id : recipients)
		{
			ContactTO contact = buildAddresseeByUsername(id.getIdName());
			contact.setRole(UserTO.Role.WORKFLOW_STARTER);
			
			if (StringUtils.isEmpty(contact.getEmailAddress())) {
				AppLog.warn("Cannot send an email to workflow starter " + id.getIdName() + " for approval as no email address in user's profile nor the username is an email address.");
				continue;
			}
			
			if (addIfNew(getInformedSet("workflowStarterInform"), contact.getEmailAddress()))
			{
				AppLog.debug("Skip email address '" + contact + "' of workflow starter '" + id.getIdName() + "' as the user was already informed about something waiting for approval.");
				continue;
			}
			
			// A missing approval or approval type becomes -1 before the approval text and
			// description are looked up.
			int approval_type = approval != null && approval.getApprovalType() != null ? approval.getApprovalType().intValue() : -1;
			int languageId = getProfileLanguageId(contact.getProfile());
			
			Map<String, String> templateValues = buildMailTemplate(portfolio, null, contact.getUserName(), languageId);
			templateValues.put("DOCUMENT_NAMES", ListUtil.join(getDocumentNames(portfolio), ", "));
			// The approval text is looked up in the recipient's language.
			templateValues.put("WORKFLOW_APPROVAL", WorkflowMessages.getApprovalText(approval_type, LanguageDao.idToLanguageCode(languageId), getCurrentUserId()));

			AppLog.debug("Send email to workflow starter '" + id.getIdName() + "' with email address '" + contact + "' for portfolio approval " + WorkflowApprTypeDao.describe(approval_type) + '.');
			
			queueMail(portfolio, portfolio.getWorkflPfStepId(), mailType, EmailReason.WORKFLOW_APPROVAL_NEEDED, contact, null, null, null, null, null, templateValues, null);
		}
	}

	/**
	 * Called from sendSignerMails when every placeholder signer of a step is still unresolved;
	 * starter and managers are told with mail type 39.
	 */
	private final void informStarterAboutPlaceholders(WorkflPortfolio portfolio) throws ErrorCodeException, StatusException, SQLException {
		List<SecSignID> recipients = collectRecipients(portfolio, true, true, false);

		if (ListUtil.isEmpty(recipients))
		{
			
			UserId uid = getUserIdById(portfolio.getStarterUserIdId());
			AppLog.warn("Cannot send an email to workflow starter to inform that placeholder needs to be set. Workflow was started by " + uid + '.');
			return;
		}

		int mailType = 39;
		
		for (SecSignID id : recipients) 
		{
			ContactTO contact = buildAddresseeByUsername(id.getIdName());
			contact.setRole(UserTO.Role.WORKFLOW_STARTER);

			if (StringUtils.isEmpty(contact.getEmailAddress())) 
			{
				AppLog.warn("Cannot send an email to workflow starter " + id.getIdName() + " as no email address in user's profile nor the username is an email address.");
				continue;
			}

			if (addIfNew(getInformedSet("workflowStarterInform"), contact.getEmailAddress())) 
			{
				AppLog.debug("Skip email address '" + contact + "' of workflow starter '" + id.getIdName() + "' as the user was already informed that placeholder need to be set.");
				continue;
			}

			int languageId = getProfileLanguageId(contact.getProfile());
			Map<String, String> templateValues = buildMailTemplate(portfolio, null, contact.getUserName(), languageId);
			templateValues.put("DOCUMENT_NAMES", ListUtil.join(getDocumentNames(portfolio), ", "));
			templateValues.put("INVALIDATED_DOCUMENT_NAMES", ListUtil.join(getInvalidatedDocumentNames(portfolio), ", "));

			AppLog.debug("Send email to workflow starter '" + id.getIdName() + "' with email address '" + contact + "' to inform that placeholder need to be set.");
			queueMail(portfolio, portfolio.getWorkflPfStepId(), mailType, EmailReason.WAITING_FOR_PLACEHOLDERS, contact, null, null, null, null, null, templateValues, null);
		}
	}


	private final void sendExternalStatusMail(int status, WflPfStepSigner signer, EmailAttachments documents, WorkflPortfolio portfolio, Set<SourceKey<Long, String, ArchiveEntryType>> sourceKeys, PortfolioEvent2 workflowMessage)
			throws StatusException, ErrorCodeException, SQLException
	{
		
		// External status mails go to the signer's stored external address with first and last
		// name from the signer record.
		ContactTO contact = buildAddresseeFromSigner(signer);

		if (StringUtils.isEmpty(contact.getEmailAddress())) {
			AppLog.warn("Cannot send an email to external user '" + signer.describeAll(true) + "' as no email address was specified.");
			return;
		}
		
		// Its own "portfolioStatusExternal" category keeps external addresses apart from the
		// internal status mails.
		if (addIfNew(getInformedSet("portfolioStatusExternal"), contact.getEmailAddress()))
		{
			AppLog.debug("Skip email address '" + contact + "' of workflow step signer '" + signer.describeAll(false) + "' as the user was already informed about the finished portfolio.");
			return;
		}
		
		contact.setRole(UserTO.Role.EXTERN_SIGNER);
		
		WorkflowConf wflConf = getWorkflowConf();
		
		// Status 4 or 19 gives mail type 29, 33 gives 53, anything else 26.
		int type = getSignerMailType(status);

		// External recipients use the configured external language, or -1 when none is set.
		int langId = (wflConf.getExternalLanguageId() != null ? wflConf.getExternalLanguageId().intValue() : -1);
		Map<String, String> templateValues = buildMailTemplate(portfolio, signer.getWorkflPfStepId(), contact.getUserName(), langId);
		// Passing a null profile makes addSignerTemplateValues fill names from the signer record,
		// with the address standing in for the user name.
		addSignerTemplateValues(contact.getEmailAddress(), null, signer, portfolio, templateValues);
		// Document names are restricted to those the signer's step may see.
		templateValues.put("DOCUMENT_NAMES", ListUtil.join(getDocumentNamesForSigner(portfolio, signer.getWorkflPfStepId()), ", "));
		templateValues.put("INVALIDATED_DOCUMENT_NAMES", ListUtil.join(getInvalidatedDocumentNames(portfolio), ", "));

		if(workflowMessage != null && workflowMessage.hasReason())
		{
			templateValues.put("WORKFLOW_EMAIL_REASON", workflowMessage.getReason());
			templateValues.put("WORKFLOW_SIGNER_NAME_FOR_REASON", StringUtils.nullToEmpty(workflowMessage.getReasonSignerName()));
		}
		else
		{
			templateValues.put("WORKFLOW_EMAIL_REASON", "");
			templateValues.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
		}
		
		AppLog.debug("Send email to external user '" + contact + "' for portfolio status " + WorkflPfStatusDao.describeStatus(status) + '.');
		queueMail(portfolio, signer.getWorkflPfStepId(), type, EmailReason.WORKFLOWSTATUS_CHANGED, contact, null, null, null, documents, sourceKeys, templateValues, null);
	}


	/**
	 * Adds the signer data describing placeholders in mail templates.
	 * 
	 * @param signer
	 * @param portfolio
	 * @param templateValues
	 */
	private final void addSignerTemplateValues(String useridname, IdProfile profile, WflPfStepSigner signer, WorkflPortfolio portfolio, Map<String, String> templateValues) throws StatusException
	{
		// A profile takes precedence when building the contact; without one the signer record is
		// used, and a null signer yields an empty contact.
		ContactTO contact = profile != null ? buildAddresseeForProfile(useridname, profile) : buildAddresseeFromSigner(signer);
		
		// The given name replaces whatever user name the contact got, so the recipient name below
		// is derived with it.
		contact.setUserName(useridname);
		// The keys are used exactly as spelled here; changing a key changes which placeholder the
		// templates receive.
		templateValues.put("WORKLOW_SIGNER_NAME", EmailPatterns.getRecipientName(contact, connection));
		
		// The same user name string is written under both the external-address key and the id key.
		templateValues.put("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", useridname);
		
		templateValues.put("WORKLOW_SIGNER_SECSIGNID", useridname);
		
		// Name fields come from the profile first, then the signer record, then the user name as
		// last name, and otherwise stay blank.
		if(profile != null)
		{
			templateValues.put("WORKLOW_SIGNER_FIRSTNAME", profile.getFirstName());
			templateValues.put("WORKLOW_SIGNER_LASTNAME", profile.getLastName());
			templateValues.put("WORKLOW_SIGNER_TITLE", profile.getTitle());
		}
		else if (signer != null)
		{
			templateValues.put("WORKLOW_SIGNER_FIRSTNAME", signer.getFirstName());
			templateValues.put("WORKLOW_SIGNER_LASTNAME", signer.getLastName());
			templateValues.put("WORKLOW_SIGNER_TITLE", signer.getTitle());
		}
		else if (useridname != null)
		{
			templateValues.put("WORKLOW_SIGNER_FIRSTNAME", "");
			templateValues.put("WORKLOW_SIGNER_LASTNAME", useridname);
			templateValues.put("WORKLOW_SIGNER_TITLE", "");
		}
		else
		{
			templateValues.put("WORKLOW_SIGNER_FIRSTNAME", "");
			templateValues.put("WORKLOW_SIGNER_LASTNAME", "");
			templateValues.put("WORKLOW_SIGNER_TITLE", "");
		}
	}

	
	/**
	 * Adds the previous and next signer values if this feature is enabled in the workflow configuration.
	 * If there is no previous or next signer, or the feature is not enabled, the remove markers are added to the collector.
	 * 
	 * @param useridname
	 * @param portfolio
	 * @param stepId
	 * @param mailData
	 * @param skipMarkers
	 */
	private final void addRemoveSignerPlaceholders(String useridname, WorkflPortfolio portfolio, Long stepId, Map<String, String> mailData, Collection<String> skipMarkers) throws StatusException, SQLException {
			
		// When the feature is on, the remove keys are blanked and the neighbouring steps are
		// looked up; when it is off, both remove markers are added to the caller's collector.
		if(getWorkflowConf().isAdjacentSignerInfoEnabled()) {
				mailData.put("REMOVE_WORKFLOW_PREV_SIGNER", "");
				mailData.put("REMOVE_WORKFLOW_NEXT_SIGNER", "");
			
				// Lookup errors are logged and treated like a missing neighbour, so the mail still
				// goes out with the remove marker.
				List<WflPfStepSigner> signers = null;
				try {
					
					signers = getPreviousStepSigners(portfolio, stepId);
				} catch (SQLException | StatusException | ErrorCodeException e) {
					AppLog.error(e);
				}
				
				
				
				// No previous signers means the first step, so the marker with % delimiters is
				// added to the collector.
				if(ListUtil.isEmpty(signers)) {
					// this is the first step of the workflow
					skipMarkers.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
				}else {
					// Only the first signer of the neighbouring step fills the previous or next
					// signer placeholders.
					addAdjacentSignerValues(true, signers.get(0), mailData);
				}
			
				List<WflPfStepSigner> nextSigners = null;
				try {
					nextSigners = getNextStepSigners(portfolio, stepId);
				} catch (SQLException | StatusException | ErrorCodeException e) {
					AppLog.error(e);
				}
				
				// No next signers means the last step.
				if(ListUtil.isEmpty(nextSigners)) {
					// this is the last step of the workflow
					skipMarkers.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");
				}else {
					addAdjacentSignerValues(false, nextSigners.get(0), mailData);
				}
			}else {
				skipMarkers.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
				skipMarkers.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");
			}
	}
	
	/**
	 * Adds delegated signer values.
	 * 
	 * @param contact
	 * @param stepHolder
	 * @param templateValues
	 */
	private final void addDelegationValues(ContactTO contact, StepHolder stepHolder, Map<String, String> templateValues) {
		// The delegated signer's display name is derived from the contact built for the current
		// recipient.
		templateValues.put("WORKFLOW_SIGNER_DELEGATED_NAME", EmailPatterns.getRecipientName(contact, connection));
	}

	/**
	 * Adds the starter data describing placeholders in mail templates.
	 * 
	 * @param portfolio
	 * @param map
	 */
	private final void addStarterTemplateValues(WorkflPortfolio portfolio, @NotNull Map<String, String> map) throws SQLException, StatusException
	{
		// A null map fails at once with a named message.
		Objects.requireNonNull(map, "Cannot add WorkflowStarterPattern. Given pattern map must not be null.");
		
		// A null portfolio blanks all five starter keys; informStartersAboutDeletion and
		// informCreatorAboutNotStarted rely on this.
		if(portfolio == null) {
			map.put("WORKFLOW_STARTER_FIRSTNAME", "");
			map.put("WORKFLOW_STARTER_LASTNAME", "");
			map.put("WORKFLOW_STARTER_SECSIGNID", "");
			map.put("WORKFLOW_STARTER_NAME", "");
			map.put("WORKFLOW_STARTER_MAIL", ""); 
			return;
		}
		
		// When the starter has an id record, names and id come from the profile and the address
		// from the profile or, when allowed, the user name.
		SecSignID id = getStarterSecSignId(portfolio);
		
		if(id != null) {
			IdProfile profile = getUserProfile(id.getIdName());
			
			map.put("WORKFLOW_STARTER_FIRSTNAME", profile.getFirstName());
			map.put("WORKFLOW_STARTER_LASTNAME", profile.getLastName());
			map.put("WORKFLOW_STARTER_SECSIGNID", id.getIdName());
			
			ContactTO contact = buildAddresseeForProfile(id.getIdName(), profile);
			map.put("WORKFLOW_STARTER_NAME", EmailPatterns.getRecipientName(contact, connection));
			// The mail key is set only for a non-empty address; otherwise this branch leaves it
			// unset.
			if(StringUtils.isNotEmpty(contact.getEmailAddress()))
				map.put("WORKFLOW_STARTER_MAIL", contact.getEmailAddress());
		} else {
			map.put("WORKFLOW_STARTER_FIRSTNAME", "");
			map.put("WORKFLOW_STARTER_LASTNAME", "");
			// Without an id record, a stored starter name is used as display name with an empty
			// mail.
			if (portfolio.getStarterName() != null) {
				map.put("WORKFLOW_STARTER_NAME", portfolio.getStarterName());
				map.put("WORKFLOW_STARTER_MAIL", "");
			} 
			else 
			{
				UserId uid = getUserIdById(portfolio.getStarterUserIdId());
				
				// An unknown starter id blanks the id, name and mail keys; the first and last name
				// keys were already blanked above.
				if (uid == null) {
					map.put("WORKFLOW_STARTER_SECSIGNID", "");
					map.put("WORKFLOW_STARTER_NAME", "");
					map.put("WORKFLOW_STARTER_MAIL", "");
				}
				else {
					AppLog.debug("Workflow portfolio started by " + uid + '.');
					// For user id type 4 the starter is shown by his pin, which fills both the id
					// and the name keys.
					if (uid.getUserIdTypeId().longValue() == 4L) 
					{
						String pin = BusinessLogicRegistry.getInstance(PinAccountManager.class).findPinByUserIdAndOrg(uid.getId(), uid.getOrgId(), connection).getPin();
						
						map.put("WORKFLOW_STARTER_SECSIGNID", pin);
						map.put("WORKFLOW_STARTER_NAME", pin);
						map.put("WORKFLOW_STARTER_MAIL", "");
					}
					else {
						// Other user id types show the id's string form and the address found by
						// UserIdService2.
						String userIdString = uid.toString(false);
						map.put("WORKFLOW_STARTER_SECSIGNID", userIdString);
						map.put("WORKFLOW_STARTER_NAME", userIdString);
						map.put("WORKFLOW_STARTER_MAIL", BusinessLogicRegistry.getInstance(UserIdService2.class).getUserEmail(uid.getUserIdId(), connection));
					}
				}
			}
		}
		
		
	}
	
	
	/**
	 * Sends the portfolio status to the given signer. Therefore, the signer is
	 * converted into a contact to get an email address.
	 * 
	 * @param status         the workflow status
	 * @param signer         the signer
	 * @param id             the SecSign ID of the signer or null
	 */
	private final void sendPortfolioStatusToSigner(int status, WflPfStepSigner signer, SecSignID id, IdProfile profile, EmailAttachments attachments, WorkflPortfolio portfolio, Set<SourceKey<Long, String, ArchiveEntryType>> sourceKeys, PortfolioEvent2 workflowMessage)
			throws StatusException, ErrorCodeException, SQLException
	{
		
		// The name comes from the resolved id first, then the signer's stored user name, and stays
		// null when neither exists.
		String useridname = null;
		if (id != null)
		{
			useridname = id.getIdName();
		}
		else if (!StringUtils.isEmpty(signer.getUserIdName()))
		{
			useridname = signer.getUserIdName();
		}

		// The address comes from the given profile, or from the name itself when the configuration
		// treats user names as addresses.
		ContactTO contact = buildAddresseeForProfile(useridname, profile);
		contact.setRole(UserTO.Role.SIGNER);
		
		if (StringUtils.isEmpty(contact.getEmailAddress())) {
			AppLog.debug("Did not find an email address for workflow step signer '" + signer.describeAll(false) + "'.");
			return;
		}
			
		// The "portfolioStatusSigner" category stops a second status mail to an address that
		// appears through several steps or groups.
		if (addIfNew(getInformedSet("portfolioStatusSigner"), contact.getEmailAddress()))
		{
			AppLog.debug("Skip email address '" + contact + "' of workflow step signer '" + signer.describeAll(false) + "' as the user was already informed about the finished portfolio.");
			return;
		}
		
		int mailType;
		// Status 4 or 19 gives mail type 27, 5 gives 31, 33 gives 51, anything else 24.
		switch (status) {
	        case 4:
	        case 19:
	          mailType = 27;
	          break;
	          
	        case 5:
	          mailType = 31;
	          break;
	
	        case 33:
	          mailType = 51;
	          break;
	
	        default:
	          mailType = 24;
	          break;
		}			

		// The signer's own step selects the document names and links, while the mail is queued
		// under the portfolio's current step id.
		WorkflPfStep workflowStep = getWorkflowStep(signer.getWorkflPfStepId());

		// The language is the contact's signer level, taken from the profile or the configuration
		// default.
		Map<String, String> templateValues = buildMailTemplate(portfolio, workflowStep.getId(), contact.getUserName(), contact.getSignerLevel());
	
		templateValues.put("DOCUMENT_NAMES", ListUtil.join(getDocumentNamesForSigner(portfolio, workflowStep.getId()), ", "));
		// Invalidated names here are the step's visible documents whose locked flag is true.
		templateValues.put("INVALIDATED_DOCUMENT_NAMES", ListUtil.join(getInvalidatedDocumentNamesForStep(portfolio, workflowStep.getId()), ", "));
		
		if(workflowMessage != null && workflowMessage.hasReason())
		{
			templateValues.put("WORKFLOW_EMAIL_REASON", workflowMessage.getReason());
			templateValues.put("WORKFLOW_SIGNER_NAME_FOR_REASON", StringUtils.nullToEmpty(workflowMessage.getReasonSignerName()));
		}
		else
		{
			templateValues.put("WORKFLOW_EMAIL_REASON", "");
			templateValues.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
		}

		// Signer values are added last so they reflect this recipient.
		addSignerTemplateValues(useridname, profile, signer, portfolio, templateValues);
		
		// send a portfolio status mail about current status (successful, error ,..)
		AppLog.debug("Send email to workflow step signer '" + useridname + "' with email address '" + contact + "' for portfolio with ID '" + portfolio.getPortfolioId() + "' with status " + WorkflPfStatusDao.describeStatus(status) + '.');
		queueMail(portfolio, portfolio.getWorkflPfStepId(), mailType, EmailReason.WORKFLOWSTATUS_CHANGED, contact,  null, null, null, attachments, sourceKeys, templateValues, null);
	}
	
	
	/**
	 * Status to external mail type: 4 or 19 give 29, 33 gives 53, everything else 26; for example
	 * a status of 3 gives 26.
	 */
	private final static int getSignerMailType(int state) {
		switch (state) {
		case 4:
		case 19:
			return 29;
		case 33:
			return 53;
		default:
			return 26;
		}
	}


	/**
	 * Informs an external signer with a download link.
	 * 
	 * @param signer
	 * @param portfolio
	 */
	private final void sendDownloadLinkToExternal(WflPfStepSigner signer, WorkflPortfolio portfolio)
			throws StatusException, ErrorCodeException, SQLException
	{
		// No informed-set check: each call queues a download mail.
		ContactTO contact = buildAddresseeFromSigner(signer);
		
		if (StringUtils.isEmpty(contact.getEmailAddress())) {
			AppLog.warn("Cannot send an email to external workflow signer " + signer + " with download link as no email address in user's profile nor the username is an email address.");
			return;
		}
				
		contact.setRole(UserTO.Role.EXTERN_SIGNER);
		
		WorkflowConf wflConf = getWorkflowConf();
		
		// The mail type follows the portfolio's stored status, not a status passed in.
		final int mailType = getSignerMailType(portfolio.getStatus().intValue());

		final int langId = (wflConf.getExternalLanguageId() != null ? wflConf.getExternalLanguageId().intValue() : -1);
		

		contact.setSignerLevel(langId);
		// The signer's secret is migrated first and then embedded in the download link.
		String secret = PortalExternalSession2.migrateSignerSecret(signer, databaseManager, connection);
		
		Map<String, String> templateValues = buildMailTemplate(portfolio, signer.getWorkflPfStepId(), contact.getUserName(), langId);
		templateValues.put("DOWNLOAD_PORTFOLIO_LINK", PortfolioActionHandler.buildSignatureDownloadUrl(portfolio, secret));
		// The link lifetime from the configuration, or an empty string when it is not set.
		templateValues.put("DOWNLOAD_PF_LINK_LIFE", java.util.Objects.toString(wflConf.getDownloadLinkLifetime(), "")); 

		addSignerTemplateValues(contact.getEmailAddress(), null, signer, portfolio, templateValues);
		
		
		AppLog.debug("Send mail to external user '" + contact + "' with download link for portfolio " + portfolio.getPortfolioId() + '.');
		queueMail(portfolio, signer.getWorkflPfStepId(), mailType, EmailReason.INFORM_EXTERNAL_ABOUT_DOWNLOAD, contact, null, null, null, null, null, templateValues, null);
	}


	/**
	 * Informs an external signer with an invitation to sign the
	 * current portfolio step using the signer's personal secret.
	 * 
	 * @param signer the external workflow step signer
	 */
	private final void sendExternalSigningInvite(WflPfStepSigner signer, WorkflPortfolio portfolio) throws StatusException, ErrorCodeException, SQLException {

		// No informed-set check is made for the invite, so a second call queues a second invite.
		ContactTO contact = buildAddresseeFromSigner(signer);
		contact.setRole(UserTO.Role.EXTERN_SIGNER);
		
		if (StringUtils.isEmpty(contact.getEmailAddress())) {
			AppLog.warn("Cannot send an email to external workflow signer " + signer + " to inform about signing as no email address in user's profile nor the username is an email address.");
			return;
		}
		
		final WorkflowConf wflConf = getWorkflowConf();
		// get the signer's language and mail texts 
		String reminderTemplate = signer.getReminderTemplate();
		String mailTemplate = signer.getMailTemplate();
		String signerTempate = signer.getSignerTemplate();
		// A signer language code that maps to 0 falls back to the configured external language,
		// and then to -1.
		int langId = LanguageDao.codeToId(signer.getLanguage());
		langId = (langId == 0 ? (wflConf.getExternalLanguageId() != null ? wflConf.getExternalLanguageId().intValue() : -1) : langId);
		contact.setSignerLevel(langId);
		
		Map<String, String> templateValues = buildMailTemplate(portfolio, signer.getWorkflPfStepId(), contact.getUserName(), langId);
		
		addSignerTemplateValues(contact.getEmailAddress(), null, signer, portfolio, templateValues);
		templateValues.put("DOCUMENT_NAMES", ListUtil.join(getDocumentNamesForSigner(portfolio, signer.getWorkflPfStepId()), ", "));
		String secret = PortalExternalSession2.migrateSignerSecret(signer, databaseManager, connection);
		// The editor URL embeds the signer's secret, so the link opens that signer's session.
		templateValues.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", SignatureEditorPage.editorUrl(getCurrentUserId(), secret, null));
		
		// Mail type 18, queued under the portfolio's current step id with the signer's three
		// templates.
		queueMail(portfolio, portfolio.getWorkflPfStepId(), 18, EmailReason.INFORM_EXTERNAL_SIGNATURE, contact, mailTemplate, reminderTemplate, signerTempate, null, null, templateValues, null);
	}
	
	private final void sendExternalDelegationMail(WflPfStepSigner signer, WorkflPortfolio portfolio, StepHolder stepHolder) throws ErrorCodeException, StatusException, SQLException {
		final WorkflowConf wflConf = getWorkflowConf();
	
		ContactTO contact = buildAddresseeFromSigner(signer);
		contact.setRole(UserTO.Role.EXTERN_SIGNER);
			
		if (StringUtils.isEmpty(contact.getEmailAddress())) {
			AppLog.warn("Cannot send an email to external user '" + signer.describeAll(true)
					+ "' to inform that she or he was delegated as no email address was specified.");
			return;
		}
			
		// Its own "delegationExtern" category.
		if (addIfNew(getInformedSet("delegationExtern"), contact.getEmailAddress()))
		{
			AppLog.debug("Skip email address '" + contact + "' of workflow step signer '" + signer.describeAll(false) + "' as the user was already informed about the delegation.");
			return;
		}
		
		// External delegation mails use the configured external language, or -1.
		int langId = (wflConf.getExternalLanguageId() != null ? wflConf.getExternalLanguageId().intValue() : -1);
		contact.setSignerLevel(langId);
			
		Map<String, String> templateValues = buildMailTemplate(portfolio, signer.getWorkflPfStepId(), contact.getUserName(), langId);
		
		// add placeholders of delegating signer
		addDelegationValues(contact, stepHolder, templateValues);
		// add placeholders for signer use
		addSignerTemplateValues(contact.getEmailAddress(), null, signer, portfolio, templateValues);
			
		templateValues.put("DOCUMENT_NAMES", ListUtil.join(getDocumentNamesForSigner(portfolio, signer.getWorkflPfStepId()), ", "));
			
		// Mail type 35 with no template overrides.
		queueMail(portfolio, signer.getWorkflPfStepId(), 35, EmailReason.INFORM_EXTERNAL_ABOUT_DELEGATION, contact, null, null, null, null, null, templateValues,
				null);
	}

	private final void sendExternalReminder(WflPfStepSigner signer, WorkflPortfolio portfolio)
			throws StatusException, ErrorCodeException, SQLException
	{
		
		ContactTO contact = buildAddresseeFromSigner(signer);
		contact.setRole(UserTO.Role.EXTERN_SIGNER);
		
		String emailAddress = contact.getEmailAddress();
		if (StringUtils.isEmpty(emailAddress)) {
			AppLog.warn("Cannot send an email to external user '" + signer.describeAll(true) + "' to remind that she or he is requested a signature as no email address was specified.");
			return;
		}
		
		String reminderTemplate = signer.getReminderTemplate();
		String mailTemplate = signer.getMailTemplate();
		String signerTempate = signer.getSignerTemplate();
		
		WorkflowConf wflConf = getWorkflowConf();
		// The language code is read before the dedupe check but resolved against the configuration
		// only after it.
		int langId = LanguageDao.codeToId(signer.getLanguage());
			
		// Shares "signerReminderAndEditing" with internal reminders and edit notices.
		if (addIfNew(getInformedSet("signerReminderAndEditing"), emailAddress))
		{
			AppLog.debug("Skip email address '" + emailAddress + "' of workflow step signer '" + signer.describeAll(false) + "' as the user was already informed to sign.");
			return;
		}
		
		langId = (langId == 0?(wflConf.getExternalLanguageId() != null ? wflConf.getExternalLanguageId().intValue() : -1):langId);
			
		contact.setSignerLevel(langId);
			
		Map<String, String> templateValues = buildMailTemplate(portfolio, signer.getWorkflPfStepId(), contact.getUserName(), langId);
			
		addSignerTemplateValues(emailAddress, null, signer, portfolio, templateValues);
			
		templateValues.put("DOCUMENT_NAMES", ListUtil.join(getDocumentNamesForSigner(portfolio, signer.getWorkflPfStepId()), ", "));
			
		// Same secret and editor URL as the signing invite.
		String secret = PortalExternalSession2.migrateSignerSecret(signer, databaseManager, connection);
			
		templateValues.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", SignatureEditorPage.editorUrl(getCurrentUserId(), secret, null));
			
		// Mail type 37 with the signer's three templates.
		queueMail(portfolio, signer.getWorkflPfStepId(), 37, EmailReason.REMIND_EXTERNAL_SIGNATURE, contact, mailTemplate, reminderTemplate, signerTempate, null, null, templateValues, null);
	}


	/**
	 * Handles a batch of tasks: placeholder signers are grouped by step id, unresolved ones are
	 * skipped, sign-only tasks go through informSignerAboutSigning (which honours
	 * informSignerAtEnd) and the rest through sendSignerMail. Afterwards each step whose
	 * placeholders are all still unresolved triggers one starter notice.
	 */
	public void sendSignerMails(List<MailTask> signers) throws StatusException, ErrorCodeException, SQLException {
		if (ListUtil.isEmpty(signers))
		{
			return;
		}
		
		Map<Long,List<MailTask>> signerMap = new HashMap<>();
		for (MailTask task : signers)
		{
			WorkflPortfolio portfolio = task.getPortfolio();
			WflPfStepSigner signer = (WflPfStepSigner)task.getSigner();
			
			SignerType signerType = new SignerType(signer.getSignerType());
			// Resolved and unresolved placeholders both enter the step group, so a step with one
			// resolved placeholder out of two does not trigger the starter notice.
			if( SignerType.isPlaceholderSigner(signer) ) 
			{
				signerMap.computeIfAbsent(signer.getWorkflPfStepId(), l -> new ArrayList<>()).add(task);
				
				if(signerType.isUnresolvedPlaceholder()) {
					continue;
				}
			}
			
			if (task.isSignOnly())
			{
				informSignerAboutSigning(signer, portfolio);
			}
			else 
			{
				sendSignerMail(task);
			}
		}
		
		// inform the starter if all placeholders of a step still need to be set
		for(List<MailTask> list : signerMap.values()) {
			// For example, a step with two unresolved placeholders gives one call to
			// informStarterAboutPlaceholders; that mail's "workflowStarterInform" check also
			// limits it to one per address when several steps qualify.
			if(list.stream().allMatch(task -> new SignerType(task.getSigner().getSignerType()).isUnresolvedPlaceholder())){
				informStarterAboutPlaceholders(list.get(0).getPortfolio());
			}
		}
	}


	/**
	 * Sends mails about the portfolio status to the signers, the starter, the managers and the observers of the portfolio.
	 * 
	 * @param portfolio the portfolio to load signer, manager and observer from
	 * @param currentStep the current step
	 * @param eventType the portfolio event containing the status
	 */
	public void sendPortfolioStatusMails(WorkflPortfolio portfolio, WorkflPfStep currentStep, PortfolioEvent2 eventType) throws StatusException, SQLException, ErrorCodeException {
	
		// Reads the configuration once, then sends status mails first to signers (internal and
		// external) and then to starters, managers and observers, each with attachments chosen by
		// the configured bit masks.
		final WorkflowConf wflConf = getWorkflowConf();
		int status = eventType.getStatus();
		// Tracks the portfolio size so each recipient group can be flagged when the attachment
		// limit is exceeded.
		final PortfolioSizeTracker sizeLimiter = new PortfolioSizeTracker(portfolio, connection);
		
		boolean checkInformSignerAtEnd = false;
		boolean isFinished = true;
		boolean skipInitialSigners = false;
		
		// Used only to look up the invalidated-documents setting for each role.
		PortfolioZipBuilder.ProcessingOutcome processingOutcome = PortfolioZipBuilder.ProcessingOutcome.fromCode(status);

		int documents;
		int signatures;
		int verificationReports;
		int protocol;
		
		boolean informSigner;
		boolean informExternal;
		boolean informStarter;
		boolean informManager;
		boolean informObserver;

		// Statuses 3 and 11 use the finished settings, 4, 19 and 33 the cancelled ones, and 5, 8,
		// 9, 25 and 41 the error ones; any other status returns without sending.
		switch(status) {
			case 3:
			case 11:
				documents = wflConf.getFinishedDocuments() != null ? wflConf.getFinishedDocuments().intValue() : 0;
				signatures = wflConf.getFinishedSignatures() != null ? wflConf.getFinishedSignatures().intValue() : 0;
				verificationReports = wflConf.getFinishedReports() != null ? wflConf.getFinishedReports().intValue() : 0;
				protocol = wflConf.getFinishedProtocol() != null ? wflConf.getFinishedProtocol().intValue() : 0;
				
				informSigner = wflConf.isInformSignerOnFinished();
				informExternal = wflConf.isInformExternalOnFinished();
				informStarter = wflConf.isInformStarterOnFinished();
				
				informManager = wflConf.isEnabled("infrm_wflmanager_onfinish");
				informObserver = wflConf.isEnabled("infrm_wflobserver_onfinish");
				// Only finished portfolios honour a signer's informSignerAtEnd flag in the loop
				// below.
				checkInformSignerAtEnd = true;

				// A portfolio-level value overrides the configured starter, manager and observer
				// switches but not the signer switches.
				if(portfolio.getInformAllAtFinish() != null) {
					boolean informAll = portfolio.getInformAllAtFinish();
					informObserver = informAll;
					informManager = informAll;
					informStarter = informAll;
				}
				break;
			case 4:
			case 19:
			case 33:
				isFinished = false;
				// Cancellation with status 4 or 33 skips the initial signers; status 19 includes
				// them.
				skipInitialSigners = status != 19;
				
				documents = wflConf.getCancelledDocuments() != null ? wflConf.getCancelledDocuments().intValue() : 0;
				signatures = wflConf.getCancelledSignatures() != null ? wflConf.getCancelledSignatures().intValue() : 0;
				verificationReports = wflConf.getCancelledReports() != null ? wflConf.getCancelledReports().intValue() : 0;
				protocol = wflConf.getCancelledProtocol() != null ? wflConf.getCancelledProtocol().intValue() : 0;
				
				informSigner = wflConf.isInformSignerOnCancelled();
				informExternal = wflConf.isInformExternalOnCancelled();
				informStarter = wflConf.isInformStarterOnCancelled();
				
				informManager = wflConf.isEnabled("infrm_wflmanager_oncancel");
				informObserver = wflConf.isEnabled("infrm_wflobserver_oncancel");
				break;
			case 5:
			case 8:
			case 9:
			case 25:
			case 41:
				isFinished = false;
				
				documents = wflConf.getErrorDocuments() != null ? wflConf.getErrorDocuments().intValue() : 0;
				signatures = wflConf.getErrorSignatures() != null ? wflConf.getErrorSignatures().intValue() : 0;
				verificationReports = wflConf.getErrorReports() != null ? wflConf.getErrorReports().intValue() : 0;
				protocol = wflConf.getErrorProtocol() != null ? wflConf.getErrorProtocol().intValue() : 0;
				
				informSigner = wflConf.isInformSignerOnError();
				informExternal = wflConf.isInformExternalOnError();
				informStarter = wflConf.isInformStarterOnError();
				
				informManager = wflConf.isEnabled("infrm_wflmanager_onerror");
				informObserver = wflConf.isEnabled("infrm_wflobserver_onerror");
				break;
			default:
				return;			
		}
		

		// bit 1: internal signer, bit 2: external signer
		boolean docSigner = ((documents & 1) != 0);
		boolean sigSigner = ((signatures & 1) != 0);
		boolean reportSigner = ((verificationReports & 1) != 0);
		boolean protocolSigner = ((protocol & 1) != 0);
		
		boolean docExtern = ((documents & 2) != 0);
		boolean sigExtern = ((signatures & 2) != 0);
		boolean reportExtern = ((verificationReports & 2) != 0);
		boolean protocolExtern = ((protocol & 2) != 0);

		/*
		 * Send mail to the signers of the portfolio
		 */
		if (informSigner || informExternal) {
		
			Long id = portfolio.getPortfolioId();
			List<WflPfStepSigner> stepSigners = new ArrayList<WflPfStepSigner>();
			
			WflPfStepSignerDao2 stepSignerDao = new WflPfStepSignerDao2(databaseManager, null);
			
			// An unfinished portfolio with dynamic steps mails only the signers involved so far,
			// plus the initial signers when allowed; otherwise all portfolio signers are used.
			if (!isFinished && portfolio.hasDynamicSteps())
			{
				stepSigners.addAll(stepSignerDao.getInvolvedSigners(portfolio.getPortfolioId(), connection));
			
				// Add initial signers
				if (!skipInitialSigners && portfolio.getInitialStepInfo() != null && portfolio.getWorkflPfStepId() != null) 
				{
					List<WflPfStepSigner> initialSigners = stepSignerDao.getInitialSigners(portfolio.getWorkflPfStepId(), id, connection);
					
					if (!ListUtil.isEmpty(initialSigners)) 
					{
						stepSigners.addAll(initialSigners);
					}
				}
			}
			else 
			{
				stepSigners.addAll(stepSignerDao.getPortfolioSigners(portfolio.getPortfolioId(), connection));
			}
	
		
			if (!ListUtil.isEmpty(stepSigners))
			{
				// Signers are deduplicated by record id; a signer without an id is never treated
				// as a duplicate.
				Set<Object> informedSigner = new HashSet<Object>();
				for (WflPfStepSigner signer : stepSigners)
				{
					if (signer.getId() != null)
					{
						if (informedSigner.contains(signer.getId()))
						{
							AppLog.debug("Do not inform signer " + signer + " about portfolio status. Workflow step signer was already informed.");
							continue;
						}
						
						informedSigner.add(signer.getId());
					}
					
					if (checkInformSignerAtEnd && BooleanUtils.isFalse(signer.getInformSignerAtEnd())) {
						AppLog.debug("Do not inform signer " + signer + " about finished worklow. Workflow step signer option informSignerAtEnd is set and false.");
						continue;
					}
						
					SignerType signerType = new SignerType(signer.getSignerType());
					if(signerType.isUnresolvedPlaceholder()) 
					{
						continue;
					}
					
					// A signer counts as external only when its type is external and an email
					// address is stored.
					boolean isExternal = signerType.isExternal() && signer.getEmailAddress() != null;
					if((isExternal && !informExternal) || (!isExternal && !informSigner)) {
						continue;
					}
					
					
					Set<SourceKey<Long, String, ArchiveEntryType>> documentKeys = new HashSet<>();
					
					Long stepId = signer.getWorkflPfStepId();
					// Attachments need at least one selected bit for this kind of signer and the
					// matching "...as_attachment" setting.
					boolean addDocuments = isExternal ? ((docExtern || sigExtern || reportExtern || protocolExtern) && wflConf.isEnabled("external_user_mail_documents_as_attachment")) : ((docSigner || sigSigner || reportSigner || protocolSigner) && wflConf.isEnabled("signer_mail_documents_as_attachment")); 
					
					EmailAttachments attachments = null;
					// Status 25 never carries attachments, and the starter, manager and observer
					// block below is skipped for it as well.
					if(addDocuments && status != 25) 
					{
						attachments = new EmailAttachments();
					
						// Exceeding the limit only flags the attachments; the documents are still
						// built below.
						if(sizeLimiter.checkAttachmentLimit(wflConf)) 
						{
							attachments.setSizeLimitExceeded(true);
						}
						
						DocumentSelection selection = new DocumentSelection();
						selection.setDocuments(isExternal ? docExtern : docSigner);
						selection.setSignatures(isExternal ? sigExtern : sigSigner);
						selection.setVerificationReports(isExternal ? reportExtern : reportSigner);
						selection.setProtocol(isExternal ? protocolExtern : protocolSigner);
						selection.setInvalidatedDocuments(isInvalidatedDocsMailEnabled(processingOutcome, (isExternal ? PortfolioZipBuilder.PortfolioRole.EXTERNAL : PortfolioZipBuilder.PortfolioRole.SIGNER), getCurrentUserId()));
						
						
						boolean addFiles = true;
						// The zip setting chooses one archive; otherwise each document and report
						// is attached separately, and the document keys are collected either way
						// for the history rows.
						boolean addDocumentResources = (isExternal ? wflConf.isEnabled("external_user_mail_documents_zip") : wflConf.isEnabled("signer_mail_documents_zip"));
						if (addDocumentResources)
						{
							GeneratedFile zip = PortfolioZipBuilder.createZipFromPortfolio(id, stepId, signer, selection, addFiles, false, documentKeys, true, false, databaseManager, connection);
							
							if (zip != null)
							{
								attachments.add(new MailAttachment(zip));
							}
						}
						else
						{
							attachments.addAll(PortfolioZipBuilder.createDocumentAndReportList(id, stepId, signer, selection, addFiles, documentKeys, databaseManager, connection)
									.stream().map(MailAttachment::new).collect(Collectors.toList()));
						}
					}

					if (isExternal)
					{
						// External signers are mailed only when informSignerAtEnd is explicitly
						// true, and when download links are enabled they get the link mail instead
						// of the status mail with attachments.
						if (BooleanUtils.isTrue(signer.getInformSignerAtEnd())) 
						{
							if (Boolean.TRUE.equals(wflConf.getDownloadLinkEnabled())) 
							{
								sendDownloadLinkToExternal(signer, portfolio);
								continue;
							}
							sendExternalStatusMail(status, signer, attachments, portfolio, documentKeys, eventType);
						}
						continue;
					} 

					if(signerType.isUserSigner())
					{
						// Group signers resolve through the latest history entry of their step,
						// others through their stored id or user name.
						SecSignID secid = resolveSignerSecSignId(id, signer);

						IdProfile profile = null;
						if(secid == null) 
						{
							AppLog.debug("Did not find a secsign id for workflow step signer " + signer.describeAll(true));
							
							// Without an id record the signer is still mailed if a stored user
							// name exists, since sendPortfolioStatusToSigner can use it as
							// address.
							if (StringUtils.isEmpty(signer.getUserIdName())) {
								continue;
							}
						}
						else 
						{
							profile = getUserProfile(secid.getIdName());
						}
						
						sendPortfolioStatusToSigner(status, signer, secid, profile, attachments, portfolio, documentKeys, eventType);
						continue;
					} 

					// Only user, group, directory group and contact group signers get status
					// mails; other types are skipped here.
					if (!signerType.isGroupSigner() && !signerType.isDirectoryGroupSigner() && !signerType.isContactGroupSigner())
					{
						continue;
					}

					String email = signer.getUserMail();
					// A group's own userMail address takes the place of mailing each member.
					if(StringUtils.isNotEmpty(email)) 
					{
						sendPortfolioStatusToSigner(status, signer, null, new EmailOnlyProfile(email), attachments, portfolio, documentKeys, eventType);
						continue;
					}

					// Each member is mailed separately; a failure for one member is logged and the
					// loop goes on with the next.
					if(signer.getUserGroupId() != null)
					{
						UserGroupDao2 dao = new UserGroupDao2(databaseManager, null);
						Long[] userIds = dao.getUserIdsOfGroup(signer.getUserGroupId(), connection);
						
						if (userIds != null) 
						{
							for(Long userId : userIds) 
							{
								SecSignID secId = getSecSignIdById(userId);
								if (secId == null)
								{
									AppLog.debug("Did not find a secsign id for useridid " + userId + " and workflow step signer " + signer.describeAll(true));
								}
								else
								{
									IdProfile profile = getUserProfile(secId.getIdName());
									try {
										sendPortfolioStatusToSigner(status, signer, secId, profile, attachments, portfolio, documentKeys, eventType);
										
									}catch(SQLException | StatusException | ErrorCodeException e) {
										AppLog.error(e, "Cannot send email to group member '" + secId + "'");
									}
								}
							}
						}
						continue;
					}

					if (signer.getGenericUserGroupId() != null) 
					{
						DirectoryGroup group = UserGroupResolver.fromCache(sessionContext, getCurrentUserId())
								.selectByType(UserDirectoryType.LDAP, Integer.valueOf(14))
								.selectByType(UserDirectoryType.AZUREAD)
								.getGenericUserGroup(signer.getGenericUserGroupId(), connection, true);
						
						// Entries without a user name are skipped; names from the signer record
						// win over the directory entry's own fields.
						for(DirectoryEntry2 entry : group.getEntries(connection)) {
							
							if(!entry.getUserName().isPresent()) {
								continue;
							}
							
							String entryName = entry.getUserName().get().toLowerCase();
							
							IdProfile profile = new EmailOnlyProfile(entryName);
							
							if(StringUtils.isNotEmpty(signer.getFirstName())) {
								profile.setFirstName(signer.getFirstName());
							}else if(entry.getFirstName().isPresent()) {
								profile.setFirstName(entry.getFirstName().get());
							}

							if(StringUtils.isNotEmpty(signer.getLastName())) {
								profile.setLastName(signer.getLastName());
							}else if(entry.getLastName().isPresent()) {
								profile.setLastName(entry.getLastName().get());
							}
								
							if(StringUtils.isNotEmpty(signer.getTitle())) {
								profile.setTitle(signer.getTitle());
							}else if(entry.getTitle().isPresent()) {
								profile.setTitle(entry.getTitle().get());
							}
								
							sendPortfolioStatusToSigner(status, signer, null, profile, attachments, portfolio, documentKeys, eventType);
						}
						continue;
					}

					// Entries with a user name must resolve to an id record or are skipped;
					// entries with only an address get an EmailOnlyProfile filled from the entry.
					if (signer.getContactDirectoryGroupId() != null) {

						List<ContactEntry> entries = contactSearchService.getEntries(sessionContext.getAccountId(), sessionContext.getCurrentOrgId(), signer.getContactDirectoryGroupId());
						
						for (ContactEntry entry : entries) {
							
							SecSignID secId = null;
							IdProfile profile = null;
							if (StringUtils.isNotEmpty(entry.getUserName()))
							{
								// we can load the SecSignID
								secId = getSecSignIdByName(entry.getUserName());
								if (secId == null) {
									AppLog.debug("Did not find a secsign id for username " + entry.getUserName() + " and workflow step signer " + signer.describeAll(true));
									continue;
								}
								profile = getUserProfile(secId.getIdName());
							}
							else if (StringUtils.isNotEmpty(entry.getEmailAddress()))
							{
								profile = new EmailOnlyProfile(entry.getEmailAddress().toLowerCase());
								
								if (StringUtils.isNotEmpty(entry.getFirstName())) {
								    profile.setFirstName(entry.getFirstName());
								}
								
								if (StringUtils.isNotEmpty(entry.getLastName())) {
									profile.setLastName(entry.getLastName());
								}
								
								if (StringUtils.isNotEmpty(entry.getTitle())) {
									profile.setTitle(entry.getTitle());
								}
							}
							
							// A failure for one contact entry is logged and the loop continues.
							try {
								
								sendPortfolioStatusToSigner(status, signer, secId, profile, attachments, portfolio, documentKeys, eventType);
							} catch (SQLException | StatusException | ErrorCodeException e) {
								AppLog.error(e, "Cannot send email to group member '" + secId + "'");
							}
							
						}
					}
				}
			}
		}

		/*
		 * Send a mail to the starter, managers and observers of the portfolio
		 */
		if (status != 25 && (informStarter || informManager || informObserver)) {
			
			Set<SourceKey<Long, String, ArchiveEntryType>> documentKeys = new HashSet<>();
			List<MailAttachment> formPDFs = new ArrayList<>();
			try 
			{
				// Form PDFs of the current step are collected once and later attached for every
				// role, independent of the role's attachment setting.
				List<FormInstance> instances = new FormInstanceDao(databaseManager, null).listByStep(currentStep.getId(), connection);
				
				if(!instances.isEmpty()) {
					
					WorkflDocumentDao2 docDao = new WorkflDocumentDao2(databaseManager, null);
					
					for(FormInstance instance : instances) {
						
						List<WorkflDocument> docs = docDao.listByStatus(instance.getId(), connection);
						if(docs.isEmpty()) {
							AppLog.warn("Form instance assigned to portfolio, but no web forms were found!");
							continue;
						}
						
						for(WorkflDocument doc : docs) {
							if(WorkflDocTypeDao.isFormType(doc)) {
								// The read is called with Integer.MAX_VALUE as its second
								// argument, and each form also adds a WEB_FORM key to the shared
								// document keys.
								byte[] docData = WorkflDocumentDao2.readDocumentData(doc, Integer.MAX_VALUE);
								
								formPDFs.add(new MailAttachment(doc.getDocumentName(), docData));
								documentKeys.add(new SourceKey<>(doc.getId(), doc.getDocumentName(), ArchiveEntryType.WEB_FORM));
							}
						}
					}
				}
			} catch (FormDataException e) {
				// A form read failure aborts the rest of this status mailing as a StatusException.
				throw new StatusException("Error while preparing web form date as PDF attachments " + portfolio.getPortfolioId() + " Reason: " + e.getLocalizedMessage(), e);
			}
			
			// The three arrays are parallel: index 0 is the starter with bit 4, index 1 the
			// manager with bit 8, index 2 the observer with bit 16.
			boolean[] roleInformation = new boolean[] { 
					informStarter,
					informManager,
					informObserver
					};

			// role bits in the attachment settings
			int[] roles = new int[] { 4, 8, 16 };

			UserTO.Role[] contactRoles = new UserTO.Role[] { 
					UserTO.Role.WORKFLOW_STARTER, 
					UserTO.Role.WORKFLOW_MANAGER, 
					UserTO.Role.WORKFLOW_OBSERVER 
					};

			for (int j = 0; j < roles.length; j++)
			{
				if (roleInformation[j])
				{
					boolean addResources = true;
					boolean addDocuments = true;
					boolean inoutcheck = true;
					List<SecSignID> recipients = null;
					
					switch (roles[j]) 
					{
						case 4:
							// Each role reads its own zip, attachment and invalidated-document
							// settings.
							recipients = getStarterRecipients(portfolio);
							addResources = wflConf.isEnabled("workflow_starter_mail_documents_zip");
							addDocuments = wflConf.isEnabled("workflow_starter_mail_documents_as_attachment");
							inoutcheck = isInvalidatedDocsMailEnabled(processingOutcome, PortfolioZipBuilder.PortfolioRole.STARTER, getCurrentUserId());
							break;
						case 8:
							recipients = getManagerRecipients(portfolio);
							addResources = wflConf.isEnabled("workflow_manager_mail_documents_zip");
							addDocuments = wflConf.isEnabled("workflow_manager_mail_documents_as_attachment");
							inoutcheck = isInvalidatedDocsMailEnabled(processingOutcome, PortfolioZipBuilder.PortfolioRole.MANAGER, getCurrentUserId()); 
							break;
						case 16:
							recipients = getObserverRecipients(portfolio);
							addResources = wflConf.isEnabled("workflow_observer_mail_documents_zip");
							addDocuments = wflConf.isEnabled("workflow_observer_mail_documents_as_attachment");
							inoutcheck = isInvalidatedDocsMailEnabled(processingOutcome, PortfolioZipBuilder.PortfolioRole.OBSERVER, getCurrentUserId());	
							break;
						default:
							break;
					}

					if (!ListUtil.isEmpty(recipients))
					{
						DocumentSelection selection = new DocumentSelection();
						// Each selection bit is the role's bit in the configured mask, so
						// documents = 12 selects documents for starters and managers but not for
						// observers.
						selection.setDocuments(((documents & roles[j]) != 0));
						selection.setSignatures(((signatures & roles[j]) != 0));
						selection.setVerificationReports(((verificationReports & roles[j]) != 0));
						selection.setProtocol(((protocol & roles[j]) != 0));
						selection.setInvalidatedDocuments(inoutcheck);
						

						EmailAttachments mailAttachments = null;
						// Generated attachments need the role's attachment setting and at least
						// one selected kind.
						if (addDocuments && selection.hasSelection())
						{
							mailAttachments = new EmailAttachments();
						
							if(sizeLimiter.checkAttachmentLimit(wflConf)) {
								mailAttachments.setSizeLimitExceeded(true);
							}
							
							// addFiles is false here, while the signer attachments above pass
							// true.
							boolean addFiles = false;
							if (addResources)
							{
								GeneratedFile zip = PortfolioZipBuilder.createZipFromPortfolio(portfolio.getPortfolioId(), null, null, selection, addFiles, false, documentKeys, true, false, databaseManager, connection);
								
								if (zip != null)
								{
									mailAttachments.add(new MailAttachment(zip.getName(), zip.getData()));
								}
							}
							else
							{
								mailAttachments.addAll(PortfolioZipBuilder.createDocumentAndReportList(portfolio.getPortfolioId(), null, null, selection, addFiles, documentKeys, databaseManager, connection)
										.stream().map(MailAttachment::new).collect(Collectors.toList()));
							}
						}
						
						// Form PDFs are added even when no other attachments were generated.
						if(ListUtil.isNotEmpty(formPDFs)) {
							if(mailAttachments == null) {
								mailAttachments = new EmailAttachments(formPDFs);
							}else {
								mailAttachments.addAll(formPDFs);
							}
						}
		
						// documentKeys is shared by all three roles, so later roles' history rows
						// also list keys collected for earlier ones.
						sendStatusMailToStarters(status, portfolio, recipients, contactRoles[j], mailAttachments, documentKeys, eventType);
					}
				}
			}
		}
	}
	
	private final List<SecSignID> getStarterRecipients(WorkflPortfolio portfolio) throws SQLException
	{
		return collectRecipients(portfolio, true, false, false);
	}
	
	private final List<SecSignID> getManagerRecipients(WorkflPortfolio portfolio) throws SQLException
	{
		return collectRecipients(portfolio, false, true, false);
	}
	
	private final List<SecSignID> getObserverRecipients(WorkflPortfolio portfolio) throws SQLException
	{
		return collectRecipients(portfolio, false, false, true);
	}
	
	/**
	 * Returns starter, managers and observers in that order; the same id can appear more than
	 * once, and ids without a record are dropped.
	 */
	private final List<SecSignID> collectRecipients(WorkflPortfolio portfolio, boolean addStarter, boolean addManagers, boolean addObservers) throws SQLException 
	{
		List<SecSignID> recipients = new ArrayList<>();
		SecSignID recipient;
		if (addStarter)
		{
			recipient = getSecSignIdById(portfolio.getStarterUserIdId());
			
			if(recipient != null) recipients.add(recipient);
		}
		
		if (addManagers)
		{
			List<WorkflPfManager> managerList = new PortfolioManagerDao(databaseManager, null).listByPortfolio(portfolio.getPortfolioId(), connection);
			for( WorkflPfManager manager : managerList)
			{
				if (manager.getUserIdId() != null)
				{
					recipient = getSecSignIdById(manager.getUserIdId());
					if (recipient != null)
					{
						recipients.add(recipient);
					}
				}
			}
		}
		
		if (addObservers)
		{	
			List<WorkflPfObserver> observerList = new PortfolioObserverDao(databaseManager, null).listByPortfolio(portfolio.getPortfolioId(), connection);
			for( WorkflPfObserver observer : observerList)
			{		
				if (observer.getUserIdId() != null)
				{
					recipient = getSecSignIdById(observer.getUserIdId());
					if (recipient != null)
					{
						recipients.add(recipient);
					}
				}
			}
		}

		return recipients;
	}
	
	/**
	 * Returns raw ids without resolving them; the starter id is added even when it is null, and
	 * duplicates are kept.
	 */
	private final List<Long> collectRecipientIds(WorkflPortfolio portfolio, boolean addStarter, boolean addManagers, boolean addObservers) throws SQLException 
	{
		List<Long> recipients = new ArrayList<>();
		
		if(addStarter)
		{
			recipients.add(portfolio.getStarterUserIdId());
		}
		
		if(addManagers)
		{
			PortfolioManagerDao managerDao = BusinessLogicRegistry.getInstance(PortfolioManagerDao.class);
			
			List<WorkflPfManager> managers = managerDao.listByPortfolio(portfolio.getPortfolioId(), connection);
			
			for(WorkflPfManager manager : managers) 
			{
				if(manager.getUserIdId() != null) 
				{
					recipients.add(manager.getUserIdId());
				}
			}
		}
		
		if(addObservers)
		{
			PortfolioObserverDao observerDao = BusinessLogicRegistry.getInstance(PortfolioObserverDao.class);
			
			List<WorkflPfObserver> observers = observerDao.listByPortfolio(portfolio.getPortfolioId(), connection);
			
			for(WorkflPfObserver observer : observers) 
			{
				if(observer.getUserIdId() != null) 
				{
					recipients.add(observer.getUserIdId());
				}
			}
		}
		
		return recipients;
	}

				
	/**
	 * Sends closure mails to a given list of workflow closure objects and to the address configured in the workflow configuration.
	 * 
	 * @param closures a list of workflow closures (e.g. the email addresses to inform with files and mail textes)
	 * @param workflowClosureHolder the portfolio event containing the status
	 * @param portfolio the portfolio to send documents from
	 * @param step the current step
	 */
	public void sendClosureMails(List<WorkflPfClosure> closures, PortfolioEvent2 workflowClosureHolder, WorkflPortfolio portfolio, WorkflPfStep step) throws StatusException, SQLException, ErrorCodeException {
		// Builds one attachment list per closure address plus one for the configured address of
		// the status, then queues one closure mail for each distinct address.
		if(ListUtil.isEmpty(closures)) {
			return;
		}
		
		
		final WorkflowConf wflConf = getWorkflowConf();
		int portfolioStatus = workflowClosureHolder.getStatus();
		
		
		// One size check is made per addressee before building that addressee's archive.
		PortfolioSizeTracker sizeLimiter = new PortfolioSizeTracker(portfolio, connection);
		
		// initialize all prepared structures and collect data from input list
		Map<String, List<MailAttachment>> emailToAttachment = new HashMap<>();
		Map<String, String> emailToContent = new HashMap<>();
		Map<String, String> emailToReminder = new HashMap<>();
		Map<String, String> emailToSubject = new HashMap<>();
		// All archives add their keys to this one set, which every closure mail then records in
		// its history.
		Set<SourceKey<Long, String, ArchiveEntryType>> sourceIds = new HashSet<>();
		
		for(WorkflPfClosure closure : closures) {
			
			String addressee = closure.getEmailAddress();
			String content = closure.getContent();
			String subject = closure.getSubject();
			String reminder = closure.getReminder();

			// Closures without an address are logged and skipped.
			if(StringUtils.isEmpty(addressee)) {
				AppLog.warn("WorkflClosure for workflow portfolio with ID '" + portfolio.getPortfolioId() + "' has an empty email address.");
				continue;
			}
			
			AppLog.debug("Send email about finished workflow in workflow portfolio step '" + step.getId() + "' to email address '" + addressee + '.');
			
			DocumentSelection selection = new DocumentSelection();
			selection.setDocuments(BooleanUtils.isTrue(closure.getAddDocuments()));
			selection.setSignatures(BooleanUtils.isTrue(closure.getAddSignatures()));
			selection.setVerificationReports(BooleanUtils.isTrue(closure.getAddVerificationReport()));
			selection.setProtocol(BooleanUtils.isTrue(closure.getAddProtocol()));
			selection.setInvalidatedDocuments(true);
			
			LinkedList<MailAttachment> attachments = new LinkedList<>();

			// An archive is built only while the portfolio stays within the attachment limit and
			// something is selected; otherwise the addressee gets the mail without attachment.
			if(!sizeLimiter.checkAttachmentLimit(wflConf) && selection.hasSelection()) {
				GeneratedFile zip = PortfolioZipBuilder.createZipFromPortfolio(portfolio.getPortfolioId(), null, null, selection, false, false, sourceIds, true, false, databaseManager, connection);
				
				if (zip != null) {
					
					attachments.add(new MailAttachment(zip.getName(), zip.getData()));
				}
			}
			
			// A later closure with the same address replaces the earlier one's attachments and
			// texts.
			emailToAttachment.put(addressee, attachments);
			emailToContent.put(addressee, content);
			emailToSubject.put(addressee, reminder);
			emailToReminder.put(addressee, subject);
		}
		
			
		// These defaults apply only to statuses outside the switch, where no configured address is
		// read anyway.
		boolean portfolioDocuments = false;
		boolean portfolioSignature = true;
		boolean evaluation = true;
		boolean protocol = true;
		
		String maillist = null;
		
		switch(portfolioStatus)
		{
			case 3:
			case 11:
				maillist = wflConf.getFinishedMailAddress();
				portfolioDocuments = BooleanUtils.isTrue(wflConf.getFinishedMailAddDocuments());
				portfolioSignature = BooleanUtils.isTrue(wflConf.getFinishedMailAddSignatures());
				evaluation = BooleanUtils.isTrue(wflConf.getFinishedMailAddVerifyReport());
				protocol = BooleanUtils.isTrue(wflConf.getFinishedMailAddProtocol());
				break;
			
			case 4:
			case 19:
			case 33:
				maillist = wflConf.getCancelledMailAddress();
				portfolioDocuments = wflConf.isEnabled("mailaddressoncancl_adddocuments");
				portfolioSignature = wflConf.isEnabled("mailaddressoncancl_addsignatures");
				evaluation = wflConf.isEnabled("mailaddressoncancl_addvrfyreport");
				protocol = wflConf.isEnabled("mailaddressoncancl_addprotocol");
				break;
				
			case 5:
			case 8:
			case 9:
			case 41:
				maillist = wflConf.getErrorMailAddress();
				portfolioDocuments = wflConf.isEnabled("mailaddressonerror_adddocuments");
				portfolioSignature = wflConf.isEnabled("mailaddressonerror_addsignatures");
				evaluation = wflConf.isEnabled("mailaddressonerror_addvrfyreport");
				protocol = wflConf.isEnabled("mailaddressonerror_addprotocol");
				break;

			default:
				break;
		}
		
		// The configured address gets only an attachment entry; its content, reminder and subject
		// stay null unless a closure used the same address.
		if(!StringUtils.isEmpty(maillist)) {
			DocumentSelection mailSelection = new DocumentSelection();
			mailSelection.setDocuments(portfolioDocuments);
			mailSelection.setSignatures(portfolioSignature);
			mailSelection.setVerificationReports(evaluation);
			mailSelection.setProtocol(protocol);
			mailSelection.setInvalidatedDocuments(true);
			
			LinkedList<MailAttachment> archiveResponse = new LinkedList<>();
		
			if(!sizeLimiter.checkAttachmentLimit(wflConf) && mailSelection.hasSelection()) {
				GeneratedFile zip = PortfolioZipBuilder.createZipFromPortfolio(portfolio.getPortfolioId(), null, null, mailSelection, false, false, sourceIds, true, false, databaseManager, connection);
				
				if (zip != null)
				{
					archiveResponse.add(new MailAttachment(zip.getName(), zip.getData()));
				}
			}
			
			emailToAttachment.put(maillist, archiveResponse);
		}
		
		// Neither closures nor a configured address left anything to mail.
		if(emailToAttachment.isEmpty()) {
			AppLog.debug("Found no email address for closures or in the workflow configuration to send documents from portfolio with ID '" + portfolio.getPortfolioId() + "' for workflow portfolio status '" + WorkflPfStatusDao.describeStatus(portfolioStatus) + "'.");
			return;
		}
		
		for(Map.Entry<String, List<MailAttachment>> entry : emailToAttachment.entrySet()) {
			String addressee = entry.getKey();
			
			List<MailAttachment> attachmentList = entry.getValue();
			String content = emailToContent.get(addressee);
			// The two maps were filled crosswise above (the subject map holds the closure's
			// reminder and the reminder map its subject), so these reads give back the closure's
			// reminder and subject.
			String reminder = emailToSubject.get(addressee);
			String subject = emailToReminder.get(addressee);

			// Iteration over the HashMap gives no fixed order of mails.
			sendClosureMail(portfolioStatus, addressee, content, reminder, subject, EmailAttachments.fromList(attachmentList), portfolio, step, sourceIds);
		}
	}

	
	/**
	 * Sends a closure mail with the given attachments to the given addressee.
	 * 
	 * @param status the portfolio status to provide the correct mail type
	 * @param recipient the addressee
	 * @param attachments the attachments to send
	 * @param portfolio the portfolio object to load the notes from
	 */
	private final void sendClosureMail(int status, String recipient, String content, String reminder, 
			String subject, 
			EmailAttachments attachments, WorkflPortfolio portfolio, WorkflPfStep step, Set<SourceKey<Long, String, ArchiveEntryType>> documents) throws SQLException, StatusException, ErrorCodeException
	{
		
		int mailType;
		
		// Status 4, 19 or 33 gives mail type 21, 5, 8, 9 or 41 gives 20, and everything else 19.
		switch (status) {
	        case 4:
	        case 19:
	        case 33:
	        	mailType = 21;
	            break;
	
	        case 5:
	        case 8:
	        case 9:
	        case 41:
	        	mailType = 20;
	            break;

	        default:
	        	mailType = 19;
	            break;
		}			

		// The contact is built from the plain address with the CLOSURE role.
		ContactTO contact = ContactTO.create(recipient);
		contact.setRole(UserTO.Role.CLOSURE);
		
		final WorkflowConf wflConf = getWorkflowConf();
		
		// Closure addressees use the configured external language, or -1.
		int langId = (wflConf.getExternalLanguageId() != null ? wflConf.getExternalLanguageId().intValue() : -1);
		
		Map<String, String> mailData = buildMailTemplate(portfolio, null, contact.getUserName(), langId);
		
		mailData.put("DOCUMENT_NAMES", ListUtil.join(getDocumentNames(portfolio), ", "));
		mailData.put("INVALIDATED_DOCUMENT_NAMES", ListUtil.join(getInvalidatedDocumentNames(portfolio), ", "));

		// content, reminder and subject become mailTemplate, reminderTemplate and signerTemplate
		// of queueMail.
		queueMail(portfolio, step.getId(), mailType, EmailReason.CLOSURE, contact, content, reminder, subject, attachments, documents, mailData, null);
	}

	
	private final WorkflowContext getWorkflowContext(Long id)
	{
		// Loaded at most once per request and id; DAO failures become RuntimeExceptions because
		// the loader cannot throw checked exceptions.
		Cache<Long, WorkflowContext> cache = CacheManager.getInstance().getOrCreateRequestCache(getClass(), Long.class, WorkflowContext.class);
		
		return cache.getOrLoad(id, () -> {
			try {
				return BusinessLogicRegistry.getInstance(WorkflowContextDao.class).findById(id, getCurrentUserId(), connection);
			}
			catch(StatusException | SQLException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		});
	}
	
	private final WorkflPfStep getWorkflowStep(@NotNull Long id)
	{
		// Uses the same shared step cache that loadWorkflowSteps fills with linked steps, so a
		// step already loaded there keeps its previous, next and signer links.
		Cache<Long, WorkflPfStep> cache = getStepCache();
		
		return cache.getOrLoad(id, () -> {
			try {
				return BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class).loadById(id, connection);
			}
			catch(SQLException | StatusException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		});
	}
	
	private final List<WorkflDocument> getPortfolioDocuments(WorkflPortfolio portfolio) throws ErrorCodeException, StatusException, SQLException 
	{
		// Cached per portfolio id as a DocumentList for the request.
		Cache cache = CacheManager.getInstance().getOrCreateRequestCache(getClass(), Long.class, DocumentList.class);
		List<WorkflDocument> docs = (List<WorkflDocument>) cache.get(portfolio.getPortfolioId());
		
		if (docs == null)
		{
			docs = BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class).listByPortfolio(portfolio.getPortfolioId(), false, connection);
			
			// An empty portfolio throws ErrorCodeException with 500 and is not cached, so callers
			// building document names abort the mail they were preparing.
			if (ListUtil.isEmpty(docs)) {
				throw new ErrorCodeException("No documents found for workflow portfolio  with ID '" + portfolio.getPortfolioId() + "'.",  500);
			}

			cache.put(portfolio.getPortfolioId(), DocumentList.fromList(docs));
		}
		
		return docs;
	}
	
	private final List<String> getDocumentNames(WorkflPortfolio portfolio) throws ErrorCodeException, StatusException, SQLException
	{
		return PortfolioZipBuilder.collectDocumentNames(getPortfolioDocuments(portfolio));
	}
	
	private final List<String> getInvalidatedDocumentNames(WorkflPortfolio portfolio) throws ErrorCodeException, StatusException, SQLException
	{
		List<WorkflDocument> emailCandidates = getPortfolioDocuments(portfolio);
		List<WorkflDocument> invalidatedCandidates = new LinkedList<>(emailCandidates);
		// Documents whose locked flag is not true are removed, so only locked documents count as
		// invalidated.
		invalidatedCandidates.removeIf(document -> BooleanUtils.isNotTrue(document.getLocked()));
		
		return PortfolioZipBuilder.collectDocumentNames(invalidatedCandidates);
	}
	
	
	/**
	 * Load and cache document names assigned to given step or visible for the step.
	 */
	private final List<String> getDocumentNamesForSigner(WorkflPortfolio portfolio, Long stepId) throws ErrorCodeException, StatusException, SQLException
	{
		boolean visibleOnly = true;
		boolean signableOnly = false;
		
		// Key example: portfolio 42 at step 7 gives "42@7 (visibleOnly=true, signableOnly=false)".
		String cacheKey = portfolio.getPortfolioId() + "@" + stepId + " (visibleOnly=" + visibleOnly + ", signableOnly=" + signableOnly + ')';

		// The same cache and key are used by getInvalidatedDocumentNamesForStep, so a list stored
		// by either method is reused by the other.
		Cache cache = CacheManager.getInstance().getOrCreateRequestCache(getClass(), String.class, DocumentViewList.class);
	
		List<WorkflDocumentView> docs = (List<WorkflDocumentView>) cache.get(cacheKey);
		
		if (docs == null)
		{
			
			docs = PortfolioZipBuilder.filterDocuments(getPortfolioDocuments(portfolio), portfolio, stepId, visibleOnly, signableOnly, databaseManager, connection);
			
			// With an access restriction, only documents whose ids are assigned to the step in
			// WflPfBSSgnDocSgnDao stay in the list.
			if(portfolio.getDocumentAccessRestriction() != null) {
				// ids of the documents which may be accessed in this step
				List<Long> documentRecipientIds = getPortfolioRecipientIds(getWorkflowStep(stepId).getId());
				
				docs = docs.stream()
						.filter(doc ->  documentRecipientIds.contains(doc.getId()))
						.collect(Collectors.toList());
				
			}
			
			cache.put(cacheKey, DocumentViewList.fromList(docs));
		}
		
		return PortfolioZipBuilder.collectDocumentNames(docs);
	}

	
	/**
	 * Load and cache the names of invalidated documents assigned to given step or visible for the step.
	 */
	private final List<String> getInvalidatedDocumentNamesForStep(WorkflPortfolio portfolio, Long stepId) throws ErrorCodeException, StatusException, SQLException
	{
		boolean visibleOnly = true;
		boolean signableOnly = false;
		
		// Same key format and cache as getDocumentNamesForSigner.
		String cacheKey = portfolio.getPortfolioId() + "@" + stepId + " (visibleOnly=" + visibleOnly + ", signableOnly=" + signableOnly + ')';

		Cache cache = CacheManager.getInstance().getOrCreateRequestCache(getClass(), String.class, DocumentViewList.class);
	
		List<WorkflDocumentView> docs = (List<WorkflDocumentView>) cache.get(cacheKey);
		
		if (docs == null)
		{
			docs = PortfolioZipBuilder.filterDocuments(getPortfolioDocuments(portfolio), portfolio, stepId, visibleOnly, signableOnly, databaseManager, connection);
			
			cache.put(cacheKey, DocumentViewList.fromList(docs));
		}
		
		List<WorkflDocumentView> emailCandidates = new LinkedList<>(docs);
		// Keeps only documents whose locked flag is true.
		emailCandidates.removeIf(document -> BooleanUtils.isNotTrue(document.getLocked()));
		
		return PortfolioZipBuilder.collectDocumentNames(emailCandidates);
	}
	
	/**
	 * Adds the lower case value to the collection if it was not added previously.
	 * @param list
	 * @param value
	 * @return true if the value was already present
	 */
	private static boolean addIfNew(Collection<String> list, String value) {
		// Empty values are never recorded and report false, so an empty address is never skipped
		// as a duplicate; callers reject empty addresses before calling this.
		if(StringUtils.isEmpty(value)) return false;
		
		// Lower-casing makes addresses that differ only in case count as the same; the first call
		// for an address returns false and records it, and a second call returns true.
		value = value.toLowerCase();
		
		boolean present = list.contains(value);
		if(!present) {
			list.add(value);
		}
		
		return present;
	}
	
	/**
	 * Loads the SecSign ID for the workflow starter.
	 * 
	 * @param portfolio
	 * @return the SecSign ID or null
	 */
	private final SecSignID getStarterSecSignId(WorkflPortfolio portfolio) throws SQLException {
		return getSecSignIdById(portfolio.getStarterUserIdId());
	}
	
	/**
	 * Tries to resolve the SecSignID for the signer
	 *
	 * @param portfolioId Portfolio id of the signer.
	 * @param signer      The signer to resolve.
	 * @return the SecSign ID or null
	 */
	private final SecSignID resolveSignerSecSignId(Long portfolioId, WflPfStepSigner signer) throws SQLException, StatusException {
		// Group and contact-group signers resolve to the latest history entry for their step; a
		// direct signer uses its stored id unless it belongs to a directory group.
		Long id = null;
		
		if ((signer.getUserGroupId() != null || signer.getContactDirectoryGroupId() != null))
		{
			Long stepId = signer.getWorkflPfStepId();
			WorkflowHistoryDao2 wflHistoryDao = new WorkflowHistoryDao2(databaseManager, null);
			
			id = wflHistoryDao.findLatestEntryId(portfolioId, stepId, connection);
		} 
		else if (signer.getGenericUserGroupId() == null && signer.getSecSignUserIdId() != null)
		{
			id = signer.getSecSignUserIdId();
		}

		// When no id was found, the stored user name is tried, and without one the result is null.
		if (id != null) {
			return getSecSignIdById(id);
		}
		else if (signer.getUserIdName() != null) {
			return getSecSignIdByName(signer.getUserIdName());
		}
		
		return null;
	}

	

	/**
	 * Loads the profile of the user with the given user name and creates an {@code ContactTO} object for the retrieved profile with email address set.
	 * 
	 * @param username the login name of the receiver (target user)
	 * @return a populated {@code ContactTO} object with recipient profile data
	 */
	private final ContactTO buildAddresseeByUsername(String username) throws SQLException, StatusException {
		// Loads the profile by user name and sets the signer level from its language or the
		// configuration default.
		IdProfile recipient = getUserProfile(username);
		ContactTO contact = buildAddresseeForProfile(username, recipient);
		contact.setSignerLevel(getProfileLanguageId(recipient));
		
		return contact;
	}
	
	
	private final ContactTO buildAddresseeForProfile(String username, IdProfile profile) throws StatusException {
		// The address follows getSignerEmailAddress: profile address first, user name when
		// allowed.
		ContactTO contact = ContactTO.create(username, profile, getSignerEmailAddress(username, profile));
		contact.setSignerLevel(getProfileLanguageId(profile));
		return contact;
	}
	
	/**
	 * Creates a ContactTO object from a signer. This is only feasible for external users having name and email address information.
	 * 
	 * @param signer the workflow step signer
	 * @return a populated {@code ContactTO} instance
	 */
	private static ContactTO buildAddresseeFromSigner(WflPfStepSigner signer) {
		
		// A null signer yields an empty contact, whose empty address makes callers skip the mail.
		if (signer == null) return new ContactTO();
		
		ContactTO contact = ContactTO.create(signer.getExternalEmailAddress());
		contact.setFirstName(signer.getFirstName());
		contact.setLastName(signer.getLastName());

		return contact;
	}
	

	private final SecSignID getSecSignIdById(Long userIdId)	throws SQLException {
		
		// A hit returns the cached record; a miss loads it and also fills the by-name cache under
		// the lower-cased id name.
		Cache<Long, SecSignID> cache = CacheManager.getInstance().getOrCreateRequestCache(getClass(), Long.class, SecSignID.class);
		
		SecSignID secSignId = cache.get(userIdId);
		if (secSignId == null)
		{
			secSignId = new SecSignIdBL(databaseManager, null).getByUserIdId(userIdId, connection);
			
			// A missing record is not cached, so the next call for the same id queries again.
			if(secSignId == null) {
				return null;
			}
			
			cache.put(userIdId, secSignId);
			
			Cache<String, SecSignID> byNameCache = CacheManager.getInstance().getOrCreateRequestCache(getClass(), String.class, SecSignID.class);
			byNameCache.put(secSignId.getIdName().toLowerCase(), secSignId);
		}
		
		return secSignId;
	}


	private final SecSignID getSecSignIdByName(String username) throws SQLException, StatusException
	{
		if(username == null) return null;
		 
		Cache<String, SecSignID> cache = CacheManager.getInstance().getOrCreateRequestCache(getClass(), String.class, SecSignID.class);
		
		// Lookups are case-insensitive through the lower-cased key; a miss fills both caches.
		SecSignID secSignId = cache.get(username.toLowerCase());
		if (secSignId == null)
		{
			secSignId = new SecSignIdBL(databaseManager, null).findByUsername(username, getCurrentUserId(), false, connection);
			
			if(secSignId == null) return null;
			
			cache.put(secSignId.getIdName().toLowerCase(), secSignId);

			Cache<Long, SecSignID> byIdCache = CacheManager.getInstance().getOrCreateRequestCache(getClass(), Long.class, SecSignID.class);
			byIdCache.put(secSignId.getUserIdId(), secSignId);
		}

		return secSignId;
	}
	

	private final UserId getUserIdById(Long userIdId)  throws SQLException, StatusException 
	{
		// Null or non-positive ids return null without a query.
		if (userIdId == null || userIdId < 1)
		{
			return null;
		}
			
		if (missingUserIds.contains(userIdId)) {
			// no need to query the database
			return null;
		}
		
		Cache<Long, UserId> cache = CacheManager.getInstance().getOrCreateRequestCache(getClass(), Long.class, UserId.class);

		
		UserId uid = cache.get(userIdId);
		if (uid == null)
		{
			try {
				// A failed query is logged and handled like a missing user, so it lands in
				// missingUserIds too.
				uid = BusinessLogicRegistry.getInstance(UserIdService2.class).findById(userIdId, connection);
			} catch (SQLException | StatusException e) {
				AppLog.error(e);
			}
			
			if (uid != null) {
				// For user id type 4 the pin is loaded and attached before caching.
				if (uid.getUserIdTypeId().intValue() == 4) {
					uid.setPin(BusinessLogicRegistry.getInstance(PinAccountManager.class).findPinByUserIdAndOrg(uid.getId(), uid.getOrgId(), connection));
				}
				
				cache.put(userIdId, uid);
			}
			else {
				missingUserIds.add(userIdId);
			}
		}
		
		return uid;
	}
	

	/**
	 * Loads an IdProfile for given username. This method may query Azure or the remote LDAP servers if no profile is available locally.

	 * @param username
	 * @return the user profile for given username, an empty profile if no profile information is available at all
	 */
	@NotNull
	private final IdProfile getUserProfile(String username) throws SQLException, StatusException {
		
		
		Cache<String, IdProfile> cache = CacheManager.getInstance().getOrCreateRequestCache(getClass(), String.class, IdProfile.class);
		
		// Profiles are cached under the lower-cased user name.
		IdProfile profile = cache.get(username.toLowerCase());
		if (profile != null) 
		{
			return profile;
		}
		
		SecSignID secId = getSecSignIdByName(username);
		// A local id record makes the locally stored profile authoritative, and no external
		// directory is asked.
		if (secId != null)
		{
			profile = new IdProfileDao(databaseManager, null).getBySecSignId(secId, connection);
			
			cache.put(username.toLowerCase(), profile);
			
			return profile;
		}
		
		// Only a session created by an external login can reach the identity provider's graph
		// client.
		if (sessionContext instanceof ExternLoginRequest) 
		{
			/*
			 * The user does not have a profile here if they have never logged in before,
			 * so the user is looked up in the connected directory services.
			 */

			ExternLoginRequest eReq = (ExternLoginRequest) sessionContext;
		
			
			// Is Azure connected and hence can be queried?
			if (eReq.getIdentityProvider() != null && eReq.isMicrosoft()) 
			{
				GraphApiClient azureDirectory = eReq.getGraphClient();

				if (null != azureDirectory) {
					try {
						AppLog.debug("Looking for user data of '" + username + "' in Azure since this user has never logged in here before and hence has no profile here.");
						
						profile = azureDirectory.getUserProfile(username);
						
						if(null != profile) {
							
							AppLog.debug("User profile data of '" + username + "' have been retrieved from Azure since this user has never logged in here before and hence has no profile here.");
							
							cache.put(username.toLowerCase(), profile);
							return profile;
						}
						
						// No match at the identity provider falls through to the LDAP connectors.
						AppLog.warn("No user '" + username + "' in Azure found. Therefore no profile data about this user is available from Azure.");
					} catch (ParseException | StatusException e) {
						AppLog.error(e, "Could not look up the user profile data of '" + username + "' in Azure");
					}
				}

			}
		}

		List<LdapConnector> connectedDirServers = null;
		List<LdapConnector> connectedAdDirServers = null;

		LdapDirService ldapService = new LdapDirService(databaseManager, null);

		try 
		{
			// Connectors of two use cases are merged by directory id; an entry from the second
			// list replaces one with the same id from the first.
			connectedDirServers = ldapService.getConnectorsForUseCase(14, getCurrentUserId(), connection);
			connectedAdDirServers = ldapService.getConnectorsForUseCase(3, getCurrentUserId(), connection);
		} catch (SQLException | StatusException e) {
			// Failing to load connectors is logged and leaves the LDAP search with nothing to
			// query.
			AppLog.error(e, "Could not get LDAP connectors to look up the e-mail address of the workflow user '" + username + "'");
		}

		Map<Object, LdapConnector> allConnectedDirectories = new LinkedHashMap<>();

		if (null != connectedDirServers) {
			for (LdapConnector ldapConnector : connectedDirServers) {
				if (ldapConnector.getExtLdapDirId() != null) {
					allConnectedDirectories.put(ldapConnector.getExtLdapDirId(), ldapConnector);
				}
			}
		}

		if (null != connectedAdDirServers) {
			for (LdapConnector aDConnector : connectedAdDirServers) {
				if (aDConnector.getExtLdapDirId() != null) {
					allConnectedDirectories.put(aDConnector.getExtLdapDirId(), aDConnector);
				}
			}
		}

		for (LdapConnector ldapConnector : allConnectedDirectories.values()) {
			AppLog.debug("Looking for user data of '" + username + "' at the LDAP server at " + ldapConnector.getLdapServerName() + " since this user has never logged in here before and hence has no profile here.");

			ExtLdapDir extDir = ldapConnector.getExtLdapDir();
			if (null == extDir) {
				AppLog.error("Signature portal mailer: The ldapConnector for " + ldapConnector.getLdapServerName() + " does not have an ExtLdapDir object.");
				String accountAttribute = "sAMAccountName";
			} else if (StringUtils.isEmpty(extDir.getUserNameAttribute())) {
				String accountAttribute = "sAMAccountName";
			}

			List<ExternalUserData> userEntries;
			try {
				// A failed search on one server throws at once, so later servers are not tried.
				userEntries = ldapConnector.searchUsersWithProfiles(username, false, true);
			} catch (ParseException | StatusException e) {
				throw new StatusException("Could not look up the user '" + username + "' at the LDAP server: " + e.getMessage(), e);
			}

			// The first entry with a profile wins and is cached.
			for (ExternalUserData userEntry : userEntries) {
				profile = userEntry.getIdProfile();
				if (profile != null) {
					AppLog.info("Found user's '" + username + "' data at the LDAP server: '" + profile.getFirstName() + "', '" + profile.getLastName() + "', '" + profile.getEmailAddress() + "'.");
					
					cache.put(username.toLowerCase(), profile);
					return profile;
				}
			}
		}
		
		// No source found: an empty profile is returned and nothing is cached, so the next call
		// searches again.
		return new IdProfile();
	}
	

	/**
	 * Profiles are fetched per name; a non-empty usermail replaces the address on each profile
	 * object before it is returned.
	 */
	private final Map<String, IdProfile> getProfilesForUsers(Set<String> useridnames, String usermail) throws SQLException, StatusException
	{
		Map<String, IdProfile> profiles = new HashMap<>();
		
		if (useridnames != null)
		{
			for(String name : useridnames) 
			{
				IdProfile profile = getUserProfile(name);
				
				
				if (!StringUtils.isEmpty(usermail))
				{
					profile.setEmailAddress(usermail);
				}
				
				profiles.put(name, profile);
			}
		}
		
		return profiles;
	}

	/**
	 * Returns the email address of the signer with the given user name. If the profile has no email address and the workflow
	 * configuration allows it, the user name is used if it is a valid email address.
	 * 
	 * @param userIdName    The name of the signer for which to get the email address
	 * 
	 * @return the email address, can be null
	 */
	private final String getSignerEmailAddress(String userIdName, IdProfile profile) throws StatusException {
		// Example: with no profile address and username-as-email enabled, a user name that passes
		// AccountService.isValidEmail becomes the address, while one that fails leaves the result
		// null.
		WorkflowConf wflConf = getWorkflowConf();
		
		String emailAddress = (profile != null) ? profile.getEmailAddress() : null;
		
		if (StringUtils.isEmpty(emailAddress) && wflConf.isUsernameAsEmail() && !StringUtils.isEmpty(userIdName))
		{
			AppLog.debug("Did not find an email address for user '" + userIdName + "' but will use the username as email address as it is set in the workflow config.");
			
			// The DNS check is controlled by the "dnscheck_email_address" setting.
			if (AccountService.isValidEmail(userIdName, wflConf.isEnabled("dnscheck_email_address"), false))
			{
				return userIdName;	
			}
			else
			{
				AppLog.debug("User name '" + userIdName + "' is not an email address. Cannot use it to inform signer.");
			}
		}
		
		return emailAddress;
	}
	
	
	private final Long getPortfolioContextId(WorkflPortfolio portfolio)
	{
		if (portfolio == null) return null;
		
		// The workflow context's email group id takes precedence over the portfolio's own when a
		// context is set and found.
		if (portfolio.getWorkflowContextId() != null) 
		{
			WorkflowContext workflContext = getWorkflowContext(portfolio.getWorkflowContextId());
			
			if(workflContext != null) {
				return workflContext.getEMailGroupId();
			}
		}
		
		return portfolio.getEMailGroupId();
	}

	private final int getProfileLanguageId(IdProfile profile) {
		// Codes below 1 fall back to the configured default language, and to -1 when none is
		// configured.
		int languageId = profile != null ? LanguageDao.codeToId(profile.getLanguage()) : -1;
		
		if (languageId < 1)
		{
			WorkflowConf config = getWorkflowConf();
			AppLog.debug("Did not find any language in user profile. Use workflow configuration default value " + config.getDefaultLanguageId());
			return config.getDefaultLanguageId() != null ? config.getDefaultLanguageId().intValue() : -1;
		}
		else
		{
			return languageId;
		}
		
	}
	
	/**
	 * Returns the language set for the signer and if not set falls back to the profile.
	 * 
	 * @param signer the signer whose language is to be returned
	 * @param profile the user profile for the signer used to fallback in case no language is set for signer
	 * @return the language id
	 */
	private final int getSignerLanguageId(WflPfStepSigner signer, IdProfile profile) {
		// A signer language code that maps to 0 falls back to the profile language and then to the
		// configuration default.
		int languageId = 0;
		if (signer != null) {
			languageId = LanguageDao.codeToId(signer.getLanguage());
		}
	
		if (languageId == 0) {
			languageId = getProfileLanguageId(profile);
		}
	
		return languageId;
	}
	
	
	/**
	 * Returns a list of the current step's signers.
	 * 
	 * @param portfolio must not be null
	 * @param stepId must not be null
	 * @return the list of signers for the current step or null
	 */
	@Nullable
	private final List<WflPfStepSigner> getCurrentStepSigners(WorkflPortfolio portfolio, Long stepId) throws StatusException, SQLException, ErrorCodeException
	{ 
		Cache<Long, WorkflPfStep> cache = getStepCache();
		
		// A miss loads every step of the portfolio into the shared cache and then retries once;
		// null means the step is not part of the portfolio.
		WorkflPfStep step = cache.get(stepId);
		if(step == null) {
			loadWorkflowSteps(portfolio);
			
			step = getStepCache().get(stepId);
		}
		
		if(step == null) return null;
		
		return step.getSigners();
	}
	
	/**
	 * Get list of signers of the previous step.
	 * 
	 * @param portfolio
	 * @param stepId
	 * @return the signers or null
	 */
	@Nullable
	private final List<WflPfStepSigner> getPreviousStepSigners(WorkflPortfolio portfolio, Long stepId) throws ErrorCodeException, StatusException, SQLException {
		
		Cache<Long, WorkflPfStep> cache = getStepCache();
		
		// Same load-on-miss rule; null for the first step or an unknown step.
		WorkflPfStep step = cache.get(stepId);
		
		if(step == null) {
			loadWorkflowSteps(portfolio);
			step = getStepCache().get(stepId);
		}
		
		if(step == null || step.getPrevious() == null) return null;
		
		return step.getPrevious().getSigners();
	}
	
	/**
	 * Get list of signers of the next step.
	 * 
	 * @param portfolio
	 * @param stepId
	 * @return the signers or null
	 */
	@Nullable
	private final List<WflPfStepSigner> getNextStepSigners(WorkflPortfolio portfolio, Long stepId) throws StatusException, SQLException, ErrorCodeException
	{
		Cache<Long, WorkflPfStep> cache = getStepCache();
		
		// Same load-on-miss rule; null for the last step or an unknown step.
		WorkflPfStep step = cache.get(stepId);
		
		if(step == null) {
			loadWorkflowSteps(portfolio);
			step = getStepCache().get(stepId);
		}
	
		if(step == null || step.getNext() == null) return null;
		
		return step.getNext().getSigners();
	}
	
	
	private final void loadWorkflowSteps(WorkflPortfolio portfolio) throws StatusException, SQLException, ErrorCodeException
	
	{
		// Steps come back ordered, which the linking below relies on.
		List<WorkflPfStep> steps = new WorkflPfStepDao2(databaseManager, null).findOrderedByPortfolio(portfolio.getPortfolioId(), connection);
		
		// A portfolio without steps throws ErrorCodeException with 500.
		if(steps.isEmpty()) {
			throw new ErrorCodeException("Could not get next workflow step. No workflow steps found in workflow portfolio with ID '" + portfolio.getPortfolioId() + "'.", 
					500);
		}
		
		WflPfStepSignerDao2 signerDao = new WflPfStepSignerDao2(databaseManager, null);
		
		int stepSize = steps.size();
		// Links the steps into a chain: with three steps, the first gets next = second, the second
		// gets both neighbours, and the third gets previous = second and no next.
		for(int i=0;i<stepSize;i++) {
			WorkflPfStep step = steps.get(i);
			if(i == 0) {
				step.setPrevious((WorkflPfStep) null);
				
				if(stepSize > 1) {
					step.setNext(steps.get(1));
				}else {
					step.setNext((WorkflPfStep) null);
				}
			}else {
				step.setPrevious(steps.get(i-1));
				if(stepSize > i+1) {
					step.setNext(steps.get(i+1));
				} else {
					step.setNext((WorkflPfStep) null);
				}
			}
			
			// load signers
			List<WflPfStepSigner> stepSigners = signerDao.getStepSigners(step.getId(), portfolio.getPortfolioId(), connection);
			// Signers are stored on each step so the adjacent-signer lookups need no further
			// queries.
			step.setSigners(new ArrayList<>(stepSigners));
			
			// cache the steps for use later on
			getStepCache().put(step.getId(), step);
		}
	}
	
	
	private final Set<String> collectEmailRecipients(SignerImportBase signer, WorkflPortfolio portfolio, Long workflowStepId, int languageLevel, @Nullable IdProfile idProfile, Map<String, String> valueMap) throws StatusException, SQLException, ErrorCodeException {
		Set<String> recipients = new HashSet<String>();

		// The remove markers for missing neighbours go into the same set as the importer's signer
		// ids.
		addRemoveSignerPlaceholders(signer.getName(), portfolio, workflowStepId, valueMap, recipients);
		
		// Collect from mail implementations
		recipients.addAll(signer.collectSignerIds(portfolio, workflowStepId, languageLevel, idProfile, valueMap));
		
		return recipients;
	}
	
	private final Map<String, String> buildMailTemplateForSigner(SignerImportBase signer, WorkflPortfolio portfolio, Long stepId, int languageId, @Nullable IdProfile signerProfile, WflPfStepSigner	 wflSigner) throws StatusException, SQLException, ErrorCodeException {
		// Common values first, then the importer's map, then the signer values and document names,
		// each overwriting shared keys.
		Map<String, String> templateValue = buildMailTemplate(portfolio, stepId, signer.getName(), languageId);
		Map<String, String> signerValues = signer.collectSignerMap(portfolio, stepId, languageId, signerProfile, wflSigner, databaseManager, connection);
		
		// Collect from mail implementations
		templateValue.putAll(signerValues);
			
		addSignerTemplateValues(signer.getName(), signerProfile, null, portfolio, templateValue);
		templateValue.put("DOCUMENT_NAMES", ListUtil.join(getDocumentNamesForSigner(portfolio, stepId), ", "));
		
		return templateValue;
	}
	
	/**
	 * Builds the common placeholder values for a workflow mail.
	 * 
	 * @return the placeholder values
	 */
	private final Map<String, String> buildMailTemplate(WorkflPortfolio portfolio, Long workflPortfolioStepId, String useridname, int languageId) throws StatusException, SQLException, ErrorCodeException {
		
		// Fills the workflow name, dates, action texts, links, starter values and, when a step is
		// given, notes and messages.
		Map<String, String> replacement = new HashMap<String, String>();
			
		WorkflPfStep workflowStep = null;	
		
		if(workflPortfolioStepId != null)
			workflowStep = getWorkflowStep(workflPortfolioStepId);
		
		
		replacement.put("WORKFLOW_NAME", portfolio.getName());
		String languageCode = LanguageDao.idToLanguageCode(languageId);
		// A null language code falls back to "en" for all date formatting.
		if(languageCode == null)
			languageCode = "en";
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale(languageCode));
		
		if(portfolio.getCreateDate() != null)
			replacement.put("WORKFLOW_CREATE_DATE", df.format(portfolio.getCreateDate()) );
		else
			replacement.put("WORKFLOW_CREATE_DATE", "");
		if(portfolio.getStartDate() != null)
			replacement.put("WORKFLOW_START_DATE", df.format(portfolio.getStartDate()) );
		else
			replacement.put("WORKFLOW_START_DATE", "");
		
		// The action texts of the step are joined with ", " in the recipient's language.
		if(workflowStep != null) {
			final String langTmp = languageCode;
			String actions = BusinessLogicRegistry.getInstance(WflActionOptionRepository.class).getActionIds(workflowStep.getActionOptionId(), connection).stream()
					.map(actionId -> WorkflowMessages.getActionMessage(actionId.intValue(), langTmp, getCurrentUserId()))
					.collect(Collectors.joining(", "));
			
			replacement.put("WORKFLOW_ACTION", actions);
		}
		else
			replacement.put("WORKFLOW_ACTION", "");
		
		// The rejection date placeholder is always the current time.
		replacement.put("WORKFLOW_REJECTION_DATE", DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale(languageCode)).format(new Date()) );

		
		
		// A null step id marks a sender-side mail, which selects the creator dashboard path.
		addDashboardLinks(portfolio, workflowStep, useridname, replacement, languageCode, workflPortfolioStepId == null);
		
		addStarterTemplateValues(portfolio, replacement);
		
		if (workflowStep != null) {
			addNoteValues(workflowStep, portfolio, replacement);
		}
		
		return replacement;
	}
	
	private final void addDashboardLinks(WorkflPortfolio portfolio, WorkflPfStep workflowStep, String useridname, Map<String, String> replacement, String languageCode, boolean isSenderAction) throws StatusException, ErrorCodeException {
		
		// The base dashboard URL gains a username parameter when a name is known.
		UrlBuilder builder = UrlBuilder.create(getCurrentUserId()).withPath("/rest/signatureportal/v1/ui/Dashboard/");
		if (useridname != null)
		{
			builder.withParam("username", useridname);
		}
		
		WorkflowConf conf = getWorkflowConf();
		// With role dashboards enabled the path gets "Creator" for sender-side mails and "Signer"
		// otherwise.
		if (conf.isRoleDashboardEnabled())
		{
			if(isSenderAction == true) {
				builder.withPath("Creator");
			}else {
				builder.withPath("Signer");
			}
		}
		
		// the dashboard link is returned no matter what kind of user we have
		String dashboardUrl = builder.build();
		replacement.put("SIGNATURE_PORTAL_DASHBOARD_URL", dashboardUrl);
		
		
		replacement.put("DASHBOARD_LOGIN_URL", UrlBuilder.buildLoginUrl(getCurrentUserId(), DashboardLoginRouter.loginPath()));

		
		String signatureUrl;
		String portfolioDownloadUrl;
		
		// Without a step, the signature and download links fall back to the dashboard URL.
		if (workflowStep != null)
		{
			List<WflPfStepSigner> stepSigners = BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class).getStepSigners(workflowStep.getId(), portfolio.getPortfolioId(), connection);

			// an external signer does not have a dashboard and only gets a link to the signature editor
			if (SignerType.hasExternalSigner(stepSigners))
			{
				String secret = PortalExternalSession2.migrateSignerSecret(SignerType.findExternalSigner(stepSigners), databaseManager, connection);

				signatureUrl = SignatureEditorPage.editorUrl(portfolio.getOrgId(), secret, null);
				portfolioDownloadUrl = PortfolioActionHandler.buildSignatureDownloadUrl(portfolio, secret);
			}
			else
			{
				signatureUrl = SignatureEditorPage.editorUrlWithSubject(portfolio, workflowStep.getId(), useridname);
				portfolioDownloadUrl = PortfolioActionHandler.buildPortfolioDownloadUrl(portfolio, workflowStep.getId(), useridname);
			}
		} else
		{
			signatureUrl = dashboardUrl;
			portfolioDownloadUrl = dashboardUrl;
		}
		
		replacement.put("DOWNLOAD_PF_LINK_LIFE", java.util.Objects.toString(conf.getDownloadLinkLifetime(), "")); 

		
		
		replacement.put("SIGNATURE_PORTAL_SIGNATURE_URL", signatureUrl);
		replacement.put("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL", portfolioDownloadUrl);
	}
	
	

	private final void addNoteValues(WorkflPfStep workflowStep, WorkflPortfolio portfolio, Map<String, String> replacement) throws SQLException {
		
		// add portfolio note
		if( portfolio != null && !StringUtils.isEmpty(portfolio.getNote())) {
			replacement.put("PORTFOLIO_NOTE", portfolio.getNote());
			replacement.put("WORKFLOW_NOTE", portfolio.getNote());
		}else {
			replacement.put("PORTFOLIO_NOTE", "");
			replacement.put("WORKFLOW_NOTE", "");
		}
		
		// join the step messages with the step note
		String messages = BusinessLogicRegistry.getInstance(StepMessageDao.class).getMessages(workflowStep.getPortfolioId(), workflowStep.getId(), connection).stream().map(WorkflPfMessage::getText).collect(Collectors.joining(", "));
		String note = workflowStep.getNote();
		
		// Joins the step note and the step messages with ", " into WORKFLOW_SIGNER_NOTE.
		String joinedMessages = StringUtils.join(", ", new String[] { note, messages});
		replacement.put("WORKFLOW_SIGNER_NOTE",  StringUtils.isEmpty(joinedMessages) ? "" : joinedMessages);
	}


	private final void addAdjacentSignerValues(boolean isPrevious, WflPfStepSigner signer, Map<String, String> simpleMap) throws StatusException, SQLException {
		String nameKey;
		String firstKey;
		String lastKey;
		String secKey;
		
		if (isPrevious)
		{
			nameKey = "WORKFLOW_PREV_SIGNER_NAME";
			firstKey = "WORKFLOW_PREV_SIGNER_FIRSTNAME";
			lastKey = "WORKFLOW_PREV_SIGNER_LASTNAME";
			secKey = "WORKFLOW_PREV_SIGNER_SECSIGNID";
		}
		else
		{
			nameKey = "WORKFLOW_NEXT_SIGNER_NAME";			
			firstKey = "WORKFLOW_NEXT_SIGNER_FIRSTNAME";
			lastKey = "WORKFLOW_NEXT_SIGNER_LASTNAME";
			secKey = "WORKFLOW_NEXT_SIGNER_SECSIGNID";
		}
		
		// The four keys are blanked first, so a signer that matches no branch leaves empty
		// placeholders.
		simpleMap.put(nameKey, "");
		simpleMap.put(firstKey, "");
		simpleMap.put(lastKey, "");
		simpleMap.put(secKey, "");
		
		// Precedence: internal id, user group, directory group, contact group, external address,
		// then user name.
		if (signer.getSecSignUserIdId() != null) {
			SecSignID id = getSecSignIdById(signer.getSecSignUserIdId());
			ContactTO contact = ContactTO.create(id);
			
			if(id != null) {
				IdProfile profile = getUserProfile(id.getIdName());
				contact.setProfile(profile);	
					
				simpleMap.put(firstKey, profile.getFirstName());
				simpleMap.put(lastKey, profile.getLastName());
				simpleMap.put(secKey, id.getIdName());
			}
			
			simpleMap.put(nameKey, EmailPatterns.getRecipientName(contact, connection));
		}
		else if (signer.getUserGroupId() != null){
			UserGroup ug =  new UserGroupDao2(databaseManager, null).findByIdAndOrg(signer.getUserGroupId(), getCurrentUserId(), connection);
			
			simpleMap.put(lastKey, ug.getName());
			simpleMap.put(nameKey, ug.getName());
		}
		else if (signer.getGenericUserGroupId() != null) {
			welroren.mobile.bo.GenericUserGroup entity = new GenericUserGroupService(databaseManager, null).findById(signer.getGenericUserGroupId(), connection);
			
			simpleMap.put(lastKey, entity.getName());
			simpleMap.put(nameKey, entity.getName());
		}
		else if (signer.getContactDirectoryGroupId() != null ) {
			// A lookup failure for the contact group is rethrown as a StatusException naming the
			// group id.
			ContactDirGroup group;
			try {
				group = contactDirectoryService.getContactDirGroup(signer.getContactDirectoryGroupId());
			} catch (ErrorCodeException n) {
				throw new StatusException("Could not get contact directory group " + signer.getContactDirectoryGroupId(), n);
			}
			
			simpleMap.put(lastKey, group.getName());
			simpleMap.put(nameKey, group.getName());
		}
		else if (signer.getEmailAddress() != null && SignerType.isExternalSigner(signer)) {
			simpleMap.put(firstKey, signer.getFirstName());
			simpleMap.put(lastKey, signer.getLastName());
			simpleMap.put(secKey, signer.getEmailAddress());
			
			simpleMap.put(nameKey, EmailPatterns.getRecipientName(buildAddresseeFromSigner(signer), connection));
		}
		else if (signer.getUserIdName() != null)
		{
			IdProfile profile = getUserProfile(signer.getUserIdName());
			simpleMap.put(firstKey, profile.getFirstName());
			simpleMap.put(lastKey, profile.getLastName());
			simpleMap.put(secKey, signer.getUserIdName());

			simpleMap.put(nameKey, EmailPatterns.getRecipientName(buildAddresseeFromSigner(signer), connection));
		}
	}
	
	/**
	 * Loads the IDs assigned to the given step for download and signing.
	 * 
	 * @param step
	 * @return the list of IDs
	 */
	private final List<Long> getPortfolioRecipientIds(Long step) throws SQLException {
		
		// Returns the ids assigned to the step in WflPfBSSgnDocSgnDao; getDocumentNamesForSigner
		// keeps only documents with these ids.
		return BusinessLogicRegistry.getInstance(WflPfBSSgnDocSgnDao.class).findIds(connection, step);
	}
	
	private final Boolean getPortfolioFlag(Long step) throws SQLException {
		// Reports whether the step has signer assignments; sendSignerMail invites a restricted
		// external signer only when this is true.
		return BusinessLogicRegistry.getInstance(WflPfBSSgnDocSgnDao.class).hasSigners(connection, step);
	}
	
	@NotNull
	private final Cache<Long, WorkflPfStep> getStepCache()
	{
		// setShared(true) is applied on every access to this step cache.
		return CacheManager.getInstance().getOrCreateRequestCache(getClass(), Long.class, WorkflPfStep.class).setShared(true);
	}
	
	/**
	 * Runnable task that is used to send email in a queued fashion instead of a blocking one.
	 */
	private static class EmailQueueRunner implements Runnable {
		/**
		 * Run later by the post-processing queue: opens its own connection, registers it and the
		 * session in a fresh request scope, sends every queued mail, records history, and commits.
		 */
		private AbstractServerSession session;
		private Queue<QueuedMail> queue;
		private String threadLabel;
		
		@Override
		public void run() {
			
			// An empty or missing queue only logs and returns.
			if(queue == null || queue.isEmpty())
			{
				AppLog.info("The email queue for signature portal is empty.");
				return;
			}
			
			final String threadName = Thread.currentThread().getName();

			// The thread is renamed for the duration of the run and its old name is restored in
			// the outer finally.
			Thread.currentThread().setName("MailService-" + ObjectIds.newId() + ">" + threadLabel);

			try {
				Connection connection = null;
				
				try 
				{
					// The connection is the runner's own, independent of the request that queued
					// the mails.
					connection = AppContext.getInstance().openConnection();
					 
					SecPkiSessionRegistry.getInstance().initRequestScope();
					SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, connection);
					SecPkiSessionRegistry.getInstance().registerRequestScoped(AbstractServerSession.class, session);
			
					sendQueuedEmails(connection);
					// All history rows are committed together after the whole queue has been
					// processed.
					AppContext.getInstance().commit(connection);
				}
				catch (SQLException e)
				{
					// A database failure rolls back all history rows written in this run and is
					// rethrown as MailQueueException.
					AppContext.getInstance().rollback(connection, e);
	
					throw new MailQueueException("Could not send email via email queue sender: " + e.getMessage(), e);
				}
				finally
				{
					AppContext.getInstance().close(connection);
				}
			}
			finally {
				Thread.currentThread().setName(threadName);
			}
		}

		private final void sendQueuedEmails(Connection connection) {
			AppLog.info("Will send " + queue.size() + " emails which are in the email queue.");
			
			// Iterates without removing entries, so the queue keeps its contents after sending.
			for(QueuedMail mail : queue) {
				
				try 
				{
				
					EmailMessage result = sendEmail(
							mail.getPortfolio(), 
							mail.getContextId(), 
							mail.getMailTypeId(), 
							mail.getAddressee(), 
							mail.getMailTextB(), 
							mail.getMailTextA(),
							mail.getMailTextC(),
							mail.getAttachments(),
							mail.getTemplateValues(), 
							mail.getSkipMarkers(), 
							mail.getSenderId(), 
							connection);

					// Multi-portfolio mails write one history row per portfolio, without document
					// keys.
					if (mail.getPortfolio() == null && mail.getPortfolios() != null)
					{
						for(WorkflPortfolio portfolio : mail.getPortfolios()) {
							
							recordEmailHistory(mail.getAddressee(), mail.getMailReason(), mail.getMailTypeId(), null, result.getToken(), portfolio.getPortfolioId(), portfolio.getWorkflPfStepId(), connection);
						}
					}
					else
					{
						recordEmailHistory(mail.getAddressee(), mail.getMailReason(), mail.getMailTypeId(), mail.getDocumentKeys(), result.getToken(), BusinessLogic.getIdValue(mail.getPortfolio()), mail.getStepId(),  connection);
					}
				}
				catch (StatusException | ErrorCodeException e) 
				{
					// A failed send is logged and the loop moves on, so one bad mail does not stop
					// the rest.
					AppLog.error(e, "Could not send email '" + mail.getMailTextB() + "' to recipient '" + mail.getAddressee() + "': " + e.getMessage());
				}
			}
		}

		private final EmailMessage sendEmail(WorkflPortfolio portfolio, Long contextId, int mailType, ContactTO contact, String mailTemplate, String signerNote, String reminderTemplate, EmailAttachments attachments, Map<String,String> templateValues, Set<String> skipMarkers, Long userIdId, Connection connection)
				throws ErrorCodeException, StatusException {
			// Both entries are added after the caller's values, so they always blank those two
			// placeholders.
			Map<String, String> simpleBody = new HashMap<String, String>();
			simpleBody.put("%WORKFLOW_NOTE%", "");
			simpleBody.put("%REMOVE_DOCUMENT_NAMES%", "");
			
			// The pattern is chosen by mail type, the language from the contact's signer level,
			// and the sender id from the queued mail.
			EmailBuilder builder = EmailPatterns.createPattern(mailType, LanguageDao.idToLanguageCode(contact.getSignerLevel()), userIdId)
					.withPlaceholders(templateValues)
					.withPlaceholders(simpleBody)
					.addRecipient(contact)
					.withCcAddresses(skipMarkers)
					.addAttachments(attachments);
			
			
			if (portfolio != null)
			{
				if(contextId != null) {
					builder.setEventId(contextId);
				}
				
				builder.setEventId(BusinessLogicRegistry.getInstance(PortfolioDataDao.class).findPortfolioData(portfolio.getPortfolioId(), connection));
			}
			
			// Each of the three texts is applied only when non-null.
			if (mailTemplate != null)
			{
				builder.setTemplateName(mailTemplate);
			}
			
			if (signerNote != null) 
			{
				builder.setContentLayout(signerNote);
			}

			if (reminderTemplate != null)
			{
				builder.setLanguage(reminderTemplate);
			}
			
			try 
			{
				builder.send(connection);
			} catch (StatusException | CodedAuthException e) {
				// Send failures become ErrorCodeException with 500, which sendQueuedEmails logs
				// per mail.
				throw new ErrorCodeException("Could not sent an email: " + e.getMessage(), 500, e);
			}
			
			return builder.getLastResult();
		}

		/**
		 * Writes an email history entry per sent document, or a single entry if no documents were sent.
		 */
		private final void recordEmailHistory(ContactTO contact, EmailReason reason, int mailType, Set<SourceKey<Long, String, ArchiveEntryType>> documents, String token, Long portfolioId, Long stepId, Connection connection) throws StatusException {
			
			Date now = new Date();
			Long recipient = contact.getRecipientId();
			
			// Without documents a single row is written; otherwise one row per key, so three keys
			// give three rows with the same token.
			if (ListUtil.isEmpty(documents)) 
			{
				WflEmailHistory history = createEmailHistory(now, contact.getEmailAddress(), reason, mailType, null, recipient, token, portfolioId, stepId);

				BusinessLogicRegistry.getInstance(EmailHistoryDao.class).insert(history, connection);
			} 
			else 
			{
				for (SourceKey<Long, String, ArchiveEntryType> sourceId : documents) 
				{
					WflEmailHistory history = createEmailHistory(now, contact.getEmailAddress(), reason, mailType, sourceId, recipient, token, portfolioId, stepId);

					BusinessLogicRegistry.getInstance(EmailHistoryDao.class).insert(history, connection);
				}
			}
		}

		private static WflEmailHistory createEmailHistory(Date now, String email, EmailReason reason, int mailType, SourceKey<Long, String, ArchiveEntryType> sourceId, Long recipient, String token, Long portfolioId, Long stepId)
		{
			WflEmailHistory history = new WflEmailHistory();
			history.setSentAt(now);
			history.setEmailAddress(email);
			// A missing reason is replaced by a text naming the mail type.
			if (reason == null) {
				history.setReason("No email reason provided for email with type (" + mailType + ")");
			}
			else {
				history.setReason(reason.text);
			}
			history.setToken(token);
			history.setPortfolioId(portfolioId);
			history.setStepId(stepId);
			if (sourceId != null) 
			{
				// The document id is stored only for supported entry types, while the name and
				// type are stored for every key.
				if(ArchiveEntryType.getSupportedTypes().contains(sourceId.getThird())) {
					history.setDocumentId(sourceId.getFirst());
				}
				
				history.setDocumentName(sourceId.getSecond());
				history.setEntryType(sourceId.getThird());
			}
			history.setRecipientId(recipient);
			
			return history;
		}
		
		public void setQueue(Queue<QueuedMail> queue) {
			this.queue = queue;
		}
		
		public void setSession(AbstractServerSession session) {
			this.session = session;
		}
		
		public void setThreadLabel(String status) {
			this.threadLabel = status;
		}
	}
	
	/**
	 * Mail queue item that should be send asynchronously.
	 */
	private static class QueuedMail 
	{
		/**
		 * All fields except portfolios are final and set once in the constructor.
		 */
		private final WorkflPortfolio portfolio;
		private final Long stepId;
		private final Long contextId;
		private final ContactTO addressee;
		private final int mailTypeId;
		/**
		 * Holds the reminderTemplate passed to queueMail; the runner hands it to setContentLayout.
		 */
		private final String mailTextA;
		/**
		 * Holds the mailTemplate passed to queueMail; the runner hands it to setTemplateName.
		 */
		private final String mailTextB;
		/**
		 * Holds the signerTemplate passed to queueMail; the runner hands it to setLanguage.
		 */
		private final String mailTextC;	
		private final EmailAttachments attachments;
		private final Set<SourceKey<Long, String, ArchiveEntryType>> documentKeys;
		private final Map<String, String> templateValues;
		private final Set<String> skipMarkers;		
		private final Long senderId;
		private final EmailReason mailReason;
		
		/**
		 * Set only for multi-portfolio mails, in which case portfolio is null.
		 */
		private List<WorkflPortfolio> portfolios;
		
		
		public QueuedMail(WorkflPortfolio portfolio, Long stepId, Long contextId, ContactTO addressee, int mailTypeId, EmailReason mailReason, String mailTextA, String mailTextB, String mailTextC, EmailAttachments attachments, Set<SourceKey<Long, String, ArchiveEntryType>> documentKeys,
				Map<String, String> templateValues, Set<String> skipMarkers, Long senderId) 
		{
			this.portfolio = portfolio;
			this.stepId = stepId;
			this.contextId = contextId;
			this.mailTypeId = mailTypeId;
			this.mailReason = mailReason;
			this.addressee = addressee;
			this.mailTextA = mailTextA;
			this.mailTextB = mailTextB;
			this.mailTextC = mailTextC;
			this.attachments = attachments;
			this.documentKeys = documentKeys;
			this.templateValues = templateValues;
			this.skipMarkers = skipMarkers;
			this.senderId = senderId;
		}


		public WorkflPortfolio getPortfolio() {
			return portfolio;
		}


		public Long getStepId() {
			return stepId;
		}


		public Long getContextId() {
			return contextId;
		}


		public int getMailTypeId() {
			return mailTypeId;
		}

		public EmailReason getMailReason() {
			return mailReason;
		}
		
		public ContactTO getAddressee() {
			return addressee;
		}


		public String getMailTextB() {
			return mailTextB;
		}


		public String getMailTextA() {
			return mailTextA;
		}


		public String getMailTextC() {
			return mailTextC;
		}


		public EmailAttachments getAttachments() {
			return attachments;
		}


		public Set<SourceKey<Long, String, ArchiveEntryType>> getDocumentKeys() {
			return documentKeys;
		}


		public Map<String, String> getTemplateValues() {
			return templateValues;
		}


		public Set<String> getSkipMarkers() {
			return skipMarkers;
		}


		public Long getSenderId() {
			return senderId;
		}

		public void setPortfolios(List<WorkflPortfolio> portfolioList) {
			this.portfolios = portfolioList;
		}
		
		public List<WorkflPortfolio> getPortfolios() {
			return this.portfolios;
		}
		
		
	}
	
	/**
	 * Runtime exception indicating a problem with the email queue handling.
	 */
	private static class MailQueueException extends RuntimeException {
		private static final long serialVersionUID = -2349028393351787836L;
		
		/**
		 * Instantiate a new <code>MailQueueException</code>.
		 *
		 * @param message
		 */
		public MailQueueException(String message, Throwable cause) {
			// Thrown from EmailQueueRunner.run after the rollback, carrying the SQLException as
			// its cause.
			super(message, cause);
		}
	}
}
