package seltato;

import java.math.BigInteger;

/**
 * The shares of a secret split with Shamir's scheme and the prime of the field they are computed
 * in, which is needed to combine them again.
 */
public final class ShamirSplitResult {

    private final SharePoint[] shares;

    private final BigInteger prime;

    /**
     * Keeps the given array; getShares returns that same array, so changes to it reach this
     * result.
     */
    public ShamirSplitResult(SharePoint[] shares, BigInteger prime) {
        this.shares = shares;
        this.prime = prime;
    }

    public SharePoint[] getShares() {
        return shares;
    }

    public BigInteger getPrime() {
        return prime;
    }
}
