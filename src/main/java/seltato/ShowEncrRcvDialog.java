/*
 * Dialog that lists, by certificate subject common name, the recipients the current signature
 * process encrypts for. Each updateControls call refills the list from scratch.
 */
package seltato;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Lists the receivers the signed documents are encrypted for, by the common names of their
 * certificates.
 */
public class ShowEncrRcvDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JList<String> receiverList = new JList<String>();

  public ShowEncrRcvDialog() {
    super(30, 40);
  }

  @Override
  public void initialize() {
    super.initialize();
    receiverList.setFont(listFont);
    tablePanel.add(new JScrollPane(receiverList), BorderLayout.CENTER);
  }

  @Override
  public void updateControls() {
    SigningContext model = getInputData();
    // Only a SignatureProcessManager carries recipients, so any other model, or no model at all,
    // gives an empty list.
    X509CertImpl[] receivers = model instanceof SignatureProcessManager
        ? ((SignatureProcessManager) model).getRecipients() : null;
    // A null recipient array counts as zero, so setListData gets an empty array and clears any
    // names shown before.
    int count = null == receivers ? 0 : receivers.length;
    String[] names = new String[count];
    for (int i = 0; i < count; i++) {
      names[i] = receivers[i].getSubjectCommonName();
    }
    receiverList.setListData(names);
  }
}
