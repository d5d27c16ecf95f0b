package seltato;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

import welroren.http.TCPHostPort;

/**
 * Storage implementation that stores encrypted document contents in the Amazon S3 cloud.
 */
public class AmazonS3Storage extends EncryptedDocumentStorage {
	
	/**
	 * Client connection to the Amazon S3 cloud. <code>null</code> if Amazon S3 shall not be used.
	 */
	protected AmazonS3 s3Client;
	
	/**
	 * Name of the S3 bucket in which document contents will be stored.
	 */
	protected String bucketName;

	/**
	 * Default constructor.
	 * @param context Server environment.
	 * @param srcDir Source directory (plain file system) from which
	 * documents shall be loaded into the storage.
	 * @throws StatusException Could not establish a connection to the S3 account.
	 */
	public AmazonS3Storage(@NotNull  AppContext context, @NotNull String srcDir) throws StatusException {
		// initClient reads this.context, so it runs after the superclass constructor. A missing
		// access key leaves s3Client and bucketName null instead of failing construction.
		super(context, srcDir);
		initClient();
	}

	/**
	 * The upload goes to a temporary object named "temp-upload-" plus 30 random characters, which
	 * copyToPermanent later copies to the permanent key. s3Client is passed as is and is null when
	 * S3 is not configured.
	 */
	@Override
	public AbstractMimePart createUploadStream(UploadRequest uploadRequest, HttpRequest3 req) throws IOException {
		String  tempName = "temp-upload-" + randomTempName();
		return new S3UploadPart(uploadRequest,
								getDirectory(),
								getFileKey(),
								generateRandomBytes(),
								s3Client,
								initFileKey(),
								tempName);
	}


	/**
	 * Initialize the client connection to the Amazon S3 account.
	 * @throws StatusException Initialization of the S3 connection failed.
	 */
	private final void initClient() throws StatusException {
		// Only the access key is optional: without it S3 is switched off. Once it is set, the
		// secret key, bucket name and region are all required, and a missing one aborts
		// construction.
		String accessKey = this.context.getConfig().getAmazonS3AccessKey();
		if (null == accessKey) {
			Logger.logWarning("No Amazon S3 access key has been configured. Property " +
				"secsignidportal.storage.amazons3.access.key must have a value if Amazon S3 shall be used.");
			return; // Not set up to use Amazon S3
		}
		String secretKey = this.context.getConfig().getAmazonS3SecretKey();
		if (null == secretKey)
			throw new StatusException("No Amazon S3 secret key has been configured. Property " +
				"secsignidportal.storage.amazons3.secret.key must have a value.");
		this.bucketName = this.context.getConfig().getAmazonS3BucketName();
		if (null == this.bucketName)
			throw new StatusException("No Amazon S3 bucket name been configured. Property " +
				"secsignidportal.storage.amazons3.bucket.name must have a value.");
		String regionText = this.context.getConfig().getAmazonS3BucketRegion();
		if (null == regionText)
			throw new StatusException("No Amazon S3 region has been configured. Property " +
				"secsignidportal.storage.amazons3.bucket.region must have a value.");
		// All requests use HTTPS, and the pool allows up to 1000 concurrent connections.
		ClientConfiguration cfg = new ClientConfiguration();
		cfg.setProtocol(Protocol.HTTPS);

		cfg.setMaxConnections(1000);


		// Check if an AWS proxy server has been configured.
		HostResolver appSrv = DnsResolver.getResolver();
		TCPHostPort[] proxyHosts = appSrv.resolveHosts("anyaws.host");
		if (null != proxyHosts && proxyHosts.length > 0) {
			// Only the first resolved host is used as the proxy; further entries are ignored.
			TCPHostPort proxyHost = proxyHosts[0];
			Logger.logVerbose("Setting the proxy " + proxyHost + " for Amazon web service requests.");
			cfg.setProxyHost(proxyHost.getHostName());
			cfg.setProxyPort(proxyHost.getPort());
			// Get the user name and password for the proxy if any.
			String[] proxyUser = null;
			try {
				proxyUser = appSrv.fetchLines(proxyHost, null);
			} catch (StatusException se) {
				throw new StatusException("Could not get the proxy user name for Amazon S3 requests: " +
					se.getMessage(), se);
			}
			// Proxy credentials are set only when the first two entries are both non-empty.
			// Otherwise the proxy is used without authentication.
			if (null != proxyUser && null != proxyUser[0] && !proxyUser[0].isEmpty() &&
			    null != proxyUser[1] && !proxyUser[1].isEmpty()) {
			    // Proxy username and password have been set up
			    Logger.logVerbose("Setting a proxy user name and password for Amazon web service requests.");
			    cfg.setProxyUsername(proxyUser[0]);
			    cfg.setProxyPassword(proxyUser[1]);
			 }
		}

		AWSCredentials awsCred = new BasicAWSCredentials(accessKey, secretKey);
		this.s3Client = new AmazonS3Client(awsCred, cfg);
		
		// Check if the configured bucket exists. If not, create it.
		boolean exists = false;
		try {
			// listBuckets returns every bucket of the account, and the configured name must match
			// one of them exactly.
			List<Bucket> buckets = this.s3Client.listBuckets();
			for (Bucket b : buckets) {
				String bucketName = b.getName();
				Logger.logTrace("Existing bucket in the Amazon S3 account: " + bucketName);
				if (this.bucketName.equals(bucketName)) {
					exists = true;
					continue;
				}
			}
		} catch (AmazonServiceException ase) {
			throw new StatusException("Could not list the Amazon S3 buckets: " + ase.getMessage() +
					", HTTP status code: " + ase.getStatusCode() +
					", AWS error code " + ase.getErrorCode() +
					", error type " + ase.getErrorType() +
					", request ID " + ase.getRequestId(), ase);
					
		} catch (Exception e) {
			throw new StatusException("Could not send the request to list the Amazon S3 buckets: " + e.getMessage(), e);
		}
		
		// getBucketLocation is another request outside the try blocks, so its failure is not
		// wrapped in a StatusException.
		if (exists)
			Logger.logInfo("Using the existing Amazon S3 bucket " + this.bucketName + " stored in " +
			               this.s3Client.getBucketLocation(this.bucketName));
		else {
			// Create the bucket
			Logger.logWarning("The configured Amazon S3 bucket name '" + this.bucketName + "' does not exist yet. Creating it now in " + regionText);
			try {
				// Region.valueOf is the enum lookup, so regionText must be a Region constant name.
				// Any other text throws IllegalArgumentException, which the generic catch below
				// reports.
				Region region = Region.valueOf(regionText);
				this.s3Client.createBucket(this.bucketName, region);
			} catch (AmazonServiceException ase) {
				throw new StatusException("Could not create the Amazon S3 bucket: " + ase.getMessage() +
						", HTTP status code: " + ase.getStatusCode() +
						", AWS error code " + ase.getErrorCode() +
						", error type " + ase.getErrorType() +
						", request ID " + ase.getRequestId(), ase);
						
			} catch (Exception e) {
				throw new StatusException("Could not send the request to create the Amazon S3 bucket: " + e.getMessage(), e);
			}
		}
	}


	/**
	 * Get the client to the S3 service.
	 * @param compulsory <code>true</code> if the S3 client is needed and must be available.
	 * @return The S3 client.
	 */
	final AmazonS3 getClient(boolean compulsory) {
		// With compulsory false the caller receives null when S3 is not configured and must handle
		// that itself.
		if (compulsory && null == s3Client)
			throw new NullPointerException("No Amazon S3 client available.  Property " +
				"secsignidportal.storage.amazons3.access.key must have a value if Amazon S3 shall be used.");
		return this.s3Client;
	}


	/**
	 * Get the name of the S3 bucket in which all document contents are stored.
	 * @return Bucket name.
	 */
	final String initFileKey() {
		// The returned bucket name is the bucket for every object this class reads, copies or
		// deletes.
		return this.bucketName;
	}


	/**
	 * Open the document's file content in an Amazon S3 bucket.
	 * @param docInfo Information about the document.
	 * @return Input stream allowing access to the document file. That input stream shall be
	 * closed by the caller. A {@link S3ObjectStream} is returned, which also closes the
	 * underlying S3 object when it is closed.
	 * @throws ErrorCodeException Could not get the document file.
	 */
	@NotNull
	private final InputStream readDocument(@NotNull DocumentRecord docInfo)
		throws ErrorCodeException {
		// This sets the storage key on the record as a side effect. The "SecSign-Port-Doc-" prefix
		// plus the document ID must match the key written by copyToPermanent and parsed by
		// S3CleanupThread.
		docInfo.setStorageKey("SecSign-Port-Doc-" + docInfo.getId());
		AmazonS3 s3 = getClient(true);
		S3Object object = null;
		S3ObjectInputStream objectStream;
		try {
			object = s3.getObject(new GetObjectRequest(initFileKey(), docInfo.getStorageKey()));
			objectStream = object.getObjectContent();
			
		} catch (AmazonServiceException ase) {
			throw new ErrorCodeException("Could not retrieve the Amazon S3 object '" + docInfo.getStorageKey() + 
			                             "' supposed to contain the encrypted content of the document with ID " + docInfo.getId() +
			                             ": " + ase.getMessage() +
			                             ", HTTP status code: " + ase.getStatusCode() +
			                             ", AWS error code " + ase.getErrorCode() +
			                             ", error type " + ase.getErrorType() +
			                             ", request ID " + ase.getRequestId(), ase);
					
		} catch (Exception e) {
			throw new ErrorCodeException("Could not retrieve the Amazon S3 object '" + docInfo.getStorageKey() +
				"': " + e.getMessage(), e);
		}

		// Decrypt the content stream if necessary
		InputStream result = wrapDecryptionStream(objectStream);
		// The wrapper keeps the S3Object, so closing the returned stream also closes the object
		// and releases its connection.
		return new S3ObjectStream(result, object);
	}


	@Override
	public InputStream openDocumentStream(@NotNull DocumentRecord docInfo)
		throws FileNotFoundException, ErrorCodeException {
		
		return readDocument(docInfo);

	}

	@Override
	public void storeDocument(@NotNull HttpResponse source, @NotNull DocumentRecord docInfo, boolean canDeleteSrc)
		throws StatusException {
		
		copyToPermanent(source, docInfo, canDeleteSrc);
	}


    private final void copyToPermanent(HttpResponse source, DocumentRecord docInfo, boolean canDeleteSrc)
	    throws StatusException {
	    // source must be a NamedByteContent whose name is the key of the uploaded object in this
	    // bucket. Any other response type is rejected.
	    if (!(source instanceof NamedByteContent))
			throw new StatusException("Could not store the file's content in S3 since it has been given as a " +
			                          source.getClass().getName());
		AmazonS3 s3 = getClient(true);
		String newName = "SecSign-Port-Doc-" + docInfo.getId();
	    NamedByteContent tempContent = (NamedByteContent)source;
	    Logger.logVerbose("Copying the temporary Amazon S3 object " + tempContent.getName() +
	        " to the permanent name " + newName + ".");
	    
		try {
		    // The copy runs before the delete, so the content always exists under at least one
		    // key. If the copy fails, the temporary object is left for the cleanup thread.
		    s3.copyObject(initFileKey(), tempContent.getName(), initFileKey(), newName);

		} catch (AmazonServiceException ase) {
			throw new StatusException("Could not copy the temporary Amazon S3 object " + tempContent.getName() +
			                          " to " + newName + ": " + ase.getMessage() +
			                          ", HTTP status code: " + ase.getStatusCode() +
			                          ", AWS error code " + ase.getErrorCode() +
			                          ", error type " + ase.getErrorType() +
			                          ", request ID " + ase.getRequestId(), ase);
					
		} catch (Exception e) {
			throw new StatusException("Could not copy the temporary Amazon S3 object " + tempContent.getName() +
					" to " + newName + ": " + e.getMessage(), e);
		}
		
		// Delete the temporary upload file in the S3 bucket
		if (canDeleteSrc && tempContent.isTemporary()) {
			Logger.logVerbose("Deleting the temporary Amazon S3 object " + tempContent.getName() + ".");
		    // The temporary object is removed only when the caller allows it and the content
		    // reports itself as temporary. A failed delete throws even though the permanent copy
		    // already exists.
		    try {
		    	s3.deleteObject(initFileKey(), tempContent.getName());
		    
			} catch (AmazonServiceException ase) {
				Logger.logException(ase);
				throw new StatusException("Could not delete the temporary Amazon S3 object '" +
				                          tempContent.getName() + "': " + ase.getMessage() +
				                          ", HTTP status code: " + ase.getStatusCode() +
				                          ", AWS error code " + ase.getErrorCode() +
				                          ", error type " + ase.getErrorType() +
				                          ", request ID " + ase.getRequestId(), ase);
		    } catch (Exception e) {
		    	throw new StatusException("Could not delete the Amazon S3 object '" + newName +
		    		"': " + e.getMessage(), e);
		    }
		}
	}


	/**
	 * This builds a 30-character name from digits and lowercase letters, giving 36^30 possible
	 * names. For example, randVal 3 yields '3' and randVal 12 yields 'c'.
	 */
	private static String randomTempName() {
		Random secRand = AppContext.getRandom();
		char[] nameChars = new char[30];
		for (int i = 0; i < nameChars.length; i++) {
			// Pick a random value in the range of the 36 alphanumeric characters
			int randVal = secRand.nextInt(36);
			if (randVal < 10) // Digits 0..9
				nameChars[i] = (char)('0' + randVal);
			else // Letters a..z
				nameChars[i] = (char)('a' + randVal - 10);
		}
		return new String(nameChars);
	}


	/**
	 * Start the background tasks that clean up the store of uploaded contents
	 * regularly.
	 */
	public void startCleanup() {
		// Each call starts a new cleanup thread and hands it s3Client as is, which is null when S3
		// is not configured.
		int uploadTimeout = this.context.getConfig().getUploadMaxAgeMinutes();
		int uploadLifetime = this.context.getConfig().getUnreferencedObjectMaxAgeMinutes();
		new S3CleanupThread(this.context, this.s3Client, this.bucketName, uploadTimeout, uploadLifetime).start();
	}
	
}
