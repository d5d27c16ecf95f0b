package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * The answer to a decrypted share that a portal starter sent (Shamir secret sharing): the
 * result and how many more starters still have to send theirs (-1 when the share was rejected).
 */
public class PoolResultResponse extends ResultResponse {

    /** The number of shares still missing; 0: the portal has started. */
    private int openShares;

    /** The answer to the request with code 1002. */
    public static final int MESSAGE_CODE = 1003;

    /**
     * @param resultCode 0 on success, else the cause of the failure
     */
    public PoolResultResponse(int resultCode, int openShares) {
        super(MESSAGE_CODE, 1, resultCode);
        this.openShares = openShares;
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // openShares comes right after the fields that ResultResponse reads; the returned index
        // points past it.
        int index = super.parseParams(seq);
        AsnObject e;
        e = seq.getElement(index++);
        if (!(e instanceof AsnInteger)) {
            throw new ParseException("Parameter 'openShares' is not of type AsnInteger", 0);
        }
        // intValue keeps only the low 32 bits; the rejection value -1 comes through unchanged.
        this.openShares = ((AsnInteger) e).getBigInteger().intValue();
        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        // Written after the superclass fields, in the order that parseParams reads them.
        seq.addElement(new AsnInteger(BigInteger.valueOf(this.openShares)));
    }

    public int getOpenShares() {
        return openShares;
    }

    public void setOpenShares(int openShares) {
        this.openShares = openShares;
    }
}
