/*
 * Shows the preview with the buttons pattern, reusing the color page's GET, POST and PUT handling.
 */
package seltato;

public class CustomPreviewButtonsPage extends CustomColorsPage
{
  @Override
  public StringBuilder buildView()
  {
    return loadPattern("pattern/pattern_custom_preview.html").append(loadPattern("pattern/pattern_custom_buttons.html"));
  }
}
