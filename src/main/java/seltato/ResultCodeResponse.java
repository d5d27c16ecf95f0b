/*
 * A generic reply carrying an integer result code and a message text, encoded as the body under
 * tag 10.
 */
package seltato;

import java.math.BigInteger;

public class ResultCodeResponse extends SecRouterMessage {

    private int resultCode;
    private String message;

    public ResultCodeResponse(int rcode, String msg) {
        this.resultCode = rcode;
        this.message = msg;
    }

    /**
     * Reads the code and then the message by position, in the same order encodeBody writes them.
     * The message is taken from the element's string form.
     */
    public ResultCodeResponse(Asn1Sequence body) {
        this.resultCode = ((AsnInteger) body.getElement(0)).getBigInteger().intValue();
        this.message = body.getElement(1).toString();
    }

    @Override
    protected Asn1TaggedObject encodeBody() {
        Asn1Sequence body = new Asn1Sequence(true);
        body.addElement(new AsnInteger(BigInteger.valueOf(this.resultCode)));
        body.addElement(new AsnUtf8String(this.message));
        // SecRouterMessage.parse maps tag 10 back to this class.
        return new Asn1TaggedObject(body, 10, false);
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String getTypeName() {
        return "SRResultCodeResponse";
    }
}
