package seltato;

import java.io.Serializable;

/**
 * A file attached to an e-mail: its name, content and MIME type. An inline attachment is placed
 * next to the mail body and referenced from it by its content id ("cid:").
 */
public class MailAttachment implements Serializable {

    private static final long serialVersionUID = 4217735101653319044L;

    private String fileName;
    private byte[] data;
    private String contentType;
    private String contentId;
    private boolean inline;

    /**
     * Content type and content id stay null, and the attachment is not inline, until set.
     */
    public MailAttachment(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    /**
     * An attachment holding a file generated for the mail, such as a portfolio archive.
     */
    public MailAttachment(GeneratedFile file) {
        // Only the name and data are taken from the file.
        this(file.getName(), file.getData());
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Sets the MIME type of the content; the same value as the content type.
     */
    public void setMimeType(String mimeType) {
        // This writes the same field as setContentType, so whichever call comes last wins.
        this.contentType = mimeType;
    }

    /**
     * The content id the body refers to. An inline attachment without an explicit content id is
     * referenced by its file name; other attachments have none.
     */
    public String getContentId() {
        if (contentId != null) {
            return contentId;
        }
        // An inline attachment with no id set is reached as "cid:" plus its file name. The body
        // must refer to it by that name.
        return inline ? fileName : null;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    @Override
    public String toString() {
        // Null data counts as 0 bytes, so toString works before data is set.
        return fileName + " (" + (data == null ? 0 : data.length) + " bytes)";
    }
}
