package seltato;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Shows the card readers configured for the connector, in the order of their reader ids.
 */
public class ConnectorConfigDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JList<String> readerList = new JList<String>();

  public ConnectorConfigDialog() {
    super(30, 40);
  }

  @Override
  public void initialize() {
    super.initialize();
    // listFont and tablePanel come from SignerDialogBase, so initialize must run super.initialize
    // first.
    readerList.setFont(listFont);
    tablePanel.add(new JScrollPane(readerList), BorderLayout.CENTER);
  }

  @Override
  public void updateControls() {
    // Without a main window or an application, the list below stays empty.
    SecSignerApp app = null == getMainWindow() ? null : getMainWindow().getApplication();
    List<String> readers = new ArrayList<String>();
    if (null != app) {
      // Reader ids run from 0 up to the first id without a reader.
      for (int id = 0; null != app.getSettings().getCardReader(id); id++) {
        readers.add(app.getSettings().getCardReader(id));
      }
    }
    // Replaces the whole list on each call, so readers that were removed drop out.
    readerList.setListData(readers.toArray(new String[0]));
  }
}
