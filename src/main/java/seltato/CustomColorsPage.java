/*
 * Edits the organization's theme colors. GET copies the loaded theme settings into resultMap, POST
 * saves the request data as string values, and PUT resets the settings. The view shows the preview
 * pattern followed by the colors form.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

public class CustomColorsPage extends CustomizationPage
{
  @Override
  protected void executeGet(AppContext appContext, Connection db)
    throws ErrorCodeException
  {
    resultMap.putAll(loadThemeSettings(appContext, db));
  }

  @Override
  protected void executePost(AppContext appContext, Connection db)
    throws StatusException, SQLException
  {
    saveThemeSettings(MapValues.toStringMap(getRequestData()), appContext, db);
  }

  @Override
  protected void executePut(AppContext appContext, Connection db)
    throws StatusException, SQLException
  {
    resetThemeSettings(appContext, db);
  }

  @Override
  public StringBuilder buildView()
  {
    return loadPattern("pattern/pattern_custom_preview.html").append(loadPattern("pattern/pattern_custom_colors.html"));
  }
}
