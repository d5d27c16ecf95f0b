package seltato;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import welroren.user.bo.OrgPersonData;

/**
 * Database access to the organizational personal data fields.
 *
 */
public class OrgPersonDataDao extends BusinessLogic<OrgPersonData>
{
  public OrgPersonDataDao(AppContext context, SecAppServerThread thread) {
    super(context, thread);
  }

  /**
   * Searches all organizational personal data fields for the specified organization ID.
   *
   * @param orgId  organization ID
   * @param connection database connection
   * @return response with the array of OrgPersonData objects
   */
  public OrgPersonArrayResponse getOrgPersonData(Long orgId, Connection connection) {
    OrgPersonArrayResponse response = new OrgPersonArrayResponse();

    // Status 114 marks missing input, 115 a database failure and 0 success. saveOrgPersonData uses
    // the same codes.
    if(orgId == null) {
      response.setStatusMsg("Missing orgId.");
      response.setStatusCode(114);
    }
    else {
      OrgPersonData orgPerson = new OrgPersonData();
      orgPerson.setOrgId(orgId);
      try {
        List<OrgPersonData> orgPersons = findByExample(orgPerson, connection);
        Logger.logInfo("There are currently " + CollectionUtils.sizeOf(orgPersons) + " org personal data fields for org " + orgId);

        // An empty result is sent as a null array, not an empty one.
        OrgPersonData[] orgPersonArray = orgPersons.isEmpty() ? null : orgPersons.toArray(new OrgPersonData[0]);

        response.setOrgPersons(orgPersonArray);
        response.setStatusMsg("OK");
        response.setStatusCode(0);
      }
      catch (Exception ex) {
        // Any exception, not only SQL errors, becomes status 115 with a generic message. The
        // details go only to the log.
        Logger.logException(ex);
        Logger.logInfo("Could not access org person data base table when searching for " + orgId + " : " + ex.getMessage());
        response.setStatusMsg("Could not access org person data base table.");
        response.setStatusCode(115);
      }
    }

    return response;
  }

  /**
   * Synchronize the organizational personal data fields of the requested organization ID with the request:
   * delete, update and insert entries.
   *
   * @param orgPersonDataRequest  send data (JSON) from org server
   * @param orgId organization ID
   * @param connection open connection
   * @return return value for the REST response
   */
  public OrgPersonDataErrorResponse saveOrgPersonData(OrgPersonDataRequest orgPersonDataRequest, Long orgId, Connection connection) {
    OrgPersonDataErrorResponse response = new OrgPersonDataErrorResponse();

    if(orgPersonDataRequest == null) {
      response.setStatusMsg("Request is empty.");
      response.setStatusCode(114);
    }
    else {
      OrgPersonData[] requestOrgPersonArray = orgPersonDataRequest.getOrgPersonFields();
      if(requestOrgPersonArray == null) {
        response.setStatusMsg("Request has empty field list.");
        response.setStatusCode(114);
      }
      else {
        if(orgId == null) {
          response.setStatusMsg("Request field list lacks org id");
          response.setStatusCode(114);
        }
        else {
          // The counters are only logged. They do not affect the response.
          int   countDelete   = 0;
          int   countUpdate   = 0;
          int   countInsert   = 0;

          // get all current fields for the org from the data base
          OrgPersonArrayResponse findRes = getOrgPersonData(orgId, connection);
          if(findRes != null && findRes.getStatusCode() != 0) {
            response.setStatusMsg("Could not access org person data base table.");
            response.setStatusCode(115);
            return response;
          }
          OrgPersonData[] dbOrgPersonArray = null == findRes ? null : findRes.getOrgPersons();

          // iterate over the found data base entries and update them
          int nDbEntries = null == dbOrgPersonArray ? 0 : dbOrgPersonArray.length;
          // With no database entries, the delete/update pass does nothing, and every received
          // entry is saved in the insert pass.
          int nRqEntries = requestOrgPersonArray.length;

          // marked the received json entries to be inserted into the data base
          boolean[] insertEntry = new boolean[nRqEntries];
          // Every received entry starts marked for insertion. The match loop below clears the mark
          // for entries whose ID is already in the database.
          Arrays.fill(insertEntry, true);

          for(int i = 0; i < nDbEntries; ++i) {
            OrgPersonData dbOrgPersonEntry = dbOrgPersonArray[i];
            OrgPersonData rqOrgPersonEntry = null;

            long dbID = dbOrgPersonEntry.getId();

            // find matching data base entry within the received array based on the field ID
            boolean deleteDbEntry = true;
            // The loop stops at the first match, so rqOrgPersonEntry then holds the matching
            // received entry.
            for(int j = 0; j < nRqEntries && deleteDbEntry; ++j) {
              rqOrgPersonEntry = requestOrgPersonArray[j];
              // Each received entry needs a non-null ID here. A null ID throws out of the method,
              // outside any catch.
              if(dbID == rqOrgPersonEntry.getId().intValue()) {
                // found a corresponding entry in received array, update it
                deleteDbEntry = false;
                insertEntry[j] = false;
              }
            }

            // Database entries whose ID is absent from the request are removed.
            if(deleteDbEntry) {
              // not found within received array, so delete it
              try {
                // A failed delete sets status 115, but processing continues with the remaining
                // entries.
                deleteBo(dbOrgPersonEntry, connection);
                countDelete++;
              } catch (Exception ex) {
                Logger.logInfo("Could not delete data base entry " + dbOrgPersonEntry + " : " + ex.getMessage());
                response.setStatusMsg("Could not delete data base entry."); // send no details
                response.setStatusCode(115);
              }
            } else {
              if(rqOrgPersonEntry != null) {
                try {
                  rqOrgPersonEntry.setOrgId(orgId);
                  upsertBo(rqOrgPersonEntry, connection);
                  countUpdate++;
                } catch (Exception ex) {
                  Logger.logInfo("Could not update data base entry " + dbOrgPersonEntry + " : " + ex.getMessage());
                  response.setStatusMsg("Could not update data base entry.");
                  response.setStatusCode(115);
                }
              }
            }
          }

          // insert the missing received json entries
          for(int i = 0; i < nRqEntries; ++i) {
            // Only received entries that matched no database row reach here.
            if(insertEntry[i]) {
              // insert every received json entry with update into the data base
              OrgPersonData rqOrgPersonEntry = requestOrgPersonArray[i];

              // set the org ID
              rqOrgPersonEntry.setOrgId(orgId);

              try {
                upsertBo(rqOrgPersonEntry, connection);
                countInsert++;
              } catch (Exception ex) {
                Logger.logInfo("Could not insert data base entry (org personal data) for personID " + orgId + " : " + ex.getMessage());
                response.setStatusMsg("Could not insert data base entry.");
                response.setStatusCode(115);
              }
            }
          }

          Logger.logInfo("Deleted " + countDelete + " into data base.");
          Logger.logInfo("Updated " + countUpdate + " into data base.");
          Logger.logInfo("Inserted " + countInsert + " into data base.");

          // Any earlier failure has set 115, so the message becomes OK only when no step failed.
          if(response.getStatusCode() == 0) {
            response.setStatusMsg("OK");
          }
        }
      }
    }
    return response;
  }

  @Override
  protected OrgPersonData newBo()
  {
    return new OrgPersonData();
  }
}
