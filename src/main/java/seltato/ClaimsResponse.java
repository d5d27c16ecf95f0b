/*
 * Reads and writes, after the parameters of BaseAuthSession, a device index as an ASN.1 integer
 * and then the claim names as a sequence of UTF-8 strings. Parsing and encoding use the same
 * order, so a message encoded here parses back into the same fields.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * The request of the app for an OpenID Connect authorization code (code 72): the device and the
 * claims the code shall give access to.
 */
public class ClaimsResponse extends BaseAuthSession {

    /** The device. */
    private long deviceIndex;
    /** The claims. */
    private String[] claimNames;

    public ClaimsResponse(int messageCode, int version) {
        super(messageCode, version);
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The base class returns the index of the first element after its own parameters; this
        // method returns the index after its two, for any further parameters.
        int index = super.parseParams(seq);
        AsnObject e;
        e = seq.getElement(index++);
        if (!(e instanceof AsnInteger)) {
            throw new ParseException("Parameter 'deviceIndex' is not of type AsnInteger", 0);
        }
        // longValue keeps only the low 64 bits of a larger integer.
        this.deviceIndex = ((AsnInteger) e).getBigInteger().longValue();
        e = seq.getElement(index++);
        if (!(e instanceof Asn1Sequence)) {
            throw new ParseException("Parameter 'claimNames' is not of type Asn1Sequence", 0);
        }
        this.claimNames = strings((Asn1Sequence) e);
        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        seq.addElement(new AsnInteger(BigInteger.valueOf(this.deviceIndex)));
        seq.addElement(strings(this.claimNames));
    }

    private static Asn1Sequence strings(String[] values) {
        Asn1Sequence seq = new Asn1Sequence(true);
        if (values != null) {
            for (String v : values) {
                // Null names are written as empty strings and a null array as an empty sequence,
                // so parsing them back gives "" and an empty array, not null.
                seq.addElement(new AsnUtf8String(v == null ? "" : v));
            }
        }
        return seq;
    }

    private static String[] strings(Asn1Sequence seq) {
        String[] values = new String[seq.size()];
        for (int i = 0; i < values.length; i++) {
            // The element types are not checked; each element's toString is taken as its text.
            values[i] = seq.getElement(i).toString();
        }
        return values;
    }

    public long getDeviceIndex() {
        return deviceIndex;
    }

    public void setDeviceIndex(long deviceIndex) {
        this.deviceIndex = deviceIndex;
    }
    public String[] getClaimNames() {
        return claimNames;
    }

    public void setClaimNames(String[] claimNames) {
        this.claimNames = claimNames;
    }
    /**
     * The claims, as a list.
     */
    public java.util.List<String> getClaims() {
        // Arrays.asList is a fixed-size view backed by claimNames; only the list returned for null
        // can grow.
        return claimNames == null ? new java.util.ArrayList<>() : java.util.Arrays.asList(claimNames);
    }
}
