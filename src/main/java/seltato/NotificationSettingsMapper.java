/*
 * Builds the settings map for one user from the notification types and the JobThrottle's saved
 * user settings.
 */
package seltato;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class NotificationSettingsMapper {
    public static Map<String, Object> toSettingsMap(@NotNull Optional<MailReminderJob.Recipient> recipient, @NotNull JobThrottle jobThrottle) {
        // Offers only dismissible types, in declaration order. INTRO_NOTIFICATIONS, for example,
        // is left out because its dismissible flag is false.
        List<String> notifications = Arrays.stream(NotificationType.values())
                .filter(NotificationType::isDismissible)
                .map(NotificationType::name)
                .collect(Collectors.toList());

        Map<String, Object> map = new HashMap<>();
        map.put("notifications_types", notifications);
        map.put("selected_notification_types",
                jobThrottle.getUserSettings().getCustomSelectedNotificationTypes().stream()
                        .map(NotificationType::name)
                        .collect(Collectors.toList()));
        // Sent as the option's toString text.
        map.put("email_sent_option", jobThrottle.getUserSettings().getEmailSentOption().toString());

        // email_recipient is added only when a recipient is present; otherwise the key is absent
        // from the map.
        recipient.ifPresent(r -> map.put("email_recipient", r.getEmail()));

        map.put("email_reminder_interval_in_days", jobThrottle.getUserSettings().getReminderIntervalInDays());
        map.put("email_reminder_frequency", jobThrottle.getUserSettings().getReminderFrequency());

        return map;
    }
}
