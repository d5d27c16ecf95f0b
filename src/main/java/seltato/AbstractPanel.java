package seltato;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base of the panels of a screen ({@link AbstractScreen}): the screen builds the panel once
 * ({@link #onInitialize()}) and calls {@link #onShow()} and {@link #onHide()} when the panel is
 * shown and left.
 */
public class AbstractPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /** The screen that shows this panel. */
  private AbstractScreen application;

  /** Id of the dialog this panel belongs to. */
  protected String dialogId;

  /**
   * Sets the screen and the dialog id of the panel and builds it.
   */
  public void initialize(AbstractScreen application, String dialogId) {
    this.application = application;
    this.dialogId = dialogId;
    // The fields are set first, so onInitialize can use getApplication() and dialogId.
    onInitialize();
  }

  /**
   * Builds the components; subclasses add theirs.
   */
  public void onInitialize() {
  }

  /**
   * Called when the panel is shown.
   */
  public void onShow() {
  }

  /**
   * Called when the panel is left.
   */
  public void onHide() {
  }

  /**
   * @return the screen that shows this panel, null before {@link #initialize(AbstractScreen, String)}
   */
  public AbstractScreen getApplication() {
    return application;
  }

  public static String getMessageText(int id) {
    return AbstractScreen.getMessageText(id);
  }

  /**
   * @return the window the panel is shown in, null while it is not shown
   */
  public Window getOwnerFrame() {
    // SwingUtilities returns null while the panel has no window ancestor.
    return SwingUtilities.getWindowAncestor(this);
  }

  /**
   * Shows the dialog of the given id through the screen of this panel.
   */
  public void showScreen(String id) {
    // Before initialize the screen is null and this throws a NullPointerException.
    application.showDialog(id);
  }

  /**
   * Enables or disables the buttons of the panel.
   */
  public void enableButtons(boolean enabled) {
    setButtonsEnabled(this, enabled);
  }

  private static void setButtonsEnabled(Container parent, boolean enabled) {
    // Nested containers are walked, but an ImageButton's own children are not.
    for (Component c : parent.getComponents()) {
      if (c instanceof ImageButton) {
        c.setEnabled(enabled);
      } else if (c instanceof Container) {
        setButtonsEnabled((Container) c, enabled);
      }
    }
  }
}
