/*
 * Turns a portal Chat into a flat transfer object as seen by one user. Members, messages and
 * attached documents are converted through their own factory methods, and the viewing user's id is
 * passed down to message and document conversion and used to split off the other members. Every
 * field is filled once in fromChat. The only setter, setDocuments, is what the factory itself uses
 * to store the collected documents.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.Chat;
import welroren.mobile.portal.bo.Message;
import welroren.mobile.portal.bo.PortalDocument;

public class ChatInfo extends TransferObject {

    private static final long serialVersionUID = -1005330330381560888L;

    private Long chatId;

    private Long ownerId;

    private String chatType;

    private String chatName;

    private Date createdDate;

    private Date updatedDate;

    private Long lastMessageId;

    private Long lastSenderId;

    private Boolean isArchived;

    private Date lastActivityDate;

    private String description;

    private List<String> documentNames;

    private List<ChatMemberInfo> members;

    /** All members of the chat except the given user. */
    private List<ChatMemberInfo> otherMembers;

    private List<MessageRecord> messages;

    private List<ChatDocument> documents;

    /**
     * userId must be non-null because it is dereferenced in the member filter. The chat's lists
     * may be null, and several fields then stay null instead of becoming empty.
     */
    public static ChatInfo fromChat(@NotNull Chat chat, @NotNull Long userId) {
        var ci = new ChatInfo();

        ci.chatId = chat.getChatId();
        ci.ownerId = chat.getOwnerId();
        ci.chatName = chat.getName();
        ci.createdDate = chat.getCreatedDate();
        ci.lastMessageId = chat.getLastMessageId();
        ci.updatedDate = chat.getUpdatedDate();
        ci.lastSenderId = chat.getLastSenderId();
        // Two or fewer members gives "direct", three or more gives "group". For example, a chat
        // with 2 members is direct and one with 3 is group.
        ci.chatType = CollectionUtils.sizeOf(chat.getMembers()) <= 2 ? "direct" : "group";
        ci.members = mapList(chat.getMembers(), ChatMemberInfo::fromChatMember);
        // otherMembers stays null, not empty, when the chat has no member list. The filter drops
        // only members whose user id equals userId, so a member with a null user id is kept.
        if (chat.getMembers() != null) {
            ci.otherMembers = chat.getMembers().stream()
                    .filter(it -> ! userId.equals(it.getUserId()))
                    .map(ChatMemberInfo::fromChatMember)
                    .collect(Collectors.toList());
        }
        ci.messages = mapList(chat.getMessages(), it -> MessageRecord.fromMessage(it, userId));

        // Always false here, since nothing in fromChat reads an archive flag from the chat.
        ci.isArchived = Boolean.FALSE;
        ci.lastActivityDate = chat.getLastActivityDate();
        // A null description stays null. Any other value goes through StringUtils.truncate with a
        // limit of 255.
        if (chat.getDescription() != null) {
            ci.description = StringUtils.truncate(chat.getDescription(), 255);
        }
        // The names come from chat.getDocuments, while the document objects below come from
        // chat.getDocumentMessages. The two lists are built from different sources and need not
        // line up.
        if (chat.getDocuments() != null) {
            ci.documentNames = chat.getDocuments().stream().map(PortalDocument::getName).collect(Collectors.toList());
        }
        ci.setDocuments(collectDocuments(chat.getDocumentMessages(), userId));

        return ci;
    }

    /**
     * Flattens the attachments of every message, in message order, into one list. A null or empty
     * message list returns an immutable empty list, while any other input returns a new ArrayList.
     */
    private static List<ChatDocument> collectDocuments(List<Message> messages, @NotNull Long userId) {
        if (CollectionUtils.isNullOrEmpty(messages)) {
            return Collections.emptyList();
        }

        final var infos = new ArrayList<ChatDocument>();

        for (var message : messages) {
            // Each attachment is paired with the message that carries it. A message with three
            // attachments therefore adds three entries that share its messageId and chatId.
            var infos2 = mapList(message.getAttachments(), document -> ChatDocument.fromMessage(message, document, userId));

            infos.addAll(infos2);
        }

        return infos;
    }

    public void setDocuments(List<ChatDocument> documents) {
        this.documents = documents;
    }

    public String getChatType() {
        return chatType;
    }

    public String getChatName() {
        return chatName;
    }

    public Boolean getIsArchived() {
        return isArchived;
    }

    public List<String> getDocumentNames() {
        return documentNames;
    }

    public List<ChatMemberInfo> getOtherMembers() {
        return otherMembers;
    }

    public Long getChatId() {
        return chatId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public Long getLastMessageId() {
        return lastMessageId;
    }

    public Long getLastSenderId() {
        return lastSenderId;
    }

    public Date getLastActivityDate() {
        return lastActivityDate;
    }

    public String getDescription() {
        return description;
    }

    public List<ChatMemberInfo> getMembers() {
        return members;
    }

    public List<MessageRecord> getMessages() {
        return messages;
    }

    public List<ChatDocument> getDocuments() {
        return documents;
    }
}
