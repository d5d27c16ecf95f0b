/*
 * Caches SecSignID records per organization id. Each organization's Entry indexes the same record
 * by numeric id and by lower-cased user name.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

public class SecSignIdCache extends FallbackLookup<SecSignIdCache.Entry>
{
  static class Entry extends BiKeyMap<Long, String, SecSignID> {}
  
  public SecSignIdCache()
  {
    super( key -> new Entry() );
  }
  
  public void add( SecSignID id )
  {
    if( id == null )
      return;
    
    // Names are stored lower-cased and findByName lower-cases its argument, so name lookups ignore
    // case.
    get2( id.getOrgId() ).put( id.getId(), id.getUserName().toLowerCase(), id );
  }
  
  public SecSignID findById( @NotNull Long id, @NotNull Long orgId )
  {
    return get2( orgId ).getByFirstKey( id );
  }
  
  public SecSignID findByName( @NotNull String name, @NotNull Long orgId )
  {
    return get2( orgId ).getBySecondKey( name.toLowerCase() );
  }
}
