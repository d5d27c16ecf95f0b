/*
 * Carries only a session id, as the single UTF-8 element of the body under tag 21. Decoding takes
 * the string form of element 0.
 */
package seltato;

public class VerifySignedChallengeResponse extends SecRouterMessage {

    private String sessionId;

    public VerifySignedChallengeResponse(String sessionId) {
        this.sessionId = sessionId;
    }

    public VerifySignedChallengeResponse(Asn1Sequence seq) {
        this.sessionId = seq.getElement(0).toString();
    }

    @Override
    protected Asn1TaggedObject encodeBody() {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.addElement(new AsnUtf8String(this.sessionId));
        return new Asn1TaggedObject(seq, 21, false);
    }

    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public String getTypeName() {
        return "SRVerifySignedChallengeResponse";
    }
}
