/*
 * Answers whether four-eyes confirmation applies in an org by querying FourEyesPrncplConf rows
 * through the inherited example-based finders. Checks can cover any active row in the org, one
 * named data process, or several names at once, and each works on the caller's Connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.FourEyesPrncplConf;

public class FourEyesConfService extends BusinessLogic<FourEyesPrncplConf> {
    public FourEyesConfService(AppContext appContext, SecAppServerThread appServer) {
        super(appContext, appServer);
    }

    @Override
    protected FourEyesPrncplConf newBo() {
        return new FourEyesPrncplConf();
    }

    /**
     * Counts matching rows rather than loading them; any active configuration in the org gives
     * true.
     */
    public boolean hasActiveForOrg(Long orgId, Connection connection) throws SQLException {
        var pattern = new FourEyesPrncplConf();
        pattern.setOrgId(orgId);
        pattern.setActive(true);

        return countRows(pattern, connection) > 0;
    }

    /**
     * No row means the process is not configured, which yields false. More than one row for the
     * org and name raises StatusException, and exactly one row returns its active flag.
     */
    public boolean isActiveForDataProcess(String dataProcessName, Long orgId, Connection connection) throws SQLException, StatusException {
        var pattern = new FourEyesPrncplConf();
        pattern.setOrgId(orgId);
        pattern.setDataProcessName(dataProcessName);
        List<FourEyesPrncplConf> confs = findByExample(pattern, connection);

        if(confs.isEmpty()){
            // No four-eyes configuration for this data process in the org, so it is not active
            return false;
        } else if (confs.size() != 1) {
            throw new StatusException("Found " + confs.size() + " entries in database table FourEyesPrncplConf for dataprocess '" + dataProcessName +
                    " and orgid '" + orgId + "'. Must be exactly 1.");
        }

        return confs.get(0).getActive();
    }


    /**
     * Builds one union branch per name, each requiring the org, that name and active set. With
     * requireAll, the row count must equal the number of names: for names {"a","b"}, 2 rows gives
     * true and 1 row gives false. Without it, any row suffices.
     */
    public boolean areDataProcessesActive(String[] dataProcessNames, boolean requireAll, Long orgId,
                                          Connection connection) throws SQLException, QbePatternConditionException {
        var pattern = new FourEyesPrncplConf();
        for(var name: dataProcessNames){
            var confForName = new FourEyesPrncplConf();
            confForName.setOrgId(orgId);
            confForName.setDataProcessName(name);
            confForName.setActive(true);

            var or = new FourEyesPrncplConf();
            or.setDataProcessName("");
            or.setActive(true);
            confForName.setSelectListPattern(or);

            pattern.addUnionPattern(confForName);
        }

        var rows = findByExample(pattern, connection);

        return requireAll
                ? rows.size() == dataProcessNames.length
                : rows.size() > 0;
    }
}
