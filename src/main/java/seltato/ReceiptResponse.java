/*
 * A SecPKIResponse with no fields of its own, constructed either empty or from a status code and
 * message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class ReceiptResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100005L;

    public ReceiptResponse() {
        super();
    }
    
    public ReceiptResponse(int code,
                           String message) {
        super(code,
              message);
    }
}
