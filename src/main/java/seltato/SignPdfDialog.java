/*
 * Shows the reason, location and description of a PDF document's visible signature, read from the
 * document's own sealer, else from the appearance the signature process builds. getProcess and
 * getDocument feed both the display and startSigning, so the text and the seal that is set come
 * from the same document.
 */
package seltato;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the visible signature the current PDF document gets: its reason, location and
 * description. A document without one gets the seal of the settings when the dialog goes on.
 */
public class SignPdfDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JTextArea sealArea = new JTextArea();

  public SignPdfDialog() {
    super(30, 40);
  }

  @Override
  public void initialize() {
    super.initialize();
    sealArea.setEditable(false);
    sealArea.setFont(listFont);
    sealArea.setForeground(textColor);
    tablePanel.add(new JScrollPane(sealArea), BorderLayout.CENTER);
  }

  @Override
  public void updateControls() {
    SignatureProcessManager process = getProcess();
    DocumentData document = getDocument();
    // The document's own sealer wins; only a missing document or sealer falls back to
    // buildAppearance(), and with no process the area stays empty.
    DocumentInfo seal = null == document || null == document.getSealer()
        ? (null == process ? null : process.buildAppearance()) : document.getSealer();
    StringBuilder text = new StringBuilder();
    if (null != seal) {
      // Null parts are skipped, so a seal with only a reason shows one line.
      for (String line : new String[] { seal.getReason(), seal.getLocation(), seal.getDescription() }) {
        if (null != line) {
          text.append(line).append('\n');
        }
      }
    }
    sealArea.setText(text.toString());
  }

  @Override
  protected void startSigning() {
    DocumentData document = getDocument();
    // The sealer is set before super.startSigning() runs; a document that already has one keeps
    // it.
    if (null != document && null == document.getSealer() && null != getProcess()) {
      document.setSealer(getProcess().buildAppearance());
    }
    super.startSigning();
  }

  private SignatureProcessManager getProcess() {
    SigningContext model = getInputData();
    return model instanceof SignatureProcessManager ? (SignatureProcessManager) model : null;
  }

  private DocumentData getDocument() {
    SignatureProcessManager process = getProcess();
    DocumentData[] documents = null == process ? null : process.getDocuments();
    // The document is picked by the index process.getMaxAttempts(); a missing or empty array gives
    // null.
    return null == documents || documents.length == 0 ? null : documents[process.getMaxAttempts()];
  }
}
