/*
 * Contract for resolving a signer's directory groups: the generic group IDs of a signer, the
 * signer's external groups in an org, and one external group by name.
 */
package seltato;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

public interface UserGroupLookup2
{
  Set<Long> getGroupIds( SecSignID signer )
    throws StatusException;

  List<? extends DirectoryGroup> findExternalGroups( SecSignID signer, Long orgId );

  @Nullable
  DirectoryGroup findExternalGroupByName( Long orgId, String groupName )
    throws StatusException;

}
