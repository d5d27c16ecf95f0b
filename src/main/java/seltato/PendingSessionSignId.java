package seltato;

import java.text.ParseException;

/**
 * Result response with message code 62 and version 1. It may name the sign ID that holds a pending
 * session.
 */
public class PendingSessionSignId extends ResultResponse {

    private String secSignIdWithPendingSession;

    /**
     * Constructs a result response with message code 62.
     * @param serverMsgType  The message type of the original affected request.
     */
    public PendingSessionSignId(int serverMsgType, String authSessionSignId) {
        super(62, 1, serverMsgType);
        this.secSignIdWithPendingSession = authSessionSignId;
    }

    /**
     * Parse base request parameters for derived classes.
     * @param seq The sequence to decode parameters from.
     * @return The index of the next element in the sequence to parse.
     * @throws ParseException Thrown if parameters are not in the expected format.
     */
    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        int n = super.parseParams(seq);

        // optional secSignIdWithPendingSession
        if(n < seq.size()){
            AsnObject e = seq.getElement(n++);
            if(e instanceof AsnUtf8String){
                secSignIdWithPendingSession = e.toString();
            }else{
                throw new ParseException("Parameter 'secSignIDWithPendingSession' is not of type ASNUTF8String", 0);
            }
        }
        return n;
    }

    /**
     * The derived classes overwrite this method to add all the parameters
     * to the sequence.
     */
    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException{
        super.encodeParams(seq);
        // Left out when null, which parseParams accepts as the sequence ending early.
        if(secSignIdWithPendingSession != null){
            seq.addElement(new AsnUtf8String(this.secSignIdWithPendingSession));
        }
    }
}
