package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Result response with message code 41. It carries the device index, plus an optional restore code
 * (tag 110) and an optional auth token (tag 109).
 */
public class DeviceRestore extends ResultResponse {
    private long deviceIndex;
    private String restoreCode;
    private byte[] authToken;

    /**
     * Constructs a result response. In this case the message code is fixed to 41.
     *
     * @param serverMsgType The message type of the original affected request.
     * @param deviceIndex   The device index of the device
     */
    public DeviceRestore(int serverMsgType, long deviceIndex) {
        super(serverMsgType);
        // Replaces the message code set by the base constructor with 41.
        setMessageCode(41);
        this.deviceIndex = deviceIndex;

    }

    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        int n = super.parseParams(seq);
        // The device index is the only required parameter after the base ones. Anything but an
        // integer aborts the parse.
        AsnObject e = seq.getElement(n++);
        if (e instanceof AsnInteger) {
            // longValue keeps only the low 64 bits of the integer.
            deviceIndex = ((AsnInteger) e).getBigInteger().longValue();
        } else {
            throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
        }

        return n;
    }

    /**
     * The derived classes overwrite this method to add all the parameters
     * to the sequence.
     */
    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        seq.addElement(new AsnInteger(BigInteger.valueOf(deviceIndex)));
    }

    /**
     * method to encode tagged values
     *
     * @param seq to which we add all the encoded tagged parameters
     */
    @Override
    public void encodeOptional(Asn1Sequence seq) {
        super.encodeOptional(seq);
        // Restore code and auth token are written only when set, either through their setters or
        // by parsing.
        if (restoreCode != null)
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(restoreCode), 110, true));
        if (authToken != null)
            seq.addElement(new Asn1TaggedObject(new AsnOctetString(authToken), 109, true));
    }

    /**
     * method to decode tagged values
     *
     * @param tag the tagged object to parse
     */
    @Override
    public void parseTagged(Asn1TaggedObject tag) throws ParseException {
        // Tags 110 and 109 belong to this class. Every other tag goes to the base class.
        switch (tag.getTagNumber()) {
            case 110: {
                AsnUtf8String e = (AsnUtf8String) tag.getObject(0x0c);
                // A null restore code is logged and the parse continues with the field unchanged.
                if (e != null) {
                    restoreCode = e.toString();
                } else {
                    Logger.logError("Could parameter tagged as 'restoreCode' is null.");
                }
                break;
            }
            case 109: {
                AsnOctetString oct = (AsnOctetString) tag.getObject(0x04);
                try {
                    authToken = oct.getOctets();
                } catch (IOException e) {
                    // A failure to decode the auth token fails the whole parse.
                    throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
                }
                break;
            }
            default:
                super.parseTagged(tag);
                break;
        }
    }

    public void setRestoreCode(String restoreCode) {
        this.restoreCode = restoreCode;
    }

    public void setAuthToken(byte[] authToken) {
        this.authToken = authToken;
    }

}
