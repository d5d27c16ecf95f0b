/*
 * Deletes remote signature history per org under a remote signature licence. The org schedule is
 * started only when the org's history configuration, or its default, has a positive number of days
 * after which entries are deleted.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.RemSigHstryConf;

public class DeleteRemoteSignatureHistorySchedule extends DefaultSchedule {

  public DeleteRemoteSignatureHistorySchedule() {
    super("welroren.secpki.bl.RemoteSigHstryBL.deleteRemoteSignatureHistory", 
        "Delete remote signature history");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return appContext.getLicense().isRemoteSignatureLicensed();
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {
    RemSigHstryConf remoteSigHistoyConf = new RemSigHstryConfService(appContext, null).findHistoryConfigOrDefault(orgId, false, conn);
    // Starts as false, so when no configuration is returned the schedule is stopped rather than
    // started.
    boolean start = false;
    if(remoteSigHistoyConf != null) {
      // A null or zero day count keeps start false; for example 60 sets it to true.
      start = remoteSigHistoyConf.getDeleteAfterDays() != null && remoteSigHistoyConf.getDeleteAfterDays() > 0;
    }
    setScheduleEnabled(start, orgId, dao, conn);
  }
  
  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException {
    RemoteSigHstryService service = new RemoteSigHstryService(appContext, null);
    // Skips deletion when the history service reports it disabled.
    if(service.isDeletionEnabled()) {
      service.deleteExpiredHistory(orgSchedule, conn);
    }
  }
}
