/*
 * Chat data access built on the generic BusinessLogic base. Each method fills an example object
 * with only the wanted fields and passes it to the inherited findById, findByExample or insert,
 * using the connection the caller supplies. Finding a user's chats nests ChatMember patterns
 * inside a Chat pattern. Sending a message gets ChatMemberDao and MessageDao from
 * BusinessLogicRegistry.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.Chat;
import welroren.mobile.portal.bo.ChatMember;

public class ChatDao extends BusinessLogic<Chat> {

    public ChatDao(AppContext server, SecAppServerThread account) {
        super(server, account);
    }

    @Override
    protected Chat newBo() {
        return new Chat();
    }

    @NotNull
    public Chat loadChat(@NotNull Long id, Connection con) throws SQLException, StatusException {
        Objects.requireNonNull(id, "Cannot load the chat. ChatId is null.");
        return findById(id, con);
    }

    /**
     * Both ids are checked for null before any pattern is built. The chat pattern limits results
     * to the organisation. It is tied on chatId, with condition code 12, to a ChatMember pattern
     * for the user, and that pattern carries a further ChatMember sub-pattern.
     */
    @NotNull
    public List<Chat> findChatsByUser(@NotNull Long userId, @NotNull Long mandantId, Connection con) throws StatusException, SQLException {
        Objects.requireNonNull(userId, "Cannot load the chats of the user. UserIdId is null.");
        Objects.requireNonNull(mandantId, "Cannot load the chats of the user. OrgId is null.");

        // Member Pattern
        ChatMember pattern = new ChatMember();
        pattern.setChatId(Long.valueOf(1L));

        // Pattern of the list property
        ChatMember pattern2 = new ChatMember();
        pattern2.setUserId(userId);
        pattern2.setEntityName("ChatMember");
        pattern2.setSubPattern(pattern);

        // Pattern of the main object
        Chat chatPattern = new Chat();
        chatPattern.setOrgId(mandantId);

        try {
            // addCondition can throw BoException. It is wrapped in StatusException so that the
            // method keeps its declared exceptions.
            chatPattern.addCondition("chatId", 12, pattern2);
        } catch (BoException e) {
            throw new StatusException("Cannot set chatId in pattern for chat member.", e);
        }

        return findByExample(chatPattern, con);
    }

    @NotNull
    public Long sendChatMessage(@NotNull Long chatId, String subject, @NotNull String body, MessageLabel label, @NotNull Long senderId,
                                Long attachedFolderId, Long attachedDocumentId, @NotNull Long orgId, Connection con) throws SQLException, StatusException {
        ChatMemberDao chatMemberDao = BusinessLogicRegistry.getInstance(ChatMemberDao.class);
        // Recipients are the user ids of every member except the sender. Collecting into a set
        // drops repeated rows, so members 4, 7, 7 with sender 4 give {7}.
        Set<Long> chatMemberIds = chatMemberDao.findMembersByChatId(chatId, con)
            .stream().map(ChatMember::getUserId).filter(id -> !id.equals(senderId)).collect(Collectors.toSet());
        MessageDao messageDao = BusinessLogicRegistry.getInstance(MessageDao.class);
        return messageDao.createMessage(chatId, chatMemberIds, subject, body, label, senderId, attachedFolderId, attachedDocumentId, orgId, con);
    }

    /**
     * Inserts a new chat; its id is set on the object.
     */
    public void insertChat(Chat value, Connection connection) throws SQLException, StatusException, BoException {
        insert(value, connection);
    }
}
