package seltato;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class that helps to make correct decisions for proper operation (login, logout).
 */
public final class DashboardLoginRouter
{

  /**
   * Both the /rest/v1 and the /rest/login/v1 variants are recognized, but loginPath and logoutPath
   * only return the /rest/login/v1 ones.
   */
  private static final HashSet<String> dashboardPaths;
  static
  {
    dashboardPaths = new HashSet<String>();
    dashboardPaths.add("/rest/v1/DashboardLogin");
    dashboardPaths.add("/rest/v1/DashboardLogout");
    dashboardPaths.add("/rest/login/v1/DashboardLogin");
    dashboardPaths.add("/rest/login/v1/DashboardLogout");
  }

  public static String loginPath()
  {
    return "/rest/login/v1/DashboardLogin";
  }

  public static String logoutPath()
  {
    return "/rest/login/v1/DashboardLogout";
  }

  public static AdminPage createLoginAction(SecSignIdWebServer handler, Connection connection)
  {
    return new LoginReloadPage(handler, connection);
  }

  public static AdminPage createLogoutAction(SecSignIdWebServer handler, Connection connection)
  {
    return new LoginPage(handler, connection);
  }

  public static boolean isDashboardPath(String path)
  {
    return dashboardPaths.contains(path);
  }

  /**
   * Creates an appropriate error page object for the supplied request, status code, and exception.
   * @param statusCode the HTTP status code
   * @param handler the request handler for the request
   * @param cause the cause of the error, may be null
   * @param connection the database connection
   * @return a page object, either specific to the session type or a common one.
   */
  public static AdminPage createErrorAction(int statusCode, SecSignIdWebServer handler, Throwable cause, Connection connection)
  {
    // The first matching branch wins. Without a session, the handler type decides; a session
    // without a user gets the standard page.
    AbstractServerSession session = handler.getServerSession();

    if (session instanceof PortalExternalSession2 || (session == null && handler instanceof PublicSignaturePage))
    {
      return new ErrorPage(handler, cause, connection);
    }

    else if (session instanceof PortalExternalSession || (session == null && handler instanceof PortalExternalPage))
    {
      return new AdminDashboardPage2(handler, cause, connection);
    }

    else if (session != null && session.hasUser())
    {
      return new ErrorPage2(handler, statusCode, cause, connection);
    }

    else
    {
      return new ErrorPage(handler, statusCode, cause, connection);
    }
  }

  /**
   * Like fillTemplateMap with a new map and no date pattern, so dates are rendered with
   * Date.toString.
   */
  public static Map<String,String> toTemplateMap(Map<String,?> bundle)
  {
    return fillTemplateMap(null, bundle, null);
  }


  /**
   * Every key is wrapped as %key%. A null target gets a new map; a null bundle returns the target
   * unchanged. A Date under "start" yields "%start%", "%startISO%" and "%startTime%" (or the lower
   * case "iso"/"time" suffixes), the last in milliseconds since the epoch.
   */
  public static Map<String,String> fillTemplateMap(Map<String,String> target, Map<String,?> bundle, String dateFormat)
  {
    if (target == null)
    {
      target = new HashMap<String,String>();
    }
    if (bundle == null)
    {
      return target;
    }

    // For every date, a formatted text, an ISO representation and the time in milliseconds
    // will be added to the template map.
    SimpleDateFormat dateFormat2 = null;
    // Both formatters are built lazily, at most once per call, and reused for every date entry.
    DateFormat dateFormat3 = null;

    for (Map.Entry<String,?> entry : bundle.entrySet())
    {
      String entryKey = entry.getKey();
      Object entryValue = entry.getValue();

      // If we found a date, we add three transformative values:
      // First one as a string
      // Second one as ISO timestamp
      // Third one as time in milliseconds
      if (entryValue instanceof Date)
      {
        Date entryDate = (Date) entryValue;

        if (dateFormat2 == null)
        {
          dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        }

        // the plain date:
        String dateValueString = "%"+entryKey;
        String dateValueString2 = null;

        if (dateFormat != null)
        {
          if (dateFormat3 == null)
          {
            // Make a date formatter that uses the format to make dates with the specified pattern.
            // Check, if the format actually does parse:
            try
            {
              // An invalid pattern is logged and replaced by the default date-time format; since
              // dateFormat3 is then set, the error is logged once per call.
              dateFormat3 = new SimpleDateFormat(dateFormat);
            }
            catch (IllegalArgumentException iae)
            {
              Logger.logException(iae);
              Logger.logError("Could not use the specified date format '"+dateFormat+"' to convert the date value "+
                    entryDate+" into text in the response to a request because that date format is invalid.");
              dateFormat3 = DateFormat.getDateTimeInstance();
            }
          }

          dateValueString2 = dateFormat3.format(entryDate);
        }

        else
        {
          dateValueString2 = entryDate.toString();
        }

        target.put(dateValueString + "%", dateValueString2);

        // Depending on the key, the suffixes are added capitalized (ISO, Time) or in lower case (iso, time):
        if (StringUtils.needsCapitalizedSuffix(entryKey))
        {
          target.put(dateValueString + "ISO%", dateFormat2.format(entryDate));
          target.put(dateValueString + "Time%", Long.toString(entryDate.getTime()));
        }

        else
        {
          target.put(dateValueString + "iso%", dateFormat2.format(entryDate));
          target.put(dateValueString + "time%", Long.toString(entryDate.getTime()));
        }

      }
      else
        // Anything else than a Date is put as text into our target map.

        if (entryValue instanceof Map)
        {
          // Maps are skipped.
        }
        else if (entryValue instanceof Collection)
        {
          // Each element is quoted, its quotes escaped with a backslash, and the items joined with
          // ", ": a collection of a"b and 1 gives "a\"b", "1". Null elements become "null";
          // backslashes are not escaped.
          StringBuilder arrayBuilder = new StringBuilder();

          Iterator iterator = ((Collection)entryValue).iterator();
          while (iterator.hasNext ())
          {
            Object valo = iterator.next ();
            String valStr = String.valueOf(valo);
            arrayBuilder.append("\"").append(valStr.replaceAll("[\"]", "\\\\\"")).append("\"");
            if (iterator.hasNext())
            {
              arrayBuilder.append(", ");
            }

          }

          target.put("%" + entryKey + "%", arrayBuilder.toString());
        }
        else if (entryValue instanceof byte[])
        {
          byte[] engryBytes = (byte[]) entryValue;
          // Must stay ahead of the generic array branch, which casts to Object[].
          String engryByteString = Base64Codec.encode(engryBytes);

          target.put("%" + entryKey + "%", engryByteString);
        }
        else if (entryValue != null && entryValue.getClass().isArray())
        {
          Object[] valoArray = (Object[]) entryValue;
          List list = Arrays.asList(valoArray);

          StringBuilder arrayBuilder = new StringBuilder();

          Iterator iterator = list.iterator();
          while (iterator.hasNext ())
          {
            Object valo = iterator.next ();
            String valStr = String.valueOf(valo);
            arrayBuilder.append("\"").append(valStr.replaceAll("[\"]", "\\\\\"")).append("\"");
            if (iterator.hasNext())
            {
              arrayBuilder.append(", ");
            }

          }
          target.put("%" + entryKey + "%", arrayBuilder.toString());
        }

        else

        {
          // Null values become an empty string, not "null".
          target.put("%" + entryKey + "%", entryValue != null ? String.valueOf(entryValue) : "");
        }
    }

    return target;
  }

}
