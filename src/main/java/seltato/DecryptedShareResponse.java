package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The request (code 1002) of a portal starter's app that sends its decrypted share of the key that
 * starts the portal (Shamir secret sharing): the fingerprint of the starter's key and the share.
 */
public class DecryptedShareResponse extends ModulusFingerprintTag {

    /** The message code of the request. */
    public static final int MESSAGE_CODE = 1002;

    private byte[] decryptedShare;

    public DecryptedShareResponse() {
        super();
        // The code is set here so that every instance is encoded and dispatched as a request of
        // code 1002.
        setMessageCode(MESSAGE_CODE);
    }

    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The fingerprint fields of the superclass come first; index then points at the element
        // after them.
        int index = super.parseParams(seq);
        AsnObject e = seq.getElement(index++);
        if (!(e instanceof AsnOctetString)) {
            throw new ParseException("Parameter 'decryptedShare' is not of type ASNOctetString", 0);
        }
        try {
            this.decryptedShare = ((AsnOctetString) e).getOctets();
        } catch (IOException ex) {
            throw new ParseException("Could not decode the parameter 'decryptedShare': " + ex.getMessage(), 0);
        }
        // Returns the index after the share, so a subclass can go on parsing from there.
        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        // A share never set is written as an empty octet string so the sequence keeps its shape;
        // parsing it back gives an empty share, not null.
        seq.addElement(new AsnOctetString(this.decryptedShare == null ? new byte[0] : this.decryptedShare));
    }

    public byte[] getDecryptedShare() {
        return decryptedShare;
    }
}
