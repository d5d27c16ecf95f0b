package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.PushNotiSettings;

public class PushNotiSettingsBl extends BusinessLogic<PushNotiSettings> {

    public PushNotiSettingsBl(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected PushNotiSettings newBo() {
        return new PushNotiSettings();
    }

    /**
     * Read the push notification settings for the given org from the DB.
     * <p>
     * If the settings are not found, a default configuration is returned.
     *
     * @param orgId the ID of the org
     * @param con   the database connection
     * @return the push notification settings of the org
     * @throws StatusException if the org ID is null
     * @throws SQLException
     */
    public PushNotiSettings findByOrgId(final Long orgId, final Connection con)
    		throws StatusException, SQLException {
    	// A null org ID is rejected before any query.
    	if (orgId == null) {
			throw new StatusException("Cannot get push notification settings. OrgID is null.");
    	}
    	// Get it from the DB
        final PushNotiSettings _examplePushNotiSettings = new PushNotiSettings();
        _examplePushNotiSettings.setOrgId(orgId);

        final List<PushNotiSettings> pushNotiSettings = findByExample(_examplePushNotiSettings, con);

        /**
         * If no configuration was found in the DB, return default push notification settings object
         */
        if (pushNotiSettings.isEmpty()) {
            // With nothing stored, a new object holding only the org ID is returned. It is not
            // saved.
            return newSettingsForOrg(orgId);
        }
        // More than one row for one org is treated as an illegal state.
        if (pushNotiSettings.size() != 1) {
			throw new IllegalStateException("There are " + pushNotiSettings.size() +
					" push notification settings in the db");
        }

        return pushNotiSettings.get(0);
    }

    /**
     * Save the given push settings object for the given org to DB.
     * <p>
     * Existing settings of the org are replaced, otherwise the settings are inserted.
     *
     * @param pushNotiSettings the settings to save
     * @param orgId            the ID of the org
     * @param con              the database connection
     * @throws StatusException if the org ID is null
     * @throws SQLException
     * @throws BoException
     */
    public void saveForOrg(final PushNotiSettings pushNotiSettings, final Long orgId, final Connection con)
    		throws StatusException, SQLException, BoException {
    	// The passed settings object is changed: its org ID is overwritten with orgId.
    	if (orgId == null) {
			throw new StatusException("Cannot set push notification settings. OrgID is null.");
    	}

    	// Set the orgId
        pushNotiSettings.setOrgId(orgId);

        // Check if the config already exists
        final PushNotiSettings _examplePushNotiSettings = new PushNotiSettings();
        _examplePushNotiSettings.setOrgId(orgId);
        final List<PushNotiSettings> settingsFound = findByExample(_examplePushNotiSettings, con);

        // Inserts when the org has no settings; otherwise replaces the rows matching the org ID
        // with the passed values. The check and the write are separate queries.
        if (settingsFound.isEmpty()) {
            upsertBo(pushNotiSettings, con, false);
        } else {
            replaceBo(pushNotiSettings, _examplePushNotiSettings, con);
        }
    }
    
    /**
     * @param orgId
     * @return default push settings for given orgId
     */
    private static PushNotiSettings newSettingsForOrg(final Long orgId) {
        // Only the org ID is set; every other field keeps PushNotiSettings' own default.
        PushNotiSettings orgPushNotiSettings = new PushNotiSettings();
        orgPushNotiSettings.setOrgId(orgId);
        return orgPushNotiSettings;
    }
}
