/*
 * Builds a message record as seen by one user. The caller's id decides isOwn, the body bytes are
 * decoded as UTF-8 and shortened into a preview, the forward reference comes from
 * MessageLabel.fromMessage, and attachments become DocumentRecord objects.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.Message;

/**
 * A message exchanged between users in portal.
 */
public class MessageRecord extends TransferObject {
	private static final long serialVersionUID = 2576477965182158852L;

	private Long id;
	private Long senderId;
	private Long receiverId;
	private Long folderId;
	/**
	 * Relative to the userId given to fromMessage, so one message can give different records for
	 * different users.
	 */
	private Boolean isOwn;

	private List<Long> documentIds;

	private String subject;
	private String body;
	private String preview;

	/**
	 * id of the containing thread/conversation.
	 */
	private Long parentId;

	/**
	 * id of referenced message.
	 */
	private Long statusId;
	private MessageLabel label;
	private LabelType2 labelType;
	private Date sent;
	private Date received;
	private List<DocumentRecord> documents;

	/**
	 * userId must be non-null because equals is called on it. A null label type id makes
	 * LabelType2.create throw NullPointerException.
	 */
	public static MessageRecord fromMessage(@NotNull Message msg, @NotNull Long userId) {
		MessageRecord dto = new MessageRecord();
		dto.id = msg.getId();
		dto.senderId = msg.getSender();
		dto.receiverId = msg.getChatId();
		dto.folderId = msg.getSender();
		// Long.equals compares values and is false for a null sender. With userId 42 and sender 42
		// the result is true even for distinct boxed instances, where == could be false.
		dto.isOwn = userId.equals(msg.getSender());
		dto.documentIds = msg.getRecipientIds();
		dto.subject = msg.getSubject();
		if (msg.getMessageBody() != null) {
			dto.body = new String(msg.getMessageBody(), StandardCharsets.UTF_8);
		}
		// Computed from the already decoded body, so this step must come after the decoding step.
		// 100 is the length limit passed to StringUtils.truncate.
		dto.preview = StringUtils.truncate(dto.body, 100);
		dto.labelType = LabelType2.fromTypeId(msg.getLabelTypeId());
		dto.parentId = msg.getChatId();
		dto.statusId = msg.getInReplyToMsgId();
		dto.label = MessageLabel.fromMessage(msg);
		dto.sent = msg.getDateCreated();
		dto.received = msg.getDateCreated();
		// Attachments go through DocumentRecord.fromDocument, so empty attachment content arrives
		// as null and attachment permissions stay unset.
		dto.documents = mapList(msg.getAttachments(), DocumentRecord::fromDocument);
		return dto;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Does not touch preview, so callers that change the body set the preview separately with
	 * setPreview.
	 */
	public void setBody(String body) {
		this.body = body;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public void setSent(Date sent) {
		this.sent = sent;
	}

    public Long getSenderId() {
        return senderId;
    }

    public Long getReceiverId() {
        return receiverId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public Boolean getIsOwn() {
        return isOwn;
    }

    public List<Long> getDocumentIds() {
        return documentIds;
    }

    public String getBody() {
        return body;
    }

    public String getPreview() {
        return preview;
    }

    public Long getParentId() {
        return parentId;
    }

    public Long getStatusId() {
        return statusId;
    }

    public MessageLabel getLabel() {
        return label;
    }

    public LabelType2 getLabelType() {
        return labelType;
    }

    public Date getSent() {
        return sent;
    }

    public Date getReceived() {
        return received;
    }

    public List<DocumentRecord> getDocuments() {
        return documents;
    }

    public Long getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }
}
