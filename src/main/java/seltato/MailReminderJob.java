/*
 * Sends reminder mails for an org's active notifications and records when each user's mail job
 * last ran. executeSendMailJob loads the active notifications, and for each one
 * sendMailForNotification checks the user's mail throttle, whether the notification is due, and
 * whether English content exists, then calls deliverReminderMail. deliverReminderMail handles
 * opt-out, raises the stored reminder count, resolves the recipient, renders the content in the
 * recipient's locale and sends it. After the loop, every distinct user and org pair among the
 * loaded notifications gets its last mail run stamped. sendReminderMail skips the throttle and due
 * checks and delivers right away.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

public class MailReminderJob {

  final AppContext dbContext;

  /**
   * System clock in the default zone; it is used both to test the mail throttle and to stamp the
   * last run, so both use the same time source.
   */
  final Clock clock;

  public MailReminderJob(AppContext dbContext) {
    this.dbContext = dbContext;
    this.clock = Clock.systemDefaultZone();
  }

  public void executeSendMailJob(@NotNull Long orgId, Connection connection)
      throws SQLException {
    Logger.logInfo("Execute Send Notifications Mail Job for Org " + orgId + " started.");
    // Any org other than the default one returns here, before any notification is loaded or any
    // throttle is stamped.
    if (!OrgDao.isDefaultOrg(orgId, dbContext, connection)) {
      Logger.logInfo(
          "Currently Mail Job executions is only allowed for first org");
      return;
    }

    // The request scope is ensured before the connection is registered under the Connection type,
    // and both happen before any DAO lookup below.
    SecPkiSessionRegistry.getInstance().ensureRequestScope();
    SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, connection);

    List<Notification2> notifications =
        BusinessLogicRegistry.getInstance(NotificationDao.class).findActive(orgId, connection);

    // Each notification is wrapped on its own, so an exception is only logged and the remaining
    // notifications are still processed.
    notifications.stream()
        .forEach(notification -> {
          try {
            sendMailForNotification(notification, orgId, connection);
          } catch (Exception e) {
            Logger.logException(e, "Execute Send Mail Job for notification " + notification.getId() + " failed.");
          }
        });

    // Pairs are reduced with distinct(), so three notifications for user 5 in org 1 give one
    // stamp. Every pair is stamped, including users whose mail was throttled, not due or not sent.
    notifications.stream().map(notification -> KeyValuePair.of(notification.getUserId(),
        notification.getOrgId())).distinct()
        .forEach(mailConfInfo -> updateLastEmailJobRun(mailConfInfo.getKey(), mailConfInfo.getValue(), connection));
  }

  /**
   * Decides whether one notification gets a reminder. The user's reminder frequency is passed as
   * the highest mail count and the interval in days as the cooldown. For example, frequency 3 and
   * interval 2 allow another mail while the count is at most 3 and more than 2 days have passed
   * since the last one. A notification that was never mailed is always due.
   */
  public void sendMailForNotification(Notification2 notification, Long orgId, Connection connection)
      throws BoException, StatusException, SQLException, IOException {

    JobThrottle throttle = BusinessLogicRegistry.getInstance(NotificationConfDao.class)
        .findOrCreate(notification.getUserId(), notification.getOrgId(), connection);

    if (throttle.isEmailThrottled(clock)) {
      Logger.logInfo("Sent Mail Job Execution is skipped for Notification " + notification.getId() + " and User " + notification.getUserId() + " and Org " + notification.getOrgId());
      return;
    }

    Long userId = notification.getUserId();

    if (notification.isDueForMail(throttle.getUserSettings().getReminderFrequency(),
                                  Duration.ofDays(throttle.getUserSettings().getReminderIntervalInDays().longValue())
        )) {
      // This English rendering only checks that content exists; deliverReminderMail renders again
      // in the recipient's own locale before sending.
      Optional<HelpText> mailContent =
          notification.renderMailContent(Locale.ENGLISH, new OrgTheme(orgId));

      if (mailContent.isPresent()) {
        deliverReminderMail(notification, throttle, orgId, userId, connection);
      } else {
        Logger.logVerbose("Reminder mail content for Notification " + notification.getId() + " with Type " + notification.getType().getKey() + " and User " + userId + " not available.");
      }
    } else {
      Logger.logInfo("Reminder mail for Notification " + notification.getId() + " and User " + userId + " will not be sent.");
    }
  }

  /**
   * Goes straight to delivery with no throttle or due check; NotificationService uses it right
   * after persisting a notification.
   */
  public void sendReminderMail(Notification2 notification, Long orgId, Long userId, Connection connection)
      throws BoException, SQLException, IOException, StatusException {

    JobThrottle throttle = BusinessLogicRegistry.getInstance(NotificationConfDao.class)
        .findOrCreate(notification.getUserId(), notification.getOrgId(), connection);

    deliverReminderMail(notification, throttle, orgId, userId, connection);
  }

  /**
   * Returns true only when the mail was handed to the email pattern for sending. Every other
   * outcome returns false: opt-out, missing address, missing content or any exception.
   */
  private final boolean deliverReminderMail(
      Notification2 notification, JobThrottle throttle, Long orgId, Long userId, Connection connection) {

    // A selected type in the user settings is treated as an opt-out. The mail reminder is disabled
    // in storage and nothing is sent or counted.
    if (throttle.getUserSettings().isNotificationSelected(notification.getType())) {

      Logger.logInfo("User " + userId + " opted out to receive the mail reminder for notification "
                         + notification.getType().name());
      BusinessLogicRegistry.getInstance(NotificationDao.class)
          .disableMailReminder(notification.getId(), orgId, connection);
      return false;
    }


    // The increment runs before the recipient and content are checked, so it is recorded even when
    // a later step returns false.
    if (
        BusinessLogicRegistry.getInstance(NotificationDao.class)
            .incrementReminder(notification.getId(), orgId, connection)
    ) {
      Logger.logInfo("Email Reminder succesfully incremented. "
                         + "Notification " + notification.getId()
                         + " User " + userId + " Org " + orgId);
    }

    try {
      Optional<Recipient> maybeRecipient = loadRecipient(orgId, userId, connection);

      if (!maybeRecipient.isPresent()) {
        Logger.logWarning("Cannot sent notification reminder mail to user " + userId + " due to missing email address.");
        return false;
      }

      Recipient recipient = maybeRecipient.get();

      Optional<HelpText> maybeMailContent =
          notification.renderMailContent(recipient.locale, new OrgTheme(orgId));

      if (!maybeMailContent.isPresent()) {
        Logger.logWarning("Reminder mail content not available for Notification " + notification.getId());
        return false;
      }

      // The rendered subject and body fill the %SUBJECT% and %BODY% placeholders of the mail
      // pattern.
      Map<String, String> tags = new HashMap<>();
      tags.put("%SUBJECT%", maybeMailContent.get().getSubject());
      tags.put("%BODY%", maybeMailContent.get().getBody());

      // The recipient's locale is passed as a language tag to sendTo.
      EmailPatterns.createPattern(73, orgId)
          .addRecipient(recipient.toMailContact())
          .withPlaceholders(tags)
          .sendTo(recipient.getLocale().toLanguageTag(), connection);
      return true;
    } catch (Exception e) {
      Logger.logError("Sending notification mail failed. " + e.getMessage());
      return false;
    }
  }

  /**
   * Reloads or creates the throttle, stamps the mail run with the job clock and saves it. A
   * failure is logged for that user only, so the other pairs are still updated.
   */
  private final void updateLastEmailJobRun(Long userId, Long orgId, Connection connection) {

    final NotificationConfDao configDao =
        BusinessLogicRegistry.getInstance(NotificationConfDao.class);

    try {
      configDao.updateConfiguration(configDao
                                        .findOrCreate(userId, orgId, connection)
                                        .setLastEmailJobRun(clock)
          , connection
      );
    } catch (Exception e) {
      Logger.logException(
          e,
          "Update Last email job could not be executed for user id "
              + userId
      );
    }
  }

  /**
   * The contact fields come from the record that matches the user id's type id. Type id 1 reads
   * the person with contacts, type id 17 reads the id profile including its language, and any
   * other type leaves every field null. A lookup failure is logged and also leaves the fields
   * null. Either way the result is empty, because the email is blank.
   */
  public Optional<Recipient> loadRecipient(
      Long orgId, Long userId, Connection connection) throws SQLException, StatusException {
    UserId id =
        BusinessLogicRegistry.getInstance(UserIdService2.class).getUserId(userId, connection);

    String email = null;
    String title = null;
    String firstName = null;
    String lastName = null;
    // Zero means no language was found; only the id profile branch can set it.
    int languageId = 0;

    if (id.getUserIdTypeId().longValue() == 1L) {
      try {
        Person person =
            BusinessLogicRegistry.getInstance(PersonDao2.class)
                .findPersonWithContacts(
                    connection,
                    id.getPersonId(),
                    false);

        title = person.getTitle();
        firstName = person.getFirstName();
        lastName = person.getLastName();
        email = person.getEmail();
      } catch (SQLException | StatusException e) {
        Logger.logException(e);
      }
    } else if (id.getUserIdTypeId().longValue() == 17L) {
      try {
        IdProfile profile = BusinessLogicRegistry.getInstance(IdProfileDao.class)
            .getByUserIdId(id.getId(), connection);

        title = profile.getTitle();
        firstName = profile.getFirstName();
        lastName = profile.getLastName();
        email = profile.getEmailAddress();
        languageId = LanguageDao.codeToId(profile.getLanguage());
      } catch (StatusException e) {
        Logger.logException(e);
      }
    }

    // With no language from the profile, which includes every person-based user, the org's default
    // language is used.
    if (languageId < 1) {
      languageId = LanguageDao.codeToId(dbContext.getOrgConfig(orgId, connection).getDefaultLang());
    }

    Locale locale = LanguageDao.toLocale(languageId);

    if (StringUtils.isBlank(email)) {
      Logger.logWarning("Cannot sent notification reminder mail to user "
                            + id
                            + " due to missing email address.");

      return Optional.empty();
    } else {
      return Optional.of(
          new Recipient(email, title, firstName, lastName, locale)
      );
    }
  }

  /**
   * Inner class holding the contact data needed to address one mail; the locale is used both for
   * rendering and for the send call.
   */
  public class Recipient {

    private Locale locale;
    private String firstName;
    private String title;
    private String lastName;
    private String email;

    public Recipient(String email, String title, String firstName, String lastName, Locale locale) {
      this.email = email;
      this.title = title;
      this.firstName = firstName;
      this.lastName = lastName;
      this.locale = locale;
    }

    /**
     * Builds the mail contact from the email address and copies title, first and last name onto
     * it; the locale is not part of the contact.
     */
    public ContactTO toMailContact() {
      ContactTO contact = ContactTO.fromEmail(this.email);
      contact.setTitle(this.title);
      contact.setFirstName(this.firstName);
      contact.setLastName(this.lastName);
      return contact;
    }

    public String getEmail() {
      return email;
    }

    public Locale getLocale() {
      return locale;
    }
  }
}
