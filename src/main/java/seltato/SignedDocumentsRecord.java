package seltato;

import java.io.Serializable;
import java.util.Date;

import welroren.secpki.bo.DocumentSig;

public class SignedDocumentsRecord implements Serializable {

    private static final long serialVersionUID = 100001L;

    private DocumentSig[] documentSigs;

    private Date date;

    /**
     * Only code in seltato can construct it directly. getDocumentSigs returns the stored array
     * itself.
     */
    SignedDocumentsRecord() {
    }

    public DocumentSig[] getDocumentSigs() {
        return documentSigs;
    }

    public Date getDate() {
        return date;
    }
}
