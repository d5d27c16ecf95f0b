/*
 * Holds a user's notification-mail choices and converts them to and from a plain map keyed by the
 * field names. fromMap starts from the defaults and overrides only the keys that are present,
 * while toMap writes all four. A map produced by toMap and read back with fromMap therefore
 * restores the same settings, as long as the stored type names still exist. isNotificationSelected
 * decides for each NotificationType from emailSentOption, the custom list and the urgent types.
 */
package seltato;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Notification mail settings of a user.
 */
public class UserSettings {
    /**
     * These defaults apply to new instances and to keys missing in fromMap: all notifications, no
     * custom types, reminderFrequency 3 and reminderIntervalInDays 5.
     */
    private EmailSentOption emailSentOption = EmailSentOption.ALL_NOTIFICATIONS; //default option
    /**
     * Collections.emptyList is immutable, so adding to the default list throws
     * UnsupportedOperationException. Replace the list through a setter instead.
     */
    private List<NotificationType> customSelectedNotificationTypes = Collections.emptyList();
    private Long reminderFrequency = 3L;
    private Long reminderIntervalInDays = 5L;

    public static UserSettings fromMap(Map<String, Object> map) {
        final UserSettings s = new UserSettings();
        // Values are cast without checks. emailSentOption must be a String naming a constant, or
        // valueOf throws IllegalArgumentException. The type list must hold Strings. Both reminder
        // values must be Long, so an Integer 3 fails with ClassCastException.
        if (map.containsKey("emailSentOption")) {
            s.setEmailSentOption(EmailSentOption.valueOf((String) map.get("emailSentOption")));
        }
        if (map.containsKey("customSelectedNotificationTypes")) {
            s.setCustomSelectedNotificationTypesByName((List<String>) map.get("customSelectedNotificationTypes"));
        }
        if (map.containsKey("reminderFrequency")) {
            s.setReminderFrequency((Long) map.get("reminderFrequency"));
        }
        if (map.containsKey("reminderIntervalInDays")) {
            s.setReminderIntervalInDays((Long) map.get("reminderIntervalInDays"));
        }
        return s;
    }

    public Map<String, Object> toMap() {
        final Map<String, Object> map = new HashMap<>();
        map.put("emailSentOption", emailSentOption.name());
        // Types are written with name(), the form that setCustomSelectedNotificationTypesByName
        // reads back.
        map.put("customSelectedNotificationTypes", customSelectedNotificationTypes.stream()
                .map(NotificationType::name)
                .collect(Collectors.toList()));
        map.put("reminderFrequency", reminderFrequency);
        map.put("reminderIntervalInDays", reminderIntervalInDays);

        return map;
    }

    public EmailSentOption getEmailSentOption() {
        return emailSentOption;
    }

    public void setEmailSentOption(EmailSentOption emailSentOption) {
        this.emailSentOption = emailSentOption;
    }

    public List<NotificationType> getCustomSelectedNotificationTypes() {
        return customSelectedNotificationTypes;
    }

    public void setCustomSelectedNotificationTypesByName(List<String> names) {
        // Null entries are skipped, and unknown names are logged and skipped. For example, one
        // valid name, a null and a misspelt name yield a one-element list. A null list itself
        // throws NullPointerException at stream().
        setCustomSelectedNotificationTypes(
                names.stream()
                        .filter(Objects::nonNull)
                        .map(UserSettings::parseNotificationType)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.toList())
        );
    }

    private static Optional<NotificationType> parseNotificationType(String name) {
        try {
            return Optional.of(NotificationType.valueOf(name));
        } catch (IllegalArgumentException ignored) {
            Logger.logWarning("Invalid notification type: " + name);
            return Optional.empty();
        }
    }

    /**
     * Stores the list reference as given, and the getter returns it directly, so callers share the
     * same list.
     */
    public void setCustomSelectedNotificationTypes(List<NotificationType> customSelectedNotificationTypes) {
        this.customSelectedNotificationTypes = customSelectedNotificationTypes;
    }

    public Long getReminderFrequency() {
        return reminderFrequency;
    }

    public void setReminderFrequency(Long reminderFrequency) {
        this.reminderFrequency = reminderFrequency;
    }


    public Long getReminderIntervalInDays() {
        return reminderIntervalInDays;
    }

    public void setReminderIntervalInDays(Long reminderIntervalInDays) {
        this.reminderIntervalInDays = reminderIntervalInDays;
    }

    public boolean isNotificationSelected(NotificationType notificationType) {
        if (EmailSentOption.NONE == this.emailSentOption) {
            return true;
        }
        if (matchesCustomSelection(notificationType)) {
            return true;
        }
        if (matchesCriticalSelection(notificationType)) {
            return true;
        }
        return false;
    }
    private final boolean matchesCustomSelection(NotificationType notificationType) {
        return EmailSentOption.CUSTOM == emailSentOption && !this.customSelectedNotificationTypes.contains(notificationType);
    }
    private final boolean matchesCriticalSelection(NotificationType notificationType){
         return EmailSentOption.ONLY_CRITICAL_NOTIFICATIONS == emailSentOption && !getCriticalNotificationTypes().contains(notificationType);
    }

    /**
     * Returns all urgent notification types.
     */
    private final List<NotificationType> getCriticalNotificationTypes(){
        // Rebuilt on every call from NotificationType.values(); nothing is cached.
        return Arrays.stream(NotificationType.values())
                .filter(NotificationType::isUrgent)
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "UserSettings{" +
                "emailSentOption=" + emailSentOption +
                ", customSelectedNotificationTypes=" + customSelectedNotificationTypes +
                ", reminderFrequency=" + reminderFrequency +
                ", reminderIntervalInDays=" + reminderIntervalInDays +
                '}';
    }

    /**
     * fromMap and toMap store constants by name, so renaming a constant makes previously stored
     * maps fail in valueOf.
     */
    public enum EmailSentOption {
        NONE,
        ALL_NOTIFICATIONS,
        ONLY_CRITICAL_NOTIFICATIONS,
        CUSTOM
    }
}
