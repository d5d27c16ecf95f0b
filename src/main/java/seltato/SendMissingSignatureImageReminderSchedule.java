/*
 * Emails users who are missing a fixed signature image, in installations with a Signature Portal
 * licence. It is started per org only when fixed signature images are enabled and both related day
 * settings are positive.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

public class SendMissingSignatureImageReminderSchedule extends DefaultSchedule {

  public SendMissingSignatureImageReminderSchedule() {
    super("welroren.secappserver.bl.SigImgBL.sendEmailToRemindOnMissingSignatureImages",
        "Send email for users to remind on missing fixed signature images");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return appContext.getLicense().isSignaturePortalLicensed();
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {
    WorkflowConf workflowConf = getWorkflowConf(orgId, appContext);
    // All three conditions must hold: with the feature enabled and 10 activation days but 0
    // reminder days, the schedule is stopped.
    setScheduleEnabled(workflowConf.getBooleanValue("fixed_signature_image_enabled") && workflowConf.getIntValue("fixed_signature_images_activated_from_days") > 0
        && workflowConf.getIntValue("fixed_signature_images_activated_from_days_reminder") > 0, orgId, dao, conn);
  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException {
    SignatureImageService service = new SignatureImageService(appContext, null);
    // When the service reports reminders disabled, the run sends nothing.
    if(service.isReminderEnabled()) {
      service.checkMissingFixedSignatures(orgSchedule, conn);
    }
  }
}
