/*
 * Converts between the stored NotificationConf record and the JobThrottle model. Dates become
 * optional Instants on the way in and are turned back into dates on the way out. The user settings
 * travel as JSON text, parsed when read and written when stored.
 */
package seltato;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

import welroren.notifications.bo.NotificationConf;

public class NotificationConfMapper {

    /**
     * Always returns a present Optional, and a null record throws NullPointerException. Null job
     * run dates become empty Optionals, and other dates are converted through epoch milliseconds.
     */
    public static Optional<JobThrottle> toModel(NotificationConf notificationConf) {
        return Optional.of(new JobThrottle(
                notificationConf.getOrgId(),
                notificationConf.getUserId(),
                notificationConf.getLastEmailJobRun() == null ? Optional.empty() : Optional.of(Instant.ofEpochMilli(notificationConf.getLastEmailJobRun().getTime())),
                notificationConf.getLastPeriodicJob() == null ? Optional.empty() : Optional.of(Instant.ofEpochMilli(notificationConf.getLastPeriodicJob().getTime())),
                parseSettings(notificationConf.getUserSettings()))
        );
    }

    /**
     * Parses this string or returns the default setting
     * @param jsonAsString The setting that the user saved previously
     * @return The setting that the user wants to receive
     */
    private static UserSettings parseSettings(final String jsonAsString){
        try {
            // A null string yields default settings. A JsonParseException is caught and logged as
            // a warning, and it also yields default settings.
            return jsonAsString != null
                    ? UserSettings.fromMap(JsonParser.parse(jsonAsString).asMap())
                    : new UserSettings();
        } catch (JsonParseException e){
            Logger.logWarning("UserSetting for could not be parsed.");
            return new UserSettings();
        }
    }


    public static NotificationConf toConf(JobThrottle jobThrottle) {
        // Absent run times become null dates in the record.
        return new NotificationConf(
                jobThrottle.getUserId(),
                jobThrottle.getOrgId(),
                JsonFormatter.toJson(jobThrottle.getUserSettings().toMap()),
                jobThrottle.getLastPeriodicCheckJobRun().map(Date::from).orElse(null),
                jobThrottle.getLastEmailJobRun().map(Date::from).orElse(null)
                );
    }

}
