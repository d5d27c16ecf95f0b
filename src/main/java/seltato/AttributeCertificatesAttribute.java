package seltato;

/**
 * The signed attribute carrying the signer's attribute certificates, one value each (parsed back by
 * {@link Attribute#getInstance(Asn1Sequence, int)} as attribute certificates).
 */
public class AttributeCertificatesAttribute extends Attribute {

    private final AttributeCertificate[] certificates;

    public AttributeCertificatesAttribute(AttributeCertificate[] certificates) {
        super(Asn1ObjectId.of(Asn1ObjectId.ATTR_CERTIFICATE));
        // The array is kept as given, not copied.
        this.certificates = certificates;
        // A null array throws NullPointerException. Each certificate becomes one attribute value,
        // in array order.
        for (AttributeCertificate ac : certificates) {
            getAttrValues().addElement(ac);
        }
    }

    public AttributeCertificate[] getCertificates() {
        return certificates;
    }
}
