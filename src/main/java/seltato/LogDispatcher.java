package seltato;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.common.GeneralOptions;

/**
 * Dispatches one logging record (not to be mistaken with the java.util.logging.LogRecord class) to each of the underlying handlers.
 */
public class LogDispatcher {

	/**
	 * Defaults to an empty array, so dispatch and close do nothing when no options are given.
	 */
	private LogDispatcher[] children = new LogDispatcher[0];

	/**
	 * The file handler, if active. Property and file queries go to it only.
	 */
	private LogfileMgr logfileMgr;

	/**
	 * Constructor. Used by default.
	 * 
	 * Sets up each underlying handler.
	 * 
	 * @param gos     general options object
	 * @param customLogFolder a non-null eventual alternative destination folder for copying the log file at end of day
	 */
	public LogDispatcher(@Nullable GeneralOptions gos, @Nullable File customLogFolder) {

		if (gos != null) {

			List<LogDispatcher> ldl = new ArrayList<LogDispatcher>();

			// Children are called in the order added: Logstash first, then the log file.
			if (null != gos.getLogstashUrl()) {
				ldl.add(new LogstashMgr(gos));
			}

			if (gos.isLogFileActive()) {
				logfileMgr = new LogfileMgr(gos, customLogFolder);
				ldl.add(logfileMgr);
			}

			children = ldl.toArray(new LogDispatcher[0]);

			// Announce the log destinations on stdout.
			LogMessage2 message = new LogMessage2(50, (gos.isLogFileActive() ? "L" : "Do not l") + "og messages to folder '"
					+ getLogFile() + "' and " + (null != gos.getLogstashUrl() ? "" : "do not ") + "log messages to Logstash. Log level according to the properties file: "
					+ gos.getLogMaxLogType(20) + ".", Thread.currentThread().getName());
			// Printed straight to stdout, because the owning Logger has not stored this dispatcher
			// yet. It is printed regardless of maxLogType. getLogFile() in the message reads the
			// field, not the local record of the same name.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);
			writer.println(Logger.formatRecord(message, 50));

			// Dispatch to the underlying handlers.
			dispatch(message);
		}
	}

	/**
	 * Protected constructor for subclasses.
	 */
	protected LogDispatcher() {
	}
	
	public void addProperty(String key, String value) {
		// Ignored when file logging is inactive.
		if (null != logfileMgr) {
			logfileMgr.addProperty(key, value);
		}
	}

	/**
	 * Creates a marker to indicate the start of the logging.
	 * 
	 * @return a logging record describing the start of logging.
	 */
	protected static LogMessage2 createStartMarker() {
		return new LogMessage2(20, "**************** START LOGGING ****************", Thread.currentThread().getName());
	}

	/**
	 * Marks the Java version.
	 * 
	 * @return a log record with the Java information.
	 */
	protected static LogMessage2 createVersionMarker() {
		return new LogMessage2(20, "Java version is " + System.getProperty("java.version"), Thread.currentThread().getName());
	}

	/**
	 * Returns the log file being delegated to the underlying handler.
	 * 
	 * @return the log file
	 */
	public File getLogFile() {
		// Null when there are no options or file logging is inactive.
		return (logfileMgr == null ? null : logfileMgr.getLogFile());
	}

	/**
	 * Returns the log file as string being delegated to the underlying handler.
	 * 
	 * @return the log file name
	 */
	public String getLogFileName() {
		return (logfileMgr == null ? null : logfileMgr.getLogFileName());
	}

	/**
	 * Dispatches the log message to each of the underlying handlers.
	 * 
	 * @param record the log record to be handeled
	 */
	protected void dispatch(LogMessage2 record) {

		// Subclasses override this. The base class only forwards to its children.
		for (LogDispatcher child : children) {
			child.dispatch(record);
		}
	}

	/**
	 * Closes each of the underlying handlers.
	 */
	protected void close() {

		for (LogDispatcher child : children) {
			child.close();
		}
	}

	/**
	 *  Determines, whether the message comes from an internal log manager thread, whose messages are not written to the console. 
	 *  
	 *  @param lx the log record
	 *  @return true, if this is true
	 */
	protected static boolean isInternalThread(LogMessage2 lx) {
		
		String thrdName = lx.getThreadName();
		
		// Matched by thread-name prefix, so renaming those threads changes what reaches the
		// console.
		return thrdName.startsWith("LogstashMgr-") 
				|| thrdName.startsWith("LogfileMgr-");
	}
}
