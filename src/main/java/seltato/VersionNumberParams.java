package seltato;

import java.text.ParseException;

/**
 * Adds one mandatory UTF8String after the VersionedMessage parameters.
 */
public class VersionNumberParams extends VersionedMessage
{
    private String versionNumber;

    /**
     * Generates a new protocol message with the specified message code and message version.
     *
     * @param messageCode
     *            Message code.
     * @param messageVersion
     *            Message version.
     */
    public VersionNumberParams(int messageCode, int messageVersion)
    {
        super(messageCode, messageVersion);
    }

    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException
    {
        // current index in sequence
        int currentIndex = super.parseParams(seq);

        AsnObject asn = seq.getElement(currentIndex++);
        // Any element type other than AsnUtf8String fails parsing.
        if (asn instanceof AsnUtf8String) {
            this.versionNumber = asn.toString();
        } else {
            // There is no version number.
            throw new ParseException("Parameter 'versionNumber' is not of type ASNUTF8String", 0);
        }
        return currentIndex;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);

        // Written last, matching the read order in parseParams.
        seq.addElement(new AsnUtf8String(this.versionNumber));
    }
}
