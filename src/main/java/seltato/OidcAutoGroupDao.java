/*
 * Maintains which generic user groups are assigned automatically for an OIDC provider in an
 * organization, with each row pairing the provider and org IDs with one group ID. Listing and
 * replacing both require the two IDs and throw BoException otherwise. Replacing clears the
 * existing set and then writes the given one.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcAutoGroup;

public class OidcAutoGroupDao extends BusinessLogic<OidcAutoGroup> {

    public OidcAutoGroupDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected OidcAutoGroup newBo() {
        return new OidcAutoGroup();
    }

    @NotNull
    public List<OidcAutoGroup> listAutoGroups(final Long aProviderId, final Long aOrgId, final Connection con ) throws BoException, SQLException {
        if (aOrgId == null) {
            throw new BoException("No orgID given");
        }
        if (aProviderId == null) {
            throw new BoException("No providerID given");
        }
        final OidcAutoGroup ex = new OidcAutoGroup();
        ex.setOidcProviderId(aProviderId);
        ex.setOrgId(aOrgId);
        return this.findByExample(ex, con);
    }

    public void replaceAutoGroups(final Long[] aOidcAutoGroups, final Long aProviderId, final Long aOrgId, final Connection con) throws BoException, StatusException, SQLException {

        if (aOrgId == null) {
            throw new BoException("No orgID given");
        }
        if (aProviderId == null) {
            throw new BoException("No providerID given");
        }
        final OidcAutoGroup qbeAutoGroup = new OidcAutoGroup();
        qbeAutoGroup.setOidcProviderId(aProviderId);
        qbeAutoGroup.setOrgId(aOrgId);
        // The delete runs before the array is checked, so passing null removes every existing
        // group for this provider and org and then throws; an empty array clears them without
        // error.
        deleteBo(qbeAutoGroup, con);

        if (aOidcAutoGroups != null) {
            for (final Long aAutoGroup : aOidcAutoGroups) {
                final OidcAutoGroup boToSave = new OidcAutoGroup();
                boToSave.setOidcProviderId(aProviderId);
                boToSave.setGenericUserGroupId(aAutoGroup);
                boToSave.setOrgId(aOrgId);
                // Each group ID in the array becomes its own row, carrying the same provider and
                // org IDs as the rows just deleted.
                upsertBo(boToSave, con);
            }
        } else {
            throw new BoException("No autoGroups given");
        }
    }

    public void deleteAutoGroups(final Long aProviderId, final Long aOrgId, final Connection con) throws BoException, StatusException, SQLException {

        if (aProviderId == null) {
            throw new BoException("No providerID given");
        }
        // Only the provider ID is checked here; the org ID is put on the example as given.
        final OidcAutoGroup deleteGroup = new OidcAutoGroup();
        deleteGroup.setOidcProviderId(aProviderId);
        deleteGroup.setOrgId(aOrgId);
        deleteBo(deleteGroup, con);
    }
}
