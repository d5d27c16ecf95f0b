package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * A point on an elliptic curve, mostly an EC public key: the point with the domain parameters of
 * its curve. Decoded from and encoded to the octet string form of SEC 1 (04 x y, or compressed
 * 02/03 x); null coordinates mark the point at infinity.
 */
public class EcContentSigner {

    private final EcKeyParams params;
    private final BigInteger x;
    private final BigInteger y;

    /** Decodes an encoded point and checks that it lies on the curve. */
    public EcContentSigner(EcKeyParams params, byte[] encoded) throws ParseException {
        this.params = params;
        int size = params.getFieldByteSize();
        if (null == encoded || encoded.length == 0) {
            throw new ParseException("Empty EC point", 0);
        }
        int format = encoded[0] & 0xff;
        // For a 32-byte field, uncompressed is 65 bytes and compressed is 33 bytes. Other lengths
        // fail, including the single 00 that encodePoint writes for infinity.
        if (format == 0x04 && encoded.length == 1 + 2 * size) {
            // Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more does not give
            // a negative number.
            x = new BigInteger(1, java.util.Arrays.copyOfRange(encoded, 1, 1 + size));
            y = new BigInteger(1, java.util.Arrays.copyOfRange(encoded, 1 + size, 1 + 2 * size));
        } else if ((format == 0x02 || format == 0x03) && encoded.length == 1 + size) {
            x = new BigInteger(1, java.util.Arrays.copyOfRange(encoded, 1, 1 + size));
            y = decompress(params, x, format == 0x03);
        } else {
            throw new ParseException("Unsupported EC point encoding of " + encoded.length + " bytes, format " + format, 0);
        }
        if (!params.isOnCurve(x, y)) {
            throw new ParseException("The EC point is not on the curve " + params, 0);
        }
    }

    /**
     * No curve check here. Null coordinates give the point at infinity.
     */
    EcContentSigner(EcKeyParams params, BigInteger x, BigInteger y) {
        this.params = params;
        this.x = x;
        this.y = y;
    }

    private static BigInteger decompress(EcKeyParams params, BigInteger x, boolean odd) throws ParseException {
        BigInteger p = params.getField();
        // p = 3 mod 4 exactly when the two low bits are set. Then rhs^((p+1)/4) is a square root
        // of rhs if one exists; for p = 7 the exponent is 2.
        if (!p.testBit(0) || !p.testBit(1)) {
            throw new ParseException("Compressed EC points are supported for p = 3 mod 4 only", 0);
        }
        BigInteger rhs = x.pow(3).add(params.getA().multiply(x)).add(params.getB()).mod(p);
        BigInteger root = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        // A candidate that does not square back to rhs means x has no point on the curve.
        if (!root.multiply(root).mod(p).equals(rhs)) {
            throw new ParseException("The compressed EC point is not on the curve", 0);
        }
        // Format 0x03 asks for the odd y and 0x02 for the even one. p is odd, so p - root has the
        // other parity.
        return root.testBit(0) == odd ? root : p.subtract(root);
    }

    public EcKeyParams getDomainParameters() {
        return params;
    }

    public int getFieldBitSize() {
        return params.getFieldBitSize();
    }

    /**
     * The name of the curve, e.g. "secp256r1", else its identifier in dotted form.
     */
    public String getCurve() {
        return Asn1ObjectId.of(params.getCurveOid()).getShortName();
    }

    public BigInteger getX() {
        return x;
    }

    public BigInteger getY() {
        return y;
    }

    public boolean isInfinity() {
        return null == x;
    }

    public EcContentSigner add(EcContentSigner other) {
        return params.add(this, other);
    }

    public EcContentSigner multiply(BigInteger k) {
        return params.multiply(this, k);
    }

    /** A number as a big-endian octet string of the given length. */
    static byte[] toFixed(BigInteger value, int length) {
        // toByteArray may add a leading 00 sign byte or be shorter than needed. Only the low
        // length bytes are kept, padded on the left with zeros. A 33-byte raw value for 32 loses
        // its 00; a 31-byte value gains one 00.
        byte[] raw = value.toByteArray();
        byte[] fixed = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, fixed, length - copy, copy);
        return fixed;
    }

    /** The uncompressed encoding 04 x y (00 for the point at infinity). */
    public byte[] getEncodedPoint() throws IOException {
        return encodePoint();
    }

    private byte[] encodePoint() {
        // This encoding is refused by the decoding constructor.
        if (isInfinity()) {
            return new byte[] { 0x00 };
        }
        int size = params.getFieldByteSize();
        byte[] encoded = new byte[1 + 2 * size];
        encoded[0] = 0x04;
        System.arraycopy(toFixed(x, size), 0, encoded, 1, size);
        System.arraycopy(toFixed(y, size), 0, encoded, 1 + size, size);
        return encoded;
    }

    /** The encoded point written through a stream, as the key's public value. */
    public byte[] getEncoded() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(getEncodedPoint());
        return out.toByteArray();
    }

    /**
     * The public key data object of BSI TR-03110 (tag 7F49): the protocol identifier and the
     * point, with all domain parameters too when asked for.
     */
    public byte[] encodePublicKey(Asn1ObjectId protocol, boolean withDomainParameters) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeTlv(body, 0x06, protocol.getContent());
        if (withDomainParameters) {
            int size = params.getFieldByteSize();
            writeTlv(body, 0x81, toFixed(params.getField(), size));
            writeTlv(body, 0x82, toFixed(params.getA(), size));
            writeTlv(body, 0x83, toFixed(params.getB(), size));
            writeTlv(body, 0x84, params.getGenerator().getEncodedPoint());
            // The length of the order comes from its own bit length and may differ from the field
            // size.
            writeTlv(body, 0x85, toFixed(params.getOrder(), (params.getOrder().bitLength() + 7) / 8));
        }
        writeTlv(body, 0x86, getEncodedPoint());
        if (withDomainParameters) {
            // Minimal signed form, e.g. a cofactor of 1 is the single byte 01.
            writeTlv(body, 0x87, params.getCofactor().toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two-byte tag 7F49: 0x7f written here, 0x49 as the tag byte of writeTlv.
        out.write(0x7f);
        writeTlv(out, 0x49, body.toByteArray());
        return out.toByteArray();
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) throws IOException {
        out.write(tag);
        int length = value.length;
        // DER lengths: below 128 one byte, below 256 81 xx, otherwise 82 xx xx. Example: 65 gives
        // 41, 200 gives 81 C8. write(int) keeps only the low 8 bits of each value.
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length);
        }
        out.write(value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EcContentSigner)) {
            return false;
        }
        EcContentSigner other = (EcContentSigner) o;
        // The domain parameters are not compared, so the same coordinates on two curves are equal.
        // Infinity equals only infinity.
        return isInfinity() ? other.isInfinity() : x.equals(other.x) && y.equals(other.y);
    }

    @Override
    public int hashCode() {
        // Matches equals: every point at infinity hashes to 0.
        return isInfinity() ? 0 : x.hashCode() ^ y.hashCode();
    }

    @Override
    public String toString() {
        return "EC point on " + params + (isInfinity() ? ": infinity" : ": " + HexUtil.toHex(encodePoint()));
    }
}
