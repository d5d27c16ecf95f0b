package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;

/**
 * Deactivate contingent packages and remove user groups that are no longer valid.
 */
public class DeactivateContingentPackagesJob extends DefaultSchedule
{
  /**
   * Create a new instance of this class.
   */
  public DeactivateContingentPackagesJob()
  {
    super("welroren.secsignid.service.idserver.UserContingentService.deactivateInvalidPackagesAndRemoveUserGroups",
      "Deactivate Contingent Packages and Remove User Groups");
  }

  /**
   * Is this job enabled?
   *
   * @implSpec Check if both contingent flags are set in the context's config.
   *
   * @param context - the application context.
   *
   * @return the flag.
   */
  @Override
  protected boolean isEnabled(AppContext context)
  {
    // Both config flags must be set. Turning either one off disables the job.
    return context.getConfig().isContingentServiceEnabled()
      && context.getConfig().isContingentCleanupJobEnabled();
  }  // isEnabled

  /**
   * Set this schedule to be enabled if the given organization is primary.
   *
   * @param orgId - the ID of the organization to set the
   *   enabled property of its row for.
   * @param orgScheduleDao - for upserting the schedule properties.
   * @param context - the application context.
   * @param conn - the connection for querying or updating the data base.
   */
  @Override
  protected void checkForOrg(
    Long orgId,
    OrgScheduleDao orgScheduleDao,
    AppContext context,
    Connection conn)
  throws StatusException, SQLException
  {
    // The schedule is enabled only for organizations that are not tenants.
    setScheduleEnabled(!OrgDao.isTenant(orgId, conn),
      orgId, orgScheduleDao, conn);
  }  // checkForOrg

  @Override
  protected void runSchedule(
    OrgSchedule orgSchedule,
    AppContext context,
    Connection conn)
  throws SQLException, BoException, StatusException, ErrorCodeException
  {
    // Checked again at run time, so turning either config flag off stops a schedule that is
    // already enabled.
    if (isEnabled(context))
    {
      // Only the schedule's organization ID is passed on.
      SecPkiSessionRegistry.getInstance().getContingentUserTypeManager()
        .deactivateContingentPackages(orgSchedule.getOrgId());
    }
  }  // runSchedule
}
