package seltato;

import java.text.ParseException;

/**
 * Response to a Restoration Code request. Contains the requested restore code.
 */
public class RestorationCodeParams extends ResultResponse
{
    private String restorationCode;

    /**
     * Generates a new protocol message with the specified message code.
     *
     * @param messageCode message code
     * @param restorationCode the restoration code to send.
     */
    public RestorationCodeParams(int messageCode, String restorationCode)
    {
        super(messageCode);

        // The messageCode argument is passed on but then overwritten, so every instance uses
        // message code 43.
        setMessageCode(43);
        
        // parseParams replaces this value with the code that was received.
        this.restorationCode = restorationCode;
    }

    /**
     * Parses the parameters of a restoration code message. One parameter is expected which holds the restoration
     * code in string form. Throws a parse exception if the parameter is not in string form.
     * @param seq parameter sequence
     * @return the next index in the sequence.
     * @throws ParseException
     *             If an error occurred during the ASN.1 decoding.
     */
    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException
    {
        int currentIndex = super.parseParams(seq);
        
        // Parse the restoration code
        AsnObject asn = seq.getElement(currentIndex++);
        // The restoration code is mandatory and must be the first element after the superclass
        // parameters.
        if (asn instanceof AsnUtf8String)
        {
            this.restorationCode = asn.toString();
        }
        else
        {
            // There is no restoration code.
            throw new ParseException("Parameter 'restorationCode' is not of type ASNUTF8String", 0);
        }
        
        // Returns the superclass index plus 1.
        return currentIndex;
    }

    /**
     * Encodes the restore code into a sequence such that it can be sent.
     * @param seq sequence used for encoding
     * @throws ParseException
     *             If an error occurred during encoding.
     */
    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException
    {
        super.encodeParams(seq);
        
        // Appended directly after the superclass parameters, at the position where parseParams
        // reads it.
        seq.addElement(new AsnUtf8String(this.restorationCode));
    }

}
