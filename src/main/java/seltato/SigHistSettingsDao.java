/*
 * Reads and writes per-organisation signature history settings, keyed by organisation ID plus
 * setting name. Lookups build a SigHistSettings pattern that holds only orgId and pass it to
 * findByExample; getKeyValueMap turns the result into a name-to-value map. insertOrUpdateSettings
 * counts rows for the (orgId, name) key and then calls either insertSettings or updateSettings.
 * Each write wraps the underlying exceptions in a StatusException.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SigHistSettings;

public class SigHistSettingsDao extends BusinessLogic<SigHistSettings> {

    public SigHistSettingsDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SigHistSettings newBo() {
        return new SigHistSettings();
    }


    @NotNull
    public List<SigHistSettings> findByOrgId(@NotNull Long orgId, Connection conn) throws SQLException {
        // A null orgId fails at once with a NullPointerException that carries this message, before
        // any query runs.
        Objects.requireNonNull(orgId, "Given orgID must not be null.");

        SigHistSettings criterion = new SigHistSettings();
        criterion.setOrgId(orgId);
        // The pattern sets only orgId, so every setting of that organisation is returned
        // regardless of name.
        List<SigHistSettings> sigHistSettingsList = findByExample(criterion, conn);

        return sigHistSettingsList;
    }

    @NotNull
    public Map<String, Object> getKeyValueMap(@NotNull Long orgId, Connection conn) throws SQLException {
        Objects.requireNonNull(orgId, "Given orgID must not be null.");
        List<SigHistSettings> entries = findByOrgId(orgId, conn);

        Logger.logInfo("Found " + entries.size() + " entries for orgID " + orgId);
        Map<String, Object> map = new HashMap<>();
        // Keys are the setting names. If two rows share a name, the later one in the list
        // overwrites the earlier one, and the HashMap keeps no order.
        for (SigHistSettings setting : entries) {
            String value = setting.getValue();
            map.put(setting.getSigName(), value);
        }
        return map;
    }

    public long countByOrgId(@NotNull Long orgId, Connection conn) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, "Given orgID must not be null.");
        SigHistSettings sigHistSettings = new SigHistSettings();
        sigHistSettings.setOrgId(orgId);
        return deleteBoCount(sigHistSettings, conn);
    }


    public void insertSettings(@NotNull SigHistSettings settings, Connection conn) throws StatusException {
        Objects.requireNonNull(settings, "Given signature history settings entry must not be null.");
        try {
            // BoException, SQLException and StatusException from upsertBo are each rethrown as one
            // StatusException that keeps the original as its cause.
            upsertBo(settings, conn);
        } catch (BoException | SQLException | StatusException e) {
            throw new StatusException("Cannot insert signature history entry.", e);
        }
    }

    public void updateSettings(@NotNull SigHistSettings settings, @NotNull Long orgID, Connection conn) throws StatusException {
        Objects.requireNonNull(settings, "Given signature history settings entry must not be null.");
        Objects.requireNonNull(orgID, "Given organization ID must not be null.");

        try {
            // replace the database entry for the given `orgID - Name` key by `settings`:
            SigHistSettings replace = newBo();
            // The replace pattern matches on orgID and the settings' name. The orgID parameter is
            // used for matching, not any orgId stored inside settings.
            replace.setOrgId(orgID);
            replace.setSigName(settings.getName());

            replaceBo(settings, replace, conn);
        } catch (BoException | SQLException | StatusException e) {
            throw new StatusException("Cannot update signature history entry with orgID " + orgID
                    + " and Key-Value-Pair {" + settings.getName() + " - " + settings.getValue() + "}.", e);
        }

    }

    public void insertOrUpdateSettings(@NotNull SigHistSettings settings, @NotNull Long orgID, Connection conn) throws StatusException {
        Objects.requireNonNull(settings, "Given signature history settings entry must not be null.");
        Objects.requireNonNull(orgID, "Given organization ID must not be null.");
        SigHistSettings bo = newBo();
        bo.setOrgId(orgID);
        bo.setSigName(settings.getName());
        try {
            // Counts the existing rows for the (orgID, name) key. A count of 0 inserts, 1
            // replaces, and 2 or more throws, so duplicates are never written over.
            long count = countRows(bo, conn);
            if (count == 0) {
                insertSettings(settings, conn);
            } else if (count == 1) {
                updateSettings(settings, orgID, conn);
            } else {
                throw new StatusException("Neither update nor insert was performed: found multiple entries for "
                        + "orgID " + orgID
                        + " and Key-Value-Pair {" + settings.getName() + " - " + settings.getValue() + "}. "
                        + "Only one combination expected.");
            }
        } catch (SQLException | StatusException e) {
            // This also catches the StatusException thrown just above and those from
            // insertSettings or updateSettings, so the caller receives a second, outer wrapper.
            throw new StatusException("Cannot insert or update signature history entry with orgID " + orgID
                    + " and Key-Value-Pair {" + settings.getName() + " - " + settings.getValue() + "}.", e);
        }


    }

}
