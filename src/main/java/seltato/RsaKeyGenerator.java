package seltato;

import java.math.BigInteger;
import java.util.Random;

/**
 * Generates RSA key pairs with the public exponent 65537 and a modulus of the requested size.
 */
public class RsaKeyGenerator {

    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

    private final int modulusBits;
    private final Random random;

    /**
     * @param modulusBits
     *            the size of the modulus in bits, at least 512
     * @param random
     *            the source of randomness, a strong one for keys in use
     */
    public RsaKeyGenerator(int modulusBits, Random random) {
        if (modulusBits < 512) {
            throw new IllegalArgumentException("RSA modulus of " + modulusBits + " bits is too short.");
        }
        this.modulusBits = modulusBits;
        this.random = random;
    }

    /**
     * Generates a key pair: two primes of half the modulus size whose product has exactly the
     * requested size and for which 65537 is invertible.
     *
     * @return the new key pair
     */
    public RsaKeyPair generate() {
        // Splits the modulus size, giving p the extra bit when odd: 2049 bits gives 1025 and 1024.
        int pBits = (modulusBits + 1) / 2;
        int qBits = modulusBits - pBits;
        while (true) {
            BigInteger p = BigInteger.probablePrime(pBits, random);
            BigInteger q = BigInteger.probablePrime(qBits, random);
            // Equal primes would make the modulus a square; the loop draws again.
            if (p.equals(q)) {
                continue;
            }
            BigInteger n = p.multiply(q);
            // Two primes of these sizes can give a product one bit short, for example 1023 instead
            // of 1024 bits; such pairs are drawn again.
            if (n.bitLength() != modulusBits) {
                continue;
            }
            BigInteger pMinus1 = p.subtract(BigInteger.ONE);
            BigInteger qMinus1 = q.subtract(BigInteger.ONE);
            BigInteger phi = pMinus1.multiply(qMinus1);
            if (!PUBLIC_EXPONENT.gcd(phi).equals(BigInteger.ONE)) {
                continue;
            }
            // d is taken modulo lambda = lcm(p - 1, q - 1), not modulo phi.
            BigInteger lambda = phi.divide(pMinus1.gcd(qMinus1));
            BigInteger d = PUBLIC_EXPONENT.modInverse(lambda);
            // p is kept the larger of the two before the CRT key is built.
            if (p.compareTo(q) < 0) {
                BigInteger t = p;
                p = q;
                q = t;
            }
            return new RsaKeyPair(new RsaPrivateCrtKey(PUBLIC_EXPONENT, d, p, q), new RsaPublicKey(n, PUBLIC_EXPONENT));
        }
    }

    /** Same as {@link #generate()}. */
    public RsaKeyPair generateKeyPair() {
        return generate();
    }
}
