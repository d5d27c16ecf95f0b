/*
 * Loads and stores the per-organization remote signature history configuration and derives column
 * lists from it. Lookups go through findHistoryConfigOrDefault, which expects at most one row per
 * org and can fall back to defaultHistoryConfig, where every logging flag is on and retention is
 * 0. visibleColumns merges the configured export order with a fixed default column list, and
 * exportColumns narrows that result further. Save and update wrap persistence failures in
 * DatabaseException2 with code 0.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemSigHstryConf;

public class RemSigHstryConfService extends BusinessLogic<RemSigHstryConf> {


    public RemSigHstryConfService(AppContext appCtx, SecAppServerThread sst) {
        super(appCtx, sst);
    }


    @Override
    protected RemSigHstryConf newBo() {
        return new RemSigHstryConf();
    }


    /**
     * A missing row yields the built default instead of null.
     */
    public RemSigHstryConf findHistoryConfig(Long orgId, Connection conn) throws StatusException, SQLException {
        return findHistoryConfigOrDefault(orgId, true, conn);
    }


    public RemSigHstryConf findHistoryConfigOrDefault(Long orgId, boolean withDefault, Connection conn) throws StatusException, SQLException {
        if(orgId == null) {
            throw new StatusException("Cannot get remote signature history configuration for an orgid. OrgID is null!");
        }
        //Find all entries for the given organization.
        RemSigHstryConf confTemplate = new RemSigHstryConf();
        confTemplate.setOrgId(orgId);
        List<RemSigHstryConf> confList = this.findByExample(confTemplate, conn);
        // When no row exists, withDefault returns the built default without saving it; otherwise
        // the result is null. More than one row is an error rather than a reason to pick one.
        if(confList.isEmpty()) {
            if(withDefault) {
                Logger.logDebug("Did not find an entry in database table RemSigHstryConf for orgid '" + orgId + "'. Using default remote signature history config.");
                return defaultHistoryConfig(orgId);
            }
            Logger.logDebug("Did not find an entry in database table RemSigHstryConf for orgid '" + orgId + "'.");
            return null;
        }
        if(confList.size() != 1) {
            //Non-unique configuration
            throw new StatusException("Found " + confList.size() + " entries in database table RemSigHstryConf for orgid '"
                    + orgId + "'. Must be exactly 1.");
        }
        return confList.get(0);
    }


    public static RemSigHstryConf defaultHistoryConfig(Long orgId) {
        RemSigHstryConf conf = new RemSigHstryConf();
        conf.setOrgId(orgId);
        conf.setHistoryEnabled(true);
        // A retention of 0 days makes deleteExpiredHistory skip deletion, since it acts only on
        // values above 1.
        conf.setRetentionDays(0);
        conf.setUserNameLogged(true);
        conf.setFirstNameLogged(true);
        conf.setLastNameLogged(true);
        conf.setEmailAddressLogged(true);
        conf.setDepartmentLogged(true);
        conf.setDocumentNameLogged(true);
        conf.setShortNameLogged(true);
        conf.setBrowserIpAddrLogged(true);
        conf.setBrowserUserAgentLogged(true);
        conf.setIdentificationTypeLogged(true);
        conf.setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        conf.setExportDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        return conf;
    }


    /**
     * Gives the fixed column order of the history table. visibleColumns appends these after any
     * user-chosen columns, and exportColumns later strips most of them.
     */
    private final List<String> defaultColumnNames() {
        return Arrays.asList(
                "id",
                "useridid",
                "username",
                "firstname",
                "lastname",
                "emailaddress",
                "department",
                "orgid",
                "documentname",
                "datecreated",
                "identificationtype",
                "remsigprovtypeid",
                "shortname",
                "remsigactiontypeid",
                "browseripaddr",
                "browseruseragent",
                "smscount",
                "portfolioid",
                "workflowstepid",
                "wflactiontypeid",
                "actiontypeid",
                "actiontypedesc",
                "signaturetype"
        );
    }


    /**
     * Stores a new history configuration.
     *
     * @throws DatabaseException2 when it cannot be stored
     */
    public void saveConfig(@NotNull RemSigHstryConf config, Connection conn) throws DatabaseException2 {
        // SQL, status and BO failures all become DatabaseException2 with code 0, the org id in the
        // message and the original exception as cause.
        try {
            insert(config, conn);
        } catch (SQLException | StatusException | BoException e) {
            throw new DatabaseException2("Cannot store the remote signature history config of org " + config.getOrgId()
                    + ": " + e.getMessage(), 0, e);
        }
    }

    /**
     * Changes the history configuration that matches the criteria.
     *
     * @throws DatabaseException2 when it cannot be changed
     */
    public void updateConfig(@NotNull RemSigHstryConf config, @NotNull RemSigHstryConf criteria, Connection conn)
            throws SQLException, DatabaseException2 {
        // Unlike saveConfig, an SQLException passes through unchanged and only status and BO
        // failures are wrapped. The message names the org of the criteria, not the org of the new
        // values.
        try {
            update(config, criteria, conn);
        } catch (StatusException | BoException e) {
            throw new DatabaseException2("Cannot change the remote signature history config of org " + criteria.getOrgId()
                    + ": " + e.getMessage(), 0, e);
        }
    }

    @NotNull
    public List<String> visibleColumns(@NotNull RemSigHstryConf signatureHstryConf) {
        Objects.requireNonNull(signatureHstryConf, "Given signature history config must not be null.");
        var defaultColumnNames = defaultColumnNames();
        // The export order is a comma-separated list whose entries are used without trimming. When
        // it is null, only the defaults are used.
        var userColumns = signatureHstryConf.getExportOrder() != null ?
                Arrays.asList(signatureHstryConf.getExportOrder().split(",")) :
                new ArrayList<String>();
        // The LinkedHashSet keeps each name at its first position, so user columns lead and
        // defaults already named are not repeated. Example: export order emailaddress,username
        // gives emailaddress, username, then useridid, firstname and the other defaults. id is
        // removed last, so it never appears even if the user listed it.
        var columns = new LinkedHashSet<>(userColumns);
        columns.addAll(defaultColumnNames);
        columns.remove("id");
        // A new ArrayList is returned, so exportColumns can add and remove entries freely.
        return new ArrayList<>(columns);
    }

    public String[] visibleColumnArray(RemSigHstryConf signatureHstryConf) {
        return visibleColumns(signatureHstryConf).toArray(new String[0]);
    }

    @NotNull
    public List<String> exportColumns(@NotNull RemSigHstryConf config) {
        Objects.requireNonNull(config, "Given signature history config must not be null.");
        var columns = visibleColumns(config);
        // Starting from visibleColumns, id is appended at the end and thirteen columns are
        // dropped. With no export order, the result is username, emailaddress, department,
        // documentname, shortname, browseripaddr, smscount, portfolioid, actiontypeid, id.
        columns.add("id");
        columns.remove("useridid");
        columns.remove("firstname");
        columns.remove("lastname");
        columns.remove("orgid");
        columns.remove("datecreated");
        columns.remove("identificationtype");
        columns.remove("remsigprovtypeid");
        columns.remove("remsigactiontypeid");
        columns.remove("browseruseragent");
        columns.remove("workflowstepid");
        columns.remove("wflactiontypeid");
        columns.remove("actiontypedesc");
        columns.remove("signaturetype");
        return columns;
    }


}
