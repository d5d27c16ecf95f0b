/*
 * Holds the payload sequence and the message type of a parsed reply. Both are set in the
 * constructor and read through getters; the version is stored but has no getter.
 */
package seltato;

class ServerResponse {
	private Asn1Sequence payload;
	private int messageType;
	@SuppressWarnings("unused")
	private int version;

	public ServerResponse(Asn1Sequence payload, int messageType, int version) {
		this.payload = payload;
		this.messageType = messageType;
		this.version = version;
	}

	public Asn1Sequence getPayload() {
		return payload;
	}

	public int getMessageType() {
		return messageType;
	}
}
