package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * The answer to the question for the state of a SecSign ID and its device: the SecSign ID, the
 * state of the device (0 ok, 7 an authentication session is waiting, -1 unknown), the status
 * of the user, the name and version of the server and, while a session is running, its expiry.
 */
public class IdentityInfoMessage extends ResultResponse {

    /** The SecSign ID. */
    private String userName;
    /** The state of the device. */
    private int status;
    /** The status of the user. */
    private int userStatus;
    /** The name of the server. */
    private String serverName;
    /** The version of the server. */
    private String serverVersion;
    /** When the running session expires; the epoch when none runs. */
    private Date expirationDate;

    /** The answer to the request with code 25. */
    public static final int MESSAGE_CODE = 26;

    public IdentityInfoMessage(String userName, int status, int userStatus, String serverName, String serverVersion) {
        super(MESSAGE_CODE, 1, 0);
        this.userName = userName;
        this.status = status;
        this.userStatus = userStatus;
        this.serverName = serverName;
        this.serverVersion = serverVersion;
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The base class parses its parameters first and returns the index of this message's first
        // one. The order below must match encodeParams.
        int index = super.parseParams(seq);
        AsnObject e;
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'userName' is not of type AsnUtf8String", 0);
        }
        this.userName = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnInteger)) {
            throw new ParseException("Parameter 'status' is not of type AsnInteger", 0);
        }
        // BigInteger.intValue keeps only the low 32 bits, so a larger value wraps around.
        this.status = ((AsnInteger) e).getBigInteger().intValue();
        e = seq.getElement(index++);
        if (!(e instanceof AsnInteger)) {
            throw new ParseException("Parameter 'userStatus' is not of type AsnInteger", 0);
        }
        this.userStatus = ((AsnInteger) e).getBigInteger().intValue();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'serverName' is not of type AsnUtf8String", 0);
        }
        this.serverName = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'serverVersion' is not of type AsnUtf8String", 0);
        }
        this.serverVersion = e.toString();
        e = seq.getElement(index++);
        // The expiry is required when parsing. encodeParams always writes one.
        if (!(e instanceof Asn1Time)) {
            throw new ParseException("Parameter 'expirationDate' is not of type Asn1Time", 0);
        }
        this.expirationDate = ((Asn1Time) e).getDate();
        // Returns the index after the last parameter, where a subclass continues.
        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        // Null strings are sent as empty strings, so the peer reads "" and never null.
        seq.addElement(new AsnUtf8String(this.userName == null ? "" : this.userName));
        seq.addElement(new AsnInteger(BigInteger.valueOf(this.status)));
        seq.addElement(new AsnInteger(BigInteger.valueOf(this.userStatus)));
        seq.addElement(new AsnUtf8String(this.serverName == null ? "" : this.serverName));
        seq.addElement(new AsnUtf8String(this.serverVersion == null ? "" : this.serverVersion));
        // A missing expiry is sent as the epoch, which parses back as the epoch, not null.
        seq.addElement(new Asn1Time(this.expirationDate == null ? new Date(0L) : this.expirationDate, true));
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }
}
