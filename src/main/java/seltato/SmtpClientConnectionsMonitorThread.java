package seltato;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Watches the connections opened to SMTP servers and closes those that are open for longer than
 * the given time, so that a server that stops answering cannot block the sending thread forever.
 */
public class SmtpClientConnectionsMonitorThread extends Thread {

    /** How often the connections are checked. */
    private static final long CHECK_INTERVAL_MILLIS = 30_000L;

    private final long timeoutMillis;
    private final List<TimedSocket> sockets = new ArrayList<>();

    public SmtpClientConnectionsMonitorThread(int timeoutMinutes) {
        // The long literal makes the product long. An int minute count cannot overflow here; for
        // example, 5 minutes gives 300,000 ms.
        this.timeoutMillis = timeoutMinutes * 60_000L;
        // A daemon thread, so the monitor does not keep the JVM running.
        setDaemon(true);
    }

    /**
     * Registers a connection that was just opened.
     */
    public void addSocket(TimedSocket socket) {
        // Sending threads add while the monitor iterates, so both lock the same list.
        synchronized (sockets) {
            sockets.add(socket);
        }
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                // Sleeping comes first, so a connection can stay open for up to the timeout plus
                // one interval.
                Thread.sleep(CHECK_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // The exception clears the interrupt flag, so the loop condition would not see it.
                // Returning ends the thread.
                return;
            }
            checkConnections(System.currentTimeMillis());
        }
    }

    /**
     * Forgets the closed connections and closes those open for longer than the timeout.
     */
    void checkConnections(long now) {
        synchronized (sockets) {
            Iterator<TimedSocket> it = sockets.iterator();
            while (it.hasNext()) {
                TimedSocket ts = it.next();
                // Closed sockets are dropped so the list does not grow. Only an age strictly above
                // the timeout closes a socket.
                if (ts.getSocket().isClosed()) {
                    it.remove();
                } else if (now - ts.getCreationTime() > timeoutMillis) {
                    Logger.logWarning("Closing the connection to the SMTP server " + ts.getSocket().getRemoteSocketAddress()
                            + ", which is open for more than " + (timeoutMillis / 60_000L) + " minutes.");
                    try {
                        ts.getSocket().close();
                    } catch (IOException e) {
                        Logger.logException(e, "Could not close the connection to the SMTP server");
                    }
                    // The socket is removed even if closing failed, so it is not retried each
                    // round.
                    it.remove();
                }
            }
        }
    }
}
