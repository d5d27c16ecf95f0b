/*
 * Decides whether a user may obtain a SAML response for a service provider, based on the user
 * groups linked to that provider. isUserAllowed resolves the username to a user ID and defers to
 * isGroupAllowed. isGroupAllowed allows everyone when no group is linked, then checks the user's
 * own group roles in the database, then the directory groups the user belongs to. All lookups
 * share the caller's connection, and failures surface as StatusException.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import welroren.mobile.bo.SamlSPUserGroup;
import welroren.user.bo.UserRole;

public class SamlSPUserGroupDao extends AbstractDatabaseCheck<SamlSPUserGroup>
{
    public SamlSPUserGroupDao( AppContext context,
                               SecAppServerThread session )
    {
        super( context, session );
    }

    @Override protected SamlSPUserGroup newBo()
    {
        return new SamlSPUserGroup();
    }

    /**
     * @return true if the user is allowed to log into the service provider, otherwise false
     */
    public boolean isUserAllowed( long serviceProvId, String username, Long orgId, Connection conn ) throws StatusException
    {
        SecSignIdBL secSignBl = new SecSignIdBL( context, session );
        long userIdId;

        try
        {
            // Any failure of the lookup, not just SQLException, is wrapped, so the caller sees one
            // exception type with the username and provider in the message.
            userIdId = secSignBl.getUserIdIdByUsername( username, orgId, conn );
        }
        catch( Exception ex )
        {
            throw new StatusException( "Could not query in the database the UserIdId of the SecSign ID '" + username + "' in order to decice whether it is allowed to have a SAML response " +
                    "generated for a log-in at the SAML service provider with ID " + serviceProvId + ": " + ex.getMessage(), ex );
        }

        return isGroupAllowed( serviceProvId, userIdId, orgId, conn );
    }

    /**
     * @return true if the user is allowed to log into the service provider, otherwise false
     */
    public boolean isGroupAllowed( long serviceProvId, long userIdId, Long orgId, Connection conn ) throws StatusException
    {
        boolean isAllowed;
        SamlSPUserGroup userGrp = new SamlSPUserGroup();
        userGrp.setSamlServiceProvId( serviceProvId );
        List<SamlSPUserGroup> authorGroupIds;

        try
        {
            authorGroupIds = findByExample( userGrp, conn );

            // A provider without any linked group is open: a null or empty result allows every
            // user without further queries.
            if( CollectionUtils.isNullOrEmpty( authorGroupIds ) )
                return true;
        }
        catch( SQLException ex )
        {
                throw new StatusException( "Could not query the count of allowed groups to generate a SAML response for the  service provider with ID " + serviceProvId + ": " + ex.getMessage(), ex );
        }

        UserRole queryBo1 = new UserRole();
        queryBo1.setUserGroupId( 1l );

        UserRole queryBo2 = new UserRole();
        queryBo2.setUserIdId( userIdId );
        queryBo2.setSelectListPattern( queryBo1 );
        queryBo2.setTableNameForNestedSelect( "UserRole" );

        try
        {
            // The nested condition is added only after the first query, so authorGroupIds above
            // holds all groups of the provider for the directory check below. The count here, by
            // contrast, is limited to groups the user holds a role in.
            userGrp.addNestedSelectCondition( "UserGroupId", 12, queryBo2 );
            isAllowed = countRows( userGrp, conn ) > 0;
        }
        catch( Exception ex )
        {
            throw new StatusException( "Could not query in the database whether the User Id Id '" + userIdId + "' is allowed to have a SAML response " +
                    "generated for a log-in at the SAML service provider with ID " + serviceProvId + ": " + ex.getMessage(), ex );
        }

        if( isAllowed )
            return true;

        //check also directory group authorisation
        UserGroupResolver compositeDirectoryServices = UserGroupResolver.forOrg( null, orgId );
        //get directory groups the user is member of
        Collection<DirectoryGroup> userGroups = compositeDirectoryServices.findGroupsForUserId( userIdId, conn, false );
        // Only directory groups that are GroupAuthRule instances take part. The first one whose
        // group ID equals a linked user group ID allows the user; for example, directory group 42
        // matches a provider linked to groups 17 and 42.
        for( DirectoryGroup userGroup : userGroups )
        {
            if( userGroup instanceof GroupAuthRule )
            {
                GroupAuthRule groupAuthRule = (GroupAuthRule)userGroup;
                for( SamlSPUserGroup authorGroup : authorGroupIds )
                {
                    if( groupAuthRule.getGroupId().equals( authorGroup.getUserGroupId() ) )
                    {
                        return true;
                    }
                }
            }
        }

        String strLogText = "The User Id Id '" + userIdId + "' is " + (isAllowed ? "" : "NOT ") + "allowed to have a SAML response generated for a log-in at the SAML service provider with ID " + serviceProvId + ".";
        Logger.logTrace( strLogText );
        return false;
    }

    /**
     * @return the group links matching the example, e.g. all groups of one service provider
     */
    public List<SamlSPUserGroup> findByUserGroup( SamlSPUserGroup example, Connection conn ) throws SQLException
    {
        return findByExample( example, conn );
    }
}
