/*
 * Reads and rewrites the links between one provider and an organisation's attribute sources, where
 * each link row names one external LDAP directory ID. Lookups and updates both key on the provider
 * ID and org ID pair. Updates replace the whole set by deleting and then re-adding, all on the
 * caller's connection, so the caller controls the transaction.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SamlAttrSource;

public class SamlAttrSourceDao extends BusinessLogic<SamlAttrSource>
{
    public SamlAttrSourceDao( AppContext context,
                              SecAppServerThread session )
    {
        super( context, session );
    }

    @Override protected SamlAttrSource newBo()
    {
        return new SamlAttrSource();
    }

    /**
     * Returns the list of attribute source for the given provider
     */
    @NotNull public List<SamlAttrSource> findByProviderAndOrg(Long providerID, Long orgID, Connection conn ) throws BoException, SQLException
    {
        // A null ID fails here with NullPointerException carrying the message, before any database
        // work; orgID is checked first, so it is the one reported when both are null.
        Objects.requireNonNull( orgID, "Cannot get list of SAML attribute sources for given provider ID. OrgID is null.");
        Objects.requireNonNull( providerID, "Cannot get list of SAML attribute sources for given provider ID. providerID is null.");

        SamlAttrSource example = new SamlAttrSource();
        example.setSamlProviderId( providerID );
        example.setOrgId( orgID );
        return findByExample( example, conn);
    }

    public void updateAttrSources( Long[] samlAttrSources, Long providerID, Long orgID, Connection conn ) throws BoException, StatusException, SQLException
    {
        Objects.requireNonNull( orgID, "Cannot update SAML attribute sources. OrgID is null.");
        Objects.requireNonNull( providerID, "Cannot update SAML attribute sources. providerID is null.");
        Objects.requireNonNull( samlAttrSources, "Cannot update SAML attribute sources. samlAttrSources is null.");

        SamlAttrSource attrSrcExample = new SamlAttrSource();
        attrSrcExample.setSamlProviderId( providerID );
        attrSrcExample.setOrgId( orgID );
        // Deleting every link of the provider in this org first makes the array the complete new
        // set. An empty array leaves the provider with no attribute sources, and {3, 7} leaves
        // exactly the links to directories 3 and 7.
        deleteBo( attrSrcExample, conn );

        for( Long dir: samlAttrSources )
        {
            SamlAttrSource attrSource = new SamlAttrSource();
            attrSource.setSamlProviderId( providerID );
            attrSource.setExtLdapDirId( dir );
            attrSource.setOrgId( orgID );
            upsertBo( attrSource, conn );
        }

    }

}
