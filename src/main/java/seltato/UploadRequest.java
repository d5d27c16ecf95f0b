package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A MIME entity: an e-mail, a part of a multipart body or a part of an uploaded form. It holds
 * its headers, its content and, for a multipart, its parts as children of a tree.
 * <p>
 * Headers: the Content-* header lines are kept as read (the content header bytes, which end with
 * the blank line that ends the header) and written back unchanged; the other header lines of a
 * mail (From, To, Subject, ...) are kept apart ({@link #getHeaderBytes()}). An entity built in
 * memory has no content header bytes; its Content-* headers are generated from its content type,
 * transfer encoding, name, file name, content id and disposition.
 * <p>
 * Content: the decoded content ({@link #getRawData()}) and, for a parsed entity, the body as read
 * with its transfer encoding, so that it is written back byte for byte.
 * <p>
 * Type codes ({@link #getType()}): 0 text/plain, 1 text/html, 2 other text, 3 image, 4 other
 * application data, 5 audio, 6 video, 7 application/pkcs7-mime, 8 multipart, 9 message,
 * 10 application/pkcs7-signature, 13 application/pdf. S/MIME subtype codes
 * ({@link #getSubtypeCode()}): 0 none, 1 signed-data, 2 enveloped-data, 3 certs-only,
 * 4 compressed-data. Transfer encodings ({@link #getEncodingType()}): 0 7bit, 1 quoted-printable,
 * 2 base64, 3 binary, 14 8bit.
 */
public class UploadRequest extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 20210719002L;

    public static final int TYPE_TEXT_PLAIN = 0;
    public static final int TYPE_TEXT_HTML = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_IMAGE = 3;
    public static final int TYPE_APPLICATION = 4;
    public static final int TYPE_AUDIO = 5;
    public static final int TYPE_VIDEO = 6;
    public static final int TYPE_PKCS7_MIME = 7;
    public static final int TYPE_MULTIPART = 8;
    public static final int TYPE_MESSAGE = 9;
    public static final int TYPE_PKCS7_SIGNATURE = 10;
    public static final int TYPE_PDF = 13;

    public static final int ENCODING_7BIT = 0;
    public static final int ENCODING_QUOTED_PRINTABLE = 1;
    public static final int ENCODING_BASE64 = 2;
    public static final int ENCODING_BINARY = 3;
    public static final int ENCODING_8BIT = 14;

    private static final String CRLF = "\r\n";

    /** The entity this one was read or built for (not necessarily its tree parent). */
    private final transient UploadRequest parentRequest;

    /**
     * Null until setType is called; getType then derives the code from the content type.
     */
    private Integer type;
    private int encodingType = ENCODING_7BIT;
    private String contentType;
    private String contentTypeValue;
    private String smimeType;
    private String charset;
    private String name;
    private String fileName;
    private String fieldName;
    private String contentId;
    private String disposition;
    private String subject;
    private String to;

    /** The decoded content. */
    private byte[] rawData;
    /** The body as read, with its transfer encoding; null when the content was set in memory. */
    private byte[] encodedBody;
    /** The Content-* header lines as read, with the blank line ending the header. */
    private byte[] contentHeaderBytes;
    /** Further header lines added to an entity built in memory. */
    private final StringBuilder extraHeaders = new StringBuilder();
    /** The other header lines of a mail as read. */
    private List<String> headers = new ArrayList<>();

    protected UploadRequest(UploadRequest parent) {
        super();
        this.parentRequest = parent;
    }

    public UploadRequest getParentRequest() {
        return parentRequest;
    }

    // ---- type and content type ----

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The type code; taken from the content type unless set.
     */
    public int getType() {
        // An explicit type wins here, but getMimeType prefers a set content type, so the two can
        // report different kinds.
        if (type != null) {
            return type;
        }
        return typeOf(contentType);
    }

    public int getTypeCode() {
        return getType();
    }

    public int getPartType() {
        return getType();
    }

    public int getContentKind() {
        return getType();
    }

    /**
     * The S/MIME subtype code of the smime-type parameter.
     */
    public int getSubtypeCode() {
        if (smimeType == null) {
            return 0;
        }
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        switch (smimeType.toLowerCase(Locale.ROOT)) {
            case "signed-data":
                return 1;
            case "enveloped-data":
                return 2;
            case "certs-only":
                return 3;
            case "compressed-data":
                return 4;
            default:
                return 0;
        }
    }

    public int getSubPartType() {
        return getSubtypeCode();
    }

    public int getPartKind() {
        return getSubtypeCode();
    }

    /**
     * The type code of a media type.
     */
    public static int typeOf(String mediaType) {
        // No media type counts as text/plain.
        if (mediaType == null) {
            return TYPE_TEXT_PLAIN;
        }
        String t = mediaType.toLowerCase(Locale.ROOT);
        // The exact text types must be tested before the "text/" prefix, or they would fall into
        // TYPE_TEXT.
        if (t.equals("text/plain")) return TYPE_TEXT_PLAIN;
        if (t.equals("text/html")) return TYPE_TEXT_HTML;
        if (t.startsWith("text/")) return TYPE_TEXT;
        if (t.startsWith("image/")) return TYPE_IMAGE;
        if (t.startsWith("audio/")) return TYPE_AUDIO;
        if (t.startsWith("video/")) return TYPE_VIDEO;
        if (t.startsWith("multipart/")) return TYPE_MULTIPART;
        if (t.startsWith("message/")) return TYPE_MESSAGE;
        // The x- forms map to the same codes as the standard names.
        if (t.equals("application/pkcs7-mime") || t.equals("application/x-pkcs7-mime")) return TYPE_PKCS7_MIME;
        if (t.equals("application/pkcs7-signature") || t.equals("application/x-pkcs7-signature")) return TYPE_PKCS7_SIGNATURE;
        if (t.equals("application/pdf")) return TYPE_PDF;
        return TYPE_APPLICATION;
    }

    /**
     * The media type written for a type code.
     */
    public static String mediaTypeOf(int type) {
        // This does not undo typeOf: typeOf(mediaTypeOf(TYPE_TEXT)) is TYPE_TEXT_PLAIN, and every
        // image becomes image/png.
        switch (type) {
            case TYPE_TEXT_PLAIN: return "text/plain";
            case TYPE_TEXT_HTML: return "text/html";
            case TYPE_TEXT: return "text/plain";
            case TYPE_IMAGE: return "image/png";
            case TYPE_AUDIO: return "audio/basic";
            case TYPE_VIDEO: return "video/mpeg";
            case TYPE_PKCS7_MIME: return "application/pkcs7-mime";
            case TYPE_MULTIPART: return "multipart/mixed";
            case TYPE_MESSAGE: return "message/rfc822";
            case TYPE_PKCS7_SIGNATURE: return "application/pkcs7-signature";
            case TYPE_PDF: return "application/pdf";
            default: return "application/octet-stream";
        }
    }

    /**
     * Sets the media type ("text/plain"); a full header value with parameters is accepted, its
     * parameters are kept for {@link #getContentTypeValue()}.
     */
    public void setContentType(String contentType) {
        if (contentType == null) {
            this.contentType = null;
            this.contentTypeValue = null;
            return;
        }
        // The full value is kept only when it has parameters. A bare "text/plain" leaves it null,
        // so getContentTypeValue rebuilds it from charset, smime type and name.
        this.contentTypeValue = contentType.contains(";") ? contentType.trim() : null;
        this.contentType = LineReader.getMediaType(contentType);
    }

    /**
     * The media type, in lower case.
     */
    public String getMimeType() {
        if (contentType != null) {
            return contentType;
        }
        // With no content type set, getSubtype is null here, so a multipart gives
        // "multipart/mixed".
        if (getType() == TYPE_MULTIPART) {
            String sub = getSubtype();
            return "multipart/" + (sub == null ? "mixed" : sub.toLowerCase(Locale.ROOT));
        }
        return mediaTypeOf(getType());
    }

    public String getContentType() {
        return getMimeType();
    }

    public String getContentTypeName() {
        return getMimeType();
    }

    /**
     * The value of the Content-Type header with its parameters.
     */
    public String getContentTypeValue() {
        // A value set with parameters is returned as set; a charset, smime type or name set later
        // is not merged in.
        if (contentTypeValue != null) {
            return contentTypeValue;
        }
        StringBuilder sb = new StringBuilder(getMimeType());
        if (charset != null) {
            sb.append("; charset=\"").append(charset).append('"');
        }
        if (smimeType != null) {
            sb.append("; smime-type=").append(smimeType);
        }
        if (name != null) {
            sb.append("; name=\"").append(HeaderDecoder.encode(name)).append('"');
        }
        return sb.toString();
    }

    /**
     * The part after the slash of the media type ("plain" of "text/plain").
     */
    public String getSubtype() {
        String mt = contentType;
        if (mt == null) {
            return null;
        }
        int slash = mt.indexOf('/');
        // For example, "multipart/signed" gives "signed"; a value without a slash gives null.
        return slash < 0 ? null : mt.substring(slash + 1);
    }

    public void setSmimeType(String smimeType) {
        this.smimeType = smimeType;
    }

    public String getSmimeType() {
        return smimeType;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }

    // ---- transfer encoding ----

    public void setEncodingType(int encodingType) {
        this.encodingType = encodingType;
    }

    public int getEncodingType() {
        return encodingType;
    }

    /**
     * Sets the transfer encoding from the Content-Transfer-Encoding header value (null: 7bit).
     */
    public void setTransferEncoding(String transferEncoding) {
        if (transferEncoding == null) {
            this.encodingType = ENCODING_7BIT;
            return;
        }
        // Unknown values map to 7bit too, so they are written back as "7bit".
        switch (transferEncoding.trim().toLowerCase(Locale.ROOT)) {
            case "quoted-printable":
                this.encodingType = ENCODING_QUOTED_PRINTABLE;
                break;
            case "base64":
                this.encodingType = ENCODING_BASE64;
                break;
            case "binary":
                this.encodingType = ENCODING_BINARY;
                break;
            case "8bit":
                this.encodingType = ENCODING_8BIT;
                break;
            default:
                this.encodingType = ENCODING_7BIT;
        }
    }

    public String getTransferEncoding() {
        // Codes other than 1, 2, 3 and 14 read as "7bit".
        switch (encodingType) {
            case ENCODING_QUOTED_PRINTABLE: return "quoted-printable";
            case ENCODING_BASE64: return "base64";
            case ENCODING_BINARY: return "binary";
            case ENCODING_8BIT: return "8bit";
            default: return "7bit";
        }
    }

    // ---- names ----

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The file name of an attachment; the name parameter of the content type when no file name
     * was given.
     */
    public String getFileName() {
        return fileName != null ? fileName : name;
    }

    /**
     * The name of the part: its file name, else its name.
     */
    public String getPartName() {
        return getFileName();
    }

    /**
     * The name of the form field the part is the value of (multipart/form-data).
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * "inline" or "attachment".
     */
    public void setDisposition(String disposition) {
        this.disposition = disposition;
    }

    public String getDisposition() {
        return disposition;
    }

    // ---- content ----

    /**
     * Sets the decoded content; it is encoded with the transfer encoding when written.
     */
    public void setRawData(byte[] data) {
        this.rawData = data;
        // Clearing the body as read makes encodeMessage encode rawData afresh; otherwise the old
        // body would still be written.
        this.encodedBody = null;
    }

    public byte[] getRawData() {
        return rawData;
    }

    /**
     * The same as {@link #setRawData(byte[])}.
     */
    public void setBody(byte[] data) {
        setRawData(data);
    }

    /**
     * Sets the body as read, with its transfer encoding, and decodes it.
     */
    public void setContent(byte[] bodyAsRead) {
        this.encodedBody = bodyAsRead;
        // Decoded with the encoding in effect now, so set the transfer encoding first; changing it
        // later does not decode again.
        this.rawData = decodeBody(bodyAsRead, encodingType);
    }

    /**
     * The decoded content.
     */
    public byte[] getContent() {
        return rawData;
    }

    /**
     * The bytes a signature of this part covers: its decoded content.
     */
    public byte[] getSignableBytes() {
        return rawData;
    }

    /**
     * The decoded content as text in the given charset (null: the part's charset, else UTF-8).
     *
     * @throws UnsupportedEncodingException if the charset is not supported
     */
    public String getText(String textCharset) throws UnsupportedEncodingException {
        if (rawData == null) {
            return null;
        }
        String cs = textCharset != null ? textCharset : charset;
        // With no charset given or set, UTF-8 is used; an unknown charset name throws.
        return cs == null ? new String(rawData, StandardCharsets.UTF_8) : new String(rawData, cs);
    }

    /**
     * The entity as it is written: content headers, blank line and body. The same as
     * {@link #encodeMultipart()}.
     */
    public byte[] getRawContent() throws IOException {
        return encodeMultipart();
    }

    /**
     * The body of a mail to send after {@link #getHeaderBytes()}: the content headers and the
     * (multipart) body.
     */
    public byte[] getBodyBytes() throws IOException {
        return encodeMultipart();
    }

    // ---- headers ----

    /**
     * Sets the content header bytes as read (they end with the blank line); null to generate
     * them.
     */
    public void setHeaderBytes(byte[] headerBytes) {
        this.contentHeaderBytes = headerBytes;
    }

    /**
     * The content header bytes as read, null for an entity built in memory.
     */
    public byte[] getContentTypeBytes() {
        return contentHeaderBytes;
    }

    /**
     * Adds header lines (without their line break) to an entity built in memory.
     */
    public void addHeaderBytes(byte[] headerLine) {
        if (headerLine == null) return;
        // ISO-8859-1 maps each byte to one char, so the bytes come back unchanged when written
        // with the same charset.
        extraHeaders.append(new String(headerLine, StandardCharsets.ISO_8859_1));
        // CRLF is added unless the line already ends with it, e.g. "X-A: 1" becomes "X-A: 1\r\n".
        if (extraHeaders.length() < 2 || !extraHeaders.substring(extraHeaders.length() - 2).equals(CRLF)) {
            extraHeaders.append(CRLF);
        }
    }

    /**
     * Sets the header lines that are no content headers, each as read with its line break.
     */
    public void setHeaders(List<String> headerLines) {
        // Copied, so later changes to the caller's list do not reach this entity.
        this.headers = headerLines == null ? new ArrayList<>() : new ArrayList<>(headerLines);
    }

    public List<String> getHeaders() {
        return headers;
    }

    /**
     * The header lines that are no content headers (From, To, Subject, Date, ...) followed by the
     * added ones. The content headers follow in {@link #getBodyBytes()}.
     */
    public byte[] getHeaderBytes() {
        StringBuilder sb = new StringBuilder();
        for (String line : headers) {
            sb.append(line);
            // Lines as read keep their own line break; only a line without LF gets a CRLF.
            if (!line.endsWith("\n")) {
                sb.append(CRLF);
            }
        }
        // For an entity built in memory, encodeMessage writes the added lines after the generated
        // content headers, so each is written only once.
        if (contentHeaderBytes != null) {
            sb.append(extraHeaders);
        }
        // No blank line is added; the content headers and their blank line follow in the body
        // bytes.
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The unfolded value of the first header of the given name (case does not matter), searched
     * in the other headers, then in the content headers; null when there is none.
     */
    public String getHeader(String headerName) {
        String value = findHeader(headers, headerName);
        // Only content headers as read are searched; generated ones are not.
        if (value == null && contentHeaderBytes != null) {
            value = findHeader(splitHeaderLines(new String(contentHeaderBytes, StandardCharsets.ISO_8859_1)), headerName);
        }
        return value;
    }

    /**
     * Returns the first matching line's value, trimmed; later headers of the same name are
     * ignored. The colon in the prefix keeps "To" from matching "To-Foo:".
     */
    private static String findHeader(List<String> lines, String headerName) {
        String prefix = headerName.toLowerCase(Locale.ROOT) + ":";
        for (String line : lines) {
            String unfolded = unfoldLine(line);
            if (unfolded.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                return unfolded.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    private static List<String> splitHeaderLines(String block) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = null;
        // Splitting after each LF keeps the line break with its line. Blank lines, such as the one
        // ending the header, are skipped, and lines starting with a space or tab are joined to the
        // line before.
        for (String raw : block.split("(?<=\n)")) {
            if (raw.trim().isEmpty()) {
                continue;
            }
            if ((raw.startsWith(" ") || raw.startsWith("\t")) && current != null) {
                current.append(raw);
            } else {
                if (current != null) lines.add(current.toString());
                current = new StringBuilder(raw);
            }
        }
        if (current != null) lines.add(current.toString());
        return lines;
    }

    private static String unfoldLine(String line) {
        // Only line breaks followed by white space are removed, keeping that space, and then the
        // trailing break. For example, "Subject: a\r\n b\r\n" gives "Subject: a b".
        return line.replaceAll("\r?\n(?=[ \t])", "").replaceAll("[\r\n]+$", "");
    }

    /**
     * The Subject header as it stands, with its encoded words.
     */
    public String getSubjectHeader() {
        return getHeader("Subject");
    }

    /**
     * Sets the (decoded) subject.
     *
     * @param updateHeader true: the Subject header is replaced (or added) too
     */
    public void setSubject(String subject, boolean updateHeader) {
        this.subject = subject;
        // Only the other headers are changed; a null subject leaves the Subject header as it
        // stands.
        if (updateHeader && subject != null) {
            replaceHeader("Subject", HeaderDecoder.encodeHeader(subject, "UTF-8"));
        }
    }

    public String getSubject() {
        return subject;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    /**
     * Replaces only the first line of that name, or appends one if there is none.
     */
    private void replaceHeader(String headerName, String value) {
        String prefix = headerName.toLowerCase(Locale.ROOT) + ":";
        String newLine = headerName + ": " + value + CRLF;
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).toLowerCase(Locale.ROOT).startsWith(prefix)) {
                headers.set(i, newLine);
                return;
            }
        }
        headers.add(newLine);
    }

    /**
     * After a decryption: the header of the decrypted mail gets the subject (as it stood in the
     * encrypted mail's header) and the content type of the decrypted content.
     */
    public void updateHeaders(String subjectHeader, String contentTypeHeader) {
        if (subjectHeader != null) {
            // The header value is stored as given, so it must already be in header form; the
            // decoded form goes into subject.
            replaceHeader("Subject", subjectHeader);
            this.subject = HeaderDecoder.decode(subjectHeader);
        }
        if (contentTypeHeader != null) {
            // Content header bytes as read are left unchanged, and encodeMessage writes those when
            // present.
            setContentType(contentTypeHeader);
        }
    }

    /**
     * Replaces addresses in the To, Cc and Bcc headers: each key (an address, case does not
     * matter) by its value.
     */
    public void applyAddressDiversions(Map<String, String> diversions) {
        if (diversions == null || diversions.isEmpty()) {
            return;
        }
        for (int i = 0; i < headers.size(); i++) {
            String line = headers.get(i);
            String lower = line.toLowerCase(Locale.ROOT);
            // A folded header line is matched only by its first line's name; its continuation is
            // rewritten with it.
            if (lower.startsWith("to:") || lower.startsWith("cc:") || lower.startsWith("bcc:")) {
                String changed = line;
                for (Map.Entry<String, String> d : diversions.entrySet()) {
                    if (d.getKey() == null || d.getValue() == null) continue;
                    // Keys match literally and case-insensitively, and "$" or "\" in a value are
                    // literal. Entries apply in map order, so a value containing a later key is
                    // replaced again.
                    changed = Pattern.compile(Pattern.quote(d.getKey()), Pattern.CASE_INSENSITIVE)
                            .matcher(changed).replaceAll(Matcher.quoteReplacement(d.getValue()));
                }
                headers.set(i, changed);
                if (lower.startsWith("to:")) {
                    // Drops the "to:" prefix of the unfolded line.
                    this.to = unfoldLine(changed).substring(3).trim();
                }
            }
        }
    }

    /**
     * Replaces text in the subject: each key by its value; the Subject header is rewritten when
     * the subject changed.
     *
     * @return the (decoded) subject
     */
    public String applySubjectReplacements(Map<String, String> replacements) {
        String current = subject != null ? subject : HeaderDecoder.decode(getSubjectHeader());
        if (current == null || replacements == null || replacements.isEmpty()) {
            return current;
        }
        String changed = current;
        for (Map.Entry<String, String> r : replacements.entrySet()) {
            // Empty keys are skipped: replace("", "x") on "ab" would give "xaxbx".
            if (r.getKey() != null && !r.getKey().isEmpty() && r.getValue() != null) {
                changed = changed.replace(r.getKey(), r.getValue());
            }
        }
        // The header is rewritten only when a replacement changed something.
        if (!changed.equals(current)) {
            setSubject(changed, true);
        }
        return changed;
    }

    // ---- tree ----

    public void addChild(MimePart child) {
        // The tree's add first takes the child away from its old parent.
        add(child);
    }

    public void addPart(MimePart part) {
        // a part whose parent was only set (setParent), not added to it, is no child yet
        if (part.getParent() != null && part.getParent().getIndex(part) < 0) {
            part.setParent(null);
        }
        add(part);
    }

    public boolean hasParts() {
        return getChildCount() > 0;
    }

    // ---- encoding ----

    /**
     * The entity as it is written: its content headers (as read, or generated), the blank line
     * and its body with the transfer encoding. A multipart overrides this.
     */
    public byte[] encodeMultipart() throws IOException {
        return encodeMessage();
    }

    /**
     * Writes this (single part) entity: content headers, blank line, encoded body.
     */
    public byte[] encodeMessage() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header bytes as read already end with the blank line; generated ones need the CRLF
        // below.
        if (contentHeaderBytes != null) {
            out.write(contentHeaderBytes);
        } else {
            out.write(generateContentHeaders().getBytes(StandardCharsets.ISO_8859_1));
            out.write(extraHeaders.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(CRLF.getBytes(StandardCharsets.ISO_8859_1));
        }
        // A body as read is written byte for byte; without one, rawData is encoded. With neither,
        // only the headers are written.
        byte[] body = encodedBody != null ? encodedBody : encodeBody(rawData, encodingType);
        if (body != null) {
            out.write(body);
        }
        return out.toByteArray();
    }

    /**
     * Builds the Content-* header lines, each ending in CRLF, without the blank line.
     */
    private String generateContentHeaders() {
        StringBuilder sb = new StringBuilder();
        String ct = getMimeType();
        sb.append("Content-Type: ").append(ct);
        boolean text = ct.startsWith("text/");
        // Text types always get a charset, utf-8 when none was set.
        if (charset != null || text) {
            sb.append("; charset=\"").append(charset != null ? charset : "utf-8").append('"');
        }
        if (smimeType != null) {
            sb.append("; smime-type=").append(smimeType);
        }
        // A form field part does not get a name parameter; its name shows up as the filename
        // through getFileName.
        if (name != null && fieldName == null) {
            sb.append("; name=\"").append(HeaderDecoder.encode(name)).append('"');
        }
        sb.append(CRLF);
        // 7bit is the default, so it gets no header.
        if (encodingType != ENCODING_7BIT) {
            sb.append("Content-Transfer-Encoding: ").append(getTransferEncoding()).append(CRLF);
        }
        if (contentId != null) {
            sb.append("Content-ID: ").append(contentId).append(CRLF);
        }
        if (fieldName != null) {
            sb.append("Content-Disposition: form-data; name=\"").append(fieldName).append('"');
            if (getFileName() != null) {
                sb.append("; filename=\"").append(HeaderDecoder.encode(getFileName())).append('"');
            }
            sb.append(CRLF);
        } else if (disposition != null || fileName != null) {
            sb.append("Content-Disposition: ").append(disposition != null ? disposition : "attachment");
            if (getFileName() != null) {
                sb.append("; filename=\"").append(HeaderDecoder.encode(getFileName())).append('"');
            }
            sb.append(CRLF);
        }
        return sb.toString();
    }

    /**
     * Encodes content with a transfer encoding.
     */
    public static byte[] encodeBody(byte[] data, int encoding) {
        if (data == null) {
            return null;
        }
        switch (encoding) {
            case ENCODING_BASE64:
                return Base64Codec.encode(data, true);
            case ENCODING_QUOTED_PRINTABLE:
                return QuotedPrintable.encode(data);
            default:
                // 7bit, 8bit and binary bodies are written as they are.
                return data;
        }
    }

    /**
     * Decodes a body read with a transfer encoding; a body that does not decode is kept as read.
     */
    public static byte[] decodeBody(byte[] body, int encoding) {
        if (body == null) {
            return null;
        }
        try {
            switch (encoding) {
                case ENCODING_BASE64:
                    return Base64Codec.decode(body);
                case ENCODING_QUOTED_PRINTABLE:
                    return QuotedPrintable.decode(body);
                default:
                    return body;
            }
        } catch (RuntimeException e) {
            Logger.logWarning("Could not decode a MIME body with transfer encoding " + encoding + ": " + e.getMessage());
            return body;
        }
    }

    @Override
    public String toString() {
        return getMimeType() + (getFileName() != null ? " (" + getFileName() + ")" : "");
    }

    /**
     * The quoted-printable transfer encoding (RFC 2045).
     */
    static final class QuotedPrintable {
        private static final char[] HEX = "0123456789ABCDEF".toCharArray();

        private QuotedPrintable() {
        }

        /**
         * Line breaks become CRLF, and lines are kept to at most 76 characters including the "="
         * of a soft break.
         */
        static byte[] encode(byte[] data) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + data.length / 8);
            int lineLength = 0;
            for (int i = 0; i < data.length; i++) {
                int b = data[i] & 0xff;
                // A CRLF pair in the data is kept as a hard line break.
                if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n') {
                    out.write('\r');
                    out.write('\n');
                    i++;
                    lineLength = 0;
                    continue;
                }
                // A bare LF becomes CRLF. A bare CR is not literal and is written as "=0D".
                if (b == '\n') {
                    out.write('\r');
                    out.write('\n');
                    lineLength = 0;
                    continue;
                }
                boolean lineEndFollows = i + 1 >= data.length || data[i + 1] == '\r' || data[i + 1] == '\n';
                // A space or tab before a line end, or at the very end, is escaped ("=20", "=09"),
                // so stripping trailing white space in transport cannot change it.
                boolean literal = (b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !lineEndFollows);
                int width = literal ? 1 : 3;
                // 75 leaves room for the "=" of the soft break, and an escape is never split
                // across lines.
                if (lineLength + width > 75) {
                    out.write('=');
                    out.write('\r');
                    out.write('\n');
                    lineLength = 0;
                }
                if (literal) {
                    out.write(b);
                } else {
                    out.write('=');
                    // Two upper-case hex digits, e.g. byte 0xE9 gives "=E9".
                    out.write(HEX[b >> 4]);
                    out.write(HEX[b & 0x0f]);
                }
                lineLength += width;
            }
            return out.toByteArray();
        }

        /**
         * Accepts soft breaks ending in CRLF, LF or CR. A malformed "=" sequence is kept as read,
         * e.g. "=4" at the end stays "=4", while "=41" gives "A".
         */
        static byte[] decode(byte[] data) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            for (int i = 0; i < data.length; i++) {
                int b = data[i] & 0xff;
                if (b == '=') {
                    if (i + 1 < data.length && (data[i + 1] == '\r' || data[i + 1] == '\n')) {
                        // soft line break
                        i++;
                        if (data[i] == '\r' && i + 1 < data.length && data[i + 1] == '\n') {
                            i++;
                        }
                        continue;
                    }
                    if (i + 2 < data.length) {
                        // Character.digit also accepts lower-case hex.
                        int hi = Character.digit(data[i + 1], 16);
                        int lo = Character.digit(data[i + 2], 16);
                        if (hi >= 0 && lo >= 0) {
                            out.write((hi << 4) | lo);
                            i += 2;
                            continue;
                        }
                    }
                }
                out.write(b);
            }
            return out.toByteArray();
        }
    }
}
