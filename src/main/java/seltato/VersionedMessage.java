package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * A protocol message of the SecSign ID app. Its first positional parameter is the protocol
 * version of the app (major version in the high 16 bits: 65536 is version 1.0). Optionally the
 * app tells its language, its OS type, the OS version (as four bytes, like an IPv4 address) and
 * its build number, so that the server can ask users of outdated apps or systems to update.
 */
public abstract class VersionedMessage extends ProtocolMessage {

    /** The protocol version this server writes: 1.0. */
    public static final int PROTOCOL_VERSION = 0x00010000;

    private static final int TAG_LANGUAGE = 101;
    private static final int TAG_OS_TYPE = 102;
    private static final int TAG_OS_VERSION = 103;
    private static final int TAG_APP_BUILD = 104;

    private int versionNumber = PROTOCOL_VERSION;
    private String language;
    private long osType;
    private long osVersionType;
    private long appBuildNumber;

    protected VersionedMessage() {
        super();
    }

    protected VersionedMessage(int messageCode, int version) {
        super(messageCode, version);
    }

    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        int index = super.parseParams(seq);
        AsnObject obj = seq.getElement(index++);
        if (obj instanceof AsnInteger) {
            this.versionNumber = ((AsnInteger) obj).getBigInteger().intValue();
        } else {
            throw new ParseException("Parameter 'versionNumber' is not of type ASNInteger", 0);
        }
        return index;
    }

    @Override
    public void parseTagged(Asn1TaggedObject taggedObject) throws ParseException {
        switch (taggedObject.getTagNumber()) {
            case TAG_LANGUAGE:
                AsnObject lang = taggedObject.getObject(12);
                this.language = lang == null ? null : lang.toString();
                break;
            case TAG_OS_TYPE:
                this.osType = ((AsnInteger) taggedObject.getObject(2)).getBigInteger().longValue();
                break;
            case TAG_OS_VERSION:
                this.osVersionType = ((AsnInteger) taggedObject.getObject(2)).getBigInteger().longValue();
                break;
            case TAG_APP_BUILD:
                this.appBuildNumber = ((AsnInteger) taggedObject.getObject(2)).getBigInteger().longValue();
                break;
            default:
                super.parseTagged(taggedObject);
        }
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        seq.addElement(new AsnInteger(BigInteger.valueOf(this.versionNumber)));
    }

    @Override
    public void encodeOptional(Asn1Sequence seq) {
        super.encodeOptional(seq);
        if (language != null) {
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(language), TAG_LANGUAGE, true));
        }
        if (osType > 0) {
            seq.addElement(new Asn1TaggedObject(new AsnInteger(BigInteger.valueOf(osType)), TAG_OS_TYPE, true));
        }
        if (osVersionType > 0) {
            seq.addElement(new Asn1TaggedObject(new AsnInteger(BigInteger.valueOf(osVersionType)), TAG_OS_VERSION, true));
        }
        if (appBuildNumber > 0) {
            seq.addElement(new Asn1TaggedObject(new AsnInteger(BigInteger.valueOf(appBuildNumber)), TAG_APP_BUILD, true));
        }
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    /** The language code of the app, null when not sent. */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /** The OS type (see MobileDeviceType), 0 when not sent. */
    public long getOsType() {
        return osType;
    }

    public void setOsType(long osType) {
        this.osType = osType;
    }

    /** The OS version as four bytes (major.minor.patch.build), 0 when not sent. */
    public long getOsVersionType() {
        return osVersionType;
    }

    public void setOsVersionType(long osVersionType) {
        this.osVersionType = osVersionType;
    }

    /** The build number of the app, 0 when not sent. */
    public long getAppBuildNumber() {
        return appBuildNumber;
    }

    public void setAppBuildNumber(long appBuildNumber) {
        this.appBuildNumber = appBuildNumber;
    }
}
