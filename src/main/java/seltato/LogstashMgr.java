/*
 * Forwards log messages to a Logstash HTTP endpoint from a daemon thread. dispatch appends each
 * message to a queue guarded by this object's monitor and wakes the worker. run takes the messages
 * in order and posts each one as a JSON object. close lets the worker finish the queue and then
 * stop. A failed post is reported on stderr, and that message is dropped.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import welroren.common.GeneralOptions;

public class LogstashMgr
    extends LogDispatcher
    implements Runnable {

    /**
     * Set by close; once it is true, dequeue returns null as soon as the queue is empty.
     */
    private volatile boolean stopped;

    private LinkedList<LogMessage2> queue;

    private String logstashUrl;

    /**
     * The options must not be null, since they are dereferenced at once; the URL is read a single
     * time and used for every post.
     */
    public LogstashMgr(GeneralOptions options) {

        queue = new LinkedList<LogMessage2>();

        // apply
        logstashUrl = options.getLogstashUrl();

        Thread t = new Thread(this);
        t.setName("LogstashMgr-"
            + IdentityUtil.identityHash(t)
            + '>'
            + IdentityUtil.identityTag());
        // A daemon thread, so messages that have not been sent do not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /** {@inheritDoc}
     */
    @Override
    protected synchronized void dispatch(LogMessage2 logMessage) {
        queue.addLast(logMessage);
        notify();
    }

    /**
     * Blocks while the queue is empty and returns null only after close and once every queued
     * message is taken. An interrupt is reported, and the thread then waits again.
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
                    "InterruptedException by wait() in removefirst of LogstashMgr");
            }
        }
        return queue.removeFirst();
    }

    /**
     * Only non-null fields go into the map, so absent values are left out of the JSON rather than
     * sent as nulls; e.g. a message with only text and level yields exactly two keys.
     */
    private final void sendRecord(LogMessage2 msg) {
        Map<String, Object> fields = new HashMap<String, Object>();
        String s;
        Object o;

        s = msg.getThreadName();
        if (null != s) {
            fields.put("threadName", s);
        }
        s = msg.getMessage();
        if (null != s) {
            fields.put("message", s);
        }
        o = msg.getLogLevel();
        if (null != o) {
            fields.put("logLevel", o);
        }
        o = msg.getDateCreated();
        if (null != o) {
            fields.put("dateCreated", o);
        }
        o = msg.getActionCodeTypeId();
        if (null != o) {
            fields.put("actionCodeTypeId", o);
        }
        o = msg.getUserIdId();
        if (null != o) {
            fields.put("userIdId", o);
        }
        o = msg.getDataProcessId();
        if (null != o) {
            fields.put("dataProcessId", o);
        }
        o = msg.getIdAffected();
        if (null != o) {
            fields.put("idAffected", o);
        }
        s = msg.getBoAffected();
        if (null != s) {
            fields.put("boAffected", s);
        }
        o = msg.getIdAffected2();
        if (null != o) {
            fields.put("idAffected2", o);
        }
        s = msg.getBoAffected2();
        if (null != s) {
            fields.put("boAffected2", s);
        }
        o = msg.getOrgId();
        if (null != o) {
            fields.put("orgId", o);
        }
        o = msg.getSecStatus();
        if (null != o) {
            fields.put("secStatus", o);
        }
        String json = JsonFormatter.toJson(fields);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        try {
            FileHandler fileHandler = null;
            HashMap<String, String> headers = new HashMap<String, String>();
            // The post runs synchronously on the worker thread, so a slow endpoint delays every
            // later message in the queue.
            HttpRequest.httpRequest(logstashUrl, "POST", headers, bytes,
                    "application/json", false, true,
                AppContext.getCurrent().getMailContext(), 0, Integer.MAX_VALUE,
                    fileHandler, false);
        } catch (Exception e) {
            // Any exception is caught, so one failed post does not end the worker loop.
            Thread.dumpStack();
            System.err.println(
                "Could not send a log message to Logstash at "
                    + logstashUrl + ": " + e.getMessage());
        }
    }

    /** {@inheritDoc}
     */
    @Override
    protected synchronized void close() {
        stopped = true;
        notifyAll();
    }

    /** <code>LogstashMgr</code> (not the <code>Logger</code>) itself runs on
     * dequeuing of upcoming <code>LogMessages</code>. These were queued by
     * Logger while adding.
     */
    @Override
    public void run() {
        // Messages raised by the logging's own internal threads are skipped, and the loop ends
        // when dequeue returns null.
        while (true) {
            LogMessage2 dequeued = dequeue();
            if (dequeued == null) {
                // after dequeue() was interrupted
                System.out.println("Logging to Logstash stopped");
                return;
            } else if (isInternalThread(dequeued)) {
                // suppress sending by self caused Messages
            } else {
                sendRecord(dequeued);
            }
        }
    }
}
