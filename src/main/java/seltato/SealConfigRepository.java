package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.SealConfig;

/**
 * Implements DB handling (CRUD) for SealConfig.
 */
public class SealConfigRepository extends BusinessLogic<SealConfig> {
    public SealConfigRepository(AppContext appContext, SecAppServerThread threadObj) {
        super(appContext, threadObj);
    }

    @Override
    protected SealConfig newBo() {
        return new SealConfig();
    }

    /**
     * Gets all seal configs for given org from the DB.
     * @param orgId org to search for
     * @param connection sql connection
     * @return list of all found seal configs for given org
     * @throws StatusException no orgID given
     * @throws SQLException failed to read DB
     */
    @NotNull
    public List<SealConfig> findByOrgId(Long orgId, Connection connection) throws SQLException, StatusException {
        // A null org raises StatusException before any query runs.
        if (orgId == null) {
            throw new StatusException("Cannot get seal configs for org. OrgID is null.");
        }

        SealConfig boToFind = new SealConfig();
        boToFind.setOrgId(orgId);
        return findByExample(boToFind, connection);
    }

    /**
     * Gets the seal config with given sealConfigId for given org from the DB.
     * @param sealConfigId sealConfigId to search for
     * @param orgId org to search for
     * @param connection sql connection
     * @return found sealConfig or null if none was found
     * @throws StatusException no sealConfigId given
     *  or no orgID given
     *  or multiple found sealConfigs
     * @throws SQLException failed to read DB
     */
    public SealConfig findByIdAndOrg(Long sealConfigId, Long orgId, Connection connection)
            throws StatusException, SQLException {
        if (sealConfigId == null) {
            throw new StatusException("Cannot get seal config. SealConfig ID is null.");
        }

        if (orgId == null) {
            throw new StatusException("Cannot get seal config with ID '" + sealConfigId + "'. OrgID is null.");
        }

        SealConfig boToFind = new SealConfig();
        // The org is part of the example, so an id that exists only under another org yields null,
        // not that config.
        boToFind.setOrgId(orgId);
        boToFind.setSealConfigId(sealConfigId);
        List<SealConfig> found = findByExample(boToFind, connection);

        if (found.isEmpty()) {
            return null;
        }

        // More than one row for the same id and org is rejected rather than resolved by picking
        // one.
        if (found.size() > 1) {
            throw new StatusException("Found " + found.size()  + " entries in SealConfig for sealconfig ID '"
                    + sealConfigId + "' and org ID '" +  orgId + "'. Must be exactly 1!");
        }

        return found.get(0);
    }

    /**
     * Gets the seal config with given shortName for given org from the DB.
     * @param shortName sealConfig shortName to search for
     * @param orgId org to search for
     * @param connection sql connection
     * @return found sealConfig or null if none was found;
     *  the first one if several were found
     * @throws StatusException no shortName given
     *  or no orgID given
     * @throws SQLException failed to read DB
     */
    public SealConfig findByShortNameAndOrg(String shortName, Long orgId, Connection connection)
            throws StatusException, SQLException {
        // isNullOrEmpty rejects both null and the empty string.
        if (StringUtils.isNullOrEmpty(shortName)) {
            throw new StatusException("Cannot get seal config for short name. SealConfig short name is null.");
        }

        if (orgId == null) {
            throw new StatusException("Cannot get seal config with short name '" + shortName + "'. OrgID is null.");
        }

        SealConfig boToFind = new SealConfig();
        boToFind.setOrgId(orgId);
        boToFind.setShortName(shortName);
        List<SealConfig> found = findByExample(boToFind, connection);

        if (found.isEmpty()) {
            return null;
        }

        // Unlike findByIdAndOrg, duplicates only log a warning. No order is set on the example, so
        // which row comes first is up to the database.
        if (found.size() > 1) {
            Logger.logWarning("Found " + found.size()  + " entries in SealConfig for sealconfig short name '"
                    + shortName + "' and org ID '" +  orgId + "'. Will get the first.");
        }

        return found.get(0);
    }
}
