/*
 * Buffers Apple push notification requests in a bounded queue and sends them from its own thread,
 * for either iOS or Mac devices as chosen by the constructor flag. The constructor loads the
 * provider settings of the first organisation, and loadSettings, also reached through
 * reloadConnection, replaces or clears the shared aps provider. enqueue and sendPush put requests
 * into the queue without blocking, and reject them when the provider is missing or the queue is
 * full. run then takes each request, looks up the device's stored push token, builds the matching
 * payload type and hands it to the provider. start must be called before any queued request is
 * sent.
 */
package seltato;

import java.sql.Connection;
import java.util.concurrent.ArrayBlockingQueue;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.PushNotiSettings;

/**
 * a push notification waiting queue that send the queued push notifications in a separate thread
 */
public class ApsQueue extends Thread {

    // the AppContext and the accountService to use to read the device tokens from the devices from the database
    private AppContext db;
    private AccountService as;

    // the APS provider sending the push notifications
    // to be used for either push notifications for iOS devices or for MacOS devices, depending on the secureFlag passed in the constructor of the ApsQueue instance
    private ApplePushProvider aps;

    // the queue
    private ArrayBlockingQueue<PushRequest> entries = new ArrayBlockingQueue<>(50);

    /**
     * Names the thread after the device family, this instance's id and the creating thread's id,
     * then loads the settings in a transaction of its own; a failure before the provider is built
     * is rolled back and only logged, so aps stays null and enqueue discards every request.
     */
    public ApsQueue(AccountService as, AppContext db, boolean secureFlag) {
        String name = "APS-queue";
        if (secureFlag) {
            name += "-Mac";
        } else {
            name += "-iOS";
        }
        setName(name + ObjectIds.idOf(this) + ">" + ObjectIds.currentThreadId());
        this.db = db;
        this.as = as;

        Connection sqlcon = null;
        try {
            sqlcon = db.getConnection();
            // The first organisation's id is passed, which loadSettings would enforce anyway.
            loadSettings(sqlcon, db.getFirstOrgId(sqlcon), secureFlag);
            db.commit(sqlcon);
        } catch (Exception e) {
            db.rollback(sqlcon, e);
        } finally {
            // Runs on both paths, so the connection is returned even when loading fails.
            db.release(sqlcon);
        }
    }

    @Override
    public synchronized void start() {
        // The log entry is written only after super.start() returns, and Thread.start throws if
        // this thread was already started.
        super.start();
        Logger.logInfo("APS Queue started");
    }

    /**
     * Never blocks the caller, and the checks run in order: below Java 11 a request is dropped
     * even when settings exist, and offer returns false instead of waiting once all 50 slots are
     * taken. An accepted request can still go unsent if aps is cleared before run reaches it.
     */
    public void enqueue(PushRequest entry) {
        if (JavaVersion.getMajorVersion() < 11) {
            Logger.logVerbose("Discarded the Apple push notification request since push notifications for Apple devices require at least Java 11.");
        } else if (aps == null) {
            Logger.logVerbose("Discarded the Apple push notification request since the push notification settings in the dashboard are not configured.");
        } else if (!entries.offer(entry)) {
            Logger.logWarning("Discarded the Apple push notification request since the waiting queue is full.");
        } else {
            Logger.logVerbose("Added Entry to Apple push notification waiting queue: SecSignID " + entry.getSecSignId().getUserName() + ", mobileDeviceIndex " + entry.getDeviceIndex());
        }
    }

    /**
     * Sends a push notification: it is queued like any other request.
     */
    public void sendPush(PushRequest entry) {
        // Takes the same path as enqueue, so the actual sending happens later on the queue thread.
        enqueue(entry);
    }

    /**
     * Reloads the APNs settings of the organisation, e.g. after they were changed in the dashboard.
     */
    public void reloadConnection(Connection sqlcon, Long orgId, boolean secureFlag) {
        // The caller owns the connection and its commit or rollback; the new provider is used for
        // everything run sends afterwards, including requests already waiting in the queue.
        loadSettings(sqlcon, orgId, secureFlag);
    }

    @Override
    public void run() {
        Logger.logVerbose("Starting run loop for Apple push notification waiting queue");
        // Loops for the lifetime of the thread; an interrupt is logged and does not end the loop.
        while (true) {
            PushRequest entry;
            try {
                Logger.logVerbose("Waiting for next entry in Apple push notification waiting queue");
                // Blocks until a request is available.
                entry = entries.take();
                Logger.logVerbose("Got next entry in Apple push notification waiting queue");
            } catch (InterruptedException e) {
                Logger.logError("APS queue interrupted in take()");
                Logger.logException(e);
                try {
                    // Pauses one second before the next take; the interrupt is not re-raised and
                    // the loop resumes.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    Logger.logError("APS queue interrupted while waiting before the next run");
                    Logger.logException(e1);
                }
                continue;
            }
            // Each request gets its own connection and transaction, so a failing request is rolled
            // back alone and the loop goes on with the next one.
            Connection sqlcon = null;
            try {
                sqlcon = db.getConnection();
                // The push token is read from the stored device record at send time, not taken
                // from the request.
                MobileDevice trusted = as.getMobileDevice(entry.getSecSignId(), entry.getDeviceIndex(), sqlcon);

                Long orgId = entry.getSecSignId().getOrgId();
                // The organisation of the request's SecSign ID selects the server URL placed in
                // the payload's host field.
                String host = db.getConfig().getServerUrl(orgId).toString();

                // A device without a push token gets nothing, yet the transaction is still
                // committed and no error is logged.
                if (trusted.getPushToken() != null) {
                    // Each branch passes the token bytes, the user name as id and the device
                    // index, and copies authSessionType, which stays 0 and is left out of the
                    // payload unless the requester set it.
                    if (entry instanceof LoginRequest2) {
                        LoginRequest2 loginEntry = (LoginRequest2) entry;
                        LoginPush p = new LoginPush(trusted.getPushToken().getBytes(), loginEntry.getSecSignId().getUserName(), entry.getDeviceIndex(), orgId, loginEntry.getDeviceName(), host, loginEntry.getAuthSessionType());
                        // Login, transaction and info pushes expire at the date carried by the
                        // request.
                        p.setExpiry(loginEntry.getDate());
                        // Logs the payload length, the payload text and the token in hex before
                        // sending.
                        Logger.logVerbose("Sending Apple login push notification to " + loginEntry.getSecSignId().getUserName() + " DeviceIndex=" + entry.getDeviceIndex() + " " + loginEntry.getDeviceName() + " [" + p.buildPayload().length() + "] '" + p.buildPayload() + "', deviceToken=" + HexUtil.toHex(trusted.getPushToken().getBytes()));
                        // aps is checked again because loadSettings may have cleared it after
                        // enqueue accepted the request.
                        if (aps != null) {
                            aps.send(p);
                        } else {
                            Logger.logWarning("Can't send the Apple push notification request since the push notification settings in the dashboard are not configured.");
                        }
                    } else if (entry instanceof TransactionRequest) {
                        TransactionRequest transactionEntry = (TransactionRequest) entry;
                        TransactionPush p = new TransactionPush(trusted.getPushToken().getBytes(), transactionEntry.getSecSignId().getUserName(), entry.getDeviceIndex(), orgId, host, transactionEntry.getText(), transactionEntry.getAuthSessionType());
                        p.setExpiry(transactionEntry.getDate());
                        Logger.logVerbose("Sending Apple transaction push notification to " + transactionEntry.getSecSignId().getUserName() + " DeviceIndex=" + entry.getDeviceIndex() + " " + transactionEntry.getDeviceName() + " [" + p.buildPayload().length() + "] '" + p.buildPayload() + "', deviceToken=" + HexUtil.toHex(trusted.getPushToken().getBytes()));
                        if (aps != null) {
                            aps.send(p);
                        } else {
                            Logger.logWarning("Can't send the Apple push notification request since the push notification settings in the dashboard are not configured.");
                        }
                    } else if (entry instanceof RestoreRequest) {
                        RestoreRequest restoreEntry = (RestoreRequest) entry;
                        RestoredIdPushPayload p = new RestoredIdPushPayload(trusted.getPushToken().getBytes(), restoreEntry.getSecSignId().getUserName(), entry.getDeviceIndex(), orgId, restoreEntry.getText(), restoreEntry.getVersion(), restoreEntry.getDate(), host, restoreEntry.getAuthSessionType());
                        // Restore pushes instead expire seven days from now, while the request's
                        // date goes into the payload itself.
                        p.setExpiry(DateUtils.daysFromNow(7));
                        Logger.logVerbose("Sending Apple restore push notification to " + restoreEntry.getSecSignId().getUserName() + " DeviceIndex=" + entry.getDeviceIndex() + " [" + p.buildPayload().length() + "] '" + p.buildPayload() + "', deviceToken=" + HexUtil.toHex(trusted.getPushToken().getBytes()));
                        if (aps != null) {
                            aps.send(p);
                        } else {
                            Logger.logWarning("Can't send the Apple push notification request since the push notification settings in the dashboard are not configured.");
                        }
                    } else if (entry instanceof InfoRequest) {
                        InfoRequest transactionEntry = (InfoRequest) entry;
                        InfoPush p = new InfoPush(trusted.getPushToken().getBytes(), transactionEntry.getSecSignId().getUserName(), entry.getDeviceIndex(), orgId, host, transactionEntry.getText(), transactionEntry.getAuthSessionType());
                        p.setExpiry(transactionEntry.getDate());
                        Logger.logVerbose("Sending Apple info push notification to " + transactionEntry.getSecSignId().getUserName() + " DeviceIndex=" + entry.getDeviceIndex() + " [" + p.buildPayload().length() + "] '" + p.buildPayload() + "', deviceToken=" + HexUtil.toHex(trusted.getPushToken().getBytes()));
                        if (aps != null) {
                            aps.send(p);
                        } else {
                            Logger.logWarning("Can't send the Apple push notification request since the push notification settings in the dashboard are not configured.");
                        }
                    } else {
                        // A request of any other PushRequest subclass is logged and dropped, and
                        // the transaction is still committed.
                        Logger.logError("Can't send apple push notification because the type is unknown: " + entry.getClass().getName());
                    }
                }
                db.commit(sqlcon);
            } catch (Exception e) {
                // Any failure while loading the device, building the payload or sending rolls back
                // this request only; the message names the user and device index.
                db.rollback(sqlcon, "Apple push notification could not be sent to " + entry.getSecSignId().getUserName() + " " + entry.getDeviceIndex(), e);
            } finally {
                db.release(sqlcon);
            }
        }
    }

    /**
     * (Re-)loads the push notification settings from the database
     *
     * @param sqlcon database connection to be used to perform the query
     * @param orgId  org id to get the settings for (only org for the first org supported)
     */
    public void loadSettings(Connection sqlcon, Long orgId, boolean secureFlag) {
        // currently, there is only support for the push note settings for the first organization
        if (!orgId.equals(db.getFirstOrgId(sqlcon))) {
            // An id other than the first organisation's is logged and replaced, so the settings
            // are always read for the first organisation.
            Logger.logWarning("Given OrgID " +  orgId + " when reloading push settings from db does not equal the org id " + db.getFirstOrgId(sqlcon) + " of the first " +
                              "org and will be ignored, as we currently only support push notifications settings in the first org.");
            orgId = db.getFirstOrgId(sqlcon);
        }
        try {
            // The settings service is created without a session thread.
            PushNotiSettingsBl pushBl = new PushNotiSettingsBl(db, null);
            PushNotiSettings org = pushBl.findByOrgId(orgId, sqlcon);

            // secureFlag selects the Mac columns and a provider built with true, otherwise the iOS
            // columns and false; in both cases Java below 11 or a missing key sets aps to null,
            // which makes enqueue drop requests.
            if (secureFlag) {
                if (JavaVersion.getMajorVersion() < 11) {
                    Logger.logVerbose("Push Notifications for Apple Devices requires Java 11: Push Notifications for Mac are disabled.");
                    aps = null;
                } else {
                    if (org.getMacPushKey() == null) {
                        Logger.logVerbose("Loaded Mac Push Notification Settings from DB: Push Notifications for Mac are disabled.");
                        aps = null;
                    } else {
                        // The port is unboxed with intValue, so a stored key without a port throws
                        // here and ends in the catch below.
                        aps = new ApplePushProvider(org.getMacPushHost(), org.getMacPushPort().intValue(), org.getMacPushKey(), org.getMacPushKeyId(), org.getMacPushTeamId(), true);
                        Logger.logVerbose("Loaded Mac Push Notification Settings from DB: Push Notifications for Mac are enabled.");
                    }
                }
            } else {
                if (JavaVersion.getMajorVersion() < 11) {
                    Logger.logVerbose("Push Notifications for Apple Devices requires Java 11: Push Notifications for iOS are disabled.");
                    aps = null;
                } else if (org.getIosPushKey() == null) {
                    Logger.logVerbose("Loaded iOS Push Notification Settings from DB: Push Notifications for iOS are disabled.");
                    aps = null;
                } else {
                    aps = new ApplePushProvider(org.getIosPushHost(), org.getIosPushPort().intValue(), org.getIosPushKey(), org.getIosPushKeyId(), org.getIosPushTeamId(), false);
                    Logger.logVerbose("Loaded iOS Push Notification Settings from DB: Push Notifications for iOS are enabled.");
                }
            }
        } catch (Exception e) {
            // On failure the previous provider, if any, is kept, because aps is only assigned
            // after the settings were read and the provider was built.
            Logger.logException(e, "Getting push notification settings from db failed");
        }
    }
}
