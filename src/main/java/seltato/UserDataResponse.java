package seltato;

import java.text.ParseException;

/**
 * The answer to the request for the personal data of a SecSign ID.
 */
public class UserDataResponse extends ResultResponse {

    /** The personal data. */
    private UserData userData;

    /** The answer to the request with code 19. */
    public static final int MESSAGE_CODE = 20;

    /**
     * @param resultCode 0 on success, else the cause of the failure
     */
    public UserDataResponse(int resultCode) {
        super(MESSAGE_CODE, 1, resultCode);
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // userData follows the parameters read by the superclass. The returned index lets a
        // subclass continue after it.
        int index = super.parseParams(seq);
        AsnObject e;
        e = seq.getElement(index++);
        if (!(e instanceof Asn1Sequence)) {
            throw new ParseException("Parameter 'userData' is not of type Asn1Sequence", 0);
        }
        this.userData = new UserData((Asn1Sequence) e);
        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        // Without user data, an empty entry with field count 0 is written, so the element
        // parseParams requires is always present.
        seq.addElement(this.userData == null ? new UserData(0, null, null, null, null).toAsn() : this.userData.toAsn());
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }
}
