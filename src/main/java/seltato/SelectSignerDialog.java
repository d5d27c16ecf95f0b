package seltato;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the signers of the current signature; the signer selected becomes the signature the
 * following dialogs show ({@link SigningContext#setMode(int)}).
 */
public class SelectSignerDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JList<String> signerList = new JList<String>();

  /** Whether the user may select a signer. */
  private boolean selectable = true;

  /** Whether the first signer is selected when the list is filled. */
  private boolean autoSelect = true;

  public SelectSignerDialog() {
    super(30, 40);
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  public void setAutoSelect(boolean autoSelect) {
    this.autoSelect = autoSelect;
  }

  @Override
  public void initialize() {
    super.initialize();
    signerList.setFont(listFont);
    signerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    signerList.addListSelectionListener(new SignerSelectionListener());
    tablePanel.add(new JScrollPane(signerList), BorderLayout.CENTER);
  }

  @Override
  public void updateControls() {
    SigningContext model = getInputData();
    // The list is emptied when there is no profile.
    String[] names = new String[0];
    try {
      Profile profile = null == model ? null : model.getProfile();
      if (null != profile) {
        names = new String[profile.getSignerCount()];
        for (int i = 0; i < names.length; i++) {
          names[i] = profile.getSignerName(i);
        }
      }
    }
    catch (Exception e) {
      // An unparsable signature shows no signers.
      Logger.logException(e);
    }
    signerList.setListData(names);
    // A disabled list still shows the signers; it only stops the user from choosing one.
    signerList.setEnabled(selectable);
    // Selecting the first signer fires the listener, which switches the input data to mode 0.
    if (autoSelect && names.length > 0) {
      signerList.setSelectedIndex(0);
    }
  }

  class SignerSelectionListener implements ListSelectionListener {
    @Override
    public void valueChanged(ListSelectionEvent e) {
      int index = signerList.getSelectedIndex();
      // Setting new list data clears the selection and fires an event with index -1, which is
      // ignored here.
      if (!e.getValueIsAdjusting() && index >= 0 && null != getInputData()) {
        getInputData().setMode(index);
      }
    }
  }
}
