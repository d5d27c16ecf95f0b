/*
 * Builds a 206-pixel-wide column of selectable items on top of the layout that BasePanel2 creates.
 * When the init image resource is not found, it stacks three generated buttons (reader, connector
 * configuration, init selection) in a 90-pixel box. Otherwise it shows one image label that fills
 * the box. Items are registered with addItem from top to bottom, and a click on the connector
 * button asks for the connector configuration dialog.
 */
package seltato;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Selection panel of the smart card initialisation dialogs.
 */
public class InitSelectPanel extends BasePanel2 {
  private ImageLabel readerButton = null;
  /**
   * Stays null unless the generated-button branch runs; the connector listener and its addItem
   * call are skipped while it is null.
   */
  private ImageLabel connectorButton = null;
  private ImageLabel initSelect = new ImageLabel();

  /**
   * Constructor for the panel.
   */
  protected InitSelectPanel(int howmanysigs, boolean howmanyreader, boolean hasConnectorButton) {
    super(howmanysigs, howmanyreader, hasConnectorButton);
  }

  /**
   * Creates and positions all UI components, with dynamic layout capability if defined by the
   * configuration file.
   */
  @Override
  public void layoutComponents() {
    super.layoutComponents();
    ButtonFactory buttonFactory = getApp().getUi().getButtonFactory();
    ProcessingContext ctx = buttonFactory.getContext();
    setLayout(null);
    setSize(206, Math.max(getApp().getHeight(), 450));
    ButtonSizes sizes = getApp().getUi().getButtonSizes();
    int boxHeight = 90;
    int readerHeight = sizes.getSelectHeight();

    if (null == ctx.getResource("gfx/n_init_1_on.gif")) {
      if (boxHeight > readerHeight) {
        // heights
        int connectorHeight = 20;
        // Example: with a select height of 30 from ButtonSizes, the init item gets 90 - 30 - 20 =
        // 40 pixels at y = 50, below the reader at y 0 and the connector at y 30.
        int selectHeight = boxHeight - readerHeight - connectorHeight;

        readerButton =
            buttonFactory.createButton(0, getMessage(93070027), 166, readerHeight);
        int chosenReaderHeight = readerHeight;
        readerButton.setBounds(0, 0, 166, chosenReaderHeight);
        contentPane.add(readerButton);

        connectorButton =
            buttonFactory.createButton(1, "Konnektor Konfig.", 166, connectorHeight);
        int chosenConnectorHeight = connectorHeight;
        connectorButton.setBounds(0, readerHeight, 166, chosenConnectorHeight);
        contentPane.add(connectorButton);

        initSelect =
            buttonFactory.createButton(2, getMessage(91000042), 166, selectHeight);
        initSelect.setBounds(0, readerHeight + connectorHeight, 166, selectHeight);
        initSelect.setSelected(true);
      } else {
        // log error
        Log.logError("Cannot create select element for hardware initialisation': Init height 0 too small.");
      }
    } else {
      initSelect.setContext(ctx);
      initSelect.setImage("gfx/n_init_1_on.gif");
      initSelect.setBounds(0, 0, 166, boxHeight);
    }
    // This add runs in every branch; in the error branch the label is the default one, with no
    // bounds set.
    contentPane.add(initSelect);

    int selectedY = 0;
    if (null != connectorButton) {
      ConnectorConfigListener conConfigListener = new ConnectorConfigListener();
      connectorButton.addMouseListener(conConfigListener);
      // The connector takes index 0, so initSelect moves to index 1; without the connector,
      // initSelect is index 0.
      addItem(selectedY++, connectorButton);
    }

    addItem(selectedY, initSelect);

    // bottom select panel.
    int y_max1 = getApp().getHeight() - 196;
    selectHeight = boxHeight;
    positionPanel(y_max1 + 10, boxHeight, true);
  }

  /**
   * Opens the connector configuration dialog when the connector button is clicked.
   */
  class ConnectorConfigListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getSource() == connectorButton) {
        showDialog("DlgConnectorConfig");
      }
    }
  }
}
