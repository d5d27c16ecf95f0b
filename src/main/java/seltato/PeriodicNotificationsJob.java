/*
 * Brings each system administrator's stored notifications in line with what a set of checks
 * reports now. For each admin, processUserNotifications optionally honors the periodic throttle,
 * runs the checks and filters their results by the user's criteria. Stored notifications that
 * match a current result are kept, and unmatched ones are resolved. Only the current results that
 * matched nothing are persisted, and the periodic run is then stamped. Scheduled, single-user and
 * manual entry points differ in which checks they use and whether the throttle applies.
 * loadInitialNotifications adds a fixed pair of starter notifications that the user does not
 * already have.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class PeriodicNotificationsJob {

  final AppContext dbContext;

  /**
   * System clock used both for the throttle test and for stamping the periodic run.
   */
  final Clock clock;

  public PeriodicNotificationsJob(AppContext dbContext) {
    this.dbContext = dbContext;
    this.clock = Clock.systemDefaultZone();
  }

  public void runPeriodicCheck(Long orgId, Connection connection, boolean withThrottle) {
    Logger.logInfo("Execute Periodic Notifications Check for Org " + orgId + " started.");
    // The check objects are built once and shared by every user of this run, including the single
    // CertificateCache given to the certificate check.
    final List<Check> checks =
        Arrays.asList(
            new CertificateCheck(dbContext, connection, new CertificateCache()),
            new LicenseCheck(dbContext, connection),
            new PropertyCheck(dbContext, connection),
            new MailAdminConfigCheck(dbContext),
            new SmtpSignConfigCheck(dbContext, connection),
            new SmtpSigcheckConfigCheck(dbContext, connection),
            new SmtpInboxConfigCheck(dbContext, connection)
        );

    // Each user runs separately; an exception is logged as a warning with its message and the next
    // user is still processed.
    getSysAdminIds(orgId, connection).stream()
        .forEach(
            userId -> {
              try {
                Logger.logVerbose("Execute Periodic Notifications Check for Org " + orgId + " and User " + userId);
                processUserNotifications(userId, orgId, connection, checks, withThrottle);
              } catch (Exception e) {
                Logger.logWarning("Periodic job could not be executed for user " + userId + ". " + e.getMessage());
              }
            });
  }

  /**
   * Unlike the org-wide runs, exceptions reach the caller here, the throttle always applies, and
   * the certificate check is built without a cache.
   */
  public void runPeriodicCheckForUser(
      Long userId, Long orgId, Connection connection)
      throws StatusException, BoException, SQLException, JobException, IOException, NotificationMappingException {
    processUserNotifications(
        userId,
        orgId,
        connection,
        Arrays.asList(
            new CertificateCheck(dbContext, connection),
            new LicenseCheck(dbContext, connection),
            new PropertyCheck(dbContext, connection),
            new MailAdminConfigCheck(dbContext),
            new SmtpSignConfigCheck(dbContext, connection),
            new SmtpSigcheckConfigCheck(dbContext, connection),
            new SmtpInboxConfigCheck(dbContext, connection)
        ),
        true
    );
  }

  public void runManualCheck(Long orgId, List<Check> checks, Connection connection) {

    getSysAdminIds(orgId, connection).forEach(userId -> {
      try {
        Logger.logVerbose("Execute manually triggered Notifications Check for Org " + orgId + " and User " + userId);
        processUserNotifications(userId, orgId, connection, checks, false /*no throttle in manual process*/);
      } catch (Exception e) {
        Logger.logVerbose("Manually triggered job could not be executed for user "
                              + userId
                              + ". "
                              + e.getMessage()
        );
        Logger.logException(e);
      }
    });
  }

  public void processUserNotifications(
      Long userId,
      Long orgId,
      Connection connection,
      List<Check> checks,
      boolean withThrottle)
      throws StatusException, SQLException, BoException, IOException, JobException, NotificationMappingException {

    // Loaded first, because it supplies both the throttle decision and the object saved with the
    // new run time at the end.
    final JobThrottle throttle =
        BusinessLogicRegistry.getInstance(NotificationConfDao.class)
            .findOrCreate(userId, orgId, connection);

    // A throttled run returns before any check runs and without a new stamp. The 5-minute window
    // therefore counts from the last run that finished.
    if (withThrottle && throttle.isPeriodicCheckThrottled(this.clock)) {
      Logger.logInfo("Periodic Check is ignored for User " + userId + " and Org " + orgId);
      return;
    }

    // Disabled notifications are included only for the default org; the types are every Permission
    // the user currently has process rights for.
    AuthSettings criteria =
        new NotificationCriteriaBuilder()
            .setIncludeDisabled(OrgDao.isDefaultOrg(orgId, this.dbContext, connection))
            .setMailOnly(true)
            .setTypes(getApplicableNotificationTypes(userId, connection))
            .build();

    final List<Notification2> persistedNotifications =
        BusinessLogicRegistry.getInstance(NotificationDao.class)
            .findReminderCandidates(userId, orgId, connection);

    // The types the given checks can produce; stored notifications of other types are left alone.
    final List<NotificationType> types = collectNotificationTypes(checks);

    final List<Notification2> currentNotifications =
        checks.stream()
            .map(check -> check.check(orgId, userId))
            .flatMap(Collection::stream)
            .filter(v -> v.matchesCriteria(criteria))
            .collect(Collectors.toList());

    // Starts as every current result; results that match a stored notification are removed, so
    // only new ones remain.
    final List<Notification2> newNotifications = new ArrayList<>(currentNotifications);

    for (Notification2 notification : persistedNotifications) {
      // Only pinned notifications whose type the checks cover are reconciled; others are neither
      // matched, resolved nor updated.
      if (isNotificationSkipped(notification, types)) {
        Logger.logInfo("Notification with type " + notification.getType() + " skipped in processing.");
        continue;
      }

      // Matching uses Notification2.equals: same class and equal parameters apart from the ignored
      // keys.
      Optional<Notification2> maybeNotification =
          currentNotifications.stream().filter(notification::equals).findFirst();

      maybeNotification.ifPresent(existingNotification -> {
        // The parameters may differ in ignored keys, so the stored notification takes the current
        // parameters when the subclass ignores any.
        if (notification.hasIgnoredParameterKeys()) {
          try {
            BusinessLogicRegistry.getInstance(NotificationDao.class)
                .update(notification.setParameters(existingNotification.getParameters()), connection);
          } catch (Exception e) {
            Logger.logError("Details update failed. " + e.getMessage());
          }
        }

        // remove uses equals, so it drops the first current result equal to the stored one and
        // that result is not persisted again.
        newNotifications.remove(notification);
      });

      // A stored notification that no check reports any more is resolved.
      if (!maybeNotification.isPresent()) {
        BusinessLogicRegistry.getInstance(NotificationDao.class)
            .resolve(notification.getId(), orgId, connection);
      }
    }

    BusinessLogicRegistry.getInstance(NotificationDao.class)
        .persistAll(newNotifications, connection);

    // Stamped only when everything above succeeded; an exception earlier leaves the old run time.
    BusinessLogicRegistry.getInstance(NotificationConfDao.class)
        .updateConfiguration(throttle.setLastPeriodicCheckJobRun(clock), connection);

    Logger.logInfo("Periodic Notifications Check for org "
                       + orgId
                       + " were successfully executed. "
                       + newNotifications.size()
                       + " new notifications were added.");
  }

  /**
   * Example: a non-pinned stored notification is skipped whatever its type; a pinned one is
   * skipped when no check lists its type. The base class returns false from isPinned.
   */
  private final boolean isNotificationSkipped(Notification2 notification, List<NotificationType> types) {
    return !notification.isPinned() || !types.contains(notification.getType());
  }

  /**
   * Tests every Permission value; a failed test counts as no rights, which narrows the criteria.
   */
  private final List<Permission> getApplicableNotificationTypes(
      Long userId, Connection connection) {
    return Arrays.stream(Permission.values())
        .filter(endpoint -> hasProcessRights(userId, endpoint, connection))
        .collect(Collectors.toList());
  }

  public void loadInitialNotifications(Long orgId, Connection connection) {

    Logger.logInfo("Load initial notifications for Org " + orgId + " started.");
    getSysAdminIds(orgId, connection).stream()
        .forEach(
            userId -> {
              try {
                loadInitialNotificationsForUser(userId, orgId, connection);
              } catch (Exception e) {
                Logger.logError("Initial loading job could not be executed for user "
                                    + userId
                                    + ". "
                                    + e.getMessage()
                );
              }
            });
  }

  /**
   * The two candidates are compared by equals against stored notifications that are not reminder
   * candidates, so one already stored with equal parameters is not added again. A failure is
   * logged for the whole org message and nothing is persisted.
   */
  private final void loadInitialNotificationsForUser(
      Long userId, Long orgId, Connection connection) {

    List<Notification2> candidates =
        Arrays.asList(
            new AdminNotificationsAlert(userId, orgId),
            new ChangelogNotice(
                userId,
                orgId,
                ReleaseNotes.getLatest())
        );

    try {
      final List<Notification2> existingNotifications =
          BusinessLogicRegistry.getInstance(NotificationDao.class)
              .findNonReminderCandidates(userId, orgId, connection);

      AuthSettings criteria =
          new NotificationCriteriaBuilder()
              .setIncludeDisabled(OrgDao.isDefaultOrg(orgId, this.dbContext, connection))
              .setMailOnly(true)
              .setTypes(getApplicableNotificationTypes(userId, connection))
              .build();

      final List<Notification2> filteredCandidates =
          candidates.stream()
              .filter(v -> (
                  !existingNotifications.contains(v)
              ))
              .filter(v -> v.matchesCriteria(criteria))
              .collect(Collectors.toList());

      BusinessLogicRegistry.getInstance(NotificationDao.class)
          .persistAll(filteredCandidates, connection);
      Logger.logInfo("Initial notifications for user "
                         + userId
                         + " and org "
                         + orgId
                         + " were successfully loaded. "
                         + filteredCandidates.size()
                         + " new notifications were added");

    } catch (Exception e) {
      Logger.logError("Failed to load initial notifications for org "
                          + orgId
                          + ". "
                          + e.getMessage()
      );
    }
  }

  /**
   * Any exception gives an empty list without its message, so the callers do no work for that org.
   */
  private final List<Long> getSysAdminIds(Long orgId, Connection connection) {
    try {
      return BusinessLogicRegistry
          .getInstance(UserGroupDao2.class)
          .findSysAdminIds(orgId, connection);
    } catch (Exception e) {
      Logger.logError("Error occured during retrieving SysAdmins for org " + orgId);
      return Collections.emptyList();
    }
  }

  /**
   * The user has rights when the access check for the permission's endpoint reports active; any
   * exception means no rights.
   */
  private final boolean hasProcessRights(
      Long userId, Permission endpoint, Connection connection) {
    try {
      return BusinessLogicRegistry.getInstance(UserIdService2.class)
          .checkProcessAccess(
              userId,
              endpoint.endpoint,
              false,
              null,
              connection)
          .isActive();
    } catch (Exception e) {
      Logger.logWarning("Checking if user "
                            + userId
                            + " has process rights failed. "
                            + e.getMessage());
      return false;
    }
  }

  /**
   * Duplicates are removed, so two checks that share a type list it once.
   */
  private final List<NotificationType> collectNotificationTypes(List<Check> checks) {

    return checks.stream()
        .flatMap(check -> check.getTypes().stream())
        .distinct()
        .collect(Collectors.toList());

  }
}
