/*
 * Dialog, built on SignerDialogBase, that fills the first document of the session's input data
 * from a file the user picks. initialize adds a label to the table panel and a choose button to
 * the footer. The button's listener runs chooseFile, which opens a file chooser, reads the file
 * into that document and calls updateLayout. updateControls shows the stored file path in the
 * label, and canStartSigning needs the document's content on top of the base class's checks.
 */
package seltato;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

/**
 * Lets the user choose the file of the document to be signed when none was handed over: the
 * file's data, path and name go into the first document of the session.
 */
public class LoadFileDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JLabel fileLabel = new JLabel();

  private ImageButton chooseButton;

  public LoadFileDialog() {
    super(30, 40);
  }

  @Override
  public void initialize() {
    super.initialize();
    fileLabel.setFont(labelFont);
    fileLabel.setForeground(textColor);
    fileLabel.setVerticalAlignment(JLabel.TOP);
    tablePanel.add(fileLabel, BorderLayout.CENTER);
    chooseButton = uiFactory.createButton(localize(10000013), 103);
    // x 15 and the sign button's y put this button on the same footer row as the sign button.
    chooseButton.setLocation(15, signButton.getY());
    chooseButton.addActionListener(new ChooseButtonListener());
    footerPanel.add(chooseButton);
  }

  @Override
  public void updateControls() {
    DocumentData document = getDocument();
    // chooseFile stores the absolute path through setAlgorithm, so the label shows that path;
    // without a document the label is cleared.
    fileLabel.setText(null == document ? null : document.getAlgorithm());
  }

  /**
   * @return true when the document has data and a next dialog follows
   */
  @Override
  public boolean canStartSigning() {
    DocumentData document = getDocument();
    return null != document && null != document.getContent() && super.canStartSigning();
  }

  private DocumentData getDocument() {
    DocumentData[] documents = null == getInputData() ? null : getInputData().getDocuments();
    // Only the first document is used; null input data and a null or empty document array all give
    // null.
    return null == documents || documents.length == 0 ? null : documents[0];
  }

  private final void chooseFile() {
    DocumentData document = getDocument();
    if (null == document) {
      return;
    }
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (JFileChooser.APPROVE_OPTION != fileChooser.showOpenDialog(getParentWindow())) {
      return;
    }
    File file = fileChooser.getSelectedFile();
    try {
      // Content is set first, so if reading throws, the path and name stay as before; the file
      // name goes into the digest field.
      document.setContent(FileUtil.readBytes(file));
      document.setAlgorithm(file.getAbsolutePath());
      document.setDigest(file.getName());
      Logger.logInfo("Successfully read document from file '" + file.getAbsolutePath() + "'.");
    }
    catch (Exception e) {
      Logger.logException(e);
      getMainWindow().getDialogs().createMessageDialog(getParentWindow(), e.getMessage()).setVisible(true);
    }
    // Runs after a failed read as well, but not when there is no document or the chooser is
    // cancelled.
    updateLayout();
  }

  class ChooseButtonListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      chooseFile();
    }
  }
}
