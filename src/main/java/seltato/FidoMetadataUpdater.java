/*
 * Runs as a background daemon thread that repeats a maintenance cycle forever: it reloads timing
 * and update flags from the FIDO settings row, deletes unfinished FIDO credentials older than a
 * cutoff, downloads and stores the FIDO metadata when an update is due, and then sleeps.
 * refreshSettings must run first in each cycle because it sets the three fields the other steps
 * read. Each step takes its own pooled connection with auto-commit off, commits on success, rolls
 * back through the transaction handler on failure and releases the connection in finally, so a
 * failure in one step does not stop the loop.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.FidoSettings;

public class FidoMetadataUpdater extends Thread {
    /**
     * These hold the sleep between cycles and the age after which unfinished credentials are
     * deleted; both come from stored settings converted from seconds to milliseconds, so 300
     * seconds become 300000.
     */
    private long sleepMillis;
    private long removeUnfinishedBeforeMillis;
    /**
     * Set by refreshSettings and read by updateMetaData in the same cycle.
     */
    private boolean metaDataUpdateNeeded;

    public FidoMetadataUpdater() {
        this.setName("FIDOCredentials" + ObjectIds.idOf(this) + ">" + ObjectIds.currentId());
        // As a daemon, the thread does not keep the JVM alive, which matters because run never
        // returns.
        this.setDaemon(true);
    }

    @Override
    public synchronized void start() {
        super.start();
        Logger.logInfo("FIDO Thread started.");
    }

    private final void refreshSettings() {
        Connection connection = null;
        try {
            connection = AppContext.getInstance().getConnectionPool("secpkidb").getConnection();
            connection.setAutoCommit(false);
            FidoSettingsDao fidoSettingsDao = new FidoSettingsDao(AppContext.getInstance(), null);
            FidoSettings settings = fidoSettingsDao.getSettings(AppContext.getInstance().getSettingsId(connection), connection);
            this.sleepMillis = settings.getThreadSleepSeconds() * 1000L;
            this.removeUnfinishedBeforeMillis = settings.getRemoveUnfinishedCredsSeconds() * 1000L;
            // Despite its name, this holds the current time minus one day, the limit for the
            // lastUpdate check below. If nextUpdate has passed and lastUpdate was two days ago, an
            // update is due; if lastUpdate was two hours ago, it is not.
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, -1);
            // An update is due when neither date was ever set, or when nextUpdate has passed and
            // lastUpdate is unset or more than a day old. If only lastUpdate is set, no update is
            // done.
            if (settings.getNextUpdate() == null && settings.getLastUpdate() == null
                    ||
                    settings.getNextUpdate() != null && settings.getNextUpdate().before(new Date())
                            && (settings.getLastUpdate() == null || settings.getLastUpdate().before(tomorrow.getTime()))) {
                this.metaDataUpdateNeeded = true;
                Logger.logVerbose("FIDO meta data update is needed because the nextUpdate is " + settings.getNextUpdate() + " and the lastUpdate was " + settings.getLastUpdate());
            } else {
                this.metaDataUpdateNeeded = false;
            }
            Logger.logVerbose("ThreadSleepMillis: " + this.sleepMillis +
                    " removeUnfinishedCredsBeforeMillis: " + this.removeUnfinishedBeforeMillis +
                    " metaDataUpdateNeeded: " + this.metaDataUpdateNeeded + " lastUpdate: " + settings.getLastUpdate() + " nextUpdate: " + settings.getNextUpdate());
            connection.commit();
        } catch (Exception e) {
            Logger.logException(e, "Exception while getting FidoSettings in FIDO Thread");
            // These fallback values keep the loop running after a settings failure: the next
            // attempt comes after the fallback sleep, and no download is tried in this cycle.
            this.sleepMillis = 10 * 60 * 1000L; // 10 minutes
            this.removeUnfinishedBeforeMillis = 60 * 1000L; // 1 minute
            this.metaDataUpdateNeeded = false; // can't update
            try {
                AppContext.getInstance().getTransactionHandler().rollback(connection, e);
            } catch (SQLException se) {
                Logger.logException(se, "Rollback of FIDO Thread failed");
            }
        } finally {
            AppContext.getInstance().getConnectionPool("secpkidb").releaseConnection(connection);
        }
    }

    @Override
    public void run() {
        Logger.logVerbose("Starting run loop for FIDO thread");
        // The loop has no exit; an interrupt during sleep is only logged, and the next cycle
        // starts at once.
        while (true) {
            this.refreshSettings();
            this.removeStaleCredentials();
            this.updateMetaData();
            try {
                Thread.sleep(this.sleepMillis);
            } catch (InterruptedException e) {
                Logger.logException(e, "FIDO Thread interrupted while waiting");
            }
        }
    }

    private final void removeStaleCredentials() {
        Connection connection = null;
        try {
            connection = AppContext.getInstance().getConnectionPool("secpkidb").getConnection();
            connection.setAutoCommit(false);
            // findByDateCreated receives now minus removeUnfinishedBeforeMillis; with the 60000 ms
            // fallback, the cutoff is one minute ago.
            Date cutoff = new Date(System.currentTimeMillis() - this.removeUnfinishedBeforeMillis);
            FidoCredentialDao fidoCredentialDao = new FidoCredentialDao(AppContext.getInstance(), null);
            List<FidoCredential> fidoCredentials = fidoCredentialDao.findByDateCreated(cutoff, connection);
            if (!fidoCredentials.isEmpty()) {
                Logger.logVerbose("Deleting " + fidoCredentials.size() + " unfinished FidoCredentials from the DB that are older than " + cutoff);
                for (FidoCredential entry : fidoCredentials) {
                    Logger.logVerbose("Deleting unfinished FidoCredential from the DB for SecSignIdId " + entry.getSecSignIdId() + " created on " + entry.getCreated());
                    // Deletion goes through a fresh object that carries only the id of each found
                    // credential.
                    FidoCredential toDelete = new FidoCredential();
                    toDelete.setId(entry.getId());
                    fidoCredentialDao.deleteBoCount(toDelete, connection);
                }
            } else {
                Logger.logVerbose("No unfinished FidoCredentials to delete from the DB that are older than " + cutoff);
            }
            // One commit covers all deletions, so an error on any of them rolls back every
            // deletion of this cycle.
            connection.commit();
        } catch (Exception e) {
            Logger.logException(e, "Exception in FIDO Thread");
            try {
                AppContext.getInstance().getTransactionHandler().rollback(connection, e);
            } catch (SQLException se) {
                Logger.logException(se, "Rollback of FIDO Thread failed");
            }
        } finally {
            AppContext.getInstance().getConnectionPool("secpkidb").releaseConnection(connection);
        }
    }

    private final void updateMetaData() {
        if (this.metaDataUpdateNeeded) {
            Connection connection = null;
            try {
                connection = AppContext.getInstance().getConnectionPool("secpkidb").getConnection();
                connection.setAutoCommit(false);
                FidoSettingsDao fidoSettingsDao = new FidoSettingsDao(AppContext.getInstance(), null);
                FidoSettings settings = fidoSettingsDao.getSettings(AppContext.getInstance().getSettingsId(connection), connection);
                boolean clearCachedToc = false;
                Logger.logVerbose("Trying to download FIDO Meta Data");
                try {
                    AppContext appContext = AppContext.getInstance();
                    String url = "https://mds.fidoalliance.org";
                    // Connection type and proxy come from the application configuration, and
                    // server certificate verification is always on for this download.
                    boolean isUseJdkUrlConnection = appContext.getConfig().isUseJdkUrlConnection();
                    String proxyHost = appContext.getProxyHost();
                    int proxyPort = appContext.getProxyPort();
                    boolean isUseProxyServer = appContext.isUseProxyServer();
                    boolean verifyCertificate = true;
                    HttpResponse response = HttpRequest.httpGet(url, isUseJdkUrlConnection, proxyHost, proxyPort, isUseProxyServer, verifyCertificate);
                    byte[] content = response.getContent();

                    // The content is parsed and verified before anything is stored; if this
                    // throws, control jumps to the catch below and the stored metadata is left as
                    // it was.
                    JsonObject toc = FidoMetadataTocParser.parseAndVerifyToc(content, false);

                    if (content != null) {
                        settings.setMetaData(content);
                        settings.setLastUpdate(new Date());
                        Long nextUpdateDays = settings.getUpdateIntervalDays();
                        // An interval of zero days means nextUpdate is taken from the TOC's own
                        // nextUpdate field, parsed as yyyy-MM-dd; otherwise it is set that many
                        // days ahead, so 7 gives one week from now.
                        if (nextUpdateDays == 0L) {
                            String nextUpdateFromToc = toc.getString("nextUpdate");
                            // update nextUpdate of settings to the provided nextUpdate field in the TOC
                            SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                            Date nextUpdate = parseFormat.parse(nextUpdateFromToc);
                            settings.setNextUpdate(nextUpdate);
                        } else { // otherwise set nextUpdate the configured number of days from now
                            settings.setNextUpdate(DateUtils.daysFromNow(nextUpdateDays.intValue()));
                        }
                        fidoSettingsDao.save(settings, connection);
                        Logger.logVerbose("Successfully downloaded FIDO Meta Data");
                        clearCachedToc = true;
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                    // After a failure, nextUpdate moves one day ahead. An update is still tried
                    // only once lastUpdate, if set, is also more than a day old.
                    Calendar currentDate = Calendar.getInstance();
                    currentDate.add(Calendar.DATE, 1);
                    Logger.logError("Can't download FIDO Meta Data. Setting nextUpdate to " + currentDate.getTime() + ".");
                    settings.setNextUpdate(currentDate.getTime());
                    // Saving here keeps the new nextUpdate even though the download failed, and
                    // the commit below persists it.
                    fidoSettingsDao.save(settings, connection);
                }
                // The settings are committed before the cached TOC is cleared, so a failure while
                // clearing rolls back only the clearing and the new metadata stays stored.
                connection.commit();
                if (clearCachedToc) { // only after a successful download
                    FidoMetadataService.clearCachedToc(connection);
                }
                connection.commit();
            } catch (Exception e) {
                Logger.logException(e, "Exception while getting FidoSettings in FIDO Thread");
                try {
                    AppContext.getInstance().getTransactionHandler().rollback(connection, e);
                } catch (SQLException se) {
                    Logger.logException(se, "Rollback of FIDO Thread failed");
                }
            } finally {
                AppContext.getInstance().getConnectionPool("secpkidb").releaseConnection(connection);
            }
        }
    }
}
