/*
 * Runs the periodic notification check and then the reminder mail job for one org. It needs no
 * licence, and checkForOrg starts it for every org that has a stored schedule.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;

public class PeriodicNotificationCheckSchedule extends DefaultSchedule {

  public PeriodicNotificationCheckSchedule() {
    super("welroren.notifications.NotificationManager.executePeriodicCheck",
        "Schedule periodic check for new Notifications");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    // no license restriction for notifications
    return true;
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {
    // the notification schedule is always enabled for each organization
    Logger.logInfo("Notification Schedule started in org '" + orgId + "'. Check schedule.");
    setScheduleEnabled(true, orgId, dao, conn);
  }

  /**
   * Runs the periodic notification check and the reminder mail job for the org of the schedule.
   */
  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) {
    // always do both

    Logger.logInfo("Notification Schedule runs.");

    // Each job has its own try block, so a failure in the notification check still lets the
    // reminder mails be sent.
    try {
      new PeriodicNotificationsJob(appContext).runPeriodicCheck(orgSchedule.getOrgId(), conn, true);
      Logger.logVerbose("Periodic Check for Notifications was successfully executed at Startup for Org " + orgSchedule.getOrgId());
    }
    catch (Exception e) {
      // Exceptions are logged and not rethrown, so DefaultSchedule.submit still commits the
      // connection rather than rolling back work already done by the other job.
      Logger.logError("Periodic Check for Notifications could not be executed at Startup for Org " + orgSchedule.getOrgId() + ": " + e.getMessage());
    }

    // Runs whether or not the notification check above succeeded.
    try {
      //send reminder mails
      new MailReminderJob(appContext).executeSendMailJob(orgSchedule.getOrgId(), conn);
      Logger.logVerbose("Reminder Mail Job for Notifications was successfully executed at Startup for Org " + orgSchedule.getOrgId());
    }
    catch (Exception e) {
      // Only the exception message is logged, without the stack trace.
      Logger.logError("Reminder Mail Job for Notifications could not be executed at Startup for Org {} " + orgSchedule.getOrgId() + ": " + e.getMessage());
    }
  }
}
