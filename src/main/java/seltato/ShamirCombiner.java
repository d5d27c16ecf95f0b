package seltato;

import java.math.BigInteger;
import java.util.Random;

/**
 * Shamir's secret sharing over a prime field: a secret is split into n shares of which any k
 * give it back, while fewer reveal nothing about it.
 */
public final class ShamirCombiner {

    /**
     * Accepts a composite with probability at most 2^-64.
     */
    private static final int PRIME_CERTAINTY = 64;

    private ShamirCombiner() {
    }

    /**
     * Splits the secret (read as an unsigned number) into n shares, k of which are needed to
     * recover it. The field prime is chosen at random, one bit longer than the secret.
     */
    public static ShamirSplitResult split(byte[] secret, int n, int k, Random random) {
        // Each share needs k >= 1 and at least as many shares as are required.
        if (k < 1 || n < k) {
            throw new IllegalArgumentException("Cannot split a secret into " + n + " shares of which " + k + " are required.");
        }
        final BigInteger value = new BigInteger(1, secret);
        // The prime has exactly this many bits, so it is at least 2^(bits-1) and larger than any
        // secret of this length: a 16-byte secret gives a 129-bit prime. An empty secret gives 1
        // bit, which probablePrime rejects with an ArithmeticException.
        final int bits = Math.max(value.bitLength(), secret.length * 8) + 1;
        final BigInteger prime = BigInteger.probablePrime(bits, random);
        // polynomial a0 + a1 x + ... + a(k-1) x^(k-1) with a0 = secret
        final BigInteger[] coefficients = new BigInteger[k];
        coefficients[0] = value;
        for (int i = 1; i < k; i++) {
            BigInteger c;
            // Draws until the coefficient lies in 1 to prime-1, so every coefficient is a nonzero
            // field element.
            do {
                c = new BigInteger(bits, random);
            } while (c.signum() == 0 || c.compareTo(prime) >= 0);
            coefficients[i] = c;
        }
        final SharePoint[] shares = new SharePoint[n];
        // Indexes start at 1; the value at 0 would be the secret itself.
        for (int x = 1; x <= n; x++) {
            final BigInteger bx = BigInteger.valueOf(x);
            BigInteger y = BigInteger.ZERO;
            // Horner's rule, reduced at each step: a0 = 5, a1 = 3 at x = 2 gives 11 mod prime.
            for (int i = k - 1; i >= 0; i--) {
                y = y.multiply(bx).add(coefficients[i]).mod(prime);
            }
            shares[x - 1] = new SharePoint(bx, y);
        }
        return new ShamirSplitResult(shares, prime);
    }

    /**
     * Recovers the secret from the first k shares by Lagrange interpolation at zero.
     */
    public static BigInteger combine(SharePoint[] shares, int k, BigInteger prime) {
        // Only the first k shares are used; any further ones are ignored.
        if (shares == null || shares.length < k) {
            throw new IllegalArgumentException("At least " + k + " shares are needed to recover the secret.");
        }
        if (!prime.isProbablePrime(PRIME_CERTAINTY)) {
            throw new IllegalArgumentException("The modulus of the shares is no prime.");
        }
        BigInteger secret = BigInteger.ZERO;
        for (int i = 0; i < k; i++) {
            BigInteger numerator = BigInteger.ONE;
            BigInteger denominator = BigInteger.ONE;
            final BigInteger xi = shares[i].getIndex();
            for (int j = 0; j < k; j++) {
                if (i == j) {
                    continue;
                }
                final BigInteger xj = shares[j].getIndex();
                // Lagrange basis at x = 0: the product of (0 - xj) over j != i.
                numerator = numerator.multiply(xj.negate()).mod(prime);
                // Two shares with the same index make this zero, and modInverse then throws an
                // ArithmeticException.
                denominator = denominator.multiply(xi.subtract(xj)).mod(prime);
            }
            final BigInteger term = shares[i].getValue().multiply(numerator).multiply(denominator.modInverse(prime));
            secret = secret.add(term).mod(prime);
        }
        // Comes back as an unsigned number, so leading zero bytes of the split secret are not
        // restored.
        return secret;
    }
}
