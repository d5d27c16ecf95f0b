/*
 * Holds a two-prime RSA private key as nine DER integers in the order version, n, e, d, p, q, d
 * mod (p-1), d mod (q-1) and q^(-1) mod p. The key is either parsed from a stream or built from
 * the given numbers, and both constructors fill the BigInteger fields and the ASN.1 sequence
 * together. The getters and decryptRaw read the fields. Encoding, the lengths and the text dump
 * delegate to the sequence.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * An RSA Private Key, interpreted according to the <code>RSAPrivateKey</code>
 * data type defined in RFC 3447 section A.1.2 (Version: Two Prime, and
 * omitting the <code>otherPrimeInfos</code>).
 */
public class RsaPrivateKey extends AsnObject implements AsnEncodable {

    /**
     * The sequence behind every encoding method, holding the version at position 0 and the eight
     * key numbers after it.
     */
    private Asn1Sequence keySequence;

    private BigInteger modulus;

    private BigInteger publicExponent;

    private BigInteger privateExponent;

    private BigInteger prime1;

    private BigInteger prime2;

    private BigInteger exponent1;

    private BigInteger exponent2;

    private BigInteger coefficient;

    public RsaPrivateKey(InputStream keyIs) throws ParseException, IOException {
        AsnObject parsed = Asn1Parser.parse(keyIs);
        // Only a top-level sequence is accepted, and any other parsed object is reported by its
        // class name.
        if (!(parsed instanceof Asn1Sequence)) {
            throw new ParseException("Invalid privKey class: " + parsed.getClass().getName(), 0);
        }
        keySequence = (Asn1Sequence) parsed;
        // Must run after keySequence is set, because loadFields reads the numbers from it.
        loadFields();
    }

    public RsaPrivateKey(BigInteger modulus, // n
                         BigInteger publicExponent, // e
                         BigInteger privateExponent, // d
                         BigInteger prime1, // p
                         BigInteger prime2, // q
                         BigInteger exponent1, // d mod (p-1)
                         BigInteger exponent2, // d mod (q-1)
                         BigInteger coefficient) { // q^(-1) mod p
        // The fields are set straight from the arguments and are not read back from the sequence
        // built below.
        this.modulus = modulus;
        this.privateExponent = privateExponent;
        this.publicExponent = publicExponent;
        this.prime1 = prime1;
        this.prime2 = prime2;
        this.exponent1 = exponent1;
        this.exponent2 = exponent2;
        this.coefficient = coefficient;
        // The version 0 goes first so the positions match the ones loadFields reads.
        keySequence = new Asn1Sequence(true);
        // version
        keySequence.addElement(new AsnInteger(BigInteger.valueOf(0)));
        // n
        keySequence.addElement(new AsnInteger(modulus));
        // e
        keySequence.addElement(new AsnInteger(publicExponent));
        // d
        keySequence.addElement(new AsnInteger(privateExponent));
        // p
        keySequence.addElement(new AsnInteger(prime1));
        // q
        keySequence.addElement(new AsnInteger(prime2));
        // d1
        keySequence.addElement(new AsnInteger(exponent1));
        // d2
        keySequence.addElement(new AsnInteger(exponent2));
        // coefficient
        keySequence.addElement(new AsnInteger(coefficient));
    }

    protected void loadFields() {
        // Reads positions 1 to 8 and never reads or checks the version at position 0. An element
        // that is not an AsnInteger fails with a ClassCastException.
        modulus = ((AsnInteger) keySequence.getElement(1)).getBigInteger();
        publicExponent = ((AsnInteger) keySequence.getElement(2)).getBigInteger();
        privateExponent = ((AsnInteger) keySequence.getElement(3)).getBigInteger();
        prime1 = ((AsnInteger) keySequence.getElement(4)).getBigInteger();
        prime2 = ((AsnInteger) keySequence.getElement(5)).getBigInteger();
        exponent1 = ((AsnInteger) keySequence.getElement(6)).getBigInteger();
        exponent2 = ((AsnInteger) keySequence.getElement(7)).getBigInteger();
        coefficient = ((AsnInteger) keySequence.getElement(8)).getBigInteger();
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public BigInteger getPrime1() {
        return prime1;
    }

    public BigInteger getPrime2() {
        return prime2;
    }

    public BigInteger getExponent1() {
        return exponent1;
    }

    public BigInteger getExponent2() {
        return exponent2;
    }

    public BigInteger getCoefficient() {
        return coefficient;
    }

    /**
     * The raw RSA private key operation, data^d mod n, without any padding.
     *
     * @return the result as unsigned big-endian bytes
     */
    public byte[] decryptRaw(byte[] data) {
        // BigInteger(1, data) reads the input as unsigned. toByteArray adds a leading zero when
        // the top bit is set, so a result of 0x80 comes back as {0x00, 0x80} and is cut to {0x80}.
        // Leading zero octets are not padded back, so the output can be shorter than the modulus.
        // A zero result stays {0x00} because of the length check.
        byte[] result = new BigInteger(1, data).modPow(privateExponent, modulus).toByteArray();
        if (result.length > 1 && result[0] == 0) {
            // drop the sign byte
            byte[] unsigned = new byte[result.length - 1];
            System.arraycopy(result, 1, unsigned, 0, unsigned.length);
            return unsigned;
        }
        return result;
    }

    @Override
    public byte[] getContent() {
        return keySequence.getContent();
    }

    @Override
    public void encodeTo(OutputStream outputStream) throws IOException {
        keySequence.encodeTo(outputStream);
    }

    @Override
    public long getContentLength() {
        return keySequence.getContentLength();
    }

    @Override
    public long getEncodedLength() {
        return keySequence.getEncodedLength();
    }

    @Override
    public String toIndentedString(String newLinePrefix, boolean haveMultipleSections)
            throws ParseException {
        return keySequence.toIndentedString(newLinePrefix, haveMultipleSections);
    }

}
