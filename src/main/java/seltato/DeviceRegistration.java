/*
 * Reads and writes a device registration message as a sequence of ASN.1 elements. parseParams lets
 * the base class consume its leading elements, then reads five required ones in fixed order
 * (device type, user data, public key, signed public key, device-id hash) and returns the index
 * after them; encodeParams writes the same five in the same order after the base elements.
 * Optional values travel as tagged objects: parseTagged fills one field per tag number and passes
 * other tags to the base class, while encodeOptional emits a tag only for fields that are set or
 * differ from their default.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Any tag number matched in parseTagged here is never passed on to BaseAuthSession.parseTagged, so
 * a new case must not reuse a tag the base class handles.
 */
public class DeviceRegistration extends BaseAuthSession {

    private String appName;
    private String userName;
    private String userEmailHint;
    /**
     * Sent as an ASN.1 ENUMERATED rather than a plain INTEGER; parseParams rejects any other
     * element type in this position.
     */
    private int deviceType;
    private String appVersion;
    /**
     * Built from the required nested sequence; getUserData returns this same object.
     */
    private UserData publicKeyInfo;
    private byte[] publicKey;
    private byte[] signedPublicKey;
    private byte[] deviceIdHash;

    private byte[] deviceToken;
    /**
     * Defaults to 1, and encodeOptional omits tag 10002 while it is 1, so a missing tag means 1.
     * Example: a parsed 3 is re-sent under tag 10002, a parsed 1 is dropped.
     */
    private long publicKeyType = 1L;
    /**
     * Starts as FALSE rather than null, and only TRUE is written (tag 106), so FALSE and an absent
     * tag look the same on the wire.
     */
    private Boolean savedInTee = Boolean.FALSE;
    private String deviceModel;
    private String osVersion;
    private String createdByApp;
    private String emailAddress;
    /**
     * Null means absent; unlike savedInTee, a non-null FALSE is still written under tag 121.
     */
    private Boolean activateRestore;
    private String createdByDevice;
    /** Not parsed or encoded: no tag carries it, so a parsed message keeps null. */
    private String password;
    /** Not parsed or encoded: no tag carries it, so a parsed message keeps null. */
    private String authSessionId;
    /** Not parsed or encoded: no tag carries it, so a parsed message keeps null. */
    private String tcTokenUrl;

    /**
     * Constructs an empty <code>DeviceRegistration</code> instance.
     */
    public DeviceRegistration() {
        // Defaults to message code 11 and version 1.
        this(11, 1);
    }

    /**
     * Constructs an <code>DeviceRegistration</code> instance with the specified message type and version.
     * @param messageCode  The message code of the request packet.
     * @param version The version number of the request packet.
     */
    public DeviceRegistration(int messageCode, int version) {
        super(messageCode, version);
    }

    /**
     * Parses base request parameters.
     * @param seq The sequence containing parameters to retrieve.
     * @return The index of the next element in the sequence to parse.
     * @throws ParseException Thrown if parameters are not in the expected format.
     */
    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // get the base parameters
        int n = super.parseParams(seq);

        // Each step reads the element at n and advances it; if the base returned 3, elements 3 to
        // 7 are read and 8 is returned. The first element of the wrong type ends parsing with a
        // ParseException naming it, leaving earlier fields already set.
        AsnObject e = seq.getElement(n++);
        if(e instanceof AsnEnumerated){
            deviceType = ((AsnInteger)e).getBigInteger().intValue();
            e = seq.getElement(n++);
            if(e instanceof Asn1Sequence){
                // The whole nested sequence is handed to UserData rather than walked here.
                publicKeyInfo = new UserData((Asn1Sequence)e);
                e = seq.getElement(n++);
                if(e instanceof AsnOctetString){
                    try {
                        // An IOException while reading the octets is rethrown as a ParseException
                        // carrying its message, so callers deal with one exception type.
                        publicKey = ((AsnOctetString)e).getOctets();
                    } catch (IOException ex) {
                        throw new ParseException("Could not decode the parameter 'publicKey': " + ex.getMessage(), 0);
                    }
                    e = seq.getElement(n++);
                    if(e instanceof AsnOctetString){
                        try {
                            signedPublicKey = ((AsnOctetString)e).getOctets();
                        } catch (IOException ex) {
                            throw new ParseException("Could not decode the parameter 'signedPublicKey': " + ex.getMessage(), 0);
                        }
                        e = seq.getElement(n++);
                        if(e instanceof AsnOctetString){
                            try {
                                deviceIdHash = ((AsnOctetString)e).getOctets();
                            } catch (IOException ex) {
                                throw new ParseException("Could not decode the parameter 'deviceIdHash': " + ex.getMessage(), 0);
                            }
                        }else{
                            throw new ParseException("Parameter 'deviceIdHash' is not of type ASNOctetString", 0);
                        }
                    }else{
                        throw new ParseException("Parameter 'signedPublicKey' is not of type ASNOctetString", 0);
                    }
                }else{
                    throw new ParseException("Parameter 'publicKey' is not of type ASNOctetString", 0);
                }
            }else{
                throw new ParseException("Parameter 'userData' is not of type ASNSequenceOrSet", 0);
            }
        }else{
            throw new ParseException("Parameter 'deviceType' is not of type ASNEnumerated", 0);
        }

        return n;
    }

    /**
     * method to decode tagged values
     *
     * @param tag the tagged object to parse
     */
    @Override
    public void parseTagged(Asn1TaggedObject tag) throws ParseException {
        // Dispatches on the tag number alone; the values passed to getObject are the ASN.1
        // universal tags of the expected inner type (0x0c UTF8String, 0x04 OCTET STRING, 0x02
        // INTEGER, 0x01 BOOLEAN) and match the casts that follow.
        switch(tag.getTagNumber()){
            // The string cases 10022 to 10026 and 125 use the result without a null check, whereas
            // 10002 and 106 to 121 log an error and keep the field's previous value when getObject
            // returns null.
            case 10022: {
                AsnUtf8String e = (AsnUtf8String)tag.getObject(0x0c);
                userName = e.toString();
                break;
            }
            case 10023: {
                AsnUtf8String e = (AsnUtf8String)tag.getObject(0x0c);
                userEmailHint = e.toString();
                break;
            }
            case 10025: {
                AsnUtf8String e = (AsnUtf8String)tag.getObject(0x0c);
                appVersion = e.toString();
                break;
            }
            case 10026: {
                AsnUtf8String e = (AsnUtf8String)tag.getObject(0x0c);
                appName = e.toString();
                break;
            }
            case 10001: {
                // A failure in getOctets becomes a ParseException that stops parsing, unlike the
                // null results below, which are only logged.
                AsnOctetString oct = (AsnOctetString)tag.getObject(0x04);
                try {
                    deviceToken = oct.getOctets();
                } catch (IOException e) {
                    throw new ParseException("Could not decode the deviceToken: " + e.getMessage(), 0);
                }
                break;
            }
            case 10002: {
                AsnInteger integ = (AsnInteger)tag.getObject(0x02);
                // When null, publicKeyType keeps its default of 1 unless an earlier tag 10002
                // already set it.
                if(integ != null)
                    publicKeyType = integ.getBigInteger().intValue();
                else
                    Logger.logError("Could parameter tagged as 'publicKeyType' is null.");
                break;
            }
            case 106: {
                AsnBoolean e = (AsnBoolean)tag.getObject(0x01);
                if(e != null){
                    // A tagged FALSE is stored but, like the default, is not written out again by
                    // encodeOptional.
                    this.savedInTee = e.getValue();
                }else{
                    Logger.logError("Could parameter tagged as 'savedInTee' is null.");
                }
                break;
            }case 107: {
                AsnUtf8String e = (AsnUtf8String)tag.getObject(0x0c);
                if(e != null)
                    deviceModel = e.toString();
                else
                    Logger.logError("Could parameter tagged as 'asnDeviceModel' is null.");
                break;
            }case 108: {
                AsnUtf8String e = (AsnUtf8String)tag.getObject(0x0c);
                if(e != null)
                    osVersion = e.toString();
                else
                    Logger.logError("Could parameter tagged as 'asnOsVersion' is null.");
                break;
            }case 111: {
                AsnUtf8String e = (AsnUtf8String)tag.getObject(0x0c);
                if(e != null)
                    createdByApp = e.toString();
                else
                    Logger.logError("Could parameter tagged as 'asnCreatedByApp' is null.");
                break;
            }case 120: {
                AsnUtf8String e = (AsnUtf8String)tag.getObject(0x0c);
                if(e != null)
                    emailAddress = e.toString();
                else
                    Logger.logError("Could parameter tagged as 'asnEmailAddress' is null.");
                break;
            }case 121: {
                AsnBoolean e = (AsnBoolean)tag.getObject(0x01);
                if(e != null){
                    // Stored even when FALSE, so encodeOptional sends it back under tag 121.
                    this.activateRestore = e.getValue();
                }else{
                    Logger.logError("Could parameter tagged as 'asnActivateRestore' is null.");
                }
                break;
            }case 125: {
                AsnUtf8String e = (AsnUtf8String)tag.getObject(0x0c);
                createdByDevice = e.toString();
                break;
            }
            default:
                // Tags not listed above are left to BaseAuthSession.
                super.parseTagged(tag);
                break;
        }
    }

    /**
     * method to encode all necessary and optional parameters
     *
     * @param seq to which we add all the encoded parameters
     */
    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException{
        // Base elements go first so positions match what parseParams expects; the five additions
        // must stay in the same order as the reads there.
        super.encodeParams(seq);
        seq.addElement(new AsnEnumerated(BigInteger.valueOf(this.deviceType)));
        // publicKeyInfo must be set before encoding; the constructors leave it null, and calling
        // encode() on null throws NullPointerException.
        seq.addElement(this.publicKeyInfo.encode());
        seq.addElement(new AsnOctetString(this.publicKey));
        seq.addElement(new AsnOctetString(this.signedPublicKey));
        seq.addElement(new AsnOctetString(this.deviceIdHash));
    }

    /**
     * method to encode tagged values
     *
     * @param seq to which we add all the encoded tagged parameters
     */
    @Override
    public void encodeOptional(Asn1Sequence seq){
        // The base class's optional tags are added before this class's own tags.
        super.encodeOptional(seq);
        if(this.deviceToken != null)
            seq.addElement(new Asn1TaggedObject(new AsnOctetString(this.deviceToken), 10001, true));
        if(this.userName != null)
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(this.userName), 10022, true));
        if(this.userEmailHint != null)
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(this.userEmailHint), 10023, true));
        if(this.appVersion != null)
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(this.appVersion), 10025, true));
        if(this.appName != null)
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(this.appName), 10026, true));
        if(this.publicKeyType != 1L)
            seq.addElement(new Asn1TaggedObject(new AsnInteger(BigInteger.valueOf(this.publicKeyType)), 10002, true));
        // Calls equals on the boxed value, so savedInTee must not be null; it starts as FALSE.
        if(savedInTee.equals(Boolean.TRUE))
            seq.addElement(new Asn1TaggedObject(AsnBoolean.valueOf(savedInTee.booleanValue()), 106, true));
        if(deviceModel != null)
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(deviceModel), 107, true));
        if(osVersion != null)
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(osVersion), 108, true));
        if(createdByApp != null)
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(createdByApp), 111, true));
        if(emailAddress != null)
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(emailAddress), 120, true));
        if(activateRestore != null){
            seq.addElement(new Asn1TaggedObject(AsnBoolean.valueOf(activateRestore.booleanValue()), 121, true));
        }
        if(createdByDevice != null)
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(createdByDevice), 125, true));
    }

    public String getAppName() {
        return appName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Returns the stored array itself, so a caller writing into it changes this message and any
     * later encoding.
     */
    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getSignedPublicKey() {
        return signedPublicKey;
    }

    public byte[] getDeviceIdHash() {
        return deviceIdHash;
    }

    public byte[] getDeviceToken() {
        return deviceToken;
    }

    public UserData getPublicKeyInfo() {
        return publicKeyInfo;
    }

    /**
     * The personal data the app sent with the registration; the same as
     * {@link #getPublicKeyInfo()}.
     */
    public UserData getUserData() {
        return publicKeyInfo;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmailHint() {
        return userEmailHint;
    }

    public long getPublicKeyType() {
        return publicKeyType;
    }

    public Boolean getSavedInTee() {
        return savedInTee;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getCreatedByApp() {
        return createdByApp;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public Boolean getActivateRestore() {
        return activateRestore;
    }

    public String getCreatedByDevice() {
        return createdByDevice;
    }

    public String getPassword() {
        return password;
    }

    public String getAuthSessionId() {
        return authSessionId;
    }

    public String getTcTokenUrl() {
        return tcTokenUrl;
    }
}
