/*
 * Sets up the AES streams and the HMAC computation for CBC cipher suites. On the server side
 * (initEncryptor, initDecryptor) it encrypts with serverWriteKey and decrypts with clientWriteKey.
 * The Alt methods, used on the client side, swap the two keys. Each init call replaces the shared
 * encryptStream or decryptStream along with its output buffer. The engine field must hold an HMAC
 * before encryptBlock or decryptBlock runs; the SHA-1 and SHA-256 subclasses set it in their
 * constructors.
 */
package seltato;

import java.io.ByteArrayOutputStream;

public abstract class AbstractCbcTlsCipher extends AbstractTlsCipher {
    protected Hmac engine;

    @Override
    protected void initEncryptor(byte[] iv_) throws TlsAlertException {
        try {
            AesKey cipher;
            
            cipher = new AesKey(serverWriteKey);
            
            // A fresh buffer on each restart means the caller's toByteArray only sees output
            // produced under the new IV.
            serverCipherOut = new ByteArrayOutputStream();

            encryptStream = new CipherEncryptStream(serverCipherOut, cipher, 
                    iv_, false, false);
        } catch (Exception e) {
            // Any setup failure, such as a key the AES class rejects, becomes a TLS alert carrying
            // the cause.
            throw new TlsAlertException(e.toString(), e);
        }
    }

    @Override
    protected void initDecryptor(byte[] iv_) throws TlsAlertException {
        try {
            AesKey cipher;
            
            cipher = new AesKey(clientWriteKey);
            
            clientPlainOut = new ByteArrayOutputStream();
            decryptStream = new CbcDecryptOutputStream(clientPlainOut, cipher,
                    false, false);
            // The decryptor takes the IV as its first input bytes, whereas the encryptor receives
            // it as a constructor argument.
            decryptStream.write(iv_);
            
        } catch (Exception e) {
            throw new TlsAlertException(e.toString(), e);
        }
    }

    @Override
    protected void initAltEncryptor(byte[] iv_) throws TlsAlertException {
        try {
            AesKey cipher;
            
            cipher = new AesKey(clientWriteKey);
            
            clientCipherOut = new ByteArrayOutputStream();

            encryptStream = new CipherEncryptStream(clientCipherOut, cipher, 
                    iv_, false, false);
        } catch (Exception e) {
            throw new TlsAlertException(e.toString(), e);
        }
    }

    @Override
    protected void initAltDecryptor(byte[] iv_) throws TlsAlertException {
        try {
            AesKey cipher;
            
            cipher = new AesKey(serverWriteKey);
            
            serverPlainOut = new ByteArrayOutputStream();

            decryptStream = new CbcDecryptOutputStream(serverPlainOut, cipher,
                    false, false);
            // Same IV handling as initDecryptor, but the plaintext lands in serverPlainOut, which
            // the client-side decrypt path reads.
            decryptStream.write(iv_);
            
        } catch (Exception e) {
            throw new TlsAlertException(e.toString(), e);
        }
    }

    @Override
    public int getBlockSize() {
        // 16 bytes is the AES block size, whatever the key length of the suite.
        return 16;
    }

    // HMAC over the data with the client MAC key.
    @Override
    public byte[] encryptBlock(byte[] a_) {
        return this.engine.computeMac(a_, this.clientMacKey);
    }

    // HMAC over the data with the server MAC key.
    @Override
    public byte[] decryptBlock(byte[] a_) {
        return this.engine.computeMac(a_, this.serverMacKey);
    }

}
