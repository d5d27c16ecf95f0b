package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * The server's answer to an app request: a result code (0: success), optionally a message for
 * the user, the type of that message and an e-mail address (or phone number) the user has to
 * confirm. Answers that carry more data extend this class.
 */
public class ResultResponse extends VersionedMessage {

    /** The message code of a plain result response. */
    public static final int MESSAGE_CODE = 0;

    private static final int TAG_SERVER_MESSAGE = 10003;
    private static final int TAG_SERVER_MESSAGE_TYPE = 10004;
    private static final int TAG_EMAIL_ADDRESS = 10005;

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, String> RESULT_CODE_NAMES = new HashMap<>();
    static {
        RESULT_CODE_NAMES.put(-1, "general error");
        RESULT_CODE_NAMES.put(0, "ok");
        RESULT_CODE_NAMES.put(1, "request could not be decoded");
        RESULT_CODE_NAMES.put(3, "unsupported app version or app update required");
        RESULT_CODE_NAMES.put(5, "SecSign ID already exists");
        RESULT_CODE_NAMES.put(12, "response could not be sent");
        RESULT_CODE_NAMES.put(20, "SecSign ID could not be created");
        RESULT_CODE_NAMES.put(21, "unknown SecSign ID");
        RESULT_CODE_NAMES.put(22, "authentication session could not be created");
        RESULT_CODE_NAMES.put(30, "authentication session not found");
        RESULT_CODE_NAMES.put(31, "authentication session already answered");
        RESULT_CODE_NAMES.put(32, "authentication session expired");
        RESULT_CODE_NAMES.put(33, "authentication session canceled");
        RESULT_CODE_NAMES.put(34, "authentication failed");
        RESULT_CODE_NAMES.put(36, "authentication session in an unexpected state");
        RESULT_CODE_NAMES.put(108, "e-mail address has to be confirmed");
        RESULT_CODE_NAMES.put(110, "mobile phone number has to be confirmed");
        RESULT_CODE_NAMES.put(300, "external password is wrong");
        RESULT_CODE_NAMES.put(301, "external password required");
        RESULT_CODE_NAMES.put(304, "user is not member of a required group");
    }

    private int resultCode;
    private String serverMessage;
    private int serverMessageType;
    private String emailAddress;

    /**
     * A plain result response with the given result code.
     */
    public ResultResponse(int resultCode) {
        // A plain result response is always version 1 of message code 0.
        this(MESSAGE_CODE, 1, resultCode);
    }

    /**
     * A response of the given message code and version with result code 0, for example to be
     * filled by parsing.
     */
    public ResultResponse(int messageCode, int version) {
        // The result code stays 0 until parseParams or setResultCode replaces it.
        this(messageCode, version, 0);
    }

    public ResultResponse(int messageCode, int version, int resultCode) {
        super(messageCode, version);
        this.resultCode = resultCode;
    }

    /**
     * A readable name of a result code, for the log.
     */
    public static String describeResultCode(int resultCode) {
        String name = RESULT_CODE_NAMES.get(resultCode);
        // Codes without a name still log readably, for example 7 gives "result code 7".
        return name != null ? name : "result code " + resultCode;
    }

    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        int index = super.parseParams(seq);
        // The result code is the first parameter after those of VersionedMessage. The returned
        // index lets a subclass read its own parameters after it.
        AsnObject obj = seq.getElement(index++);
        if (obj instanceof AsnInteger) {
            this.resultCode = ((AsnInteger) obj).getBigInteger().intValue();
        } else {
            throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
        }
        return index;
    }

    @Override
    public void parseTagged(Asn1TaggedObject taggedObject) throws ParseException {
        switch (taggedObject.getTagNumber()) {
            case TAG_SERVER_MESSAGE:
                // 12 is the ASN.1 universal tag of UTF8String, which encodeOptional writes for
                // this tag. An absent value leaves the field null.
                AsnObject msg = taggedObject.getObject(12);
                this.serverMessage = msg == null ? null : msg.toString();
                break;
            case TAG_SERVER_MESSAGE_TYPE:
                // 2 is the ASN.1 universal tag of INTEGER.
                this.serverMessageType = ((AsnInteger) taggedObject.getObject(2)).getBigInteger().intValue();
                break;
            case TAG_EMAIL_ADDRESS:
                AsnObject mail = taggedObject.getObject(12);
                this.emailAddress = mail == null ? null : mail.toString();
                break;
            default:
                // Tags this class does not know go to the superclass, so subclasses and
                // VersionedMessage keep their own tags.
                super.parseTagged(taggedObject);
        }
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        // Written in the same order parseParams reads: superclass parameters first, then the
        // result code.
        seq.addElement(new AsnInteger(BigInteger.valueOf(this.resultCode)));
    }

    @Override
    public void encodeOptional(Asn1Sequence seq) {
        super.encodeOptional(seq);
        // The message type is written only together with a message. A type set without a message
        // is not sent.
        if (serverMessage != null) {
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(serverMessage), TAG_SERVER_MESSAGE, true));
            seq.addElement(new Asn1TaggedObject(new AsnInteger(BigInteger.valueOf(serverMessageType)), TAG_SERVER_MESSAGE_TYPE, true));
        }
        if (emailAddress != null) {
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(emailAddress), TAG_EMAIL_ADDRESS, true));
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    /**
     * A message the app shows to the user (null: none).
     */
    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
    }

    public int getServerMessageType() {
        return serverMessageType;
    }

    /**
     * The kind of the message for the user (for example 1: an app update is available).
     */
    public void setServerMessageType(int serverMessageType) {
        this.serverMessageType = serverMessageType;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * The e-mail address (or phone number) the user has to confirm; the same as
     * {@link #setResultMessage(String)}.
     */
    public void setEmailAddress(String emailAddress) {
        // This delegates to setResultMessage, which subclasses may override. In such a subclass
        // the address does not reach emailAddress, and getEmailAddress returns null.
        setResultMessage(emailAddress);
    }

    /**
     * Sets the address the result refers to. Answers that carry the address in a parameter of
     * their own override this.
     */
    public void setResultMessage(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
