package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.SmartcardHistory;

/**
 * The event history of the smartcards; newBo returns a fresh SmartcardHistory.
 */
public class SmartcardHistoryDao extends AbstractDatabaseCheck<SmartcardHistory> {
    public SmartcardHistoryDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected SmartcardHistory newBo() {
        return new SmartcardHistory();
    }

    /**
     * Stores an event of a smartcard.
     *
     * @param smartcardId   the smartcard
     * @param eventCode     the event (the codes the history view translates)
     * @param orgId         the organisation of the smartcard
     * @param ownerUserId   the user the smartcard belongs to
     * @param triggerUserId the user who caused the event
     * @param description   a text about the event, or null
     */
    public void addEvent(Long smartcardId, int eventCode, Long orgId, Long ownerUserId, Long triggerUserId,
            String description, Connection conn) throws SQLException, StatusException, BoException {
        // A new BO per call, so each call inserts exactly one event.
        SmartcardHistory event = new SmartcardHistory();
        event.setSmartcardId(smartcardId);
        // The int code is stored as Long; widening loses nothing.
        event.setEventCode(Long.valueOf(eventCode));
        event.setOrgId(orgId);
        event.setOwnerUserIdId(ownerUserId);
        event.setTriggerUserIdId(triggerUserId);
        // The description may be null, as the parameter allows.
        event.setDescription(description);
        insert(event, conn);
    }
}
