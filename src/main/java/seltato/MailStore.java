/*
 * Contract for saving a received message with its sender, recipients and raw bytes, and for
 * checking login credentials, both using a caller-supplied database connection.
 */
package seltato;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

public interface MailStore {
    void store(@NotNull Long gid, int processingMode, String reversepath, Long user, String[] recipients, byte[] data, Connection conn) throws StatusException, ErrorCodeException;

    Long authenticate(String user, String password, Connection conn) throws StatusException;
}
