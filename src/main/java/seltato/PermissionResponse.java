package seltato;

import java.text.ParseException;

/**
 * The answer to the app's request for the permission to sign a document (message 54): the result
 * code and whether the permission is granted.
 */
public class PermissionResponse extends ResultResponse {

    /** The answer to the request with code 54. */
    public static final int MESSAGE_CODE = 55;

    private boolean permitted;

    /**
     * @param resultCode 0 on success, else the cause of the failure
     * @param permitted whether the SecSign ID may sign
     */
    public PermissionResponse(int resultCode, boolean permitted) {
        super(MESSAGE_CODE, 1, resultCode);
        this.permitted = permitted;
    }

    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The base class reads its own parameters first and returns the index of the next element;
        // the flag comes right after them.
        int index = super.parseParams(seq);
        // After index++ the returned index points past the flag, where a subclass would continue.
        AsnObject e = seq.getElement(index++);
        // Any other element type at this position makes the whole message unreadable, not just
        // false.
        if (!(e instanceof AsnBoolean)) {
            throw new ParseException("Parameter 'permitted' is not of type ASNBoolean", 0);
        }
        this.permitted = ((AsnBoolean) e).getValue();
        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        // Appended after the base parameters, in the order parseParams reads them back.
        seq.addElement(new AsnBoolean(permitted));
    }

    public boolean isPermitted() {
        return permitted;
    }
}
