package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.CountryWhoIsIP;

public class CountryWhoIsIpBl extends BusinessLogic<CountryWhoIsIP>
{
  /**
   * Constructs a business logic object for country IP range objects.
   * @param context app context providing access to resources used by this object
   * @param session session linking back to this object
   */
  public CountryWhoIsIpBl(AppContext context, SecAppServerThread session)
  {
    super(context, session);
  }
  
  @Override
  protected CountryWhoIsIP newBo()
  {
    return new CountryWhoIsIP();
  }

  /**
   * Finds a country row based on an adress by looking up the countryWhoIsIp table. If the country could not be found, -1 is
   * returned.
   *
   * @param address The InetAddress used for the country lookup.
   * @return The country id.
   */
  public int findCountryIdByAddress(InetAddress address, Connection conn) throws SQLException
  {
    // Only a 4-byte IPv4 address is accepted; an IPv6 address raises SQLException.
    byte[] bytes = address.getAddress();

    if (bytes == null || bytes.length != 4)
      throw new SQLException("Cannot convert the IP address " + address.getHostAddress() + " to a country ID since it is no IPv4 address.");

    int ip = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    return findCountryIdByIp(ip & 0xffffffffL, conn);
  }

  /**
   * Finds a country row based on an IP. If the country could not be found, -1 is returned.
   *
   * @param ip The IP used for the country lookup.
   * @return The country id.
   */
  public int findCountryIdByIp(long ip, Connection col) throws SQLException
  {
    // When disabled the method returns -1 without touching the cache or the database.
    if (isDisabled())
      return -1;
    // return cached result, if available
    Integer cachedResult = this.cache.get(Long.valueOf(ip));
    if (null != cachedResult)
      return cachedResult.intValue();

    int countryId = -1; // default reply - no hit
    try
    {
      CountryWhoIsIP example = buildIntervalQuery(ip);
      List<CountryWhoIsIP> matchingEntries = findByExample(example, col);

      if (matchingEntries.isEmpty())
        return -1;
      else if (matchingEntries.size() > 1)
        Logger.logWarning("More than one IP interval found, will reply with the first one that applies");

      // When several intervals match, the first row is used and its country ID is narrowed to int.
      countryId = matchingEntries.get(0).getCountryId().intValue();
      this.cache.put(Long.valueOf(ip), Integer.valueOf(countryId));
    } catch (BoException be)
    {
      // The BoException is wrapped and kept as the cause.
      throw new SQLException("Could not retrieve the country for the IP " + ip + " from the database: " + be.getMessage(), be);
    }

    return countryId;
  }

  /**
   * Builds a query for all datasets matching the IP.
   *
   * @param ip The IP used for matching.
   * @return The query object.
   *
   * @exception AnnotationFieldException Will be thrown if an error occurs when working with the annotation fields.
   */
  public static CountryWhoIsIP buildIntervalQuery(Long ip)
          throws AnnotationFieldException, BoException, QbePatternConditionException
  {
    /*
     * from countryWhoIsIp where countryWhoIsIp.startIp = (select max( inner.startIp ) from countryWhoIsIp inner where
     * inner.startIp <= ? and inner.enabled = 1) and countryWhoIsIp.enabled = 1 and countryWhoIsIp.endIp >= ?;
     */
    CountryWhoIsIP subQuery = new CountryWhoIsIP(); // get the interval start
    CountryWhoIsIP subCriteria = new CountryWhoIsIP();
    CountryWhoIsIP outerQuery = new CountryWhoIsIP(); // get the ip that is inside COUNTRYWHOISIP.STARTIP to COUNTRYWHOISIP.ENDIP
    CountryWhoIsIP outerCriteria = new CountryWhoIsIP();

    // The subquery considers only enabled rows when finding the largest start not above ip.
    subCriteria.setEnabled(Long.valueOf(1));
    subQuery.setAggregation(startIpField, 22);
    subQuery.setCriteria(subCriteria);
    subQuery.setAlias("CountryWhoIsIP");
    subQuery.addCondition(startIpField, 9, ip);
    outerCriteria.setActive(Long.valueOf(1));
    outerQuery.setCriteria(outerCriteria);
    // The outer row must start at that largest start and end at or after ip. For example, with
    // intervals [10,20] and [30,40], ip 25 finds start 10, but 20 < 25, so nothing matches.
    outerQuery.addCondition(startIpField, 0, subQuery);
    outerQuery.addCondition(endIpField, 7, ip);

    return outerQuery;
  }

  private synchronized final boolean isDisabled()
  {
    return disabled;
  }

  private static String startIpField = "startIpNum";
  private static String endIpField = "endIpNum";
  private static boolean disabled;
  /**
   * This LRU cache is limited to 1000 entries per instance.
   */
  private LruCache<Long, Integer> cache = new LruCache<Long, Integer>(1000);

}
