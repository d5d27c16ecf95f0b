/*
 * Status-only SecPKIResponse with no fields of its own; the second constructor forwards the code
 * and message upward.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class ArchiveResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    public ArchiveResponse() {
    }

    public ArchiveResponse(int statusCode,
                           String statusMessage) {
        super(statusCode, statusMessage);
    }

}
