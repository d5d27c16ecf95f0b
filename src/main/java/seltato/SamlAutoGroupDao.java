/*
 * Reads, replaces and deletes the rows that link a SAML identity provider in an organisation to
 * generic user group IDs. Each method builds an example object from the provider and org IDs. It
 * passes that object, with the caller's connection, to the inherited query, delete or upsert, so
 * transactions stay with the caller.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SamlAutoGroup;

public class SamlAutoGroupDao extends BusinessLogic<SamlAutoGroup>
{
    public SamlAutoGroupDao( AppContext context,
                             SecAppServerThread session )
    {
        super( context, session );
    }

    @Override protected SamlAutoGroup newBo()
    {
        return new SamlAutoGroup();
    }

    @NotNull public List<SamlAutoGroup> findAutoGroups( Long samlIdentityProvID, Long orgID, Connection conn ) throws BoException, SQLException
    {
        // Missing IDs are reported as BoException rather than NullPointerException, so callers
        // handle them together with the other business-logic failures.
        if (orgID == null)
        {
            throw new BoException("No orgID given");
        }

        if (samlIdentityProvID == null)
        {
            throw new BoException("No providerID given");
        }

        SamlAutoGroup criteria = new SamlAutoGroup();
        criteria.setSamlProviderId( samlIdentityProvID );
        criteria.setOrgId(orgID);
        return findByExample(criteria, conn);
    }

    public void updateAutoGroups( Long[] autoGroups, Long samlIdentityProvID, Long orgID, Connection conn ) throws BoException, StatusException, SQLException
    {
        if (orgID == null)
        {
            throw new BoException("No orgID given");
        }

        if (samlIdentityProvID == null)
        {
            throw new BoException("No providerID given");
        }

        SamlAutoGroup deleteCriteria = new SamlAutoGroup();
        deleteCriteria.setSamlProviderId( samlIdentityProvID );
        deleteCriteria.setOrgId(orgID);
        // The replace is delete-then-insert: every existing row for this provider and org goes
        // first, then one row per group ID is upserted. An array of {5, 9} leaves exactly groups 5
        // and 9 linked, and an empty array leaves none.
        deleteBo( deleteCriteria, conn );

        if (autoGroups != null)
        {
            for(Long gid: autoGroups)
            {
                SamlAutoGroup insertData = new SamlAutoGroup();
                insertData.setSamlProviderId( samlIdentityProvID );
                insertData.setGenericUserGroupId( gid );
                insertData.setOrgId(orgID);
                upsertBo(insertData, conn);
            }
        }
        else
        {
            throw new BoException("No autoGroups given");
        }
    }

    public void deleteAutoGroups( Long samlIdentityProvID, Long orgID, Connection conn ) throws BoException, StatusException, SQLException
    {

        if (samlIdentityProvID == null)
        {
            throw new BoException("No providerID given");
        }

        SamlAutoGroup deleteCriteria = new SamlAutoGroup();
        deleteCriteria.setSamlProviderId( samlIdentityProvID );
        deleteCriteria.setOrgId(orgID);
        deleteBo( deleteCriteria, conn );
    }

}
