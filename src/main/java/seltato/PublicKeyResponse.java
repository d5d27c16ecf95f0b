/*
 * Reads and writes the positional body of the app's request for a certificate of its key: after
 * the parent's parameters come two octet strings, the public key and its signature, then ten UTF-8
 * strings with the personal data. parseParams and encodeParams keep the same fixed order, so a
 * message encoded here parses back into the same fields. Each field has a plain getter and setter,
 * and getSurname gives the last name a second name.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The request of the app for a certificate of its key (code 52): the public key, its signature
 * with the key, and the personal data to put into the certificate.
 */
public class PublicKeyResponse extends BaseAuthSession {

    /** The public key. */
    private byte[] publicKey;
    /** The public key signed with its private key. */
    private byte[] signedPublicKey;
    /** Title. */
    private String title;
    /** First name. */
    private String firstName;
    /** Middle name. */
    private String middleName;
    /** Last name. */
    private String lastName;
    /** E-mail address. */
    private String emailAddress;
    /** Company. */
    private String companyName;
    /** Department. */
    private String organizationalUnit;
    /** City. */
    private String city;
    /** State. */
    private String state;
    /** Country. */
    private String country;

    /**
     * The code and version come from the caller and only go to the parent, which holds them for
     * the header.
     */
    public PublicKeyResponse(int messageCode, int version) {
        super(messageCode, version);
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The parent reads its own parameters first and gives the position where this class's
        // twelve begin.
        int index = super.parseParams(seq);
        AsnObject e;
        // Each step takes the element at index and moves index on, so a parameter can be read only
        // in its place in the order.
        e = seq.getElement(index++);
        // The type is checked before the value is read, and a wrong type stops parsing with a
        // ParseException that names the parameter.
        if (!(e instanceof AsnOctetString)) {
            throw new ParseException("Parameter 'publicKey' is not of type AsnOctetString", 0);
        }
        this.publicKey = octets(e, "publicKey");
        e = seq.getElement(index++);
        if (!(e instanceof AsnOctetString)) {
            throw new ParseException("Parameter 'signedPublicKey' is not of type AsnOctetString", 0);
        }
        this.signedPublicKey = octets(e, "signedPublicKey");
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'title' is not of type AsnUtf8String", 0);
        }
        // The text of a UTF-8 element is taken through its toString.
        this.title = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'firstName' is not of type AsnUtf8String", 0);
        }
        this.firstName = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'middleName' is not of type AsnUtf8String", 0);
        }
        this.middleName = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'lastName' is not of type AsnUtf8String", 0);
        }
        this.lastName = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'emailAddress' is not of type AsnUtf8String", 0);
        }
        this.emailAddress = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'companyName' is not of type AsnUtf8String", 0);
        }
        this.companyName = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'organizationalUnit' is not of type AsnUtf8String", 0);
        }
        this.organizationalUnit = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'city' is not of type AsnUtf8String", 0);
        }
        this.city = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'state' is not of type AsnUtf8String", 0);
        }
        this.state = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'country' is not of type AsnUtf8String", 0);
        }
        this.country = e.toString();
        // The index now points just after the twelve parameters; if the parent read two elements,
        // the result is 14, and parseAll treats everything from there on as tagged optional
        // parameters.
        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        // A field that is still null is written as an empty value rather than left out, so the
        // body always has all twelve elements in their places and parseParams can read it; after
        // parsing, such a value comes back as an empty array or string, not null.
        seq.addElement(new AsnOctetString(this.publicKey == null ? new byte[0] : this.publicKey));
        seq.addElement(new AsnOctetString(this.signedPublicKey == null ? new byte[0] : this.signedPublicKey));
        seq.addElement(new AsnUtf8String(this.title == null ? "" : this.title));
        seq.addElement(new AsnUtf8String(this.firstName == null ? "" : this.firstName));
        seq.addElement(new AsnUtf8String(this.middleName == null ? "" : this.middleName));
        seq.addElement(new AsnUtf8String(this.lastName == null ? "" : this.lastName));
        seq.addElement(new AsnUtf8String(this.emailAddress == null ? "" : this.emailAddress));
        seq.addElement(new AsnUtf8String(this.companyName == null ? "" : this.companyName));
        seq.addElement(new AsnUtf8String(this.organizationalUnit == null ? "" : this.organizationalUnit));
        seq.addElement(new AsnUtf8String(this.city == null ? "" : this.city));
        seq.addElement(new AsnUtf8String(this.state == null ? "" : this.state));
        seq.addElement(new AsnUtf8String(this.country == null ? "" : this.country));
    }

    /**
     * Reading the bytes of an octet string can fail with an IOException, which is turned into a
     * ParseException that names the parameter.
     */
    private static byte[] octets(AsnObject e, String name) throws ParseException {
        try {
            return ((AsnOctetString) e).getOctets();
        } catch (IOException ex) {
            throw new ParseException("Could not decode the parameter '" + name + "': " + ex.getMessage(), 0);
        }
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    /**
     * The array is stored as given, so later changes the caller makes to it also show up in the
     * getter and in the encoded message.
     */
    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }
    public byte[] getSignedPublicKey() {
        return signedPublicKey;
    }

    public void setSignedPublicKey(byte[] signedPublicKey) {
        this.signedPublicKey = signedPublicKey;
    }
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public void setOrganizationalUnit(String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
    /** The same as {@link #getLastName()}. */
    public String getSurname() {
        return lastName;
    }
}
