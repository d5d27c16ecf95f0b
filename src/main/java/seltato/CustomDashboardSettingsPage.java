/*
 * Renders the dashboard settings pattern and keeps all request handling of the parent
 * customization page.
 */
package seltato;

public class CustomDashboardSettingsPage extends CustomizationPage
{
  @Override
  public StringBuilder buildView()
  {
    return loadPattern("pattern/pattern_custom_dashboard_settings.html");
  }
}
