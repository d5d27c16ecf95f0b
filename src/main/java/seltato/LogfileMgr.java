/*
 * Writes log messages to a file from a daemon thread. dispatch appends each message to a shared
 * queue and wakes the thread; run dequeues and writes the messages; close makes the thread drain
 * the queue, close the stream and exit. The constructor opens the file according to the options.
 * When dated file names are on, every write checks whether the day of month has changed, and if so
 * reopens a dated file and may compress the previous one. The queue is guarded by this object's
 * monitor, while the stream is used only by the constructor and then by the worker thread.
 */
package seltato;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import welroren.common.GeneralOptions;

/**
 * Writes queued log messages to a log file on a background thread.
 */
public class LogfileMgr
    extends LogDispatcher
    implements Runnable {

    // appended after each record written to the log file
    private final String lineSeparator;

    /**
     * Messages waiting for the worker thread; accessed only inside the synchronized dispatch and
     * dequeue.
     */
    private LinkedList<LogMessage2> queue;

    /**
     * Taken from the options and switched off when the file cannot be opened, after which run
     * drops every message.
     */
    private boolean logEnabled;

    private String filename;

    private File logDir;

    /**
     * When true, the file name carries a date suffix and rotateIfNewDay reopens the file on a new
     * day.
     */
    private boolean filenameAlter;

    /**
     * Selects the full yyyyMMdd suffix instead of only the day of month.
     */
    private boolean filenameDate;

    private boolean gzip;

    /**
     * Time the current dated file was opened; rotateIfNewDay compares its day of month with
     * today's.
     */
    private Date openedDate;

    /**
     * Set by close; once it is true, dequeue returns null as soon as the queue is empty.
     */
    private volatile boolean stopped;

    private File logFile;

    /**
     * Null until the first open; openLogFile treats a non-null stream as a reopen after rotation.
     */
    private OutputStream out;

    /**
     * Properties stored by addProperty and written again after each reopen.
     */
    private Map<String, String> extras;

    public LogfileMgr(GeneralOptions options, File logDir) {
        lineSeparator = StringUtils.lineSeparator();
        queue = new LinkedList<LogMessage2>();
        filename = "log.txt";
        openedDate = new Date();
        extras = new HashMap<String, String>();

        // init
        this.logDir = logDir;
        // The options may replace the file name, directory and flags. With null options the
        // defaults above remain and logEnabled stays false, so no file is opened.
        applyOptions(options);
        if (logEnabled) {
            // open
            openLogFile();
        }

        // The worker is a daemon thread, so pending messages do not keep the JVM running.
        Thread t = new Thread(this);
        t.setName("LogfileMgr-"
            + IdentityUtil.identityHash(t)
            + '>'
            + IdentityUtil.identityTag());
        t.setDaemon(true);
        t.start();
    }

    private final void applyOptions(GeneralOptions options) {
        if (options != null) {

            logEnabled = options.isLogFileActive();
            filename = options.getLogFilename();
            String dirName = options.getLogDir();
            if (null != dirName) {
                logDir = new File(dirName);
            }
            filenameAlter = options.isLogFilenameAlter();
            filenameDate = options.isLogFilenameDate();
            gzip = options.isLogGzip();
        }
    }

    /** {@inheritDoc}
     */
    @Override
    public File getLogFile() {
        // Returns the log directory, not the current file.
        return logDir;
    }

    /** {@inheritDoc}
     */
    @Override
    public String getLogFileName() {
        // Prefers the path of the current file and falls back to the stream's file descriptor
        // text; it returns null if neither is available.
        if (this.logFile != null) {
            return this.logFile.getAbsolutePath();
        }
        if (out instanceof FileOutputStream) {
            try {
                return ((FileOutputStream) out).getFD().toString();
            } catch (IOException e) {
                System.err.println("Error to get the file descriptor "
                        + "from log file stream: "
                        + e.getMessage());
                return null;
            }
        }
        return null;
    }

    private final void openLogFile() {
        // An existing stream means this is a reopen. The first open writes a start marker, while a
        // reopen writes a 'continued...' line followed by the extras.
        boolean append = out != null;
        if (filenameAlter) {
            logFile = todaysLogFile();
            openedDate = new Date();
        } else {
            logFile = new File(logDir, filename);
        }

        // A file last changed on another day is deleted first. The second FileOutputStream
        // argument below is !append, so the first open appends to a same-day file, while a reopen
        // truncates the file.
        deleteStaleFile(logFile);

        try {
            out = new FileOutputStream(logFile.getAbsolutePath(), !append);
            if (out == null) {
                throw new IOException(
                    "problems opening logfile " + logFile.getAbsolutePath());
            }
            if (append) {
                byte[] continuedBytes = (Logger.formatDate(new Date())
                    + " continued..." + lineSeparator).getBytes(
                    StandardCharsets.UTF_8);
                out.write(continuedBytes);
                // write extras into log file
                if (null != getExtras()) {
                    // The extra whose key matches this marker, ignoring case, is held back and
                    // written last; every other extra gets its own dated line.
                    String twoFileMarker = "secPKILicence";
                    for (String str : getExtras().keySet()) {
                        if (!str
                            .equalsIgnoreCase(twoFileMarker
                                )) {
                            String value = getExtras().get(str);
                            byte[] valueBytes = (Logger.formatDate(new Date())
                                + value + lineSeparator)
                                .getBytes(StandardCharsets.UTF_8);
                            out.write(valueBytes);
                        } else {
                            twoFileMarker = str;
                        }
                    }
                    String twoLine = getExtras().get(twoFileMarker);
                    byte[] twoLines = (Logger.formatDate(new Date())
                        + twoLine + lineSeparator)
                        .getBytes(StandardCharsets.UTF_8);
                    out.write(twoLines);
                }
            }
            System.out.println("open logfile " + logFile.getAbsolutePath());
        } catch (IOException e) {
            // switch off logging
            logEnabled = false;
            // On failure, logging is disabled and the method returns before any marker is written.
            System.err.println(
                "Problems opening logfile " + logFile.getAbsolutePath()
                    + ": " + e.getMessage());
            return;
        }

        // The version marker follows every successful open; the start marker is written only on
        // the first open.
        if (!append) {
            // first line
            writeRecord(createStartMarker());
        }
        writeRecord(createVersionMarker());
    }

    /**
     * Deletes an existing file whose last modification differs from now in year, month or day of
     * week; a missing file is left alone.
     */
    protected static void deleteStaleFile(File file) {
        if (file.exists()) {
            Calendar now = Calendar.getInstance();
            now.setTime(new Date());

            Calendar logFileCal = Calendar.getInstance();
            logFileCal.setTime(new Date(file.lastModified()));

            boolean sameDay = (now.get(Calendar.YEAR)
                == logFileCal.get(Calendar.YEAR))
                && (now.get(Calendar.MONTH) == logFileCal.get(Calendar.MONTH))
                && (now.get(Calendar.DAY_OF_WEEK) == logFileCal
                    .get(Calendar.DAY_OF_WEEK));

            if (!sameDay) {
                file.delete();
            }
        }
    }

    /**
     * Called from the logging side; notify wakes the single worker that waits in dequeue.
     */
    @Override
    protected synchronized void dispatch(LogMessage2 msg) {
        queue.addLast(msg);
        notify();
    }

    /**
     * Blocks while the queue is empty and returns null only once close has run and the queue is
     * drained, so messages queued before close are still written. An interrupt is reported, and
     * the thread then waits again.
     */
    private final synchronized LogMessage2 dequeue() {
        while (queue.isEmpty()) {
            if (stopped) {
                return null;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                System.out.println(
                    "InterruptedException by wait() in removefirst of LogMgr");
            }
        }
        return queue.removeFirst();
    }

    /**
     * Rotation is checked before each write so that a record goes into the file for the current
     * day. Each record is followed by a line separator and flushed; a write failure is reported on
     * stderr and that record is lost.
     */
    private final void writeRecord(LogMessage2 msg) {
        rotateIfNewDay();

        byte[] bytes = Logger.formatRecord(msg, 20)
            .getBytes(StandardCharsets.UTF_8);
        try {
            out.write(bytes);
            out.write(lineSeparator.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            System.err.println("Error writing to log file: " + e.getMessage());
        }
    }

    /**
     * E.g. a file opened on the 23rd rotates at the first write on the 24th. Compression of the
     * closed file with gzip runs on a separate LogZipper thread, so writing is not delayed.
     */
    private final void rotateIfNewDay() {
        Calendar openedCal = Calendar.getInstance();
        openedCal.setTime(openedDate);
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(new Date());

        int openedDay = openedCal.get(Calendar.DAY_OF_MONTH);
        int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);

        if (filenameAlter && (openedDay != nowDay)) {
            File previous = logFile;
            closeStream();
            openLogFile();
            if (gzip) {
                // start zipping down the previous file
                new LogZipper(previous).start();
            }
        }
    }

    /**
     * notifyAll wakes the worker so that it sees stopped; the stream is closed by run, not here.
     */
    @Override
    protected synchronized void close() {
        stopped = true;
        notifyAll();
    }

    private final void closeStream() {
        if (out != null) {
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                System.err
                    .println("Error closing the log file: " + e.getMessage());
            }
        }
    }

    /**
     * @return the log file for today's date according to filenameDate
     */
    private final File todaysLogFile() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String dateString = format.format(new Date());

        int dateSuffix;

        // With filenameDate the whole yyyyMMdd string becomes the suffix; otherwise only its last
        // two digits do, so a day written as '05' gives 5.
        if (filenameDate) {
            dateSuffix = Integer.valueOf(dateString).intValue(); // integer, e.g. 20140723
        } else {
            // day of month only
            dateSuffix = Integer.valueOf(dateString.substring(6));
        }
        return getDatedFile(dateSuffix);
    }

    protected File getDatedFile(int dateSuffix) {
        return new File(logDir, buildFileName(dateSuffix));
    }

    /**
     * Inserts the date suffix before the extension of the configured filename.
     */
    protected String buildFileName(int dateSuffix) {
        Objects.requireNonNull(filename, "log filename is null");
        String dateSuffixString = Integer.toString(dateSuffix);
        // A one-digit suffix is padded to two digits, e.g. 'log.txt' with suffix 5 gives
        // 'log05.txt'. A name without a dot, such as 'log', gives 'log05', and the computed
        // extension is not used.
        if (dateSuffixString.length() < 2) {
            dateSuffixString = "0" + dateSuffixString;
        }
        String result;
        int dotIndex = filename.lastIndexOf('.');
        String extension = filename.substring(dotIndex + 1);
        if (dotIndex == -1) {
            result = filename + dateSuffixString;
        } else {
            result = filename.substring(0, dotIndex)
                + dateSuffixString + '.' + extension;
        }
        return result;
    }

    /** <code>Logfile</code> (not the <code>Logger</code>) itself runs on
     * dequeuing of upcoming <code>LogMessages</code>. These were queued by
     * Logger while adding.
     */
    @Override
    public void run() {
        // Loops until dequeue returns null after close, then closes the stream. Messages from the
        // logging's own internal threads are skipped, and nothing is written while logging is
        // disabled.
        while (true) {
            LogMessage2 dequeued = dequeue();
            if (dequeued == null) {
                // after dequeue() was interrupted
                closeStream();
                System.out.println("Logging to file stopped");
                return;
            } else if (isInternalThread(dequeued)){
                // suppress writing by self caused letMessages
            } else {
                // suppress writing of records if logfile was not opened
                // successful
                if (logEnabled) {
                    writeRecord(dequeued);
                }
            }
        }
    }

    @Override
    public void addProperty(String key, String value) {
        // An added property reaches the file only at the next reopen, not immediately.
        getExtras().put(key, value);
    }

    /**
     * @return the extras
     */
    public Map<String, String> getExtras() {
        return extras;
    }

}
