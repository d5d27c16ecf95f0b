/*
 * Asks to cancel an authentication session by its session ID, encoded as a one-element ASN.1
 * sequence under context tag 17. Decoding takes the first element's string form as the ID.
 */
package seltato;

public class CancelSecSignIdAuthRequest extends SecRouterMessage {

	private String sessionId;

	public CancelSecSignIdAuthRequest(String sessionId) {
		this.sessionId = sessionId;
	}

	public CancelSecSignIdAuthRequest(Asn1Sequence reqSeq) {
		int i = 0;
		sessionId = reqSeq.getElement(i++).toString();
	}

	@Override
	protected Asn1TaggedObject encodeBody() {
		Asn1Sequence reqSeq = new Asn1Sequence(true);
		reqSeq.addElement(new AsnUtf8String(sessionId));
		return new Asn1TaggedObject(reqSeq, 17, false);
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public String getTypeName() {
		return "SRCancelSecSignIdAuthSessionRequest";
	}
}
