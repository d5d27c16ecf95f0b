package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import welroren.bo.OrgThemeFont;

/**
 * Base of the pages that customize the theme of the session's organization. The theme settings
 * are the CSS variables of the theme: GET loads them, POST saves the values of the request and PUT
 * resets them to the defaults.
 */
public abstract class CustomizationPage extends RestRequestHandler
{
  @Override
  protected Set<Integer> getAllowedMethods()
  {
    // PUT resets the theme to its defaults rather than storing values.
    return GET_POST_PUT_METHODS;
  }

  @Override
  protected void executeGet(AppContext appContext, Connection db)
    throws SQLException, StatusException, ErrorCodeException
  {
    // The variables are added to the result map of the request.
    resultMap.putAll(loadThemeSettings(appContext, db));
  }

  @Override
  protected void executePost(AppContext appContext, Connection db)
    throws SQLException, StatusException, ErrorCodeException
  {
    saveThemeSettings(MapValues.toStringMap(getRequestData()), appContext, db);
  }

  @Override
  protected void executePut(AppContext appContext, Connection db)
    throws SQLException, StatusException, ErrorCodeException
  {
    resetThemeSettings(appContext, db);
  }

  /**
   * The CSS variables of the theme, the stored values over the defaults.
   */
  protected Map<String, Object> loadThemeSettings(AppContext appContext, Connection db)
  {
    // A copy, so changes to the returned map do not reach the theme's map.
    return new HashMap<String, Object>(appContext.getOrgTheme(getSessionOrgId()).getColorVariables(db));
  }

  /**
   * Stores the given values of known CSS variables; other values are left out. The theme reads
   * its colours again afterwards.
   */
  protected void saveThemeSettings(Map<String, String> values, AppContext appContext, Connection db)
    throws StatusException, SQLException
  {
    // The organization always comes from the session, never from the request.
    Long orgId = getSessionOrgId();
    OrgThemeColorDao colorDao = new OrgThemeColorDao(appContext, getAuthContext());
    // Read once before the loop; whether a key is already stored decides between update and
    // insert.
    Map<String, ?> stored = colorDao.getThemeColorMap(orgId, db);
    for (Map.Entry<String, String> entry : values.entrySet()) {
      // Only keys of the default CSS variables are stored, so a request cannot add new variables;
      // null values are skipped rather than cleared.
      if (entry.getValue() == null || !OrgTheme.getDefaultCssVariables().containsKey(entry.getKey())) {
        continue;
      }
      if (stored.containsKey(entry.getKey())) {
        colorDao.updateThemeColor(entry.getKey(), entry.getValue(), orgId, db);
      } else {
        colorDao.insertThemeColor(entry.getKey(), entry.getValue(), orgId, db);
      }
    }
    // Runs after all writes, so the theme reads the new values.
    appContext.getOrgTheme(orgId).resetColors(db);
  }

  /**
   * Deletes the stored CSS variables, so the defaults apply again.
   */
  protected void resetThemeSettings(AppContext appContext, Connection db)
    throws StatusException, SQLException
  {
    appContext.getOrgTheme(getSessionOrgId()).reloadColors(db);
  }

  /**
   * The fonts of the theme by their IDs.
   */
  protected Map<String, Object> listThemeFonts(AppContext appContext, Connection db)
  {
    Map<String, Object> fonts = new LinkedHashMap<>();
    for (OrgThemeFont font : appContext.getOrgTheme(getSessionOrgId()).getFonts(db)) {
      // Keys are font IDs as strings, in the order getFonts returns the fonts.
      fonts.put(String.valueOf(font.getId()), OrgThemeFontDao.toMap(font));
    }
    return fonts;
  }

  /** Same as {@link #getParamCount()}. */
  protected int getPathParamCount()
  {
    return getParamCount();
  }

  /** Same as {@link #wrongParameterCountError()}. */
  protected ErrorCodeException wrongParameterException()
  {
    return wrongParameterCountError();
  }

  /** Same as {@link #itemNotFoundError(String, Object)}. */
  protected ErrorCodeException notFoundException(String type, Object qualifier)
  {
    return itemNotFoundError(type, qualifier);
  }

  /** Same as {@link #internalError(String)}. */
  protected ErrorCodeException internalErrorException(String message)
  {
    return internalError(message);
  }

  /** Same as {@link #createInternalError(String, Exception)}. */
  protected ErrorCodeException wrapException(String message, Exception cause)
  {
    return createInternalError(message, cause);
  }
}
