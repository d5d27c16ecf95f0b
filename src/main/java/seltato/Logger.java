package seltato;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

import welroren.common.GeneralOptions;

/**
 * Provides a logging capability. Writes to stdout and to the underlying log handlers.
 */
@SuppressWarnings("javadoc")
public class Logger {

	/**
	 * Auto-flushing UTF-8 writer on stdout, so each println appears at once.
	 */
	private PrintWriter writer;

	private boolean stdoutActive = true;
	private LogDispatcher handler;
	/**
	 * Lower numbers are more severe: 0 error, 10 warning, 20 info, 30 debug, 40 trace, 50 verbose,
	 * 60 fine. A record is kept when its level is at most maxLogType.
	 */
	private int maxLogType = 20;

	private GeneralOptions options;

	private static volatile Logger instance;
	
	/**
	 * Gets the global log.
	 * 
	 * @return the global log object
	 */
	public static synchronized Logger getInstance() {
		if (null == instance) {
			// If the first objects of this Logger class are created before the global log is initialized, this situation
			// will occur here.
			System.out.println("Automatically creating a log object.");
			// Without options the LogDispatcher gets no children, so this fallback logger writes
			// to stdout only.
			instance = new Logger(null, null, 20);
		}
		
		return instance;
	}

	/**
	 * Constructor.
	 * 
	 * Creates a logger, which logs to console and to the current logfile. You must call {@link #close()} later on to release resources of
	 * the underlying file handler. There should only be one Logger per VM.
	 * 
	 * @param options      additional options
	 * @param customFolder a non-null eventual alternative destination folder for copying the log file at end of day
	 * @param maxLogType   the initial logging level. Note that once the option settings will be provided the logging level will be set as
	 *                     being defined in these settings.
	 */
	public Logger(GeneralOptions options, File customFolder, int maxLogType) {

		writer = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);

		this.options = options;
		// When options are present, their level overrides the argument, which serves only as the
		// fallback. Without options the argument becomes the level.
		applyOptions(this.options, maxLogType);

		handler = new LogDispatcher(this.options, customFolder);

		// Replace a previous global logger
		synchronized(getClass()) {
			if (instance != null) {
				// getInstance still returns the previous logger here, so this message goes to the
				// old logger before it is closed.
				logInfo("Closing this log object, because a new log object is being started.");		
				instance.close();
			}
			
			// Must come after instance.close(), which itself clears the global reference. The
			// newest logger always becomes the global one.
			instance = this;
		}
	}

	public File getLogFile() {
		return handler.getLogFile();
	}
	
	public String getLogFileName() {
		return handler.getLogFileName();
	}
	
	public void setMaxLogType(int maxLogType, boolean writeLog) {
		this.maxLogType = maxLogType;
		
		// The property is only kept when a log file handler exists.
		handler.addProperty("maxLogType", " maxLogType=" + this.maxLogType);
		
		// Optionally log the new level
		if (writeLog) {
			// logImmediately writes even when the new level would filter this line out.
			logImmediately("maxLogType=" + this.maxLogType, maxLogType);
		}
	}
	
	public int getMaxLogType() {
		return maxLogType;
	}

	/**
	 * Applies the given options.
	 * 
	 * @param options the options
	 */
	private final void applyOptions(GeneralOptions options, int fallbackLogType) {
		if (options != null) {
			maxLogType = options.getLogMaxLogType(fallbackLogType);
			stdoutActive = options.isLogStdoutActive();
		} else {
			maxLogType = fallbackLogType;
		}
	}

	/**
	 * Formats a date to a simple string.
	 *  
	 * @param date the date
	 * 
	 * @return the date in a simple string
	 */
    protected static String formatDate(Date date) {
        try {
            // A new SimpleDateFormat per call, because instances are not thread-safe. Pattern:
            // day.month.year hours:minutes:seconds:milliseconds.
            return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS").format(date);
        } catch (Exception e) {
        	logError("SimpleDateFormat: " + e.getMessage());
            return date.toString();
        } 
    }
    
    /**
     * Called for every record before it is written, including immediate ones.
     */
    @SuppressWarnings("unused")
	protected void onLog(LogMessage2 record) {
    	// Hook for subclasses
    }

	/**
	 * Logs the message at the specified level.
	 * 
	 * @param msg a logging message
	 * @param level the log level
	 */
	@Deprecated	
	public static void logAtLevel(String msg, int level) {
		getInstance().logMessageAtLevel(msg, level);
	}

	/**
	 * Logs an error message. 
	 * 
	 * @param msg a logging message
	 */
	public static void logError(String msg) {
		
		// Only error messages get the product version appended.
		String content = appendVersion(msg);
		getInstance().logMessageAtLevel(content, 0);
	}

	/**
	 * Logs an exception as an error, with its stack trace; the same as {@link #logException(Throwable)}.
	 *
	 * @param t an exception
	 */
	public static void logError(Throwable t) {
		logException(t);
	}

	/**
	 * Logs an error message.
	 * 
	 * @param msg a logging message
	 * @param t an exception
	 */
	public static void logError(Throwable t, String msg) {
		logError(msg, t);
	}

	/**
	 * Logs an error message.
	 * 
	 * @param msg a logging message
	 * @param t an exception
	 */
	public static void logError(String msg, Throwable t) {

		String content = appendVersion(StringUtils.join(msg, t.getMessage(), ": "));
		// The stack trace follows as a separate error record.
		getInstance().logMessageAtLevel(content, 0);
		logException(t);
	}

	/**
	 * Logs a warning.
	 * 
	 * @param msg a logging message
	 */
	public static void logWarning(String msg) {
		
		getInstance().logMessageAtLevel(msg, 10);
	}
	
	/**
	 * Logs a message of level "info". Only to be used in very special cases. 
	 * 
	 * @param record a log message object with additional properties. The log level is ignored, info (20) is used instead.
	 */
	public static void logRecord(LogMessage2 record) {
		// The level is fixed at 20, so the record is dropped when maxLogType is below 20, e.g. 10.
		getInstance().writeRecord(record, 20);		
	}

	/**
	 * Logs an info message.
	 * 
	 * @param msg a logging message
	 */
	public static void logInfo(String msg) { 
		getInstance().logMessageAtLevel(msg, 20);
	}

	/**
	 * Logs a debug message.
	 * 
	 * @param msg a logging message
	 */
	public static void logDebug(String msg) {
		getInstance().logMessageAtLevel(msg, 30);
	}

	/**
	 * Logs a trace message.
	 * 
	 * @param msg a logging message
	 */
	public static void logTrace(String msg) {
		getInstance().logMessageAtLevel(msg, 40);
	}

	/**
	 * Logs a verbose message.
	 * 
	 * @param msg a logging message
	 */
	public static void logVerbose(String msg) {
		getInstance().logMessageAtLevel(msg, 50);
	}

	/**
	 * Logs a fine message.
	 * 
	 * @param msg a logging message
	 */
	public static void logFine(String msg) {
		getInstance().logMessageAtLevel(msg, 60);
	}

	/**
	 * Same as {@link #logError(String)}.
	 */
	public static void error(String msg) {
		logError(msg);
	}

	/**
	 * Same as {@link #logException(Throwable)}.
	 */
	public static void error(Throwable t) {
		logException(t);
	}

	/**
	 * Same as {@link #logException(Throwable, String)}.
	 */
	public static void error(Throwable t, String msg) {
		logException(t, msg);
	}

	/**
	 * Same as {@link #logWarning(String)}.
	 */
	public static void warn(String msg) {
		logWarning(msg);
	}

	/**
	 * Same as {@link #logInfo(String)}; notices are info records.
	 */
	public static void notice(String msg) {
		logInfo(msg);
	}

	/**
	 * Same as {@link #logInfo(String)}.
	 */
	public static void info(String msg) {
		logInfo(msg);
	}

	/**
	 * Same as {@link #logDebug(String)}.
	 */
	public static void debug(String msg) {
		logDebug(msg);
	}

	/**
	 * Same as {@link #logTrace(String)}.
	 */
	public static void trace(String msg) {
		logTrace(msg);
	}

	/**
	 * Same as {@link #logException(Throwable)}.
	 */
	public static void exception(Throwable t) {
		logException(t);
	}

	/**
	 * Same as {@link #logException(Throwable)}.
	 */
	public static void withThrowable(Throwable t) {
		logException(t);
	}

	/**
	 * Same as {@link #logException(Throwable, String)}.
	 */
	public static void withThrowable(Throwable t, String msg) {
		logException(t, msg);
	}

	/**
	 * Same as {@link #logException(Throwable, String)}.
	 */
	public static void logExceptionWithText(Throwable t, String msg) {
		logException(t, msg);
	}

	/**
	 * Same as {@link #logException(Throwable, String)}.
	 */
	public static void logExceptionWithMessage(Throwable t, String msg) {
		logException(t, msg);
	}

    /**
     * Appends the version to the text.
     *  
     * @param msg the message
     * 
     * @return the message with the version
     */
	protected static String appendVersion(String msg) {
		return msg + " (Version " + VersionInfo.getProductName() + ")";
	}

	/**
	 * Logs a message and line (to produce a log analysis trigger). The message line will be returned for any purpose you want to use it.
	 * 
	 * @param msg   a logging message
	 * @param level the log level
	 * @return the message which was written or null, if nothing was written
	 */
    @Nullable
	public String logMessageAtLevel(String msg, int level) {
		
		// Stays null when the level is filtered out.
		String result = null;

		// Check whether this is too much information for the selected logging type
		if (level <= maxLogType) {

			LogMessage2 lr = new LogMessage2(level, msg, Thread.currentThread().getName());
			onLog(lr);
			result = writeRecord(lr, level);
		}
		
		return result;
	}

	/**
	 * Writes the given log message record to the handler.
	 * 
	 * @param record  the log message record
	 * @param level   the log level
	 * 
	 * @return the reformatted logline
	 */
	public String writeRecord(LogMessage2 record, int level) {

		// The level is checked again here, so direct callers are filtered too.
		String msg = null;
		
		// Check whether this is too much information for the selected logging type
		if (level <= maxLogType) {

			msg = formatRecord(record, level);

			// Messages of the internal log manager threads go to the handler only, not to stdout.
			if (stdoutActive && null != handler && !LogDispatcher.isInternalThread(record)) {
				// Because handler must be non-null, records no longer reach stdout after close().
				writer.println(msg);
			}
	
			if (handler != null) {
				handler.dispatch(record);
			}
		}
		
		return msg;
	}

	/**
	 * Immediately writes the log line, regardless of the current maximum log type. The record is marked as immediate, so no
	 * error or warning prefix is added.
	 * 
	 * @param msg The message to be written.
	 * @param level   The log level.
	 */
	public void logImmediately(String msg, int level) {

		LogMessage2 lr = new LogMessage2(level, msg, Thread.currentThread().getName());
		onLog(lr);
		// Set before formatting so that no ERROR or WARNING prefix is added.
		lr.setImmediate(true);

		String payload = formatRecord(lr, level);

		// Unlike writeRecord, this ignores the level, the thread name and whether a handler
		// exists.
		if (stdoutActive) {
			writer.println(payload);
		}

		if (handler != null) {
			handler.dispatch(lr);
		}
	}

	/**
	 * Formats the the log messages.
	 * 
	 * @param msg a logging message
	 * @param maxLogType not used
	 * @return the formatted string
	 */
	static String formatRecord(LogMessage2 msg, int maxLogType) {

		// Timestamp Thread-id: log type: message
		StringBuilder payload = new StringBuilder(formatDate(msg.getTimestamp()));
		// The result looks like "<timestamp> main: ERROR: text". Only levels exactly 0 and 10 get
		// a prefix.
		payload.append(" ").append(msg.getThreadName()).append(": ");

		// Indicate the errors and warnings
		if (!msg.isImmediate()) {
			switch (msg.getLevel()) {
				case 0:
					payload.append("ERROR: ");
					break;
	
				case 10:
					payload.append("WARNING: ");
					break;
	
				default:
					break;
			}
		}
		
		payload.append(StringUtils.sanitize(msg.getMessage()));

		return payload.toString();
	}

	/**
	 * Writes an exception's stack backtrace.
	 * 
	 * @param t the exception ({@link java.lang.Throwable})
	 */
	public static void logException(Throwable t) {

		CharArrayWriter traceWriter = new CharArrayWriter();
		// The trace is captured in memory and logged as one error record.
		t.printStackTrace(new PrintWriter(traceWriter));

		if (t instanceof BoException) {
			// For a BoException, the context description is put before the trace.
			logError(((BoException) t).getContextDescription() + '\n' + traceWriter);
		} else {
			logError(traceWriter.toString());
		}
	}

	/**
	 * Writes an exception's stack backtrace to the log.
	 * 
	 * @param t   the exception ({@link java.lang.Throwable})
	 * @param msg a logging message
	 */
	public static void logException(Throwable t, String msg) {

		CharArrayWriter traceWriter = new CharArrayWriter();
		t.printStackTrace(new PrintWriter(traceWriter));
		if (t instanceof BoException) {
			logError(msg  + '\n' + ((BoException) t).getContextDescription() + '\n' + traceWriter);
		} else {
			logError(msg  + '\n' + traceWriter);
		}
	}

	/**
	 * Writes an exception's stack backtrace to the log at verbose level.
	 * 
	 * @param t   the exception ({@link java.lang.Throwable})
	 * @param msg a log message
	 */
	public static void logVerboseException(Throwable t, String msg) {

		CharArrayWriter traceWriter = new CharArrayWriter();
		t.printStackTrace(new PrintWriter(traceWriter));
		if (t instanceof BoException) {
			// Written only when maxLogType is at least 50.
			logVerbose(msg  + '\n' + ((BoException) t).getContextDescription() + '\n' + traceWriter);
		} else {
			logVerbose(msg  + '\n' + traceWriter);
		}
	}

	/**
	 * Disposes all long lived logger ressources.
	 */
	public void close() {

		if (handler != null) {
			handler.close();
		}
		// Once cleared, dispatching stops and addProperty can no longer be used.
		handler = null;

		options = null;
		
		synchronized(getClass()) {
			// Clears the global reference even when another logger is currently registered.
			instance = null;
		}
	}
	
	/**
	 * Closes an existing global logger.
	 */
	public synchronized static void closeInstance() {
		if (instance != null) {
			instance.close();
		}
			
		// A call of closeInstance means the whole logging facility is being shut down
		instance = null;
	}

	public void addProperty(String key, String value) {
		handler.addProperty(key, value);
	}
	
}
