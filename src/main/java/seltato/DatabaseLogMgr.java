package seltato;

import java.io.File;
import java.sql.Connection;

import welroren.common.GeneralOptions;
import welroren.mail.SmtpHostPort;
import welroren.user.bo.UserId;

/**
 * Logger that additionally stores log messages in the database and sends
 * error mails.
 */
public class DatabaseLogMgr extends Logger {

    protected AppContext appContext;

    /**
     * Creates the server's logger and makes it the global one (see {@link Logger#Logger(GeneralOptions,
     * File, int)}).
     *
     * @param appContext the context whose mail settings the error mails use
     */
    public DatabaseLogMgr(AppContext appContext, GeneralOptions options, File customFolder, int maxLogType) {
        super(options, customFolder, maxLogType);
        this.appContext = appContext;
    }

    /**
     * On a SecAppServerThread with a context, the message receives the user's id as
     * ActionCodeTypeId and the session id as UserIdId. Other threads leave both unset.
     */
    @Override
    public void onLog(LogMessage2 msg) {
        super.onLog(msg);

        // additional information from the server thread
        if (appContext != null
            && Thread.currentThread() instanceof SecAppServerThread) {

            SecAppServerThread thread =
                (SecAppServerThread) Thread.currentThread();

            if (thread != null) {
                UserId  userId = thread.getUserId();
                msg.setActionCodeTypeId((userId == null)
                        ? null : userId.getId());
                msg.setUserIdId(thread.getSessionId());
            }
        }
    }

    /**
     * onLog runs before the caller's fields are set, so later setters override what it filled in.
     * A messageCode of 0 means no code and leaves the field unset.
     */
    private final LogMessage2 createMessageBasic(
            String message,
            long messageCode,
            Long orgId) {

        LogMessage2 msg = new LogMessage2(20,
                message, Thread.currentThread().getName());

        onLog(msg);

        if (messageCode != 0) {
            msg.setMessageCode(Long.valueOf(messageCode));
        }

        msg.setOrgId(orgId);

        return msg;
    }

    /**
     * @param dataProcessId ID of DataProcess
     * @param orgId organization id to use
     */
    private final LogMessage2 createMessage(
            String message,
            long messageCode,
            Long dataProcessId,
            String boAffected,
            Long orgId) {

        LogMessage2 msg = new LogMessage2(20,
                message, Thread.currentThread().getName());

        onLog(msg);

        if (messageCode != 0) {
            msg.setMessageCode(Long.valueOf(messageCode));
        }

        msg.setDataProcessId(dataProcessId);

        msg.setBoAffected(boAffected);

        msg.setOrgId(orgId);

        return msg;
    }

    private final LogMessage2 createMessageFull(
            String message,
            long messageCode,
            Long dataProcessId,
            String boAffected,
            Long idAffected,
            String boAffected2,
            Long orgId) {

        LogMessage2 msg = new LogMessage2(20,
                message, Thread.currentThread().getName());

        onLog(msg);

        //assorted data if given
        if (messageCode != 0) {
            msg.setMessageCode(Long.valueOf(messageCode));
        }

        msg.setDataProcessId(dataProcessId);

        msg.setBoAffected(boAffected);

        msg.setIdAffected(idAffected);

        msg.setBoAffected2(boAffected2);

        msg.setOrgId(orgId);

        return msg;
    }

    //
    // PUBLIC
    //

    /**
     * Records in the log that an action, named by its permission, was taken.
     */
    public void record(String action) {
        logInfo(action);
    }

    /**
     * Records in the log that an action, named by its permission, was refused.
     */
    public void logDenied(String action) {
        logWarning(action);
    }

    public void logSimple(
            Connection conn,
            long messageCode,
            String message,
            Long orgId)
        throws StatusException {

        LogMessage2 msg = createMessageBasic(message, messageCode, orgId);
        storeMessage(conn, msg);
    }

    /**
     * Overrides ActionCodeTypeId and UserIdId after onLog, so the caller's values win over the
     * thread's. actionUser becomes the message code. logLevel must be non-null, since it is
     * unboxed.
     */
    public void logWithCodes(
            Connection conn,
            Integer logLevel,
            Long actionType,
            Long callerId,
            Long orgId,
            long actionUser,
            String message)
            throws StatusException {

        LogMessage2 msg = createMessageBasic(
                message, actionUser, orgId);
        msg.setActionCodeTypeId(actionType);
        msg.setUserIdId(callerId);
        msg.setLogLevel(Long.valueOf(logLevel.longValue()));
        storeMessage(conn, msg);
    }

    public void logWithDetails(
            Connection conn,
            int messageCode,
            String message,
            Long dataProcessId,
            String boAffected,
            Long orgId)
            throws StatusException {

        LogMessage2 msg = createMessage(message,
                messageCode, dataProcessId, boAffected, orgId);
        storeMessage(conn, msg);
    }

    public void logWithAffected(
            Connection conn,
            Long orgId,
            int messageCode,
            String message,
            Long dataProcessId,
            String boAffected,
            Long idAffected,
            String boAffected2)
            throws StatusException {

        LogMessage2 msg = createMessageFull(message,
                messageCode, dataProcessId, boAffected,
                idAffected, boAffected2, orgId);
        storeMessage(conn, msg);
    }

    /**
     * Writes an event done by the given user about two business objects (table and id each); the
     * event belongs to the user's organization.
     */
    public void log(Connection conn, UserId user, int messageCode, String message, Long idAffected, String boAffected,
                    Long idAffected2, String boAffected2) throws StatusException {
        Long orgId = null == user ? null : user.getOrgId();
        LogMessage2 msg = createMessageFull(message, messageCode, null, boAffected, idAffected, boAffected2, orgId);
        msg.setIdAffected2(idAffected2);
        if (null != user) {
            msg.setUserIdId(user.getId());
        }
        storeMessage(conn, msg);
    }

    //
    // PRIVATE
    //
    /**
     * Writes an event of the given code to the event log; see {@link #logSimple(Connection, long,
     * String, Long)}.
     */
    public void logEvent(Connection conn, long messageCode, String message, Long orgId) throws StatusException {
        logSimple(conn, messageCode, message, orgId);
    }

    /**
     * Writes an event about one business object (its table and id) to the event log.
     */
    public void logEvent(Connection conn, int messageCode, String message, Long idAffected, String boAffected, Long orgId)
            throws StatusException {
        logWithAffected(conn, orgId, messageCode, message, null, boAffected, idAffected, null);
    }

    /**
     * See {@link #logWithAffected(Connection, Long, int, String, Long, String, Long, String)}.
     */
    public void logEvent(Connection conn, Long orgId, int messageCode, String message, Long dataProcessId,
                         String boAffected, Long idAffected, String boAffected2) throws StatusException {
        logWithAffected(conn, orgId, messageCode, message, dataProcessId, boAffected, idAffected, boAffected2);
    }

    /**
     * Central writing method for all log messages in <code>DatabaseLogMgr
     * </code>.
     *
     * @param logMessage holds message to write
     * @param connection required to write log message
     */
    private final void storeMessage(Connection connection,
                             LogMessage2 logMessage) throws StatusException {

        // A null message is rejected with an exception rather than ignored.
        if (null == logMessage) {
            throw new StatusException("Log message "
                + (null == logMessage ? "is 'null'." : "has no org ID."));
        }

        // Without an org id, the first org in the database is used. If that lookup throws, only a
        // warning is logged and the message is not stored. A lookup returning null leaves the id
        // null.
        if (logMessage.getOrgId() == null) {

            // set orgId if not yet set
            OrgDao dao = new OrgDao(appContext, null);
            Long orgId;
            try {
                orgId = dao.getFirstOrgId(connection);
            } catch (Exception e) {
                logWarning(
                        "There is no orgId yet. Hence, this log message cannot be"
                            + " stored in the corresponding database table: "
                                + logMessage.getMessage());
                return;
            }
            logMessage.setOrgId(orgId);
            logTrace("The log message \"" + logMessage.getMessage()
                    + "\" has no org ID."
                    + (null == orgId
                            ? ""
                                    : " Using ID "
                                    + orgId
                                    + " of first org in data base to insert "
                                    + "the log message into the database."));
        }

        // write
        logRecord(logMessage);
    }

    /** {@inheritDoc}
     */
    @Override
    public String logMessageAtLevel(String msg, int logLevel) {
        // Level 0 additionally triggers an error mail with the formatted text.
        String s = super.logMessageAtLevel(msg, logLevel);
        if (logLevel == 0) {
            sendErrorMail(s);
        }
        return s;
    }

    /**
     * Diagnostics here go through super.logMessageAtLevel, which does not call back into sendErrorMail.
     */
    private final void sendErrorMail(String msg) {
        // nothing to send without a context
        if (appContext == null) {
            return;
        }

        // get smtp configuration
        SettingsHolder appserver = appContext.getServer();
        if (appserver == null || appserver.getGeneralSettings() == null) {
            super.logMessageAtLevel(
                "Could not get SmtpConfiguration, "
                + "can not send error mail for error message: " + msg,
                    0);
            return;
        }
        GeneralSettings conf = appserver.getGeneralSettings();

        // from address not configured ?
        if (conf.getFromAddress() == null) {
            super.logMessageAtLevel("Can not send error message, from address is null: " + msg,
                0);
            return;
        }

        // to address not configured ?
        if (conf.getToAddress() == null) {
            super.logMessageAtLevel("Can not send error message, to address is null; " + msg,
                0);
            return;
        }

        // ignore null message
        if (appContext == null || msg == null) {
            return;
        }

        // get config
        SmtpHostPort smtpConfig = conf.getSmtpHostPort();
        String from = conf.getFromAddress();
        String to = conf.getToAddress();
        boolean sendErrormail = conf.isErrorMailEnabled();

        // send only if smtp config is existing
        // and it is configured to send
        if (null != smtpConfig && sendErrormail) {
            // Mails go only for text containing "ERROR:". The subject starts at that marker and is
            // capped at 60 characters; a marker at index 30 gives the subject characters 30 to 89.
            int i = msg.indexOf("ERROR:");
            if (i > -1) {

                String subject = msg.substring(i);
                if (subject.length() > 60) {
                    subject = msg.substring(i,  i + 60);
                }

                try {
                    appContext.getAuditService().sendMail(msg, subject,
                            to, null, from, null, null, smtpConfig,
                            appContext.getMailContext(),
                            appContext.getTimeoutSeconds(),
                            appContext.getRetryCount(),
                            false);

                } catch (StatusException e) {
                    Logger.logException(e,
                            "Could not send an e-mail about the error message \""
                            + msg + "\" being written to the log file");
                }
            }
        }
    }
}
