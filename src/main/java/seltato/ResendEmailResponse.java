package seltato;

import java.text.ParseException;

/**
 * The answer to the request to send the mail that confirms the e-mail address again.
 */
public class ResendEmailResponse extends ResultResponse {



    /** The answer to the request with code 65. */
    public static final int MESSAGE_CODE = 66;

    /**
     * @param resultCode 0 on success, else the cause of the failure
     */
    public ResendEmailResponse(int resultCode) {
        // Version 1. The response has no fields beyond the result code and those of
        // ResultResponse, so parse and encode only call up.
        super(MESSAGE_CODE, 1, resultCode);
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        int index = super.parseParams(seq);

        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);

    }

}
