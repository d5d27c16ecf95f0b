/*
 * Carries a session id, the signed challenge bytes and an optional client note as the body under
 * tag 20. The id and the bytes are read and written at positions 0 and 1. The note is written
 * under tag 0 only when it is set, and is read back only from position 2.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class VerifySignedChallengeRequest extends SecRouterMessage {

    private String sessionId;
    private byte[] signedChallenge;
    private String clientNote;

    public VerifySignedChallengeRequest(String sessionId, byte[] signedChallenge, String clientNote) {
        this.sessionId = sessionId;
        this.signedChallenge = signedChallenge;
        this.clientNote = clientNote;
    }

    /**
     * An octet read error for the signed challenge becomes a ParseException at offset 0.
     */
    public VerifySignedChallengeRequest(Asn1Sequence seq) throws ParseException {
        this.sessionId = seq.getElement(0).toString();
        try {
            this.signedChallenge = ((AsnOctetString) seq.getElement(1)).getOctets();
        }
        catch(IOException ix) {
            throw new ParseException("Parsing of the signed challenge in SRVerifySignedChallengeRequest failed: "+ix.getMessage(), 0);
        }

        // Only index 2 is examined. A tag other than 0 is logged and skipped, which leaves
        // clientNote null, and any elements past index 2 are ignored.
        if (seq.size()>2) {
            Asn1TaggedObject taggedObject = (Asn1TaggedObject)seq.getElement(2);
            int tagNumber = taggedObject.getTagNo();
            if (tagNumber == 0) {
                this.clientNote = taggedObject.getObject().toString();
            }
            else {
                Logger.logWarning("Found unsupported optional element with tag "+tagNumber+" in SRVerifySignedChallengeRequest.");
            }
        }
    }

    @Override
    protected Asn1TaggedObject encodeBody() {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.addElement(new AsnUtf8String(this.sessionId));
        seq.addElement(new AsnOctetString(this.signedChallenge));
        // The client note, when present, is written under tag 0, the only tag the decoder reads back.
        if (this.clientNote != null) {
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(this.clientNote),0, false));
        }
        // SecRouterMessage.parse maps tag 20 back to this class.
        return new Asn1TaggedObject(seq, 20, false);
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public byte[] getSignedChallenge() {
        return this.signedChallenge;
    }

    public String getClientNote() {
        return this.clientNote;
    }

    @Override
    public String getTypeName() {
        return "SRVerifySignedChallengeRequest";
    }
}
