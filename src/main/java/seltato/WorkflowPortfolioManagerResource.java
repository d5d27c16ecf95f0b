package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowManager;

/**
 * Adds and removes managers of a workflow portfolio; GET is not allowed.
 */
public class WorkflowPortfolioManagerResource extends RestResourceBase {
  @Override protected Set<Integer> getDocumentTypes() { return writeDocumentTypes; }

  @Override protected void handleGet(AppContext appContext, Connection connection) throws ErrorCodeException {
    throw methodNotAllowedError();
  }

  @Override protected void handlePost(AppContext appContext, Connection connection)
    throws StatusException, ErrorCodeException
  {
    // Adding takes no path ID; the manager is built from the request parameters.
    if (isRedirectEnabled())
      throw wrongParameterCountError();
    else
      addManager(appContext, connection);
  }

  /**
   * Deletion of manager by specifying portfolio-id together with user-id, group-id, contact directory group-id,
   * generic user group-id or a user or group name.
   */
  @Override protected void handleDelete(AppContext appContext, Connection connection)
    throws SQLException, StatusException, ErrorCodeException
  {
    // Deletion requires a Portfolio parameter plus one identifier. The checks run in order: user
    // ID, user group, contact directory group, generic user group, then user or group name.
    // Anything else is rejected as having the wrong parameter count.
    WorkflPfManager manager = new WorkflPfManager();
    boolean hasPortfolioId = this.hasAnyParam("Portfolio");
    if (hasPortfolioId) {
      WorkflPortfolio portfolioUniqueId = this.loadPortfolio(getLongParam("Portfolio"), appContext, connection);
      // The ID of the loaded portfolio is used for the delete example.
      manager.setPortfolioId(portfolioUniqueId.getId());
    }
    if (hasPortfolioId && this.hasAnyParam("UserIdId"))
      manager.setUserIdId(getLongParam("UserIdId"));
    else if (hasPortfolioId && this.hasAnyParam("UserGroupId"))
      manager.setUserGroupId(getLongParam("UserGroupId"));
    else if (hasPortfolioId && this.hasAnyParam("ContactDirGroupId"))
      manager.setContactDirGroupId(getLongParam("ContactDirGroupId"));
    else if (hasPortfolioId && this.hasAnyParam("GenericUserGroupId"))
      manager.setGenericUserGroupId(getLongParam("GenericUserGroupId"));
    else if (hasPortfolioId && (this.hasAnyParam("User") || this.hasAnyParam("Group"))) {
      // A name is resolved to a manager the same way addManager builds one, and User takes
      // precedence over Group.
      final Map<String, Object> where = new HashMap<>();
      where.put("portfolioid", manager.getPortfolioId());
      if (this.hasAnyParam("User")) {
        where.put("user_type", "user");
        where.put("name", getStringParam("User"));
      } else if (this.hasAnyParam("Group")) {
        where.put("user_type", "group");
        where.put("name", getStringParam("Group"));
      }
      BusinessLogic.copyProperties(buildManager(where, new PortfolioManagerDao(appContext, getAuthContext()), appContext, connection), manager);
    } else
      throw wrongParameterCountError();
    deleteManager(manager, appContext, connection);
  }

  /**
   * Checks whether the given Workflow Portfolio Manager exists, otherwise it is added to the database.
   *
   * @param appContext {@link AppContext}
   * @param connection the {@link Connection} in use
   *
   * @throws StatusException if the manager already exists or cannot be added
   */
  private void addManager(AppContext appContext, Connection connection) throws StatusException, ErrorCodeException {
    final PortfolioManagerDao managerDao = new PortfolioManagerDao(appContext, getAuthContext());
    try {
      // The same built object serves as the duplicate-search example and as the inserted record.
      // An existing match makes the add fail.
      final WorkflPfManager where = buildManager(getParams(), managerDao, appContext, connection);
      final List<WorkflPfManager> existingRecords = managerDao.findByExample(where, connection);
      if (!existingRecords.isEmpty()) {
        throw new StatusException(
          "Error while trying to add a workflow portfolio manager because it already exists.");
      }
      managerDao.insert(where, connection);
    }catch (final SQLException | BoException e) {
      throw new StatusException(
        "Error while adding new workflow portfolio manager Reason: " + e.getLocalizedMessage()
        , e);
    }
  }

  /**
   * Creates a Workflow Portfolio Manager from its "parts".
   *
   * @param parts the request parts including the portfolio-id
   *
   * @return a workflow portfolio manager
   * @throws SQLException in case of DB errors
   * @throws StatusException in case of validation errors
   * @throws ErrorCodeException in case of invalid parameters
   */
  private WorkflPfManager buildManager(Map<String, Object> parts
    , PortfolioManagerDao managerDao, AppContext appContext, Connection connection)
    throws ErrorCodeException, SQLException, StatusException
  {
    // The parameters are converted to a workflow manager preset with the portfolio's workflow ID.
    // Only the first result is copied into a portfolio manager, which is then given the portfolio
    // ID.
    final List restData = toMapList(Collections.singletonList(parts));
    WorkflPortfolio portfolio = this.loadPortfolio(getValueOf("portfolioid", parts), appContext, connection);
    final List<WorkflowManager> workflowManagers = this.toWorkflowManagers(
      restData
      , () -> {
      final WorkflowManager v = new WorkflowManager();
      v.setWorkflowTemplateId(portfolio.getWorkflowTemplateId());
      return v;
    }
      , appContext, connection);
    final WorkflowManager managerTemplate = workflowManagers.get(0);
    final WorkflPfManager manager = new WorkflPfManager();
    BusinessLogic.copyProperties(managerTemplate, manager);
    manager.setPortfolioId(portfolio.getId());
    return manager;
  }

  /**
   * The request maps with their keys in lower case, as the manager entries are read.
   */
  private static List<Map<String, Object>> toMapList(List<Map<String, Object>> maps) {
    final List<Map<String, Object>> lowerCaseMaps = new ArrayList<>();
    for (Map<String, Object> map : maps) {
      final Map<String, Object> lowerCaseMap = new HashMap<>();
      map.forEach((key, value) -> lowerCaseMap.put(key.toLowerCase(Locale.ROOT), value));
      lowerCaseMaps.add(lowerCaseMap);
    }
    return lowerCaseMaps;
  }

  private static Long getValueOf(String key, Map<String, Object> parts) {
    return MapValues.getLong(parts, key, key.toLowerCase(Locale.ROOT));
  }

  /**
   * One workflow manager for each entry, made by the factory and given the user or group the entry
   * names: its id ("useridid", "usergroupid", "contactdirgroupid", "genericusergroupid") or its name
   * with user_type "user" or "group".
   */
  private List<WorkflowManager> toWorkflowManagers(List<Map<String, Object>> entries, Supplier<WorkflowManager> factory,
    AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
  {
    final List<WorkflowManager> managers = new ArrayList<>();
    for (Map<String, Object> entry : entries) {
      final WorkflowManager manager = factory.get();
      manager.setUserIdId(MapValues.getLong(entry, "useridid"));
      manager.setUserGroupId(MapValues.getLong(entry, "usergroupid"));
      manager.setContactDirGroupId(MapValues.getLong(entry, "contactdirgroupid"));
      manager.setGenericUserGroupId(MapValues.getLong(entry, "genericusergroupid"));
      if (manager.getUserIdId() == null && manager.getUserGroupId() == null && manager.getContactDirGroupId() == null
        && manager.getGenericUserGroupId() == null) {
        final String name = MapValues.getString(entry, "name");
        final String type = MapValues.getString(entry, "user_type");
        if ("user".equalsIgnoreCase(type) && StringUtils.isNotBlank(name)) {
          manager.setUserIdId(SecPkiSessionRegistry.getInstance().getUserGroupRepository().findUserIdByName(name, false, getOrgId()));
        } else if ("group".equalsIgnoreCase(type) && StringUtils.isNotBlank(name)) {
          manager.setUserGroupId(BusinessLogicRegistry.getInstance(UserGroupDao2.class).findIdByName(name, getOrgId(), connection));
        }
        if (manager.getUserIdId() == null && manager.getUserGroupId() == null) {
          throw new ErrorCodeException("No user or group found for the workflow portfolio manager " + entry + ".", 404);
        }
      }
      managers.add(manager);
    }
    return managers;
  }

  /**
   * Delete the manager records matching the given WorkflPfManager.
   *
   * @param manager the portfolio manager to be deleted
   *
   * @param appContext {@link AppContext}
   * @param connection the {@link Connection} in use
   *
   * @throws StatusException if not exactly one record was deleted or deletion failed
   */
  private void deleteManager(WorkflPfManager manager, AppContext appContext, Connection connection)
    throws StatusException
  {
    final PortfolioManagerDao managerDao = new PortfolioManagerDao(appContext, getAuthContext());
    try {
      final long changedRecords = managerDao.deleteByExample(manager, connection);
      // Exactly one record must be deleted. Zero or several raise a BoException, which is
      // rewrapped as a StatusException together with the SQL errors.
      if (changedRecords != 1)
        throw new BoException("Expected to delete 1 object, but " + changedRecords + " were deleted. Rolling back...");
    } catch (final BoException | SQLException e) {
      throw new StatusException(
        "Error while deleting existing workflow portfolio manager " + manager + " Reason: " + e.getLocalizedMessage(), e);
    }
  }
}
