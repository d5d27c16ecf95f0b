/*
 * Encodes a session-state query as the body under tag 15. The body holds a session id, a
 * wait-for-change flag, and an optional previous state under tag 0. The decoder reads the first
 * two values by position and looks only at element 2 for the optional value.
 */
package seltato;

import java.text.ParseException;

public class GetSecSignIdAuthSessionStateRequest extends SecRouterMessage {

    private String sessionId;
    private boolean waitForChange;
    private String previousState;

    public GetSecSignIdAuthSessionStateRequest(String sessionId, boolean waitForChange, String previousState) {
        this.sessionId = sessionId;
        this.waitForChange = waitForChange;
        this.previousState = previousState;
    }

    /**
     * Element 2 is optional, and previousState stays null when it is absent.
     */
    public GetSecSignIdAuthSessionStateRequest(Asn1Sequence seq) throws ParseException {
        this.sessionId = seq.getElement(0).toString();
        this.waitForChange = ((AsnBoolean)seq.getElement(1)).getValue();
        // Only index 2 is examined. A tag other than 0 there is logged and skipped rather than
        // rejected, and any elements past index 2 are ignored.
        if (seq.size()>2) {
            Asn1TaggedObject taggedObject = (Asn1TaggedObject)seq.getElement(2);
            int tagNumber = taggedObject.getTagNo();
            if (tagNumber == 0) {
                this.previousState = taggedObject.getObject().toString();
            }
            else {
                Logger.logWarning("Found unsupported optional element with tag "+tagNumber+" in SRGetSecSignIdAuthSessionStateRequest.");
            }
        }
    }

    @Override
    protected Asn1TaggedObject encodeBody() {
       Asn1Sequence seq = new Asn1Sequence(true);
       seq.addElement(new AsnUtf8String(this.sessionId));
       seq.addElement(new AsnBoolean(this.waitForChange));
       // previousState, when present, is written under tag 0, the only tag the decoder reads back.
       if (this.previousState != null) {
           seq.addElement(new Asn1TaggedObject(new AsnUtf8String(this.previousState), 0, false));
       }
       // SecRouterMessage.parse maps tag 15 back to this class.
       return new Asn1TaggedObject(seq, 15, false);
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public boolean isWaitForChange() {
        return this.waitForChange;
    }

    public String getPreviousState() {
        return this.previousState;
    }

    @Override
    public String getTypeName() {
        return "SRGetSecSignIdAuthSessionStateRequest";
    }
}
