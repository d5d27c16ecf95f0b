package seltato;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Lists the documents to be signed, by their file paths, else their file names, and signs them:
 * its button hands all documents to the first sign unit that is ready to sign and shows the
 * progress of the signing ({@link ProgressPanel}) until the next dialog shows the signatures.
 */
public class SignDocDialog extends SignerDialogBase implements ProgressController {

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
    // No input data gives an empty list.
    DocumentData[] documents = null == getInputData() ? null : getInputData().getDocuments();
    int count = null == documents ? 0 : documents.length;
    String[] names = new String[count];
    for (int i = 0; i < count; i++) {
      // The file path, else the file name.
      names[i] = null != documents[i].getAlgorithm() ? documents[i].getAlgorithm() : documents[i].getDigest();
    }
    documentList.setListData(names);
  }

  /**
   * Signs the documents on a thread of their own, then shows the next dialog; a failure is shown
   * in a message window.
   */
  @Override
  protected void startSigning() {
    SignatureProcessManager process = (SignatureProcessManager) getInputData();
    DocumentData[] documents = process.getDocuments();
    // The progress panel is sized for one step per document.
    ProgressPanel progress = new ProgressPanel(this, dialogBuilder.getContext(), background, documents.length);
    List<SignatureTask> tasks = new ArrayList<SignatureTask>();
    SignUnit2[] units = getMainWindow().getApplication().getSignatures();
    // The loop ends at the first card sign unit that has certificates, so that unit alone signs
    // every document; i is passed as its position among the sign units.
    for (int i = 0; null != units && i < units.length && tasks.isEmpty(); i++) {
      if (units[i] instanceof CardSignUnit && units[i].hasCertificates()) {
        SignatureTask task = progress.addTask((CardSignUnit) units[i], i, units[i].getCardName());
        for (DocumentData document : documents) {
          task.addDocument(document);
        }
        tasks.add(task);
      }
    }
    // The document list is replaced by the progress panel and does not come back on failure.
    tablePanel.removeAll();
    tablePanel.add(progress, BorderLayout.CENTER);
    // Disabled so signing cannot start twice; only a failure enables it again.
    signButton.setEnabled(false);
    revalidate();
    // Signing runs off the event thread so the window stays responsive; every Swing change goes
    // back through invokeLater.
    new Thread(() -> {
      try {
        // No ready sign unit fails with a catalog message, shown in the same way as a signing
        // failure.
        if (tasks.isEmpty()) {
          throw new StatusException(MessageCatalog.getMessage(13000089));
        }
        process.signInParallel(tasks.toArray(new SignatureTask[0]));
        SwingUtilities.invokeLater(() -> showDialog(nextDialogId));
      } catch (StatusException e) {
        Logger.logException(e, "Signing failed");
        SwingUtilities.invokeLater(() -> {
          getDialogs().getWarnings().createMessageWindow(getParentWindow(), e.getMessage()).setVisible(true);
          signButton.setEnabled(true);
        });
      }
    }, "SecSigner signing").start();
  }

  private DialogFactory getDialogs() {
    return getMainWindow().getDialogs();
  }

  @Override
  public BaseDialogController getOwnerFrame() {
    return getMainWindow();
  }

  @Override
  public void showMessage(ProgressMessage message) {
    Logger.logInfo("Sign unit: " + message);
  }

  @Override
  public void resetProgress() {
  }

  @Override
  public void closeProgress() {
  }

  @Override
  public void selectChoice(RemoteCertChoice choice) {
  }
}
