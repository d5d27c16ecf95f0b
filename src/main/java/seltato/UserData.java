package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * The personal data of a SecSign ID as the app and the server exchange it: SEQUENCE { INTEGER
 * fieldCount, UTF8String firstName, UTF8String lastName, UTF8String emailAddress, UTF8String
 * department }. The field count tells which version of the field list the sender knows; trailing
 * fields the sender does not know are left out and read as null.
 */
public class UserData {

    private final int fieldCount;
    private final String firstName;
    private final String lastName;
    private final String emailAddress;
    private final String department;

    public UserData(Integer fieldCount, String firstName, String lastName, String emailAddress, String department) {
        // A null count is stored as 0.
        this.fieldCount = fieldCount == null ? 0 : fieldCount;
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.department = department;
    }

    /**
     * Reads the user data sent by the app.
     */
    public UserData(Asn1Sequence seq) throws ParseException {
        // The field count is required: an empty sequence or a first element of another type is
        // rejected.
        AsnObject count = seq.size() > 0 ? seq.getElement(0) : null;
        if (!(count instanceof AsnInteger)) {
            throw new ParseException("Parameter 'fieldCount' of the user data is not of type ASNInteger", 0);
        }
        // intValue keeps only the low 32 bits, so a count beyond the int range wraps.
        this.fieldCount = ((AsnInteger) count).getBigInteger().intValue();
        // Elements past the end of the sequence read as null. A present element of another type
        // fails the whole parse.
        this.firstName = stringAt(seq, 1, "firstName");
        this.lastName = stringAt(seq, 2, "lastName");
        this.emailAddress = stringAt(seq, 3, "emailAddress");
        this.department = stringAt(seq, 4, "department");
    }

    private static String stringAt(Asn1Sequence seq, int index, String name) throws ParseException {
        if (index >= seq.size()) {
            return null;
        }
        AsnObject obj = seq.getElement(index);
        if (obj instanceof AsnUtf8String) {
            return obj.toString();
        }
        throw new ParseException("Parameter '" + name + "' of the user data is not of type ASNUTF8String", 0);
    }

    public Asn1Sequence toAsn() {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.addElement(new AsnInteger(BigInteger.valueOf(fieldCount)));
        // Null fields are written as empty strings, so they decode as "" rather than null. All
        // five fields are always written, whatever fieldCount says.
        seq.addElement(new AsnUtf8String(nullToEmpty(firstName)));
        seq.addElement(new AsnUtf8String(nullToEmpty(lastName)));
        seq.addElement(new AsnUtf8String(nullToEmpty(emailAddress)));
        seq.addElement(new AsnUtf8String(nullToEmpty(department)));
        return seq;
    }

    /**
     * The same as {@link #toAsn()}.
     */
    public Asn1Sequence encode() {
        return toAsn();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * The DER encoding of the user data, as it is stored with the profile.
     */
    public byte[] getUserDataBytes() {
        // This is the stored form, so any change to toAsn changes the bytes stored with profiles.
        return toAsn().getEncoded();
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getDepartment() {
        return department;
    }
}
