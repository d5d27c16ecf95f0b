/*
 * Carries an integer state and an optional detail text as the body under tag 16. The detail is
 * written under tag 1 only when it is non-null.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class GetSecSignIdAuthSessionStateResponse extends SecRouterMessage {

    private int state;
    private String detail;

    public GetSecSignIdAuthSessionStateResponse(int state, String detail) {
       this.state = state;
       this.detail = detail;
    }

    /**
     * The state is always element 0. Every element after it must be tagged, and each tag 1 sets
     * detail, so a later one overwrites an earlier one. Any other tag raises a ParseException.
     */
    public GetSecSignIdAuthSessionStateResponse(Asn1Sequence seq) throws ParseException {
        this.state = ((AsnInteger)seq.getElement(0)).getBigInteger().intValue();
        if (seq.size()>1) {
            for(int i=1;i<seq.size();++i) {
                Asn1TaggedObject on = (Asn1TaggedObject) seq.getElement(i);
                int optTag = on.getTagNo();
                switch (optTag) {
                case 1:
                    this.detail = on.getObject().toString();
                    break;
                default:
                    throw new ParseException("Illegal tag "+optTag+" in SRGetSecSignIdAuthSessionStateResponse.",0);
                }
            }
        }
    }

    @Override
    protected Asn1TaggedObject encodeBody() {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.addElement(new AsnInteger(BigInteger.valueOf(this.state)));
        if (null != detail) {
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(this.detail), 1, false));
        }
        // SecRouterMessage.parse maps tag 16 back to this class.
        return new Asn1TaggedObject(seq, 16, false);
    }

    public int getState() {
        return this.state;
    }

    @Override
    public String getTypeName() {
        return "SRGetSecSignIdAuthSessionStateResponse";
    }
}
