package seltato;

/**
 * The result of merging several CMS signatures over one document into one signature: the DER
 * encoded merged signature and how many signers it holds.
 */
public class MergedSignature {

	private final byte[] content;
	private final int signerCount;

	public MergedSignature(byte[] content, int signerCount) {
		// The array is stored as given, so a caller's later changes show through getContent.
		this.content = content;
		this.signerCount = signerCount;
	}

	/** @return the DER encoding of the merged signature */
	public byte[] getContent() {
		return content;
	}

	/** @return the number of signer infos in the merged signature */
	public int getSignerCount() {
		return signerCount;
	}
}
