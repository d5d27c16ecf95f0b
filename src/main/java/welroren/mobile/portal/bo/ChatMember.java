package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * ChatMember represents a participant in a Chat.
 */
public class ChatMember extends Entity {

  /**
   * Changing this value stops earlier serialized members from deserializing.
   */
  private static final long serialVersionUID = 20250708001L;
  /**
   * getKeyColumns refers to both names, so they must stay listed here unchanged.
   */
  private static final String[] attributeNames = {
      "chatId",
      "userIdId"
  };

  private Long chatId;
  private Long userId;

  @Override
  public boolean hasIdColumn() {
      return false; // composite key is defined via getKeyColumns()
  }

  @Override
  public void validate() throws LookupException {
      // A member row holds nothing but its key, so both halves must be set before it is valid.
      checkNotNull("chatId", getChatId());
      checkNotNull("userIdId", getUserId());
  }

  @Override
  public String getKeyColumns() {
      return "chatId,userIdId"; // Composite key defined here
  }

  @Override
  public String[] defAttributes() {
      return attributeNames;
  }

  /**
   * Gets the ID of the chat this member belongs to.
   * @return the chat ID
   */
  public Long getChatId() {
      return this.chatId;
  }

  /**
   * Sets the ID of the chat this member belongs to.
   * @param chatId the chat ID
   */
  public void setChatId(Long chatId) {
      this.chatId = chatId;
  }

  /**
   * Gets the user ID of the chat participant.
   * @return the user ID
   */
  public Long getUserId() {
      return this.userId;
  }

  /**
   * Sets the user ID of the chat participant.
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
}
