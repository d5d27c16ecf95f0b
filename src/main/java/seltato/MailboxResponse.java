/*
 * Status-only SecPKIResponse; its second constructor forwards the code and message upward.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class MailboxResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100006L;

    public MailboxResponse() {
    }

    public MailboxResponse(int statusCode,
                        String statusMessage) {
        super(statusCode, statusMessage);
    }
}
