package seltato;

import java.math.BigInteger;

/**
 * One share of a secret split with Shamir's scheme: the point (index, value) of the sharing
 * polynomial.
 */
public final class SharePoint {

    private final BigInteger index;

    private final BigInteger value;

    /**
     * No checks here. split gives indexes 1 to n, and combine needs them distinct within the first
     * k.
     */
    public SharePoint(BigInteger index, BigInteger value) {
        this.index = index;
        this.value = value;
    }

    /** The x coordinate of the share, 1 to n. */
    public BigInteger getIndex() {
        return index;
    }

    /** The value of the polynomial at the index. */
    public BigInteger getValue() {
        return value;
    }
}
