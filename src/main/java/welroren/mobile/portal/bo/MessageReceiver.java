package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * One receiver of one message. The key pairs message and user, so a second row for the same pair
 * would share its key even if its receiver type differs.
 */
public class MessageReceiver extends Entity{
  
  private static final long serialVersionUID = 20250708001L;
  /**
   * getKeyColumns refers to the first two names, so they must stay listed here.
   */
  private static final String[] attributeNames = {
      "messageId",
      "userIdId",
      "ReceiverTypeId"
  };

  @Override
  public boolean hasIdColumn() {
      return false; // composite key is handled via getKeyColumns()
  }

  @Override
  public void validate() throws LookupException {
      checkNotNull("messageId", getMessageId());
      checkNotNull("userIdId", getUserId());
      // receiverTypeId is required even though it is not part of the key.
      checkNotNull("receiverTypeId", getReceiverTypeId());
  }

  @Override
  public String getKeyColumns() {
      return "messageId,userIdId"; // Sets messageId and userId as composite key
  }

  @Override
  public String [] defAttributes() {
      return attributeNames;
  }

  private Long messageId; // Message ID
  private Long userId; // Receiver user ID
  private Long receiverTypeId;

  /**
   * Gets the ID of the message.
   * @return the message ID
   */
  public Long getMessageId() {
      return this.messageId;
  }

  /**
   * Sets the ID of the message.
   * @param messageId the message ID
   */
  public void setMessageId(Long messageId) {
      this.messageId = messageId;
  }

  /**
   * Gets the user ID of the receiver.
   * @return the user ID
   */
  public Long getUserId() {
      return this.userId;
  }
  
  /**
   * Sets the user ID of the receiver.
   * @param userId the user ID
   */
  public void setUserId(Long userId) {
      this.userId = userId;
  }

  /** Same as {@link #getUserId()}: the value of the attribute userIdId. */
  public Long getUserIdId() {
      return getUserId();
  }

  /** Same as {@link #setUserId(Long)}. */
  public void setUserIdId(Long userIdId) {
      setUserId(userIdId);
  }

  /**
   * Gets the ID of the receiver type.
   * @return the receiver type ID
   */
  public Long getReceiverTypeId() {
    return this.receiverTypeId;
  }

  /**
   * Sets the ID of the receiver type.
   * @param receiverTypeId the receiver type ID
   */
    public void setReceiverTypeId(Long receiverTypeId) {
        this.receiverTypeId = receiverTypeId;
    }
}
