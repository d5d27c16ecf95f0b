/*
 * A SecPKIResponse with no own fields; the status code and message are passed to the superclass.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class MailResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100004L;

    public MailResponse() {
    }

    public MailResponse(int statusCode,
                             String statusMessage) {
        super(statusCode, statusMessage);
    }
}
