/*
 * Writes SMS send records and reads a user's SMS history back as a display map. recordSmsHistory
 * builds an SmsHistory from the message and the cause's history configuration and adds optional
 * workflow IDs. Error records are written and committed on a separate connection.
 * findHistoryBySecSignId loads rows newest first, and toHistoryMap turns each into a map of
 * strings keyed by row ID.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;

public class SmsHistoryDao extends BusinessLogic<SmsHistory> {
    public SmsHistoryDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SmsHistory newBo() {
        return new SmsHistory();
    }

    /**
     * saves history entry to db
     * @param cause The cause which initiated the creation of a record.
     * @param stepContext optional workflow context of the record
     * @param textMessage - exception text
     * @param con - database connection
     */
    public void recordSmsHistory(SmsMessage smsMessage, SmsHistoryRecordable cause, @Nullable WorkflowStepContext stepContext, String textMessage, Connection con) throws StatusException, SQLException, BoException {
        RemSigHstryConfService remSigHstryConfService = new RemSigHstryConfService(context, session);
        // The configuration looked up for the cause may be null, and the phone-number check below
        // allows for that.
        RemSigHstryConf historyConf = remSigHstryConfService.findHistoryConfig(cause.getId(), con);

        SmsHistory smsHistory = new SmsHistory();
        smsHistory.setDateCreated(smsMessage.getCreated());
        // A null text means success and is stored as status OK. Any other text is shortened by
        // StringUtils.abbreviate to at most 1024 characters.
        if (textMessage == null) {
            smsHistory.setStatus("OK");
        } else {
            final int maxLength = 1024;
            smsHistory.setStatus(StringUtils.abbreviate(textMessage, maxLength));
        }
        // The number is hidden only when a configuration exists and its flag is explicitly false.
        // A missing configuration or a null flag both store it.
        if (historyConf == null || historyConf.getMobilePhoneNrVisible() == null || historyConf.getMobilePhoneNrVisible()) {
            smsHistory.setMobilePhoneNr(smsMessage.getRecipient());
        }
        // Called after status and phone number are set and before the workflow IDs are added, so
        // the cause sees the first but not the second.
        cause.recordHistory(smsHistory, historyConf, con);
        if (stepContext != null) {
            if (stepContext.getPortfolio() != null) {
                smsHistory.setPortfolioId(stepContext.getPortfolio().getId());
            }
            if (stepContext.getStep() != null) {
                smsHistory.setWorkflowStepId(stepContext.getStep().getId());
            }
            smsHistory.setWflActionTypeId(stepContext.fetchActionTypeId(con));
        }
        boolean separateCon = false;
        try {
            // With different connection, to ensure a separate Db commit.
            if (textMessage != null) {
                con = AppContext.getDbSession().getConnection();
                separateCon = true;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        try {
            upsertBo(smsHistory, con);
            if (separateCon) {
                try {
                    // A failed commit on the separate connection is only logged, so the caller is
                    // not told the record may be lost.
                    AppContext.getDbSession().commit(con);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        } finally {
            // Only a connection taken here is released. The caller's connection is left open for
            // the caller.
            if (separateCon) {
                // release the separately obtained connection
                AppContext.getDbSession().release(con);
            }
        }
    }

    /**
     * produces Map with remaining SMS history entries for given secSignId
     * @param secSignId SecSignId
     * @return Map of SMS history
     */
    public Map<String, Object> findHistoryBySecSignId(SecSignID secSignId, Connection con) throws SQLException {
        if (secSignId == null) {
            throw new IllegalArgumentException("secSignId is null");
        }
        SmsHistory smsHistoryByUserId = new SmsHistory();
        // look up by the user ID of the SecSign ID
        smsHistoryByUserId.setUserIdId(secSignId.getUserIdId());
        // Newest first. The LinkedHashMap built from this list keeps that order.
        smsHistoryByUserId.setOrderBy("dateCreated DESC");
        return toHistoryMap(findByExample(smsHistoryByUserId, con));
    }

    private static Map<String, Object> toHistoryMap(@NotNull List<SmsHistory> histories) {
        // A new formatter for each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat logDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> dataItem = new LinkedHashMap<>();
        for (SmsHistory result : histories) {
            Map<String, String> history = new HashMap<>();
            history.put("mobilePhoneNr", result.getMobilePhoneNr());
            history.put("dateCreated", logDateFormatter.format(result.getDateCreated()));
            // A null status becomes an empty string, while a null phone number is put in as null.
            history.put("status", result.getStatus() != null ? result.getStatus() : "");
            // Keys are row IDs as strings, so a row with a null ID would throw a
            // NullPointerException here.
            dataItem.put(result.getId().toString(), history);
        }
        return dataItem;
    }
}
