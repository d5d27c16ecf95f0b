package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.SignConfig;

/**
 * Data access for SignConfig rows. Every finder below builds a blank SignConfig as an example
 * pattern and filters through findByExample.
 */
public class SignConfigDao extends BusinessLogic<SignConfig> {

    public SignConfigDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected SignConfig newBo() {
        return new SignConfig();
    }


    /**
     * Returning the SignConfig objects linked to the given organiszation.
     *
     * @param orgId Org ID the SignConfig should be linked to.
     * @param con   DB connection.
     * @return SignConfig objects linked to the organization.
     * @throws SQLException Will be thrown if retrieving the objects via
     *                      the DataAccess layer goes wrong.
     * @throws StatusException Will be thrown if the given OrgID is null.
     */
    public @NotNull List<SignConfig> findByOrgId(Long orgId, Connection con)
            throws SQLException, StatusException {

        if (orgId == null) {
            throw new StatusException("Cannot get sign configs for org. OrgID is null.");
        }

        // Only the org ID is set on the pattern, so all sign configs of that org are returned. An
        // org without any gets an empty list, not null.
        SignConfig signConfig = new SignConfig();
        signConfig.setOrgId(orgId);

        return findByExample(signConfig, con);
    }


    /**
     * Returning a SignConfig with the given signconfig and org ID from the DB.
     *
     * @param signConfigId SignConfig ID.
     * @param orgId        Org ID of the SignConfig.
     * @param con Connection to DB.
     * @return Found SignConfig. Will be null, if no SignConfig exists with the
     * given parameters.
     * @throws StatusException Will be thrown, if the given ID parameters are null.
     * @throws SQLException    Will be thrown, if retrieving the object via the
     * DataAccess layer goes wrong.
     */
    public SignConfig findByIdAndOrgId(Long signConfigId,
                                       Long orgId,
                                       Connection con)
            throws StatusException, SQLException {

        if (signConfigId == null) {
            throw new StatusException("Cannot get sign config. SignConfig ID is null.");
        }
        if (orgId == null) {
            throw new StatusException("Cannot get sign config with ID '" + signConfigId + "'. OrgID is null.");
        }

        // Both fields are set, so a config ID that belongs to another org finds nothing and the
        // method returns null instead of that row.
        SignConfig signConfigpattern = new SignConfig();
        signConfigpattern.setOrgId(orgId);
        signConfigpattern.setId(signConfigId);

        List<SignConfig> results = findByExample(signConfigpattern, con);

        if (results.isEmpty()) {
            return null;
        }
        // A config ID may match at most one row. Duplicates fail here, unlike in findByShortName,
        // which tolerates them.
        if (results.size() > 1) {
            throw new StatusException("Found " + results.size() + " entries in "
                    + "SignConfig for signconfig ID '" + signConfigId + "' and org "
                    + "ID '" + orgId + "'. Must be exactly 1!");
        }
        return results.get(0);
    }


    /**
     * Returning a SignConfig with the given signconfig short name and org ID
     * from the DB. If more than one object has the given short name, the first
     * one found will be returned.
     *
     * @param signConfigShortname SignConfig short name.
     * @param orgId               Org ID of the SignConfig.
     * @param con Connection to DB.
     * @return Found SignConfig. Will be null, if no SignConfig exists with the
     * given parameters.
     * @throws StatusException Will be thrown, if the given OrgID is null.
     * @throws SQLException Will be thrown, if retrieving the object via the
     * DataAccess layer goes wrong.
     */
    public SignConfig findByShortName(String signConfigShortname,
                                      Long orgId,
                                      Connection con)
            throws StatusException, SQLException {

        // The empty string is rejected together with null, so a blank short name never reaches the
        // query.
        if (StringUtils.isNullOrEmpty(signConfigShortname)) {
            throw new StatusException("Cannot get sign config for short name. "
                    + "SignConfig short name is null or empty.");
        }
        if (orgId == null) {
            throw new StatusException("Cannot get sign config with short name '"
                    + signConfigShortname + "'. OrgID is null.");
        }

        SignConfig signConfigpattern = new SignConfig();
        signConfigpattern.setOrgId(orgId);
        signConfigpattern.setShortName(signConfigShortname);

        List<SignConfig> results = findByExample(signConfigpattern, con);

        if (results.isEmpty()) {
            return null;
        }
        // Duplicate short names within one org only log a warning. The first element of the list
        // is returned, in whatever order findByExample delivers it.
        if (results.size() > 1) {
            Logger.logWarning("Found " + results.size() + " entries in "
                    + "SignConfig for signconfig short name '"
                    + signConfigShortname + "' and org ID '" + orgId
                    + "'. Will get the first.");
        }
        return results.get(0);
    }

}
