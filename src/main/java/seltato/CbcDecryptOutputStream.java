package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * CBC decryption that removes padding data and writes just the decrypted plaintext.
 *
 */
public class CbcDecryptOutputStream extends OutputStream {

	/** The cipher's block size. */
	private int blockSize;

	/** The deciphered block while unpadding might still be required. */
	private byte[] decryptedBlock;

	/** The currently ciphered block, can be positive length quantity up to one blocksize. */
	private byte[] cipherBlock;

	/**
	 * The last block or the initialization list (result of the last encryption operation).
	 * The value is used as IV for the current block.
	 */
	private byte[] previousBlock;

	/** The position of the write pointer (or the length of the buffer block). */
	private int position;

	/** The target stream where to output the cleartext. */
	private OutputStream target;

	/** The cipher to decrypt the next block. */
	private BlockCipher cipher;

	/** <code>false</code> for the initialization list which does not get output. */
	private boolean firstBlockRead;

	/** Optional digest over the decrypted output. */
	private Sha1Digest digest;

	/**
	 * true: strip trailing zeros up to a 0x80 marker; false: strip a pad count, either fixed or
	 * taken from the last byte.
	 */
	private boolean isoPadding;

	/**
	 * Fixed number of pad bytes to strip; -1 means the count is read from the last decrypted byte.
	 */
	private int padCount;

	/**
	 * Constructor of the <code>CBCDecryptOutputStream</code> class.
	 *
	 * @param target The stream receiving the decrypted output.
	 * @param cipher The cipher instance to use.
	 */
	public CbcDecryptOutputStream(OutputStream target, BlockCipher cipher, boolean doDigest, boolean isoPadding) {
		this(target, cipher, doDigest, isoPadding, -1);
	}

	/**
	 * Constructor of the <code>CBCDecryptOutputStream</code> class.
	 *
	 * @param target The stream receiving the decrypted output.
	 * @param cipher The cipher instance to use.
	 */
	protected CbcDecryptOutputStream(OutputStream target, BlockCipher cipher, boolean doDigest, boolean isoPadding, int padCount) {
		this.target = target;
		this.cipher = cipher;
		this.blockSize = cipher.getBlockSize();
		this.isoPadding = isoPadding;
		this.padCount = padCount;
		this.decryptedBlock = new byte[this.blockSize];
		this.cipherBlock = new byte[this.blockSize];
		// Starts zeroed and is replaced by the IV, which is the first block written.
		this.previousBlock = new byte[this.blockSize];
		this.position = 0;
		if (doDigest) {
			this.digest = new Sha1Digest();
		}
	}

	/**
	 * Writes one encrypted byte.
	 *
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int singleByte) throws IOException {
		// do we have to flush first (i.e. decrypt a full block and write data)?
		flush();
		// write new byte...
		this.cipherBlock[this.position] = (byte) (singleByte & 0xFF);
		this.position++;
	}

	/**
	 * Writes encrypted bytes out.
	 *
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] targetBuffer, int targetOffset, int targetBufferSize) throws IOException {
		// flush runs before bytes are copied, not after, so a complete block stays buffered until
		// more data arrives. The final block is therefore still held when close or finish removes
		// padding.
		int writePtr = targetOffset;
		int remainingLength = targetBufferSize;
		while (remainingLength > 0) {
			// do we have to flush first (i.e. decrypt a full block and write data)?
			flush();
			// write new bytes
			int canCopy = Math.min(remainingLength, (this.blockSize - this.position));
			System.arraycopy(targetBuffer, writePtr, this.cipherBlock, this.position, canCopy);
			writePtr += canCopy;
			this.position += canCopy;
			remainingLength -= canCopy;
		}
	}

	private final void writeFinal(boolean removePadding) throws IOException {
		// The held-back last block must be complete. A partial block means the input length was
		// not a multiple of blockSize.
		if (this.position != this.blockSize) {
			throw new IOException("CBCDecrytOutputStream can only be closed after a multiple of blockSize has been written.");
		}
		this.decryptedBlock = decryptBlock(this.cipherBlock);
		int length = this.blockSize;
		if (removePadding) {
			if (this.isoPadding) {
				// The scan runs from the end: zeros are skipped and the first 0x80 marks where
				// padding starts; any other byte fails. With blockSize 8, 41 42 80 00 00 00 00 00
				// keeps 2 bytes.
				for (int i = this.blockSize - 1; i >= 0; i--) {
					byte b = this.decryptedBlock[i];
					if (b == (byte) 0x80) {
						length = i;
						break;
					} else if (b != 0) {
						throw new IOException("Illegal byte in ISO padding = " + b + ". Incorrect key/password?");
					}
				}
			} else {
				// With blockSize 16, a last byte of 0x05 keeps 11 bytes. A count equal to
				// blockSize keeps nothing; a larger count fails.
				int padCount = this.padCount >= 0 ? this.padCount : (this.decryptedBlock[this.blockSize - 1] & 0xFF);
				if (padCount > this.blockSize) {
					throw new IOException("Illegal CBC pad count = " + padCount + ". Incorrect key/password?");
				}
				length -= padCount;
			}
		}
		// Only the unpadded plaintext is written and included in the digest.
		this.target.write(this.decryptedBlock, 0, length);
		if (this.digest != null) {
			this.digest.update(this.decryptedBlock, 0, length);
		}
	}

	/**
	 * Closes the stream and decrypted the last block. The decrypted block length is reduced to the length without padding.
	 *
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		// The target stream is not closed here.
		writeFinal(true);
	}

	/**
	 * Writes the final block without removing any padding.
	 */
	public void finish() throws IOException {
		writeFinal(false);
	}

	/**
	 * Used to decrypt a single block.
	 *
	 * @param cipheredBlock The encrypted block.
	 * @return The decrypted block.
	 */
	private final byte[] decryptBlock(byte[] cipheredBlock) {
		// create output block
		byte[] block = new byte[this.blockSize];
		// decrypt block
		byte[] cipheredData = this.cipher.processBlock(cipheredBlock);
		// apply previous ciphertext for chaining
		for (int i = 0; i < this.blockSize; i++) {
			block[i] = (byte) (cipheredData[i] ^ this.previousBlock[i]);
		}
		// prepare previous ciphertext for next block
		System.arraycopy(cipheredBlock, 0, this.previousBlock, 0, this.blockSize);
		return block;
	}

	/**
	 * Decrypts and writes out a fully buffered block; the first block is taken as the initialization list.
	 *
	 * @throws IOException If there are writing errors or issues with the decryption.
	 */
	@Override
	public void flush() throws IOException {
		if (this.position >= this.blockSize) {
			// full block read; decrypt and write out unless it is the IV then:
			if (!this.firstBlockRead) {
				// this block is really the initialization list not part of the ciphered payload
				System.arraycopy(this.cipherBlock, 0, this.previousBlock, 0, this.blockSize);
				this.firstBlockRead = true;
			} else {
				// this is a ciphered block; lets decode it!
				// DECRYPT!
				this.decryptedBlock = decryptBlock(this.cipherBlock);
				this.target.write(this.decryptedBlock);
				if (this.digest != null) {
					this.digest.update(this.decryptedBlock);
				}
			}
			position = 0;
		}
	}
}
