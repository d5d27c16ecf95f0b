/*
 * Holds, for one workflow template, the settings of the mail sent when a workflow closes: receiver
 * address, subject, sender, text, and flags for the cases that trigger the mail and the
 * attachments it carries. Each field has a plain setter and getter, and nothing in this class
 * combines or checks the values. The entity has no id column and no timestamp columns, so the
 * template id is the field that relates a row to its template.
 */
package welroren.workflow.bo;

import seltato.Entity;

/**
 * Entity for workflow closure.
 */
@SuppressWarnings("serial")
public class WorkflClosure extends Entity {
  private static final long  serialVersionUID       = 20250724001L;

  /**
   * The template whose closure mail these settings describe; it is the first name in
   * attributeNames.
   */
  private Long     workflowTemplateId;

  /** Email address mail receiver. */
  private String             emailAddress;

  /** Mail subject. */
  private String             mailSubject;

  /** Mail sender. */
  private String             mailSender;

  /** Mail text. */
  private String             mailText;

  /** Flag for sending information if the document has been rejected. */
  private Boolean            sendWhenRejected;

  /** Flag for sending information if an error occurs. */
  private Boolean            sendWhenError;

  /** Flag for sending document. */
  private Boolean            sendDoc;

  /** Flag for sending signed document. */
  private Boolean            sendSignedDoc;

  /** Flag for sending report. */
  private Boolean            sendReport;

  /** Flag for sending publish protocol. */
  private Boolean            sendPubProtocol;

  /** Flag for sending complete protocol. */
  private Boolean            sendCompltProtocol;

  
  /**
   * The twelve names run in field order: the template id first, then the four mail texts, then the
   * seven flags.
   */
  private static final String[] attributeNames       = { "workflowTemplateId", "emailaddress", "mailsubject",
      "mailsender", "mailtext", "sendWhenRejected", "sendWhenError","sendDoc", "sendSignedDoc", "sendReport",
      "sendPubProtocol", "sendCompltProtocol" };

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public boolean hasTimestampColumns() {
    return false;
  }

  @Override
  public boolean hasIdColumn() {
    return false;
  }
  
  
  // ---------------- Setters ------------------------

  public void setWorkflowTemplateId(Long workflowTemplateId) {
    this.workflowTemplateId = workflowTemplateId;
  }

  /**
   * The address is stored as given, with no format or length check in this class.
   */
  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public void setMailSubject(String mailSubject) {
    this.mailSubject = mailSubject;
  }

  public void setMailSender(String mailSender) {
    this.mailSender = mailSender;
  }

  /**
   * The mail text is kept unchanged; no length limit is applied here.
   */
  public void setMailText(String mailText) {
    this.mailText = mailText;
  }

  /**
   * The flags are Boolean objects, so each can be null as well as true or false. Callers should
   * test them with Boolean.TRUE.equals, which treats null as false; unboxing null throws a
   * NullPointerException.
   */
  public void setSendWhenRejected(Boolean sendWhenRejected) {
    this.sendWhenRejected = sendWhenRejected;
  }

  public void setSendWhenError(Boolean sendWhenError) {
    this.sendWhenError = sendWhenError;
  }

  public void setSendDoc(Boolean sendDoc) {
    this.sendDoc = sendDoc;
  }

  public void setSendSignedDoc(Boolean sendSignedDoc) {
    this.sendSignedDoc = sendSignedDoc;
  }

  public void setSendReport(Boolean sendReport) {
    this.sendReport = sendReport;
  }

  public void setSendPubProtocol(Boolean sendPubProtocol) {
    this.sendPubProtocol = sendPubProtocol;
  }

  public void setSendCompltProtocol(Boolean sendCompltProtocol) {
    this.sendCompltProtocol = sendCompltProtocol;
  }

  // ---------------- Getters ------------------------

  public Long getWorkflowTemplateId() {
    return workflowTemplateId;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public String getMailSubject() {
    return mailSubject;
  }

  public String getMailSender() {
    return mailSender;
  }

  public String getMailText() {
    return mailText;
  }

  /**
   * Returns the stored object as it is, including null when the flag was never set.
   */
  public Boolean getSendWhenRejected() {
    return sendWhenRejected;
  }

  public Boolean getSendWhenError() {
    return sendWhenError;
  }

  public Boolean getSendDoc() {
    return sendDoc;
  }

  public Boolean getSendSignedDoc() {
    return sendSignedDoc;
  }

  public Boolean getSendReport() {
    return sendReport;
  }

  public Boolean getSendPubProtocol() {
    return sendPubProtocol;
  }

  public Boolean getSendCompltProtocol() {
    return sendCompltProtocol;
  }
}
