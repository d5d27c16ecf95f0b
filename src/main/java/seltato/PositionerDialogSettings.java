/*
 * Stores the positioner dialog's width and height as string properties under two fixed keys in the
 * inherited property store; the getters parse them back as int, with -1 given as the fallback.
 */
package seltato;

import welroren.common.PropertyUtil;

public class PositionerDialogSettings extends PropertyUtil {

  private static final String PROPERTY_NAME_WIDTH =
      "welroren.secsigner.usersettings.pdfannotation.positionerdialog.width";
  private static final String PROPERTY_NAME_HEIGHT =
      "welroren.secsigner.usersettings.pdfannotation.positionerdialog.height";

  public void setWidth(int width) {
    setProperty(PROPERTY_NAME_WIDTH, Integer.toString(width));
  }

  public int getWidth() {
    return getPropertyInt(PROPERTY_NAME_WIDTH, -1);
  }

  public void setHeight(int height) {
    setProperty(PROPERTY_NAME_HEIGHT, Integer.toString(height));
  }

  public int getHeight() {
    return getPropertyInt(PROPERTY_NAME_HEIGHT, -1);
  }
}
