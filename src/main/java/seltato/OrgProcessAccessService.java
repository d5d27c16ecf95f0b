/*
 * Lists the org process access rows of one organisation by querying with an example that has only
 * the org id set.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.OrgProcessAccess;

public class OrgProcessAccessService extends BusinessLogic<OrgProcessAccess> {

    public OrgProcessAccessService(AppContext appContext, SecAppServerThread requestWrapper) {
        super(appContext, requestWrapper);
    }

    @Override
    protected OrgProcessAccess newBo() {
        return new OrgProcessAccess();
    }

    @NotNull
    public List<OrgProcessAccess> getOrgProcessAccesses(Long orgID, Connection con) throws SQLException, StatusException {
        // A null org id throws before any query, so no lookup runs with an empty example.
        if (orgID == null) {
            throw new StatusException("Cannot get org process access entries. OrgID is null.");
        }
        OrgProcessAccess orgProcessAccess = new OrgProcessAccess();
                orgProcessAccess.setOrgId(orgID);
        return this.findByExample(orgProcessAccess, con);
    }
}
