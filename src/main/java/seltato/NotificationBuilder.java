/*
 * Holds the stored state of a notification and turns it into an instance of the concrete class
 * registered for its type. build looks up that class through the type, finds its public
 * constructor that takes a NotificationBuilder, and passes itself in. The constructor then reads
 * everything back through the getters. The creation time defaults to the moment the builder was
 * made, unless setCreatedAt overrides it. Raw ids and tag strings are wrapped into their value
 * types when set, and null stays null.
 */
package seltato;

import java.lang.reflect.InvocationTargetException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class NotificationBuilder {
  private final Long secondaryUserId;
  private final Long userId;
  private final Long orgId;
  private final NotificationType type;
  private final NotificationId id;
  private GenericUserGroupId genericUserGroupId;
  private AuthTag roleKey;
  /**
   * Starts as an empty map; setParameters(null) stores null, which the notification's builder
   * constructor replaces with an empty map.
   */
  private Map<String, Object> parameters = new HashMap<>();
  private boolean enabled;
  private boolean displayed;
  private Instant lastMailSentAt;
  private boolean mailPending;
  private Instant displayedAt;
  private Instant createdAt;
  private boolean recurring;

  /**
   * Null unless set; the notification then starts with a count of 0.
   */
  private Long mailCount;

  public NotificationBuilder(
      Long secondaryUserId,
      Long userId,
      Long orgId,
      NotificationType type,
      NotificationId id) {
    this.secondaryUserId = secondaryUserId;
    this.userId = userId;
    this.orgId = orgId;
    this.type = type;
    this.id = id;
    // Default creation time; stored notifications should call setCreatedAt, or they take the time
    // the builder was made.
    this.createdAt = Instant.now();
  }

  public NotificationBuilder setParameters(Map<String, Object> parameters) {
    this.parameters = parameters;
    return this;
  }

  public NotificationBuilder setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public NotificationBuilder setDisplayed(boolean displayed) {
    this.displayed = displayed;
    return this;
  }

  public NotificationBuilder setLastMailSentAt(Instant lastMailSentAt) {
    this.lastMailSentAt = lastMailSentAt;
    return this;
  }

  public NotificationBuilder setDisplayedAt(Instant displayedAt) {
    this.displayedAt = displayedAt;
    return this;
  }

  public NotificationBuilder setMailPending(boolean mailPending) {
    this.mailPending = mailPending;
    return this;
  }

  public NotificationBuilder setRecurring(boolean recurring) {
    this.recurring = recurring;
    return this;
  }

  public NotificationBuilder setCreatedAt(Instant createdAt) {
    this.createdAt = createdAt;
    return this;
  }

  public NotificationBuilder setMailCount(Long mailCount) {
    this.mailCount = mailCount;
    return this;
  }

  /**
   * A null id clears the group, and the notification then sees an empty Optional.
   */
  public NotificationBuilder setGenericUserGroupId(Long ugId) {
    this.genericUserGroupId = ugId != null ? new GenericUserGroupId(ugId) : null;
    return this;
  }

  /**
   * A null tag clears the role key; any other string is wrapped with AuthTag.of.
   */
  public NotificationBuilder setRoleKey(String authTag) {
    this.roleKey = authTag != null ? AuthTag.of(authTag) : null;
    return this;
  }

  public Long getSecondaryUserId() { return secondaryUserId; }

  public Long getUserId() { return userId; }

  public Long getOrgId() { return orgId; }

  public NotificationType getType() { return type; }

  public NotificationId getId() { return id; }

  public GenericUserGroupId getGenericUserGroupId() { return genericUserGroupId; }

  public AuthTag getRoleKey() { return roleKey; }

  public Map<String, Object> getParameters() { return parameters; }

  public boolean isEnabled() { return enabled; }

  public boolean isDisplayed() { return displayed; }

  public Instant getLastMailSentAt() { return lastMailSentAt; }

  public boolean isMailPending() { return mailPending; }

  public Instant getDisplayedAt() { return displayedAt; }

  public Instant getCreatedAt() { return createdAt; }

  public boolean isRecurring() { return recurring; }

  public Long getMailCount() { return mailCount; }

  /**
   * getConstructor only finds public constructors, so the handler class must declare a public
   * constructor taking a NotificationBuilder, or NoSuchMethodException is thrown. An exception
   * thrown inside that constructor arrives wrapped in InvocationTargetException.
   */
  public Notification2 build()
      throws NoSuchMethodException, InvocationTargetException, InstantiationException,
             IllegalAccessException {
    return (Notification2) this.type.getHandlerClass()
        .getConstructor(NotificationBuilder.class)
        .newInstance(this);
  }
}
