package seltato;

import java.io.IOException;
import java.io.InputStream;

/**
 * Block cipher decryption in CBC mode.
 *
 */
public final class CbcDecryptInputStream extends InputStream {

	private int blockSize;
	private byte[] plainBlock;
	private byte[] cipherBlock;
	private byte[] previousBlock;
	private int position;
	private InputStream source;
	BlockCipher cipher;

	/**
	 * The first blockSize bytes of the source are taken as the IV. The constructor blocks until
	 * they are read and throws IOException if the stream ends first.
	 */
	public CbcDecryptInputStream(InputStream source, BlockCipher cipher) throws IOException {
		this.blockSize = cipher.getBlockSize();
		this.plainBlock = new byte[this.blockSize];
		this.cipherBlock = new byte[this.blockSize];
		this.source = source;
		this.cipher = cipher;
		// "Inject" first cipher block which is used as IV:
		previousBlock = new byte[this.blockSize];
		int ptr = 0;
		while (ptr < this.blockSize) {
			int read = source.read(previousBlock, ptr, this.blockSize - ptr);
			if (read < 0) {
				throw new IOException("End of stream in CipherInputStream before reading init list");
			}
			ptr += read;
		}
		// MAX_VALUE marks the plaintext buffer as empty. blockSize - position is then negative, so
		// the first read copies nothing and fetches a block.
		position = Integer.MAX_VALUE;
	}

	/**
	 * Not really available.
	 *
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() {
		// Always 0, because plaintext only becomes available a whole block at a time during read.
		return 0;
	}

	/**
	 * Closes the underlying stream.
	 *
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		this.source.close();
	}

	/**
	 * Reads one unencrypted byte.
	 *
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		// is a new block required?
		if (position >= blockSize) {
			// we actually need input:
			int ptr = 0;
			while (ptr < blockSize) {
				int read = source.read(this.cipherBlock, ptr, (this.blockSize - ptr));
				// Returns -1 at end of stream. No padding is removed; the caller has to deal with
				// it.
				if (read < 0) {
					// end of stream (pad detection is the job of the client)
					return read;
				}
				ptr += read;
			}
			// DECRYPT!
			plainBlock = decryptBlock(this.cipherBlock);
			position = 0;
		}
		int result = (plainBlock[position] & 0xFF);
		position++;
		return result;
	}

	/**
	 * Reads unencrypted bytes.
	 *
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] targetBuffer, int targetOffset, int targetBufferSize) throws IOException {
		int writePtr = targetOffset;
		int remainingLength = targetBufferSize;
		int result = 0;
		while (remainingLength > 0) {
			// are there still buffered plaintext bytes:
			int canCopy = Math.min(remainingLength, (this.blockSize - position));
			if (canCopy > 0) {
				// okay, there are bytes available in buffer:
				System.arraycopy(this.plainBlock, position, targetBuffer, writePtr, canCopy);
				writePtr += canCopy;
				position += canCopy;
				remainingLength -= canCopy;
				result += canCopy;
			}
			// is a new block required?
			if (position >= blockSize) {
				// we actually need input:
				int ptr = 0;
				while (ptr < blockSize) {
					int read = source.read(this.cipherBlock, ptr, blockSize - ptr);
					if (read < 0) {
						// end of stream (pad detection is the job of the client)
						if (ptr != 0) {
							throw new IOException("Read EOF on an CBC input stream to decrypt after reading only " + ptr + " of the final block.");
						}
						if (result < 1) {
							return -1;
						} else {
							return result;
						}
					}
					ptr += read;
				}
				// DECRYPT!
				plainBlock = decryptBlock(cipherBlock);
				position = 0;
				// continue single block loop ...
			}
		}
		return result;
	}

	/**
	 * Used to decrypt a single block.
	 *
	 * @param cipheredBlock The encrypted block.
	 * @return The decrypted block.
	 */
	private final byte[] decryptBlock(byte[] cipheredBlock) {
		// create output block
		byte[] block = new byte[blockSize];
		// decrypt block
		byte[] cipheredData = cipher.processBlock(cipheredBlock);
		// apply previous ciphertext for chaining
		for (int i = 0; i < blockSize; i++) {
			// CBC: plaintext = D(ciphertext) XOR previous ciphertext, where the IV serves as the
			// previous ciphertext for the first block.
			block[i] = (byte) (cipheredData[i] ^ previousBlock[i]);
		}
		// prepare previous ciphertext for next block
		System.arraycopy(cipheredBlock, 0, previousBlock, 0, blockSize);
		return block;
	}

}
