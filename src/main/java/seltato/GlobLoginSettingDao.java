package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GlobLoginSetting;

/**
 * DAO for global login settings, which may reference an OIDC or SAML identity provider.
 */
public class GlobLoginSettingDao extends BusinessLogic<GlobLoginSetting> {

    public GlobLoginSettingDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /**
     * Deletes the global login settings that reference the given OIDC or SAML Identity Provider ID.
     *
     * @param identityProviderId IDP-ID Identity Provider
     * @param protocol SAML or OIDC
     * @param connection {@link Connection} object to the database
     * @return The number of entries deleted that match the identityProviderId, e.g. 1, 2,...
     * @throws StatusException If the entries could not be deleted.
     */
    public long deleteByIdentityProvider(Long identityProviderId, String protocol, Connection connection) throws StatusException {
        // The protocol comparison is exact and case-sensitive. A null protocol throws
        // NullPointerException here, before anything is deleted.
        GlobLoginSetting globLoginSetting = new GlobLoginSetting();

        if (protocol.equals("OIDC")) {
            globLoginSetting.setOidcProviderId(identityProviderId);
        } else if (protocol.equals("SAML")) {
            globLoginSetting.setSamlProviderId(identityProviderId);
        }

        long nrDeletedRecords;
        try {
            nrDeletedRecords = deleteBoCount(globLoginSetting, connection);
            Logger.logVerbose("Removed " + nrDeletedRecords + " entries from LoginSettings table with id the Identity Provider id '" + identityProviderId + "'");
        }
        catch (SQLException e) {
            throw new StatusException("Could not delete the LoginSettings with Identity Provider id '" + identityProviderId + "' " + e.getMessage(), e);
        }

        // Deleting nothing is not an error. It is only logged, and 0 is returned.
        if (nrDeletedRecords == 0) {
            Logger.logVerbose("No LoginSettings found to delete");
        }

        return nrDeletedRecords;
    }

    @Override
    protected GlobLoginSetting newBo() {
        return new GlobLoginSetting();
    }

    /**
     * A null org id throws StatusException. An org without settings gives an empty list.
     */
    @NotNull
    public List<GlobLoginSetting> findByOrgId(Long secSignOrgId, Connection connection) throws SQLException, StatusException {

        if (secSignOrgId == null) {
            throw new StatusException(
                    "Cannot get list of global login settings. Org ID is null.");
        }

        GlobLoginSetting globLoginSetting = new GlobLoginSetting();
        globLoginSetting.setSecSignOrgId(secSignOrgId);

        return findByExample(globLoginSetting, connection);
    }
}
