/*
 * Builds a narrow menu panel holding two stacked 151x20 image labels made by the theme's button
 * factory. Only the second label has an on-image and is registered through addButton with index 1.
 * onInitialize ends by calling onShow itself, so the repaint and toolkit sync run once at startup
 * and again each time the panel is shown.
 */
package seltato;

/**
 * Panel for the utility dialog.
 *
 */
public class UtilityMenuPanel extends AbstractMenuPanel {

  /**
   * These initial instances are replaced in onInitialize by factory-made labels, and only the
   * replacements are added to contentPanel.
   */
  ImageLabel firstUtilityButton = new ImageLabel();
  ImageLabel secondUtilityButton = new ImageLabel();

  @Override
  public void onInitialize() {

    super.onInitialize();

    setLayout(null);
    setSize(206, 460);

    ButtonFactory bf = getApplication().getTheme().getButtonFactory();

    // Utility buttons.
    firstUtilityButton = bf.createImageLabel("gfx/n_utility_0_off.gif",
                                             null,
                                             null,
                                             0,
                                             MessageCatalog.getMessage(92000011),
                                             151, 20);
    firstUtilityButton.setBounds(0, 0, 151, 20);
    contentPanel.add(firstUtilityButton);

    secondUtilityButton = bf.createImageLabel("gfx/n_utility_1_off.gif",
                                              "gfx/n_utility_1_on.gif",
                                              null,
                                              2,
                                              MessageCatalog.getMessage(92001109),
                                              151, 20);
    // Placed at y=20, directly below the first label, which is 20 pixels high starting at y=0.
    secondUtilityButton.setBounds(0, 20, 151, 20);
    contentPanel.add(secondUtilityButton);

    addButton(1, secondUtilityButton);
    onShow();
  }

  @Override
  public void onShow() {

    super.onShow();
    repaint(100);
    // Requests a repaint within 100 milliseconds, then syncs the toolkit so pending drawing is
    // flushed to the screen.
    getToolkit().sync();
  }
}
