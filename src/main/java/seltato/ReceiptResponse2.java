/*
 * A SecPKIResponse with only a default constructor and no fields of its own.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class ReceiptResponse2 extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;
}
