/*
 * A SecPKIResponse that carries a DocumentSig array beside the status code and message; the array
 * is null until setDocumentSigs is called.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.DocumentSig;

public class DocumentSigsResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100015L;

    private DocumentSig[] documentSigs;

    public DocumentSigsResponse() {
    }

    public DocumentSigsResponse(int statusCode,
                                String statusMessage) {
        super(statusCode, statusMessage);
    }

    public void setDocumentSigs(DocumentSig[] documentSigs) {
        // Stores the caller's array reference, so later changes to that array show through
        // getDocumentSigs.
        this.documentSigs = documentSigs;
    }

    public DocumentSig[] getDocumentSigs() {
        return documentSigs;
    }

}
