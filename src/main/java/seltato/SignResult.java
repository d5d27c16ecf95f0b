package seltato;

import java.util.ArrayList;
import java.util.List;

public class SignResult {
	
	private byte[] content;
	private byte[] signature;
	private byte[] certificate;
	private CodedException error;
	private List<PdfDocument> revisionRecords = new ArrayList<>();
	private List<HttpResponse> revisionPages = new ArrayList<>();
	
	/**
	 * This form marks a canceled init, so checkError() throws a code 602 exception.
	 */
	public SignResult() {
		error = new CodedException(602, "Init canceled");
	}
	
	/**
	 * Leaves error null, so checkError() returns normally.
	 */
	public SignResult(byte[] content, byte[] signature, byte[] certificate) {
		this.content = content;
		this.signature = signature;
		this.certificate = certificate;
	}
	
	/**
	 * The result of signing documents: the signed PDF documents (PAdES) and the detached signature
	 * files (CAdES), each in the order of the documents. Leaves error null.
	 */
	public SignResult(List<PdfDocument> revisionRecords, List<HttpResponse> revisionPages) {
		this.revisionRecords = revisionRecords;
		this.revisionPages = revisionPages;
	}
	
	protected void checkError() throws CodedException {
		// The same exception instance is thrown on every call.
		if(null != error) throw error;
	}

	public byte[] getContent() {
		return content;
	}

	public byte[] getSignature() {
		return signature;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	/** The signed PDF documents, each under the name of its document. */
	public List<PdfDocument> getRevisionRecords() {
		return revisionRecords;
	}

	/** The detached signature files, each named after its document. */
	public List<HttpResponse> getRevisionPages() {
		return revisionPages;
	}
}
