package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Challenge-response message: a required signed challenge as an octet string, and an optional
 * session ID under context tag 0x77.
 */
public class ChallengeResponse extends VersionedMessage {

    private byte[] signedChallenge;
    private byte[] challengeResponseSessionId;

    public ChallengeResponse(int messageType, int version) {
        super(messageType, version);
    }

    /**
     * Parse base request parameters for derived classes.
     * @param seq The sequence to decode parameters from.
     * @return The index of the next element in the sequence to parse.
     * @throws ParseException Thrown if parameters are not in the expected format.
     */
    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The signed challenge must be the first element after the base parameters. Any other
        // element type at that position aborts the parse with a ParseException.
        int n = super.parseParams(seq);
        AsnObject e = seq.getElement(n++);
        if(e instanceof AsnOctetString){
            try {
                signedChallenge = ((AsnOctetString)e).getOctets();
            } catch (IOException ex) {
                throw new ParseException("Could not encode the signed challenge: " + ex.getMessage(), 0);
            }
        }else{
            throw new ParseException("Parameter 'signedChallenge' is not of type ASNInteger", 0);
        }
        return n;
    }

    @Override
    public void parseTagged(Asn1TaggedObject t) throws ParseException {
        switch (t.getTagNumber()) {
            case 0x77: { // optional challengeResponseSessionID
                // The second argument is the universal ASN.1 tag expected inside, 0x04 for OCTET
                // STRING.
                AsnOctetString oct = (AsnOctetString)t.getObject(4);
                try {
                    challengeResponseSessionId = oct.getOctets();
                } catch (IOException ex) {
                    Logger.logException(ex);
                    throw new ParseException("Could not decode the challenge-response-session-ID.", 0);
                }
                break;
            }
            // Tags other than 0x77 go to the base class, so its optional fields still parse.
            default:
                super.parseTagged(t);
                break;
        }
    }

    /**
     * The derived classes overwrite this method to add all the parameters
     * to the sequence.
     */
    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException{
        super.encodeParams(seq);
        seq.addElement(new AsnOctetString(signedChallenge));
    }

    /**
     * method to encode tagged values
     *
     * @param seq to which we add all the encoded tagged parameters
     */
    @Override
    public void encodeOptional(Asn1Sequence seq){
        super.encodeOptional(seq);
        // The session ID is written only when set. A message parsed without tag 0x77 encodes
        // without it as well.
        if(challengeResponseSessionId != null)
            seq.addElement(new Asn1TaggedObject(new AsnOctetString(challengeResponseSessionId), 0x77, true));
    }

    public byte[] getSignedChallenge() {
        return signedChallenge;
    }

    public byte[] getChallengeResponseSessionId() {
        return challengeResponseSessionId;
    }

}
