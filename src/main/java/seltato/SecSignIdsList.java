package seltato;

import java.text.ParseException;

/**
 * Result response with message code 64 listing the user's sign IDs, each paired with an optional
 * value.
 */
public class SecSignIdsList extends ResultResponse {
    private String[] secSignIds;
    private String[] secSignIdValues;


    /**
     * Constructs a result response. In this case the message Code is
     * fixed to 64
     * @param serverMsgType  The message type of the original affected request.
     * @param secSignIds The secure signature ids of the user.
     * @param secSignIdValues The secure signature ids values. Entries may be null.
     */
    public SecSignIdsList(int serverMsgType, String[] secSignIds, String[] secSignIdValues) {
        super(serverMsgType);
        // Replaces the message code set by the base constructor with 64.
        setMessageCode(64);
        this.secSignIds = secSignIds;
        this.secSignIdValues = secSignIdValues;
    }

    /**
     * The derived classes overwrite this method to add all the parameters
     * to the sequence.
     */
    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException{
        super.encodeParams(seq);
        // An empty outer sequence is still written when there are no IDs, so parseParams always
        // finds this element.
        Asn1Sequence s = new Asn1Sequence(true);
        if(null != secSignIds && secSignIds.length > 0){
            for(int i = 0; i < secSignIds.length; i++){
                Asn1Sequence t = new Asn1Sequence(true);
                t.addElement(new AsnUtf8String(secSignIds[i]));
                // secSignIdValues must be at least as long as secSignIds. A null value produces a
                // one-element pair.
                if(secSignIdValues[i] != null)
                    t.addElement(new AsnUtf8String(secSignIdValues[i]));
                s.addElement(t);
            }
        }

        seq.addElement(s);
    }

    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        int n = super.parseParams(seq);
        AsnObject e = seq.getElement(n++);
        if(e instanceof Asn1Sequence){
            // Both arrays get one slot per pair. A pair with one element leaves its value slot
            // null.
            secSignIds = new String[((Asn1Sequence)e).size()];
            secSignIdValues = new String[((Asn1Sequence)e).size()];
            for(int i = 0; i < ((Asn1Sequence)e).size(); i++){
                // Each entry must itself be a sequence. Any other element type throws
                // ClassCastException, not ParseException.
                Asn1Sequence es = (Asn1Sequence)((Asn1Sequence)e).getElement(i);
                secSignIds[i] = es.getElement(0).toString();
                if(es.size() == 2){
                    secSignIdValues[i] = es.getElement(1).toString();
                }
            }
        }else{
            throw new ParseException("Parameter 'secSignIdsSeq' is not of type ASNSequenceOrSet", 0);
        }

        return n;
    }
}
