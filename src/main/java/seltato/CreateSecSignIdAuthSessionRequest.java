/*
 * Carries an auth id, a user name, a ticket and a timeout as the body of a router message under
 * tag 13. encodeBody writes them as three UTF-8 strings followed by an integer. The sequence
 * constructor reads them back by the same positions, so the two methods must change together.
 */
package seltato;

import java.math.BigInteger;

public class CreateSecSignIdAuthSessionRequest extends SecRouterMessage {

    private String authId;
    private String userName;
    private String ticket;
    private int timeoutSeconds;

    public CreateSecSignIdAuthSessionRequest(String authId, String userName,
                                             String ticket, int timeoutSeconds) {
        this.authId = authId;
        this.userName = userName;
        this.ticket = ticket;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Elements 0 to 2 are taken by their string form and element 3 is cast to an integer, so the
     * order must match encodeBody exactly.
     */
    public CreateSecSignIdAuthSessionRequest(Asn1Sequence seq) {
        this.authId = seq.getElement(0).toString();
        this.userName = seq.getElement(1).toString();
        this.ticket = seq.getElement(2).toString();
        // BigInteger.intValue keeps only the low 32 bits, so an encoded value above
        // Integer.MAX_VALUE wraps to a different number.
        this.timeoutSeconds = ((AsnInteger) seq.getElement(3)).getBigInteger().intValue();
    }

    @Override
    protected Asn1TaggedObject encodeBody() {
        Asn1Sequence body = new Asn1Sequence(true);
        body.addElement(new AsnUtf8String(authId));
        body.addElement(new AsnUtf8String(userName));
        body.addElement(new AsnUtf8String(ticket));
        body.addElement(new AsnInteger(BigInteger.valueOf(timeoutSeconds)));
        // SecRouterMessage.parse maps tag 13 back to this class.
        return new Asn1TaggedObject(body, 13, false);
    }

    public String getAuthId() {
        return authId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTicket() {
        return ticket;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    @Override
    public String getTypeName() {
        return "SRCreateSecSignIdAuthSessionRequest";
    }
}
