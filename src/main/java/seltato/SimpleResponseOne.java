package seltato;

import java.text.ParseException;

/**
 * The answer to the request to cancel an authentication session.
 */
public class SimpleResponseOne extends ResultResponse {



    /** The answer to the request with code 5006. */
    public static final int MESSAGE_CODE = 5007;

    /**
     * @param resultCode 0 on success, else the cause of the failure
     */
    public SimpleResponseOne(int resultCode) {
        // The version is always 1; only the result code differs between instances.
        super(MESSAGE_CODE, 1, resultCode);
    }


    /**
     * There are no fields beyond the result code, so parsing and encoding are left to
     * ResultResponse.
     */
    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        return super.parseParams(seq);
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);

    }

}
