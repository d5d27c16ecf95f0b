package seltato;

import welroren.bo.CityLocation;

/**
 * This is the business logic class for city location objects. Each instance holds its own cache.
 */
public class CityLocationBl extends BusinessLogic<CityLocation>
{
  /**
   * Constructs a business logic object for city location objects.
   * @param context app context providing access to resources used by this object
   * @param session session linking back to this object
   */
  public CityLocationBl(AppContext context, SecAppServerThread session)
  {
    super(context, session);
  }
  
  @Override
  protected CityLocation newBo()
  {
    return new CityLocation();
  }
  
	/**
	 * This LRU cache is limited to 1000 entries and is per instance, not static.
	 */
	private LruCache<Long,String> cache= new LruCache<Long,String>(1000);

}
