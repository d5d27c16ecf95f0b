package seltato;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a single check for a user and stores notifications.
 */
public interface ProfileAssigner {

    void assignProfile(@NotNull Long userIdId, Check check);

    void saveProfile(@NotNull Notification2 notification);

}
