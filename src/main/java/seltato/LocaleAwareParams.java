package seltato;

import java.text.ParseException;

/**
 * Provides the locale language code property for authentication requests.
 * 
 *
 */
public class LocaleAwareParams extends BaseAuthSession {

    /** The user's locale language code. */
    protected String localeLanguageCode;

    /**
     * Constructor
     * 
     * @param messageCode
     *     Message code.
     * @param version
     *     Message version.
     */
    public LocaleAwareParams(int messageCode, int version) {
        super(messageCode, version);
    }

    /**
     * Override the superclass method in order to handle any additional parameters of the subclass.
     * 
     * @param seq
     *     The sequence to parse.
     * @return The next index in the sequence to parse.
     * @throws ParseException
     *     If an error occurred during the ASN.1 decoding.
     */
    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The superclass reads its own parameters first and returns the index at which the locale
        // code starts, so encodeParams must append the code after the superclass elements.
        int currentIndex = super.parseParams(seq);

        // Parse the locale language code
        AsnObject asn = seq.getElement(currentIndex++);
        // The locale code is mandatory; an element of any other type fails parsing.
        if (asn instanceof AsnUtf8String) {
            this.localeLanguageCode = asn.toString();
        } else {
            throw new ParseException("Parameter 'localeLanguageCode' is not of type ASNUTF8String", 0);
        }

        return currentIndex;
    }

    /**
     * Override the superclass method in order to handle any additional parameters of the subclass.
     * 
     * @param seq
     *     The sequence onto which to encode.
     * @throws ParseException
     *     If an error occurred during encoding.
     */
    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);

        // Encode the locale language code
        AsnUtf8String asnDataIdentifier = new AsnUtf8String(this.localeLanguageCode);
        // Appended last, at the position where parseParams reads it back.
        seq.addElement(asnDataIdentifier);
    }
}
