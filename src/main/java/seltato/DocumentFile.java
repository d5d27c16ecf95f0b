package seltato;

/**
 * Transfer object for files of documents.
 *
 */
public class DocumentFile extends TransferObject {

    private static final long serialVersionUID = 20220324001L;

    private Document2 document;

    private Long index;

    private byte[] content;

    private String extension;

    public DocumentFile(final Document2 document) {
        super();
        this.document = document;
    }

    /**
     * @return the file name
     */
    public String getFileName() {
        if (null == this.extension) {
            return null;
        }
        // The index is zero-based but shown one-based. For example, name report, index 0,
        // extension PDF gives report_1.pdf. Returns null when no extension is set.
        return this.document.getName() + "_" + (this.index.intValue() + 1) + "." + extension.toLowerCase();
    }

    public HttpResponse toResource() {
        return new HttpResponse(content, getFileName());
    }

    /**
     * @param content the content to set
     */
    public void setContent(final byte[] content) {
        this.content = content;
    }

    /**
     * @param extension the extension to set
     */
    public void setExtension(final String extension) {
        this.extension = extension;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(final Long index) {
        this.index = index;
    }

}
