/*
 * Holds a result code and raw image bytes for the reply under tag 14. They are encoded as an
 * integer followed by an octet string and decoded by position in the same order.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class CreateSecSignIdAuthSessionResponse extends SecRouterMessage {
    private int resultCode;
    private byte[] passIconData;

    /**
     * The tokenImageData argument is stored as passIconData, and the same array reference is kept.
     */
    public CreateSecSignIdAuthSessionResponse(int resultCode, byte[] tokenImageData) {
        this.resultCode = resultCode;
        this.passIconData = tokenImageData;
    }

    public CreateSecSignIdAuthSessionResponse(Asn1Sequence seq) throws ParseException {
        resultCode = ((AsnInteger) seq.getElement(0)).getBigInteger().intValue();
        // A failure to read the octets is rethrown as a ParseException at offset 0, so callers of
        // parse deal with a single checked exception type.
        try {
            passIconData = ((AsnOctetString)seq.getElement(1)).getOctets();
        }
        catch (IOException e) {
            throw new ParseException("Parsing of the passIconData in EpaTerminalAuthResponse failed: "+e.getMessage(), 0);
        }
    }

    @Override
    protected Asn1TaggedObject encodeBody() {
        Asn1Sequence body = new Asn1Sequence(true);
        body.addElement(new AsnInteger(BigInteger.valueOf(resultCode)));
        body.addElement(new AsnOctetString(passIconData));
        // SecRouterMessage.parse maps tag 14 back to this class.
        return new Asn1TaggedObject(body, 14, false);
    }

    public int getResultCode() {
        return resultCode;
    }

    public byte[] getPassIconData() {
        return passIconData;
    }

    @Override
    public String getTypeName() {
        return "SRCreateSecSignIdAuthSessionResponse";
    }
}
