package seltato;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Asks the user to confirm the start: it lists the documents of the signing session and shows the
 * message of the dialog above them.
 */
public class ConfirmDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JLabel messageLabel = new JLabel();

  private final JList<String> documentList = new JList<String>();

  public ConfirmDialog() {
    super(30, 40);
  }

  @Override
  public void initialize() {
    super.initialize();
    messageLabel.setFont(labelFont);
    messageLabel.setForeground(textColor);
    messageLabel.setBounds(15, 5, 485, 20);
    headerPanel.add(messageLabel);
    documentList.setFont(listFont);
    tablePanel.add(new JScrollPane(documentList), BorderLayout.CENTER);
  }

  @Override
  public void updateControls() {
    SigningContext model = getInputData();
    // No model, or a model without documents, shows an empty list.
    DocumentData[] documents = null == model ? null : model.getDocuments();
    int count = null == documents ? 0 : documents.length;
    String[] names = new String[count];
    for (int i = 0; i < count; i++) {
      // The file path, else the file name.
      names[i] = null != documents[i].getAlgorithm() ? documents[i].getAlgorithm() : documents[i].getDigest();
    }
    documentList.setListData(names);
    // message is the base class field; setMessage also puts it on the label at once.
    messageLabel.setText(message);
  }

  @Override
  public void setMessage(String message) {
    super.setMessage(message);
    // Updates the label right away, without waiting for updateControls.
    messageLabel.setText(message);
  }
}
