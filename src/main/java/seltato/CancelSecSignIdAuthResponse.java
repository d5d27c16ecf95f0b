/*
 * Field-less reply to a cancel request: decoding ignores the given sequence, and encoding yields
 * an empty sequence under context tag 18.
 */
package seltato;

public class CancelSecSignIdAuthResponse extends SecRouterMessage {

	public CancelSecSignIdAuthResponse() {
	}

	public CancelSecSignIdAuthResponse(Asn1Sequence o) {
	}

	@Override
	protected Asn1TaggedObject encodeBody() {
		Asn1Sequence respSeq = new Asn1Sequence(true);
		return new Asn1TaggedObject(respSeq, 18, false);
	}

	@Override
	public String getTypeName() {
		return "SRCancelSecSignIdAuthSessionResponse";
	}

}
