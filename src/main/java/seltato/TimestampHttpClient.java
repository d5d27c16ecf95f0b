package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import welroren.common.GeneralOptions;

/**
 * Sends a time stamp request (RFC 3161) to a time stamp authority over HTTP (RFC 3161 section
 * 3.4: POST with the content type application/timestamp-query) and checks the answer: its status
 * must grant the time stamp, and the token must stamp the hash that was asked for.
 */
public class TimestampHttpClient {

    /**
     * The MIME type RFC 3161 prescribes for an HTTP POST of a time stamp query.
     */
    private static final String CONTENT_TYPE = "application/timestamp-query";

    private final TlsSessionCache transport;
    private final int connectTimeout;
    private final int readTimeout;
    private final GeneralOptions options;

    /**
     * @param transport      the TLS settings for an https address of the authority
     * @param connectTimeout the connect timeout in milliseconds
     * @param readTimeout    the read timeout in milliseconds
     * @param options        the general settings of the program (may be null)
     */
    public TimestampHttpClient(TlsSessionCache transport, int connectTimeout, int readTimeout, GeneralOptions options) {
        this.transport = transport;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.options = options;
    }

    public GeneralOptions getOptions() {
        return options;
    }

    /**
     * Sends the request and reads the answer.
     *
     * @param request  the DER encoded time stamp request
     * @param hash     the hash the request asks to stamp; the answer must stamp the same hash
     * @param nonce    the nonce of the request, for the log
     * @param url      the address of the time stamp authority
     * @param username the user for HTTP basic authentication, or null for none
     * @param password the password for HTTP basic authentication
     * @return the answer of the authority
     * @throws StatusException if the authority refuses the request or answers for another hash
     */
    public TimeStampResponse2 send(byte[] request, byte[] hash, BigInteger nonce, String url, String username,
            String password) throws IOException, StatusException, ParseException {
        Map<String, String> headers = new HashMap<String, String>();
        if (null != username) {
            // A null password is sent as an empty one, giving "user:". The pair is encoded as
            // UTF-8 before Base64.
            String credentials = username + ":" + (null == password ? "" : password);
            headers.put("Authorization", "Basic " + Base64Codec.encode(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        Logger.logVerbose("Sending time stamp request with nonce " + nonce + " to " + url + ".");
        HttpResponse answer = HttpRequest.httpRequest(url, "POST", headers, request, CONTENT_TYPE, false, false,
                transport, connectTimeout, readTimeout, null, true);
        byte[] body = answer.getBody();
        // Checked before parsing, so that an empty answer is reported as such rather than as an
        // ASN.1 parse error.
        if (null == body || body.length == 0) {
            throw new StatusException("The time stamp authority at " + url + " sent an empty answer.");
        }
        TimeStampResponse2 response = new TimeStampResponse2(body);
        // PKIStatus granted (0) and grantedWithMods (1) carry a token; every other status is a refusal.
        int status = response.getStatusCode();
        if (status != 0 && status != 1) {
            throw new StatusException("The time stamp authority at " + url + " refused the request with status " + status
                    + ": " + response.getStatusString());
        }
        // A granting status alone is not enough. The hash check below reads the token's info, so
        // the token must be present.
        if (null == response.getTimeStampToken()) {
            throw new StatusException("The answer of the time stamp authority at " + url + " holds no time stamp token.");
        }
        // With a null hash the stamped hash is not compared, and any granted token is returned.
        if (null != hash && !response.getTimeStampInfo().verifyHash(hash)) {
            throw new StatusException("The time stamp of the authority at " + url + " does not stamp the requested hash.");
        }
        return response;
    }
}
