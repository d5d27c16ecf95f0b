package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * Class which helps to configure one or more e-mails that should be sent 
 * to one or more recipients and language variations.
 * At least one recipient must be specified.  
 *
 */
public class EmailBuilder
{

  //--- Target org id of all e-mails
  private final Long orgId;
  
  //--- The type of the e-mail to send:
  private final int patternType;
  
  //--- The subject, which send(Connection) uses as default language:
  private String subject;
  
  //--- The e-mail pattern placeholders
  private Map<String, String> placeholders;
  
  //--- The CC e-mail addresses
  private Set<String> ccAddresses;
  
  //--- The list of recipients:
  private List<ContactTO> recipients;
  
  //--- The language passed on when loading the e-mail pattern:
  private String language;
  
  //--- Attachments of all e-mails:
  private EmailAttachments attachments;
  
  //--- The id of the event associated with this notification, maybe null.
  private Long eventId;

  //---- The template and content layout to use:
  private String templateName;
  private String contentLayout;
  
  //--- The pattern loaded for the last recipient:
  private EmailMessage lastResult;
  
  //--- Whether sending is logged for SecSign ID recipients:
  private boolean logSend;

  //--- The sender address, which replaces the one of the pattern:
  private String sender;
  
  
  /**
   * Create a new builder for the given org and type.
   * @param orgId The org id.
   * @param patternType The type.
   */
  public EmailBuilder(Long orgId, int patternType)
  {
    // A null orgId throws here, because sendTo needs it for settings and workflow config.
    this.orgId = Objects.requireNonNull(orgId);
    this.patternType = patternType;
  }
  
  /**
   * Like {@link #withPlaceholders(Map)} for values of any type: each value is passed as its text,
   * null as an empty text.
   * @param tagValues The tag values to pass to the template.
   * @return The builder.
   */
  public EmailBuilder setTagValues(Map<String, Object> tagValues)
  {
    if (tagValues == null)
      return this;
    Map<String, String> texts = new HashMap<>();
    for (Map.Entry<String, Object> entry : tagValues.entrySet())
      texts.put(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
    return withPlaceholders(texts);
  }

  /**
   * Add ALL placeholders of the given map to all emails.
   * @param placeholders The placeholders to pass to the template.
   * @return The builder.
   */
  public EmailBuilder withPlaceholders(Map<String, String> placeholders)
  {
    // A null map is ignored. Entries merge across calls, and a later value replaces an earlier one
    // with the same key.
    if (placeholders == null)
      return this;
    
    if (this.placeholders == null)
      this.placeholders = new HashMap<>();
    
    this.placeholders.putAll(placeholders);
    
    return this;
  }
  
  /**
   * Add a placeholder to all emails.
   * @param key The key.
   * @param value The value.
   * @return The builder.
   */
  public EmailBuilder withPlaceholder(String key, String value)
  {
    // The key must not be null; a null value is stored as given.
    if (key == null)
      throw new IllegalArgumentException("Cannot add pattern in email builder. Key is null.");

    if (placeholders == null)
      this.placeholders = new HashMap<>();
    
    placeholders.put(key, value);

    return this;
  }

  /**
   * Add ccs to all emails.
   * @param ccAddresses The to add
   * @return The builder.
   */
  public EmailBuilder withCcAddresses(Set<String> ccAddresses)
  {
    if (ccAddresses == null)
      return this;
    
    if (this.ccAddresses == null)
      this.ccAddresses = new HashSet<>();
    
    this.ccAddresses.addAll(ccAddresses);
    
    return this;
  }

  /**
   * Adds a recipient.
   * @param to The contact to add.
   * @return The builder.
   */
  public EmailBuilder addRecipient(ContactTO to)
  {
    if (to == null)
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient is null.");
    
    // Kept in insertion order. Duplicates are not removed, so a contact added twice gets two
    // e-mails.
    if (recipients == null)
      recipients = new LinkedList<>();
    
    recipients.add(to);
    
    return this;
  }
  
  /**
   * Adds a recipient to send an email to.
   * @param id The id of the userId.
   * @return The builder.
   */
  public EmailBuilder addUserRecipient(UserId id)
  {
    if (id == null)
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient User ID is null.");
    
    return addRecipient(ContactTO.forUser(id));
  }
  
  /**
   * Adds a recipient to send an email to.
   * @param id The id of the userId.
   * @param mailAddress The mail address to send the email to.
   * @return The builder.
   */
  public EmailBuilder addUserRecipientAt(UserId id, String mailAddress)
  {
    if (id == null)
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient User ID is null.");
    
    return addRecipient(ContactTO.forUser(id, mailAddress));
  }
  
  /**
   * Adds a recipient to send an email to.
   * @param id The id of the SecSignID
   * @return The builder.
   */
  public EmailBuilder addSecSignIdRecipient(SecSignID id)
  {
    if (id == null)
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient SecSign ID is null.");
    
    return addRecipient(ContactTO.forSecSignId(id));
  }
  
  /**
   * Adds a recipient to send an email to.
   * @param id The id of the SecSignID.
   * @param mailAddress The mail address to send the email to.
   * @return The builder.
   */
  public EmailBuilder addSecSignIdRecipientAt(SecSignID id, String mailAddress)
  {
    if (id == null)
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient SecSign ID is null.");
    
    return addRecipient(ContactTO.forSecSignId(id, mailAddress));
  }
  
  /**
   * Adds a recipient to send an email to the given mail address.
   * @param mailAddress The mail address.
   * @return The builder.
   */
  public EmailBuilder addEmailRecipient(String mailAddress)
  {
    // Both null and empty addresses are rejected, because an address-only recipient has no profile
    // to fall back on.
    if (StringUtils.isNullOrEmpty(mailAddress))
      throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient email address is null or empty.");
    
    return addRecipient(ContactTO.forEmailAddress(mailAddress));
  }
  
  /**
   * Sets the language which is passed on when loading the e-mail pattern.
   * @param language The language.
   * @return The builder.
   */
  public EmailBuilder setLanguage(String language)
  {
    this.language = language;
    
    return this;
  }
  
  /**
   * Enables the logging of sending an email. Needs a valid secsignid recipient.
   * @return The builder.
   */
  public EmailBuilder enableSendLog()
  {
    this.logSend = true;
    
    return this;
  }
  
  /**
   * Adds an attachment...
   * @param attachment The attachment to add.
   * @return The builder.
   */
  public EmailBuilder addAttachment(MailAttachment attachment)
  {
    if (attachment == null)
      return this;
    
    // The first attachment creates the collection; later ones are appended.
    if (this.attachments == null)
      this.attachments = new EmailAttachments(attachment);
    else
      this.attachments.add(attachment);
    
    return this;
  }
  
  /**
   * Adds a list of attachments.
   * @param attachments List of attachments to add.
   * @return The builder.
   */
  public EmailBuilder addAttachments(List<MailAttachment> attachments)
  {
    if (attachments == null)
      return this;
    
    if (this.attachments == null)
      this.attachments = new EmailAttachments(attachments);
    else
      this.attachments.addAll(attachments);
    
    return this;
  }
  
  /**
   * Adds the attachments of the given attachment collection.
   * @param attachments The attachments to add.
   * @return The builder.
   */
  public EmailBuilder addAttachments(EmailAttachments attachments)
  {
    if (attachments == null)
      return this;
    
    addAttachments(attachments.getAttachments());
    
    // The read-only flag is only ever switched on. Adding a collection that is not read-only never
    // clears it.
    if (attachments.isReadOnly())
      this.attachments.setReadOnly(true);
    
    return this;
  }
  
  /**
   * Sets the event id.This is a per builder setting.
   * @param eventId The event id.
   * @return The builder.
   */
  public EmailBuilder setEventId(Long eventId)
  {
    this.eventId = eventId;
    
    return this;
  }
  
  /**
   * Sets the e-mail template group the pattern is loaded from (the same as setEventId).
   * @param templateGroupId The template group id, null for the default group.
   * @return The builder.
   */
  public EmailBuilder withTemplateGroup(Long templateGroupId)
  {
    return setEventId(templateGroupId);
  }
  
  /**
   * Set the sender address of all emails; null keeps the sender of the pattern.
   * @param sender The sender address.
   * @return The builder.
   */
  public EmailBuilder setSender(String sender)
  {
    this.sender = sender;
    return this;
  }

  /**
   * Sets the subject, which send(Connection) uses as default language.
   * @param subject The subject.
   * @return The builder.
   */
  public EmailBuilder setSubject(String subject)
  {
    this.subject = subject;
    
    return this;
  }
  
  /**
   * Sets the template to use.
   * @param templateName The template name.
   * @return The builder.
   */
  public EmailBuilder setTemplateName(String templateName)
  {
    this.templateName = templateName;
    
    return this;
  }
  
  /**
   * Sets the content layout.
   * @param contentLayout The content layout.
   * @return The builder.
   */
  public EmailBuilder setContentLayout(String contentLayout)
  {
    this.contentLayout = contentLayout;
    
    return this;
  }
  
  /**
   * Builds the emails and tries to send them. For identified recipients with language infos, the language infos are used.
   * For recipients which only specify a mail address, the value set with setSubject is used as default language.
   * @param c The connection.
   * @return True if all emails were sent.
   * @throws CodedAuthException If the receivers profile could not be resolved for a secsignid recipient or the sending could not be logged.
   * @throws StatusException If any other failure occurs.
   */
  public boolean send(Connection c) throws CodedAuthException, StatusException
  {
    // The subject field is passed as the default language, so a null subject falls back to the
    // org's default language.
    return sendTo(subject, c);
  }
  
  /**
   * Builds the emails and tries to send them. For identified recipients with language infos, the language infos are used.
   * For recipients which only specify a mail address, the given defaultLanguage is used.
   * @param defaultLanguage The defaultLanguage e. g. "en" or null.
   * @param c The connection.
   * @return True if all emails were sent.
   * @throws CodedAuthException If the receivers profile could not be resolved for a secsignid recipient or the sending could not be logged.
   * @throws StatusException If any other failure occurs.
   */
  public boolean sendTo(String defaultLanguage, Connection c) throws CodedAuthException, StatusException
  {
    // Fails before any lookup if no recipient was added.
    if (recipients == null || recipients.isEmpty())
      throw new StatusException("Cannot send email with email pattern type '" + this.patternType + "' because no recipients are given.");
    
    AppContext config = AppContext.getInstance();
    
    if (defaultLanguage == null)
      defaultLanguage = config.getOrgConfig(orgId, c).getDefaultLang();

    WorkflowConf wfc;
    try
    {
      // The request scope must exist before the connection is registered in it, and both steps
      // come before loadForOrg.
      SecPkiSessionRegistry.getInstance().ensureRequestScope();
      SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, c);
      wfc = SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConf(orgId);
    }
    catch (ErrorCodeException ex)
    {
      throw new StatusException("Could not load workflow config for org '" + orgId + "' for pattern with type '" + patternType + "': " + ex.getMessage(), ex);
    }
    
    DefaultEmailGroup pGroup = DefaultEmailGroup.findDefaultGroup(patternType);
    int pGroupId = pGroup.getGroupTypeId();
    
    // Starts true. A recipient skipped for lack of an address does not change it, so skipping
    // everyone still returns true.
    boolean result = true;
    for (ContactTO to : this.recipients)
    {
      String currentTargetMail;
      String currentTargetLabel;
      if (to.getSecSignId() != null)
      {
        // An address given with the recipient wins over the profile address. The profile language
        // wins over the default.
        IdProfile profile = EmailPatterns.resolveIdProfile(to, c);
        
        currentTargetMail = StringUtils.defaultIfEmpty(to.getEmailAddress(), profile.getEmailAddress());
        currentTargetLabel = StringUtils.defaultIfEmpty(profile.getLanguage(), defaultLanguage);
      }
      else
      {
        currentTargetLabel = defaultLanguage;
        currentTargetMail = to.getEmailAddress();
      }
      
      if (StringUtils.isNullOrEmpty(currentTargetMail))
      {
        // The recipient is skipped with a warning rather than failing the whole send.
        Logger.logWarning("No e-mail addess known for email recipient " + to + ".");
        continue;
      }
      
      PermissionTO pTO = new PermissionTO();
      pTO.setLabel(currentTargetLabel);
      pTO.setReadOnly(EmailAttachments.readOnlyOf(this.attachments));
      pTO.setHidden(EmailAttachments.hiddenOf(this.attachments));
      // The priority is -1 when the workflow config gives none.
      pTO.setPriority(SoapRequestUtils.unboxIntOr(wfc.getEmailPriority(), -1));
      
      // Group type 3: workflow e-mails, settings depend on the recipient's role
      if (pGroupId == 3 && to.getRole() != null)
      {
        UserTO.Role role = to.getRole();
        // Roles not listed keep the attachment-based read-only value and no signable setting.
        switch (role)
        {
          case SIGNER:
            pTO.setReadOnly(wfc.isEnabled("signer_mail_documents_as_download_link"));
            pTO.setSignable(wfc.isEnabled("signer_mail_documents_as_attachment"));
            break;
          case EXTERN_SIGNER:
            pTO.setReadOnly(wfc.isEnabled("external_user_mail_documents_as_download_link"));
            pTO.setSignable(wfc.isEnabled("external_user_mail_documents_as_attachment"));
            break;
          case WORKFLOW_OBSERVER:
            pTO.setReadOnly(wfc.isEnabled("workflow_observer_mail_documents_as_download_link"));
            pTO.setSignable(wfc.isEnabled("workflow_observer_mail_documents_as_attachment"));
            break;
          case WORKFLOW_MANAGER:
            pTO.setReadOnly(wfc.isEnabled("workflow_manager_mail_documents_as_download_link"));
            pTO.setSignable(wfc.isEnabled("workflow_manager_mail_documents_as_attachment"));
            break;
          case WORKFLOW_STARTER:
            pTO.setReadOnly(wfc.isEnabled("workflow_starter_mail_documents_as_download_link"));
            pTO.setSignable(wfc.isEnabled("workflow_starter_mail_documents_as_attachment"));
            break;
          default:
            break;
        }
        // Applied to every role in group 3, including those not listed in the switch.
        pTO.setDeleted(SoapRequestUtils.isExactlyTrue(wfc.getDeleteDocuments()));
      }

      // Loaded per recipient because label and permissions vary. Only the last recipient's pattern
      // is kept.
      this.lastResult = EmailPatterns.loadEmailPatternFull(
                                         to, 
                                         this.eventId, 
                                         this.patternType, 
                                         pTO, 
                                         this.templateName, 
                                         this.language, 
                                         this.contentLayout, 
                                         this.placeholders, 
                                         this.ccAddresses,
                                         orgId, 
                                         config, 
                                         c);
      
      if (this.sender != null)
        this.lastResult.setSender(this.sender);

      // &= always evaluates sendEmail, so later recipients are still mailed after a failure.
      result &= EmailPatterns.sendEmail(currentTargetMail, this.lastResult, this.attachments, LanguageDao.codeToId(currentTargetLabel), config);
      
      // Logged even when sendEmail returned false. A failed insert throws code 10 and stops the
      // loop, and mails already sent stay sent.
      if (this.logSend && to.getSecSignId() != null)
      {
        SecSignIdUseBl secSignIdUseBl = new SecSignIdUseBl(config, null);
        SecSignIDUse secSignIDUse = new SecSignIDUse();
        secSignIDUse.setSecSignIdId(to.getSecSignId().getId());
        // Use type 19: e-mail sent
        secSignIDUse.setSecSignIdUseTypeId(Long.valueOf(19L));
        try
        {
          secSignIdUseBl.insert(secSignIDUse, c);
        }
        catch (Exception e)
        {
          throw new CodedAuthException("Could not log the sending of an e-mail in the database: " + e.getMessage(), 10, e);
        }
      }
    }
    
    return result;
  }

  /**
   * @return the lastResult
   */
  public EmailMessage getLastResult()
  {
    // Null before any send, or when every recipient was skipped.
    return lastResult;
  }
}
