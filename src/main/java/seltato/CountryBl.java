package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.Country;

public class CountryBl extends BusinessLogic<Country>
{
  /**
   * Constructs a business logic object for country objects.
   * @param context app context providing access to resources used by this object
   * @param session session linking back to this object
   */
  public CountryBl(AppContext context, SecAppServerThread session)
  {
    super(context, session);
  }
  
  /**
   * Retrieves a country's name.
   * @param countryId country's ID
   * @return country's name or <code>null</code> if the country has not been found
   */
  public String findNameById(Long countryId, Connection conn) throws SQLException, StatusException
  {
    // The method returns null when no country has this ID.
    Country country = findById(countryId, conn);
    return null == country ? null : country.getName();    
  }
  
  /**
   * Gets a country's ID.
   * @param shortName country's short name (2 or 3 letters) or name
   * @param conn database connection
   * @return country's ID or <code>null</code> (if the country ID has not been found)
   */
  public Long findIdByShortName(String shortName, Connection conn) throws SQLException
  {
    if(null == shortName)
      return null;

    Country example = new Country();
    // The input length picks the column. For example, "DE" is matched against shortName2, a
    // three-letter value against shortName3, and anything else against the full name.
    if(2 == shortName.length())
      example.setShortName2(shortName);
    else if(3 == shortName.length())
      example.setShortName3(shortName);
    else 
      example.setName(shortName);
    
    // More than one match raises SQLException. The message mentions short names even when the full
    // name matched.
    List<Country> countries = findByExample(example, conn);
    if(countries.isEmpty())
      return null;
    else if(countries.size() > 1)
      throw new SQLException("There are two countries with shortname 2 or shortname 3 '" + shortName + "' in SecPKI's data base");
    else
      return countries.get(0).getCountryId();
  }

  @Override
  protected Country newBo()
  {
    return new Country();
  }
  
  private static String countryIdField = "countryId";
}
