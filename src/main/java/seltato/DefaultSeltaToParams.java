package seltato;

import java.text.ParseException;

/**
 * Protocol message without parameters of its own.
 *
 */
public class DefaultSeltaToParams extends VersionedMessage
{
    /**
     * Creates a new {@link DefaultSeltaToParams} object with message code 56 and message version 1.
     */
    public DefaultSeltaToParams()
    {
        // With no arguments, the message uses code 56 and version 1.
        this(56, 1);
    }

    /**
     * Generates a new protocol message with the specified message code and message version.
     *
     * @param messageCode
     *            Message code.
     * @param messageVersion
     *            Message version.
     */
    public DefaultSeltaToParams(int messageCode, int messageVersion)
    {
        super(messageCode, messageVersion);
    }

    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException
    {
        // current index in sequence
        int currentIndex = super.parseParams(seq);
        
        // This class adds no parameters, so the index returned is exactly the superclass's index.
        return currentIndex;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException
    {
        // Encodes only what VersionedMessage writes.
        super.encodeParams(seq);
    }
}
