package seltato;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;
import java.sql.Connection;
import java.util.Date;
import java.util.Set;

import welroren.mobile.portal.bo.PortalDocument;

/**
 * Thread that regularly removes unreferenced objects and outdated multi-part uploads
 * from the Amazon S3 bucket, as well as outdated upload files from the file system.
 */
public class S3CleanupThread extends Thread {

	/**
	 * Number of minutes a multi-part upload is allowed to exist before it will be aborted.
	 */
	protected int maxAgeMinutes;

	/**
	 * Maximum age in minutes a file in the S3 bucket may have if it is no longer
	 * referenced by an entry in the table {@link PortalDocument}.
	 */
	private int unreferencedAgeMinutes;

	/**
	 * Time to sleep between two clean-up runs.
	 */
	private long sleepMillis;

	/**
	 * Server environment.
	 */
	private AppContext context;

	/**
	 * Client connection to the Amazon S3 cloud.
	 */
	private AmazonS3 s3Client;

	/**
	 * Name of the S3 bucket in which document contents are stored.
	 */
	private String bucketName;


	/**
	 * Initialize the thread.
	 * @param context Server environment.
	 * @param s3Client Client connection to the S3 cloud.
	 * @param bucketName Name of the S3 bucket in which document contents are stored.
	 * @param maxAgeMinutes Number of minutes a multi-part upload is allowed to exist before it will be aborted.
	 * @param unreferencedAgeMinutes Maximum age in minutes a file in the S3 bucket may have if it is no longer
	 * referenced by an entry in the table {@link PortalDocument}.
	 */
	public S3CleanupThread(AppContext context, AmazonS3 s3Client, String bucketName, int maxAgeMinutes,
			int unreferencedAgeMinutes) {
		super();
		this.setName("S3Cleanup-" + ObjectIds.getId(this));
		this.maxAgeMinutes = maxAgeMinutes;
		this.unreferencedAgeMinutes = unreferencedAgeMinutes;
		// The thread sleeps half the larger of the two ages between runs. For example, ages 60 and
		// 30 minutes give 60 * 60 * 1000 / 2 = 1,800,000 ms, which is 30 minutes.
		this.sleepMillis = Math.max(unreferencedAgeMinutes, maxAgeMinutes) * 60 * 1000 / 2;
		this.context = context;
		this.s3Client = s3Client;
		this.bucketName = bucketName;
		Logger.logInfo("Unreferenced S3 objects in the bucket " + bucketName + " will be removed after " +
				unreferencedAgeMinutes + " minutes.");
		Logger.logInfo("Unfinished multi part uploads to the S3 bucket " + bucketName + " will be removed after " +
				maxAgeMinutes + " minutes.");
	}


	@Override
	public void run() {
		// The loop never ends. An interrupt only cuts the current sleep short, and the next run
		// starts at once.
		while (true) {
			runCleanup();
			
			// Sleep for a while
			try {
				sleep(this.sleepMillis);
			} catch (InterruptedException ie) {
				Logger.logWarning("S3 clean-up thread interrupted during its sleep: " + ie.getMessage());
			}
		}
	}


	/**
	 * Remove unreferenced S3 objects, outdated multi-part uploads and outdated upload files.
	 */
	protected void runCleanup() {
		cleanS3Objects();
		cleanUploadFiles();
	}

	/**
	 * Remove unreferenced S3 objects and outdated multi-part uploads.
	 */
	private final void cleanS3Objects() {
		// Remove unreferenced objects from the Amazon S3 bucket
		Date earliestJobTime = DateUtils.minutesFromNow(-this.unreferencedAgeMinutes);
		Logger.logInfo("Removing all S3 objects in the bucket " + this.bucketName +
			" older than " + earliestJobTime + " if they are not referenced by an entry the table " +
			"PortalDocument.");
		Connection conn = null;
		try {
			conn = this.context.getConnection();
			// Get all existing document records
			PortalDocument filter1 = new PortalDocument();
			PortalDocument filter2 = new PortalDocument();
			filter2.setId(-1L); // Will never find such records
			filter1.addExclusion(filter2);
			// Put all existing document IDs in a set, which will allow to determine
			// quickly whether or not a blob in the bucket is in use.
			Set<Long> usedIDs = BusinessLogic.extractIdSet(BusinessLogicRegistry.getInstance(PortalDocumentDao.class).
				findByExample(filter1, conn));
			// IDs are read once before listing. Documents created later are protected only by the
			// age cutoff, since their objects are newer than earliestJobTime.
			Logger.logVerbose("Listing the objects in the Amazon S3 bucket " + this.bucketName);
			// listObjects returns one batch at a time, and the loop follows isTruncated through
			// all batches.
			ObjectListing objs = this.s3Client.listObjects(bucketName);
			while (true) {
				for (S3ObjectSummary obj : objs.getObjectSummaries()) {
					// Check if the object was last modified before the earliestJobTime
					if (obj.getLastModified().before(earliestJobTime)) {
						boolean pointsToDocumentRecord = false;
						String objKey = obj.getKey();
						// Every old object without this prefix is deleted, including
						// "temp-upload-" objects left by unfinished uploads. So is a key that is
						// exactly the prefix.
						if (objKey.startsWith("SecSign-Port-Doc-")) {
							// Obtain the document ID
							String docIDs = objKey.substring(17);
							if (!docIDs.isEmpty()) {
								Long docID = null;
								try {
									docID = Long.decode(docIDs);
								} catch (NumberFormatException nfe) {
									Logger.logWarning("The S3 object ley " + objKey +
										" has no valid name format for a Portal document.");
								}
								// An unparsable ID leaves pointsToDocumentRecord false, so the
								// object is deleted.
								if (null != docID)
									pointsToDocumentRecord = usedIDs.contains(docID);
								if (!pointsToDocumentRecord)
									Logger.logWarning("The S3 object key " + objKey +
										" looks like the content of a Portal document but there is no " +
										"matching entry in the table PortalDocument. Will remove this S3 object.");
							}
						}
						if (!pointsToDocumentRecord) {
							// Delete the file from the bucket
							Logger.logWarning("Removing the S3 object " + objKey + ".");
							this.s3Client.deleteObject(this.bucketName, objKey);
						}
					}
				}
				// The transaction is committed only after the last batch. Any exception, including
				// a failed delete, rolls it back instead, while objects already deleted stay
				// deleted.
				if (!objs.isTruncated()) {
					// We have all objects.
					this.context.commit(conn);
					break;
				}
				// Get the next batch of contents
				Logger.logVerbose("Listing the next batch of objects in the Amazon S3 bucket " + this.bucketName);
				objs = this.s3Client.listNextBatchOfObjects(objs);
			}
		} catch (Exception e) {
			this.context.rollback(conn,
				"S3 clean-up thread failed", e);
		} finally {
			this.context.closeConnection(conn);
		}
		
		// Remove multi-part uploads that are too old
		Date uploadExpiry = DateUtils.minutesFromNow(-this.maxAgeMinutes);
		Logger.logInfo("Removing all unfinished multi part uploads to the Amazon S3 bucket " + this.bucketName +
		               " older than " + uploadExpiry + ".");

		// Abort all multi part uploads started before the expiry date.
		TransferManager transferManager = new TransferManager(this.s3Client);
		try {
		    // This runs even when the object cleanup above failed. Only this call's own exceptions
		    // are logged and swallowed.
		    transferManager.abortMultipartUploads(this.bucketName, uploadExpiry);
		} catch (Exception e) {
		    Logger.logError("Could not abort the expired multipart uploads to Amazon S3: " + e.getMessage());
		}
		Logger.logVerbose("Done removing unfinished multi part S3 uploads.");
	}


	private final void cleanUploadFiles() {
		// Remove outdated upload files from the file system
		Date earliestJobTime = DateUtils.minutesFromNow(-this.maxAgeMinutes);
		// Upload files share maxAgeMinutes with multi-part uploads, not the unreferenced-object
		// age.
		long earliestJobMillis = earliestJobTime.getTime();
		Logger.logInfo("Removing all unfinished uploads to the filesystem older than " + earliestJobTime + ".");

        String contentDir = DocumentStorageService.getInstance().getContentDirectory();
        File folder = new File(contentDir);
        // Only files named "upload-*.tmp" in the content directory are candidates for deletion.
        File[] files = folder.listFiles((dir, name) ->  {  return name.startsWith("upload-") && name.endsWith(".tmp"); } );
        if (null == files)
            return; // Directory is missing or cannot be read
        for (File file : files) {
            if (file.lastModified() < earliestJobMillis) {
                Logger.logInfo("Deleting " + file.getName() + " with last modified date " + new Date(file.lastModified()));
                // A failed delete is only logged, and the file is tried again on the next run.
                boolean delete = file.delete();
                if (!delete)
                    Logger.logError("Can't delete file " + file.getName());
            }
        }
	}
}
