/*
 * Builds a read-only transfer copy of one document attached to a chat message. All fields are set
 * once in the static factory from the message, the document and the viewing user, and are read
 * back only through getters.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.Message;
import welroren.mobile.portal.bo.PortalDocument;

public class ChatDocument extends TransferObject {

    private static final long serialVersionUID = 2576477965182158852L;

    private Long messageId;

    private Long chatId;

    private Long documentId;

    private Boolean fromOwnUser;

    private String documentName;

    private String escapedDocumentName;

    private String safeDocumentName;

    private byte[] documentData;


    /**
     * The user id decides only fromOwnUser. The two derived name fields and the data field are
     * computed from the document alone, so the same document yields the same values whoever views
     * it.
     */
    public static ChatDocument fromMessage(@NotNull Message message, @NotNull PortalDocument portalDocument,
                                           @NotNull Long userId) {
        var cd = new ChatDocument();
        cd.messageId = message.getId();
        // True only when the sender equals userId. A message with a null sender gives false.
        cd.fromOwnUser = userId.equals(message.getSender());
        cd.chatId = message.getChatId();
        cd.documentId = portalDocument.getId();
        cd.documentName = portalDocument.getName();
        // Holds whatever PathUtils.getExtension returns for the document name. The next field
        // holds MimeTypes.mimeTypeOf of the same name, and neither is derived from the message.
        cd.escapedDocumentName = PathUtils.getExtension(portalDocument.getName());
        cd.safeDocumentName = MimeTypes.mimeTypeOf(portalDocument.getName());
        cd.documentData = DocumentRecord.nullIfEmpty(portalDocument.getContent());

        return cd;
    }

    public Long getMessageId() {
        return messageId;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public Boolean getFromOwnUser() {
        return fromOwnUser;
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getEscapedDocumentName() {
        return escapedDocumentName;
    }

    public String getSafeDocumentName() {
        return safeDocumentName;
    }

    public Long getChatId() {
        return chatId;
    }
}
