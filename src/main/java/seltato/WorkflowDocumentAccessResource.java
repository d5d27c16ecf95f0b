/*
 * Answers GET requests only, for workflow document access records; POST and DELETE are rejected.
 * The Portfolio, WorkflowStep and Deleted parameters build an example record, the matching records
 * are loaded, and they are returned as a map from portfolio ID to a map from workflow step ID to
 * record data.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;

/*
  /1/SPWorkflowDocumentAccess?Portfolio=30000
  /1/SPWorkflowDocumentAccess?Portfolio=30000&WorkflowStep=30001
 */

public class WorkflowDocumentAccessResource extends RestResourceBase {
  @Override protected Set<Integer> getDocumentTypes() { return readOnlyDocumentTypes; }

  @Override protected void handleGet(AppContext appContext, Connection connection)
    throws SQLException, StatusException, ErrorCodeException
  {
    final WorkflPfDocAccess where = new WorkflPfDocAccess();
    if (this.hasAnyParam("Portfolio"))
      where.setPortfolioId(getLongParam("Portfolio"));
    if (this.hasAnyParam("WorkflowStep"))
      where.setWorkflowStepId(getLongParam("WorkflowStep"));
    if (this.hasAnyParam("Deleted")) {
      Long deleted = getLongParam("Deleted");
      WorkflPfStep s = new WorkflPfStep();
      s.setId(1l);
      WorkflPfStep where1 = new WorkflPfStep();
      where1.setSelectTemplate(s);
      // Only the value 1 selects deleted steps; any other number, such as 0 or 2, selects steps
      // that are not deleted.
      where1.setDeleted(deleted == 1 ? Boolean.TRUE : Boolean.FALSE);
      where1.setEntityName(WorkflPfStep.class.getSimpleName());
      try {
        where.addSubCondition(
          "workflPfStepId"
          , 12
          , where1
        );
      } catch (BoException e) {
        throw new StatusException(
          "Error while fetching SPWorkflowDocumentAccess for deleted flag = " + deleted
          + " Reason: " + e.getLocalizedMessage(), e);
      }
    }
    // Checked after all parameters are applied, so a request with none of the filter parameters
    // fails with a parameter count error instead of running a query.
    if (where.getSearchCriteria() == null)
      throw wrongParameterCountError();
    resultMap = buildAccessMap(where, appContext, connection);
  }

  private Map<String, Object> buildAccessMap(WorkflPfDocAccess where, AppContext appContext, Connection connection) throws SQLException {
    final Map<String, Object> result = new HashMap<>();
    DocAccessDao accessDao = new DocAccessDao(appContext, getAuthContext());
    List<WorkflPfDocAccess> accessList = accessDao.findByExample(where, connection);
    if (!accessList.isEmpty()) {
      // Records (P1,S1), (P1,S2) and (P2,S1) give {"P1":{"S1":…,"S2":…},"P2":{"S1":…}}.
      for (Long portfolioId :
        accessList.stream()
          .map(da -> da.getPortfolioId())
          .distinct()
          .collect(Collectors.toList())
      ) {
        final Map<String, Object> portfolio = new HashMap<>();
        for (WorkflPfDocAccess access : accessList) {
          if (access.getPortfolioId().longValue() != portfolioId.longValue())
            continue;
          final Map<String, Object> workflowStep = toDataMap(access);
          // If two records of one portfolio have the same step ID, the later one in the list
          // replaces the earlier.
          portfolio.put(String.valueOf(access.getWorkflowStepId()), workflowStep);
        }
        result.put(String.valueOf(portfolioId), portfolio);
      }
    }
    return result;
  }

  @Override protected void handlePost(AppContext appContext, Connection connection) throws ErrorCodeException {
    throw methodNotAllowedError();
  }

  @Override protected void handleDelete(AppContext appContext, Connection connection) throws ErrorCodeException {
    throw methodNotAllowedError();
  }
}
