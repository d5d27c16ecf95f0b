/*
 * Carries a result code and the trusted CA certificates as DER byte arrays, and converts them to
 * and from an ASN.1 sequence. parseParams and encodeParams first defer to the parent for the
 * shared fields, then read or append the certificate list as one nested sequence of octet strings.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The answer to the request for the CA certificates the server trusts (DER each).
 */
public class CaListResponse extends ResultResponse {

    /** The CA certificates. */
    private byte[][] caCertificates;

    /** The answer to the request with code 56. */
    public static final int MESSAGE_CODE = 57;

    /**
     * @param resultCode 0 on success, else the cause of the failure
     */
    public CaListResponse(int resultCode, byte[][] caCertificates) {
        super(MESSAGE_CODE, 1, resultCode);
        this.caCertificates = caCertificates;
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The parent returns the index after its own fields, so the certificate list must be the
        // very next element.
        int index = super.parseParams(seq);
        AsnObject e;
        e = seq.getElement(index++);
        if (!(e instanceof Asn1Sequence)) {
            throw new ParseException("Parameter 'caCertificates' is not of type Asn1Sequence", 0);
        }
        this.caCertificates = octetsList((Asn1Sequence) e);
        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        // A null certificate array is written as an empty sequence, so a round trip yields a
        // zero-length array rather than null.
        seq.addElement(octetsList(this.caCertificates));
    }

    private static Asn1Sequence octetsList(byte[][] values) {
        Asn1Sequence seq = new Asn1Sequence(true);
        if (values != null) {
            for (byte[] v : values) {
                // Null entries become empty octet strings, so the reader sees a zero-length array
                // in that position.
                seq.addElement(new AsnOctetString(v == null ? new byte[0] : v));
            }
        }
        return seq;
    }

    private static byte[][] octetsList(Asn1Sequence seq) throws ParseException {
        byte[][] values = new byte[seq.size()][];
        for (int i = 0; i < values.length; i++) {
            try {
                // Any element that is not an octet string raises a ParseException naming its
                // position.
                values[i] = ((AsnOctetString) seq.getElement(i)).getOctets();
            } catch (IOException | ClassCastException ex) {
                throw new ParseException("Could not decode element " + i + " of a list of octet strings", 0);
            }
        }
        return values;
    }

    public byte[][] getCaCertificates() {
        return caCertificates;
    }

    public void setCaCertificates(byte[][] caCertificates) {
        this.caCertificates = caCertificates;
    }
}
