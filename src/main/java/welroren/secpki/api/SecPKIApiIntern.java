package welroren.secpki.api;

import seltato.ExtendedResponse;
import seltato.SecPKIApi;
import welroren.http.TCPHostPort;
import welroren.secpki.bo.ReqSign;

/**
 * The SecPKI API as the server itself uses it to forward requests to a remote SecPKI server. The
 * remote servers are those of the server's own properties (welroren.secappserver.N and
 * welroren.secappserverport.N).
 */
public class SecPKIApiIntern extends SecPKIApi
{
    public SecPKIApiIntern(SecPkiApiOptions options) throws SecPKIApiException
    {
        super(options);
    }

    /**
     * Sends a signature request to the remote server and returns its answer.
     */
    public ExtendedResponse sign(ReqSign request) throws SecPKIApiException
    {
        // The answer is read as an ExtendedResponse, whatever the request's own response type is.
        return send(request, ExtendedResponse.class);
    }

    /**
     * The first configured remote server as host:port, for messages.
     */
    public String getFirstConfiguredSecPkiServer()
    {
        TCPHostPort first = getFirstHost();
        // Null when no remote server is configured.
        return first == null ? null : first.toString();
    }
}
