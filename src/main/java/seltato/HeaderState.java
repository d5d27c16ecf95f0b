package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * What the header of a MIME entity told while it is parsed: the content headers (kept as read),
 * the other headers, and the values taken out of them.
 */
class HeaderState {
    /** The Content-* header lines as read (all lines of a nested part). */
    final StringBuilder contentHeaderBuffer = new StringBuilder();
    /** The other header lines as read, each with its line break. */
    final List<String> otherHeaders = new ArrayList<>();
    /**
     * These fields start as null, false or 0 until parsing sets them.
     */
    String contentType;
    String boundary;
    boolean boundaryQuoted;
    /** The number of blank lines after the header. */
    int leadingNewlines;
    String name;
    String fileName;
    String smimeType;
    String charset;
    String transferEncoding;
    String contentId;
    /** The decoded subject. */
    String subject;
    String to;
}
