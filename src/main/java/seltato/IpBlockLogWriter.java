/*
 * Runs as a background loop that waits on a shared queue for blocked-IP log entries, gathers them
 * into a batch and saves the batch to the database in one transaction. Each batch gets a new
 * connection that is registered in the thread's request scope, committed, rolled back on data or
 * SQL errors, and closed in every case. The loop returns when the blocking wait is interrupted.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import welroren.user.bo.IpBlockLog;

/**
 * Writes all blocked IP address log entries from the queue into the IpBlockLog table.
 *
 */
public class IpBlockLogWriter implements Runnable {

    private final BlockingQueue<IpBlockLog> queue;
    private final List<IpBlockLog> pendingLogs = new LinkedList<>();

    public IpBlockLogWriter(BlockingQueue<IpBlockLog> queue) {
        this.queue = queue;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void run() {

        Thread.currentThread().setName("BlockedIpLogDbWriter-Thread");
        Logger.logVerbose("BlockedIpLogDbWriter was started.");

        // The request scope has to exist on this thread before each batch registers its connection
        // in it.
        SecPkiSessionRegistry.getInstance().ensureRequestScope();

        while (true) {
            try {
                IpBlockLog ipBlockLog = queue.take();

                // Create entries in batches of up to 100 further entries
                pendingLogs.add(ipBlockLog);
                // One taken entry plus at most 100 drained ones gives batches of 1 to 101 entries.
                queue.drainTo(pendingLogs, 100);

                Logger.logVerbose("BlockedIpLogDbWriter will write " + pendingLogs.size() + " entries to IpBlockLog table");

                Connection con = null;
                try {
                    con = AppContext.getInstance().getConnection();
                    SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, con);

                    // Create the entries.
                    final IpBlockLogDao ipBlockLogDao = SecPkiSessionRegistry.getInstance().resolve(IpBlockLogDao.class);
                    while (!pendingLogs.isEmpty()) {
                        // Entries leave the list as they are saved, so after a failed save the
                        // unsaved ones stay in the list and go out with the next batch.
                        ipBlockLogDao.save(pendingLogs.remove(0));
                    }
                    AppContext.getInstance().commit(con);
                } catch (DataAccessException | ErrorCodeException | SQLException ex) {
                    AppContext.getInstance().rollback(con, ex);
                } finally {
                    AppContext.getInstance().close(con);
                }
            } catch (InterruptedException ie) {
                Logger.logVerbose("BlockedIpLogDbWriter was interrupted.");
                // We got a request to stop
                Thread.currentThread().interrupt();
                Logger.logVerbose("BlockedIpLogDbWriter has ended.");
                return;
            }
        }
    }

}
