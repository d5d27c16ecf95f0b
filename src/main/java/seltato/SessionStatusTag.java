package seltato;

import java.text.ParseException;

/**
 * The answer to the question for a pending authentication session when it could not be
 * answered: the status code of the failure.
 */
public class SessionStatusTag extends ResultResponse {



    /** The answer to the request with code 61. */
    public static final int MESSAGE_CODE = 62;

    public SessionStatusTag() {
        super(MESSAGE_CODE, 1, 0);
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // This message adds no fields of its own, so parsing and encoding are those of
        // ResultResponse alone.
        int index = super.parseParams(seq);

        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);

    }

    /**
     * The status code of the failure; the result code of the answer.
     */
    public void setStatusCode(int statusCode) {
        // There is no field of its own here; the status is kept only as the result code.
        setResultCode(statusCode);
    }
}
