/*
 * Holds a named document with the DocumentSig given once at construction, plus a per-instance list
 * of DocumentEntry items that starts empty and that addEntry appends to in call order.
 */
package seltato;

import java.util.LinkedList;

import welroren.secpki.bo.DocumentSig;

public class ArchiveDocument {

    /* Fields */
    private String name;
    private DocumentSig documentSig;

    private LinkedList<DocumentEntry> entries = new LinkedList<DocumentEntry>();

    /* Methods */
    public ArchiveDocument(String name, DocumentSig documentSig) {
        this.name = name;
        this.documentSig = documentSig;
    }

    public String getName() {
        return name;
    }

    public DocumentSig getDocumentSig() {
        return documentSig;
    }

    public void addEntry(DocumentEntry entry) {
        entries.add(entry);
    }

}
