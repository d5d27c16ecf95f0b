/*
 * Abstract base for in-app notifications, addressed either to one user in an org or to a generic
 * user group. Subclasses supply the body, mail content, details and a matcher that decides whether
 * the notification applies to given criteria. It holds a parameter map together with display,
 * enable and recurring state, plus mail bookkeeping: a mail count, the last send instant and a
 * pending flag. Equality depends only on the concrete class and the parameters minus the keys a
 * subclass ignores. hashCode uses only the class name, so equal notifications always share a hash.
 * isDueForMail combines the mail count and cooldown to decide whether another reminder may be
 * sent.
 */
package seltato;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public abstract class Notification2 {
  /**
   * Initialized to null and never assigned, so getSecondaryUserId always returns null.
   */
  private final Long secondaryUserId = null;

  private final Long userId;

  private final Long orgId;

  private final NotificationId id;

  private Optional<GenericUserGroupId> genericUserGroupId;

  private Optional<AuthTag> roleKey;

  private Map<String, Object> parameters;

  private boolean enabled;
  private boolean displayed;

  private Optional<Instant> displayedAt;

  private boolean mailPending;

  private Optional<Instant> lastMailSentAt;

  private Long mailCount;

  private final Instant createdAt;

  private boolean recurring;

  /**
   * Creates a new user-addressed notification with no group or role.
   */
  protected Notification2(
      @NotNull Long userId, @NotNull Long orgId, @NotNull Map<String, Object> parameters, boolean mailPending) {
    this(userId, orgId, Optional.empty(), Optional.empty(), parameters, mailPending);
  }

  /**
   * New notifications get a fresh id, a creation time of now and a mail count of 0. enabled,
   * displayed and recurring keep their default of false.
   */
  protected Notification2(
      @NotNull Long userId, @NotNull Long orgId,
      @NotNull Optional<GenericUserGroupId> genericUserGroupId,
      @NotNull Optional<AuthTag> roleKey,
      @NotNull Map<String, Object> parameters,
      boolean mailPending) {
    this.userId = userId;
    this.orgId = orgId;

    this.genericUserGroupId = genericUserGroupId;
    this.roleKey = roleKey;

    this.id = NotificationId.create();
    this.parameters = parameters;
    this.createdAt = Instant.now();
    this.displayedAt = Optional.empty();
    this.lastMailSentAt = Optional.empty();
    this.mailPending = mailPending;
    this.mailCount = 0L;
  }

  /**
   * Group-addressed variant: userId is null and the group id is always present.
   */
  protected Notification2(
      @NotNull GenericUserGroupId genericUserGroupId,
      @NotNull Long orgId,
      @NotNull Optional<AuthTag> roleKey,
      @NotNull Map<String, Object> parameters,
      boolean mailPending) {
    this.genericUserGroupId = Optional.of(genericUserGroupId);
    this.roleKey = roleKey;

    this.userId = null;
    this.orgId = orgId;
    this.id = NotificationId.create();
    this.parameters = parameters;
    this.createdAt = Instant.now();
    this.displayedAt = Optional.empty();
    this.lastMailSentAt = Optional.empty();
    this.mailPending = mailPending;
    this.mailCount = 0L;
  }

  /**
   * Rebuilds a stored notification: id, creation time and state are the stored ones (see
   * NotificationMapper), nothing is created anew.
   */
  protected Notification2(@NotNull NotificationBuilder builder) {
    this.userId = builder.getUserId();
    this.orgId = builder.getOrgId();
    this.id = builder.getId();
    this.genericUserGroupId = Optional.ofNullable(builder.getGenericUserGroupId());
    this.roleKey = Optional.ofNullable(builder.getRoleKey());
    // A missing parameter map becomes an empty mutable one, so putParameter and the typed getters
    // keep working.
    this.parameters = builder.getParameters() != null ? builder.getParameters() : new HashMap<>();
    this.enabled = builder.isEnabled();
    this.displayed = builder.isDisplayed();
    this.displayedAt = Optional.ofNullable(builder.getDisplayedAt());
    this.mailPending = builder.isMailPending();
    this.lastMailSentAt = Optional.ofNullable(builder.getLastMailSentAt());
    // A missing stored count becomes 0, which isDueForMail reads as never mailed.
    this.mailCount = builder.getMailCount() != null ? builder.getMailCount() : 0L;
    this.createdAt = builder.getCreatedAt();
    this.recurring = builder.isRecurring();
  }

  public Long getSecondaryUserId() {
    return this.secondaryUserId;
  }

  public Long getUserId() {
    return this.userId;
  }

  public Long getOrgId() {
    return this.orgId;
  }

  /**
   * The type is derived from the runtime subclass, not from a stored field.
   */
  public NotificationType getType() {
    return NotificationType.fromHandlerClass(this.getClass());
  }

  public String getTypeName() {
    return getType().name();
  }

  public boolean isPinned() {
    return false;
  }

  public boolean isActionable() {
    return false;
  }

  public abstract StringBuilder renderBody(Locale locale, OrgTheme theme);

  public abstract Optional<EmailAction> getDetails();

  public boolean hasDetails() {
    return getDetails().isPresent();
  }

  public boolean hasAction() {
    return getDetails()
        .map(EmailAction::getAction)
        .isPresent();
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }

  public NotificationId getId() {
    return id;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isDisplayed() {
    return displayed;
  }

  public boolean isMailPending() {
    return mailPending;
  }

  public Optional<Instant> getLastMailSentAt() {
    return lastMailSentAt;
  }

  public Instant getCreatedAt() {
    return createdAt;
  }

  public boolean isRecurring() {
    return recurring;
  }

  public Long getMailCount() {
    return mailCount;
  }

  public Optional<Instant> getDisplayedAt() {
    return displayedAt;
  }

  protected void putParameter(String key, String value) {
    this.parameters.put(key, value);
  }

  /**
   * A value that exists but has another type yields empty, just like a missing key: an Integer
   * under the key gives empty here.
   */
  public Optional<String> getStringParameter(String key) {
    return Optional.ofNullable(this.parameters.get(key))
        .filter(String.class::isInstance)
        .map(String.class::cast);
  }

  /**
   * Only values that are exactly Long match; an Integer 5 stored under the key yields empty.
   */
  public Optional<Long> getLongParameter(String key) {
    return Optional.ofNullable(this.parameters.get(key))
        .filter(Long.class::isInstance)
        .map(Long.class::cast);
  }

  /**
   * Default is none; subclasses list parameter keys that equals should skip, and a non-empty list
   * also makes the periodic job copy the current parameters into the stored notification.
   */
  public List<String> getIgnoredParameterKeys() {
    return new ArrayList<>();
  }

  public boolean hasIgnoredParameterKeys() {
    return !getIgnoredParameterKeys().isEmpty();
  }

  public Notification2 setParameters(Map<String, Object> params) {
    this.parameters = params;
    return this;
  }

  /**
   * Displaying also enables the notification and records the instant; hide below clears the
   * instant but leaves enabled unchanged.
   */
  public Notification2 display() {
    this.displayed = true;

    this.displayedAt = Optional.ofNullable(Instant.now());
    this.enabled = true;
    return this;
  }

  public Notification2 hide() {
    this.displayed = false;
    this.displayedAt = Optional.empty();
    return this;
  }

  public Notification2 enable() {
    this.enabled = true;
    return this;
  }

  public Notification2 disable() {
    this.enabled = false;
    return this;
  }

  public Notification2 displayRecurring() {
    this.recurring = true;
    this.display();
    return this;
  }

  public boolean isNotDisplayed() {
    return !displayed;
  }

  public boolean isNotActionable() {
    return !isActionable();
  }

  public boolean isActionableAndNonRecurring() {
    return isActionable() && !isRecurring();
  }

  /**
   * Id, user, org, flags and mail state are not compared: two notifications of the same class with
   * equal parameters, ignoring the subclass's skipped keys, are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Notification2 that = (Notification2) obj;
    return mapsEqualIgnoring(getParameters(), that.getParameters(), getIgnoredParameterKeys());
  }

  /**
   * The maps are copied first, so removing the skipped keys never changes either notification's
   * own parameters.
   */
  private final boolean mapsEqualIgnoring(
      Map<String, Object> map1,
      Map<String, Object> map2,
      List<String> skippedKeys) {
    map1 = new HashMap<>(map1);
    map2 = new HashMap<>(map2);

    for (String key : skippedKeys) {
      map1.remove(key);
      map2.remove(key);
    }

    return map1.equals(map2);
  }

  public abstract NotificationRestriction getMatcher();

  public boolean matchesCriteria(AuthSettings settings) {
    return getMatcher().isApplicable(settings);
  }

  public abstract Optional<HelpText> renderMailContent(Locale locale, OrgTheme theme);

  /**
   * Due when never mailed, or when the notification is actionable, its count is at most the
   * maximum and the cooldown has passed. With max 3, cooldown 2 days, count 2 and the last mail
   * sent 3 days ago, an actionable notification is due. A non-actionable one stops after its first
   * mail.
   */
  public boolean isDueForMail(Long maxMailCount, Duration cooldownPeriod) {
    return hasNeverBeenMailed() || (
        isActionable() && isMailCountWithin(maxMailCount) && isCooldownElapsed(cooldownPeriod));
  }

  private final boolean hasNeverBeenMailed() {
    return Objects.equals(mailCount, 0L);
  }

  public Notification2 recordMailSent() {
    this.mailCount += 1L;
    this.lastMailSentAt = Optional.of(Instant.now());
    return this;
  }

  public Notification2 clearMailPending() {
    this.mailPending = false;
    return this;
  }

  private final boolean isMailCountWithin(Long max) {
    // The check is inclusive: with max 3, a count of 3 still passes, so a fourth mail can be sent
    // before the count exceeds the limit.
    return mailCount <= max;
  }


  /**
   * Passes when the last send plus the cooldown is strictly before now; with no recorded send it
   * passes.
   */
  private final boolean isCooldownElapsed(Duration cooldownPeriod) {
    return lastMailSentAt
        .map(sentAt -> sentAt.plus(cooldownPeriod).isBefore(Instant.now()))
        .orElse(true);
  }

  /**
   * Titles of notifications mailed at least once get a fixed symbol prefix.
   */
  protected String decorateTitle(String title) {
    if (this.mailCount > 0L) {
      return "\uD83D\uDD14 " + title;
    }

    return title;
  }

  /**
   * Consistent with equals, since equal notifications share a class. All notifications of one
   * subclass fall into the same hash bucket.
   */
  @Override
  public int hashCode() {
    return this.getClass()
        .getTypeName()
        .hashCode();
  }

  public Optional<GenericUserGroupId> getGenericUserGroupId() {
    return genericUserGroupId;
  }

  public Optional<AuthTag> getRoleKey() {
    return roleKey;
  }

}
