package seltato;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Lists the documents to be signed, by their file paths, else their file names.
 */
public class SignDocDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JList<String> documentList = new JList<String>();

  public SignDocDialog() {
    super(30, 40);
  }

  @Override
  public void initialize() {
    super.initialize();
    documentList.setFont(listFont);
    tablePanel.add(new JScrollPane(documentList), BorderLayout.CENTER);
  }

  @Override
  public void updateControls() {
    DocumentData[] documents = null == getInputData() ? null : getInputData().getDocuments();
    int count = null == documents ? 0 : documents.length;
    String[] names = new String[count];
    for (int i = 0; i < count; i++) {
      // The file path, else the file name.
      names[i] = null != documents[i].getAlgorithm() ? documents[i].getAlgorithm() : documents[i].getDigest();
    }
    documentList.setListData(names);
  }
}
