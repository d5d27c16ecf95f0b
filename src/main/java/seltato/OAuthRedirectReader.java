package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads one browser request of the OAuth authorization-code redirect and answers it.
 */
public class OAuthRedirectReader
{
    /**
     * Reads the request line and header, and answers with an empty response: 204 if the request
     * carries an authorization code, 404 otherwise.
     *
     * @return the value of the query parameter "code", or null if the request has none.
     */
    public String readRequest(InputStream in, OutputStream out) throws IOException
    {
        HttpRequest3 request = new HttpRequest3(in);
        String code = request.getParameter("code");
        // An empty code counts as none, so it is answered with 404 and null is returned.
        if (null != code && code.isEmpty())
            code = null;
        String status = null == code ? "404 Not Found" : "204 No Content";
        // Content-Length 0 and Connection: close keep the browser from waiting for a body or
        // reusing the connection.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        // The answer must reach the browser before the caller closes the stream.
        out.flush();
        return code;
    }
}
