/*
 * Routes encryption and decryption to server-side or client-side streams according to isServer().
 * It keeps one encrypt stream and one decrypt stream, and subclasses create both.
 * runHandshakeKeying must run before encrypt or decrypt is called with a null IV, because those
 * paths write to streams created there. Each call returns everything the stream's buffer holds
 * since it was last reset or recreated. IOExceptions are reported as TlsAlertException.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements common TLS cipher services.
 */
public abstract class AbstractTlsCipher extends TlsParameters {
    /**
     * Writes into serverCipherOut or clientCipherOut depending on side; decryptStream likewise
     * writes into clientPlainOut or serverPlainOut.
     */
    protected OutputStream encryptStream;
    protected OutputStream decryptStream;

    @Override
    protected void runHandshakeKeying() throws TlsAlertException {
        try {
            // The server encrypts under the server IV and decrypts under the client IV, and the
            // client does the reverse.
            if (isServer()) {
                initEncryptor(serverIv);
                initDecryptor(clientIv);
            } else {
                initAltEncryptor(clientIv);
                initAltDecryptor(serverIv);
            }
            
        } catch (Exception e) {
            throw new TlsAlertException(e.toString(), e);
        }
    }

    protected abstract void initEncryptor(byte[] iv_) 
            throws TlsAlertException;
    protected abstract void initDecryptor(byte[] iv_) 
            throws TlsAlertException;
    protected abstract void initAltEncryptor(byte[] iv_) 
            throws TlsAlertException;
    protected abstract void initAltDecryptor(byte[] iv_) 
            throws TlsAlertException;

    /**
     * Encrypts the data; a non-null IV restarts the encryptor with it.
     */
    public byte[] encrypt(byte[] pt, byte[] iv_) 
            throws TlsAlertException {
        try {
            if (isServer()) {
                if (null != iv_) {
                    initEncryptor(iv_);
                } else {
                    // Only the buffer is cleared, so the returned bytes cover this call alone,
                    // while the stream object and any state it holds carry over from the previous
                    // call.
                    serverCipherOut.reset();                    
                }
                encryptStream.write(pt);
                return serverCipherOut.toByteArray();
            } else {
                if (null != iv_) {
                    initAltEncryptor(iv_);
                } else {
                    clientCipherOut.reset();                    
                }
                encryptStream.write(pt);
                return clientCipherOut.toByteArray();
            }
        } catch (IOException e) {
            throw new TlsAlertException(e.toString(), e);
        }
    }
    
    /**
     * Decrypts the data; a non-null IV restarts the decryptor with it.
     */
    public byte[] decrypt(byte[] ct, byte[] iv_)
            throws TlsAlertException {
        try {
            if (isServer()) {
                if (null != iv_) {
                    initDecryptor(iv_);
                } else {
                    clientPlainOut.reset();                    
                }
                decryptStream.write(ct);
                // The flush pushes decrypted bytes into the buffer before it is read; the encrypt
                // path returns whatever the stream has already written.
                decryptStream.flush();
                return clientPlainOut.toByteArray();
            } else {
                if (null != iv_) {
                    initAltDecryptor(iv_);
                } else {
                    serverPlainOut.reset();                    
                }
                decryptStream.write(ct);
                decryptStream.flush();
                return serverPlainOut.toByteArray();
            }
        } catch (IOException e) {
            throw new TlsAlertException(e.toString(), e);
        }
    }

    public abstract byte[] encryptBlock(byte[] pt);

    public abstract byte[] decryptBlock(byte[] ct);

    @Override
    public int getPaddingSize() {
        // Zero means this class adds no extra padding length of its own.
        return 0;
    }

    @Override
    public boolean isAead() {
        // CBC suites authenticate with a separate HMAC, so they report themselves as not AEAD.
        return false;
    }

}
