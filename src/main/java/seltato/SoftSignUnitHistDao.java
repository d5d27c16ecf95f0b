/*
 * Writes one history row per status change of a soft sign unit. It records the unit, the
 * organisation, the affected user, the new active state, the acting user and a description.
 * insertHistory builds a new SoftSignUnitHist and stores it with upsertBo on the given connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.SoftSignUnitHist;

public class SoftSignUnitHistDao extends BusinessLogic<SoftSignUnitHist> {
    public SoftSignUnitHistDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    public void insertHistory(Long unitId, Long orgId, Long userId, boolean changeStatusTo, Long actorUserId, String description, Connection con)
            throws BoException, StatusException, SQLException {
        SoftSignUnitHist bo = new SoftSignUnitHist();
        bo.setUnitId(unitId);
        bo.setUserId(userId);
        bo.setOrgId(orgId);
        // The active flag holds the state the unit changes to, not the state before the change.
        bo.setActive(changeStatusTo);
        bo.setActorId(actorUserId);
        bo.setDescription(description);
        this.upsertBo(bo, con);
    }

    @Override
    protected SoftSignUnitHist newBo() {
        return new SoftSignUnitHist();
    }
}
