package seltato;

import java.text.ParseException;

/**
 * The request of the app for a new restoration code of its SecSign ID (code 42).
 */
public class SimpleResponse2 extends BaseAuthSession {



    public SimpleResponse2(int messageCode, int version) {
        super(messageCode, version);
    }


    /**
     * Adds no parameters of its own, so parsing and encoding are exactly those of BaseAuthSession.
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
