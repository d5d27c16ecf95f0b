/*
 * Runs on its own thread to gzip a log file into a sibling file and then delete the original. The
 * original is deleted only when the compressed stream has closed without error, so a failed or
 * interrupted compression keeps the uncompressed log.
 */
package seltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Zips a logfile, and deletes the original logfile afterwards.
 */
public class LogZipper extends Thread {

	private File logFile;

	/**
	 * Constructor.
	 * 
	 * @param logFile the log file to be zipped
	 */
	public LogZipper(File logFile) {
		this.logFile = logFile;
	}

	/**
	 * Main business function.
	 */
	@Override
	public void run() {

		InputStream in = null;
		OutputStream gos = null;
		boolean zipClosed = false;

		try {
			Logger.logTrace("Zipping yesterday's log file " + logFile.getAbsolutePath());
			in = new FileInputStream(logFile);
			// The target is the same path with ".gz" appended, so app.log becomes app.log.gz.
			gos = new GZIPOutputStream(new FileOutputStream(logFile.getAbsolutePath() + ".gz"));
			StreamUtils.copy(in, gos);

		} catch (Exception e) {
			Logger.logError("Could not zip yesterday's log file " + logFile.getAbsolutePath() + ": " + e.getMessage());
			// After the finally block runs, this return leaves zipClosed false, so nothing is
			// deleted.
			return;

		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.logError("Could not close yesterday's log file " + logFile.getAbsolutePath() + " after zipping it: " + e.getMessage());
				}
			}

			if (null != gos) {
				try {
					gos.close();
					// Closing the GZIP stream writes its trailer, so only a successful close marks
					// the archive as complete.
					zipClosed = true;
				} catch (IOException e) {
					Logger.logError("Could not close the zipped yesterday's log file " + logFile.getAbsolutePath() + ".gz: " + e.getMessage());
				}
			}
		}

		if (!zipClosed) {
			// The archive may be incomplete, so the original file is kept.
			return;
		}

		Logger.logTrace("Deleting yesterday's log file " + logFile.getAbsolutePath() + " since the zipping has finished.");
		// The boolean result of delete is ignored.
		logFile.delete();
	}
}
