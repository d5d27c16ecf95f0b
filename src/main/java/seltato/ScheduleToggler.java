package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * This service evaluates configuration and detects changes that affect the running portal
 * {@link OrgSchedule schedules}.
 * <p>
 * {@link #applyUserConfigSchedules Deleting external data} is optional and will only be toggled if
 * it is scheduled.
 * </p>
 * <p>
 * For example if deletion of external data (if scheduled) will be removed from the configuration
 * the associated schedule will be stopped.
 * </p>
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.STATELESS)
public class ScheduleToggler
{
  /** The site specific run-time context. */
  @Injectable
  private AppContext dao;

  /** @return The resolved service to manage (portfolio) schedules. */
  private final OrgScheduleDao getScheduleService()
  {
    // The schedule service is resolved from the registry on every call rather than held in a
    // field.
    return BusinessLogicRegistry.getInstance(OrgScheduleDao.class);
  }

  /**
   * Starts or stops portal schedules based on the {@link UserConfig user configuration}
   * <p>
   * For example if the (optional) deletion of external user data will be activated in the user
   * configuration a scheduled process associated to this task will be started.
   * </p>
   */
  public void applyUserConfigSchedules(@NotNull UserConfig config, Connection con) throws StatusException, SQLException
  {
    // orgId is checked as well, because every schedule lookup and toggle below is scoped to it.
    Objects.requireNonNull(config, "Cannot check whether schedules must be started or stopped. UserConfig is null.");
    Objects.requireNonNull(config.getOrgId(), "Cannot check whether schedules must be started or stopped. OrgId is null.");

    Long orgId = config.getOrgId();

    OrgScheduleDao schedulingService = getScheduleService();
    String processName;
    OrgSchedule schedule;

    // scheduled deletion of inactive SecSign ID accounts' profiles
    processName = new DeleteInactiveSecSignIdProfilesSchedule().getProcessName();
    // The schedule is looked up by process name for this org. When no schedule exists, this step
    // is skipped and nothing is created.
    schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
    if (schedule != null)
    {
      // A null or non-positive value counts as switched off and stops the schedule. Only a
      // positive value starts it.
      if ((config.getDelProfileAftrIna() != null) && config.getDelProfileAftrIna() > 0)
        schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
      else
        schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
    }

    // scheduled deletion of external user data
    processName = new DeleteExternalUserDataSchedule().getProcessName();
    schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
    if (schedule != null)
    {
      // The same rule applies: a null or non-positive value stops the schedule, and a positive one
      // starts it.
      if ((config.getDelExtUserAftrIna() != null) && config.getDelExtUserAftrIna() > 0)
        schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
      else
        schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
    }

    // scheduled locking of inactive users
    processName = new LockInactiveSecSignIdUsersSchedule().getProcessName();
    schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
    if (schedule != null)
    {
      // The same rule applies: a null or non-positive value stops the schedule, and a positive one
      // starts it.
      if ((config.getLockAfterInactive() != null) && (config.getLockAfterInactive() > 0))
        schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
      else
        schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
    }

    // delete external signature/authentication records older than
    processName = new DeleteSecSignIdUsageHistorySchedule().getProcessName();
    schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
    if (schedule != null)
    {
      // The same rule applies: a null or non-positive value stops the schedule, and a positive one
      // starts it.
      if ((config.getDltUsageHistOlder() != null) && (config.getDltUsageHistOlder() > 0))
        schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
      else
        schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
    }

    // delete transaction history older than
    processName = new DeleteTransactionHistorySchedule().getProcessName();
    schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
    if (schedule != null)
    {
      // The same rule applies: a null or non-positive value stops the schedule, and a positive one
      // starts it.
      if ((config.getDltTransHistOlder() != null) && (config.getDltTransHistOlder() > 0))
        schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
      else
        schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
    }

    // start the default schedule job only
    DefaultSchedule.runForOrg(orgId, this.dao, con);
  }

  /**
   * Starts or stops portal schedules based on the {@link WorkflowConf workflow configuration}
   */
  public void applyWorkflowConfSchedules(@NotNull WorkflowConf conf, Connection con) throws StatusException, SQLException
  {
    Objects.requireNonNull(conf, "Cannot check whether schedules must be started or stopped. WorkflowConfig is null.");
    Objects.requireNonNull(conf.getOrgId(), "Cannot check whether schedules must be started or stopped. OrgId is null.");

    Long orgId = conf.getOrgId();

    OrgScheduleDao schedulingService = getScheduleService();
    String processName;
    OrgSchedule schedule;

    // delete Secsign ID accounts
    {
      // Each block reuses the shared processName and schedule variables. Each block sets both
      // before reading them.
      processName = new DeleteRemoteSigAccountsSchedule().getProcessName();
      schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
      if (schedule != null)
      {
        // The schedule runs if either period is positive. It is stopped only when both are zero or
        // less.
        if ((conf.getRemSigAccountDeletionDays() > 0) || (conf.getRemSigAccountInactivityDays() > 0))
          schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
        else
          schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
      }
    }

    // send remote sig user identity expiration warning mail
    {
      processName = new RemSigIdentExpirationWarning().getProcessName();
      schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
      if (schedule != null)
      {
        // A positive warning period starts the schedule. Zero or less stops it.
        if (conf.getIdentExpiryWarningDays() > 0)
          schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
        else
          schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
      }
    }

    // send user certificate expiration warning mail
    {
      processName = new UserCertificateExpirationWarning().getProcessName();
      schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
      if (schedule != null)
      {
        // A positive warning period starts the schedule. Zero or less stops it.
        if (conf.getExpirationWarningPeriod() > 0)
          schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
        else
          schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
      }
    }

    // delete finished portfolios
    {
      processName = new DeleteFinishedPortfoliosSchedule().getProcessName();
      schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
      if (schedule != null)
      {
        // Finished and canceled portfolios share one schedule. It runs while either period is set
        // and positive.
        if (((conf.getDelFinishedPortfolioDays() != null) && (conf.getDelFinishedPortfolioDays() > 0))
            || ((conf.getDelExpiredPortfolioDays() != null) && (conf.getDelExpiredPortfolioDays() > 0)))
          schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
        else
          schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
      }
    }

    // delete archived portfolios
    {
      processName = new DeleteArchivedPortfoliosSchedule().getProcessName();
      schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
      if (schedule != null)
      {
        // A null or non-positive value stops the schedule.
        if ((conf.getDelArchivedPortfolioDays() != null) && (conf.getDelArchivedPortfolioDays() > 0))
          schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
        else
          schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
      }
    }

    // send reminder emails
    {
      processName = new SendSignerReminderEmailSchedule().getProcessName();
      schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
      if (schedule != null)
      {
        // One reminder schedule serves both the first reminder and the repeats. It runs while
        // either value is set and positive.
        if (((conf.getSignerReminderDays() != null) && (conf.getSignerReminderDays() > 0))
            || ((conf.getStarterInfoDays() != null) && (conf.getStarterInfoDays() > 0)))
          schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
        else
          schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
      }
    }

    // send reminder emails for fixed signature image
    {
      processName = new SendMissingSignatureImageReminderSchedule().getProcessName();
      schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
      if (schedule != null)
      {
        // All three conditions must hold: the feature flag is on and both day properties are
        // positive. Otherwise the schedule is stopped.
        if (conf.getBooleanSetting("fixed_signature_image_enabled") &&
            (conf.getIntSetting("fixed_signature_images_activated_from_days") > 0) &&
            (conf.getIntSetting("fixed_signature_images_activated_from_days_reminder") > 0))
          schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
        else
          schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
      }
    }

    // start the default schedule job only
    DefaultSchedule.runForOrg(orgId, this.dao, con);
  }

  /**
   * Starts or stops portal schedules based on the {@link RemSigHstryConf remote history
   * configuration}
   */
  public void applyRemSigHstryConfSchedules(RemSigHstryConf conf, Connection con) throws StatusException, SQLException
  {
    // The config has no @NotNull annotation, but a null value is rejected in the same way as in
    // the other methods.
    Objects.requireNonNull(conf, "Cannot check whether schedules must be started or stopped. RemSigHstryConf is null.");
    Objects.requireNonNull(conf.getOrgId(), "Cannot check whether schedules must be started or stopped. OrgId is null.");

    Long orgId = conf.getOrgId();

    OrgScheduleDao schedulingService = getScheduleService();
    String processName;
    OrgSchedule schedule;

    // delete remote signature history
    {
      processName = new DeleteRemoteSignatureHistorySchedule().getProcessName();
      schedule = schedulingService.loadScheduleForProcess(processName, orgId, con);
      if (schedule != null)
      {
        // A null or non-positive value stops the schedule. A positive value starts it.
        if ((conf.getDelHistoryAfter() != null) && (conf.getDelHistoryAfter() > 0))
          schedulingService.startOrgSchedule(schedule.getId(), orgId, con);
        else
          schedulingService.stopOrgSchedule(schedule.getId(), orgId, con);
      }
    }

    // start the default schedule job only
    DefaultSchedule.runForOrg(orgId, this.dao, con);
  }
}
