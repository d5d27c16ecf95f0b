package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Http-Response Header Helpers.
 * Parses a Http-Response Header from an InputStream.
 */
public class HttpStatusResponse extends LineReader {
    /**
     * Response line.
     */
    private String statusLine;

    /**
     * Status code (-1 if not available).
     */
    private int statusCode = -1;

    /**
     * Reason Phrase (might be <code>null</code>).
     */
    private String reasonPhrase;

    /**
     * Parses a Http response header from an InputStream.
     *
     * @param is
     *            the InputStream representing the connection from the server to
     *            the client.
     * @throws StatusException
     *             If the response line is empty or not a HTTP header.
     * @throws IOException
     *             Whenever an IOException occurs.
     */
    public HttpStatusResponse (InputStream is) throws StatusException, IOException {
        super();
        statusLine = readLine(is);
        if (null == statusLine) {
            throw new StatusException("Received empty response line.");
        } else {
            // The status line is added to lines before it is validated, so it is stored even when
            // rejected.
            lines.add(statusLine);
            // Case-insensitive, so "http/1.1" is accepted as well.
            if (!(statusLine.toUpperCase().startsWith("HTTP"))) {
                throw new StatusException("no HTTP-header found.");
            } else {
                // the response starts with "HTTP", parse the status line
                /*
                 * Parse response. A missing status code token causes an exception
                 * to be thrown here; a missing reason phrase is ignored.
                 */
                String param;
                StringTokenizer tokenizer = new StringTokenizer(statusLine, " ");
                // StringTokenizer throws NoSuchElementException rather than returning null, so a
                // line without a status code token ends the constructor there.
                param = tokenizer.nextToken();
                if (null != param) {
                    param = tokenizer.nextToken();
                    if (null != param) {
                        statusCode = -1;
                        try {
                            // A non-numeric code leaves statusCode at -1 instead of failing.
                            statusCode = Integer.parseInt(param);
                        } catch (NumberFormatException e) {
                            statusCode = -1;
                        }
                        try {
                            // An empty delimiter set returns the rest of the line, including its
                            // leading space: "HTTP/1.1 404 Not Found" gives code 404 and phrase "
                            // Not Found".
                            reasonPhrase = tokenizer.nextToken("");
                        } catch (NoSuchElementException e) {
                            reasonPhrase = null;
                        }
                    }
                }
            }
        }
        // Headers are read only after the status line has been accepted.
        readHeaders(is);
    }

    /**
     * Get Response Status Code.
     *
     * @return Response Code, or -1 if not available.
     */
    public int getStatusCode () {
        return statusCode;
    }

    /**
     * Get Reason Phrase.
     *
     * @return Reason Phrase.
     */
    public String getReasonPhrase() {
        return reasonPhrase;
    }

}
