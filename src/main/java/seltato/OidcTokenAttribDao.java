/*
 * Looks up OIDC token attributes, either directly or through the OidcAttrClient link rows that tie
 * attributes to an OIDC client. The link lookup runs as one query: a nested select over
 * OidcAttrClient yields attribute IDs, and the outer example restricts token attributes to those
 * IDs within an organization.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcTokenAttrib;

public class OidcTokenAttribDao extends BusinessLogic<OidcTokenAttrib> {
    public OidcTokenAttribDao(AppContext aContext, SecAppServerThread aSession) {
        super(aContext, aSession);
    }

    @Override
    protected OidcTokenAttrib newBo() {
        return new OidcTokenAttrib();
    }

    /** Same as {@link #findById(Long, Connection)}. */
    public OidcTokenAttrib find(final Long id, final Connection con) throws SQLException, StatusException {
        return findById(id, con);
    }

    /** The token attributes matching the filter; same as {@link #findByExample(Entity, Connection)}. */
    public List<OidcTokenAttrib> list(final OidcTokenAttrib filter, final Connection con) throws SQLException {
        return findByExample(filter, con);
    }


    public OidcTokenAttrib[] findTokenAttribs(final Long aOidcClientId, final Long aOrgID, final Connection con) throws BoException, SQLException, AnnotationFieldException, QbePatternConditionException {
        final OidcAttrClient oAttrClient = new OidcAttrClient();
        oAttrClient.setOidcClientId(aOidcClientId);
        // The select-list pattern has only OidcTokenAttribId set, naming the one column that the
        // nested select over OidcAttrClient returns for the client ID above.
        final OidcAttrClient oidcAttrClient_select = new OidcAttrClient();
        oidcAttrClient_select.setOidcTokenAttribId(-1L);
        oAttrClient.setSelectListPattern(oidcAttrClient_select);
        oAttrClient.setTableNameForNestedSelect("OidcAttrClient");
        final OidcTokenAttrib ex = new OidcTokenAttrib();
        ex.setOrgId(aOrgID);
        ex.addQbeCondition("oidcTokenAttribID", 12, oAttrClient);
        final List<OidcTokenAttrib> tokenAttribs = this.findByExample(ex, con);
        // No match yields null rather than an empty array, so callers must check for null before
        // iterating.
        if (tokenAttribs.isEmpty()) {
            return null;
        }
        return tokenAttribs.toArray(new OidcTokenAttrib[0]);
    }

}
