package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * A challenge message with an optional challenge-response-session-ID.
 *
 */
public class ChallengeParams extends VersionedMessage
{
    private byte[] challengeResponseSessionId;
    private byte[] challenge;

    /**
     * Generates a new protocol message with the specified message code and message version.
     *
     * @param messageCode
     *            Message code.
     * @param messageVersion
     *            Message version.
     */
    public ChallengeParams(int messageCode, int messageVersion)
    {
        super(messageCode, messageVersion);
    }
    
    /**
     * Generates a new challenge message with message code 1 and message version 1.
     *
     * @param challengeResponseSessionId
     *            The challenge-response-session-ID.
     * @param challenge
     *            The challenge.
     */
    public ChallengeParams(byte[] challengeResponseSessionId, byte[] challenge)
    {
        // This constructor always uses message code 1 and version 1.
        this(1, 1);
        
        this.challengeResponseSessionId = challengeResponseSessionId;
        this.challenge = challenge;
    }

    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException
    {
        // current index in sequence
        int currentIndex = super.parseParams(seq);
        
        // Parse the challenge
        AsnObject asn = seq.getElement(currentIndex++);
        // The challenge is mandatory and positional; the session ID arrives only as tag 119.
        if (asn instanceof AsnOctetString)
        {
            try {
                this.challenge = ((AsnOctetString)asn).getOctets();
            } catch (IOException e) {
                throw new ParseException("Could not encode the challenge: " + e.getMessage(), 0);
            }
        }
        else
        {
            throw new ParseException("Parameter 'challenge' is not of type ASNOctetString", 0);
        }

        return currentIndex;
    }
    
    @Override
    public void parseTagged(Asn1TaggedObject taggedDataObject) throws ParseException
    {
        boolean tagFound = true;
        switch (taggedDataObject.getTagNo())
        {
            case 119:
                // The cast throws ClassCastException if tag 119 does not hold an OctetString; only
                // an IOException is turned into a ParseException.
                AsnOctetString asnCrsId = (AsnOctetString)taggedDataObject.getObject(4);
                try
                {
                    this.challengeResponseSessionId = asnCrsId.getOctets();
                }
                catch (IOException e)
                {
                    // The cause is logged here because the ParseException thrown next does not
                    // carry it.
                    Logger.logException(e);
                    throw new ParseException("Could not decode the challenge-response-session-ID.", 0);
                }
                break;
            default:
                tagFound = false;
        }
        if (!tagFound)
        {
            // Every tag except 119 is left to the superclass.
            super.parseTagged(taggedDataObject);
        }
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException
    {
        super.encodeParams(seq);
        // The challenge is written positionally, where parseParams expects it.
        seq.addElement(new AsnOctetString(this.challenge));
    }
    
    /**
     * Adds the challenge-response-session-ID, if set, to the optional parameters.
     */
    @Override
    public void encodeOptional(Asn1Sequence seq)
    {
        super.encodeOptional(seq);
        // Left out when null, so a parsed message without tag 119 leaves the field null.
        if (challengeResponseSessionId != null)
        {
            seq.addElement(new Asn1TaggedObject(new AsnOctetString(challengeResponseSessionId), 119, true));
        }
    }
}
