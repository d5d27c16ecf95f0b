/*
 * Maintains the links between user groups and data processes. applyAccessChanges removes and then
 * adds links from a change set and records each change as a log event that names the group and the
 * process. The save methods insert links that are not yet stored, optionally only when their group
 * and process exist, and saveProcessAccesses first empties the table. The read methods load all
 * links, optionally filtered by the owning group's organisation, and deleteByDataProcessId removes
 * the links of one process; DataProcessService.deleteDataProcess calls it before deleting the
 * process itself.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

public class ProcessAccessService extends AbstractDatabaseCheck<ProcessAccess> {

    public ProcessAccessService(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    @Override
    protected ProcessAccess newBo() {
        return new ProcessAccess();
    }

    public ExportResponse applyAccessChanges(Connection conn, ProcessAccessChangeSet addRem) throws StatusException, SQLException, LookupException {
        ExportResponse res = new ExportResponse();

        UserGroupDao2 groupDao = new UserGroupDao2(context, session);

        DataProcessService dps = new DataProcessService(context, session);

        // remove process access
        if (null != addRem.getRemoved()) {
            for (ProcessAccess procAcc : addRem.getRemoved()) {
                deleteBo(procAcc, conn);
                DataProcess dp = dps.getDataProcessById(procAcc.getDataProcessId(), conn);
                UserGroup userGroup = groupDao.findById(procAcc.getUserGroupId(), conn);
                // store event in log table
                String detailMessage = "DataProcess: '" + dp.getName() + "' gelöscht aus Benutzergruppe '" + userGroup.getName() + "'";
                ConnectionPool pool = getConnectionPool();
                pool.logEvent(conn, session.getSessionOrgId(),
                        2101,
                        detailMessage,
                        procAcc.getUserGroupId(), "usergroupid",
                        procAcc.getDataProcessId(), "dataprocessid");
            }
        }

        // add process access
        if (null != addRem.getAdded()) {
            for (ProcessAccess procAcc : addRem.getAdded()) {
                // Each added link is normalized before the upsert with false as the third
                // argument, and is logged as event 2100.
                procAcc.normalize();
                upsertBo(procAcc, conn, false);
                DataProcess dp = dps.getDataProcessById(procAcc.getDataProcessId(), conn);
                UserGroup userGroup = groupDao.findById(procAcc.getUserGroupId(), conn);
                // store event in log table
                String detailMessage = "DataProcess: '" + dp.getName() + "' eingefügt in die Benutzergruppe '" + userGroup.getName() + "'";
                ConnectionPool pool = getConnectionPool();
                pool.logEvent(conn, session.getSessionOrgId(),
                        2100,
                        detailMessage,
                        procAcc.getUserGroupId(), "usergroupid",
                        procAcc.getDataProcessId(), "dataprocessid");
            }
        }

        // The response reports status 0 whenever no exception was thrown, including for a change
        // set whose lists are both null.
        res.setStatusMsg("OK");
        res.setStatusCode(0);
        return res;
    }

    @NotNull
    public List<ProcessAccess> getAllProcessAccesses(Connection con) throws SQLException {
        List<?> pacList = loadAll(con);
        // A null result from loadAll becomes an empty list, so callers can iterate without a
        // check.
        return pacList != null ? (List<ProcessAccess>) pacList : Collections.emptyList();
    }

    @NotNull
    public List<ProcessAccess> getProcessAccessesByOrg(@NotNull Long orgID, Connection con) throws SQLException {
        Objects.requireNonNull(orgID, "Cannot return ProcessAccesses. Given orgID must not be null.");
        // Filtering happens in memory, with one group lookup per link, so 50 links mean 50
        // findById calls. A StatusException or SQLException from these lookups surfaces as one
        // SQLException naming the org id.
        List<ProcessAccess> allAccesses = getAllProcessAccesses(con);
        UserGroupDao2 userGroupDao = new UserGroupDao2(context, null);
        try {
            List<ProcessAccess> foundAccesses = new ArrayList<>();
            for (ProcessAccess pac : allAccesses) {
                UserGroup ug = userGroupDao.findById(pac.getUserGroupId(), con);
                if (ug.getOrgId().equals(orgID)) {
                    foundAccesses.add(pac);
                }
            }
            return foundAccesses;
        } catch (StatusException | SQLException e) {
            throw new SQLException("Error while retrieving ProcessAccess entries associated with orgID " + orgID + '.', e);
        }
    }

    public void saveProcessAccesses(@NotNull List<ProcessAccess> processAccessList, boolean validate, Connection con) throws LookupException, SQLException, StatusException {
        Objects.requireNonNull(processAccessList, "Given processAccess list must not be null.");
        // Every stored link is deleted first. Afterwards the table holds only the new entries that
        // pass validation, and it is left empty when the list is empty.
        deleteAll(ProcessAccess::new, con);
        validateAndSaveAccesses(processAccessList, validate, con);
    }

    /**
     * Stores one process access unless it exists; with validate only when its group and process
     * exist.
     */
    public void save(@NotNull ProcessAccess processAccess, Connection con, boolean validate) throws LookupException, SQLException, StatusException {
        validateAndSaveAccesses(java.util.Collections.singletonList(processAccess), validate, con);
    }

    public void validateAndSaveAccesses(@NotNull List<ProcessAccess> processAccessList, boolean validate, Connection con) throws LookupException, SQLException, StatusException {
        Objects.requireNonNull(processAccessList, "Given processAccess list must not be null.");
        for (ProcessAccess procAcc : processAccessList) {
        	//already in DB? -> SKIP(nothing to do)
          if (countRows(procAcc, con) > 0) {
              continue;
          }

          if (validate) {
              //validate that UserGroup and DataProcess exist
              UserGroupDao2 ugdao = new UserGroupDao2(context, session);

                  UserGroup check = new UserGroup();
                            check.setId(procAcc.getUserGroupId());
              DataProcessService dps = new DataProcessService(context, session);
                                  DataProcess check1 = new DataProcess();
                                  check1.setId(procAcc.getDataProcessId());
              // With validate set, the link is written only when both the group id and the process
              // id count at least one row; otherwise it is only logged at info level.
              if (ugdao.countRows(check, con) == 0 || dps.countRows(check1, con) == 0) {
                      Logger.logInfo("UserGroup with ID " + procAcc.getUserGroupId()
                              + " or DataProcess with ID " + procAcc.getDataProcessId()
                              + " not found in DB. Skipping ProcessAccess entry.");
              } else { //update if both exist
                  upsertBo(procAcc, con);
              }
          } else { //update
              upsertBo(procAcc, con);
          }
        }
    }

    public void deleteByDataProcessId(@NotNull Long dataProcessId, Connection con) throws StatusException, SQLException {
        Objects.requireNonNull(dataProcessId, "Given dataProcessID must not be null.");
        ProcessAccess pac = new ProcessAccess();
                    pac.setDataProcessId(dataProcessId);
                    pac.setIncludeChildren((Boolean) null);
        // The deleted count is only logged, so a process without any links deletes zero rows
        // without an error.
        long n = deleteBoCount(pac, con);
        Logger.logVerbose("Deleted " + n + " entries in ProcessAccess for DataProcessId " + dataProcessId + ".");
    }
}
