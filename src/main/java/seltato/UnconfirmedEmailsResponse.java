package seltato;

import java.text.ParseException;

/**
 * The answer to the question for the e-mail addresses of a SecSign ID that still have to be
 * confirmed: their hashes and until when each can be confirmed.
 */
public class UnconfirmedEmailsResponse extends ResultResponse {

    /** The hashes of the unconfirmed addresses. */
    private String[] emailHashes;
    /** Until when each can be confirmed. */
    private String[] emailValidity;

    /** The answer to the request with code 63. */
    public static final int MESSAGE_CODE = 64;

    /**
     * @param resultCode 0 on success, else the cause of the failure
     */
    public UnconfirmedEmailsResponse(int resultCode, String[] emailHashes, String[] emailValidity) {
        super(MESSAGE_CODE, 1, resultCode);
        this.emailHashes = emailHashes;
        this.emailValidity = emailValidity;
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The base class reads its own parameters first and returns the index of the first element
        // left for this class.
        int index = super.parseParams(seq);
        AsnObject e;
        // emailHashes comes before emailValidity here and in encodeParams; the two methods must
        // keep the same order.
        e = seq.getElement(index++);
        if (!(e instanceof Asn1Sequence)) {
            throw new ParseException("Parameter 'emailHashes' is not of type Asn1Sequence", 0);
        }
        this.emailHashes = strings((Asn1Sequence) e);
        e = seq.getElement(index++);
        if (!(e instanceof Asn1Sequence)) {
            throw new ParseException("Parameter 'emailValidity' is not of type Asn1Sequence", 0);
        }
        this.emailValidity = strings((Asn1Sequence) e);
        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        seq.addElement(strings(this.emailHashes));
        seq.addElement(strings(this.emailValidity));
    }

    /**
     * A null array is written as an empty sequence and a null entry as "", so after parsing these
     * come back as an empty array and "" rather than null.
     */
    private static Asn1Sequence strings(String[] values) {
        Asn1Sequence seq = new Asn1Sequence(true);
        if (values != null) {
            for (String v : values) {
                seq.addElement(new AsnUtf8String(v == null ? "" : v));
            }
        }
        return seq;
    }

    private static String[] strings(Asn1Sequence seq) {
        String[] values = new String[seq.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = seq.getElement(i).toString();
        }
        return values;
    }

    public String[] getEmailHashes() {
        return emailHashes;
    }

    public void setEmailHashes(String[] emailHashes) {
        this.emailHashes = emailHashes;
    }
    public String[] getEmailValidity() {
        return emailValidity;
    }

    public void setEmailValidity(String[] emailValidity) {
        this.emailValidity = emailValidity;
    }
}
