/*
 * Chat membership access on BusinessLogic: every query builds a ChatMember example with only
 * chatId, or chatId and userId, set and hands it to the inherited find, count, insert or delete.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.ChatMember;

public class ChatMemberDao extends BusinessLogic<ChatMember> {

    public ChatMemberDao(AppContext server, SecAppServerThread account) {
        super(server, account);
    }

    @Override
    protected ChatMember newBo() {
        return new ChatMember();
    }

    /**
     * Returns every member row whose chatId matches. A null chatId throws NullPointerException
     * before any query runs.
     */
    public List<ChatMember> findMembersByChatId(@NotNull Long chatId, Connection con) throws SQLException {
        Objects.requireNonNull(chatId, "Cannot get chat member. ChatId is null.");
        ChatMember msgTo = new ChatMember();
        msgTo.setChatId(chatId);
        return findByExample(msgTo, con);
    }

    /**
     * Reduces the member rows to their user ids. A set keeps each id once, even if it appears in
     * several rows.
     */
    public Set<Long> findMemberIds(@NotNull Long chatId, Connection con) throws SQLException {
        return findMembersByChatId(chatId, con).stream().map(ChatMember::getUserId).collect(Collectors.toSet());
    }

    /**
     * Counts the rows matching both ids. The result is true only for exactly one row, so zero rows
     * and two or more rows both give false.
     */
    public boolean isMemberOfChat(@NotNull Long chatId, @NotNull Long userId, Connection con) throws SQLException {
        Objects.requireNonNull(chatId, "Cannot check chat member. ChatId is null.");
        Objects.requireNonNull(userId, "Cannot check chat member. UserIdId is null.");
        ChatMember msgTo = new ChatMember();
        msgTo.setChatId(chatId);
        msgTo.setUserId(userId);
        long reccount = countRows(msgTo, con);
        return reccount == 1L;
    }

    /**
     * Inserts a new chat member; its id is set on the object.
     */
    public void insertMember(ChatMember value, Connection connection) throws SQLException, StatusException, BoException {
        insert(value, connection);
    }

    /**
     * Deletes the chat members that match the set values of the pattern.
     *
     * @return the number of deleted rows
     */
    public long deleteMember(ChatMember pattern, Connection connection) throws StatusException, SQLException {
        // Returns the count from deleteBoCount unchanged; a pattern that matches nothing gives 0.
        return deleteBoCount(pattern, connection);
    }
}
