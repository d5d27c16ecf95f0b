/*
 * Resolves a signer's directory groups through a cached resolver that is narrowed to the selected
 * LDAP directories plus any Azure AD directory. getGroupIds maps the groups that
 * findExternalGroups returns to generic group IDs for the session's current org.
 * findExternalGroupByName returns the first group that matches a name. All lookups use the
 * injected connection, and the session object is the cache source for the resolver.
 */
package seltato;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserGroupLookupImpl implements UserGroupLookup2
{
  @Injectable
  private Connection connection;

  /**
   * The session object: it supplies the current org ID and is passed to
   * UserGroupResolver.fromCache.
   */
  @Injectable
  private SecSignSession groupDao;

  @Override
  public Set<Long> getGroupIds( SecSignID secSignId )
    throws StatusException
  {
    // The value of getCurrentOrgId is passed as the org ID for the directory lookup.
    List<? extends DirectoryGroup> externalGroups = findExternalGroups( secSignId, groupDao.getCurrentOrgId( ) );
    Set<Long> genericGroups = new HashSet<Long>( );
    // A null list, which comes from a null signer or a failed lookup, gives an empty set, just as
    // an empty list does.
    if ( !CollectionUtils.isNullOrEmpty( externalGroups ) ) {
      for ( DirectoryGroup g : externalGroups ) {
        // Groups that map to the same generic ID are kept only once in the set.
        genericGroups.add( g.getGenericGroupId( connection ) );
      }
    }
    return genericGroups;
  }

  @Override
  public List<? extends DirectoryGroup> findExternalGroups( SecSignID signer, Long signerOrgId )
  {
    // A null signer skips the lookup and returns null.
    if ( signer != null ) {
      try {
        UserGroupResolver cDirSvcs = UserGroupResolver.fromCache( groupDao, signerOrgId )
                                                                        .selectByType( UserDirectoryType.LDAP,
                                                                                       Integer.valueOf( 14 ) )
                                                                        .selectAnyByType( UserDirectoryType.AZUREAD );
        List<? extends DirectoryGroup> externalGroups = cDirSvcs.findGroupsOfUser( signer.getUserName( ), null,
                                                                                   connection, false );
        return externalGroups;
      }
      catch ( Exception ex ) {
        // Any failure in building the resolver or in the lookup is logged and swallowed, so the
        // method returns null and callers must handle null.
        Logger.logException( ex, "Cannot get generic user group ids to check for portfolios the user need to sign." );
      }
    }
    return null;
  }

  @Override
  @Nullable
  public DirectoryGroup findExternalGroupByName( Long orgId, String groupName )
    throws StatusException
  {
    UserGroupResolver cDirSvcs = UserGroupResolver.fromCache( groupDao, orgId )
                                                                    .selectByType( UserDirectoryType.LDAP,
                                                                                   Integer.valueOf( 14 ) )
                                                                    .selectAnyByType( UserDirectoryType.AZUREAD );
    List<? extends DirectoryGroup> externalGroups = cDirSvcs.findAllGroupsByName( groupName, connection,
                                                                                  false );
    if ( CollectionUtils.isNotEmpty( externalGroups ) ) {
      // Several matches are not an error: a warning is logged and the first group in the
      // resolver's order is returned.
      if ( externalGroups.size( ) > 1 ) {
        Logger.logWarning( "Found more than one matching external user group for name '" + groupName + "'" );
      }
      return externalGroups.get( 0 );
    }
    // Resolver exceptions propagate from this method, unlike in findExternalGroups, and no match
    // gives null.
    return null;
  }

}
