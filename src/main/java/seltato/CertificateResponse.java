package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The answer to the request for a certificate: the issued certificate (DER).
 */
public class CertificateResponse extends ResultResponse {

    /** The issued certificate. */
    private byte[] certificate;

    /** The answer to the request with code 52. */
    public static final int MESSAGE_CODE = 53;

    /**
     * @param resultCode 0 on success, else the cause of the failure
     */
    public CertificateResponse(int resultCode, byte[] certificate) {
        // Code 53 marks this message; the result code is handed to the base part.
        super(MESSAGE_CODE, 1, resultCode);
        this.certificate = certificate;
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The certificate follows the base parameters; its position must match encodeParams.
        int index = super.parseParams(seq);
        AsnObject e;
        e = seq.getElement(index++);
        // A wrong type fails with offset 0, like a decoding error below.
        if (!(e instanceof AsnOctetString)) {
            throw new ParseException("Parameter 'certificate' is not of type AsnOctetString", 0);
        }
        this.certificate = octets(e, "certificate");
        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        // Null is written as an empty octet string, so after parsing the receiver holds an empty
        // array, not null.
        seq.addElement(new AsnOctetString(this.certificate == null ? new byte[0] : this.certificate));
    }

    private static byte[] octets(AsnObject e, String name) throws ParseException {
        try {
            return ((AsnOctetString) e).getOctets();
        } catch (IOException ex) {
            throw new ParseException("Could not decode the parameter '" + name + "': " + ex.getMessage(), 0);
        }
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }
}
