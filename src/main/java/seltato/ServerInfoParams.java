/*
 * Carries the profile data returned for message code 59 and converts it to and from an ASN.1
 * sequence. parseParams and encodeParams handle the same thirteen elements in the same fixed
 * order, placed after the elements the base class handles: twelve UTF-8 strings and then one octet
 * string for the image. A change in the order or count in one of the two methods must be made in
 * the other as well, or a sequence written by this class will no longer parse. Null values are
 * written as empty strings or empty bytes, so after encoding and parsing again they come back as
 * "" or a zero-length array, not as null.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The answer to the request for the portal profile of a SecSign ID: the personal data of its
 * profile and its newest signature image.
 */
public class ServerInfoParams extends ResultResponse {

    /** First name. */
    private String firstName;
    /** Middle name. */
    private String middleName;
    /** Last name. */
    private String surname;
    /** Title. */
    private String title;
    /** E-mail address. */
    private String profileEmailAddress;
    /** Company. */
    private String organization;
    /** Street. */
    private String street;
    /** Second address line. */
    private String street2;
    /** City. */
    private String locality;
    /** Postal code. */
    private String postalCode;
    /** State. */
    private String state;
    /** Country. */
    private String country;
    /** The newest signature image, empty when there is none. */
    private byte[] image;

    /** The answer to the request with code 58. */
    public static final int MESSAGE_CODE = 59;

    /**
     * @param resultCode 0 on success, else the cause of the failure
     */
    public ServerInfoParams(int resultCode) {
        // The result code is passed unchanged to the base class together with MESSAGE_CODE.
        super(MESSAGE_CODE, 1, resultCode);
    }


    /**
     * Reads from the index the base class returns and moves one element forward for each field.
     * For example, if the base class returns 3, this method reads elements 3 to 15 and returns 16,
     * the first index after these fields. Every element must have the expected type. Otherwise a
     * ParseException with offset 0 names the field, and the fields read before it keep their new
     * values.
     */
    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        int index = super.parseParams(seq);
        AsnObject e;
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
            throw new ParseException("Parameter 'surname' is not of type AsnUtf8String", 0);
        }
        this.surname = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'title' is not of type AsnUtf8String", 0);
        }
        this.title = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'profileEmailAddress' is not of type AsnUtf8String", 0);
        }
        this.profileEmailAddress = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'organization' is not of type AsnUtf8String", 0);
        }
        this.organization = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'street' is not of type AsnUtf8String", 0);
        }
        this.street = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'street2' is not of type AsnUtf8String", 0);
        }
        this.street2 = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'locality' is not of type AsnUtf8String", 0);
        }
        this.locality = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'postalCode' is not of type AsnUtf8String", 0);
        }
        this.postalCode = e.toString();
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
        e = seq.getElement(index++);
        // Only the image is an octet string, so this check uses a different type from the twelve
        // before it.
        if (!(e instanceof AsnOctetString)) {
            throw new ParseException("Parameter 'image' is not of type AsnOctetString", 0);
        }
        // The type check above must come first, because octets casts without checking again.
        this.image = octets(e, "image");
        return index;
    }

    /**
     * Appends elements in exactly the order parseParams reads them, after the base class has added
     * its own. Each null string is written as "" and a null image as an empty array, so the
     * sequence always has all thirteen elements in their positions.
     */
    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        seq.addElement(new AsnUtf8String(this.firstName == null ? "" : this.firstName));
        seq.addElement(new AsnUtf8String(this.middleName == null ? "" : this.middleName));
        seq.addElement(new AsnUtf8String(this.surname == null ? "" : this.surname));
        seq.addElement(new AsnUtf8String(this.title == null ? "" : this.title));
        seq.addElement(new AsnUtf8String(this.profileEmailAddress == null ? "" : this.profileEmailAddress));
        seq.addElement(new AsnUtf8String(this.organization == null ? "" : this.organization));
        seq.addElement(new AsnUtf8String(this.street == null ? "" : this.street));
        seq.addElement(new AsnUtf8String(this.street2 == null ? "" : this.street2));
        seq.addElement(new AsnUtf8String(this.locality == null ? "" : this.locality));
        seq.addElement(new AsnUtf8String(this.postalCode == null ? "" : this.postalCode));
        seq.addElement(new AsnUtf8String(this.state == null ? "" : this.state));
        seq.addElement(new AsnUtf8String(this.country == null ? "" : this.country));
        seq.addElement(new AsnOctetString(this.image == null ? new byte[0] : this.image));
    }

    /**
     * Turns the IOException from getOctets into a ParseException that names the field. Callers
     * must have checked that e is an AsnOctetString, or the cast throws ClassCastException.
     */
    private static byte[] octets(AsnObject e, String name) throws ParseException {
        try {
            return ((AsnOctetString) e).getOctets();
        } catch (IOException ex) {
            throw new ParseException("Could not decode the parameter '" + name + "': " + ex.getMessage(), 0);
        }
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
    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public String getProfileEmailAddress() {
        return profileEmailAddress;
    }

    public void setProfileEmailAddress(String profileEmailAddress) {
        this.profileEmailAddress = profileEmailAddress;
    }
    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }
    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }
    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }
    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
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
    /**
     * Returns the stored array itself, so changes the caller makes to it also change this message.
     */
    public byte[] getImage() {
        return image;
    }

    /**
     * Keeps the given array without copying it. Null is allowed and is encoded as an empty octet
     * string.
     */
    public void setImage(byte[] image) {
        this.image = image;
    }
    /**
     * The e-mail address of the profile.
     */
    @Override
    public void setEmailAddress(String emailAddress) {
        // Writes the same field as setProfileEmailAddress. A value set through the base type's
        // e-mail setter is therefore returned by getProfileEmailAddress and encoded as the fifth
        // string.
        this.profileEmailAddress = emailAddress;
    }
}
