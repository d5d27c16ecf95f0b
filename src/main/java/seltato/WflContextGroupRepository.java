package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WorkflowContext;

/**
 * Implements DB handling (CRUD) for Mapping
 * between WorkflowContext and GenericUserGroup in table WflContextGrps
 */
public class WflContextGroupRepository extends AbstractDatabaseCheck<WflContextGrps> {
  public WflContextGroupRepository(AppContext appContext, SecAppServerThread threadObj) {
    super(appContext, threadObj);
  }

  @Override
  protected WflContextGrps newBo() {
    return new WflContextGrps();
  }

  /**
   * Deletes a mapping between external usergroups and WorkflowContext.
   * DB entry is deleted in table WflContextGrps.
   * @param workflowContextId wrokflow context id
   * @param connection SQL connection
   * @return number of deleted rows in table WflContextGrps
   * @throws StatusException workflow context id is null
   * @throws SQLException error on removing entry from DB
   */
  public long deleteByWorkflowContext(Long workflowContextId, Connection connection)
          throws StatusException, SQLException {
    // A null id raises StatusException before the example is built, so deleteBoCount never
    // receives an example without a context id.
    if (workflowContextId == null) {
      throw new StatusException("Cannot delete mapping between generic usergroup and workflow context. "
              + "Workflow context id is null.");
    }

    WflContextGrps boToFind = new WflContextGrps();
    boToFind.setWorkflowContextId(workflowContextId);
    // Every mapping of the context is removed. Zero matching rows is not an error and returns 0.
    return this.deleteBoCount(boToFind, connection);
  }

  /**
   * Deletes a mapping between WorkflowContext and external usergroups.
   * DB entry is deleted in table WflContextGrps.
   * @param genericUserGroupId internal usergroup id
   * @param connection SQL connection
   * @throws StatusException internal usergroup id is null
   * @throws SQLException error on removing entry from DB
   */
  public void deleteByUserGroup(Long genericUserGroupId, Connection connection)
          throws StatusException, SQLException {
    if (genericUserGroupId == null) {
      throw new StatusException("Cannot delete mapping between generic usergroup and workflow context. "
              + "Generic usergroup id is null.");
    }

    WflContextGrps boToFind = new WflContextGrps();
    boToFind.setGenericUserGroupId(genericUserGroupId);
    // A count of zero is only logged, not treated as an error.
    long count = this.deleteBoCount(boToFind, connection);
    Logger.logVerbose("Deleted " + count + " workflow context mappings for generic usergroup with ID '" + genericUserGroupId + "'.");
  }

  /**
   * Create a new mapping between WorkflowContext and internal (generic) usergroups.
   * DB entry is created in table WflContextGrps.
   * WorkflowContext and usergroup are checked and error is thrown if one of the IDs is null.
   * Error is thrown if wrokflow context and usergroup are not belonging to the same org.
   * @param workflowContextId wokrflow context id
   * @param genericUserGroupId internal (generic) usergroup id
   * @param connection SQL Connection
   * @throws StatusException wokrflow context id is null
   *  or internal (generic) usergroup id is null
   *  or wokrflow context couldn't be found
   *  or internal (generic) usergroup couldn't be found
   *  or wrokflow context and usergroup belong to different orgs
   * @throws SQLException DB access failed
   */
  public void createMapping(Long workflowContextId, Long genericUserGroupId, Connection connection)
          throws StatusException, SQLException {
    if (workflowContextId == null) {
      throw new StatusException("Cannot create mapping between between workflow context and generic usergroup. "
              + "Procuration abbreviation id is null.");
    }

    if (genericUserGroupId == null) {
      throw new StatusException("Cannot create mapping between between workflow context and generic usergroup. "
              + "Generic usergroup id is null.");
    }

    // Both ids are null-checked first, then both rows are loaded, so each missing one gets its own
    // StatusException before the org comparison.
    final WorkflowContext workflowContext = new WorkflowContextDao(context, session).findById(workflowContextId, connection);
    if (workflowContext == null) {
      throw new StatusException("Cannot create mapping between between workflow context and generic usergroup. "
              + "Procuration abbreviation with id '" + workflowContextId + "' not found.");
    }

    final GenericUserGroup genericUserGroup = new GenericUserGroupBo(context, session).findById(genericUserGroupId, connection);
    if (genericUserGroup == null) {
      throw new StatusException("Cannot create mapping between between workflow context and generic usergroup. "
              + "Generic usergroup with id '" + genericUserGroupId + "' not found.");
    }

    // A context without an org never matches. A group whose org is null or different is also
    // rejected; both cases end in the StatusException below.
    if (workflowContext.getOrgId() != null && workflowContext.getOrgId().equals(genericUserGroup.getOrgId())) {
      WflContextGrps boToIns = new WflContextGrps();
      boToIns.setWorkflowContextId(workflowContextId);
      boToIns.setGenericUserGroupId(genericUserGroupId);
      try {
        insertBo(boToIns, connection);
      } catch (BoException e) {
        // The BoException is kept as the cause, so callers handle a single exception type without
        // losing the original error.
        throw new StatusException("Cannot insert mapping between workflow context and generic usergroup: " + e.getMessage(), e);
      }
    } else {
      throw new StatusException("Cannot create mapping between between workflow context and generic usergroup. The org of local usergroup is different than the org of the external usergroup.");
    }
  }

  /**
   * Reead all mappings between WorkflowContext and internal (generic) usergroup
   * based on the given WorkflowContext id.
   * @param workflowContextId wrokflow context id
   * @param connection SQL connection
   * @return list of genric usergroup mappings
   * @throws StatusException wokrflow context id is null
   * @throws SQLException failed to read from DB
   */
  @NotNull
  public List<WflContextGrps> findByWorkflowContext(Long workflowContextId, Connection connection)
          throws StatusException, SQLException {
    if (workflowContextId == null) {
      throw new StatusException("Cannot get mappings between workflow context and generic usergroup. "
              + "Procuration abbreviation id is null.");
    }

    WflContextGrps boToFind = new WflContextGrps();
    boToFind.setWorkflowContextId(workflowContextId);
    // The result may be empty; only a null id throws.
    return findByExample(boToFind, connection);
  }
}
