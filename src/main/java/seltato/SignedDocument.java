/*
 * Holds one document for signing together with its signature data. Description, content,
 * signature, archive hash, OCSP response and extra data live in a DocumentSig; the hashes,
 * selection, order, priority and sort settings are fields of this class. The single-value setters
 * wrap their value in a one-element array for the DocumentSig, and compareTo orders documents by
 * sort key or by description.
 */
package seltato;

import welroren.secpki.bo.DocumentSig;

public class SignedDocument implements Comparable<SignedDocument> {
	/**
	 * Values stored in this object are also reachable through getDocumentSig, which returns this
	 * same instance.
	 */
	private DocumentSig docSig;
    private byte[] dataHash;
    private byte[] auxData;
    private boolean selected;
    private int sortOrder;
    private int priority;
    private String sortKey;
    private boolean sortDescending;

    public SignedDocument(String description, byte[] document) {
    	docSig = new DocumentSig();

        docSig.setDescription(description);
        docSig.setDocument(document);
    }

    public void setSignature(byte[] signature) {
        docSig.setSignature(signature);
    }

    public byte[] getSignature() {
        return docSig.getSignature();
    }

    public void setAuxData(byte[] auxData) {
        this.auxData = auxData;
    }
    public byte[] getAuxData() {
        return this.auxData;
    }

    public byte[] getDocument() {
        return docSig.getDocument();
    }

    /**
     * Removes only the content; the description, signature and hashes stay.
     */
    public void clearDocument() {
        docSig.setDocument(null);
    }

    public void setArchiveHash(byte[] archiveHash) {
        docSig.setDocumentArchiveHash(archiveHash);
    }

    public byte[] getArchiveHash() {
        return docSig.getDocumentArchiveHash();
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setDataHash(byte[] dataHash) {
        this.dataHash = dataHash;
    }

    public byte[] getDataHash() {
        return dataHash;
    }

    /**
     * A null response stores a null array and so clears any earlier one; anything else is stored
     * as a one-element array.
     */
    public void setOcspResponse(byte[] ocspResponse) {
    	byte[][] ocspResponseArray = null;
    	if (null != ocspResponse) {
    		ocspResponseArray = new byte[1][];
    		ocspResponseArray[0] = ocspResponse;
    	}
    	docSig.setOcspResponses(ocspResponseArray);
        }

    public byte[] getOcspResponse() {
    	byte[] ocspReponse = null;
    	byte[][] ocspResponseArray = docSig.getOcspResponses();
    	// Only the first element is returned, which is the one-element array that setOcspResponse
    	// writes.
    	if (null != ocspResponseArray)
    		ocspReponse = ocspResponseArray[0];
    	return ocspReponse;
    }


    public String getDescription() {
        return docSig.getDescription();
    }

    public void markSelected() {
        setSelected(true);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public DocumentSig getDocumentSig() {
		return docSig;
	}

    public void setExtData(byte[] extData) {
        byte[][] extDataArray = null;
        // Null and empty input both store a null array, so an empty array never reaches the
        // DocumentSig.
        if (null != extData && extData.length > 0) {
        	extDataArray = new byte[1][];
        	extDataArray[0] = extData;
        }
        docSig.setExtData(extDataArray);
    }

    /**
     * Key and direction are read only by compareTo.
     */
    public void setSortKey(String key, boolean descending) {
        sortKey = key;
        sortDescending = descending;
    }

    @Override
    public int compareTo(SignedDocument other) {
        if (null == other) return 1;
        String myKey = (null != sortKey) ? sortKey : getDocumentSig().getDescription();
        String otherKey = (null != other.sortKey) ? other.sortKey : other.getDocumentSig().getDescription();
        int result = myKey.compareTo(otherKey);
        return (this.sortDescending) ? -result : result;
        }
}
