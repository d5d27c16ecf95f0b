package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;

/**
 * Job to warn about user certificate expiration.
 *
 */
public class UserCertificateExpirationWarning extends DefaultSchedule
{
  /**
   * Create a new instance of this class.
   */
  public UserCertificateExpirationWarning()
  {
    super("welroren.user.bl.UserCertificateBL.warnAboutCertificateExpiration",
      "Warns about users certificate expiration");
  }

  /**
   * Check if this functionality is enabled in the config.
   *
   * @param context - the application context.
   *
   * @return the flag.
   */
  @Override
  protected boolean isEnabled(AppContext context)
  {
    // Both config flags must be set. Turning either one off disables the job.
    return context.getConfig().isCertificateServiceEnabled()
      && context.getConfig().isExpirationWarningJobEnabled();
  }  // isEnabled

  /**
   * Enable this schedule for the given organization depending on its workflow configuration.
   * 
   * @param orgId - the ID of the organization.
   * @param ormDefaultsDao - for upserting the schedule properties.
   * @param context - the application context.
   * @param conn - the connection to query the data base.
   * 
   * @throws StatusException - on errors.
   * @throws SQLException - on data base errors.
   */
  @Override
  protected void checkForOrg(
    Long orgId,
    OrgScheduleDao ormDefaultsDao,
    AppContext context,
    Connection conn)
  throws StatusException, SQLException
  {
    // A warning period of zero or less disables the schedule for this organization.
    setScheduleEnabled(getWorkflowConf(orgId, context).getExpirationWarningPeriod() > 0,
      orgId, ormDefaultsDao, conn);
  }  // checkForOrg

  @Override
  protected void runSchedule(
    OrgSchedule orgSchedule,
    AppContext context,
    Connection conn)
  throws StatusException, SQLException, BoException
  {
    UserCertificateManager userCertificateManager = 
      new UserCertificateManager(context, null);
    // The schedule may run and still send nothing when the manager reports expiration warnings as
    // disabled.
    if (userCertificateManager.isExpirationWarningEnabled())
      userCertificateManager.sendExpirationWarnings(orgSchedule, conn);    
  }  // runSchedule
}
