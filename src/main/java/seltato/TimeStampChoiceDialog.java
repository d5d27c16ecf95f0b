/*
 * Shows the time stamp server names of the current signing process in a single-selection list and
 * hands each settled choice to that process by its index. Signing can start only once a server is
 * chosen, and updateControls must load the list first.
 */
package seltato;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the configured time stamp servers; the server selected is the one the time stamps are
 * requested from.
 */
public class TimeStampChoiceDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JList<String> serverList = new JList<String>();

  public TimeStampChoiceDialog() {
    super(30, 40);
  }

  @Override
  public void initialize() {
    super.initialize();
    serverList.setFont(listFont);
    serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    serverList.addListSelectionListener(new ServerSelectionListener());
    tablePanel.add(new JScrollPane(serverList), BorderLayout.CENTER);
  }

  @Override
  public void updateControls() {
    SignatureProcessManager process = getProcess();
    if (null != process) {
      process.loadTimestampServers();
      // Replacing the list data clears the selection, so canStartSigning is false again until the
      // user picks a server.
      serverList.setListData(process.getTimestampServerNames());
    }
  }

  /**
   * @return true when a server is selected and a next dialog follows
   */
  @Override
  public boolean canStartSigning() {
    return serverList.getSelectedIndex() >= 0 && super.canStartSigning();
  }

  private SignatureProcessManager getProcess() {
    SigningContext model = getInputData();
    // Any input other than a SignatureProcessManager, null included, yields null, so
    // updateControls and the listener then do nothing.
    return model instanceof SignatureProcessManager ? (SignatureProcessManager) model : null;
  }

  class ServerSelectionListener implements ListSelectionListener {
    @Override
    public void valueChanged(ListSelectionEvent e) {
      int index = serverList.getSelectedIndex();
      // Waiting until the selection stops adjusting passes one index per choice; index -1 means
      // nothing is selected and is ignored.
      if (!e.getValueIsAdjusting() && index >= 0 && null != getProcess()) {
        getProcess().selectTimestampServer(index);
      }
    }
  }
}
