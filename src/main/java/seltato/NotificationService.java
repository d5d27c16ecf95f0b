/*
 * Stores new notifications and, for dismissible types, sends their reminder mail right away.
 * dispatchNotifications resolves the members of the page provider's generic user group and builds
 * one notification per member, then each goes through persistNotification. A failure at any step
 * is logged, so one failure never stops the remaining notifications.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserGroup;

public class NotificationService {

  private final MailReminderJob mailJob;

  public NotificationService(AppContext appContext) {

    this.mailJob = new MailReminderJob(appContext);
  }

  public void persistNotification(@NotNull Notification2 notification, @NotNull Connection connection) {
    // A failed persist is only logged; the code goes on and can still send the mail.
    try {
      BusinessLogicRegistry.getInstance(NotificationDao.class).persist(notification, connection);
    } catch (Exception e) {
      Logger.logException(e, "Notification could not be persisted. Notification " + notification.getId() + " User " + notification.getUserId() + " Org " + notification.getOrgId());
    }

    // Only dismissible types get an immediate mail; the rest are stored only.
    if (!notification.getType().isDismissible()) {
      return;
    }

    try {
      // sendReminderMail applies neither the mail throttle nor the due check, so the mail goes out
      // whatever the user's last mail run.
      this.mailJob.sendReminderMail(notification, notification.getOrgId(), notification.getUserId(), connection);
    } catch (Exception e) {
      Logger.logException(
          e,
          "Mail for Notification could not be sent. "
              + "Notification " + notification.getId()
              + " User " + notification.getUserId()
              + " Org " + notification.getOrgId());
    }
  }

  /**
   * Each member id is turned into its own notification by pageProvider.createPage before any is
   * persisted.
   */
  public void dispatchNotifications(@NotNull PageProvider pageProvider, @NotNull Connection connection) {
    List<Notification2> notifications =
        findGroupMemberIds(pageProvider.getSession(), pageProvider.getOrgId(), connection).stream()
            .map(pageProvider::createPage)
            .collect(Collectors.toList());

    notifications.forEach(v -> persistNotification(v, connection));
  }

  /**
   * A missing group or any exception gives an empty list, so dispatchNotifications then persists
   * nothing.
   */
  private final List<Long> findGroupMemberIds(GenericUserGroupId session, Long orgId, Connection connection) {
    try {
      final UserGroup group =
          BusinessLogicRegistry.getInstance(GenericUserGroupBo.class)
              .findSingleUserGroup(session.getValue(), orgId, connection);

      if (group == null) {
        return Collections.emptyList();
      }

      return BusinessLogicRegistry.getInstance(UserRoleDao2.class)
          .findUserIdsByUserGroup(
              group.getId(),
              orgId,
              connection);

    } catch (Exception e) {
      Logger.logException(
          e,
          "Error occured during retrieving User ID List for generic user group id "
              + session
              + " in org ID "
              + orgId
      );
      return Collections.emptyList();
    }
  }
}
