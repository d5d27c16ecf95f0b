/*
 * A SecPKIResponse that adds no fields; the two-argument constructor hands the status code and
 * message to the superclass.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class ArchiveListResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public ArchiveListResponse() {
    }

    public ArchiveListResponse(int statusCode,
                               String statusMessage) {
        super(statusCode, statusMessage);
    }

}
