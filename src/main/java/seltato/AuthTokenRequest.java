package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request with three required parameters after the base ones: user ID, device index and auth
 * token, in that order.
 */
public class AuthTokenRequest extends VersionedMessage {


    private String userId;
    private long deviceIndex;
    private byte[] authToken;

    public AuthTokenRequest(int messageType, int version) {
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
        // The elements are read in a fixed order. The first one of the wrong type ends the parse
        // with a ParseException naming it, and later fields keep their previous values.
        AsnObject e = seq.getElement(n++);
        if(e instanceof AsnUtf8String){
            userId = e.toString();
            e = seq.getElement(n++);
            if(e instanceof AsnInteger){
                // longValue keeps only the low 64 bits of the integer.
                deviceIndex = ((AsnInteger)e).getBigInteger().longValue();
                e = seq.getElement(n++);
                if(e instanceof AsnOctetString){
                    try {
                        authToken = ((AsnOctetString)e).getOctets();
                    } catch (IOException ex) {
                        throw new ParseException("Cant parse parameter 'authToken'", 0);
                    }
                }else{
                    throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
                }
            }else{
                throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
            }
        }else{
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
        }

        return n;
    }

    /**
     * The derived classes overwrite this method to add all the parameters
     * to the sequence.
     */
    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException{
        // Elements must be added in the same order parseParams reads them: user ID, device index,
        // auth token.
        super.encodeParams(seq);
        seq.addElement(new AsnUtf8String(userId));
        seq.addElement(new AsnInteger(BigInteger.valueOf(deviceIndex)));
        seq.addElement(new AsnOctetString(authToken));
    }

    /**
     * The SecSign ID the token belongs to; the same as {@link #getUserId()}.
     */
    public String getSecSignId() {
        return getUserId();
    }

    public String getUserId() {
        return userId;
    }

    public long getDeviceIndex() {
        return deviceIndex;
    }

    public byte[] getAuthToken() {
        return authToken;
    }
}
