package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Session request naming the index of the device to delete.
 */
public class DeviceDeleteRequest extends BaseAuthSession {
    private long deviceIndexToDelete;


    public DeviceDeleteRequest(int messageType, int version) {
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
            // Read with intValue, so only the low 32 bits are kept before widening to long. For
            // example, 4294967297 becomes 1.
            deviceIndexToDelete = ((AsnInteger)e).getBigInteger().intValue();
        }else{
            throw new ParseException("Parameter 'deviceIndexToDelete' is not of type ASNInteger", 0);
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
        // Written as a full long, the same type the getter returns.
        seq.addElement(new AsnInteger(BigInteger.valueOf(deviceIndexToDelete)));
    }

    public long getDeviceIndexToDelete() {
        return deviceIndexToDelete;
    }
}
