package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Versioned message carrying one required auth session ID as an ASN.1 integer.
 */
public class AuthSessionRequest extends VersionedMessage {

    private long authSessionId;

    public AuthSessionRequest(int messageType, int version) {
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
        int n = super.parseParams(seq);
        AsnObject e = seq.getElement(n++);
        if(e instanceof AsnInteger){
            // longValue keeps only the low 64 bits, so a wider integer is truncated, not rejected.
            authSessionId = ((AsnInteger)e).getBigInteger().longValue();
        }else{
            throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);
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
        // Written right after the base parameters, the position parseParams reads it from.
        seq.addElement(new AsnInteger(BigInteger.valueOf(authSessionId)));
    }

    public long getAuthSessionId() {
        return authSessionId;
    }
}
