package seltato;

/**
 * The answer of an ACME server (RFC 8555) to a signed request: the nonce for the next request
 * (Replay-Nonce header), the location of the resource (Location header), the Link header values,
 * and the body as JSON (when the server sent application/json) and as raw bytes.
 */
public class LinkedResponse {

    private final String nonce;
    private final String location;
    private final String[] links;
    private final JsonObject json;
    private final byte[] body;

    /**
     * @param nonce    the first Replay-Nonce value, or null
     * @param location the first Location value, or null
     * @param links    all Link values, or null
     * @param json     the parsed body, or null when it is not JSON
     * @param body     the raw body
     */
    public LinkedResponse(String nonce, String location, String[] links, JsonObject json, byte[] body) {
        this.nonce = nonce;
        this.location = location;
        // The array is copied so later changes to the caller's array don't reach this response. A
        // null array becomes an empty one, which is why getLinks never returns null.
        this.links = (null == links) ? new String[0] : links.clone();
        this.json = json;
        this.body = body;
    }

    /**
     * The nonce to sign the next request with, or null when the server sent none.
     */
    public String getNonce() {
        return nonce;
    }

    public String getLocation() {
        return location;
    }

    /**
     * The Link header values (e.g. the "up" link of a certificate chain); never null.
     */
    public String[] getLinks() {
        // Returns a copy, so a caller cannot change the stored links.
        return links.clone();
    }

    public JsonObject getJson() {
        return json;
    }

    public byte[] getBody() {
        return body;
    }
}
