package seltato;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a single check for a user and stores notifications.
 */
public interface ProfileAssigner {

    void assignProfile(@NotNull Long userIdId, Check check);

    void saveProfile(@NotNull Notification2 notification);

    /**
     * Sends the notification to its user: it is stored, and shown to him, as {@link #saveProfile(Notification2)} does.
     */
    default void sendNotification(@NotNull Notification2 notification) {
        saveProfile(notification);
    }

}
