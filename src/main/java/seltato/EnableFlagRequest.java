package seltato;

import java.text.ParseException;

/**
 * Class for enable/disable messages
 */
public class EnableFlagRequest extends BaseAuthSession {
    private  boolean enable;

    public EnableFlagRequest(int msgType, int version){
        super(msgType, version);
    }

    /**
     * Parse base request parameters for derived classes.
     * @param seq The sequence to decode parameters from.
     * @return The index of the next element in the sequence to parse.
     * @throws ParseException Thrown if parameters are not in the expected format.
     */
    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {

        // Base parameters are parsed outside the try, so their ParseExceptions pass through
        // unchanged.
        int n = super.parseParams(seq);

        // Every failure while reading the flag is rewrapped in a ParseException with a common
        // prefix. This includes a missing element and the type mismatch thrown just below.
        try {
            AsnObject e =seq.getElement(n++);
            if(e instanceof AsnBoolean){
                enable = ((AsnBoolean)e).getValue();
            }else{
                throw new ParseException("Parameter 'enable' is not of type ASNBoolean", 0);
            }
        } catch (Exception e) {
            throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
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
        // The flag is always written. It is false unless parsed as true.
        seq.addElement(AsnBoolean.valueOf(enable));
    }

    public boolean isEnable() {
        return enable;
    }
}
