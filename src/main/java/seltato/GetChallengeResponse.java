/*
 * Pairs a session id string with challenge bytes as the body under tag 12. Encoding and decoding
 * both use position 0 for the id and position 1 for the challenge.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class GetChallengeResponse extends SecRouterMessage {

    private String sessionId;
    private byte[] challenge;

    public GetChallengeResponse(String sessionId, byte[] challenge) {
        this.sessionId = sessionId;
        this.challenge = challenge;
    }

    public GetChallengeResponse(Asn1Sequence seq) throws ParseException {
        this.sessionId = seq.getElement(0).toString();
        // An octet read error is rethrown as a ParseException at offset 0.
        try {
            this.challenge = ((AsnOctetString) seq.getElement(1)).getOctets();
        }
        catch(IOException ix) {
            throw new ParseException("Parsing of the challenge in SRGetChallengeResponse failed: "+ix.getMessage(), 0);
        }
    }

    @Override
    protected Asn1TaggedObject encodeBody() {
        Asn1Sequence body = new Asn1Sequence(true);
        body.addElement(new AsnUtf8String(this.sessionId));
        body.addElement(new AsnOctetString(this.challenge));
        // SecRouterMessage.parse maps tag 12 back to this class.
        return new Asn1TaggedObject(body, 12, false);
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getTypeName() {
        return "SRGetChallengeResponse";
    }
}
