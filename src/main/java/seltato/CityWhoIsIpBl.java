package seltato;

import welroren.bo.CityWhoIsIP;

public class CityWhoIsIpBl extends BusinessLogic<CityWhoIsIP>
{
  /**
   * Constructs a business logic object for city IP range objects.
   * @param context app context providing access to resources used by this object
   * @param session session linking back to this object
   */
  public CityWhoIsIpBl(AppContext context, SecAppServerThread session)
  {
    super(context, session);
  }
  
  @Override
  protected CityWhoIsIP newBo()
  {
    return new CityWhoIsIP();
  }

	/**
	 * These field names are passed as strings, so they must match the CityWhoIsIP field names
	 * exactly.
	 */
	private static String startIpField = "startIpNum";

  private static String endIpField = "endIpNum";


  /**
   * This LRU cache is limited to 1000 entries per instance.
   */
  private LruCache<Long,Long> cache= new LruCache<Long,Long>(1000);

}
