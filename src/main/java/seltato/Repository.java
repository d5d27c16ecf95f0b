package seltato;

import java.awt.Component;
import java.awt.Frame;

/**
 * Shows the views of the screens ({@link AbstractScreen#showMessage(String)}).
 */
public interface Repository {

  /**
   * Shows a view in place of the current one.
   *
   * @param view the view, as created by a screen
   */
  void display(ScreenView view);

  /**
   * @return the main window of the application, the owner of its dialogs
   */
  Frame getMainFrame();

  /**
   * @return the factory of the file dialogs
   */
  FileChooserFactory getFileChooserFactory();

  /**
   * @return the window the file dialogs open over: the main window
   */
  default Component getDefaultDirectory() {
    // File dialogs open over the main window unless an implementation returns another component.
    return getMainFrame();
  }
}
