/*
 * Reads and updates the notification settings of the session's user within the session's
 * organization, and rejects PUT. GET and POST both check the same credential first. GET combines
 * the reminder recipient loaded by MailReminderJob with the user's JobThrottle, which findOrCreate
 * returns or creates, into the response map through NotificationSettingsMapper. POST loads the
 * same JobThrottle, overwrites its user settings from request parameters and writes it back with
 * updateConfiguration.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Set;

/**
 * Handler class responsible for managing notification configurations within the system,
 * handling GET and POST requests. This class provides mechanisms to retrieve and
 * update user-specific notification settings.
 */
public class NotificationConfigHandler extends RestRequestHandler
{
   @Override
   protected void executeGet(AppContext current, Connection aConn) throws StatusException, SQLException, ErrorCodeException
   {
      // Verify that the user has the required permissions
      if (!session.verifyCredentials("welroren.notifications.getAdminNotifications", current, aConn))
      {
         // A caller without the right gets a method-not-allowed error here, not a 403.
         throw methodNotAllowedError();
      }
      
      if (isJsonRequest())
      {
         getOptionalParam("config").map(Object::toString);
      }
      
      NotificationConfDao notificationDao = new NotificationConfDao(current, getAuthContext());
      MailReminderJob mailReminderJob = new MailReminderJob(current);
      try
      {
         // The recipient may be absent. It is passed on as an Optional, and the mapper decides how
         // a missing recipient is shown.
         Optional<MailReminderJob.Recipient> recipient = mailReminderJob.loadRecipient(getSessionOrgId(), getSessionUserId(), aConn);

         // Because findOrCreate supplies a JobThrottle even when none is stored, a user with no
         // saved settings still gets a settings map.
         JobThrottle jobThrottle = notificationDao.findOrCreate(getSessionUserId(), getSessionOrgId(), aConn);

         resultMap = NotificationSettingsMapper.toSettingsMap(recipient, jobThrottle);
      }
      catch (Exception e)
      {
         // Any failure while loading is logged as a warning and rethrown unchecked. The caller
         // therefore sees a RuntimeException rather than one of the declared exceptions.
         Logger.logWarning("Could not load the notification config for user " + getSessionUserId() + " and ord " + getSessionOrgId() + ": " +
                           e.getMessage());
         throw new RuntimeException(e);
      }
   }
   
   @Override
   protected void executePost(AppContext current, Connection aConn) throws ErrorCodeException
   {
      // Verify that the user has the required permissions
      if (!session.verifyCredentials("welroren.notifications.getAdminNotifications", current, aConn))
      {
         throw methodNotAllowedError();
      }

      // Non-JSON requests are ignored
      if (!isJsonRequest())
      {
         // A non-JSON POST returns without changing anything and leaves resultMap unset.
         return;
      }
      
      NotificationConfDao notificationDao = new NotificationConfDao(current, getAuthContext());
      try
      {
         // Load the JobThrottle
         JobThrottle jobThrottle = notificationDao.findOrCreate(getSessionUserId(), getSessionOrgId(), aConn);

         // Update the JobThrottle with user settings
         jobThrottle.getUserSettings().setEmailSentOption(UserSettings.EmailSentOption.valueOf(getParameter("email_sent_option")));
         jobThrottle.getUserSettings().setCustomSelectedNotificationTypesByName(getStringList("custom_selected_notifications"));
         jobThrottle.getUserSettings().setCustomSelectedNotificationTypesByName(getStringList("custom_selected_notifications"));
         // The frequency is optional. A missing parameter keeps the loaded value, and a
         // non-numeric one makes Long.valueOf throw NumberFormatException.
         Optional.ofNullable(getParameter("email_reminder_frequency"))
               .map(Long::valueOf)
               .ifPresent(frequency -> jobThrottle.getUserSettings().setReminderFrequency(frequency));
         
         // For example, email_reminder_interval_in_days=7 sets the interval to 7L. If the
         // parameter is absent, the interval stays as loaded.
         Optional.ofNullable(getParameter("email_reminder_interval_in_days"))
               .map(Long::valueOf)
               .ifPresent(interval -> jobThrottle.getUserSettings().setReminderIntervalInDays(interval));
         
         
         // Save the updated JobThrottle back to the database
         notificationDao.updateConfiguration(jobThrottle, aConn);
      }
      catch (IOException | IllegalArgumentException | SQLException | BoException | StatusException e)
      {
         Logger.logError("Loading notification configurations failed for user " + getSessionUserId() + " and org " + getSessionOrgId());
         // An unknown email_sent_option name and a non-numeric frequency or interval both raise
         // IllegalArgumentException. Every caught exception ends up as a 500 that keeps the cause.
         throw new ErrorCodeException("Error loading notification configurations for user "
                                      + getSessionUserId() + " and org " + getSessionOrgId() + ": "
                                      + e.getLocalizedMessage(), 500, e);
      }
   }

   @Override
   protected void executePut(AppContext current, Connection aConn) throws ErrorCodeException
   {
      // PUT is refused regardless of credentials or parameters.
      throw methodNotAllowedError();
   }

   @Override
   protected Set<Integer> getAllowedMethods()
   {
      return defaultAllowedMethods;
   }
}
