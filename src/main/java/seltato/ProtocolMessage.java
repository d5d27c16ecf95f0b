package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * A message of the protocol between the mobile app and the server. On the wire a message is
 * SEQUENCE { header SEQUENCE { ENUMERATED messageCode, INTEGER version }, body SEQUENCE }. The body
 * holds the positional parameters of the message, each subclass appending its own after those of
 * its parent (parseParams / encodeParams), followed by optional parameters, each under a context
 * tag of its own (parseTagged / encodeOptional).
 */
public abstract class ProtocolMessage {

    private int messageCode;
    private int version;

    protected ProtocolMessage() {
        // Code 0 and version 1 until a subclass or a setter sets them.
        this(0, 1);
    }

    protected ProtocolMessage(int messageCode, int version) {
        this.messageCode = messageCode;
        this.version = version;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Reads the positional parameters of this class from the body, starting at the first element.
     *
     * @return the index of the first element not read
     */
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // Has no parameters of its own. An overriding subclass first calls super and continues
        // from the index it returns.
        return 0;
    }

    /**
     * Reads one optional parameter. Tags that no class of the message knows are skipped, so that
     * newer apps can send parameters that this server does not know yet.
     */
    public void parseTagged(Asn1TaggedObject taggedObject) throws ParseException {
        // A subclass handles its own tags and passes the others to super, so an unknown tag ends
        // here and is only logged.
        Logger.logVerbose("Ignoring the unknown optional parameter with tag " + taggedObject.getTagNumber()
                + " in the message with code " + messageCode + ".");
    }

    /**
     * Appends the positional parameters of this class to the body.
     */
    public void encodeParams(Asn1Sequence seq) throws ParseException {
    }

    /**
     * Appends the optional parameters that are set to the body.
     */
    public void encodeOptional(Asn1Sequence seq) {
    }

    /**
     * Reads the whole body: the positional parameters, then every tagged optional parameter that
     * follows them. Any other element after the positional ones is an error.
     */
    public void parseAll(Asn1Sequence body) throws ParseException {
        int index = parseParams(body);
        // Everything after the positional parameters must be tagged. Their order among themselves
        // is free.
        for (int i = index; i < body.size(); i++) {
            AsnObject obj = body.getElement(i);
            if (obj instanceof Asn1TaggedObject) {
                parseTagged((Asn1TaggedObject) obj);
            } else {
                // The error offset 0 does not point into the encoded bytes.
                throw new ParseException("Unexpected untagged parameter at position " + i
                        + " of the message with code " + messageCode, 0);
            }
        }
    }

    /**
     * The message as it goes on the wire: header and body.
     */
    public Asn1Sequence toAsn() throws ParseException {
        Asn1Sequence header = new Asn1Sequence(true);
        header.addElement(new AsnEnumerated(Integer.valueOf(messageCode)));
        header.addElement(new AsnInteger(BigInteger.valueOf(version)));

        Asn1Sequence body = new Asn1Sequence(true);
        // Positional parameters come before the optional ones, the order parseAll reads them in.
        encodeParams(body);
        encodeOptional(body);

        Asn1Sequence message = new Asn1Sequence(true);
        message.addElement(header);
        message.addElement(body);
        return message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(code " + messageCode + ", version " + version + ")";
    }
}
