package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import welroren.mobile.bo.MobileDevice;

/**
 * Result response with message code 51 listing devices. Each device is an eight-element sequence.
 */
public class DeviceListResponse extends ResultResponse {
    private MobileDevice[] devices;
    /**
     * Every entry carries this same type value. No code here changes it.
     */
    private int deviceType = 65536;



    /**
     * Constructs a result response. In this case the message Code is
     * fixed to 51
     * @param serverMsgType  The message type of the original affected request.
     * @param devices The array containing all devices.
     */
     public DeviceListResponse(int serverMsgType, MobileDevice[] devices){
         super(serverMsgType);
         setMessageCode(51);
         this.devices = devices;
     }

    /**
     * The derived classes overwrite this method to add all the parameters
     * to the sequence.
     */
    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException{
        super.encodeParams(seq);
        Asn1Sequence s = new Asn1Sequence(true);

        // A null array still yields an empty sequence, so the element is always present.
        if(null != devices){
            for(MobileDevice d: devices){
                Asn1Sequence t = new Asn1Sequence(true);
                s.addElement(t);
                t.addElement(new AsnInteger(BigInteger.valueOf(deviceType)));
                t.addElement(new AsnUtf8String(d.getDeviceName()));
                // Index and status are unboxed, so a null value throws NullPointerException.
                t.addElement(new AsnInteger(BigInteger.valueOf(d.getDeviceIndex().longValue())));
                t.addElement(new AsnInteger(BigInteger.valueOf(d.getDeviceStatus().longValue())));
                t.addElement(new AsnUtf8String(d.getDeviceInfo()));
                t.addElement(new Asn1Time(d.getCreationDate(), false));
                // The seventh element is the time of encoding, not a stored value, and the eighth
                // is fixed text.
                t.addElement(new Asn1Time(new Date(), false));
                t.addElement(new AsnUtf8String("RFU: Last used service"));
            }
        }

        seq.addElement(s);
    }
}
