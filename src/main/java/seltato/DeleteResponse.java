/*
 * A SecPKIResponse with only the default constructor and no fields of its own.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class DeleteResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;
}
