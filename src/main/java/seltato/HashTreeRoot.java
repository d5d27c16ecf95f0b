package seltato;

/**
 * The four hash values a node of an evidence record's hash tree yields (RFC 4998). A leaf gives
 * its own hash in all four; an inner node gives
 * <ol>
 * <li>the hash over its children's first hashes in child order,</li>
 * <li>the hash over its children's second hashes sorted by their bytes (the RFC 4998 order),</li>
 * <li>the hash over the same hashes as a sorted set without duplicates (the DER SET order),</li>
 * <li>the hash over its children's third hashes in child order (the over hashes in original
 * order).</li>
 * </ol>
 */
public final class HashTreeRoot {

	private final byte[] firstHash;
	private final byte[] secondHash;
	private final byte[] thirdHash;
	private final byte[] fourthHash;

	public HashTreeRoot(byte[] firstHash, byte[] secondHash, byte[] thirdHash, byte[] fourthHash) {
		// The arrays are stored as passed and the getters return them unchanged, so changing one
		// afterwards changes this root. No argument is checked for null.
		this.firstHash = firstHash;
		this.secondHash = secondHash;
		this.thirdHash = thirdHash;
		this.fourthHash = fourthHash;
	}

	public byte[] getFirstHash() {
		return firstHash;
	}

	public byte[] getSecondHash() {
		return secondHash;
	}

	public byte[] getThirdHash() {
		return thirdHash;
	}

	public byte[] getFourthHash() {
		return fourthHash;
	}

	/**
	 * Gets the root hash in the order RFC 4998 prescribes: the children's hashes sorted by their
	 * bytes.
	 */
	public byte[] getHash() {
		// The same array as getSecondHash and getBinaryHash.
		return secondHash;
	}

	/**
	 * Gets the root hash over the children's hashes sorted by their bytes.
	 */
	public byte[] getBinaryHash() {
		return secondHash;
	}

	/**
	 * Gets the root hash over the children's hashes in the order of a DER encoded SET.
	 */
	public byte[] getSortedHash() {
		// The same array as getThirdHash.
		return thirdHash;
	}

	/**
	 * Gets the root hash over the over hashes of the children in their original order.
	 */
	public byte[] getOriginalHash() {
		// The same array as getFourthHash.
		return fourthHash;
	}
}
