/*
 * A SecPKIResponse that carries only the superclass's status code and message, set through its
 * second constructor.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class TimeStampResponse extends SecPKIResponse {

    private static final long serialVersionUID = 20220311001L;

    public TimeStampResponse() {
    }

    public TimeStampResponse(int statusCode,
                             String statusMessage) {
        super(statusCode, statusMessage);
    }
}
