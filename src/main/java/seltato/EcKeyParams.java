package seltato;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Domain parameters of an elliptic curve over a prime field, y^2 = x^3 + ax + b mod p, with its
 * base point (generator), the order n of the base point and the cofactor h. They do the curve
 * arithmetic for the points of the curve (EcContentSigner), key pair generation and the
 * Diffie-Hellman key agreement. Named curves are known by their object identifier.
 */
public class EcKeyParams {

    /** Named curves by the content octets of their object identifier, in hex. */
    private static final Map<String, EcKeyParams> NAMED = new LinkedHashMap<String, EcKeyParams>();

    static {
        // A curve the installed providers do not know is logged and skipped, so NAMED may lack it
        // at run time.
        registerJdkCurve("secp256r1", "1.2.840.10045.3.1.7");
        registerJdkCurve("secp384r1", "1.3.132.0.34");
        registerJdkCurve("secp521r1", "1.3.132.0.35");
        // RFC 5639
        registerCurve("brainpoolP256r1", "1.3.36.3.3.2.8.1.1.7",
                "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377",
                "7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9",
                "26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6",
                "8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262",
                "547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997",
                "A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7");
    }

    private final String name;
    private final byte[] curveOid;
    private final BigInteger p;
    private final BigInteger a;
    private final BigInteger b;
    private final BigInteger n;
    private final BigInteger h;
    /**
     * Not final because setGenerator replaces the base point; this is why create and fromAsn hand
     * out copies rather than the registered curve.
     */
    private BigInteger gx;
    private BigInteger gy;

    public EcKeyParams(String name, byte[] curveOid, BigInteger p, BigInteger a, BigInteger b, BigInteger gx,
            BigInteger gy, BigInteger n, BigInteger h) {
        this.name = name;
        this.curveOid = curveOid;
        this.p = p;
        // a and b are reduced mod p so that the equality checks in fromAsn compare canonical
        // values; the generator coordinates are stored as given.
        this.a = a.mod(p);
        this.b = b.mod(p);
        this.gx = gx;
        this.gy = gy;
        this.n = n;
        this.h = h;
    }

    /** A copy, so a changed generator (PACE mapping) does not touch the named curve. */
    protected EcKeyParams(EcKeyParams other) {
        // The copy shares the BigInteger values and the identifier array; only the generator
        // fields become independent of the original.
        this(other.name, other.curveOid, other.p, other.a, other.b, other.gx, other.gy, other.n, other.h);
    }

    private static void registerJdkCurve(String name, String oid) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(name));
            ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
            // The cast assumes a prime field. A binary-field curve throws ClassCastException,
            // which is caught below and treated as an unavailable curve.
            BigInteger prime = ((ECFieldFp) spec.getCurve().getField()).getP();
            register(new EcKeyParams(name, Asn1ObjectId.oid(oid), prime, spec.getCurve().getA(), spec.getCurve().getB(),
                    spec.getGenerator().getAffineX(), spec.getGenerator().getAffineY(), spec.getOrder(),
                    BigInteger.valueOf(spec.getCofactor())));
        } catch (Exception e) {
            Logger.logWarning("Elliptic curve " + name + " is not available: " + e.getMessage());
        }
    }

    private static void registerCurve(String name, String oid, String p, String a, String b, String gx, String gy,
            String n) {
        // Every curve registered this way gets cofactor 1.
        register(new EcKeyParams(name, Asn1ObjectId.oid(oid), new BigInteger(p, 16), new BigInteger(a, 16),
                new BigInteger(b, 16), new BigInteger(gx, 16), new BigInteger(gy, 16), new BigInteger(n, 16),
                BigInteger.ONE));
    }

    /** Registers a curve whose base point lies on it and has the stated order. */
    private static void register(EcKeyParams params) {
        EcContentSigner g = params.getGenerator();
        // A generator off the curve, or one where n·G is not the point at infinity, keeps the
        // curve out of NAMED.
        if (!params.isOnCurve(g.getX(), g.getY()) || !params.multiply(g, params.n).isInfinity()) {
            Logger.logError("The parameters of the elliptic curve " + params.name + " are inconsistent; not used.");
            return;
        }
        // Keyed by the hex of the identifier's content octets. A later registration with the same
        // identifier replaces the earlier one.
        NAMED.put(HexUtil.toHex(params.curveOid), params);
    }

    /** The named curve with this identifier (a new copy). */
    public static EcKeyParams create(Asn1ObjectId curveOid) throws ParseException {
        EcKeyParams named = NAMED.get(HexUtil.toHex(curveOid.getContent()));
        if (null == named) {
            throw new ParseException("Unsupported elliptic curve " + curveOid.toDottedString(), 0);
        }
        // A copy, so setGenerator on the result leaves the registered curve unchanged.
        return new EcKeyParams(named);
    }

    /**
     * The parameters of an EC public key in a SubjectPublicKeyInfo: a named curve identifier or
     * explicit prime field parameters (RFC 3279 ECParameters).
     */
    public static EcKeyParams fromAsn(AsnObject parameters) throws ParseException {
        if (parameters instanceof Asn1ObjectId) {
            return create((Asn1ObjectId) parameters);
        }
        if (!(parameters instanceof Asn1Sequence)) {
            throw new ParseException("EC key parameters are neither a named curve nor explicit parameters: " + parameters, 0);
        }
        try {
            Asn1Sequence seq = (Asn1Sequence) parameters;
            // Element 1 of the sequence is the field identifier, whose element 1 is the prime p.
            // Element 2 is the curve, element 3 the encoded base point, element 4 the order and
            // the optional element 5 the cofactor.
            Asn1Sequence fieldId = (Asn1Sequence) seq.getElement(1);
            BigInteger prime = ((AsnInteger) fieldId.getElement(1)).getBigInteger();
            Asn1Sequence curve = (Asn1Sequence) seq.getElement(2);
            // a and b are read as unsigned octet strings; the constructor reduces them mod p.
            BigInteger a = new BigInteger(1, ((AsnOctetString) curve.getElement(0)).getOctets());
            BigInteger b = new BigInteger(1, ((AsnOctetString) curve.getElement(1)).getOctets());
            byte[] base = ((AsnOctetString) seq.getElement(3)).getOctets();
            BigInteger order = ((AsnInteger) seq.getElement(4)).getBigInteger();
            BigInteger cofactor = seq.size() > 5 ? ((AsnInteger) seq.getElement(5)).getBigInteger() : BigInteger.ONE;
            // The generator is set only after the base point is decoded, because decoding needs
            // these parameters.
            EcKeyParams explicit = new EcKeyParams("explicit", null, prime, a, b, BigInteger.ZERO, BigInteger.ZERO, order,
                    cofactor);
            EcContentSigner g = new EcContentSigner(explicit, base);
            explicit.setGenerator(g);
            // Explicit parameters equal to a named curve in p, a, b, generator x and n come back
            // as a copy of that curve, with its name and identifier.
            for (EcKeyParams named : NAMED.values()) {
                if (named.p.equals(prime) && named.a.equals(explicit.a) && named.b.equals(explicit.b)
                        && named.gx.equals(explicit.gx) && named.n.equals(order)) {
                    return new EcKeyParams(named);
                }
            }
            return explicit;
        } catch (ClassCastException | IndexOutOfBoundsException | java.io.IOException e) {
            throw new ParseException("Invalid explicit EC key parameters: " + e, 0);
        }
    }

    /** The content octets of the curve identifier; null for explicit parameters. */
    public byte[] getCurveOid() {
        return curveOid;
    }

    /** The prime p of the field. */
    public BigInteger getField() {
        return p;
    }

    public BigInteger getOrder() {
        return n;
    }

    public BigInteger getCofactor() {
        return h;
    }

    public BigInteger getA() {
        return a;
    }

    public BigInteger getB() {
        return b;
    }

    /** Size of the field elements in bits. */
    public int getFieldBitSize() {
        return p.bitLength();
    }

    /** Size of the field elements in bytes, the length of a coordinate in an encoded point. */
    public int getFieldByteSize() {
        // Rounds up to whole bytes. For example, (256 + 7) / 8 = 32, and a 521-bit prime gives 66.
        return (p.bitLength() + 7) / 8;
    }

    public EcContentSigner getGenerator() {
        // Returns a new point object on each call.
        return new EcContentSigner(this, gx, gy);
    }

    /** Replaces the base point, as PACE does with its mapped generator. */
    public void setGenerator(EcContentSigner generator) {
        this.gx = generator.getX();
        this.gy = generator.getY();
    }

    boolean isOnCurve(BigInteger x, BigInteger y) {
        // Tests y^2 = x^3 + ax + b mod p. The coordinates themselves are not range-checked against
        // p.
        BigInteger left = y.multiply(y).mod(p);
        BigInteger right = x.pow(3).add(a.multiply(x)).add(b).mod(p);
        return left.equals(right);
    }

    /** A new key pair: a private value in [1, n-1] and its point on the curve. */
    public EcKeyPair generateKeyPair(Random random) throws ParseException {
        BigInteger d;
        do {
            // 64 extra random bits before the reduction mod n make the bias toward small values
            // negligible. A zero result is drawn again, so d lies in [1, n-1].
            d = new BigInteger(n.bitLength() + 64, random).mod(n);
        } while (d.signum() == 0);
        EcContentSigner q = multiply(getGenerator(), d);
        if (q.isInfinity()) {
            throw new ParseException("Key generation on " + name + " gave the point at infinity", 0);
        }
        return new EcKeyPair(this, d, q);
    }

    /** Diffie-Hellman: the shared point of our private value and the other public point. */
    public EcContentSigner agreePoint(BigInteger privateKey, EcContentSigner publicPoint) throws ParseException {
        // Multiplying by the cofactor h sends a point of a small subgroup to infinity, which is
        // rejected below. With h = 1 this is plain d·Q.
        EcContentSigner shared = multiply(publicPoint, privateKey.multiply(h));
        if (shared.isInfinity()) {
            throw new ParseException("The key agreement gave the point at infinity", 0);
        }
        return shared;
    }

    /** Diffie-Hellman: the x coordinate of the shared point. */
    public BigInteger computeSharedSecret(BigInteger privateKey, EcContentSigner publicPoint) throws ParseException {
        return agreePoint(privateKey, publicPoint).getX();
    }

    /** Diffie-Hellman: the x coordinate of the shared point as a field-size octet string. */
    public byte[] agreeSecret(BigInteger privateKey, EcContentSigner publicPoint) throws ParseException {
        // The result is sized to getFieldByteSize(), for example 32 bytes on a 256-bit curve,
        // whatever the size of x.
        return EcContentSigner.toFixed(computeSharedSecret(privateKey, publicPoint), getFieldByteSize());
    }

    /** Point addition in affine coordinates; null coordinates mark the point at infinity. */
    EcContentSigner add(EcContentSigner first, EcContentSigner second) {
        if (first.isInfinity()) {
            return second;
        }
        if (second.isInfinity()) {
            return first;
        }
        BigInteger x1 = first.getX(), y1 = first.getY(), x2 = second.getX(), y2 = second.getY();
        BigInteger lambda;
        // Equal x means either P + (-P) or a doubling. Adding -P, or doubling a point with y = 0,
        // gives infinity. Otherwise the tangent slope (3x^2 + a) / 2y applies.
        if (x1.equals(x2)) {
            if (!y1.equals(y2) || y1.signum() == 0) {
                // Null coordinates mark the point at infinity.
                return new EcContentSigner(this, null, null);
            }
            lambda = x1.multiply(x1).multiply(BigInteger.valueOf(3)).add(a)
                    .multiply(y1.shiftLeft(1).modInverse(p)).mod(p);
        } else {
            // Chord slope (y2 - y1) / (x2 - x1). Here x1 != x2, so the inverse exists mod the
            // prime p.
            lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
        }
        BigInteger x3 = lambda.multiply(lambda).subtract(x1).subtract(x2).mod(p);
        BigInteger y3 = lambda.multiply(x1.subtract(x3)).subtract(y1).mod(p);
        return new EcContentSigner(this, x3, y3);
    }

    /** Scalar multiplication (double and add). */
    EcContentSigner multiply(EcContentSigner point, BigInteger k) {
        EcContentSigner result = new EcContentSigner(this, null, null);
        EcContentSigner addend = point;
        // bitLength and testBit need a non-negative scalar, so a negative one is first reduced mod
        // n. For example, -1 becomes n - 1, which gives -P for a point of order n. A zero scalar
        // skips the loop and returns infinity.
        BigInteger scalar = k.signum() < 0 ? k.mod(n) : k;
        // Right-to-left binary method: bit i of the scalar adds 2^i·P to the result.
        for (int i = 0; i < scalar.bitLength(); i++) {
            if (scalar.testBit(i)) {
                result = add(result, addend);
            }
            addend = add(addend, addend);
        }
        return result;
    }

    @Override
    public String toString() {
        // Explicit parameters have no identifier and show only their name.
        return null == curveOid ? name : name + " (" + Asn1ObjectId.of(curveOid).toDottedString() + ")";
    }
}
