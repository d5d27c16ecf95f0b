/*
 * Keeps the set of directory sources linked to one OIDC provider within one organization, stored
 * as rows that each pair a provider ID and org ID with one external LDAP directory ID. Reading
 * filters by both IDs. Writing replaces the whole set rather than adding to it, so callers pass
 * the complete list each time.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcAttrSource;

public class OidcAttrSourceDao extends BusinessLogic<OidcAttrSource> {
    public OidcAttrSourceDao(AppContext aContext, SecAppServerThread aSession) {
        super(aContext, aSession);
    }

    @Override
    protected OidcAttrSource newBo() {
        return new OidcAttrSource();
    }


    @NotNull
    public List<OidcAttrSource> listAttrSources(final Long aProviderId, final Long aOrgId, final Connection con) throws BoException, SQLException {
        // Both IDs are required, so a lookup never spans providers or organizations; a null here
        // throws NullPointerException before any query runs.
        Objects.requireNonNull(aOrgId, "Cannot get list of OIDC attribute sources for given provider ID. OrgID is null.");
        Objects.requireNonNull(aProviderId, "Cannot get list of OIDC attribute sources for given provider ID. providerID is null.");
        final OidcAttrSource ex = new OidcAttrSource();
        ex.setOidcProviderId(aProviderId);
        ex.setOrgId(aOrgId);
        return this.findByExample(ex, con);
    }

    public void replaceAttrSources(final Long[] aOidcAttrSources, final Long aProviderId, final Long aOrgId,
                                   final Connection con) throws BoException, StatusException, SQLException {
        Objects.requireNonNull(aOrgId, "Cannot update OIDC attribute sources. OrgID is null.");
        Objects.requireNonNull(aProviderId, "Cannot update OIDC attribute sources. providerID is null.");
        Objects.requireNonNull(aOidcAttrSources, "Cannot update OIDC attribute sources. oidcAttrSources is null.");
        final OidcAttrSource qbeAttrSource = new OidcAttrSource();
        qbeAttrSource.setOidcProviderId(aProviderId);
        qbeAttrSource.setOrgId(aOrgId);
        // All rows for this provider and org are deleted first, so an empty array leaves the
        // provider with no sources. All three null checks above run before this delete, so no rows
        // are removed on null input.
        deleteBo(qbeAttrSource, con);

        for (final Long aSourceId : aOidcAttrSources) {
            final OidcAttrSource boToSave = new OidcAttrSource();
            boToSave.setOidcProviderId(aProviderId);
            boToSave.setExtLDAPDirId(aSourceId);
            boToSave.setOrgId(aOrgId);

            upsertBo(boToSave, con);
        }
    }

}
