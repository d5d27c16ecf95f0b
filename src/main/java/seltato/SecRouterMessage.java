/*
 * Base for all router messages. Every encoding is an envelope sequence holding version 2, followed
 * by a tagged body that each subclass builds in encodeBody. parse reverses toBytes: it checks the
 * version, then picks a subclass by the body's tag number and hands it the inner sequence.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public abstract class SecRouterMessage {

    /**
     * The envelope must be a sequence whose first element is an integer and whose second is a
     * tagged sequence. Other shapes fail in the casts, and a version other than 2 raises a
     * ParseException.
     */
    public static SecRouterMessage parse(byte[] asnEncoding) throws ParseException {
        Asn1Sequence msgEnvelope = (Asn1Sequence) Asn1Parser.parse(asnEncoding);
        int version = ((AsnInteger)msgEnvelope.getElement(0)).getBigInteger().intValue();
        if (version != 2) {
            throw new ParseException("SecRouterMsgEnvelope.version must be 2, not " + version, 0);
        }

        Asn1TaggedObject msgBodyTo = (Asn1TaggedObject) msgEnvelope.getElement(1);
        int bodyTagNum = msgBodyTo.getTagNo();
        Asn1Sequence bodySeq = (Asn1Sequence) msgBodyTo.getObject();

        // The tag numbers here must match the ones each subclass passes in encodeBody; for
        // example, GetChallengeRequest writes 11 and is decoded under case 11. A tag changed in
        // only one place decodes as a different type or fails.
        switch(bodyTagNum) {

        case 10:
            return new ResultCodeResponse(bodySeq);

        case 11:
            return new GetChallengeRequest(bodySeq);

        case 12:
            return new GetChallengeResponse(bodySeq);

        case 13:
            return new CreateSecSignIdAuthSessionRequest(bodySeq);

        case 14:
            return new CreateSecSignIdAuthSessionResponse(bodySeq);

        case 15:
            return new GetSecSignIdAuthSessionStateRequest(bodySeq);
           
        case 16:
            return new GetSecSignIdAuthSessionStateResponse(bodySeq);
           
        case 17:
            return new CancelSecSignIdAuthRequest(bodySeq);
           
        case 18:
            return new CancelSecSignIdAuthResponse(bodySeq);
           
        case 19:
            return new AbortLoginRequest(bodySeq);
            
        case 20:
            return new VerifySignedChallengeRequest(bodySeq);
           
        case 21:
            return new VerifySignedChallengeResponse(bodySeq);

        default:
            throw new ParseException("SecRouterMsg type "+bodyTagNum+" is unknown.",0);
        }
    }

    /**
     * Each subclass returns its fields wrapped in its own tag number, which toBytes places after
     * the version.
     */
    protected abstract Asn1TaggedObject encodeBody();

    public byte[] toBytes() {
        Asn1Sequence msg = new Asn1Sequence(true);
        msg.addElement(new AsnInteger(BigInteger.valueOf(2)));
        msg.addElement(encodeBody());
        return msg.getEncoded();
    }

    /**
     * Returns the fixed protocol name of the concrete message type.
     */
    public abstract String getTypeName();
}
