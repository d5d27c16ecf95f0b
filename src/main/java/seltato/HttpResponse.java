package seltato;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Content sent to or received from an HTTP peer: the bytes with their file name, content type and
 * last modification time. Pages, REST resources and WebServer.loadResource build it for the
 * server's replies; HTTP requests return it with the body of the peer's reply.
 * Subclasses that hold their content elsewhere (a file, a stream) override getLength,
 * readHeader and readAllBytes.
 */
public class HttpResponse {

    /**
     * The placeholders "%key%" of the values, added to a copy of the base placeholders; the
     * optional keys that have no value get an empty one.
     *
     * @param base (may be null) placeholders already made
     * @param values the values by key
     * @param optKeys (may be null) keys that get an empty value when they have none
     */
    public static java.util.Map<String, String> createPlaceholderMap(java.util.Map<String, String> base,
            java.util.Map<String, String> values, String[] optKeys) {
        // A copy, so the caller's base map is left unchanged. A value for a key already in base
        // replaces it.
        java.util.Map<String, String> placeholders = base == null ? new java.util.HashMap<>() : new java.util.HashMap<>(base);
        if (values != null) {
            for (java.util.Map.Entry<String, String> value : values.entrySet()) {
                // Each key is wrapped in percent signs, so "name" becomes "%name%". A null value
                // becomes an empty string, so no placeholder ever maps to null.
                placeholders.put("%" + value.getKey() + "%", value.getValue() == null ? "" : value.getValue());
            }
        }
        if (optKeys != null) {
            for (String key : optKeys) {
                // putIfAbsent keeps a value that came from values or base. Only optional keys
                // still missing get the empty string.
                placeholders.putIfAbsent("%" + key + "%", "");
            }
        }
        return placeholders;
    }


    private byte[] content;
    private String fileName;
    private String contentType;
    private Long lastModified;
    private String charset;
    private String filePath;
    private Long organizationId;
    private String fileId;
    private String uri;
    private X509CertImpl[] certificates;
    /** The reply answers an AJAX request. */
    private boolean ajax;
    /** Marks the content for the subclass that sets it. */
    private boolean flag;
    private boolean archived;

    /**
     * @param content  the bytes, may be null for subclasses that hold them elsewhere.
     * @param fileName the file name; the content type follows from its extension.
     */
    public HttpResponse(byte[] content, String fileName) {
        this.content = content;
        this.fileName = fileName;
    }

    /**
     * @param contentType the MIME type, with an optional charset parameter; null to take it from
     *                    the file name.
     */
    public HttpResponse(byte[] content, String contentType, String fileName) {
        this(content, fileName);
        this.contentType = contentType;
    }

    /**
     * Content read from a file.
     *
     * @param lastModified the modification time of the file in milliseconds.
     * @param charset      the charset of a text file, null if unknown or binary.
     * @param filePath     where the file was read from, null if not known.
     */
    public HttpResponse(byte[] content, long lastModified, String contentType, String fileName, String charset,
        String filePath) {
        this(content, contentType, fileName);
        // Only this constructor sets the time; content built with the other constructors reports
        // null.
        this.lastModified = lastModified;
        this.charset = charset;
        this.filePath = filePath;
    }

    /**
     * Content of a stored document of an organization.
     */
    public HttpResponse(byte[] content, Long organizationId, String fileId, String uri, String fileName,
        X509CertImpl[] certificates) {
        this(content, fileName);
        this.organizationId = organizationId;
        this.fileId = fileId;
        this.uri = uri;
        this.certificates = certificates;
    }

    // ---------------------------------------------------------------- content

    /**
     * @return the bytes held in memory, null for content held elsewhere.
     */
    public byte[] getContent() {
        return content;
    }

    public byte[] getBody() {
        return content;
    }

    public byte[] getData() {
        return content;
    }

    public byte[] getBytes() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public boolean hasContent() {
        return content != null;
    }

    public InputStream getBodyStream() {
        // No content gives an empty stream rather than null, so callers can always read it.
        return new ByteArrayInputStream(null == content ? new byte[0] : content);
    }

    /**
     * Decodes the content with its charset, UTF-8 if none is known.
     */
    public String getContentAsString() {
        // No content gives null, not an empty string.
        if (content == null)
            return null;
        String cs = getCharset();
        Charset decoder = StandardCharsets.UTF_8;
        if (cs != null) {
            try {
                // Charset.forName throws IllegalArgumentException for both a malformed and an
                // unsupported name. Either case falls back to UTF-8 with a warning instead of
                // failing.
                decoder = Charset.forName(cs);
            } catch (IllegalArgumentException e) {
                Logger.logWarning("Unknown charset '" + cs + "', decoding the content as UTF-8.");
            }
        }
        return new String(content, decoder);
    }

    /**
     * @return the number of bytes of the content.
     */
    public long getLength() {
        // Missing content counts as 0 bytes. Subclasses holding content elsewhere override this.
        return content == null ? 0 : content.length;
    }

    public long getSize() {
        return getLength();
    }

    public long getContentLength() {
        return getLength();
    }

    /**
     * @return the first maxLen bytes at most, for example to recognise the file format.
     */
    public byte[] readHeader(int maxLen) throws ErrorCodeException {
        // Goes through readAllBytes so that a subclass's own content is used. The whole content is
        // read even when only maxLen bytes are wanted.
        byte[] all = readAllBytes();
        if (all == null)
            return null;
        // Content no longer than maxLen is returned as the same array, not a copy. A negative
        // maxLen makes Arrays.copyOf throw.
        return all.length <= maxLen ? all : Arrays.copyOf(all, maxLen);
    }

    public byte[] readAllBytes() {
        return content;
    }

    // ---------------------------------------------------------------- description

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return fileName;
    }

    public void setName(String name) {
        this.fileName = name;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * @return the MIME type set, else the one of the file name's extension, null without either.
     */
    public String getContentType() {
        // A content type that was set wins over the one guessed from the file name's extension.
        if (contentType != null)
            return contentType;
        return fileName == null ? null : MimeTypes.mimeTypeOf(fileName);
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return the charset given for the content, else the charset parameter of the content
     *         type, null without either.
     */
    public String getCharset() {
        // A charset given explicitly wins over the parameter of the content type.
        if (charset != null)
            return charset;
        if (contentType == null)
            return null;
        for (String param : contentType.split(";")) {
            String p = param.trim();
            // The parameter name is matched regardless of case. For example, "text/html;
            // Charset=\"ISO-8859-1\"" gives ISO-8859-1.
            if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                String cs = p.substring(8).trim();
                // The length check keeps a lone quote from counting as both the opening and the
                // closing quote.
                if (cs.length() > 1 && cs.startsWith("\"") && cs.endsWith("\""))
                    cs = cs.substring(1, cs.length() - 1);
                // An empty value, as in "charset=" or "charset=\"\"", gives null.
                return cs.isEmpty() ? null : cs;
            }
        }
        return null;
    }

    /**
     * @return the modification time in milliseconds, null if not known.
     */
    public Long getLastModified() {
        return lastModified;
    }

    public void setAjax(boolean ajax) {
        this.ajax = ajax;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * @return true if the content is sent packed into a ZIP archive.
     */
    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /** Same as {@link #setArchived(boolean)}. */
    public void setZip(boolean zip) {
        setArchived(zip);
    }

    // ---------------------------------------------------------------- life cycle

    /**
     * Releases what the content holds, such as an open stream. Nothing to do for bytes.
     */
    public void close() {
        // nothing held
    }

    /**
     * Called when the content has been sent.
     */
    public void finish() {
        // Subclasses that override close get their resources released when sending ends.
        close();
    }
}
