/*
 * A message of an organisation sent by one user, with an optional subject, a byte-array body and
 * quote, the folder or chat it belongs to, links to other messages by id, and a label type.
 * validate requires orgId, sender and labelTypeId and limits the subject to 255 characters.
 * Recipient ids and attachments are not in the column list. Chat reads attachments to pick out
 * document messages, and reads creation dates and ids to find its newest message.
 */
package welroren.mobile.portal.bo;

import java.util.List;

import seltato.Entity;
import seltato.LookupException;

public class Message extends Entity {

  private static final long serialVersionUID = 20250723001L;
  private static final String[] attributeNames = {
      "orgId",
      "DateCreated",
      "sender",
      "Subject",
      "messageBody",
      "portalFolderId",
      "chatId",
      "inReplyToMsgId",
      "fwdFromToMsgId",
      "quoteFromToMsgId",
      "quote",
      "labelTypeId",
      "msgStorageTypeId",
      "dateDeleted"
  };

  private Long orgId;
  private Long sender;
  private String subject;
  /**
   * The body and the quote are raw bytes; this class applies no text encoding to them.
   */
  private byte[] messageBody;
  private Long portalFolderId;
  private Long chatId;
  private Long inReplyToMsgId;
  private Long fwdFromToMsgId;
  private byte[] quote;
  private Long quoteFromToMsgId;
  private Long labelTypeId;
  private List<Long> recipientIds; // list of user ids
  private List<PortalDocument> attachments;



  @Override
  public void validate() throws LookupException {
    checkNotNull("orgId", getOrgId());
    checkNotNull("sender", getSender());
    // The subject is only length-limited here, while the sender and label type must be present.
    checkMaxLength("subject", getSubject(), 255); 
    checkNotNull("labelTypeId", getLabelTypeId());
  }

  @Override
  public String[] defAttributes(){ 
    return attributeNames;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Long getSender() {
    return sender;
  }

  public void setSender(Long sender) {
    this.sender = sender;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public byte[] getMessageBody() {
    return messageBody;
  }

  public void setMessageBody(byte[] messageBody) {
    this.messageBody = messageBody;
  }

  public Long getPortalFolderId() {
    return portalFolderId;
  }
  public Long getChatId() {
    return chatId;
  }
  
  public void setChatId(Long chatId) {
    this.chatId = chatId;
  }

  public Long getInReplyToMsgId() {
    return inReplyToMsgId;
  }

  public void setInReplyToMsgId(Long inReplyToMsgId) {
    this.inReplyToMsgId = inReplyToMsgId;
  }

  public Long getFwdFromToMsgId() {
    return fwdFromToMsgId;
  }

  public void setFwdFromToMsgId(Long fwdFromToMsgId) {
    this.fwdFromToMsgId = fwdFromToMsgId;
  }

  public byte[] getQuote() {
    return quote;
  }

  public void setQuote(byte[] quote) {
    this.quote = quote;
  }

  public Long getQuoteFromToMsgId() {
    return quoteFromToMsgId;
  }

  public void setQuoteFromToMsgId(Long quoteFromToMsgId) {
    this.quoteFromToMsgId = quoteFromToMsgId;
  }

  public Long getLabelTypeId() {
    return labelTypeId;
  }

  public void setLabelTypeId(Long labelTypeId) {
    this.labelTypeId = labelTypeId;
  }

  public List<Long> getRecipientIds() {
    return recipientIds;
  }

  public List<PortalDocument> getAttachments() {
    return attachments;
  }

  public void setAttachments(List<PortalDocument> attachments) {
    this.attachments = attachments;
  }

  /**
   * The icon of the message: the content of its first attachment, which holds the preview once
   * one was made; null without attachments.
   */
  public byte[] getIcon() {
    // Both a null list and an empty list give null. PortalDocument content stays null until
    // setContent is called, so a message with attachments can still return null here.
    if (attachments == null || attachments.isEmpty()) {
      return null;
    }
    return attachments.get(0).getContent();
  }
}
