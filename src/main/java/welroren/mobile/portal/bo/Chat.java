/*
 * Holds one chat of an organisation together with its members, loaded messages, pending messages,
 * icon and documents, and derives summary values from the loaded messages. validate requires
 * orgId, createdBy and a creation date, a name within 255 characters and a description of at most
 * 1024. The last-message, last-sender and last-activity getters all go through newestMessage, so
 * they see only the messages passed to setMessages and return null or fall back when none are
 * loaded. getOwnerId and setOwnerId read and write the inherited createdBy, so owner and creator
 * are always the same value.
 */
package welroren.mobile.portal.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import seltato.Entity;
import seltato.LookupException;

public class Chat extends Entity {

  private static final long serialVersionUID = 20250710001L;
    /**
     * The columns reported by defAttributes; members, messages, pendingMessages, icon and
     * documents are not among them.
     */
    private static final String [] attributeNames = {
      "name",
      "description",
      "DateCreated",
      "createdBy",
      "dateChanged",
      "modifiedBy",
      "orgId"
  };

  @Override
  public void validate() throws LookupException {
    checkNotNull("orgId", getOrgId());
    checkRequiredLength("name", getName(), 255);
    checkMaxLength("description", getDescription(), 1024);
    checkNotNull("createdBy", getCreatedBy());
    checkNotNull("dateCreated", getCreationDate());
    
  }

  @Override
  public String[] defAttributes(){ 
    return attributeNames;
  }

  private Long orgId;
  private List<ChatMember> members;
  private List<Message> messages;
  private List<Message> pendingMessages;
  private Date dateCreated;
  private byte[] icon;
  private List<PortalDocument> documents;


  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public List<ChatMember> getMembers() {
    return this.members;
  }

  public void setMembers(List<ChatMember> members) {
    this.members = members;
  }

  public List<Message> getMessages() {
    return this.messages;
  }

  public void setMessages(List<Message> messages) {
    this.messages = messages;
  }

  public List<Message> getPendingMessages() {
    return this.pendingMessages;
  }

  public void setPendingMessages(List<Message> pendingMessages) {
    this.pendingMessages = pendingMessages;
  }

  public Date getDateCreated() {
      return dateCreated;
  }

  public void setDateCreated(Date dateCreated) {
      this.dateCreated = dateCreated;
  }

  public byte[] getIcon() {
    return this.icon;
  }

  public void setIcon(byte[] icon) {
    this.icon = icon;
  }

  /** The ID of the chat; same as {@link #getId()}. */
  public Long getChatId() {
      return getId();
  }

  /** When the chat itself was last changed (dateChanged). */
  public Date getUpdatedDate() {
      return getDateChanged();
  }

  /** The ID of the newest loaded message; null without messages. */
  public Long getLastMessageId() {
      Message last = newestMessage();
      return last == null ? null : last.getId();
  }

  /** The sender of the newest loaded message; null without messages. */
  public Long getLastSenderId() {
      Message last = newestMessage();
      return last == null ? null : last.getSender();
  }

  /** When the newest loaded message was written, else when the chat was last changed or created. */
  public Date getLastActivityDate() {
      Message last = newestMessage();
      if (last != null && last.getCreationDate() != null) {
          return last.getCreationDate();
      }
      // The fallback order is dateChanged, then the creation date. A chat whose messages all have
      // null dates also lands here, because newestMessage then returns an undated message.
      return getDateChanged() != null ? getDateChanged() : getCreationDate();
  }

  /** The loaded messages that carry attachments; null when the messages are not loaded. */
  public List<Message> getDocumentMessages() {
      if (messages == null) {
          return null;
      }
      // A fresh list is built on each call, so a loaded chat without attachments gives an empty
      // list, unlike the null returned when messages are not loaded.
      List<Message> result = new ArrayList<>();
      for (Message message : messages) {
          if (message.getAttachments() != null && !message.getAttachments().isEmpty()) {
              result.add(message);
          }
      }
      return result;
  }

  /**
   * Starts from the first message and replaces it only with a message whose date is non-null and
   * strictly later, or any dated message while the current pick is undated. Example: dates null,
   * 10:00 and 09:00 pick the 10:00 message. With two equal dates the earlier one in the list is
   * kept, and when all dates are null the first message is returned.
   */
  private Message newestMessage() {
      if (messages == null || messages.isEmpty()) {
          return null;
      }
      Message newest = messages.get(0);
      for (Message message : messages) {
          if (message.getCreationDate() != null
                  && (newest.getCreationDate() == null || message.getCreationDate().after(newest.getCreationDate()))) {
              newest = message;
          }
      }
      return newest;
  }

  /** The user who owns the chat: its creator (createdBy). */
  public Long getOwnerId() {
      return getCreatedBy();
  }

  public void setOwnerId(Long ownerId) {
      setCreatedBy(ownerId);
  }

  public List<PortalDocument> getDocuments() {
      return this.documents;
  }

  public void setDocuments(List<PortalDocument> documents) {
      this.documents = documents;
  }
}
