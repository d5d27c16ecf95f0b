package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * The CMS IssuerAndSerialNumber (RFC 5652): the issuer name and the serial number that identify a
 * certificate.
 *
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber CertificateSerialNumber }
 * </pre>
 */
public class IssuerAndSerial extends AsnObject {

    private final DistinguishedName issuer;
    private final BigInteger serialNumber;

    public IssuerAndSerial(DistinguishedName issuer, BigInteger serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    /**
     * Reads the structure.
     *
     * @throws ParseException when it is not a sequence of a name and an integer
     */
    public IssuerAndSerial(Asn1Sequence sequence) throws ParseException {
        // A null or malformed sequence gives a ParseException, not a NullPointerException or
        // ClassCastException; the name must itself be a sequence.
        if (sequence == null || sequence.size() != 2 || !(sequence.getElement(0) instanceof Asn1Sequence)
                || !(sequence.getElement(1) instanceof AsnInteger)) {
            throw new ParseException("IssuerAndSerialNumber must be a sequence of a name and an integer.", 0);
        }
        this.issuer = new DistinguishedName((Asn1Sequence) sequence.getElement(0));
        this.serialNumber = ((AsnInteger) sequence.getElement(1)).getBigInteger();
    }

    public DistinguishedName getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    /**
     * Whether both name the same certificate.
     *
     * @param checkStringContents whether the names are compared by their string values too (see
     *                            {@link DistinguishedName#matchesNames(Object, boolean)})
     */
    public boolean matches(IssuerAndSerial other, boolean checkStringContents) {
        // A null serial number or issuer on this side, or a different serial number on the other,
        // never matches.
        return other != null && serialNumber != null && serialNumber.equals(other.serialNumber)
                && issuer != null && issuer.matchesNames(other.issuer, checkStringContents);
    }

    /**
     * Whether it names the given certificate.
     */
    public boolean matches(AbstractCertificate cert) {
        // Compares with checkStringContents set, so the string values of the names count too.
        return cert != null && matches(new IssuerAndSerial(cert.getIssuer(), cert.getSerialNumber()), true);
    }

    /**
     * Rebuilt on each call, so encodeTo and both length methods always work from the same
     * structure.
     */
    private Asn1Sequence toSequence() {
        Asn1Sequence sequence = new Asn1Sequence(true);
        sequence.addElement(issuer);
        sequence.addElement(new AsnInteger(serialNumber));
        return sequence;
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        toSequence().encodeTo(out);
    }

    @Override
    public long getEncodedLength() {
        return toSequence().getEncodedLength();
    }

    @Override
    public long getContentLength() {
        return toSequence().getContentLength();
    }

    @Override
    public String toIndentedString(String indent, boolean omitIndent) {
        return (omitIndent ? "" : indent) + "IssuerAndSerialNumber: issuer=" + (issuer != null ? issuer.getName() : null)
                + ", serialNumber=" + (serialNumber != null ? serialNumber.toString(16) : null);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IssuerAndSerial)) {
            return false;
        }
        IssuerAndSerial other = (IssuerAndSerial) o;
        // Compares the names with DistinguishedName.equals, not matchesNames, so two values can
        // match without being equal.
        return java.util.Objects.equals(serialNumber, other.serialNumber) && java.util.Objects.equals(issuer, other.issuer);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal values get equal hash codes.
        return java.util.Objects.hash(serialNumber, issuer);
    }

    @Override
    public String toString() {
        return toIndentedString("", true);
    }
}
