package seltato;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * Base of the menu panels of a screen: the buttons of the menu lie on {@link #contentPanel}, the
 * selectable ones are registered by their index ({@link #addButton(int, ImageLabel)}).
 */
public class AbstractMenuPanel extends AbstractPanel {

  private static final long serialVersionUID = 1L;

  /** The panel holding the buttons of the menu. */
  protected final JPanel contentPanel = new JPanel(null);

  /** The selectable buttons of the menu, by their index. */
  private final Map<Integer, ImageLabel> buttons = new TreeMap<>();

  @Override
  public void onInitialize() {
    super.onInitialize();
    // The null layout places buttons by their own bounds.
    contentPanel.setOpaque(false);
    // Clearing first keeps a second initialize from doubling the buttons.
    contentPanel.removeAll();
    buttons.clear();
    add(contentPanel);
  }

  /**
   * Registers a selectable button under its index; a later button replaces an earlier one.
   */
  public void addButton(int index, ImageLabel button) {
    buttons.put(index, button);
  }

  /**
   * Fits the button panel to the panel and shows the registered buttons in their current state.
   */
  @Override
  public void onShow() {
    super.onShow();
    contentPanel.setBounds(0, 0, getWidth(), getHeight());
    // The TreeMap repaints the buttons in index order.
    for (ImageLabel button : buttons.values()) {
      button.repaint();
    }
  }
}
