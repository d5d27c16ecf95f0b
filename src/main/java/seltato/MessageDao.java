/*
 * Message persistence on the pattern-based BusinessLogic base: queries are example objects whose
 * set fields become filters, and receivers live in separate MessageReceiver rows reached through
 * MessageReceiverDao from the registry. Writing a message stores the message first and then one
 * receiver row per user, and access checks combine a sender count on messages with a receiver
 * count on receiver rows.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.portal.bo.Message;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.PortalDocument;

public class MessageDao extends BusinessLogic<Message> {

    public MessageDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected Message newBo() {
        return new Message();
    }

    /**
     * Rejects a null id up front; otherwise the result is whatever findById yields for that id.
     */
    public Message findMessage(@NotNull Long messageId, Connection connection)
            throws SQLException, StatusException {
        Objects.requireNonNull(messageId, "Cannot load the message. MessageId is null.");
        return findById(messageId, connection);
    }

    @NotNull
    public List<Message> findAllByUserAndOrg(@NotNull Long userId, @NotNull Long orgId, Connection connection)
            throws SQLException, StatusException {
        Objects.requireNonNull(userId, "Cannot load the messages. Sender or receiver userIdId is null.");
        Objects.requireNonNull(orgId, "Cannot load the messages. OrgId is null.");
        final Message pattern = new Message();
        try {
            pattern.addUnionPattern(buildReceiverPattern(userId, orgId));
            pattern.addUnionPattern(buildSenderPattern(userId, orgId));
        } catch (BoException e) {
            throw new StatusException("Cannot set union pattern for messages.", e);
        }
        // Returns the messages the user sent in the organisation followed by those the user
        // received there, each list from its own query.
        return ListUtil.concat(findSentMessages(userId, orgId, connection), findReceivedMessages(userId, orgId, connection));
    }

    public List<Message> findReceivedMessages(@NotNull Long receiverUserId, @NotNull Long orgId, Connection connection)
            throws SQLException, StatusException {
        Objects.requireNonNull(receiverUserId, "Cannot load received messages. ReceiverUserIdId is null.");
        Objects.requireNonNull(orgId, "Cannot load received messages. OrgId is null.");
        // Received messages are not filtered on a message column but through the nested receiver
        // pattern built below.
        return findByExample(buildReceiverPattern(receiverUserId, orgId), connection);

    }

    public List<Message> findSentMessages(@NotNull Long senderUserId, @NotNull Long orgId, Connection connection) throws SQLException {
        Objects.requireNonNull(senderUserId, "Cannot load sent messages. SenderUserIdId is null.");
        Objects.requireNonNull(orgId, "Cannot load sent messages. OrgId is null.");
        // Matches messages whose sender and organisation equal the given ids.
        return findByExample(buildSenderPattern(senderUserId, orgId), connection);
    }

    private final Message buildSenderPattern(@NotNull Long senderUserId, @NotNull Long orgId) {
        Message message = new Message();
        message.setSender(senderUserId);
        message.setOrgId(orgId);
        return message;
    }

    /**
     * Builds a message pattern for one organisation whose messageId attribute is tied to a nested
     * MessageReceiver pattern carrying the receiver's user id and its type name; the inner pattern
     * sets only messageId. A BoException while attaching it becomes a StatusException.
     */
    private final Message buildReceiverPattern(@NotNull Long receiverUserId, @NotNull Long orgId ) throws StatusException {
        MessageReceiver messagereceiver = new MessageReceiver();
        messagereceiver.setMessageId(1L);
        MessageReceiver messageReceiverPattern = new MessageReceiver();
        messageReceiverPattern.setUserId(receiverUserId);
        messageReceiverPattern.setTypeName("MessageReceiver");
        messageReceiverPattern.setPattern(messagereceiver);
        Message message = new Message();
        message.setOrgId(orgId);
        try {
            message.addAttribute("messageId", 12, messageReceiverPattern);
        } catch (BoException e) {
            throw new StatusException("Cannot set messageId in pattern for message receiver.", e);
        }
        return message;
    }

    @NotNull
    public List<Message> findChatMessages(@NotNull Long chatId, Connection connection) throws SQLException {
        Objects.requireNonNull(chatId, "Cannot get list of chat messages. ChatId is null.");
        Message messagePattern = new Message();
        messagePattern.setQuoteFromToMsgId(chatId);
        messagePattern.setOrderBy("dateCreated DESC");
        return this.findByExample(messagePattern, connection);
    }

    /**
     * Like findChatMessages but limited to one organisation and to messages tied, through their
     * messageid attribute, to a nested PortalDocument pattern in the same organisation that
     * selects only the messageId field.
     */
    @NotNull
    public List<Message> findChatAttachments(@NotNull Long chatId, @NotNull Long orgId, Connection connection)
            throws SQLException, StatusException {
        Objects.requireNonNull(chatId, "Cannot get list of chat messages. ChatId is null.");
        final Message messagePattern = new Message();
        messagePattern.setOrgId(orgId);
        messagePattern.setQuoteFromToMsgId(chatId);
        messagePattern.setOrderBy("dateCreated DESC");
        PortalDocument portalDocumentPattern = new PortalDocument();
        portalDocumentPattern.setMessageId(1L);
        PortalDocument attachmentPattern = new PortalDocument();
        attachmentPattern.setOrgId(orgId);
        attachmentPattern.setSelectFields(new String[]{"messageId"});
        attachmentPattern.setPattern(portalDocumentPattern);
        attachmentPattern.setTypeName("PortalDocument");
        try {
            messagePattern.addAttribute("messageid", 12, attachmentPattern);
        } catch (BoException e) {
            throw new StatusException("Cannot add pattern to message to filter only messages with attachments.", e);
        }
        return this.findByExample(messagePattern, connection);
    }

    @Nullable
    public Message findLatestChatMessage(@NotNull Long chatId, Connection connection) throws SQLException {
        Objects.requireNonNull(chatId, "Cannot get list of chat messages. ChatId is null.");
        Message messagePattern = new Message();
        messagePattern.setQuoteFromToMsgId(chatId);
        messagePattern.setOrderBy("dateCreated DESC");
        messagePattern.setLimit(1L);
        return ListUtil.first(this.findByExample(messagePattern, connection));
    }

    /**
     * Checks the three required values, stores the message, then adds one receiver row per id; the
     * returned id is the one upsertBo set on the message, which the receiver rows also reference.
     */
    @NotNull
    public Long createMessage(
            Long quoteFromToMsgId, Set<Long> receiverUserIds, String subject, @NotNull String content,
            MessageLabel label, @NotNull Long senderUserId, Long chatId, Long inReplyToMessageId, @NotNull Long orgId,
            Connection connection
    ) throws SQLException, StatusException {
        Objects.requireNonNull(content, "Cannot create a message. Message content is null.");
        Objects.requireNonNull(senderUserId, "Cannot create a message. Sender userIdId is null.");
        Objects.requireNonNull(orgId, "Cannot create a message. OrgId is null.");
        Message message = new Message();
        message.setQuoteFromToMsgId(quoteFromToMsgId);
        message.setSender(senderUserId);
        message.setSubject(subject);
        // The text body is stored as UTF-8 bytes, e.g. "ä" takes two bytes.
        message.setMessageBody(content.getBytes(StandardCharsets.UTF_8));
        // The label type id is fixed to 1; a given MessageLabel goes into fwdFromToMsgId and the
        // quote bytes below.
        message.setLabelTypeId(1L);
        message.setDateCreated(new Date());
        message.setOrgId(orgId);
        message.setChatId(chatId);
        message.setInReplyToMsgId(inReplyToMessageId);
        if (label != null) {
            message.setFwdFromToMsgId(label.getId());
            message.setQuote(StringUtils.nullToEmpty(label.getText()).getBytes(StandardCharsets.UTF_8));
        }
        try {
            this.upsertBo(message, connection);
        } catch (BoException e) {
            throw new StatusException("Cannot insert message for chat with ID '" + quoteFromToMsgId + "'.", e);
        }
        // A null receiver set stores the message with no receiver rows; being a Set, it holds each
        // id once.
        if (receiverUserIds != null) {
            for (Long receiverUserId : receiverUserIds) {
                MessageReceiver messageReceiver = new MessageReceiver();
                messageReceiver.setMessageId(message.getId());
                messageReceiver.setUserId(receiverUserId);
                messageReceiver.setReceiverTypeId(1L);
                try {
                    // A failure here stops the loop after the message and any earlier receiver
                    // rows were already written on this connection.
                    BusinessLogicRegistry.getInstance(MessageReceiverDao.class).upsertBo(messageReceiver, connection);
                } catch (BoException e) {
                    throw new StatusException("Cannot insert message receiver for message with ID '" + message.getId()
                            + "' in chat with ID '" + quoteFromToMsgId + "'.", e);
                }
            }
        }
        return message.getId();
    }

    public boolean canAccessMessage(@NotNull Long messageId, @NotNull Long userId, Connection connection) throws SQLException {
        // The receiver query only runs when the sender check fails.
        return isSender(messageId, userId, connection) || isReceiver(messageId, userId, connection);
    }

    public boolean isSender(@NotNull Long messageId, @NotNull Long userId, Connection connection) throws SQLException {
        Objects.requireNonNull(messageId, "Cannot check user for sender. Message id is null.");
        Objects.requireNonNull(userId, "Cannot check user for sender. UserIdId is null.");
        Message messageSenderPattern = new Message();
        messageSenderPattern.setId(messageId);
        messageSenderPattern.setSender(userId);
        // Counts messages with this id and sender; exactly one match means the user sent it.
        return this.countRows(messageSenderPattern, connection) == 1;
    }

    public boolean isReceiver(@NotNull Long messageId, @NotNull Long userId, Connection connection) throws SQLException {
        Objects.requireNonNull(messageId, "Cannot check user for receiver. Message id is null.");
        Objects.requireNonNull(userId, "Cannot check user for receiver. UserIdId is null.");
        MessageReceiver messageReceiverPattern = new MessageReceiver();
        messageReceiverPattern.setMessageId(messageId);
        messageReceiverPattern.setUserId(userId);
        // Any count above zero passes, so several receiver rows for one user still count as
        // access.
        return BusinessLogicRegistry.getInstance(MessageReceiverDao.class).countRows(messageReceiverPattern, connection) > 0;
    }

}
