/*
 * Keeps, per user and org, when the mail job and the periodic check last ran, and decides whether
 * a new run would come too soon. A run counts as too soon when less than a fixed interval has
 * passed since the stored instant: 5 minutes for the periodic check and 12 hours for mail. The
 * setters stamp the current instant from the given clock and return the same object, so a caller
 * can stamp and save in one expression. A throttle built with only user and org has no recorded
 * runs, so neither kind of run is throttled, and it gets default user settings.
 */
package seltato;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

public class JobThrottle {

  /**
   * Fixed per instance and not configurable; both intervals also appear in toString.
   */
  private final Duration periodicCheckInterval = Duration.ofMinutes(5L);
  private final Duration mailInterval = Duration.ofHours(12L);
  private final Long userId;
  private final Long orgId;
  private Optional<Instant> lastEmailJobRun;
  private Optional<Instant> lastPeriodicCheckJobRun;
  private final UserSettings userSettings;

  public Long getUserId() {
    return userId;
  }

  public Long getOrgId() {
    return orgId;
  }

  public Optional<Instant> getLastEmailJobRun() {
    return lastEmailJobRun;
  }

  /**
   * Overwrites any earlier instant with clock.instant(); nothing is saved here, the caller must
   * store the throttle.
   */
  public JobThrottle setLastEmailJobRun(Clock clock) {
    this.lastEmailJobRun = Optional.of(clock.instant());
    return this;
  }

  public Optional<Instant> getLastPeriodicCheckJobRun() {
    return lastPeriodicCheckJobRun;
  }

  public JobThrottle setLastPeriodicCheckJobRun(Clock clock) {
    this.lastPeriodicCheckJobRun = Optional.of(clock.instant());
    return this;
  }

  public UserSettings getUserSettings() {
    return userSettings;
  }

  public JobThrottle(
      Long userId,
      Long orgId,
      Optional<Instant> userLastEmailJobRun,
      Optional<Instant> lastPeriodicCheckJobRun,
      UserSettings userSettings) {
    this.userId = userId;
    this.orgId = orgId;
    this.lastEmailJobRun = userLastEmailJobRun;
    this.lastPeriodicCheckJobRun = lastPeriodicCheckJobRun;
    this.userSettings = userSettings;
  }

  public JobThrottle(Long userId, Long orgId) {
    this.userId = userId;
    this.orgId = orgId;
    this.lastEmailJobRun = Optional.empty();
    this.lastPeriodicCheckJobRun = Optional.empty();
    this.userSettings = new UserSettings();
  }

  public boolean isPeriodicCheckThrottled(Clock clock) {

    return evaluatePeriodicCheckThrottle(clock);
  }

  public boolean isEmailThrottled(Clock clock) {

    return evaluateEmailThrottle(clock);
  }

  /**
   * Throttled when the elapsed time is strictly less than the interval: last run 10:00 and now
   * 10:04 gives 4 minutes, which is below 5, so the result is true; at 10:05 compareTo returns 0
   * and the result is false. A stored instant later than now gives a negative duration and so
   * counts as throttled.
   */
  private final boolean evaluatePeriodicCheckThrottle(Clock clock) {
    if (this.lastPeriodicCheckJobRun.isPresent()) {
      boolean result =
          Duration.between(lastPeriodicCheckJobRun.get(), clock.instant()).compareTo(this.periodicCheckInterval) < 0;
      if (result) {
        Logger.logInfo("Periodic Notification Check execution should be throttled for User " + getUserId() + " and Org " + getOrgId());
      }
      return result;
    } else {
      // With no recorded run there is nothing to wait for, so the check is never throttled.
      return false;
    }
  }

  /**
   * Same rule as the periodic check but with the 12 hour interval: last mail job at 08:00 and now
   * 19:59 means throttled, and from 20:00 it is not.
   */
  private final boolean evaluateEmailThrottle(Clock clock) {
    if (this.lastEmailJobRun.isPresent()) {
      boolean result =
          Duration.between(lastEmailJobRun.get(), clock.instant()).compareTo(this.mailInterval) < 0;
      if (result) {
        Logger.logInfo("Send Mail Job Execution should be throttled for User " + getUserId() + " and Org " + getOrgId());
      }

      return result;
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    return "Configurations{"
        + "PERIODIC_CHECK_THROTTLE_INTERVAL="
        + periodicCheckInterval
        + ", MAIL_THROTTLE_INTERVAL="
        + mailInterval
        + ", userId="
        + userId
        + ", orgId="
        + orgId
        + ", maybeLastEmailJobRun="
        + lastEmailJobRun
        + ", maybeLastPeriodicCheckJobRun="
        + lastPeriodicCheckJobRun
        + ", userSettings="
        + userSettings
        + '}';
  }
}
