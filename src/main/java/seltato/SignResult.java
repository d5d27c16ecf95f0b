package seltato;

public class SignResult {
	
	private byte[] content;
	private byte[] signature;
	private byte[] certificate;
	private CodedException error;
	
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
}
