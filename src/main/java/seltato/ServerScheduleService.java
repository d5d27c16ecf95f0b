/*
 * Serves the server schedules of the session's organization over REST. GET lists them or returns
 * one by numeric id or by process name, and POST either runs a list of schedules once or updates
 * one schedule's description or enabled state. Each operation first checks a named permission
 * through AccessChecker and works through a new OrgScheduleDao built from the session and auth
 * context. Results are stored in resultMap as maps from scheduleToMap, and getTemplateBuilder
 * renders that same resultMap into HTML: a detail page when isRedirectEnabled is true, a sorted
 * list otherwise. While schedules run, the progress fields and the cancelled flag let a caller
 * follow and stop the batch.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.OrgSchedule;

/**
 * Service for server schedules.
 */
public class ServerScheduleService extends RestRequestHandler
{
  @Override
  protected Set<Integer> getAllowedMethods()
  {
    // This service does not define its own method set; it returns the stateCodes field it
    // inherits.
    return stateCodes;
  }

  /*
   * HTTP GET: without parameter the list of server schedules, with one parameter the details of a schedule given by id or name.
   * 
   * @param dbSession the db session to use
   */
  @Override
  protected void executeGet(final AppContext dbSession, final Connection connection) throws SQLException, StatusException, ErrorCodeException
  {
    // Zero path parameters gives the list. A single parameter is treated as an id if numeric and
    // as a process name otherwise: "42" loads schedule 42, while a name goes to
    // loadScheduleForProcess. Two or more parameters are rejected.
    if (getParamCount() == 0)
    {
      resultMap = listSchedules(dbSession, connection);
    }
    else if (getParamCount() == 1)
    {
      String identifier = getParam(0);

      if (StringUtils.isNumeric(identifier))
      {
        resultMap = getScheduleDetails(getParamLong(0), dbSession, connection);
      }
      else
      {
        resultMap = getScheduleByName(getParam(0), dbSession, connection);
      }
    }
    else
    {
      throw wrongParameterCountError();
    }
  }

  /*
   * HTTP POST: 'op=run' runs the given schedules once, otherwise the schedule is updated.
   * 
   * @param dbSession the db session to use
   */
  @Override
  protected void executePost(final AppContext dbSession, final Connection connection) throws SQLException, StatusException, ErrorCodeException
  {
    // isRedirectEnabled must be true for any POST; otherwise the request fails as a wrong
    // parameter count.
    if (isRedirectEnabled())
    {
      if ("run".equalsIgnoreCase(getParameter("op")))
      {
        // Running needs the runServerSchedule permission once for the whole batch; the ids come as
        // an array from the first parameter.
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.Schedule.runServerSchedule", dbSession, connection))
        {
          throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
        }

        OrgScheduleDao oss = new OrgScheduleDao(dbSession, getAuthContext());
        Long orgId = getSessionOrgId();
        Long[] scheduleIds = getParamLongArray(0);
        if (scheduleIds == null)
        {
          throw new ErrorCodeException("Cannot run schedule once. No schedule id was specified.", 400);
        }

        // progressMax and progress report how far the batch is; for three ids, progress becomes 1,
        // 2 and 3 as each schedule is loaded, before it runs.
        progressMax = scheduleIds.length;

        for (int i = 0; i < scheduleIds.length; i++)
        {
          // Each schedule is loaded within the session org before it runs, which supplies its name
          // for progress reporting and messages.
          OrgSchedule schedule = oss.getSchedule(scheduleIds[i], orgId, connection);

          progress = i + 1; // 1-based
          customPath = schedule.getName();

          // Cancellation is checked before and after each run, so a cancel stops the batch at the
          // next boundary; schedules already run are not undone.
          if (cancelled)
          {
            throw new StatusException("The schedule '" + customPath + "' run was canceled.");
          }

          try
          {
            oss.runSchedule(scheduleIds[i], orgId, connection);
          }
          catch (Exception e)
          {
            // A failure running one schedule aborts the remaining ones with status 500.
            throw new ErrorCodeException("Could not start server schedule: " + e.getMessage(), 500, e);
          }
          if (cancelled)
          {
            throw new StatusException("The schedule '" + customPath + "' run was canceled.");
          }
        }
      }
      else
      // UPDATE
      {
        // Any POST without op=run updates the schedule whose id is the first parameter.
        updateSchedule(getParamLong(0), dbSession, connection);
      }
    }
    else
    {
      throw wrongParameterCountError();
    }
  }

  /*
   * HTTP PUT methods are not supported by this service
   * 
   * @param dbSession the db session to use
   */
  @Override
  protected void executePut(final AppContext dbSession, final Connection connection) throws ErrorCodeException
  {
    throw methodNotAllowedError();
  }

  /**
   * Lists all schedules to whose server process the user has access.
   * 
   * @throws ErrorCodeException if the user has no permission to get list of server schedules
   */
  @SuppressWarnings("deprecation")
  private final Map<String, Object> listSchedules(final AppContext dbSession, final Connection connection) throws ErrorCodeException, SQLException, StatusException
  {
    if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.Schedule.getServerScheduleList", dbSession, connection))
    {
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get list of server schedules.", 403);
    }

    // Keys are schedule ids as strings and values are the maps from scheduleToMap, which the list
    // view reads back.
    Map<String, Object> retval = new HashMap<String, Object>();
    OrgScheduleDao oss = new OrgScheduleDao(dbSession, getAuthContext());
    Long sessionOrgId = getSessionOrgId();
    List<OrgSchedule> schedules = oss.listSchedules(sessionOrgId, connection);

    // Beyond the list permission, each schedule is kept only if the user also passes the access
    // check on its process name. For example, with schedules 5 and 7 and no access to 7's process,
    // the result holds only key "5".
    for (OrgSchedule schedule : schedules)
    {
      if (AccessChecker.checkAccess(schedule.getProcessName(), dbSession, connection))
      {
        retval.put(String.valueOf(schedule.getId()), scheduleToMap(schedule));
      }
    }

    return retval;
  }

  /**
   * Returns the details of a single schedule.
   * 
   * @param scheduleId the schedule id
   * @throws ErrorCodeException if the user has no permission to get details of server schedule
   */
  @SuppressWarnings("deprecation")
  private final Map<String, Object> getScheduleDetails(final Long scheduleId, final AppContext dbSession, final Connection connection) throws ErrorCodeException, SQLException, StatusException
  {
    if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails", dbSession, connection))
    {
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of server schedule.", 403);
    }

    OrgScheduleDao oss = new OrgScheduleDao(dbSession, getAuthContext());
    Long orgId = getSessionOrgId();
    // The lookup is limited to the session's organization id.
    OrgSchedule orgSchedule = oss.getSchedule(scheduleId, orgId, connection);
    return scheduleToMap(orgSchedule);
  }

  @SuppressWarnings("deprecation")
  private final Map<String, Object> getScheduleByName(final String scheduleName, final AppContext dbSession, final Connection connection) throws ErrorCodeException, SQLException, StatusException
  {
    if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails", dbSession, connection))
    {
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of server schedule.", 403);
    }

    OrgScheduleDao oss = new OrgScheduleDao(dbSession, getAuthContext());
    Long orgId = getSessionOrgId();
    // The parameter is matched as a process name, not as a description.
    OrgSchedule orgSchedule = oss.loadScheduleForProcess(scheduleName, orgId, connection);
    return scheduleToMap(orgSchedule);
  }

  @SuppressWarnings("deprecation")
  private final void updateSchedule(final Long scheduleId, final AppContext dbSession, final Connection connection) throws ErrorCodeException, SQLException, StatusException
  {
    if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.Schedule.updateServerSchedule", dbSession, connection))
    {
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update server schedule.", 403);
    }

    // update chooses between changing the description and changing the enabled state; any other
    // value, including none, is rejected as an unknown posted parameter.
    String update = getParameter("update");
    Long orgId = getSessionOrgId();
    OrgScheduleDao oss = new OrgScheduleDao(dbSession, getAuthContext());
    OrgSchedule schedule = oss.getSchedule(scheduleId, orgId, connection);

    if ("schedule".equalsIgnoreCase(update))
    {
      // Only the description is copied into a blank OrgSchedule, and saveSchedule receives it
      // together with the stored schedule; a database failure becomes status 500.
      OrgSchedule newValues = new OrgSchedule();
      newValues.setDescription(getParameter("description"));

      try
      {
        oss.saveSchedule(newValues, schedule, connection);
      }
      catch (DatabaseException2 e)
      {
        throw new ErrorCodeException("Cannot update org schedule: " + e.getMessage(), 500, e);
      }
    }
    else if ("status".equalsIgnoreCase(update))
    {
      // Only the exact text "1" means enable; any other value means disable.
      Boolean status = getParameter("status").equals("1");

      // Changing the state also needs the run permission, checked after the update permission.
      if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.Schedule.runServerSchedule", dbSession, connection))
      {
        throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
      }

      // Nothing happens when the requested state equals the current one; for example, an enabled
      // schedule with status "1" is left as it is.
      if (!schedule.isEnabled().equals(status))
      {
        if (status.equals(Boolean.TRUE))
        {
          oss.startOrgScheduleAndRefresh(schedule.getId(), orgId, connection);
        }
        else
        {
          oss.stopOrgScheduleAndRefresh(schedule.getId(), orgId, connection);
        }
      }
    }
    else
    {
      throw unknownPostedParameterError();
    }
  }

  private final Map<String, Object> scheduleToMap(final OrgSchedule schedule)
  {
    Map<String, Object> map = toBaseMap(schedule);
    map.put("serverprocess", schedule.getProcessName());

    // each schedule is a default schedule
    map.put("scheduletype", "defaultschedule");

    setActiveFlag(schedule.isEnabled(), map);
    return map;
  }

  @Override
  public StringBuilder getTemplateBuilder()
  {
    // The detail view is used when isRedirectEnabled is true, the same condition POST requires;
    // otherwise the list view is built from resultMap.
    if (isRedirectEnabled())
    {
      return buildDetailView();
    }

    return buildListView();
  }

  private final StringBuilder buildListView()
  {
    StringBuilder sb = buildListPage("serverschedule");
    StringBuilder itemTemplate = loadPattern("pattern/pattern_serverschedule_listitem.html");

    // Rows are ordered by their description value. Each value in resultMap is a schedule map whose
    // status entry is itself a map, which addStatusFields turns into the status fields of the row.
    for (String scheduleid : getSortedKeys(resultMap, "description"))
    {
      @SuppressWarnings("unchecked")
      Map<String, Object> schedule = (Map<String, Object>) resultMap.get(scheduleid);

      Map<String, String> sm = toStringMap(schedule);
      @SuppressWarnings("unchecked")
      Map<String, Object> featureStatus = (Map<String, Object>) schedule.get("status");
      addStatusFields(sm, featureStatus);

      // Each row gets its own copy of the item template, because fillTemplate fills the builder it
      // is given.
      StringBuilder itemBuilder = new StringBuilder(itemTemplate);
      StringUtils.fillTemplate(itemBuilder, sm);
      sb.append(itemBuilder);
    }

    sb.append(loadPattern("pattern/pattern_listview_end.html"));
    return sb;
  }

  /**
   * Creates the html output to be shown when one schedule is requested.
   * 
   * @return the html output
   */
  private final StringBuilder buildDetailView()
  {
    StringBuilder builder = loadPattern("pattern/pattern_serverschedule_details.html");
    // The detail template is filled directly from the single schedule map held in resultMap.
    StringUtils.fillTemplate(builder, toStringMap(resultMap));
    return builder;
  }
}
