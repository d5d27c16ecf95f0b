/*
 * Carries the reply that reports a new authentication session and converts it to and from an ASN.1
 * sequence. The base class handles the leading result fields. This class then handles three fields
 * in a fixed order: the session id as a UTF-8 string, the expiry as a time and the pass icons as
 * an octet string. parseParams and encodeParams must keep the same order, or the other side reads
 * the elements at the wrong positions.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * The answer to the request for an authentication session: its id, its expiry and the
 * access pass icons.
 */
public class AuthSessionResponse extends ResultResponse {

    /** The id of the new session. */
    private String authSessionId;
    /** When the session expires. */
    private Date expirationDate;
    /** The access pass icons. */
    private byte[] passIcons;

    /** The answer to the request with code 5000. */
    public static final int MESSAGE_CODE = 5001;

    /**
     * @param resultCode 0 on success, else the cause of the failure
     */
    public AuthSessionResponse(int resultCode) {
        // The message code and the caller's result code go to the base class, which handles the
        // fields that come before the ones of this class.
        super(MESSAGE_CODE, 1, resultCode);
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The base class returns the position of the first element after its own fields, so
        // reading continues from there and each index++ steps past one element.
        int index = super.parseParams(seq);
        AsnObject e;
        e = seq.getElement(index++);
        // A wrong element type at any position aborts the parse, but fields assigned before that
        // point keep their new values.
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'authSessionId' is not of type AsnUtf8String", 0);
        }
        this.authSessionId = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof Asn1Time)) {
            throw new ParseException("Parameter 'expirationDate' is not of type Asn1Time", 0);
        }
        this.expirationDate = ((Asn1Time) e).getDate();
        e = seq.getElement(index++);
        if (!(e instanceof AsnOctetString)) {
            throw new ParseException("Parameter 'passIcons' is not of type AsnOctetString", 0);
        }
        // octets() turns the decoder's IOException into a ParseException, so a caller only has to
        // handle ParseException.
        this.passIcons = octets(e, "passIcons");
        // The returned index points past passIcons, so code that continues the parse starts at the
        // next element.
        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        // Null fields are written as placeholders (an empty string, the epoch time Date(0), an
        // empty byte array), so the sequence always holds all three elements and a parser finds
        // each one at its expected position.
        seq.addElement(new AsnUtf8String(this.authSessionId == null ? "" : this.authSessionId));
        seq.addElement(new Asn1Time(this.expirationDate == null ? new Date(0L) : this.expirationDate, true));
        seq.addElement(new AsnOctetString(this.passIcons == null ? new byte[0] : this.passIcons));
    }

    private static byte[] octets(AsnObject e, String name) throws ParseException {
        try {
            return ((AsnOctetString) e).getOctets();
        } catch (IOException ex) {
            throw new ParseException("Could not decode the parameter '" + name + "': " + ex.getMessage(), 0);
        }
    }

    public String getAuthSessionId() {
        return authSessionId;
    }

    public void setAuthSessionId(String authSessionId) {
        this.authSessionId = authSessionId;
    }
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }
    public byte[] getPassIcons() {
        return passIcons;
    }

    public void setPassIcons(byte[] passIcons) {
        this.passIcons = passIcons;
    }
}
