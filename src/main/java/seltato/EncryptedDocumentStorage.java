package seltato;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Disk document store that encrypts documents with an AES key. When shares are required, that key
 * stays null until enough starter shares have been pooled.
 */
public class EncryptedDocumentStorage extends DiskDocumentStore
{
    /** The context of this application */
    protected final AppContext context;

    /** The key used for encrypting the files */
    private AesKey fileKey;

    /** The encrypted file encryption key, read from the first 64 bytes of the file encryptedFileEncryptionKey.aes */
    private byte [] encryptedKey;

    /** The Shamir prime used to pool the shares, read from the file encryptedFileEncryptionKey.aes after the encrypted key */
    private BigInteger shamirPrime;


    public EncryptedDocumentStorage(@NotNull AppContext context, @NotNull String uploadDirectory)
    {
        super(uploadDirectory);
        this.context = context;
        initFileKey ();
    }

    
    /**
     * One random block sized to the file key. The file key must therefore be set before this is
     * called.
     */
    protected byte [] generateRandomBytes()
    {
        final byte[] ret = new byte [getFileKey().getBlockSize()];
        AppContext.getRandom().nextBytes (ret);
        return ret;
    }


    /** Move the previous key files (names starting with "encr") to a backup directory. If shares are required,
     * distribute a new ephemeral AES key over the shares of the approved starters, write the encrypted shares and the
     * file encryption key encrypted with the ephemeral key to files. Finally derive the key used for encrypting the files.
    **/
    private final void shareFileKey (byte[] keyBytes) throws CryptoException
    {
        if ( null == keyBytes )
            throw new CryptoException ("The file encryption key is not available yet. The Brightgate Portal Server's initialization is still running.");

        // The backup directory name has one-second resolution, so two calls within the same second
        // reuse the same directory.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        final File prevData = new File (getDirectory(), "prev-keys-" + formatter.format(new Date()));
        Logger.logTrace("Moving the previous encrypted shares and the previous encrypted document encryption key to " + prevData.getAbsolutePath());
        prevData.mkdirs();

        // This also matches encryptedFileEncryptionKey.aes, so the previous deposit is moved aside
        // together with the shares.
        final FilenameFilter filter = (dir, name) -> name.startsWith("encr");
        for (final File f: getDirectoryFile().listFiles(filter))
        	f.renameTo(new File(prevData, f.getName()));


        final BlumBlumShubRandom rand = AppContext.getRandom();

        /* Distribute the AES key used for encrypting a new key for encrypting the files to the administrators. */
        final byte[] ephemeralBytes = new byte [32];		
        rand.nextBytes (ephemeralBytes);

        final PortalStarterKey [] approvers = PortalStarterKey.getApprovedStarters();
        
        if (PortalStarterKey.getRequiredShares() > 0)
        {
            Logger.logInfo("Distributing the random AES key used to encrypt the secret AES key for encrypting the transferred files over " + approvers.length + " shares. " + PortalStarterKey.getRequiredShares() + " of these shares are required to reassemble the key and hence to start the Brightgate Portal Server.");

            // The key is split into one share per approved starter, and the required share count
            // is the threshold needed to rebuild it.
            final ShamirSplitResult shares = ShamirCombiner.split (ephemeralBytes, approvers.length, PortalStarterKey.getRequiredShares(), rand);
            final SharePoint [] points = shares.getShares();

            // Write one file per share to the storage directory.
            for (int i = 0; i < approvers.length; i++)
            {
                final PortalStarterKey sp = approvers[i];
                final File encryptedFile = new File (getDirectory(), sp.encryptedShareFileName());

                Logger.logInfo("Writing the encrypted share to start the Brightgate Portal server for " + sp.getOwnerName() + " to " + encryptedFile.getAbsolutePath());
                
                // Byte length rounded up from the bit length. For example, 2048 bits give (2048 +
                // 7) / 8 = 256 bytes.
                final int rsaBytes = (sp.getPublicExponent().bitLength() + 7) / 8;
                final BigInteger paddedShare;
                try 
                {
                    // Index and value are each brought to 33 bytes. The share comes first and the
                    // index second, giving a fixed 66-byte block before padding.
                    final byte [] indexBytes = ByteUtils.toFixedLength (points[i].getIndex().toByteArray(), 33);
                    final byte [] shareBytes = ByteUtils.toFixedLength (points[i].getValue().toByteArray(), 33);
                    
                    final byte[] concat = new byte [indexBytes.length + shareBytes.length];
                    System.arraycopy(shareBytes, 0, concat, 0, shareBytes.length);
                    System.arraycopy(indexBytes, 0, concat, shareBytes.length, indexBytes.length);

                    final byte[] paddedConcat = RsaPadding.pkcs1Pad (concat, rsaBytes, (byte)0x02);
                    // Signum 1 keeps the padded block non-negative even when its first byte has
                    // the high bit set.
                    paddedShare = new BigInteger(1, paddedConcat);
                } 
                catch (Exception e)
                {
                    throw new CryptoException ("Could not pad index and share to start the Brightgate Portal server: " + e.getMessage(), e);
                }
                final BigInteger encryptedInteger = paddedShare.modPow (sp.getModulus(), sp.getPublicExponent());

                final byte[] encryptedShare;
                try 
                {
                    // The result is fixed to rsaBytes, so every encrypted share file has the same
                    // length for a given key.
                    encryptedShare = ByteUtils.toFixedLength (encryptedInteger.toByteArray(), rsaBytes);
                } 
                catch (Exception e) 
                {
                    throw new CryptoException ("Modulus too short for the encrypted share: " + e.getMessage(), e);
                }           
                
                try {
                    SecureFileUtil.writeFileTo (encryptedFile, encryptedShare);
                }
                catch (IOException e) 
                {
                    throw new CryptoException ("Could not write an encrypted share to start the Brightgate Portal server to a file: " + e.getMessage(), e);
                }
            }

            // Encrypt the key used for encrypting the documents in the document store with the ephemeral AES key just distributed.
            final AesKey ephemeralKey = new AesKey (ephemeralBytes);

            // A fresh random IV-sized seed for each encryption of the key.
            final byte [] encryptedSeed = new byte [ephemeralKey.getBlockSize()];
            rand.nextBytes (encryptedSeed);

            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();		// Use a byte array as buffer in order to get a byte array later.
            try
            {
                final CipherEncryptStream keyEncryptor = new CipherEncryptStream (buffer, ephemeralKey, encryptedSeed, true, false);
                keyEncryptor.write (keyBytes);
                keyEncryptor.close();
                final byte[] encryptedKey = buffer.toByteArray();

                final File encryptedKeyFile = new File (getDirectory(), "encryptedFileEncryptionKey.aes");
                Logger.logVerbose ("New file encryption key sharing Shamir prime p = " + shares.getPrime().toString (16));
                Logger.logInfo("Writing the encrypted file encryption key and the Shamir prime number to " + encryptedKeyFile.getAbsolutePath());

                // The prime is appended after the encrypted key. initFileKey reads it back as
                // everything after the first 64 bytes.
                final byte[] primeBytes = shares.getPrime().toByteArray();

                final byte[] depositBytes = new byte [encryptedKey.length + primeBytes.length];
                System.arraycopy (encryptedKey, 0, depositBytes, 0, encryptedKey.length);
                System.arraycopy (primeBytes, 0, depositBytes, encryptedKey.length, primeBytes.length);

                SecureFileUtil.writeFileTo (encryptedKeyFile, depositBytes);
            } 
            catch (Exception e) 
            {
                throw new CryptoException ("Could not encrypt the fixed file encryption AES key with an ephemeral AES key: " + e.getMessage(), e);
            }
        }

        // Derive the document encryption key from the key bytes and a fixed suffix.
        final Sha256Digest hashGen = new Sha256Digest();
        hashGen.update (keyBytes);
        
        try 
        {
            hashGen.update ("obenHauptBeschutz5".getBytes (StandardCharsets.UTF_8));
             // The real key for encrypting the files
            this.fileKey = new AesKey (hashGen.digest());
        } 
        catch (Exception e) 
        {
            throw new CryptoException ("Could not derive the file encryption key: " + e.getMessage(), e);
        }
    }

    /**	Read the encrypted file encryption key and the Shamir prime from the file encryptedFileEncryptionKey.aes
     *  and ask the portal starters for their shares. Without required shares, a fixed key is used instead.
     */
    private final void initFileKey()
    {
        // With shares required, this only loads the deposit and leaves fileKey null. The key is
        // set later by poolShare.
        if (PortalStarterKey.getRequiredShares() > 0)
        {
            final File keyFile = new File (getDirectory(), "encryptedFileEncryptionKey.aes");
            Logger.logVerbose("Reading the encrypted Brightgate ID Portal file encryption key from " + keyFile.getAbsolutePath());
            try
            {
                final byte[] encryptedKeyPrimeBytes = FileUtil.readFile(keyFile);
                
                int encryptedKeyLen=64;
                this.encryptedKey = new byte [encryptedKeyLen];
                // A file shorter than 64 bytes gives a negative array size. That is caught below
                // and stops the server.
                final byte[] shamirPrimeBytes = new byte [encryptedKeyPrimeBytes.length - encryptedKeyLen];
                
                System.arraycopy (encryptedKeyPrimeBytes, 0, this.encryptedKey, 0, encryptedKeyLen);
                System.arraycopy (encryptedKeyPrimeBytes, this.encryptedKey.length, shamirPrimeBytes, 0, shamirPrimeBytes.length);
                
                // Signum 1 yields the same value whether or not toByteArray wrote a leading sign
                // byte.
                this.shamirPrime = new BigInteger(1, shamirPrimeBytes);
                Logger.logVerbose  ("Read File encryption key sharing Shamir prime p = " + this.shamirPrime.toString (16));
            }
            catch (Exception e)
            {
                Logger.logError("Could not read the encrypted file encryption key from " + keyFile.getAbsolutePath(), e);
                // The server is shut down before the exception leaves the constructor.
                context.getServer().shutdown();
                throw new IllegalStateException ("Cannot start the document storage service as the encryption key from " + keyFile.getAbsolutePath() + " could not be read: " + e.getMessage(), e);
            }

            // Starters are asked for their shares only after the deposit was read.
            MobileRequestHandler.sendMailToPortalStarters("The Brightgate ID Portal has been started and needs your contribution to reassemble the secret key to decrypt the documents in the database. Please contribute your share using the Portal-Start-App on your smart phone.", this.context);
        }
        else
        {
            Logger.logWarning("The Portal is configured to run without a secret encryption key shared over several administrators who use the Brightgate Portal Start app to start the Brightgate Portal. Instead, the Brightgate Portal will use a fixed encryption key. Please consider setting the property secsignidportal.required.shares to at least 3 and add the public keys of the administrators in the properties secsignidportal.approvedstarter.<index>. You will find the public key of each administrator in an e-mail sent by him through the Brightgate Portal Start app.");
            
            // Fixed key bytes 0, 1, …, 31. They are shared through the same path as a real key, so
            // fileKey is set before the constructor returns.
            final byte[] dummyKey = new byte[32];
            for (int i = 0; i < dummyKey.length; i++)
                dummyKey[i] = (byte) i;
            
            try 
            {
                this.shareFileKey (dummyKey);
            } 
            catch (CryptoException e)
            {
                throw new IllegalStateException ("Could not share the encrypted dummy file encryption key: " + e.getMessage(), e);
            }
        }
    }


    /**
     * @return The file encryption key or null if it is not available yet
     */
    final AesKey getFileKey()
    {
        return fileKey;
    }


    /**
     * Pool a decrypted share and try to reassemble the secret file encryption key to decrypt the files.
     * @param shareTargetFileName The file name identifying the share
     * @param shareBytes The share of the file encryption key decrypted by the owner and send to this server.
     * @return -1 if the key is available already, 0 if it has just been reassembled, or the number of missing shares otherwise
     * @throws CryptoException if the share cannot be pooled or the key cannot be decrypted or shared
     */
    public int poolShare (String shareTargetFileName, byte[] shareBytes) throws CryptoException
    {
        // Once the key exists, further shares are ignored rather than pooled again.
        if ( null != this.fileKey )
        {
            Logger.logInfo("The decrypted share is not needed because the file encryption key is available already.");
            return -1;
        }

        final byte[] secretBytes;
        try 
        {
            secretBytes = PortalStarterKey.recoverFileKey (shareTargetFileName, shareBytes, shamirPrime);
        } 
        catch (Exception e) 
        {
            throw new CryptoException ("Could not pool the decrypted share: " + e.getMessage(), e);
        }
        
        // Null means the threshold has not been reached yet.
        if (null == secretBytes)
            return PortalStarterKey.remainingShareCount();
        
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] fileKeyBytes;
        try 
        {
            final AesKey dataKey = new AesKey (secretBytes);
            final CbcDecryptOutputStream keyBytesOut = new CbcDecryptOutputStream (buffer, dataKey, false, false);
            // encryptedKey must already have been read by initFileKey or readEncryptedKey.
            keyBytesOut.write (encryptedKey);
            keyBytesOut.close();
            fileKeyBytes = buffer.toByteArray();
        } 
        catch (Exception e) 
        {
            throw new CryptoException ("Could not decrypt the file encryption key: " + e.getMessage(), e);
        }

        Logger.logInfo("The Brightgate Portal Server file encryption key is available now.");
        
        try 
        {
            // A reassembled key is shared again under a new ephemeral key, which rotates the share
            // files and the deposit and sets fileKey.
            shareFileKey (fileKeyBytes);
        }
        catch (Exception e) 
        {
            throw new CryptoException ("Could not share the file encryption key: " + e.getMessage(), e);
        }
        return 0;
    }


    @Override
    public AbstractMimePart createUploadStream (UploadRequest request, HttpRequest3 multipartContainer) throws IOException
    {
        // The upload is buffered in a temporary file and encrypted with the current file key and a
        // fresh random seed.
        final File buffer = createTempFile();
        return new FileUploadPart (request, buffer, this.fileKey, generateRandomBytes());
    }

    
    @Override
    public boolean isStreamed()
    {
    	// Streaming is offered only once the file key is available.
    	return this.fileKey != null;
    }
    

    @NotNull
    protected InputStream openDocumentById (long id) throws FileNotFoundException, ErrorCodeException
    {
        final InputStream bin = openDocumentStreamById (id);
        return wrapDecryptionStream (bin);
    }

    
    @Override
    public InputStream openDocumentStream (@NotNull DocumentRecord r) throws FileNotFoundException, ErrorCodeException
    {
        // The record must have an id, because the Long is unboxed for openDocumentById.
        final Long id = r.getId();
        return openDocumentById (id);
    }
    
    
    /**
     * Wrap an input stream and return a stream decrypting the document
     * @param bin A stream from which the encrypted data can be read
     * @return An stream reading the decrypted data
     * @throws ErrorCodeException on failure
     */
    protected InputStream wrapDecryptionStream (InputStream bin) throws ErrorCodeException
    {
        Logger.logVerbose ("Creating a decryption stream for document download.");
        final AesKey key = getFileKey();
        try
        {
            return new CbcDecryptInputStream (bin, key);
        }
        catch (Exception e)
        {
            throw new ErrorCodeException ("Could not create decryption input stream: " + e.getMessage(), e);
        }
    }
    
    
    /**	Read the encrypted file encryption key and the Shamir prime from the file encryptedFileEncryptionKey.aes.
     */
    final void readEncryptedKey()
    {
        if (PortalStarterKey.getRequiredShares() > 0)
        {
            final File keyFile = new File (getDirectory(), "encryptedFileEncryptionKey.aes");
            Logger.logVerbose("Reading the encrypted Brightgate ID Portal file encryption key from " + keyFile.getAbsolutePath());
            try
            {
                final byte[] encryptedKeyPrimeBytes = FileUtil.readFile(keyFile);
                
                int encryptedKeyLen=64;
                this.encryptedKey = new byte [encryptedKeyLen];
                final byte[] shamirPrimeBytes = new byte [encryptedKeyPrimeBytes.length - encryptedKeyLen];
                
                System.arraycopy (encryptedKeyPrimeBytes, 0, this.encryptedKey, 0, encryptedKeyLen);
                System.arraycopy (encryptedKeyPrimeBytes, this.encryptedKey.length, shamirPrimeBytes, 0, shamirPrimeBytes.length);
                
                this.shamirPrime = new BigInteger(1, shamirPrimeBytes);
                Logger.logVerbose  ("Read File encryption key sharing Shamir prime p = " + this.shamirPrime.toString (16));
            }
            catch (Exception e)
            {
                Logger.logError("Could not read the encrypted file encryption key from " + keyFile.getAbsolutePath(), e);
                context.getServer().shutdown();
                throw new IllegalStateException ("Cannot start the document storage service as the encryption key from " + keyFile.getAbsolutePath() + " could not be read: " + e.getMessage(), e);
            }
        }
    }
}
