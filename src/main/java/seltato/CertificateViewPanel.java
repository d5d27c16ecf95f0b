/*
 * Shows a certificate as text in a read-only scrolling text area, with one action button whose
 * meaning is fixed by the mode given at construction. In load mode the button lets the user pick a
 * .der or .crt file through the signature service and decodes it. In save mode it writes the
 * encoding of the current certificate under the name set through setFileName. setCertificate
 * supplies a decoded certificate from outside, and on failure errors are logged and shown in a
 * message dialog.
 */
package seltato;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CertificateViewPanel extends AbstractPanel {

  /**
   * Set by loadCertificate and setCertificate; a null value makes the text area show a placeholder
   * instead of a certificate.
   */
  private X509CertImpl certificate;
  /**
   * Fixed for the panel's lifetime; it selects the button images and status text and decides what
   * runAction and onHide do.
   */
  private boolean       loadMode;
  private String        fileName = "";
  private InfoLabel     statusLabel = new InfoLabel();
  private ImageButton   actionButton = new ImageButton();;
  private JScrollPane   scrollPane = new JScrollPane();;
  private JTextArea     textArea = new JTextArea();;

  public CertificateViewPanel () {
    // The no-argument constructor always produces a panel in load mode.
    this(true);
  }

  public CertificateViewPanel(boolean mode) {
    loadMode = mode;
  }

  @Override
  public void onInitialize () {

    super.onInitialize();

    buildLayout();
  }

  /**
   * Build the layout manually.
   */
  private final void buildLayout() {
    setLayout(null);
    setBackground(Color.white);
    setSize(514, 460);

    ButtonFactory bf = getApplication().getTheme().getButtonFactory();

    // Hinweistext
    statusLabel.setText(getMessageText(92000700));
    statusLabel.setAlignment(2);
    statusLabel.setLayout(null);
    add(statusLabel);
    // The status line sits at y=396, below the scroll pane, which spans y=75 to 360 (75+285); the
    // button starts at x=399, just right of the label's end at 393 (15+378).
    statusLabel.setBounds(new Rectangle(15, 396, 378, 16));

    // Aktion-Button
    actionButton.setBounds(399, 396, 100, 16);
    add(actionButton);

    // Scrollpane
    add(scrollPane);
    scrollPane.setBounds(new Rectangle(5, 75, 500, 285));

    // Text
    textArea.setText("<" + getMessageText(92000702) + ">");
    // Adding the text area to the viewport, not to the panel, is what makes long certificate text
    // scroll.
    scrollPane.getViewport().add(textArea);
    textArea.setBounds(0, 0, 497, 307);

    // Anpassen an den Modus
    statusLabel.setText(loadMode ? getMessageText(92000700)
                        : getMessageText(92000703));
    // The same button gets either load or save images and text, so the listener needs no mode
    // check of its own.
    if (loadMode) {
      bf.setImages("gfx/b_laden_off.gif", "gfx/b_laden_on.gif", actionButton, getMessageText(92000701), 100);
    } else {
      bf.setImages("gfx/b_speichern_off.gif", "gfx/b_speichern_on.gif", actionButton, getMessageText(91000009), 100);
    }

    // Listeners
    ButtonActionListener buttonListener = new ButtonActionListener();

    actionButton.addActionListener(buttonListener);
  }

  @Override
  public void onShow () {
    super.onShow();
    // Reapplied on every show, so users can't edit the displayed certificate text.
    textArea.setEditable(false);
    enableButtons(true);
    repaint();
  }

  /**
   * Triggert die Aktion, die diesem Screen zugeordnet ist (abhaengig vom Mode).
   */
  final void runAction() {

    if (loadMode) {
      loadCertificate();
    } else {
      saveCertificate();
    }
  }

  /**
   * Laedt and zeigt ein Zertifikat.
   *
   */
  private final void loadCertificate() {

    byte[] ba;

    try {
      // A null result from the file picker clears the current certificate rather than raising an
      // error.
      ba = getApplication().getSignatureService().pickFile("*.der;*.crt");
      if (ba != null) {
        try {
          certificate = new X509CertImpl(ba);
        } catch (Exception e) {
          // Wrapping the decode failure in a StatusException sends it to the outer handler, so a
          // bad file and a failed pick both go through the same log and dialog path.
          throw new StatusException("invalid certificate: "+e, e);
        }
      } else {
        certificate = null;
      }
      textArea.setCaretPosition(0);
    } catch (Exception e) {
      textArea.setText("<" + getMessageText(92000702) + ">");
      Logger.logError("Error loading from file: " + e);
      new MessageDialog((Frame) getOwnerFrame(), getMessageText(92000704)+": "+e).setVisible(true);
    }
    // When decoding fails, the assignment is skipped and certificate keeps its earlier value, so
    // this line shows that certificate, or the fixed text when there is none.
    textArea.setText(certificate!=null?certificate.toString():"<Kein Zertifikat geladen>");
  }

  /**
   * Speichert ein Zertifikat.
   *
   */
  final void saveCertificate() {

    try {
      // The encoded certificate bytes are passed together with a dialog title and fileName as the
      // suggested target name.
      getApplication().getSignatureService().saveFile(certificate.getEncoded(),
                     "Zertifikat speichern unter", fileName);
    } catch (Exception e) {
      Logger.logError("Error writing to file: " + e);
      new MessageDialog((Frame) getOwnerFrame(), "Zertifikat konnte nicht gespeichert werden: "+e).setVisible(true);
    }
  }

  /**
   * Uebergibt ein (fertig decodiertes) Zertifikat, das in diesem Parent dargestellt/gespeichert werden soll.
   */
  public void setCertificate (X509CertImpl cert) {
    certificate = cert;
    // A null certificate shows the placeholder; resetting the caret to 0 scrolls the view back to
    // the top of the new text.
    textArea.setText(certificate!=null?certificate.toString():
                     "<" + getMessageText(92000702) + ">");
    textArea.setCaretPosition(0);
    repaint();
  }

  /**
   * Uebergibt den Namen, unter dem das Zertifikat gespeichert werden soll.
   */
  public void setFileName (String fn) {
    fileName = fn;
  }

  /**
   * Im Save-Modus wird der Screen zur Dialog-ID angezeigt.
   */
  @Override
  public void onHide() {

    // In load mode hiding does nothing extra; in save mode control moves on to the screen named by
    // dialogId.
    if (!loadMode) {
      super.showScreen(dialogId);
    }
  }

  class ButtonActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Only the single action button triggers runAction; events from any other source are
      // ignored.
      if (e.getSource()==actionButton) {
        runAction();
      }
    }
  }
}
