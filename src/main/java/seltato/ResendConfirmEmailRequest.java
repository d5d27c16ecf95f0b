package seltato;

import java.text.ParseException;

/**
 * The request of the app to send the mail that confirms the e-mail address of its SecSign ID
 * again (code 65).
 */
public class ResendConfirmEmailRequest extends BaseAuthSession {



    public ResendConfirmEmailRequest(int messageCode, int version) {
        super(messageCode, version);
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The request has no parameters of its own; parsing and encoding are those of
        // BaseAuthSession.
        int index = super.parseParams(seq);

        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);

    }

}
