package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * CBC encryption of the data written to it, the counterpart of {@link CbcDecryptOutputStream}.
 * Each full block is encrypted and written out at once; {@link #close()} pads the last block and
 * writes it. The padding is ISO 7816-4 (0x80 followed by zeros) or the pad count repeated in every
 * pad byte (PKCS#7), always at least one byte. Optionally the initialization vector is written
 * first, as {@link CbcDecryptOutputStream} reads it. The target stream is never closed here.
 */
public class CipherEncryptStream extends OutputStream {

	/** The cipher that encrypts one block. */
	private final BlockCipher cipher;

	/** The cipher's block size. */
	private final int blockSize;

	/** The last ciphertext block, at first the initialization vector: chained into the next block. */
	private final byte[] previousBlock;

	/** The plaintext collected for the next block. */
	private final byte[] plainBlock;

	/** The number of bytes in plainBlock. */
	private int position;

	/** Whether the initialization vector still has to be written before the first output. */
	private boolean ivPending;

	/** true: ISO 7816-4 padding; false: PKCS#7 padding. */
	private final boolean isoPadding;

	/** Whether the last block was written. */
	private boolean finished;

	/** The stream receiving the ciphertext. */
	private OutputStream target;

	/**
	 * @param target     the stream receiving the ciphertext; may be null when {@link #setOutput}
	 *                   follows before the first write
	 * @param cipher     the cipher, set up for encryption
	 * @param iv         the initialization vector, one block; null or shorter gives zeros
	 * @param writeIv    whether the initialization vector is written in front of the ciphertext
	 * @param isoPadding true for ISO 7816-4 padding, false for PKCS#7 padding
	 */
	public CipherEncryptStream(OutputStream target, BlockCipher cipher, byte[] iv, boolean writeIv, boolean isoPadding) {
		this.target = target;
		this.cipher = cipher;
		this.blockSize = cipher.getBlockSize();
		this.previousBlock = new byte[this.blockSize];
		if (iv != null) {
			// A shorter IV is completed with zeros; a longer one is cut to one block.
			System.arraycopy(iv, 0, this.previousBlock, 0, Math.min(iv.length, this.blockSize));
		}
		this.plainBlock = new byte[this.blockSize];
		this.ivPending = writeIv;
		this.isoPadding = isoPadding;
	}

	/**
	 * Switches the output to another stream; the chaining goes on, so the outputs written to all
	 * streams together form one ciphertext.
	 */
	public void setOutput(OutputStream target) {
		this.target = target;
	}

	@Override
	public void write(int singleByte) throws IOException {
		checkOpen();
		// A full block is encrypted at once, so position stays below blockSize between calls.
		this.plainBlock[this.position++] = (byte) (singleByte & 0xFF);
		if (this.position == this.blockSize) {
			encryptAndWrite();
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		checkOpen();
		int readPtr = offset;
		int remaining = length;
		while (remaining > 0) {
			// Copies only what fits in the current block. Example: block 16, position 10, length
			// 20 gives 6 bytes to finish this block and 14 for the next.
			final int canCopy = Math.min(remaining, this.blockSize - this.position);
			System.arraycopy(buffer, readPtr, this.plainBlock, this.position, canCopy);
			this.position += canCopy;
			readPtr += canCopy;
			remaining -= canCopy;
			if (this.position == this.blockSize) {
				encryptAndWrite();
			}
		}
	}

	@Override
	public void flush() throws IOException {
		if (this.target != null) {
			this.target.flush();
		}
	}

	/**
	 * Pads the data written so far and writes the last block. Further writes fail.
	 */
	public void finish() throws IOException {
		if (this.finished) {
			return;
		}
		// position is below blockSize here, so padLength is 1 to blockSize, and data ending on a
		// block boundary gets a whole block of padding. Example: 13 bytes in a 16-byte block gives
		// three 0x03, or 0x80 0x00 0x00.
		final int padLength = this.blockSize - this.position;
		if (this.isoPadding) {
			this.plainBlock[this.position++] = (byte) 0x80;
			while (this.position < this.blockSize) {
				this.plainBlock[this.position++] = 0;
			}
		} else {
			while (this.position < this.blockSize) {
				this.plainBlock[this.position++] = (byte) padLength;
			}
		}
		encryptAndWrite();
		this.finished = true;
	}

	/**
	 * Same as {@link #finish()}; the target stream stays open.
	 */
	@Override
	public void close() throws IOException {
		finish();
		// Flushes the target but leaves it open.
		flush();
	}

	private void checkOpen() throws IOException {
		if (this.finished) {
			throw new IOException("The encryption stream is already closed.");
		}
	}

	private void encryptAndWrite() throws IOException {
		if (this.target == null) {
			throw new IOException("The encryption stream has no output.");
		}
		if (this.ivPending) {
			// previousBlock still holds the IV before the first block; the IV goes to whichever
			// stream is the target at the first encrypted block.
			this.target.write(this.previousBlock);
			this.ivPending = false;
		}
		final byte[] chained = new byte[this.blockSize];
		for (int i = 0; i < this.blockSize; i++) {
			// CBC chaining: the plaintext is XORed with the previous ciphertext block, for the
			// first block the IV.
			chained[i] = (byte) (this.plainBlock[i] ^ this.previousBlock[i]);
		}
		final byte[] encrypted = this.cipher.encryptBlock(chained);
		// Keeps this ciphertext block as the chaining value for the next block.
		System.arraycopy(encrypted, 0, this.previousBlock, 0, this.blockSize);
		this.target.write(encrypted, 0, this.blockSize);
		this.position = 0;
	}
}
